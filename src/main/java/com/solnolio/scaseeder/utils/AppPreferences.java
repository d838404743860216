/*
 * Wraps one private SharedPreferences file with typed getters and setters for account details, the
 * last device, numeric settings and a few flags. Every setter writes through the single editor
 * made in the constructor and calls commit at once, so the value is on disk when the call returns.
 * Every getter supplies its own default when its key is missing. getInstance builds a new wrapper
 * on each call, but all wrappers open the same named file, so a value written through one is seen
 * by the others.
 */
package com.solnolio.scaseeder.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * These strings have the same text as the STATE_ constants in ProgramConstants, so states
     * saved here compare equal with those.
     */
    public static final String STATE_DISCONNECTED = "DisConnected";
    public static final String STATE_CONNECTED = "Connected";

    /**
     * Name of the preferences file. Changing it would leave values saved earlier unreachable.
     */
    private static String USER_PREFERENCES = "BlueSwitchPreferences";

    SharedPreferences mSharedPreferences;

    /**
     * The editor is kept for the object's whole life, which is why the constructor suppresses the
     * CommitPrefEdits lint check.
     */
    SharedPreferences.Editor mEditor;

    /**
     * Returns a fresh wrapper each time rather than a cached one.
     */
    public static AppPreferences getInstance(Context app) {
        return new AppPreferences(app);
    }

    @SuppressLint("CommitPrefEdits")
    public AppPreferences(Context app) {
        mSharedPreferences = app.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public void setUserEmail(String email) {
        mEditor.putString("UserEmail", email);
        mEditor.commit();
    }

    public String getUserEmail() {
        // Returns an empty string when nothing was saved; the other account getters below do the
        // same.
        return mSharedPreferences.getString("UserEmail", "");
    }

    public void setLastUserName(String name) {
        mEditor.putString("LastUserName", name);
        mEditor.commit();
    }

    public String getLastUserName() {
        return mSharedPreferences.getString("LastUserName", "");
    }
    public void setLastUserPass(String password) {
        mEditor.putString("LastUserPass", password);
        mEditor.commit();
    }

    public String getLastUserPass() {
        return mSharedPreferences.getString("LastUserPass", "");
    }

    public void setGuestUserPass(String password) {
        mEditor.putString("GuestUserPass", password);
        mEditor.commit();
    }

    public String getGuestUserPass() {
        return mSharedPreferences.getString("GuestUserPass", "");
    }

    public void setUserToken(String token) {
        mEditor.putString("UserToken", token);
        mEditor.commit();
    }

    public String getUserToken() {
        return mSharedPreferences.getString("UserToken", "");
    }

    public void setUserName(String name) {
        mEditor.putString("UserName", name);
        mEditor.commit();
    }

    public String getUserName() {
        return mSharedPreferences.getString("UserName", "");
    }


    public void saveDeviceName(String name) {
        mEditor.putString("DeviceName", name);
        mEditor.commit();
    }

    public String getDeviceName() {
        // Defaults to "[ ]" rather than the empty string the account getters use.
        return mSharedPreferences.getString("DeviceName", "[ ]");
    }

    public void saveDeviceState(String state) {
        mEditor.putString("DeviceState", state);
        mEditor.commit();
    }

    public String getDeviceState() {
        // A missing state reads as disconnected.
        return mSharedPreferences.getString("DeviceState", STATE_DISCONNECTED);
    }

    public void saveDeviceAddress(String address) {
        mEditor.putString("DeviceAddress", address);
        mEditor.commit();
    }

    public String getDeviceAddress() {
        return mSharedPreferences.getString("DeviceAddress", "");
    }

    public void saveFirmwareVersion(String version) {
        mEditor.putString("FirmwareVersion", version);
        mEditor.commit();
    }

    public String getFirmwareVersion() {
        // Defaults to "???" until a version is saved.
        return mSharedPreferences.getString("FirmwareVersion", "???");
    }

    public void setServiceRunning(boolean isServiceRunning) {
        mEditor.putBoolean("isService", isServiceRunning);
        mEditor.commit();
    }

    public boolean getServiceRunning() {
        return mSharedPreferences.getBoolean("isService", false);

    }
    public void saveLogSession(boolean isLogSession) {
        mEditor.putBoolean("LogSession", isLogSession);
        mEditor.commit();
    }

    public boolean getLogSession() {
        return mSharedPreferences.getBoolean("LogSession", false);

    }

    public void setAppVersion(int version){
        mEditor.putInt("appVersion", version);
        mEditor.commit();
    }
    public int getAppVersion(){
        // Integer.MIN_VALUE is returned when nothing is stored, so a missing value can be told
        // apart from 0.
        return mSharedPreferences.getInt("appVersion", Integer.MIN_VALUE);
    }

    public void setSU(int val){
        mEditor.putInt("SU", val);
        mEditor.commit();
    }
    public int getSU(){
        // The defaults for this group are SU 2500, SL 500, FU 150, FL 50, and 0 for both SP and
        // FP.
        return mSharedPreferences.getInt("SU", 2500);
    }

    public void setSL(int val){
        mEditor.putInt("SL", val);
        mEditor.commit();
    }
    public int getSL(){
        return mSharedPreferences.getInt("SL", 500);
    }

    public void setFU(int val){
        mEditor.putInt("FU", val);
        mEditor.commit();
    }
    public int getFU(){
        return mSharedPreferences.getInt("FU", 150);
    }

    public void setFL(int val){
        mEditor.putInt("FL", val);
        mEditor.commit();
    }
    public int getFL(){
        return mSharedPreferences.getInt("FL", 50);
    }
    public void setSP(int val){
        mEditor.putInt("SP", val);
        mEditor.commit();
    }
    public int getSP(){
        return mSharedPreferences.getInt("SP", 0);
    }
    public void setFP(int val){
        mEditor.putInt("FP", val);
        mEditor.commit();
    }
    public int getFP(){
        return mSharedPreferences.getInt("FP", 0);
    }


    /**
     * The first commit saves the disconnected state. The second removes the device address, the
     * name and MaxDosage, after which getDeviceName returns "[ ]" and getMaxDosage returns 10
     * again. Account details, the numeric settings and the flags are kept.
     */
    public void resetData(){
        mEditor.putString("DeviceState", STATE_DISCONNECTED);
        mEditor.commit();
        mEditor.remove("DeviceAddress");
        mEditor.remove("DeviceName");
        mEditor.remove("MaxDosage");
        mEditor.commit();
    }

    public void saveMaxDosage(int val) {
        mEditor.putInt("MaxDosage", val);
        mEditor.commit();
    }

    public int getMaxDosage() {
        return mSharedPreferences.getInt("MaxDosage", 10);
    }


    public void saveLoginMode(int mode) {
        mEditor.putInt("LoginMode", mode);
        mEditor.commit();
    }

    public int getLoginMode() {
        // Returns 0 when no mode was saved.
        return mSharedPreferences.getInt("LoginMode", 0);
    }

    public void saveCatridge(String catridge) {
        mEditor.putString("Catridge", catridge);
        mEditor.commit();
    }

    public String getCatridge() {
        // Defaults to "WhiteBerry" until a value is saved.
        return mSharedPreferences.getString("Catridge", "WhiteBerry");
    }

    public void saveDefPercent(int val) {
        mEditor.putInt("DefPercent", val);
        mEditor.commit();
    }

    public int getDefPercent() {
        // Defaults to 50; the DefGram value below defaults to 3.
        return mSharedPreferences.getInt("DefPercent", 50);
    }

    public void saveDefGram(int val) {
        mEditor.putInt("DefGram", val);
        mEditor.commit();
    }

    public int getDefGram() {
        return mSharedPreferences.getInt("DefGram", 3);
    }
}
