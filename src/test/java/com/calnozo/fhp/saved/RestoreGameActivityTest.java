/*
 * Robolectric test of RestoreGameActivity's saved-game list and its sort buttons. save builds a
 * SavedGameInfo with only the file name, title, summary and two times set. The test passes two of
 * them in the SavedGames extra and reads the list order after each tap on the sort-by-start
 * button.
 */
package com.calnozo.fhp.saved;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.calnozo.fhp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RestoreGameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static SavedGameInfo save(String fileName, long started, long saved) {
        SavedGameInfo info = new SavedGameInfo();
        info.fileName = fileName;
        info.title = "Ann - Lou - Zed";
        info.playerSummary = "";
        info.startedTime = started;
        info.savedTime = saved;
        return info;
    }

    @Test
    public void theSortButtonsOrderTheListAndATapAgainReversesIt() {
        ArrayList<SavedGameInfo> games = new ArrayList<>();
        // G300 was started first (100) but saved last (300), and G200 the reverse, so the two
        // orders differ.
        games.add(save("G300.sav", 100, 300));
        games.add(save("G200.sav", 200, 200));
        Intent intent = new Intent(app, RestoreGameActivity.class).putExtra("com.calnozo.fhp.SavedGames", games);
        RestoreGameActivity activity = Robolectric.buildActivity(RestoreGameActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.rstr_list);
        // Without a tap the list is by save time, earliest first, so 200 comes before 300.
        assertEquals("by save time first", "G200.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);
        activity.findViewById(R.id.rstr_sort_started).performClick();
        // Sorting by start time puts G300, started at 100, first.
        assertEquals("G300.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);
        activity.findViewById(R.id.rstr_sort_started).performClick();
        // A second tap on the same button reverses the order.
        assertEquals("G200.sav", ((SavedGameInfo) list.getItemAtPosition(0)).fileName);
    }
}
