/*
 * Robolectric tests of AchievementManager, the app's achievement store. increment and setBit
 * report what changed: 0 for nothing, 1 for first progress, 2 for further progress and 3 for
 * reaching the target. A bit holder records which bits were set and moves its linked achievement
 * on once for each new bit. advance and dismiss change whether an unlocked achievement is shown.
 * save broadcasts the change and stores the records for a new manager to read.
 */
package com.calnozo.fhp.perform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.perform.AchievementManager.Achievement2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementManagerTest {

    /**
     * Robolectric makes a new application for each test, so every test starts with no records.
     */
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();
    private final AchievementManager manager = app.achievements;

    @Test
    public void countsToTheTargetAndARepeatableOneCountsOn() {
        assertEquals(1, manager.increment(Achievement2.Commander));
        // Counts 2 to 9 return 2, because they make progress without reaching the target of 10.
        for (int i = 2; i < 10; i++)
            assertEquals(2, manager.increment(Achievement2.Commander));
        assertFalse(manager.isComplete(Achievement2.Commander));
        // Before completion the description is the name with the count and the target.
        assertEquals("Commander: 9 / 10", manager.getDescription(Achievement2.Commander).toString());
        assertEquals(3, manager.increment(Achievement2.Commander));
        assertTrue(manager.isComplete(Achievement2.Commander));
        assertEquals(app.getString(R.string.ach_commander_desc), manager.getDescription(Achievement2.Commander).toString());
        // Commander repeats: after completion its target moves to 20 and counting goes on from 11.
        assertEquals(2, manager.increment(Achievement2.Commander));
        assertEquals("11 / 20", manager.getProgressText(Achievement2.Commander).toString());
        assertTrue(manager.hasPendingUnlocks());

        // A trophy is won once.
        assertEquals(3, manager.increment(Achievement2.Slammer));
        assertEquals(0, manager.increment(Achievement2.Slammer));
        // Icons of the completed achievements, in the order they were won.
        assertEquals(Arrays.asList(R.drawable.icn_ach_cmd, R.drawable.icn_ach_slm), manager.getAchievementIcons());
    }

    @Test
    public void bitsCountOnceEachTowardsTheirTarget() {
        assertEquals(1, manager.setBit(Achievement2.ReadPages, 0, Achievement2.Reader));
        // Setting a bit that is already set returns 0 and does not count again.
        assertEquals(0, manager.setBit(Achievement2.ReadPages, 0, Achievement2.Reader));
        for (int bit = 1; bit < 5; bit++)
            assertEquals(2, manager.setBit(Achievement2.ReadPages, bit, Achievement2.Reader));
        // The sixth distinct bit reaches Reader's target of 6.
        assertEquals(3, manager.setBit(Achievement2.ReadPages, 5, Achievement2.Reader));
        assertEquals(6, manager.getRecord(Achievement2.Reader).value);
        // Bits 0 to 5 give the mask 0x3f.
        assertEquals(0x3f, manager.getRecord(Achievement2.ReadPages).value);
        // The bit holder itself is not shown as an achievement.
        assertFalse(manager.isShown(Achievement2.ReadPages));
    }

    @Test
    public void advanceUnlocksOnceAndDismissHides() {
        // No record exists before the first change.
        assertNull(manager.getRecord(Achievement2.Genius));
        assertTrue(manager.advance(Achievement2.Genius));
        assertFalse(manager.advance(Achievement2.Genius));
        assertTrue(manager.isShown(Achievement2.Genius));
        assertTrue(manager.dismiss(Achievement2.Genius));
        assertFalse(manager.dismiss(Achievement2.Genius));
        assertFalse(manager.isShown(Achievement2.Genius));
        // Once an achievement is completed, a further count returns 0.
        assertEquals(0, manager.increment(Achievement2.Genius));
    }

    @Test
    public void saveTellsTheMenuAndALaterStartReadsItBack() {
        manager.increment(Achievement2.Enthus);
        manager.setBit(Achievement2.UsedCompSkills, 2, Achievement2.Experim);
        assertTrue(manager.save());
        List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast announces the changed achievements.
        assertEquals("com.calnozo.fhp.action.ACHV_MODIFIED", sent.get(sent.size() - 1).getAction());

        // A new manager on the same config loads the saved records.
        AchievementManager later = new AchievementManager(app, app.config);
        assertEquals(1, later.getRecord(Achievement2.Enthus).value);
        assertEquals(1, later.getRecord(Achievement2.Experim).value);
        // Bit 2 was saved, so setting it again changes nothing; bit 1 is new and counts.
        assertEquals(0, later.setBit(Achievement2.UsedCompSkills, 2, Achievement2.Experim));
        assertEquals(2, later.setBit(Achievement2.UsedCompSkills, 1, Achievement2.Experim));
    }
}
