/*
 * Groups plain holders with public fields that serve as data records: history entries wrapped in
 * HistoryData, device records that hold a Bluetooth device or an address with a color, and
 * registration details. None of these types has any behavior.
 */
package com.solnolio.scaseeder.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class JsonModel {

    public static class HistoryData{
        public ArrayList<history> results;
    }
    public static class history {
        public String toggled_at;
        public String user__username;
    }

    public static class deviceModel{
        public BluetoothDevice device;
        public int color;
        public String message;

    }
    public static class ColorModel {
        public String address;
        public String color;
        public String message;

    }

    public static class Register {
        public String name;
        public String token;
        public String username;
        public String email;
    }



    public static class device {
        public String name;
        public String address;
        public String url;
        public String username;
        public String color;
        public String twin_address;
        /**
         * A new record starts with version "v_x.x.x" and stateColor 0 until they are set.
         */
        public String version ="v_x.x.x";
        public int stateColor =0;
    }
}
