/*
 * Drives a Bluetooth LE device from a screen with two rotary dials and a run/stop button. Dial
 * moves and button taps become short ASCII commands such as ":P0512;", written to one GATT
 * characteristic, and the device's notifications come back through a callback. Setup runs as a
 * chain: onCreate calls initBLE, which binds BluetoothLeService or reuses its running instance.
 * onConnect then opens the GATT link, the broadcast receiver answers the connected broadcast by
 * calling discoveryBLE 1300 ms later, and discovery ends in displayServices and
 * enableNotifications. Sending depends on two shared flags: mConnected, set by the connect and
 * discovery steps, and isBusy, set by SendBLE and cleared 100 ms later or when the device replies
 * "OK". A disconnect broadcast or Bluetooth being switched off finishes the activity.
 */
package com.solnolio.scaseeder.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.scaseeder.R;
import com.solnolio.scaseeder.bluetooth.BluetoothLeService;
import com.solnolio.scaseeder.crollerTest.Croller;
import com.solnolio.scaseeder.crollerTest.OnCrollerChangeListener;
import com.solnolio.scaseeder.utils.AppPreferences;
import com.solnolio.scaseeder.utils.ProgramConstants;
import com.github.mikephil.charting.charts.LineChart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Inherits showProgressDialog, showInitProgressDialog, hideProgressDialog and the String form of
 * showToastShort from BaseActivity.
 */
public class HomeActivity extends BaseActivity {

    // Log
    private static final String TAG = HomeActivity.class.getSimpleName();
    //File
    private static final int FILE_BUFFER_SIZE = 0xFFFFFF;
    /**
     * onActivityResult matches this code; a RESULT_OK result under it stores the picked Uri's path
     * in filePath.
     */
    public static final int REQUEST_PICK = 9162;

    /**
     * Dial for spacing; its progress is shown divided by 5 and sent as the ":P" command.
     */
    Croller crollerFlowrate;
    /**
     * Dial for flowrate; its progress is shown divided by 5 and sent as the ":Q" command.
     */
    Croller crollerSpacing;
    private SQLiteDatabase db;
    /**
     * True for the first 1500 ms after each onResume. While true, dial changes only update the
     * labels and send nothing, so dial positions restored as the screen comes back are not sent.
     * Starts as null and is first set in onResume.
     */
    private Boolean isFocus;
    private LineChart mLineChart;
    TextView tvFlowRate;
    TextView tvLog;
    TextView tvSpacing;
    TextView tvURL;
    private LinearLayout layout_setting;
    private LinearLayout layout_running;
    private final int SEND_MAX_FULL_BYTE = 0x10000;
    private final int SEND_MAX_BYTE = 20;
    /**
     * Both buffers are 0x10000 + 3 = 65539 bytes.
     */
    byte[] send_data = new byte[SEND_MAX_FULL_BYTE + 3];

    byte[] recv_data = new byte[SEND_MAX_FULL_BYTE + 3];

    String filePath = "";
    int send_count = 0;
    int recv_count = 0;
    int send_amount = 0;
    int recv_amount = 0;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();

    private BluetoothDevice mBluetoothDevice;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGatt mBtGatt;

    /**
     * Set true by a successful connect broadcast and by discoveryBLE when a GATT object exists;
     * cleared on a failed connect or a disconnect. SendBLE and the run/stop button do nothing
     * while it is false.
     */
    private boolean mConnected = false;

    private List<BluetoothGattService> mServiceList;
    /**
     * True once displayServices has fetched the service list without an exception; reset by
     * discoveryBLE and on disconnect.
     */
    private boolean mServicesRdy;

    private boolean isBroadCastRegister;

    /**
     * Stops SendBLE from starting a new write. It is set just before each write and cleared by
     * resetRun 100 ms later, or sooner by an "OK" notification. Commands that arrive in the
     * meantime are dropped, not queued.
     */
    private boolean isBusy = false;

    private int currentIndex = 0;
    private boolean stopFlag = false;
    private boolean lockFlag = false;

