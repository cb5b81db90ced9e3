/*
 * Drives the end-of-deal award phase of a game activity directly. Each test builds the activity
 * only as far as onCreate, writes a deal's result into the shared GameState and then runs the
 * phase. It then reads the award counters held by the application's AchievementManager. The second
 * test only checks that the end-of-session phase can write its state into a map and read it back.
 */
package com.calnozo.fhp.game.phase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.perform.AchievementManager;
import com.calnozo.fhp.perform.AchievementManager.Achievement2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.HashMap;

/** The end-of-deal awards of a game started as NewSessionActivity starts one. */
@RunWith(RobolectricTestRunner.class)
public class AchievementPhaseTest {

    /**
     * Returns 0 when the manager has no record for the award yet, so an award never earned
     * compares equal to zero instead of failing on a null record.
     */
    private static long count(AchievementManager m, Achievement2 a) {
        AchievementManager.Record r = m.getRecord(a);
        return r == null ? 0 : r.value;
    }

    @Test
    public void finishedDealsCountSlammerMiserAndFrust() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.STANDARD - 1);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).create().get();
        GameController c = activity.controller;
        GameState s = c.state;
        AchievementManager awards = ((FhpApp) activity.getApplication()).achievements;
        // Phases are stored in an array indexed by PhaseType ordinal, so this picks the deal-award
        // phase out of the controller.
        BasePlayer phase = c.phases[PhaseType.DEALACHV.ordinal()];

        s.currentIndex = 0;
        s.currentBid = new Bid(7, 0);
        s.outcome = GameState.Outcome.SLAM;
        // The phase is run through resetTrick only after the state fields are set; a count of
        // exactly 1 shows that this deal added one award.
        phase.resetTrick();
        assertEquals(1, count(awards, Achievement2.Slammer));

        s.currentBid = Bid.MISERE_BID;
        s.outcome = GameState.Outcome.SUCCESS;
        phase.resetTrick();
        assertEquals(1, count(awards, Achievement2.Miser));

        // The third deal changes currentIndex as well as the bid and outcome before the failed
        // result is run through the phase.
        s.currentIndex = 2;
        s.currentBid = new Bid(8, 4);
        s.outcome = GameState.Outcome.FAIL;
        phase.resetTrick();
        assertEquals(1, count(awards, Achievement2.Frust));
    }

    @Test
    public void awardsSaveAndRestoreBeforeAnyGameIsWon() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("com.calnozo.fhp.LcsType", Constants.Stage.STANDARD - 1);
        ActivityController<GameActivity> ac = Robolectric.buildActivity(GameActivity.class, intent).create();
        BasePlayer phase = ac.get().controller.phases[PhaseType.ENDSESS.ordinal()];
        HashMap<String, Serializable> saved = new HashMap<>();
        // No assertion follows: the test passes as long as saving into an empty map and then
        // restoring from that same map throw nothing.
        phase.saveState(saved);
        phase.restoreState(saved);
        ac.destroy();
    }
}
