/*
 * Checks the game rules that Tweaks keeps: defaults with no file, a save-and-load round trip with
 * its text summary, which entries the summary leaves out when other flags hide them, and how rules
 * carried in a game's value map override the file unless the map's version is too new.
 */
package com.calnozo.fhp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.calnozo.common.option.RangeOption;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Scorer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TweaksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void withoutAFileTheRulesAreTheDefaults() {
        Tweaks tweaks = Tweaks.load(context);
        assertFalse(tweaks.hasChanges());
        assertEquals("", tweaks.describeChanges(res).toString());
        assertTrue(tweaks.getRules() instanceof Scorer.OpenScorer);
        assertEquals(Rank.JACK, tweaks.getRankSetting());
        assertTrue(tweaks.taFlag.getBooleanValue());
    }

    @Test
    public void saveAndLoadKeepTheChangesAndDescribeThem() {
        Tweaks tweaks = Tweaks.load(context);
        ((RangeOption) tweaks.entries[0]).setValue(0); // scoring: Original
        tweaks.optionNoJoker.setBooleanValue(true);
        tweaks.taFlag.setBooleanValue(false);
        assertTrue(tweaks.save(context));

        Tweaks loaded = Tweaks.load(context);
        assertTrue(loaded.hasChanges());
        assertTrue(loaded.getRules() instanceof Scorer.OriginalHand);
        assertTrue(loaded.optionNoJoker.getBooleanValue());
        // The summary gives each change as its short text joined by spaces; a flag turned off from
        // its default of on is written with a leading minus.
        assertEquals(res.getString(R.string.twk_sc_t1) + " " + res.getString(R.string.twk_nj_sum)
                + " -" + res.getString(R.string.twk_ta_sum), loaded.describeChanges(res).toString());
    }

    @Test
    public void rowsHiddenByAnotherFlagAreLeftOutOfTheSummary() {
        Tweaks tweaks = Tweaks.load(context);
        tweaks.clearFlag.setBooleanValue(true);
        ((RangeOption) tweaks.entries[3]).setValue(2); // re-bid: any higher
        // Both changes show while nothing hides them.
        assertEquals(res.getString(R.string.twk_ow_t3) + " " + res.getString(R.string.twk_cl_sum),
                tweaks.describeChanges(res).toString());
        tweaks.optionRedeal.setBooleanValue(true);
        tweaks.undoFlag.setBooleanValue(true);
        // With redeal and undo on, the re-bid and clear entries drop out of the summary though
        // their values are left as set.
        assertEquals(res.getString(R.string.twk_or_sum) + " " + res.getString(R.string.twk_fu_sum),
                tweaks.describeChanges(res).toString());
    }

    @Test
    public void aGameMapOfANewerVersionFallsBackToTheFile() {
        Tweaks saved = Tweaks.load(context);
        saved.optionSkip.setBooleanValue(true);
        // The file now holds skip on; the map starts as a copy of those file values.
        saved.save(context);
        HashMap<String, Serializable> map = new HashMap<>();
        Tweaks.load(context).putValues(map);
        map.put("TW.SK", false);
        assertFalse("a game's own rules win over the file", Tweaks.fromMap(context, map).optionSkip.getBooleanValue());

        // With TW.VERS set to 1, fromMap drops the map's TW.SK false and the file's skip on comes
        // back.
        map.put("TW.VERS", 1);
        assertTrue("a newer map is rejected whole", Tweaks.fromMap(context, map).optionSkip.getBooleanValue());
    }
}
