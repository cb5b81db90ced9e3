package com.calnozo.fhp.saved;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RestoreGameActivityTest {
    private static final byte[] TOKEN = {7, 8, 9};
    private final Application app = RuntimeEnvironment.getApplication();

    private SavedGameInfo save(String fileName, long started, long saved) throws Exception {
        new File(app.getFilesDir(), fileName).createNewFile();
        SavedGameInfo info = new SavedGameInfo();
        info.fileName = fileName;
        info.title = "Ann - Lou - Zed";
        info.playerSummary = "";
        info.startedTime = started;
        info.savedTime = saved;
        return info;
    }

    /** As the main menu's Saved button starts it with two saves or more. */
    private RestoreGameActivity open() throws Exception {
        ArrayList<SavedGameInfo> games = new ArrayList<>();
        games.add(save("G300.sav", 100, 300));
        games.add(save("G200.sav", 200, 200));
        Intent intent = new Intent(app, RestoreGameActivity.class).putExtra("com.calnozo.fhp.SavedGames", games)
                .putExtra("com.calnozo.fhp.LcsType", 1).putExtra("com.calnozo.fhp.ExtraBytes", TOKEN);
        return Robolectric.buildActivity(RestoreGameActivity.class, intent).setup().get();
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.game_title)).getText().toString();
    }

    @Test
    public void aTapOnASaveOpensItInTheGameWithTheMenuExtras() throws Exception {
        RestoreGameActivity activity = open();
        ListView list = activity.findViewById(R.id.rstr_list);
        assertEquals(2, list.getCount());
        assertEquals("1. Ann - Lou - Zed", title(list, 0));
        assertEquals("G200.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);

        list.performItemClick(null, 1, 1);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("G300.sav", game.getStringExtra("com.calnozo.fhp.FileName"));
        assertEquals(1, game.getIntExtra("com.calnozo.fhp.LcsType", -1));
        assertArrayEquals(TOKEN, game.getByteArrayExtra("com.calnozo.fhp.ExtraBytes"));
        assertNull(game.getSerializableExtra("com.calnozo.fhp.SavedGames"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSortButtonsOrderTheListAndATapAgainReversesIt() throws Exception {
        RestoreGameActivity activity = open();
        ListView list = activity.findViewById(R.id.rstr_list);
        activity.findViewById(R.id.rstr_sort_started).performClick();
        assertEquals("G300.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);
        activity.findViewById(R.id.rstr_sort_started).performClick();
        assertEquals("G200.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);
    }

    @Test
    public void aConfirmedDeleteRemovesFileAndRowAndTheLastOneClosesTheList() throws Exception {
        RestoreGameActivity activity = open();
        ListView list = activity.findViewById(R.id.rstr_list);
        for (int left = 1; left >= 0; left--) {
            String fileName = ((SavedGameInfo) list.getItemAtPosition(0)).fileName;
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(new File(app.getFilesDir(), fileName).exists());
            assertEquals(left, list.getAdapter().getCount());
            assertEquals(left == 0, activity.isFinishing());
        }
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.calnozo.fhp.action.LIST_MODIFIED".equals(i.getAction())));
    }
}
