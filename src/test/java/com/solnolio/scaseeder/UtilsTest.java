/*
 * Robolectric tests of three helpers. The preference store's resetData clears the saved device but
 * keeps the stored range bounds. ParsedData is a single shared instance that its reset clears. The
 * file cache names files by the URL's hash code and empties its folder on clear.
 */
package com.solnolio.scaseeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solnolio.scaseeder.utils.AppPreferences;
import com.solnolio.scaseeder.utils.FileCache;
import com.solnolio.scaseeder.utils.JsonModel;
import com.solnolio.scaseeder.utils.ParsedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void preferencesResetDataForgetsTheDeviceButKeepsTheBounds() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Each device field is set to a value that differs from what reset yields, so the reset is
        // visible. The upper spacing bound is the value that must survive.
        preferences.saveDeviceState(AppPreferences.STATE_CONNECTED);
        preferences.saveDeviceAddress("00:11:22:33:AA:BB");
        preferences.saveDeviceName("seeder");
        preferences.saveMaxDosage(4);
        preferences.setSU(1800);
        preferences.resetData();
        assertEquals(AppPreferences.STATE_DISCONNECTED, preferences.getDeviceState());
        assertEquals("", preferences.getDeviceAddress());
        assertEquals("[ ]", preferences.getDeviceName());
        assertEquals(10, preferences.getMaxDosage());
        // Read again through getInstance: the bound set before the reset is still 1800.
        assertEquals(1800, AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getSU());
    }

    @Test
    public void parsedDataIsOneInstanceThatResetClears() {
        ParsedData data = ParsedData.getInstance();
        // getInstance returns the same object each time, so a reset made through one reference is
        // seen through any other.
        assertSame(data, ParsedData.getInstance());
        data.saveDeviceData(new ArrayList<JsonModel.device>());
        data.mDeviceState = AppPreferences.STATE_CONNECTED;
        data.setFromSearch(true);
        data.resetAllData();
        assertNull(data.getDeviceData());
        assertEquals("", data.mDeviceAdress);
        assertEquals(AppPreferences.STATE_DISCONNECTED, data.mDeviceState);
        assertFalse(data.isFromSearch());
    }

    @Test
    public void fileCacheSharesOneFolderNamedByHashAndClearEmptiesIt() throws Exception {
        FileCache cache = new FileCache(RuntimeEnvironment.getApplication());
        File image = cache.getImageFile("http://example/a.png");
        // The file name is the URL's String.hashCode in decimal, so image and voice lookups of one
        // URL resolve to the same file.
        assertEquals(String.valueOf("http://example/a.png".hashCode()), image.getName());
        assertEquals(image, cache.getVoiceFile("http://example/a.png"));
        assertTrue(image.createNewFile());
        // clear removes files in the cache folder, as the file created just before shows.
        cache.clear();
        assertFalse(image.exists());
    }
}
