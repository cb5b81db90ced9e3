/*
 * Builds a save file whose leading version number is newer than the store reads, then checks that
 * loading it returns null, deletes the file and shows the restoring-error toast with the
 * unsupported-format reason.
 */
package com.calnozo.fhp.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/** The store's round trip and its corrupt-file path run through the screens in SavedGameFlowTest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedGameStoreTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aFileOfANewerVersionIsRefusedAndRemoved() throws Exception {
        AesCipher cipher = new AesCipher(SavedGameStore.cipherKey, null);
        // The layers match how the store is expected to read a save: serialized objects,
        // gzip-compressed, encrypted with the store's own key, in a private app file, so the
        // refusal comes from the contents and not from an unreadable file.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(
                cipher.encryptStream(context.openFileOutput("G2.sav", Context.MODE_PRIVATE))))) {
            out.writeInt(1);
            out.writeObject(new HashMap<String, Serializable>());
        }
        // A refused file gives null from loadGame rather than an exception.
        assertNull(new SavedGameStore(context).loadGame("G2.sav"));
        assertFalse(new File(context.getFilesDir(), "G2.sav").exists());
        String app = context.getString(R.string.application_name);
        // The reason is formatted with the application name and the numbers 1 and 0, so the
        // expected text depends on the number written first above.
        assertEquals(context.getString(R.string.toast_error_restoring_game, app,
                context.getString(R.string.error_unsupported_file_format, app, 1, 0)),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
