/*
 * Gathers shared constants: connection and child states, an email pattern, intent keys and a
 * request code, Bluetooth service and characteristic UUIDs, and a save folder on external storage.
 * Classes that implement this interface, such as the file list adapter, can use these constants
 * without qualification.
 */
package com.solnolio.scaseeder.utils;

import android.os.Environment;

import java.util.UUID;

public interface ProgramConstants {

    /**
     * These strings have the same text as the constants in AppPreferences, so states from either
     * set compare equal.
     */
    String STATE_DISCONNECTED = "DisConnected";
    String STATE_CONNECTED = "Connected";
    String STATE_CHILDON = "Child_On";
    String STATE_CHILDOFF = "Child_Off";

    int CHILD_ON =0;
    int CHILD_OFF =1;

    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    String INTENT_SIGNOUT = "SignOut";

    String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    UUID OAD_RESET_UUID = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");

    String SERVICE_UUID = "0000FFE0-0000-1000-8000-00805f9b34fb";
    String CHARACTERSTIC_READ_UUID = "0000FFE1-0000-1000-8000-00805f9b34fb";
    /**
     * Reads and writes use the same characteristic UUID.
     */
    String CHARACTERSTIC_WRITE_UUID = "0000FFE1-0000-1000-8000-00805f9b34fb";

    String Intent_FileName ="FileName";
    int REQUEST_CODE_LOG_OUT =401;
    String Intent_EditMode ="EditMode";


    /**
     * Computed once, when the interface is first initialized.
     */
    String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/scaseeder";

}
