/*
 * Robolectric tests of the settings screen, which edits two ranges, spacing and flow rate, each
 * shown as two texts and a two-thumb slider. Each test opens the screen through the home screen's
 * Settings button and moves thumbs with synthetic touches. It reads thumb positions back from what
 * the slider draws. It then checks the texts, the command written to the device, the stored
 * preferences and whether the screen closes.
 */
package com.solnolio.scaseeder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.solnolio.scaseeder.activity.SettingActivity;
import com.solnolio.scaseeder.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends SeederTest {
    /**
     * Screen under test, set by openSettings, so each test calls openSettings before touching its
     * views.
     */
    SettingActivity settings;

    /** Opens the settings screen the way the home screen's Settings button does. */
    void openSettings() {
        // Builds the home screen only when none exists yet, so a home screen built earlier in the
        // same test is reused.
        if (controller == null) {
            start();
        }
        activity.findViewById(R.id.layout_settting).performClick();
        // The click only records the intent and does not launch it, so the settings activity is
        // built by hand from that intent and taken through its lifecycle.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle(0);
    }

    /**
     * Thumb radius the touch math assumes, one third of the view height; the track is inset by
     * this radius at both ends.
     */
    static float radius(View slider) {
        return slider.getHeight() / 3f;
    }

    /** Drags a slider from one point of its track to another, as fractions of the track. */
    static void drag(View slider, float from, float to) {
        // Worked example: a 300×60 slider has radius 20 and track 260, so fraction 0.5 lands at x
        // 150. Fractions below 0 or above 1 land past the track ends, which the clamp test relies
        // on.
        float track = slider.getWidth() - 2 * radius(slider);
        float y = slider.getHeight() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, radius(slider) + track * from, y);
        touch(slider, MotionEvent.ACTION_MOVE, radius(slider) + track * to, y);
        touch(slider, MotionEvent.ACTION_UP, radius(slider) + track * to, y);
    }

    /** Where the two thumbs are drawn, as fractions of the track. */
    static float[] thumbs(View slider) {
        // Drawing into a fresh canvas backed by a bitmap means the shadow records only this pass.
        // The last two circles drawn are taken as the lower and upper thumb, in that order, and
        // mapped back through the same radius and track as drag.
        Canvas canvas = new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888));
        slider.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int n = drawn.getCirclePaintHistoryCount();
        float track = slider.getWidth() - 2 * radius(slider);
        return new float[]{(drawn.getDrawnCircle(n - 2).centerX - radius(slider)) / track,
                (drawn.getDrawnCircle(n - 1).centerX - radius(slider)) / track};
    }

    /**
     * Checks the four bound texts: spacing lower and upper, then flow rate lower and upper.
     */
    void assertScreen(String sl, String su, String fl, String fu) {
        assertEquals(sl, text(settings, R.id.tvSpacingL));
        assertEquals(su, text(settings, R.id.tvSpacingR));
        assertEquals(fl, text(settings, R.id.tvFlowrateL));
        assertEquals(fu, text(settings, R.id.tvFlowrateR));
    }

    @Test
    public void openShowsStoredBoundsOnTextsAndSliders() {
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.setSL(1000);
        preferences.setSU(2000);
        preferences.setFL(75);
        preferences.setFU(125);
        openSettings();
        // Spacing spans 500 to 2500 and flow rate 50 to 150, so 1000 sits at (1000−500)/2000 =
        // 0.25 and 75 at (75−50)/100 = 0.25.
        assertScreen("1000", "2000", "75", "125");
        assertArrayEquals(new float[]{0.25f, 0.75f}, thumbs(settings.findViewById(R.id.rangeSpacing)), 0.01f);
        assertArrayEquals(new float[]{0.25f, 0.75f}, thumbs(settings.findViewById(R.id.rangeFlowrate)), 0.01f);
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp")
    public void openOn480x854ShowsItsLayout() {
        openSettings();
        // At this screen size the layout gives the spacing slider a height of 64dp, compared here
        // in pixels.
        assertEquals(64 * settings.getResources().getDisplayMetrics().density,
                settings.findViewById(R.id.rangeSpacing).getLayoutParams().height, 0.5f);
    }

    @Test
    public void draggedThumbsShowTheirBoundsAndOkSendsThem() {
        connect();
        openSettings();
        // Spacing's upper thumb starts at the track end (2500) and moves to 0.5, which is 500 +
        // 0.5×2000 = 1500. Flow rate's lower thumb moves from 50 to 100.
        drag(settings.findViewById(R.id.rangeSpacing), 1, 0.5f);
        drag(settings.findViewById(R.id.rangeFlowrate), 0, 0.5f);
        assertScreen("500", "1500", "100", "150");
        settings.findViewById(R.id.btnSettingOK).performClick();
        // The command pads spacing bounds to four digits and flow-rate bounds to three: 0500,
        // 1500, 100, 150.
        assertEquals(":R05001500100150;", written());
    }

    @Test
    public void thumbsStopAtTheTrackEndsAndAtEachOther() {
        openSettings();
        View spacing = settings.findViewById(R.id.rangeSpacing);
        // The lower thumb moved to 0.6 gives 1700. The upper thumb, dragged down toward 0.4
        // (1300), stops on it at 1700.
        drag(spacing, 0, 0.6f);
        drag(spacing, 1, 0.4f);
        assertScreen("1700", "1700", "50", "150");
        // Thumbs on one spot: the finger's side picks the thumb.
        drag(spacing, 0.65f, 1.2f);
        drag(spacing, 0.55f, -0.2f);
        assertScreen("500", "2500", "50", "150");
    }

    @Test
    public void resetPutsDefaultsOnScreenWithoutSendingOrStoring() {
        connect();
        openSettings();
        drag(settings.findViewById(R.id.rangeSpacing), 0, 0.5f);
        drag(settings.findViewById(R.id.rangeFlowrate), 1, 0.5f);
        // Reset shows 500 to 2000 and 50 to 150. It leaves the stored upper spacing bound at 2500
        // and writes nothing further to the device.
        settings.findViewById(R.id.btnReset).performClick();
        assertScreen("500", "2000", "50", "150");
        assertArrayEquals(new float[]{0, 0.75f}, thumbs(settings.findViewById(R.id.rangeSpacing)), 0.01f);
        assertArrayEquals(new float[]{0, 1}, thumbs(settings.findViewById(R.id.rangeFlowrate)), 0.01f);
        assertEquals(2500, AppPreferences.getInstance(app).getSU());
        // The last write is still the one that switched notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void saveStoresOnTheDevicesOkAndCloses() {
        connect();
        openSettings();
        settings.findViewById(R.id.btnReset).performClick();
        settings.findViewById(R.id.btnSettingOK).performClick();
        // The 050 shows the three-digit padding of flow rate's lower bound.
        assertEquals(":R05002000050150;", written());
        // Preferences change only after the device answers OK, and the screen then closes.
        reply("OK");
        AppPreferences preferences = AppPreferences.getInstance(app);
        assertEquals(500, preferences.getSL());
        assertEquals(2000, preferences.getSU());
        assertEquals(50, preferences.getFL());
        assertEquals(150, preferences.getFU());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void saveWithoutTheDevicesOkSaysValuesNotSaved() {
        connect();
        openSettings();
        settings.findViewById(R.id.btnSettingOK).performClick();
        reply("NO");
        assertEquals("Values not saved. Please try again", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // After the toast record is cleared, the same message appears again within 1.5 s. Nothing
        // is stored and the screen stays open.
        idle(1500);
        assertEquals("Values not saved. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(2500, AppPreferences.getInstance(app).getSU());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void disconnectClosesServiceAndStopsSavingAndBluetoothOffClosesScreen() {
        connect();
        openSettings();
        // A lost connection closes the GATT client and warns, but keeps the screen open. OK then
        // asks for a connection, and only Bluetooth turning off closes the screen.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle(0);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.btnSettingOK).performClick();
        assertEquals("Please connect device!", ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void homeItemClosesScreen() {
        openSettings();
        // The action bar's up item closes the screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
