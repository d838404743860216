/*
 * Android service that holds at most one GATT connection and reports on it by broadcast. Screens
 * bind through LocalBinder, call initialize, then connect with an address; each GATT callback
 * becomes an intent with a status and, for reads, writes and notifications, the characteristic's
 * UUID and value. Notifications also go to the one NotificationCallback set, posted onto the main
 * looper. A read or write raises a busy flag that its answer clears, so a caller can start one,
 * call waitIdle, then start the next. A static reference to the live instance lets code outside
 * the binding reach the service and its GATT.
 */
package com.solnolio.scaseeder.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solnolio.scaseeder.activity.NotificationCallback;

import java.util.List;

/**
 * Keeps the GATT link to the seeder. Link changes and GATT answers go out as broadcasts; the
 * device's notifications also go to the callback of the screen in front, on the main thread.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers match on these action strings, so renaming one means changing their intent filters
     * too.
     */
    public final static String ACTION_GATT_CONNECTED = "ti.android.ble.common.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ti.android.ble.common.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_READ = "ti.android.ble.common.ACTION_DATA_READ";
    public final static String ACTION_DATA_NOTIFY = "ti.android.ble.common.ACTION_DATA_NOTIFY";
    public final static String ACTION_DATA_WRITE = "ti.android.ble.common.ACTION_DATA_WRITE";
    /**
     * EXTRA_STATUS is on every broadcast; EXTRA_UUID and EXTRA_DATA appear only on the read, write
     * and notify ones.
     */
    public final static String EXTRA_DATA = "ti.android.ble.common.EXTRA_DATA";
    public final static String EXTRA_UUID = "ti.android.ble.common.EXTRA_UUID";
    public final static String EXTRA_STATUS = "ti.android.ble.common.EXTRA_STATUS";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance and getBtGatt return null whenever
     * no service instance is alive.
     */
    private static BluetoothLeService mThis = null;

    private final IBinder binder = new LocalBinder();
    /**
     * GATT callbacks may arrive off the main thread; this handler moves the notification callback
     * onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGatt mBluetoothGatt = null;
    private NotificationCallback mCallback;
    /**
     * volatile because the GATT callback thread clears the flag while waitIdle polls it from the
     * caller's thread.
     */
    private volatile boolean mBusy = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: status " + status + ", state " + newState);
            // Other states, such as connecting or disconnecting, are only logged and send no
            // broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, status);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The broadcast goes out first. The posted callback gets the characteristic object
            // itself and reads its value only when it runs on the main thread.
            broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
            // Copied into a local, so the posted task keeps the callback that was set at notify
            // time even if setCallback replaces it before the task runs.
            final NotificationCallback callback = mCallback;
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMyCharacteristicChanged(gatt, characteristic);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // An answer with any status, failed or not, ends the wait in waitIdle.
            mBusy = false;
            broadcastUpdate(ACTION_DATA_READ, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
        }
    };

    private void broadcastUpdate(String action, int status) {
        sendBroadcast(new Intent(action).putExtra(EXTRA_STATUS, status));
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic, int status) {
        sendBroadcast(new Intent(action)
                .putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                .putExtra(EXTRA_DATA, characteristic.getValue())
                .putExtra(EXTRA_STATUS, status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        close();
        mThis = null;
        super.onDestroy();
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    public static BluetoothGatt getBtGatt() {
        return mThis == null ? null : mThis.mBluetoothGatt;
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept, while the adapter is fetched again on every
            // call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBtAdapter = mBluetoothManager.getAdapter();
        // Returns false when there is no Bluetooth adapter; connect then refuses every address.
        return mBtAdapter != null;
    }

    public int numConnectedDevices() {
        // initialize must have run first, since mBluetoothManager is still null before it.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
    }

    public void setCallback(NotificationCallback callback) {
        mCallback = callback;
    }

    public boolean connect(String address) {
        if (mBtAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device;
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException; that is
            // turned into a false return.
            device = mBtAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid device address " + address);
            return false;
        }
        // Any earlier GATT is closed first, so the service never holds two connections.
        close();
        // autoConnect is false, so this is a direct attempt. The outcome arrives later in
        // onConnectionStateChange, which means true here only says the attempt began.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
        return mBluetoothGatt != null;
    }

    public void disconnect(String address) {
        // Acts only on the held connection, and only when its address matches. The GATT object is
        // kept, so close is still needed to release it.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address)) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // The field is nulled after closing, so later calls see no link and return 0, null or
            // false.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public int getNumServices() {
        return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null rather than an empty list when there is no link, while getNumServices gives
        // 0 in that case.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // This only turns on local delivery of notifications; the device's configuration
        // descriptor must also be written, which this method does not do.
        return mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBusy = true;
        return requestStarted(mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic));
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        mBusy = true;
        return requestStarted(mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic));
    }

    /**
     * The request was marked busy before it started, since its answer may come at once; a
     * request that did not start waits for no answer.
     */
    private boolean requestStarted(boolean started) {
        if (!started) {
            mBusy = false;
        }
        return started;
    }

    /**
     * Returns true when the read or write last started has had its answer within timeout ms.
     */
    public boolean waitIdle(int timeout) {
        // Polls every 10 ms until the flag clears or timeout ms pass. A timeout of 0 checks once
        // without sleeping; a timeout of 500 with no answer returns false after about 50 sleeps.
        long end = System.currentTimeMillis() + timeout;
        while (mBusy && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and returns the flag's state at that moment.
                return !mBusy;
            }
        }
        return !mBusy;
    }
}
