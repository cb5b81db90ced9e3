/*
 * Robolectric tests of AppSettings persistence. load(context) with no file gives the defaults.
 * Changes written by save(context, true) read back intact. A file written directly with an
 * unaccepted version is ignored, and the defaults are used instead.
 */
package com.calnozo.fhp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calnozo.common.option.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsThenSaveAndLoadRoundTrip() {
        // The test sandbox starts with no settings file, so every value here is a default.
        AppSettings settings = AppSettings.load(context);
        assertEquals(AppSettings.MapType.NONE, settings.getMusicMode());
        assertEquals("bkgr1", settings.getBackgroundKey());
        assertEquals("\"'***All***'\"", settings.getPlaylist());
        assertEquals("back0", settings.cardBackSetting.getPrefixedValue());
        assertEquals(AppSettings.Density.NORMAL, settings.getAnimationSpeed());
        assertEquals(1f, settings.getPauseFactor(), 0f);
        assertNull(settings.consentApplies);
        // Rows for the settings screen, none for the remembered positions.
        int rows = 0;
        // Iterating the settings yields every Option. Type -1 marks entries that have no row on
        // the settings screen, such as settingsListSetting, and 25 entries do have a row.
        for (Option option : settings)
            if (option.getType() != -1)
                rows++;
        assertEquals(25, rows);
        assertEquals(-1, settings.settingsListSetting.getType());

        // Index 1 of the music option reads back as MapType.MUSIC. Background value 0 means no
        // background key, so the explicit colour set next is what the app uses.
        settings.musicSetting.setIndex(1);
        settings.backgroundSetting.setValue(0);
        settings.setBackgroundColor(0xFF123456);
        settings.hintsSetting.setBooleanValue(false);
        settings.soundVolumeSetting.setValue(3);
        settings.playlistSetting.trySetValue("DFavourites");
        settings.infoListSetting.setValue(4);
        // setConsentState returns true only when it changes something. Repeating the same
        // arguments returns false.
        assertTrue(settings.setConsentState(true, 2));
        assertFalse(settings.setConsentState(true, 2));
        assertTrue(settings.save(context, true));

        AppSettings loaded = AppSettings.load(context);
        assertEquals(AppSettings.MapType.MUSIC, loaded.getMusicMode());
        // Background value 0 reads back as a null key, while the colour 0xFF123456 survives on its
        // own.
        assertNull(loaded.getBackgroundKey());
        assertEquals(0xFF123456, loaded.getBackgroundColor());
        assertFalse(loaded.hintsSetting.isEnabled());
        // The volume is stored as a step and read back in tenths: 3 becomes 0.3.
        assertEquals(0.3f, loaded.getSoundVolume(), 1e-6f);
        assertEquals("DFavourites", loaded.getPlaylist());
        assertEquals(4, loaded.infoListSetting.getIntValue());
        assertEquals(Boolean.TRUE, loaded.consentApplies);
        assertEquals(2, loaded.consentSetting.getIntValue());
    }

    @Test
    public void aFileOfANewerVersionLeavesTheDefaults() throws Exception {
        // The map uses the keys the settings file holds. With "ST.VERS" at 1, load rejects the
        // whole map, so "ST.MM" 1 never reaches the music mode and it stays NONE.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ST.VERS", 1);
        map.put("ST.MM", 1);
        // The test relies on load reading Settings.dat from the app's private files.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("Settings.dat", Context.MODE_PRIVATE));
        out.writeObject(map);
        out.close();

        assertEquals(AppSettings.MapType.NONE, AppSettings.load(context).getMusicMode());
    }
}
