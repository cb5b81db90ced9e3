/*
 * Checks how Players loads and saves the new-game screen's names, computer levels and score
 * setting: the defaults when no file exists, a save-and-load round trip, and a file marked newer
 * than expected, which is still read but reported by a toast.
 */
package com.calnozo.fhp.start;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.hand.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAFileTheDefaultsComeFromTheLabels() {
        // With no Players.dat, the human's name is empty and the two computer names come from
        // string resources.
        Players players = Players.load(context);
        assertEquals("", players.getTitle(0));
        assertEquals(context.getString(R.string.pl_default_low), players.getTitle(1));
        assertEquals(context.getString(R.string.pl_default_right), players.getTitle(2));
        assertEquals(PlayerType.HUMAN, players.getPlayerType(0));
        assertEquals(PlayerType.AVERAGE, players.getPlayerType(1));
        assertEquals("the right computer deals first", 2, players.scoreSetting.getIntValue());
    }

    @Test
    public void saveAndLoadKeepNamesLevelsAndDealer() {
        Players players = Players.load(context);
        players.labelChips[0].trySetValue("Ann");
        players.labelChips[2].trySetValue("Zed");
        // Level index 2 loads as SMART, the same mapping the new-game spinner's position 2 gives.
        players.playerChips[2].setValue(2);
        players.scoreSetting.setValue(0);
        assertEquals(true, players.save(context));

        Players loaded = Players.load(context);
        assertEquals("Ann", loaded.getTitle(0));
        // A row that was not changed keeps its default after the round trip.
        assertEquals(context.getString(R.string.pl_default_low), loaded.getTitle(1));
        assertEquals("Zed", loaded.getTitle(2));
        assertEquals(PlayerType.SMART, loaded.getPlayerType(2));
        assertEquals(0, loaded.scoreSetting.getIntValue());
    }

    @Test
    public void aNewerFileIsReportedButStillRead() throws Exception {
        HashMap<String, Serializable> map = new HashMap<>();
        map.put("NH", "Bob");
        // Written in a form Players accepts: gzip without encryption, unlike saved games, in
        // private mode (0), as three shorts and then the value map.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput("Players.dat", 0)))) {
            // The leading 3 marks the file as newer; the toast shows it beside 2.
            out.writeShort(3);
            out.writeShort(0);
            out.writeShort(0);
            out.writeObject(map);
        }
        Players loaded = Players.load(context);
        // Despite the warning, the map's NH entry is used as the human name.
        assertEquals("Bob", loaded.getTitle(0));
        assertEquals(context.getString(R.string.err_file_version, context.getString(R.string.file_players), 3, 2),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
