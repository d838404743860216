/*
 * A settings screen for choosing lower and upper bounds for spacing and for flowrate, each on a
 * two-thumb slider, and sending them to a connected BLE device as one ASCII command. onCreate
 * picks a layout, loads the stored bounds into the labels and sliders, registers the broadcast
 * receiver and takes the shared BluetoothLeService instance. The OK button builds the command, and
 * SendBLE writes it to characteristic FFE1 of service FFE0, then starts a 1.5 s timeout. The
 * device's reply comes back through mCallback, which is attached in onResume and detached in
 * onPause. The four bounds are saved to preferences only when that reply is exactly "OK", and then
 * the screen closes.
 */
package com.solnolio.scaseeder.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.scaseeder.R;
import com.solnolio.scaseeder.bluetooth.BluetoothLeService;
import com.solnolio.scaseeder.multislider.MultiSlider;
import com.solnolio.scaseeder.utils.AppPreferences;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SettingActivity extends BaseActivity {
    private static final String TAG = SettingActivity.class.getSimpleName();
    private LineChart mLineChart;
    private SQLiteDatabase db;
    private Button btnSettingOK, btnReset;
    MultiSlider sliderFlowrate, sliderSpacing;
    TextView tvSL, tvSU, tvFU, tvFL;
    /**
     * Bounds currently being edited: the sliders and the reset button write them, the OK button
     * sends them, and they are saved to preferences only after the device confirms.
     */
    int valSL, valSU, valFL, valFU;

    private final int SEND_MAX_FULL_BYTE = 65536;
    int send_count = 0;
    // declare Bluetooth
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mDeviceName;
    private String mDeviceAddress;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private boolean mConnected = false;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBtGatt = null;
    private List<BluetoothGattService> mServiceList = null;
    private boolean mServicesRdy = false;
    private boolean isBroadCastRegister = false;
    private int currentIndex = 0;
    private boolean stopFlag = false;
    private boolean lockFlag = false;
    Handler resetHandler = new Handler();
    /**
     * Timeout posted 1500 ms after each write: it clears isBusy so another send can go through and
     * reports failure. An "OK" reply removes it before it fires.
     */
    Runnable resetRun = new Runnable() {
        @Override
        public void run() {
            isBusy = false;
            showToastShort(SettingActivity.this,"Values not saved. Please try again");
        }
    };
    private int mSpacing = -1;
    private int mFlowrate = -1;

    /**
     * Both use the Bluetooth base UUID with 16-bit ids: service FFE0 and characteristic FFE1,
     * which the command is written to.
     */
    private UUID mServiceUuuid = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    private UUID mCharWriteUuuid = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
    /**
     * Boxed Boolean compared in SendBLE, so it must be set before any send; onCreate sets it to
     * false. It is true while a write waits for its reply or timeout.
     */
    private Boolean isBusy;

    /**
     * Width in pixels as reported by getMetrics, used only for choosing the layout.
     */
    public int getPhoneWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }

    /**
     * Full physical height from getRealSize, which includes the navigation bar.
     */
    public int getPhoneHeight() {
        // Get the phone height including navigation bar height
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);

        getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        return size.y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName(TAG);
        // Layout

        if (getPhoneWidth() % 240 == 0 && getPhoneHeight() % 427 == 0){
            setContentView(R.layout.activity_setting_480_854);
        }else {
            setContentView(R.layout.activity_setting);

        }

        super.onCreate(savedInstanceState);

        isBusy = false;

        initControl();
        initBLE();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen without sending or saving anything.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return  super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the four stored bounds, shows them in the labels and places the thumbs. Thumb 0 of
     * each slider is the lower bound and thumb 1 the upper. The listeners keep the val fields and
     * labels in step with the thumbs.
     */
    private void initControl() {
        initButton();
        valSL = AppPreferences.getInstance(this).getSL();
        valSU = AppPreferences.getInstance(this).getSU();
        valFL = AppPreferences.getInstance(this).getFL();
        valFU = AppPreferences.getInstance(this).getFU();
        tvSL = findViewById(R.id.tvSpacingL);
        tvSU = findViewById(R.id.tvSpacingR);
        tvFL = findViewById(R.id.tvFlowrateL);
        tvFU = findViewById(R.id.tvFlowrateR);
        tvSL.setText(String.valueOf(valSL));
        tvSU.setText(String.valueOf(valSU));
        tvFL.setText(String.valueOf(valFL));
        tvFU.setText(String.valueOf(valFU));
        sliderSpacing = findViewById(R.id.rangeSpacing);
        sliderSpacing.getThumb(0).setValue(valSL);
        sliderSpacing.getThumb(1).setValue(valSU);
        sliderSpacing.setOnThumbValueChangeListener(new MultiSlider.SimpleChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Index 0 is the lower thumb; any other index is treated as the upper one.
                if(thumbIndex==0){
                    tvSL.setText(String.valueOf(value));
                    valSL = value;
                }
                else{
                    tvSU.setText(String.valueOf(value));
                    valSU = value;
                }

            }
        });
        sliderFlowrate = findViewById(R.id.rangeFlowrate);
        sliderFlowrate.getThumb(0).setValue(valFL);
        sliderFlowrate.getThumb(1).setValue(valFU);
        sliderFlowrate.setOnThumbValueChangeListener(new MultiSlider.SimpleChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                if(thumbIndex==0){
                    tvFL.setText(String.valueOf(value));
                    valFL = value;
                }
                else{
                    tvFU.setText(String.valueOf(value));
                    valFU = value;
                }

            }
        });

    }
    /**
     * Renders val as exactly four decimal digits, zero-padded, most significant first. Each digit
     * is (val / 10^(i-1)) % 10 plus 0x30 ('0'). For example, 500 gives "0500" and 2000 gives
     * "2000". Values of 10000 or more keep only their last four digits, so 12345 gives "2345".
     */
    String getStringofValue(int val)
    {
        int digit;
        String res="";
        for (int i=4;i>0;i--){
            digit = (val/(int)Math.pow(10, i-1)) % 10;
            res = res + Character.toString((char) (digit+0x30));
        }
        return  res;
    }
    /**
     * Same as getStringofValue but with three digits. For example, 50 gives "050" and 150 gives
     * "150". Values of 1000 or more lose their leading digits.
     */
    String getStringofValue3(int val)
    {
        int digit;
        String res="";
        for (int i=3;i>0;i--){
            digit = (val/(int)Math.pow(10, i-1)) % 10;
            res = res + Character.toString((char) (digit+0x30));
        }
        return  res;
    }
    /**
     * Marks the device state as "DisConnected" in preferences whatever the actual link state. The
     * receiver is registered at most once per instance through isBroadCastRegister, which
     * onDestroy relies on when it unregisters.
     */
    private void initBLE(){
        mDeviceName = AppPreferences.getInstance(this).getDeviceName();
        mDeviceAddress = AppPreferences.getInstance(this).getDeviceAddress();

        AppPreferences.getInstance(this).saveDeviceState("DisConnected");

        // Bluetooth Adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Bluetooth Manager
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (!this.isBroadCastRegister) {
            // Broadcast Receiver
            this.registerReceiver(broadcast, makeGattUpdateIntentFilter());
            this.isBroadCastRegister = true;
        }
        mBluetoothLeService = BluetoothLeService.getInstance();
        // mConnected becomes true whenever a service instance exists, without checking whether a
        // GATT link is actually up.
        if (mBluetoothLeService != null ) {
            mConnected = true;
        }
    }
    private void initButton(){
        btnSettingOK = findViewById(R.id.btnSettingOK);
        btnSettingOK.setOnClickListener(btnSettingOKListener);
        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(btnResetListener);
    }
    /**
     * Builds ":R" + SL(4) + SU(4) + FL(3) + FU(3) + ";". With the defaults 500, 2000, 50 and 150
     * this gives ":R05002000050150;", 17 ASCII bytes.
     */
    View.OnClickListener btnSettingOKListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sendStr = ":R";
            sendStr += getStringofValue(valSL);
            sendStr += getStringofValue(valSU);
            sendStr += getStringofValue3(valFL);
            sendStr += getStringofValue3(valFU);
            sendStr += ";";
            SendBLE(sendStr.getBytes());
        }
    };
    /**
     * Restores the default bounds to the fields, labels and thumbs only. Nothing is sent or saved
     * until OK is pressed.
     */
    View.OnClickListener btnResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            valSL = 500;
            valSU = 2000;
            valFL = 50;
            valFU = 150;
            tvSL.setText(String.valueOf(valSL));
            tvSU.setText(String.valueOf(valSU));
            tvFL.setText(String.valueOf(valFL));
            tvFU.setText(String.valueOf(valFU));
            sliderSpacing.getThumb(0).setValue(valSL);
            sliderSpacing.getThumb(1).setValue(valSU);
            sliderFlowrate.getThumb(0).setValue(valFL);
            sliderFlowrate.getThumb(1).setValue(valFU);
        }
    };
    public void LoadListView() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Re-attaches the notification callback so the device's reply reaches this screen while it is
     * in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mDeviceName = AppPreferences.getInstance(this).getDeviceName();
        if ( mBluetoothLeService != null ) {
            mBluetoothLeService.setCallback(mCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached so the service holds no closed screen; onResume attaches it again.
        if ( mBluetoothLeService != null ) {
            mBluetoothLeService.setCallback(null);
        }
    }

    /**
     * Always paired with the registration done in initBLE during onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcast);
    }

    // intent filter
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_WRITE");

        return intentFilter;
    }

    /**
     * Only logs the write; confirmation of the settings comes through onCharacteristicChanged
     * instead.
     */
    private void onCharacteristicWrite(String uuidStr, int status) {
        Log.d(TAG, "onCharacteristicWrite: " + uuidStr);
    }

    /**
     * Only two-byte notifications are treated as a reply. "OK" cancels the timeout, saves the four
     * bounds and closes the screen. Any other two-byte value shows a failure toast while the
     * timeout stays pending, so it later clears isBusy and toasts again. Every notification then
     * goes on to be routed by UUID.
     */
    private void onCharacteristicChanged(String uuidStr, byte[] value) {
        if (value.length == 2){
            if (value[0] == 'O' && value[1] == 'K'){
                try {
                    resetHandler.removeCallbacks(resetRun);
                } catch (Exception e) {}
                AppPreferences.getInstance(this).setSL(valSL);
                AppPreferences.getInstance(this).setSU(valSU);
                AppPreferences.getInstance(this).setFL(valFL);
                AppPreferences.getInstance(this).setFU(valFU);
                finish();
            }
            else {
                showToastShort(this,"Values not saved. Please try again");
            }
        }
        Log.d(TAG, "onCharacteristicChanged: " + uuidStr);
        // 2a19 is the standard Battery Level characteristic; everything else is logged as hex.
        if(uuidStr.equals("00002a19-0000-1000-8000-00805f9b34fb")){
            BatteryData(value);
        }
        else
            ProcessingData(value);
    }
    public void BatteryData(byte[] notifi){
        if (notifi.length < 1) return;
    }
    /**
     * Reads a little-endian unsigned 16-bit value from the first two bytes, so the array needs at
     * least two. For example, {0x34, 0x12} gives 0x1234 = 4660.
     */
    int fromByteArray(byte[] bytes) {
        return ((bytes[1] & 0xFF) << 8) |
                ((bytes[0] & 0xFF));
    }
    public void ProcessingData(byte[] notifi){
        Log.e(TAG, "BLE Get Data: " + bytesToHex(notifi));
    }

    private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
        Log.i(TAG, "onCharacteristicsRead: " + uuidStr);
        if (value.length < 1) return;
    }

    /**
     * Resolves a string resource id and shows it with Toast.LENGTH_LONG.
     */
    public void showToastShort(Context context, int id) {
        Toast.makeText(context, getResources().getString(id), Toast.LENGTH_LONG).show();
    }
    @Override
    public void showToastShort(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Produces three characters per byte: two uppercase hex digits and a space. For example,
     * {0x0A, 0xFF} gives "0A FF " with a trailing space, and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
    BluetoothGattCharacteristic myCh;
    /**
     * Checks run in order: while a previous write is unanswered the call returns silently, and
     * when not connected it shows a toast. A missing GATT, service or characteristic makes the
     * service disconnect the saved address.
     */
    public void SendBLE(byte[] data) {
        mBtGatt = BluetoothLeService.getBtGatt();
        if (isBusy == true ) {
            return;
        }
        if (mConnected==false) {
            showToastShort(this, "Please connect device!");
            return;
        }
        Log.e(TAG, "Send Data:" + bytesToHex(data));

        if ( mBtGatt == null ) {
            Log.e(TAG, "mBluetoothGatt null");
            mBluetoothLeService.disconnect(AppPreferences.getInstance(SettingActivity.this).getDeviceAddress());
            return;
        }

        // send
        BluetoothGattService curService = mBtGatt.getService(mServiceUuuid);
        if ( curService == null ) {
            Log.e(TAG, "current Service null");
            mBluetoothLeService.disconnect(AppPreferences.getInstance(SettingActivity.this).getDeviceAddress());
            return;
        }

        BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mCharWriteUuuid);

        // Set before the write so a second tap is ignored until the reply or the timeout. Because
        // this comes before the characteristic null check, that path also leaves isBusy true until
        // the timer clears it.
        isBusy = true;
        try {
            resetHandler.removeCallbacks(resetRun);
            resetHandler.postDelayed(resetRun, 1500);
        } catch (Exception e) {}

        if (characteristic == null) {
            Log.e(TAG, "current characteristic null");
            mBluetoothLeService.disconnect(AppPreferences.getInstance(SettingActivity.this).getDeviceAddress());
            return;
        }
        // Stores the bytes in the characteristic before asking the service to write it; waitIdle
        // is then given 300 as its limit.
        characteristic.setValue(data);
        myCh = characteristic;
        mBluetoothLeService.writeCharacteristic(characteristic);
        mBluetoothLeService.waitIdle(300);
    }

    /**
     * Forwards each changed characteristic's value and UUID string to onCharacteristicChanged. It
     * is active only between onResume and onPause.
     */
    NotificationCallback mCallback = new NotificationCallback() {
        @Override
        public void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] notifi = characteristic.getValue();
            String uuidStr = characteristic.getUuid().toString();

            onCharacteristicChanged(uuidStr, notifi);
        }
    };
    public BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Defaults to GATT_SUCCESS when the intent carries no status extra.
            final int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

            if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ) {
                // Reads the adapter's current state rather than the state carried in the intent.
                // Turning Bluetooth off closes this screen.
                switch (mBluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON: {
                        break;
                    }

                    case BluetoothAdapter.STATE_OFF: {
                        Toast.makeText(context, R.string.app_closing, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }
                    default: {
                        Log.w(TAG, "Action STATE CHANGED not processed ");
                        break;
                    }
                }
            } else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action) ) {
                intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                hideProgressDialog();
                showToastShort(SettingActivity.this, "Disconnected");
                // After a disconnect mConnected stays false, so later sends show "Please connect
                // device!" until the screen is created again.
                send_count = 0;
                mConnected = false;
                AppPreferences.getInstance(SettingActivity.this).saveDeviceState("DisConnected");
                if ( mBluetoothLeService != null ) {
                    mBluetoothLeService.close();
                }
                // Cleared together with closing the service so that no part of the screen assumes
                // discovered services remain after the link drops.
                mServicesRdy = false;
            } else if ( "ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action) ) {
                // notifications are handled through mCallback
            } else if ( "ti.android.ble.common.ACTION_DATA_WRITE".equals(action) ) {
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");

                onCharacteristicWrite(uuidStr, status);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }};
    private int comm_mode = 0;
    private int sizeListCount = 0;
}
