/*
 * Robolectric tests of the home screen that run through SeederTest's helpers. They cover start-up,
 * connecting to the simulated device, and the commands written by the run button and the two
 * knobs. Each command is checked as the bytes last written to the GATT link, and replies are fed
 * back in as notifications, so tests can show that a new command waits for an OK. Other tests
 * cover the link dropping, Bluetooth turning off, the link and settings buttons, the home item,
 * and service calls with no connection.
 */
package com.solnolio.scaseeder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.solnolio.scaseeder.activity.SettingActivity;
import com.solnolio.scaseeder.bluetooth.BluetoothLeService;
import com.solnolio.scaseeder.utils.AppPreferences;
import com.solnolio.scaseeder.utils.ProgramConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HomeActivityTest extends SeederTest {
    // 65 marks, 40 drawn: the arc runs from the bottom (0 degrees) to the 40th mark.
    static final double ARC_END = 39 * 360.0 / 65;

    /** Drags the knob round its centre, by angles clockwise from the bottom. */
    static void turn(View knob, double fromDegrees, double toDegrees) {
        // Touch points lie on a circle of a third of the view's width round its centre. Angle 0 is
        // straight down and angles grow clockwise on screen, since x uses minus sine and y plus
        // cosine.
        float radius = knob.getWidth() / 3f;
        double from = Math.toRadians(fromDegrees);
        double to = Math.toRadians(toDegrees);
        float cx = knob.getWidth() / 2f;
        float cy = knob.getHeight() / 2f;
        touch(knob, MotionEvent.ACTION_DOWN, cx - (float) Math.sin(from) * radius, cy + (float) Math.cos(from) * radius);
        // Only one move is sent, so the knob goes straight to the end angle; the start angle only
        // places the down touch.
        touch(knob, MotionEvent.ACTION_MOVE, cx - (float) Math.sin(to) * radius, cy + (float) Math.cos(to) * radius);
        touch(knob, MotionEvent.ACTION_UP, cx - (float) Math.sin(to) * radius, cy + (float) Math.cos(to) * radius);
    }

    @Test
    public void startShowsHomeAsksPermissionsMakesFolderAndBindsService() {
        start();
        // 140 is the spacing knob's width in the default test configuration; the next test checks
        // that the w480dp-h854dp layout gives 200.
        assertEquals(140, activity.findViewById(R.id.crollerSpacing).getLayoutParams().width);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(new File(ProgramConstants.saveDir).isDirectory());
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(BluetoothLeService.getInstance());
        // With no saved address nothing connects.
        assertNull(BluetoothLeService.getBtGatt());
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp")
    public void startOn480x854ShowsItsLayout() {
        start();
        assertEquals(200, activity.findViewById(R.id.crollerSpacing).getLayoutParams().width);
    }

    @Test
    public void connectsDiscoversAndSwitchesNotificationsOn() {
        connect();
        // Once the link is up, the screen stores the link state in the app's preferences.
        assertEquals("Connected", AppPreferences.getInstance(app).getDeviceState());
        assertEquals(1, BluetoothLeService.getInstance().getNumServices());
        // Discovery found the one service, and the screen wrote the enable value into the
        // descriptor so the device will notify.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(CONFIG).getValue());
        // The progress dialog shown while connecting is closed once setup finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void runStopSendsAndSwapsTheButton() {
        connect();
        View running = activity.findViewById(R.id.layout_Running);
        running.performClick();
        // written() returns only the latest bytes written, so each check sees the newest command.
        assertEquals(":S1;", written());
        assertEquals(app.getColor(R.color.colorRed), ((ColorDrawable) running.getBackground()).getColor());
        assertEquals(R.drawable.ic_stop_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.your_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Stop", text(activity, R.id.your_text));
        // A second tap before any reply changes nothing: the button still reads Stop, because the
        // screen waits for the device's answer.
        running.performClick();
        assertEquals("Stop", text(activity, R.id.your_text));
        // The OK notification lets the next tap go through, which writes the stop command and
        // swaps the button back.
        reply("OK");
        running.performClick();
        assertEquals(":S0;", written());
        assertEquals(app.getColor(R.color.colorGreen), ((ColorDrawable) running.getBackground()).getColor());
        assertEquals(R.drawable.ic_play_arrow_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.your_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Start", text(activity, R.id.your_text));
    }

    @Test
    public void spacingKnobShowsAndSendsItsValue() {
        connect();
        // Half the arc shows 5 on the label, while the full arc shows 10 in a later test. The
        // written command carries the same setting in the device's format.
        turn(activity.findViewById(R.id.crollerSpacing), 0, ARC_END / 2);
        assertEquals("5", text(activity, R.id.tvSpacing));
        assertEquals(":P0511;", written());
    }

    @Test
    public void flowrateKnobSendsItsValue() {
        connect();
        turn(activity.findViewById(R.id.crollerFlowrate), 0, ARC_END / 2);
        assertEquals("5", text(activity, R.id.tvFlowrate));
        assertEquals(":Q0511;", written());
    }

    @Test
    public void knobRunsFromTheArcsStartToItsEndAndTheGapTakesTheNearerEnd() {
        connect();
        View knob = activity.findViewById(R.id.crollerSpacing);
        // The full arc shows 10, and turning back to the bottom shows 0.
        turn(knob, 0, ARC_END);
        assertEquals("10", text(activity, R.id.tvSpacing));
        assertEquals(":P1023;", written());
        turn(knob, ARC_END, 0);
        assertEquals("0", text(activity, R.id.tvSpacing));
        // A point 10 degrees past the arc's end lies in the gap but nearer the end, so it reads as
        // the full value.
        turn(knob, 0, ARC_END + 10);
        assertEquals("10", text(activity, R.id.tvSpacing));
        // 355 degrees lies in the gap just short of the bottom, nearer the arc's start, so it
        // reads 0.
        turn(knob, ARC_END, 355);
        assertEquals("0", text(activity, R.id.tvSpacing));
    }

    @Test
    public void knobWhileNotConnectedOnlyShowsTheValue() {
        start();
        // This is the same wait connect uses. With no saved address no link appears, and the knob
        // only updates its label.
        idle(1500);
        turn(activity.findViewById(R.id.crollerSpacing), 0, ARC_END / 2);
        assertEquals("5", text(activity, R.id.tvSpacing));
        assertNull(BluetoothLeService.getBtGatt());
    }

    @Test
    public void sendsWaitForTheDevicesOk() {
        connect();
        View knob = activity.findViewById(R.id.crollerSpacing);
        activity.findViewById(R.id.layout_Running).performClick();
        // The run command is still waiting for its reply, so turning the knob writes nothing new.
        turn(knob, 0, ARC_END / 2);
        assertEquals(":S1;", written());
        // A reply other than OK does not release the wait, so the next turn still writes nothing.
        reply("NO");
        turn(knob, ARC_END / 2, 0);
        assertEquals(":S1;", written());
        // After OK, the following turn sends its command again.
        reply("OK");
        turn(knob, 0, ARC_END / 2);
        assertEquals(":P0511;", written());
    }

    @Test
    public void disconnectClosesServiceAndScreen() {
        connect();
        // The simulated link drops, and idle(0) lets the resulting broadcast reach the screen.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle(0);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("DisConnected", AppPreferences.getInstance(app).getDeviceState());
        // On the drop, the screen closes the GATT and finishes itself.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffClosesScreen() {
        start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // The adapter's state is set on the shadow first, then the change broadcast is sent by
        // hand with no extras.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertEquals(app.getString(R.string.app_closing), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vendorLinkOpensOnlyWhereABrowserIsInstalled() {
        start();
        View url = activity.findViewById(R.id.tvUrl);
        shadowOf(app).clearNextStartedActivities();
        url.performClick();
        // With no app able to view the link, the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers an activity whose filter takes https views, so the same tap now starts a view
        // intent for the link.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        url.performClick();
        // Only the data is compared; the started intent's component and flags are not checked.
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void settingsButtonOpensSettings() {
        start();
        activity.findViewById(R.id.layout_settting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeItemClosesScreen() {
        start();
        // android.R.id.home is the up item that BaseActivity turns on in the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceDisconnectAndCloseWithNothingConnected() {
        start();
        BluetoothLeService service = BluetoothLeService.getInstance();
        // With no link, disconnect and close do nothing.
        service.disconnect(ADDRESS);
        service.close();
        // The write cannot start, so requestStarted clears busy, and waitIdle(0) returns true
        // without sleeping.
        assertFalse(service.writeCharacteristic(new BluetoothGattCharacteristic(DATA, 0, 0)));
        assertTrue(service.waitIdle(0));
    }
}
