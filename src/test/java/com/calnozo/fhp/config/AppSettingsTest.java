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
        AppSettings settings = AppSettings.load(context);
        assertEquals(AppSettings.MapType.NONE, settings.getMapType());
        assertEquals("bkgr1", settings.getBackgroundKey());
        assertEquals("\"'***All***'\"", settings.getMatchFilter());
        assertEquals("back0", settings.cardBackSetting.getPrefixedValue());
        assertEquals(AppSettings.Density.NORMAL, settings.getAmbientLevel());
        assertEquals(1f, settings.getPageSpeed(), 0f);
        assertNull(settings.flagValue);
        // Rows for the settings screen, none for the remembered positions.
        int rows = 0;
        for (Option option : settings)
            if (option.getType() != -1)
                rows++;
        assertEquals(25, rows);
        assertEquals(-1, settings.listSetting.getType());

        settings.mapTypeSetting.setIndex(1);
        settings.backgroundSetting.setValue(0);
        settings.setBackgroundColor(0xFF123456);
        settings.whiteToggle.setBooleanValue(false);
        settings.shadowSetting.setValue(3);
        settings.matchFilterSetting.trySetValue("DFavourites");
        settings.infoListSetting.setValue(4);
        assertTrue(settings.setAxisState(true, 2));
        assertFalse(settings.setAxisState(true, 2));
        assertTrue(settings.save(context, true));

        AppSettings loaded = AppSettings.load(context);
        assertEquals(AppSettings.MapType.MUSIC, loaded.getMapType());
        assertNull(loaded.getBackgroundKey());
        assertEquals(0xFF123456, loaded.getBackgroundColor());
        assertFalse(loaded.whiteToggle.isEnabled());
        assertEquals(0.3f, loaded.getShadowStrength(), 1e-6f);
        assertEquals("DFavourites", loaded.getMatchFilter());
        assertEquals(4, loaded.infoListSetting.getIntValue());
        assertEquals(Boolean.TRUE, loaded.flagValue);
        assertEquals(2, loaded.axisSetting.getIntValue());
    }

    @Test
    public void aFileOfANewerVersionLeavesTheDefaults() throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ST.VERS", 1);
        map.put("ST.MM", 1);
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("Settings.dat", Context.MODE_PRIVATE));
        out.writeObject(map);
        out.close();

        assertEquals(AppSettings.MapType.NONE, AppSettings.load(context).getMapType());
    }
}
