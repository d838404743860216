/*
 * Holds app-wide in-memory state in one shared instance created on first use: the device list, the
 * device address and state, and flags for refreshing the list and for coming from search. Nothing
 * here is saved, so the values last only as long as the process. resetAllData puts every instance
 * field back to its starting value, except that the address becomes an empty string instead of
 * null.
 */
package com.solnolio.scaseeder.utils;

import android.util.Log;

import java.util.ArrayList;

public class ParsedData {
    public static ParsedData sInstance;

    public ArrayList<JsonModel.device> deviceData;
    public String mDeviceAdress;
    public String mDeviceState = AppPreferences.STATE_DISCONNECTED;
    /**
     * Static, so resetAllData leaves it unchanged.
     */
    public static boolean isAppRunning;


    public boolean refreshDeviceData = false;
    public boolean isFromSearch = false;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static ParsedData getInstance() {
        if(sInstance==null){
            sInstance = new ParsedData();
        }
        return sInstance;
    }




    /** Keeps the given device list in memory. */
    public void saveDeviceData(ArrayList<JsonModel.device> devices) {
        Log.e("ParseData","saveDeviceData(list)");
        // Keeps the caller's list itself, so later changes to that list show through
        // getDeviceData.
        deviceData = devices;
    }

    /**
     * Returns the device list kept in memory.
     */

    public ArrayList<JsonModel.device> getDeviceData() {
        return deviceData;
    }

    public void refreshDeviceData(boolean val) {
        refreshDeviceData = val;
    }
    public boolean needRefreshDeviceData() {
        return refreshDeviceData;
    }
    public void resetAllData(){
        deviceData = null;
        mDeviceAdress ="" ;
        mDeviceState = AppPreferences.STATE_DISCONNECTED;
        refreshDeviceData = false;
        isFromSearch = false;
    }

    public void setFromSearch(boolean val){
        isFromSearch = val;
    }
    public boolean isFromSearch() {
        return isFromSearch;
    }


}
