/*
 * Robolectric tests of PerformActivity, the screen with Summary, Scores and Achievements tabs, and
 * of the GameSummary and ScoreTable stores it writes. result builds a finished-game PlayerInfo.
 * open starts the screen either with that info, as a finished game to record, or without it, as
 * from the main menu. fillTable seeds a per-skill high-score table, and confirm presses OK on the
 * latest dialog. The tests follow a result from the chart into the table and statistics, rank it
 * against five entries, show and clear the summary, open the result and achievement details, and
 * save and load both stores.
 */
package com.calnozo.fhp.perform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.menu.GameChartActivity;
import com.calnozo.fhp.menu.RoundSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PerformActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A finished game as GameLoop fills it: the human in seat 0, two computers. */
    private static PlayerInfo result(int points, int deals, int winner, int loser, PlayerType level) {
        PlayerInfo info = new PlayerInfo();
        // A fixed start makes the end time depend only on the deal count, at one hour per deal.
        info.startTime = 1000000000000L;
        info.endTime = info.startTime + 3600000L * deals;
        info.winnerText = "modern";
        info.dealCount = deals;
        info.winnerId = winner;
        info.exitIndex = loser;
        // One deal, with seat 0 marked and scoring the given points.
        info.scoreCards = new RoundSummary[] {
                new RoundSummary(0, new Bid(7, 2), 0, new int[] {7, 2, 1}, new int[] {points, 20, 10}) };
        info.playerNames = new String[] {"Ann", "Bob", "Cy"};
        // The second seat's level picks the skill table the result goes to, as the tests below
        // show.
        info.playerTypes = new PlayerType[] {PlayerType.HUMAN, level, PlayerType.NOVICE};
        info.scores = new int[] {points, 20, 10};
        return info;
    }

    /** PerformActivity as GameChartActivity starts it after a game; null info: from the main menu. */
    private static PerformActivity open(PlayerInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerformActivity.class);
        // Without info the screen opens as from the main menu.
        if (info != null)
            info.attachTo(intent);
        return Robolectric.buildActivity(PerformActivity.class, intent).setup().get();
    }

    private static String value(View parent, int rowId) {
        // Each statistic row holds its text in a child with the id value.
        return ((TextView) parent.findViewById(rowId).findViewById(R.id.value)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button's click posted.
        ShadowLooper.idleMainLooper();
    }

    private static void fillTable(Context context, int skill, int... points) {
        // Entries are appended without ranking and then saved; each is a whole PlayerInfo with 10
        // deals and seat 0 winning.
        ScoreTable table = ScoreTable.load(context, skill);
        for (int p : points)
            table.entries.add(result(p, 10, 0, 1, PlayerType.SMART));
        assertTrue(table.save(context));
    }

    @Test
    public void finishedGameIsRecordedAndOpensItsHighScore() {
        // GameController.ChartLauncher → GameChartActivity → a touch → PerformActivity
        PlayerInfo info = result(400, 12, 0, 2, PlayerType.SMART);
        Intent chartIntent = new Intent(context, GameChartActivity.class)
                .putExtra("com.calnozo.fhp.ScoreChart", new Object[] {info.scoreCards[0]});
        info.attachTo(chartIntent);
        GameChartActivity chart = Robolectric.buildActivity(GameChartActivity.class, chartIntent).setup().get();
        // The touch on the end-of-game chart starts PerformActivity with the PlayerInfo extras.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent next = shadowOf(chart).getNextStartedActivity();
        ActivityController<PerformActivity> controller = Robolectric.buildActivity(PerformActivity.class, next).setup();
        PerformActivity perform = controller.get();
        // Lets work posted to the main looper during start finish before the stores are read.
        ShadowLooper.idleMainLooper();

        GameSummary summary = GameSummary.load(context);
        // One game recorded, won by the human in seat 0.
        assertEquals(1, summary.totalStreak);
        assertEquals(1, summary.streakWins);
        assertEquals(1, ScoreTable.load(context, PlayerType.SMART.skillValue).getItemCount());
        // lastRank is the 0-based place in the high-score table; here it is first because the
        // table was empty.
        assertEquals(0, perform.lastRank);
        RadioGroup tabs = (RadioGroup) perform.findViewById(R.id.pnlBottomButtons);
        // A ranked result opens the Scores tab.
        assertEquals(R.id.btnPrfScores, tabs.getCheckedRadioButtonId());
        assertEquals(View.VISIBLE, perform.findViewById(R.id.pnlScores).getVisibility());
        // Position 2 of the level spinner is the SMART table, which is this game's opponent level.
        assertEquals(2, ((Spinner) perform.findViewById(R.id.pnlPlayerType).findViewById(R.id.value)).getSelectedItemPosition());
        // Play Games is not available: no leaderboard button, only help.
        assertNull(perform.findViewById(R.id.btnGbl));
        assertNotNull(perform.findViewById(R.id.btnHelp));
        // First place: the fireworks board lies over the screen and its thread has started.
        assertTrue(perform.boardView instanceof PCBoardView);
        // First place starts the fireworks animation on its own thread.
        assertNotNull(perform.animThread);
        controller.destroy();
        // Destroying the activity stops that thread.
        assertTrue(perform.animThread.isInterrupted() || !perform.animThread.isAlive());
    }

    @Test
    public void rankingPlacesTheResultInTheTopFive() {
        // Five entries fill the table for the AVERAGE level.
        fillTable(context, PlayerType.AVERAGE.skillValue, 900, 800, 700, 600, 500);
        // 650 ranks after 900, 800 and 700, at 0-based place 3; 500 drops out, so the table keeps
        // five entries.
        assertEquals(3, open(result(650, 10, 0, 1, PlayerType.AVERAGE)).lastRank);
        ScoreTable table = ScoreTable.load(context, PlayerType.AVERAGE.skillValue);
        assertEquals(5, table.getItemCount());
        assertEquals(650, table.getEntry(3).getScore());
        assertEquals(600, table.getEntry(4).getScore());
        // The stored entry keeps its place in order.
        assertEquals(3, table.getEntry(3).order);

        // 1000 takes place 0 and pushes 600 out; 660 then ranks behind 1000, 900, 800 and 700, at
        // place 4, and pushes 650 out.
        assertEquals(0, open(result(1000, 10, 0, 1, PlayerType.AVERAGE)).lastRank);
        assertEquals(4, open(result(660, 10, 0, 1, PlayerType.AVERAGE)).lastRank);
        // Not ranked: the Summary tab opens and the table stays as it was.
        PerformActivity unranked = open(result(100, 10, 1, 0, PlayerType.AVERAGE));
        // -1 marks a result that did not rank.
        assertEquals(-1, unranked.lastRank);
        assertEquals(R.id.btnPrfSumm, ((RadioGroup) unranked.findViewById(R.id.pnlBottomButtons)).getCheckedRadioButtonId());
        // A score of 0 gives -2, and the table is left as it was.
        assertEquals(-2, open(result(0, 10, 1, 0, PlayerType.AVERAGE)).lastRank);
        assertEquals(660, ScoreTable.load(context, PlayerType.AVERAGE.skillValue).getEntry(4).getScore());
    }

    @Test
    public void statisticsCountWinsLossesAndDealExtremes() {
        // Three NOVICE games: a human win over 12 deals, a loss with seat 0 out over 8 deals, and
        // a 20-deal game won by seat 2 with seat 1 out.
        open(result(300, 12, 0, 1, PlayerType.NOVICE));
        open(result(-50, 8, 1, 0, PlayerType.NOVICE));
        PerformActivity perform = open(result(100, 20, 2, 1, PlayerType.NOVICE));

        GameSummary summary = GameSummary.load(context);
        assertEquals(3, summary.totalStreak);
        assertEquals(1, summary.streakWins);
        assertEquals(1, summary.streakLosses);
        assertEquals(8, summary.minValue);
        // minValue and maxValue hold the fewest and the most deals in a game.
        assertEquals(20, summary.maxValue);
        // timeMax is the end of the 20-deal game, its start plus 20 hours.
        assertEquals(result(0, 20, 0, 0, PlayerType.NOVICE).endTime, summary.timeMax);
        // scoreCounts[0] sums seat 0's points: 300 - 50 + 100 = 350.
        assertEquals(350, summary.scoreCounts[0]);
        View page = perform.findViewById(R.id.pnlSummary);
        assertEquals("3", value(page, R.id.pnlStreak));
        assertEquals("100", value(page, R.id.pnlLastScore));
        // Averages over three games: 350 / 3 = 116.7 points and (12 + 8 + 20) / 3 = 13.3 deals.
        assertEquals("116.7", value(page, R.id.pnlAvgScore));
        assertEquals("13.3", value(page, R.id.pnlDealAvg));
    }

    @Test
    public void summaryShowsTheStatisticsAndClearsThemAfterConfirmation() {
        GameSummary summary = GameSummary.load(context);
        summary.totalStreak = 2;
        summary.streakWins = 2;
        // Seat 0 has 9000 points and the other seats have none.
        summary.scoreCounts = new int[] {9000, 0, 0};
        summary.lastScores = new int[] {4000, 0, 0};
        summary.drawTurns = 30;
        summary.minValue = 14;
        summary.maxValue = 16;
        assertTrue(summary.save(context));

        // Opened from the menu, the screen shows the Summary tab.
        PerformActivity perform = open(null);
        ViewGroup page = (ViewGroup) perform.findViewById(R.id.pnlSummary);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The page's first child stays hidden while there are statistics to show.
        assertEquals(View.INVISIBLE, page.getChildAt(0).getVisibility());
        assertEquals("2", value(page, R.id.pnlStreakPlus));
        // 9000 points against an average of 3000: +6000 overall unlocks Genius.
        assertEquals("+6000", value(page, R.id.pnlPtsDiff));
        assertEquals("+3000", value(page, R.id.pnlPerfRatio));
        // Opening the summary completes Genius for this +6000 lead.
        assertTrue(((FhpApp) perform.getApplication()).achievements.isComplete(AchievementManager.Achievement2.Genius));

        perform.findViewById(R.id.btnClear).performClick();
        // Clearing happens only after the confirmation dialog.
        confirm();
        assertEquals(0, GameSummary.load(context).totalStreak);
        // With the statistics reset, the first child shows and the second hides.
        assertEquals(View.VISIBLE, page.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, page.getChildAt(1).getVisibility());
    }

    @Test
    public void scoresTabOpensAResultsDetailsAndDeletesIt() {
        // Two results for the SMART level.
        fillTable(context, PlayerType.SMART.skillValue, 700, 500);
        PerformActivity perform = open(null);
        perform.findViewById(R.id.btnPrfScores).performClick();
        // The first table shown has no entries, so the empty panel is visible.
        assertEquals(View.VISIBLE, perform.findViewById(R.id.pnlEmptyScores).getVisibility());
        ((Spinner) perform.findViewById(R.id.pnlPlayerType).findViewById(R.id.value)).setSelection(2);
        // The spinner's selection is delivered through the main looper.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) perform.findViewById(R.id.pnlScores).findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Rows follow the table order, so the second row shows 500.
        assertEquals("500", ((TextView) row.findViewById(R.id.row_score)).getText().toString());

        list.performItemClick(row, 1, 1);
        // The details screen is started for a result, so a deletion can be reported back.
        Intent details = shadowOf(perform).getNextStartedActivityForResult().intent;
        assertEquals(ResultDetailsActivity.class.getName(), details.getComponent().getClassName());
        ResultDetailsActivity screen = Robolectric.buildActivity(ResultDetailsActivity.class, details).setup().get();
        View pane = screen.findViewById(R.id.details_view);
        assertEquals("2", value(pane, R.id.lcs_type_number));
        assertEquals("10", value(pane, R.id.deal_number_row));
        assertEquals("Ann", value(pane, R.id.winner_row));
        // The difference 323 matches 500 less the mean of the three scores, 530 / 3 ≈ 176.7.
        assertEquals("500 (+323)", value(pane, R.id.score_tv_1));
        screen.findViewById(R.id.result_chart_tab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chart_view).getVisibility());
        // The chart tab lists the single deal stored with the entry.
        assertEquals(1, ((ListView) screen.findViewById(R.id.card_scores_view)).getAdapter().getCount());

        screen.findViewById(R.id.delete_result_button).performClick();
        confirm();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Once the result reaches PerformActivity, the saved table and the shown list both hold
        // only the 700 entry.
        shadowOf(perform).receiveResult(details, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ScoreTable table = ScoreTable.load(context, PlayerType.SMART.skillValue);
        assertEquals(1, table.getItemCount());
        assertEquals(700, table.getEntry(0).getScore());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void achievementsTabShowsProgressAndOpensTheDetails() {
        AchievementManager store = ((FhpApp) context).achievements;
        // Three counts towards Enthus's target of 10.
        store.increment(AchievementManager.Achievement2.Enthus);
        store.increment(AchievementManager.Achievement2.Enthus);
        store.increment(AchievementManager.Achievement2.Enthus);
        PerformActivity perform = open(null);
        perform.findViewById(R.id.btnPrfAchievements).performClick();
        ListView list = (ListView) perform.findViewById(R.id.pnlAchievements).findViewById(R.id.list);
        // Every achievement but the two bit holders
        assertEquals(AchievementManager.Achievement2.values().length - 2, list.getAdapter().getCount());
        int pos = 0;
        // Enthus is found by walking the adapter's own order.
        while (perform.achievAdapter.getAchievement(pos) != AchievementManager.Achievement2.Enthus)
            pos++;
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals("3/10", ((TextView) row.findViewById(R.id.ach_count)).getText().toString());

        list.performItemClick(row, pos, pos);
        Intent details = shadowOf(perform).getNextStartedActivityForResult().intent;
        AchievDtlsActivity screen = Robolectric.buildActivity(AchievDtlsActivity.class, details).setup().get();
        String name = context.getString(AchievementManager.Achievement2.Enthus.nameId);
        // The details screen shows the name in capitals and the progress through a string resource
        // given the count and the target.
        assertEquals(name.toUpperCase(), ((TextView) screen.findViewById(R.id.name_text)).getText().toString());
        assertEquals(context.getString(R.string.str_unlock_progress, 3, 10),
                ((TextView) screen.findViewById(R.id.unlock_text)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.hint_text)).getText().toString().contains("10"));
    }

    @Test
    public void storesKeepWhatWasSaved() {
        GameSummary summary = GameSummary.load(context);
        // A fresh summary starts minValue at 32767, which is above any game's deal count.
        assertEquals(32767, summary.minValue);
        summary.streakLosses = 4;
        summary.lastScores[2] = -30;
        summary.timeMax = 123L;
        assertTrue(summary.save(context));
        GameSummary loaded = GameSummary.load(context);
        assertEquals(4, loaded.streakLosses);
        assertEquals(-30, loaded.lastScores[2]);
        assertEquals(123L, loaded.timeMax);

        // Skill 1 gets one entry of 300; the whole PlayerInfo is stored, names and score cards
        // included.
        fillTable(context, 1, 300);
        PlayerInfo entry = ScoreTable.load(context, 1).getEntry(0);
        assertEquals(300, entry.getScore());
        assertEquals("Bob", entry.playerNames[1]);
        assertEquals(1, entry.scoreCards.length);
        // Tables are kept per skill, so skill 2 stays empty.
        assertEquals(0, ScoreTable.load(context, 2).getItemCount());
    }
}
