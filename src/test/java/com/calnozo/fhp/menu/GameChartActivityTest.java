/*
 * Robolectric tests of GameChartActivity, the per-deal score chart. Both tests start it with an
 * intent whose ScoreChart extra is the array from tallies(). The player names arrive either as a
 * direct extra or through PlayerInfo.attachTo. The first test sets the InsideGame flag, reads the
 * list rows, the name header, the totals row and the row against the average, and checks that a
 * touch leaves the chart open. The second test leaves that flag out and checks that a touch starts
 * PerformActivity with the same PlayerInfo and finishes the chart.
 */
package com.calnozo.fhp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.perform.PerformActivity;
import com.calnozo.fhp.perform.PlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameChartActivityTest {
    /**
     * The Robolectric application, used only as the context of the intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Rows as RoundResultPhase and GameLoop add them to GameState.tallies: two deals and the winner's bonus. */
    private static List<RoundSummary> tallies() {
        List<RoundSummary> tallies = new ArrayList<RoundSummary>();
        // The third argument marks seat 1, whose cell the test expects in bold with its 7 tricks
        // and +140 points; seats 0 and 2 score 20 and 10.
        tallies.add(new RoundSummary(0, new Bid(7, 2), 1, new int[] {2, 7, 1}, new int[] {20, 140, 10}));
        // Seat 0 is marked here and takes 6 tricks for -240, which the chart must show in the
        // error colour.
        tallies.add(new RoundSummary(1, new Bid(8, 0), 0, new int[] {6, 3, 1}, new int[] {-240, 30, 10}));
        // The bonus row uses the other constructor; it gives seat 1 another 250, and the chart
        // labels it as having no contract.
        tallies.add(new RoundSummary(-100, 250, 1, new int[3], new int[] {0, 250, 0}));
        return tallies;
    }

    /**
     * Casts the found view, so the id must name a TextView inside that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inGameChartListsEveryDealThenTotalsAndAverage() {
        // The extras of GameController.openChart (and GameActivity.startInsideGame).
        Intent intent = new Intent(context, GameChartActivity.class)
                .putExtra("com.calnozo.fhp.ScoreChart", tallies().toArray())
                .putExtra("com.calnozo.fhp.PlayerNames", new String[] {"Ann", "Bob", "Cy"})
                .putExtra("com.calnozo.fhp.InsideGame", true);
        // setup() takes the activity through create, start and resume, so the list and header are
        // in place before the asserts.
        GameChartActivity chart = Robolectric.buildActivity(GameChartActivity.class, intent).setup().get();

        ListView list = (ListView) chart.findViewById(R.id.historyList);
        // One list row for each tally, the bonus row included.
        assertEquals(3, list.getAdapter().getCount());
        View deal = list.getAdapter().getView(0, null, list);
        Bid bid = new Bid(7, 2);
        assertEquals("1.1", text(deal, R.id.row_number));
        assertEquals(bid.getTitle(chart.getResources()).toString(), text(deal, R.id.row_info));
        TextView bidder = (TextView) deal.findViewById(R.id.scrNsView);
        // The marked seat's cell holds its tricks above its signed points.
        assertEquals("7\n+140", bidder.getText().toString());
        assertEquals(Typeface.BOLD, bidder.getTypeface().getStyle());
        TextView lost = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.scrLabelView);
        // Row 2 is the deal that seat 0 lost, so seat 0's column uses the error colour.
        assertEquals(CompatUtils.getColorCompat(chart.getResources(), R.color.err_txt_view), lost.getCurrentTextColor());
        assertEquals(chart.getString(R.string.no_contract), text(list.getAdapter().getView(2, null, list), R.id.row_info));

        ViewGroup header = (ViewGroup) chart.findViewById(R.id.title);
        // The header's first child carries the names, with seat 1 in the scrNsView column as in
        // the rows.
        assertEquals("Bob", text(header.getChildAt(0), R.id.scrNsView));
        View totals = ((ViewGroup) chart.findViewById(R.id.histContRow)).getChildAt(0);
        View vsAverage = ((ViewGroup) chart.findViewById(R.id.histSumRow)).getChildAt(0);
        // Column totals: seat 0 gets 20 - 240 + 0 = -220, seat 1 gets 140 + 30 + 250 = 420, and
        // seat 2 gets 10 + 10 + 0 = 20.
        assertEquals("-220", text(totals, R.id.scrLabelView));
        assertEquals("420", text(totals, R.id.scrNsView));
        // The sum 220 averages to 73: the leader is +347 and highlighted.
        assertEquals("+347", text(vsAverage, R.id.scrNsView));
        // The leader's total is drawn in the highlight colour.
        assertEquals(CompatUtils.getColorCompat(chart.getResources(), R.color.score_highlight),
                ((TextView) totals.findViewById(R.id.scrNsView)).getCurrentTextColor());

        // Touches are swallowed in the game: the chart stays until Back.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(!chart.isFinishing());
    }

    @Test
    public void endOfGameChartGoesOnToTheStatistics() {
        // The intent of GameController.ChartLauncher, after GameLoop filled the PlayerInfo.
        PlayerInfo info = new PlayerInfo();
        info.playerNames = new String[] {"Ann", "Bob", "Cy"};
        Intent intent = new Intent(context, GameChartActivity.class)
                .putExtra("com.calnozo.fhp.ScoreChart", tallies().toArray());
        // attachTo adds the PlayerInfo extras; no InsideGame flag is set, so a touch moves on
        // instead of being swallowed.
        info.attachTo(intent);
        GameChartActivity chart = Robolectric.buildActivity(GameChartActivity.class, intent).setup().get();

        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric records the started intent instead of launching the activity.
        Intent next = shadowOf(chart).getNextStartedActivity();
        assertEquals(PerformActivity.class.getName(), next.getComponent().getClassName());
        // The names reach PerformActivity unchanged through the PlayerInfo extras.
        assertEquals("Bob", PlayerInfo.fromIntent(next).playerNames[1]);
        assertTrue(chart.isFinishing());
    }
}
