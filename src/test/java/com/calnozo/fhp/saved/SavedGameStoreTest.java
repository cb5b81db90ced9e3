package com.calnozo.fhp.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.games.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedGameStoreTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private boolean listChangeBroadcast() {
        return shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.calnozo.fhp.action.LIST_MODIFIED".equals(i.getAction()));
    }

    @Test
    public void aMapComesBackAsItWasSaved() {
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("ST.DL", (short) 4);
        map.put("ST.OK", new short[] {3, 7});
        String name = SavedGameStore.newSaveFileName();
        assertTrue(new SavedGameStore(context).saveGame(name, map));
        assertEquals(context.getString(R.string.toast_game_saved), toastText());
        assertTrue(listChangeBroadcast());

        HashMap<String, Serializable> loaded = (HashMap<String, Serializable>) new SavedGameStore(context).loadGame(name);
        assertEquals((short) 4, loaded.get("ST.DL"));
        assertEquals(7, ((short[]) loaded.get("ST.OK"))[1]);
    }

    @Test
    public void aCorruptFileIsRefusedAndRemoved() throws Exception {
        try (FileOutputStream out = context.openFileOutput("G1.sav", Context.MODE_PRIVATE)) {
            out.write("not a saved game".getBytes());
        }
        assertNull(new SavedGameStore(context).loadGame("G1.sav"));
        assertFalse(new File(context.getFilesDir(), "G1.sav").exists());
        assertTrue(toastText().startsWith(context.getString(R.string.toast_error_restoring_game,
                context.getString(R.string.application_name), "").trim()));
        assertTrue(listChangeBroadcast());
    }

    @Test
    public void aFileOfANewerVersionIsRefused() throws Exception {
        AesCipher cipher = new AesCipher(SavedGameStore.cipherKey, null);
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(
                cipher.encryptStream(context.openFileOutput("G2.sav", Context.MODE_PRIVATE))))) {
            out.writeInt(1);
            out.writeObject(new HashMap<String, Serializable>());
        }
        assertNull(new SavedGameStore(context).loadGame("G2.sav"));
        assertFalse(new File(context.getFilesDir(), "G2.sav").exists());
        String app = context.getString(R.string.application_name);
        assertEquals(context.getString(R.string.toast_error_restoring_game, app,
                context.getString(R.string.error_unsupported_file_format, app, 1, 0)), toastText());
    }
}
