/*
 * Models one auction bid, either a numbered suit bid (level plus an index into SUIT_ORDER) or a
 * special bid (level 0 with a BidKind ordinal in index), and derives its trump suit, title,
 * colour, points, icons and trick winner from that pair. Level 0 is the switch every accessor
 * checks first, so getKind, getSuit and the bitmap and icon helpers all branch on it. encode and
 * decode pack the same pair into one int and back.
 */
package com.calnozo.fhp.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.start.Tweaks;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Bid {
    public static final Bid MISERE_BID = new Bid(BidKind.MISERE);
    public static final Bid MISERE_OPEN_BID = new Bid(BidKind.MISERE_OPEN);

    /**
     * Trump order for suit bids; a suit bid's index points into this array.
     */
    public static final Suit[] SUIT_ORDER;

    /**
     * Trick-count overlays for levels 6 to 10, read at index level - 6.
     */
    private static final int[] TRICK_ICON_IDS;

    static {
        SUIT_ORDER = new Suit[]{Suit.SPADES, Suit.CLUBS, Suit.DIAMONDS, Suit.HEARTS, Suit.NO_TRUMP};
        TRICK_ICON_IDS = new int[]{R.drawable.gt_trks6, R.drawable.gt_trks7, R.drawable.gt_trks8, R.drawable.gt_trks9, R.drawable.gt_trks10};
    }

    /**
     * Five suit slots per bid level, matching the length of SUIT_ORDER.
     */
    public static final int SUIT_BID_COUNT = GameConstants.BID_LEVEL_COUNT * 5;
    public static final int KIND_COUNT = BidKind.values().length;
    public static final int TOTAL_COUNT = SUIT_BID_COUNT + KIND_COUNT;

    private static final int[] FALLBACK_ICON_IDS;

    static {
        FALLBACK_ICON_IDS = new int[]{2131558412, 2131558411, 2131558403, 2131558408, 2131558414};
    }

    public static final int[] FALLBACK_TEXT_IDS = new int[]{
            2131558413, 2131558401, 2131558402, 2131558404, 2131558409
    };

    /**
     * Zero marks a special bid; a positive value is the trick count bid.
     */
    public int level;
    /**
     * Index into SUIT_ORDER for suit bids, or a BidKind ordinal when level is 0.
     */
    public int index;

    public Bid(int level, int suit) {
        this.level = level;
        this.index = suit;
    }

    /**
     * Level 0 is what makes getKind and isSpecial treat this bid as special.
     */
    public Bid(BidKind kind) {
        level = 0;
        index = kind.ordinal();
    }

    public final Suit getSuit() {
        // Special bids have no trump, so they report NO_TRUMP.
        return level == 0 ? Suit.NO_TRUMP : SUIT_ORDER[index];
    }

    public final BidKind getKind() {
        // Returns null for suit bids; callers use that null to pick the suit branch.
        return level == 0 ? BidKind.fromOrdinal(index) : null;
    }

    public final boolean isSpecial() {
        return level == 0;
    }

    public final boolean isPassing() {
        BidKind bidKind = getKind();
        return bidKind != null && bidKind.isPassKind();
    }

    public final CharSequence getTitle(Resources res) {
        BidKind bidKind = getKind();
        // Suit bids read as the level, a space, then the suit's text, for example "7 " followed by
        // the spades text.
        return (bidKind != null) ? res.getText(bidKind.nameId) : (level + " " + res.getText(getSuit().genTextId));
    }

    public final int getDisplayColor(Resources res) {
        return BidKind.getColor(getKind(), res);
    }

    /**
     * Null or a misère kind scores 0 when misereByDefault is set and 10 otherwise; ALLPASS_POS
     * scores 10, ALLPASS_NEG -10, and PASS 0.
     */
    public static int getPoints(BidKind kind, boolean misereByDefault) {
        int value = 0;
        if (kind == null || kind.isMisereKind()) {
            value = (misereByDefault) ? 0 : 10;
        } else if (kind == BidKind.ALLPASS_POS) {
            value = 10;
        } else if (kind == BidKind.ALLPASS_NEG) {
            value = -10;
        } // else 0
        return value;
    }

    @Override
    public final String toString() {
        BidKind bidKind = getKind();
        return (bidKind == null) ? (level + " " + getSuit().sign) : (bidKind.label);
    }

    // level goes into the upper bits, index into the lowest four bits
    public static int encode(Bid bid) {
        return (bid == null) ? -1 : (bid.level << 4) | bid.index;
    }

    public static Bid decode(int code) {
        // Reverses encode: 114 becomes level 114 >> 4 = 7 and index 114 & 15 = 2.
        return (code == -1) ? null : new Bid(code >> 4, code & 15);
    }

    public final Bitmap getBaseBitmap(Resources res) {
        BidKind bidKind = getKind();
        // A null kind, meaning a suit bid, falls back to the default colour in BidKind.getColor.
        return GraphicsUtils.loadTintedBitmap(res, R.drawable.gt_frame, Bitmap.Config.ARGB_8888, BidKind.getColor(bidKind, res), false);
    }

    public final Bitmap withKeep(Resources res) {
        Bitmap baseBmp = getBaseBitmap(res);
        Canvas canvas = new Canvas(baseBmp);
        int baseW = baseBmp.getWidth();
        int baseH = baseBmp.getHeight();
        Bitmap inner = GraphicsUtils.loadBitmap(res, R.drawable.gt_keep, Bitmap.Config.ARGB_8888);
        // Shift binds looser than minus, so each offset is (base - inner) / 2, centring the
        // overlay.
        canvas.drawBitmap(inner, baseW - inner.getWidth() >> 1, baseH - inner.getHeight() >> 1, null);
        inner.recycle();
        return baseBmp;
    }

    public final Bitmap withIcon(Resources res) {
        BidKind bidKind = getKind();
        Bitmap baseBmp = getBaseBitmap(res);
        Canvas canvas = new Canvas(baseBmp);
        int baseW = baseBmp.getWidth();
        int baseH = baseBmp.getHeight();
        Bitmap inner = GraphicsUtils.loadBitmap(res, (bidKind == null) ? getSuit().iconId : bidKind.iconId, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(inner, baseW - inner.getWidth() >> 1, baseH - inner.getHeight() >> 1, null);
        inner.recycle();

        if (bidKind == null) {
            // add number
            int resId = TRICK_ICON_IDS[level - 6];
            inner = GraphicsUtils.loadBitmap(res, resId, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(inner, baseW - inner.getWidth() >> 1, baseH - inner.getHeight() >> 1, null);
            inner.recycle();
        }

        return GraphicsUtils.copyBitmap(baseBmp);
    }

    public static Set<Suit> getAvailableSuits(Player2[] players, Tweaks options) {
        int jokerMode = options.getJokerLevelValue();
        // High joker level offers no suits; other levels start from every real suit, and the
        // medium level also drops any suit a player holds at max level.
        if (jokerMode == Tweaks.LevelOption.LEVEL_HIGH) return EnumSet.noneOf(Suit.class);
        EnumSet<Suit> suits = EnumSet.allOf(Suit.class);
        suits.remove(Suit.NOSUIT);
        if (jokerMode == Tweaks.LevelOption.LEVEL_MEDIUM) {
            for (Player2 player : players) {
                suits.removeAll(player.getSuitsAtMaxLevel());
            }
        }
        return suits;
    }

    /**
     * The first card leads; a later card takes the trick only if it follows the current winner's
     * suit with a higher rank, or is trump while the winner is not. With hearts trump and cards
     * 9♠, K♠, 7♥, the lead seat wins, then the K♠ seat, then the 7♥ seat. Seats advance through
     * GameState.nextSeat from leadIndex.
     */
    public final int findWinningSeat(GameState state, List<PlayingCard> trick) {
        int winningSeat = -1;
        int winRank = -1;
        Suit winSuit = null;

        int nextSeat = state.leadIndex;
        Suit trump = getSuit();

        for (PlayingCard card : trick) {
            Suit suit = card.getSuit();
            int rank = card.getRankIndex();
            boolean winner;
            if (suit == winSuit) {
                winner = (rank > winRank);
            } else {
                winner = ((winSuit == null) || (suit == trump));
            }
            if (winner) {
                winningSeat = nextSeat;
                winRank = rank;
                winSuit = suit;
            }
            nextSeat = GameState.nextSeat(nextSeat);
        }
        return winningSeat;
    }

    @Override
    public final boolean equals(Object o) {
        if ((o == null) || !(o instanceof Bid)) return false;
        Bid other = (Bid) o;
        // Level 0 keeps a special bid distinct from a suit bid with the same index.
        return (level == other.level) && (index == other.index);
    }

    @Override
    public final int hashCode() {
        return level * index;
    }

    public final int[] getIconIds(Resources res, boolean keepForPass) {
        BidKind bidKind = getKind();
        // Special bids load a resource id array, swapping PASS to another array when keepForPass
        // is set; suit bids pair a level id (level - 6) with a suit text id (index).
        return (bidKind != null) ? CompatUtils.getResourceIdArray(res, keepForPass && bidKind == BidKind.PASS ? 2130837505 : bidKind.frameId)
                : new int[]{FALLBACK_ICON_IDS[level - 6], FALLBACK_TEXT_IDS[index]};
    }

    public enum BidKind {
        PASS(R.drawable.gt_pass, 0, 0, 2131034197, 2130837508, "PASS"),
        ALLPASS_POS(R.drawable.gt_applus, 2131624145, 0, 2131034198, 0, "PASS+"),
        ALLPASS_NEG(R.drawable.gt_apminus, 2131624144, 0, 2131034196, 0, "PASS-"),
        MISERE(R.drawable.gt_misere, 2131624142, 2131624171, 2131034196, 2130837506, "MISÈRE"),
        MISERE_OPEN(R.drawable.gt_misouv, 2131624143, 2131624170, 2131034196, 2130837507, "OPEN MISÈRE");

        private static final BidKind[] PASS_KINDS = new BidKind[]{PASS, ALLPASS_POS, ALLPASS_NEG};
        private static final BidKind[] MISERE_KINDS = new BidKind[]{MISERE, MISERE_OPEN};
        /**
         * Kinds counted as negative: both misères and ALLPASS_NEG.
         */
        private static final BidKind[] NEGATIVE_KINDS = new BidKind[]{MISERE, MISERE_OPEN, ALLPASS_NEG};

        int iconId;
        int nameId;
        public int flag;

        private int colorId;
        int frameId;
        String label;

        BidKind(int iconId, int nameId, int flag, int colorId, int frameId, String label) {
            this.iconId = iconId;
            this.nameId = nameId;
            this.flag = flag;
            this.colorId = colorId;
            this.frameId = frameId;
            this.label = label;
        }

        public final boolean isPassKind() {
            return CompatUtils.indexOfObject(PASS_KINDS, this) >= 0;
        }

        public final boolean isMisereKind() {
            return CompatUtils.indexOfObject(MISERE_KINDS, this) >= 0;
        }

        public final boolean isNegative() {
            return CompatUtils.indexOfObject(NEGATIVE_KINDS, this) >= 0;
        }

        /**
         * Index must be a valid ordinal, or values() throws.
         */
        protected static BidKind fromOrdinal(int index) {
            return values()[index];
        }

        public static int getColor(BidKind bidKind, Resources res) {
            return CompatUtils.getColorCompat(res, (bidKind == null) ? 2131034198 : bidKind.colorId);
        }
    }
}
