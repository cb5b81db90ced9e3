package com.calnozo.fhp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TrickHistActivityTest {
    private final FhpApp app = (FhpApp) RuntimeEnvironment.getApplication();

    private static final PlayingCard[][] TRICKS = {
            {PlayingCard.of(Suit.SPADES, Rank.ACE), PlayingCard.of(Suit.SPADES, Rank.SEVEN), PlayingCard.of(Suit.SPADES, Rank.KING)},
            {PlayingCard.of(Suit.HEARTS, Rank.TEN), PlayingCard.of(Suit.HEARTS, Rank.JACK), PlayingCard.of(Suit.CLUBS, Rank.NINE)},
            {PlayingCard.of(Suit.CLUBS, Rank.ACE), PlayingCard.of(Suit.CLUBS, Rank.TEN), PlayingCard.of(Suit.DIAMONDS, Rank.EIGHT)},
    };

    /** The extras of GameController.openTrickHistory; trick ids are (lead seat << 7) | winner, as TrickPlayer stores them. */
    private TrickHistActivity open(boolean showAll) {
        Intent intent = new Intent(app, TrickHistActivity.class)
                .putExtra("com.calnozo.fhp.PlayerNames", new String[] {"Ann", "Bob", "Cy"})
                .putExtra("com.calnozo.fhp.ExtraBytes", Rank.JACK.ordinal())
                .putExtra("com.calnozo.fhp.PrevTrkInfo", new int[] {(0 << 7) | 0, (2 << 7) | 1, (1 << 7) | 1})
                .putExtra("com.calnozo.fhp.PrevTricks", TRICKS)
                .putExtra("com.calnozo.fhp.LcsType", showAll)
                .putExtra("com.calnozo.fhp.InsideGame", true);
        return Robolectric.buildActivity(TrickHistActivity.class, intent).setup().get();
    }

    /** The card images, as GameController loads them for the table. */
    private void loadCards() {
        AppSettings.LanguageCode labels = AppSettings.LanguageCode.fromIndex(app.config.colorSchemeSetting.getIntValue());
        assertTrue(app.cardCache.loadCardSheet(1f, labels.numberName) && app.cardCache.loadBackImage(1f, labels.codeName));
    }

    private ImageView column(View row, int id) {
        return (ImageView) row.findViewById(R.id.trick_hist_item).findViewById(id);
    }

    @Test
    public void eachCardSitsInItsSeatColumnFromTheLeader() {
        loadCards();
        TrickHistActivity hist = open(true);
        ListView list = (ListView) hist.findViewById(R.id.trick_hist_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());

        // Trick 2 was led by seat 2: its cards go to columns 2, 0, 1.
        View row = adapter.getView(1, null, list);
        assertEquals("2", ((TextView) row.findViewById(R.id.row_number)).getText().toString());
        int[] columns = {R.id.scrEwView, R.id.scrLabelView, R.id.scrNsView};
        for (int i = 0; i < 3; i++) {
            BitmapDrawable shown = (BitmapDrawable) column(row, columns[i]).getDrawable();
            assertNotNull(shown.getBitmap());
            assertSame(app.cardCache.getCardBitmap(TRICKS[1][i], Rank.JACK), shown.getBitmap());
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.trick_hist_item).getVisibility());
        assertNotNull(((BitmapDrawable) column(row, R.id.row_info).getDrawable()).getBitmap()); // the lead marker
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSideSeatsCardsLieSideways() {
        loadCards();
        TrickHistActivity hist = open(true);
        ListView list = (ListView) hist.findViewById(R.id.trick_hist_list);
        View row = list.getAdapter().getView(0, null, list);
        Bitmap upright = app.cardCache.getCardBitmap(TRICKS[0][1], Rank.JACK);
        Bitmap seat1 = ((BitmapDrawable) column(row, R.id.scrNsView).getDrawable()).getBitmap();
        assertEquals(upright.getHeight(), seat1.getWidth());
        assertEquals(upright.getWidth(), seat1.getHeight());
    }

    @Test
    public void withoutFullHistoryOnlyTheLastTrickShows() {
        TrickHistActivity hist = open(false);
        ListView list = (ListView) hist.findViewById(R.id.trick_hist_list);
        assertEquals(2, list.getAdapter().getCount());
        View placeholder = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, placeholder.findViewById(R.id.trick_hist_empty).getVisibility());
        assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.trick_hist_item).getVisibility());
        View last = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, last.findViewById(R.id.trick_hist_item).getVisibility());
        assertEquals("3", ((TextView) last.findViewById(R.id.row_number)).getText().toString());
    }
}
