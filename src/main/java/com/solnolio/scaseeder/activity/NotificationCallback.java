package com.solnolio.scaseeder.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Gets the device's notifications from BluetoothLeService, on the main thread.
 */
public interface NotificationCallback {
    void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
