/*
 * Base of the home screen tests. The device side is played on the service's GATT object through
 * its shadow. connect() saves an address so the screen connects at start, gives the GATT one
 * service with a writable, notifying characteristic, then reports the link up. Helpers feed
 * replies in as notifications, read back the last bytes written, read labels and send touches.
 * After each test the screen is torn down, so the service stops too.
 */
package com.solnolio.scaseeder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solnolio.scaseeder.activity.HomeActivity;
import com.solnolio.scaseeder.bluetooth.BluetoothLeService;
import com.solnolio.scaseeder.utils.AppPreferences;
import com.solnolio.scaseeder.utils.ProgramConstants;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;

/**
 * Starts HomeActivity as Android does, with its service bound for real, and plays the seeder
 * through Robolectric's ShadowBluetoothGatt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SeederTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final UUID SERVICE = UUID.fromString(ProgramConstants.SERVICE_UUID);
    static final UUID DATA = UUID.fromString(ProgramConstants.CHARACTERSTIC_WRITE_UUID);
    /**
     * The descriptor the screen writes the notification enable value into; connect adds it to the
     * characteristic so that write has a target.
     */
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<HomeActivity> controller;
    HomeActivity activity;
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt gatt;

    @After
    public void closeHome() {
        // The screen unbinds the service, which then stops as Android would stop it.
        controller.pause().stop().destroy();
        // Runs the unbind and any posted work before the next test starts.
        idle(0);
    }

    static void idle(long millis) {
        // Advances the paused main looper by millis and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    /** Starts the screen with a saved address and plays the seeder: FFE0 with FFE1, then the link. */
    void connect() {
        AppPreferences.getInstance(app).saveDeviceAddress(ADDRESS);
        start();
        // Read after start, because with a saved address the screen creates the GATT during
        // start-up.
        gatt = BluetoothLeService.getBtGatt();
        characteristic = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // The service is added before the link is reported, so the discovery that follows the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The wait lets discovery, the descriptor write and the dialog's dismissal run before the
        // test goes on.
        idle(1500);
    }

    void reply(String text) {
        characteristic.setValue(text.getBytes());
        // Calls the service's GATT callback directly, as the stack would for a notification;
        // idle(0) then runs the main-thread callback it posts.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle(0);
    }

    String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Returns null when nothing has been written yet.
        return bytes == null ? null : new String(bytes);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