    //Handle Busy flag
    Handler resetHandler = new Handler();
    /**
     * SendBLE posts this with a 100 ms delay; onCharacteristicChanged removes it once the device
     * has answered "OK", so the timeout from a write that was already acknowledged never runs.
     */
    Runnable resetRun = new Runnable() {
        @Override
        public void run() {
            isBusy = false;
        }
    };

    /**
     * Last raw progress of each dial, -1 until the first change.
     */
    private int mSpacing = -1;
    private int mFlowrate = -1;

    /**
     * Passed to both dials through setModeArray: a run of 1 entries followed by a run of 0
     * entries.
     */
    public int[] modeArray = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * Starts SettingActivity without finishing this one, so it stays on the back stack underneath.
     */
    View.OnClickListener btnSettingListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent = new Intent(HomeActivity.this, SettingActivity.class);
            HomeActivity.this.startActivity(myIntent);
        }
    };

    /**
     * 0 before a start command has been sent, 1 after; flipped with 1 - runState after each tap
     * that gets past the guard.
     */
    int runState = 0;
    View.OnClickListener btnRunStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            // SendBLE drops the command while busy or not connected, so the button stays as it is.
            if (isBusy || !mConnected)
                return;
            ImageView img = findViewById(R.id.your_image);
            TextView tvB = findViewById(R.id.your_text);
            // Worked case: with runState 0 the else branch paints the button red with a stop icon
            // and "Stop", runStop(true) sends ":S1;", and runState becomes 1. The next tap
            // reverses the look and sends ":S0;".
            if (runState == 1)
            {
                layout_running.setBackground(getResources().getDrawable(R.color.colorGreen));
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
                tvB.setText("Start");
            } else {
                layout_running.setBackground(getResources().getDrawable(R.color.colorRed));
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_black_24dp));
                tvB.setText("Stop");

            }
            runStop(runState == 0);
            runState = 1-runState;
        }
    };

    private boolean continiousFlag = false;


    /**
     * Handed to BluetoothLeService through setCallback in onServiceConnected and onResume. It
     * forwards each notification's UUID string and raw bytes to onCharacteristicChanged.
     */
    NotificationCallback mCallback = new NotificationCallback() {
        @Override
        public void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] notifi = characteristic.getValue();
            String uuidStr = characteristic.getUuid().toString();
            onCharacteristicChanged(uuidStr, notifi);
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // LocalBinder hands over the in-process service object directly. If initialize reports
            // failure, the activity is finished.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                HomeActivity.this.finish() ;
            } else {
                // A connection is started here only when no device is connected yet and an address
                // has been saved. The callback is registered before onConnect so that
                // notifications on the new link reach this activity.
                if (mBluetoothLeService.numConnectedDevices() > 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                } else {
                    Log.i(TAG, "BluetoothLeService connected");
                    if (mBluetoothLeService != null) {
                        if (!AppPreferences.getInstance(HomeActivity.this).getDeviceAddress().isEmpty()) {
                            showProgressDialog(HomeActivity.this, false);
                            mBluetoothLeService.setCallback(mCallback);
                            onConnect();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };

    public BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // status defaults to GATT_SUCCESS here, so a services-discovered or data broadcast
            // without a status extra counts as success. The connect and disconnect branches
            // re-read it with GATT_FAILURE as the default, so a connect broadcast without the
            // extra is treated as failed.
            int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's current state instead of the intent's state extra. When
                // Bluetooth turns on, the service is started and bound again; when it turns off,
                // the activity closes.
                switch (mBluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        startBluetoothLeService();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(context, R.string.app_closing, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    default:
                        Log.w(TAG, "Action STATE CHANGED not processed ");
                        break;
                }
            } else if ("ti.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                // Finish connection setup if successful
                status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS",
                        BluetoothGatt.GATT_FAILURE);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    AppPreferences.getInstance(HomeActivity.this).saveDeviceState("Connected");
                    mConnected = true;
                    // Discovery runs 1300 ms after the connect broadcast. A new Handler binds to
                    // the current thread's looper, which is the main thread for a receiver
                    // registered without a handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            discoveryBLE();
                        }
                    }, 1300);
                } else {
                    mConnected = false;
                    hideProgressDialog();
                }
            }

            else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS",
                        BluetoothGatt.GATT_FAILURE);
                hideProgressDialog();
                showToastShort(HomeActivity.this, "Disconnected");
                // Clears the per-connection state and calls close on the service before finishing,
                // so a later HomeActivity begins with a fresh connect.
                send_count = 0;
                mConnected = false;
                AppPreferences.getInstance(HomeActivity.this).saveDeviceState("DisConnected");
                if(mBluetoothLeService != null)
                    mBluetoothLeService.close();
                mServicesRdy = false;
                finish();
            }

            // Service discovery finished
            if ("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Successful discovery leads to displayServices and from there to enabling
                // notifications; a failure only shows a toast.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    displayServices();
                } else {
                    Toast.makeText(getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
                }

            }
            // Notify action
            else if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
            }
            // Characteristic write
            else if ("ti.android.ble.common.ACTION_DATA_WRITE".equals(action)) {
                // Writes and reads only pass the EXTRA_UUID string and the status on to handlers
                // that log them.
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                onCharacteristicWrite(uuidStr, status);
            }

            // Characteristics read
            else if ("ti.android.ble.common.ACTION_DATA_READ".equals(action)) {
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                byte[] value = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
                onCharacteristicsRead(uuidStr, value, status);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }
    };

    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Width comes from getMetrics, which describes the app's display area. getPhoneHeight uses
     * getRealSize, the full physical screen including system bars. onCreate tests the two values
     * against 240 and 427.
     */
    public int getPhoneWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public int getPhoneHeight() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return size.y;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName(HomeActivity.TAG);

        // Worked case: a 480 x 854 screen gives 480 % 240 = 0 and 854 % 427 = 0, so it picks the
        // 480_854 layout. A 1080 x 1920 screen gives 1080 % 240 = 120 and gets the default layout.
        // Multiples such as 960 x 1708 also pick the small layout.
        if (getPhoneWidth() % 240 == 0 && getPhoneHeight() % 427 == 0) {
            setContentView(R.layout.activity_home_480_854);
        } else {
            setContentView(R.layout.activity_home);
        }
        // initControl and initBLE run after the layout is set because both look up views in it.
        super.onCreate(savedInstanceState);
        initControl();
        initBLE();

        // mkdir creates only the last directory level of ProgramConstants.saveDir; if a parent is
        // missing it returns false and creates nothing.
        File file = new File(ProgramConstants.saveDir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The up/home arrow closes this screen the same way the back button would.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void initControl() {
        int permissionCheck = 0;
        // Runtime permission requests exist from API 23; earlier versions grant manifest
        // permissions at install. Both requests use request code 1, and requestPermissions is
        // asynchronous, so setup continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        tvSpacing = findViewById(R.id.tvSpacing);
        tvFlowRate = findViewById(R.id.tvFlowrate);

        tvURL = findViewById(R.id.tvUrl);
        tvURL.setClickable(true);
        tvURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.vendor.example";
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // resolveActivity returns null when no app can open the link, and the tap then
                // does nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        initButton();


        mConnected = false;

        crollerSpacing = findViewById(R.id.crollerSpacing);

        crollerSpacing.setModeArray(modeArray);

        crollerSpacing.setOnCrollerChangeListener(new OnCrollerChangeListener() {

            @Override
            public void onStartTrackingTouch(Croller croller) {
            }

            @Override
            public void onStopTrackingTouch(Croller croller) {
            }

            @Override
            public void onProgressChanged(Croller croller, int progress) {
                // Example: progress equal to Croller.MAX sends setPotentionmeter1(1023), that is
                // ":P1023;", and half of MAX sends about 511. The multiplication comes before the
                // division so that small progress values are not truncated to 0. The label uses
                // integer division by 5, so progress 0 to 4 all show 0.
                mSpacing = progress;
                int value = progress/5;
                tvSpacing.setText(String.valueOf(value));
                if(mConnected && !isFocus)
                {
                    setPotentionmeter1(mSpacing*1023/Croller.MAX);
                }
            }

        });

        crollerFlowrate = findViewById(R.id.crollerFlowrate);
        crollerFlowrate.setModeArray(modeArray);
        crollerFlowrate.setOnCrollerChangeListener(new OnCrollerChangeListener() {

            @Override
            public void onStartTrackingTouch(Croller croller) {
            }

            @Override
            public void onStopTrackingTouch(Croller croller) {
            }

            @Override
            public void onProgressChanged(Croller croller, int progress) {
                // Same mapping and label rule as the spacing dial, sent as ":Q" plus four digits.
                mFlowrate = progress;
                int value = progress/5;
                tvFlowRate.setText(String.valueOf(value));
                if(mConnected && !isFocus)
                {
                    setPotentionmeter2(mFlowrate*1023/Croller.MAX);
                }
            }

        });
    }

    private void initBLE() {
        mDeviceName = AppPreferences.getInstance(this).getDeviceName();
        mDeviceAddress = AppPreferences.getInstance(this).getDeviceAddress();
        AppPreferences.getInstance(this).saveDeviceState("DisConnected");

        // Both fields come from the same system BluetoothManager. The adapter serves
        // getRemoteDevice and the state switch in the receiver, and the manager serves
        // getConnectionState in onConnect.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // Guarded so the receiver is registered only once; onDestroy unregisters it.
        if (!isBroadCastRegister) {
            registerReceiver(broadcast, makeGattUpdateIntentFilter());
            isBroadCastRegister = true;
        }

        // getInstance returns the service if it is already running. In that case nothing is bound,
        // onServiceConnected is never called for this activity, and discovery runs on the existing
        // link after 1300 ms.
        mBluetoothLeService = BluetoothLeService.getInstance();
        if (mBluetoothLeService == null) {
            startBluetoothLeService();
        } else {
            showInitProgressDialog(this, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoveryBLE();
                }
            }, 1300);
        }
    }

    private void initButton() {
        layout_setting = findViewById(R.id.layout_settting);
        layout_running = findViewById(R.id.layout_Running);
        layout_setting.setClickable(true);
        layout_running.setClickable(true);

        layout_setting.setOnClickListener(btnSettingListener);
        layout_running.setOnClickListener(btnRunStopListener);

    }

    // Intent to pick a file
    private static Intent getFilePicker() {

        return new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");

    }

    private static void showImagePickerError(Context context) {
        Toast.makeText(context.getApplicationContext(), "File not available", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // Stores Uri.getPath(), the path part of the returned Uri.
                    filePath = data.getData().getPath();
                }
                break;
            default:
                break;
        }
    }




    // Last four decimal digits of val, zero-padded
    String getStringofValue(int val)
    {
        // Each digit is (val / 10^(i-1)) % 10, turned into a character by adding 0x30, the code of
        // '0'. For example, 512 yields 0, 5, 1, 2, giving "0512", and 12345 gives "2345".
        String res = "";
        for(int i=4;i>0;i--)
        {
            int digit = val / (int) Math.pow(10, i-1) % 10;
            res = res + Character.toString((char)(digit+0x30));
        }
        return res;
    }

    /**
     * Builds ":S1;" to run or ":S0;" to stop. String.getBytes() uses the default charset, which
     * encodes these ASCII characters one byte each, so the command is 4 bytes.
     */
    private void runStop(Boolean isRun) {
        String sendStr = ":S";
        sendStr += (isRun?"1":"0");
        sendStr += ";";
        SendBLE(sendStr.getBytes());
    }

    /**
     * Frame is ":P", four digits and ";", 7 bytes in all; for example, val 1023 becomes ":P1023;".
     * Values from 0 to 9999 keep all their digits.
     */
    private void setPotentionmeter1(int val) {
        String sendStr = ":P";
        sendStr += getStringofValue(val);
        sendStr += ";";
        SendBLE(sendStr.getBytes());
    }

    /**
     * Same frame as setPotentionmeter1 but with ":Q"; the flowrate dial uses it.
     */
    private void setPotentionmeter2(int val) {
        String sendStr = ":Q";
        sendStr += getStringofValue(val);
        sendStr += ";";
        SendBLE(sendStr.getBytes());
    }

    /**
     * Connects only when an address is known and the service exists. The progress dialog is hidden
     * after 12 s whether or not the connection has completed.
     */
    private void ConnectESP() {
        if (mDeviceAddress.isEmpty()) {
            Toast.makeText(this, R.string.select_your_esp, Toast.LENGTH_LONG).show();
        }
        else
        {
            if(mBluetoothLeService != null)
            {
            showProgressDialog(this, false);
            onConnect();
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    hideProgressDialog();
                }
            }, 12000);
        }
        }
    }

    private void discoveryBLE()
    {
        // Takes the GATT object held by the service. mConnected is set true here as well, because
        // the initBLE path that reuses a running service gets here without going through the
        // connect broadcast handler. Discovery starts only when the service reports zero services;
        // otherwise the known list is used directly.
        mServiceList = new ArrayList<>();
        mBtGatt = BluetoothLeService.getBtGatt();
        mServicesRdy = false;
        Log.e(TAG, "Find service");
        if (!mServicesRdy && mBtGatt != null) {
            mConnected = true;
            if (mBluetoothLeService.getNumServices() == 0)
                discoverServices();
            else {
                displayServices();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers mCallback again each time the screen returns, so the service's callback points
        // at this activity once it is back in the foreground.
        mDeviceName = AppPreferences.getInstance(this).getDeviceName();
        if(mBluetoothLeService!= null)
            mBluetoothLeService.setCallback(mCallback);
        isFocus = true;
        // Opens the 1500 ms window in which the dial listeners in initControl update labels but
        // send nothing.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                isFocus = false;
            }
        }, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered once in initBLE, called from onCreate, and is released here.
        unregisterReceiver(broadcast);
        if (mBluetoothLeService != null) {
            // Disconnects only when the saved state reads "Connected", then closes the service.
            // unbindService throws IllegalArgumentException if this activity never bound, which is
            // the case when initBLE reused a running service; the catch absorbs that.
            if (AppPreferences.getInstance(this).getDeviceState().equals("Connected"))
                mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
            mBluetoothLeService.close();
            try {
                unbindService(mServiceConnection);
            }
            catch (Exception e){
            }
        }
        mBluetoothLeService = null;
    }


    /**
     * Connect to GATT server.
     */
    private void onConnect() {
        if(!AppPreferences.getInstance(this).getDeviceAddress().isEmpty()) {
            // The remote device is looked up once from the saved address and kept in
            // mBluetoothDevice for later calls.
            if (mBluetoothDevice == null) {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(AppPreferences.getInstance(this).getDeviceAddress());
            }
            // Get connection state
            int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
            // Works as a toggle on the system's view of the GATT link: when disconnected it
            // connects, when connected it disconnects, and while connecting or disconnecting it
            // shows a toast and does nothing else.
            switch (connState) {
                case BluetoothProfile.STATE_DISCONNECTED: {
                    boolean ok = mBluetoothLeService.connect(AppPreferences.getInstance(this).getDeviceAddress());
                    if (!ok) {
                        showToastShort(this, "Connect failed");
                    }
                }
                break;
                case BluetoothProfile.STATE_CONNECTED: {
                    if (mBluetoothDevice != null)
                        mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
                }
                break;
                default:
                    showToastShort(this, "Device busy (connecting/disconnecting)");
                    break;
            }
        }
    }

    private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        // startService keeps the service running past this binding, and bindService delivers the
        // binder to mServiceConnection later. A false return means the bind will not happen, and
        // the activity closes.
        if (bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE)) {
            Log.d(TAG, "BluetoothLeService - success");
        } else {
            showToastShort(this, "Bind to BluetoothLeService failed");
            finish();
        }
    }

    /**
     * ACTION_STATE_CHANGED comes from the system adapter. The receiver has branches for the first
     * seven actions only; the last three reach its unknown-action log.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_WRITE");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_READ");
        intentFilter.addAction("Child_On");
        intentFilter.addAction("Child_Off");
        intentFilter.addAction("SignOut");
        return intentFilter;
    }

    private void onCharacteristicWrite(String uuidStr, int status) {
        Log.d(TAG, "onCharacteristicWrite: " + uuidStr);
    }

    private void onCharacteristicChanged(String uuidStr, byte[] value) {
        // An "OK" reply from the device clears the busy flag
        if(value.length == 2 &&value[0] == 0x4F && value[1] == 0x4B)
        {
            {isBusy = false;
                try
                {
                    resetHandler.removeCallbacks(resetRun);
                }
                catch (Exception e){}
            }
        }
        Log.d(TAG, "onCharacteristicChanged: " + uuidStr);
        // Notifications from the characteristic with this UUID go to BatteryData. Everything else,
        // including replies on the data characteristic, goes to ProcessingData, which logs them in
        // hex.
        if(uuidStr.equals("00002a19-0000-1000-8000-00805f9b34fb"))
        {
            BatteryData(value);
        }
        else
            ProcessingData(value);
    }

    public void BatteryData(byte[] notifi) {
        if (notifi.length < 1)
            return;

    }
    int fromByteArray(byte[] bytes) {
        // Little-endian 16-bit value from the first two bytes: {0x34, 0x12} gives 0x1234 = 4660.
        // Masking with 0xFF stops sign extension, so {0xFF, 0xFF} gives 65535, not -1. Needs at
        // least two bytes.
        return ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
    }
    public void ProcessingData(byte[] notifi) {
        Log.e(TAG, "BLE Get Data: " +bytesToHex(notifi));
    }

    //Save Recv data Function
    private void writeFile() {
        // Writes the first recv_amount bytes of recv_data to saveDir under "file N.txt", with N =
        // currentIndex + 1 (index 0 gives "file 1.txt"), replacing any earlier file of that name.
        byte[] rcv = new byte[recv_amount];
        System.arraycopy(recv_data, 0, rcv, 0, recv_amount);
        String strPath = ProgramConstants.saveDir + "/file " + String.valueOf(currentIndex + 1) + ".txt";
        if (new File(strPath).exists()) {
            new File(strPath).delete();
        }
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(strPath));
            bos.write(rcv);
            bos.flush();
            bos.close();
            Log.e(TAG, bytesToHex(rcv));
        } catch (FileNotFoundException fileNotFoundException) {

        } catch (IOException ioException) {

        }
    }


    private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
        Log.i(TAG, "onCharacteristicsRead: " + uuidStr);
        if (value.length < 1)
            return;
    }

    public void showToastShort(Context context, int id) {
        Toast.makeText(context, getResources().getString(id), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void discoverServices() {
        // discoverServices only starts discovery; the result arrives as the services-discovered
        // broadcast handled in the receiver. If discovery cannot start, the saved device is
        // disconnected.
        if (mBtGatt.discoverServices()) {
            Log.i(TAG, "START SERVICE DISCOVERY");
            mServiceList.clear();
        } else {
            mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
        }
    }


    private void displayServices() {
        // Set before the fetch and reset if the fetch throws, so it ends up true only when the
        // list was obtained.
        mServicesRdy = true;
        try {
            mServiceList = mBluetoothLeService.getSupportedGattServices();
        } catch (Exception e) {
            e.printStackTrace();
            mServicesRdy = false;
        }

        if(mServicesRdy)
        {
            hideProgressDialog();
            enableNotifications(true);

        }
        else
        {
            mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
        }
    }

    private void enableNotifications(boolean enable) {
        // Called only with true here. setCharacteristicNotification turns on local delivery for
        // the data characteristic, and each of its descriptors is then written with
        // ENABLE_NOTIFICATION_VALUE so that the device starts sending.
        UUID servUuid = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
        UUID dataUuid = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
        UUID BatteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        UUID BatteryValue = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        final BluetoothGattService serv = mBtGatt.getService(servUuid);
        if (serv == null) {
            Log.e(TAG, "current Service null");
        } else {
            final BluetoothGattCharacteristic characteristic = serv.getCharacteristic(dataUuid);
            if (characteristic == null) {
                Log.e(TAG, "current characteristic null");
            }
            else {
                mBluetoothLeService.setCharacteristicNotification(characteristic, enable);
                mBluetoothLeService.waitIdle(3000);

                List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                for (int i = 0; i < list.size(); i++) {
                    BluetoothGattDescriptor desc = list.get(i);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBtGatt.writeDescriptor(desc);
                }
            }

        }
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Three characters per byte, two hex digits and a space, so {0x3A, 0x50} gives "3A 50 "
        // with a trailing space, and an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Characteristic of the last write started by SendBLE; SendNextBLE writes through it without
     * looking it up again.
     */
    BluetoothGattCharacteristic myCh;
    private UUID mServiceUuuid = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    private UUID mCharWriteUuuid = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
    public void SendBLE(byte[] data){
        // Commands are dropped, not queued, while busy or disconnected. A failed lookup of the
        // GATT object, the service or the characteristic disconnects the saved device.
        if((isBusy== true) || (mConnected == false))
        {
            return;
        }
        Log.e(TAG, "Send Data:" + bytesToHex(data));
        if (mBtGatt == null) {
            Log.e(TAG, "mBluetoothGatt null");
            mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
        } else {
            BluetoothGattService curService = mBtGatt.getService(mServiceUuuid);

            if (curService == null) {
                Log.e(TAG, "current Service null");
                mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
            } else {
                final BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mCharWriteUuuid);
                if (characteristic == null) {
                    Log.e(TAG, "current characteristic null");
                    mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
                } else
                {
                    characteristic.setValue(data);
                    myCh = characteristic;
                    // isBusy and the 100 ms reset are set before the write so that an "OK"
                    // notification for this write can cancel the timer. Calling removeCallbacks
                    // first leaves at most one reset pending.
                    isBusy = true;
                    {
                        try
                        {
                            resetHandler.removeCallbacks(resetRun);
                            resetHandler.postDelayed(resetRun, 100);
                        }
                        catch (Exception e){}
                    }
                    mBluetoothLeService.writeCharacteristic(characteristic);
                    mBluetoothLeService.waitIdle(300);
                }
            }
        }
    }
    public void SendNextBLE(byte[] data){
        Log.e(TAG, "Send Data:" + bytesToHex(data));

        // Needs an earlier SendBLE to have set myCh. Skips the busy and connection checks as well
        // as the 100 ms busy timer.
        myCh.setValue(data);
        mBluetoothLeService.writeCharacteristic(myCh);
        mBluetoothLeService.waitIdle(40);
    }

    public void readBattery() {
        UUID mBatteryServiceUuuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        UUID mBatteryCharWriteUuuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        // Fetches the GATT object from the service into a local that shadows the field, so this
        // works even before discoveryBLE has set mBtGatt.
        BluetoothGatt mBtGatt = BluetoothLeService.getBtGatt();
        if (mBtGatt == null) {
            Log.e(TAG, "mBluetoothGatt null");
        } else {
            BluetoothGattService curService = mBtGatt.getService(mBatteryServiceUuuid);

            if (curService == null) {
                Log.e(TAG, "current Service null");
            } else {
                final BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mBatteryCharWriteUuuid);
                if (characteristic == null) {
                    Log.e(TAG, "current characteristic null");
                } else {
                    mBluetoothLeService.readCharacteristic(characteristic);
                    mBluetoothLeService.waitIdle(300);
                }
            }
        }
    }


    private int comm_mode = 0;

    private int sizeListCount = 0;
    private int curListSize = 0;

    private int a7_size=0;
    private int a7_count = 0;
    private byte[] a7_buf = new byte[100];
}
