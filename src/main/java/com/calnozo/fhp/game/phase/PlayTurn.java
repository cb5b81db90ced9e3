/*
 * Runs the discard step: the current player moves cards from hand into the kitty until the kitty
 * holds handSize cards. An overlay shows a message, collapsible for humans and titled by the bid
 * otherwise. While playTrick runs, this object is gameControl.callback, so layout changes rebuild
 * the overlay on the UI thread. For humans, some discards need a confirmation dialog depending on
 * playStyle and the bid. Each discard may animate a sprite from the seat to the kitty before the
 * card is moved.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.animation.CardAnimation;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.games.SoundPlayer2;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class PlayTurn extends BasePlayer implements GameController.Callback {

    /**
     * Indexed by SLOT_COUNT + cardCount - handSize - 1. With handSize equal to SLOT_COUNT this is
     * cardCount - 1, so 3 cards left picks the last entry and 1 card the first.
     */
    public static final int[] messageIds = new int[] { 2131624312, 2131624311, 2131624310 };
    /**
     * Flips the info section of the current overlay; ignored once the overlay is gone.
     */
    protected View.OnClickListener toggleClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (overlayView != null) {
                expanded = !expanded;
                setExpanded(expanded);
            }
        }
    };

    /**
     * Set at the start of playTrick; showOverlayTask reads it for the title when no button is
     * shown.
     */
    Bid bid;

    // State information
    ViewGroup overlayView;

    final Resources resources;
    /**
     * When set, the chosen card is raised and animated from its real index even if the hand is not
     * visible.
     */
    private final boolean fastMode;
    /**
     * Number of cards the kitty must reach: LAST_SLOT with optionNoJoker on, otherwise SLOT_COUNT.
     */
    private final int handSize;

    /**
     * These three are written by showMessage on the game thread and read by showOverlayTask on the
     * UI thread.
     */
    int messageId;
    boolean showButton;
    boolean expanded;
    /**
     * Animation speed passed to animateSprite; Density.NONE skips the discard animation.
     */
    private int discardMode;
    /**
     * Selects which discard choices a human must confirm; PLAY_ANY confirms nothing.
     */
    private int playStyle;
    /**
     * The delays scale with the pause factor: at 1.5 they become 105, 1875 and 750 ms.
     */
    private int drawDelayMs;
    private int endDelayMs;
    private int discardDelayMs;

    public PlayTurn(GameActivity activity, GameController gameControl, GameState roundState, TableRenderer trickView) {
        super(activity, gameControl, roundState, trickView);
        resources = activity.getResources();
        Tweaks settings = roundState.settings;
        handSize = settings.optionNoJoker.getBooleanValue() ? GameConstants.LAST_SLOT : GameConstants.SLOT_COUNT;
        fastMode = settings.isClearAllowed();
    }

    @Override
    public void applySettings(AppSettings settings) {
        super.applySettings(settings);
        discardMode = settings.getAnimationSpeed();
        playStyle = AppSettings.TransitionCount.getValues()[settings.discardCheckSetting.getIntValue()];
        float pageSpeed = settings.getPauseFactor();
        drawDelayMs = Math.round(70 * pageSpeed);
        endDelayMs = Math.round(1250 * pageSpeed);
        discardDelayMs = Math.round(500 * pageSpeed);
    }

    /**
     * Returns false for a PASS bid or when nothing needs discarding. Returns true when no card is
     * chosen. Otherwise returns the abort check or the final wait's result.
     */
    @Override
    public boolean playTrick() {
        bid = roundState.currentBid;

        // Remove the overlay
        activity.removeExtraViewOnUiThread();

        Bid.BidKind kind = bid.getKind();
        boolean passKind;
        boolean jollyOk;
        // Non-pass kinds allow a jolly on the first pick. PASS leaves at once, and other pass
        // kinds skip discarding but still show the closing message. A null kind discards without a
        // jolly.
        if (kind != null) {
            passKind = kind.isPassKind();
            if (!passKind) {
                jollyOk = true;
            } else {
                if (kind == Bid.BidKind.PASS) {
                    return false;
                }
                jollyOk = false;
            }
        } else {
            jollyOk = false;
            passKind = false;
        }
        boolean roundOver = false;

        // Registered so onLayoutChanged reaches this object; reset to null on the
        // nothing-to-discard path and at the end.
        gameControl.callback = this;
        if (!passKind) {

            // Please note that here cardCount is short for 'number of cards to discard'
            KittyHand discards = roundState.kittyHand;
            // Example: if handSize were 6 and the kitty already held 4 cards, two cards are
            // discarded.
            int cardCount = handSize - discards.cards.size();
            if (cardCount <= 0) {
                // Nothing left to discard
                gameControl.callback = null;
                return false;
            }

            overlayView = null;
            int currentIndex = roundState.currentIndex;
            Player2 player = roundState.players[currentIndex];
            boolean humanPlayer = player instanceof HumanPlayer;
            boolean cardShown = player.isVisible();

            player.setDirty(true);
            trickView.redraw();

            player.setDirty(true);
            trickView.redraw();

            // One pass per discarded card, counting cardCount down to zero.
            do {
                if (humanPlayer) {
                    int msgId = messageIds[GameConstants.SLOT_COUNT + cardCount - handSize - 1];
                    showMessage(msgId, true);
                    trickView.highlightSelected = true;
                    player.setDirty(true);
                    trickView.redraw();
                }
                int indexToDiscard;
                PlayingCard cardToDiscard;
                cardSelectionLoop:
                do {
                    // A negative index means no choice was made, and the method returns true at
                    // once.
                    indexToDiscard = player.chooseDiscardIndex(jollyOk, cardCount);
                    if (indexToDiscard < 0) {
                        // No card was chosen
                        return true;
                    }
                    cardToDiscard = player.cardAt(indexToDiscard);
                    // Computer choices skip the confirmation checks.
                    if (!humanPlayer) {
                        break;
                    }

                    // If needed, verify that the user did not make a mistake :)
                    boolean confirmIt;
                    if (playStyle == AppSettings.TransitionCount.PLAY_ANY) {
                        confirmIt = true;
                    } else {
                        int alertId = 0;
                        boolean special = bid.isSpecial();
                        // Same suit as the bid warns only for a non-special bid. With
                        // PLAY_NO_RANKS, other suits are not checked. Otherwise a special bid
                        // warns on a seven, unless the style is PLAY_SEVEN_PAIRS and the player's
                        // rank list for that suit has at most one entry, and a non-special bid
                        // warns on an ace.
                        if (cardToDiscard.getSuit().equals(bid.getSuit())) {
                            // Same suit
                            if (!special) {
                                alertId = 2131624315;
                            }
                        } else if (playStyle == AppSettings.TransitionCount.PLAY_NO_RANKS) {
                            // Anything goes
                        } else {
                            Rank rank = cardToDiscard.getRank();
                            if (special) {
                                if (rank == Rank.SEVEN) {
                                    if (playStyle != AppSettings.TransitionCount.PLAY_SEVEN_PAIRS
                                            || player.getOwnRankList(cardToDiscard.getSuit()).size() > 1) {
                                        alertId = 2131624314;
                                    }
                                }
                            } else {
                                if (rank == Rank.ACE) {
                                    alertId = 2131624313;
                                }
                            }
                        }
                        // A dialog appears only when a warning applies. Any answer but POSITIVE
                        // repeats the choice, now without the jolly option.
                        confirmIt = (alertId == 0)
                                || (gameControl.showDialog(alertId) == GameController.DialogButton.POSITIVE);
                    }
                    if (confirmIt) {
                        break cardSelectionLoop;
                    }
                    jollyOk = false;
                } while (true);

                // Discard the specified card
                gameControl.setFlags(131072);
                // The card is raised only when it can be seen or in fast mode. Computer players
                // then pause for discardDelayMs so the raised card is visible.
                if (cardShown || fastMode) {
                    player.setPlayedIndex(indexToDiscard);
                    if (!humanPlayer) {
                        trickView.redraw();
                        gameControl.waitForFlags(discardDelayMs);
                    }
                }
                trickView.highlightSelected = false;
                player.setDirty(true);
                gameControl.playEffect(SoundPlayer2.SoundEffect.Discard);

                if (discardMode != AppSettings.Density.NONE) {
                    // Discard animation will start at the seat:
                    PlayingCard spriteCard = cardShown ? cardToDiscard : null;
                    // A hidden hand outside fast mode starts the sprite from the middle slot
                    // (countAllRanks() >>> 1, e.g. 7 gives 3), so the seat position does not
                    // reveal which card left.
                    int placeholderIndex = !cardShown && !fastMode ? player.countAllRanks() >>> 1 : indexToDiscard;
                    player.setSlot(placeholderIndex);
                    HandLayout fromLayout = player.getSeat();
                    HandLayout toLayout = discards.getSeat();
                    // Hidden cards fly as the card back; a null bitmap skips the sprite but still
                    // resets the slot.
                    Bitmap bitmap = spriteCard == null ? cardView.renderer.cardBackBitmap
                            : cardView.renderer.getCardBitmap(spriteCard);
                    if (bitmap != null) {
                        List<PlayingCard> cards = player.getCards();
                        // A negative slot falls back to the middle of the current card list.
                        if (placeholderIndex < 0) {
                            placeholderIndex = cards.size() >> 1;
                        }
                        float left = fromLayout.cardX(placeholderIndex, cards);
                        // The card at the played index sits at offset 0; any other card starts at
                        // highlightOffset.
                        float top = placeholderIndex == player.getPlayedIndex() ? 0.0F : cardView.renderer.highlightOffset;
                        Point cardSize = cardView.renderer.getCardSize();
                        int width = cardSize.x;
                        int height = cardSize.y;
                        RectF bounds = new RectF(left, top, width + left, height + top);
                        // Maps the card rectangle through the seat's transform so the sprite
                        // starts at the card's centre on screen.
                        fromLayout.transform.mapRect(bounds);
                        float centerX = bounds.centerX();
                        float centerY = bounds.centerY();
                        cardView.animateSprite(CardAnimation.AnimationType.FADE, discardMode, bitmap, null, width, height, centerX, centerY,
                                toLayout.areaCenterX, toLayout.areaCenterY, fromLayout.orientation, toLayout.orientation);
                    }
                    player.setSlot(-1);
                }

                // The card leaves the hand and is redrawn before it joins the kitty, with a short
                // drawDelayMs pause in between. unsaved marks the round state as changed.
                player.setPlayedIndex(-1);
                player.playCard(indexToDiscard);
                trickView.redraw();
                gameControl.waitForFlags(drawDelayMs);
                discards.addCard(cardToDiscard);
                roundState.unsaved = true;
                // Checked after every card, so an abort stops before the remaining discards and
                // skips the closing message.
                if (gameControl.checkAbort()) {
                    roundOver = true;
                    break;
                }
                // Only the first discard may be a jolly.
                jollyOk = false;
            } while (--cardCount > 0);
        }

        if (!roundOver) {
            // The closing message has no button, so its title comes from the bid; the wait's
            // result becomes the return value.
            showMessage(2131624175, false);
            roundOver = gameControl.waitForFlags(endDelayMs);
        }

        // Removes the overlay and unregisters the callback on every path that reaches here.
        activity.removeExtraViewOnUiThread();
        overlayView = null;
        gameControl.callback = null;
        return roundOver;
    }

    // User interface elements

    @Override
    public void onLayoutChanged() {
        // Rebuilds the overlay on the UI thread only while one exists; hideOverlayTask removes it
        // and shows it again.
        if (overlayView != null) {
            activity.runOnUiThread(hideOverlayTask);
        }
    }

    /**
     * Each new message starts collapsed.
     */
    private void showMessage(int messageId, boolean showButton) {
        this.messageId = messageId;
        this.showButton = showButton;
        this.expanded = false;
        activity.runOnUiThread(showOverlayTask);
    }

    /**
     * Removes the current overlay and builds a new one with the same message, button and expanded
     * state.
     */
    Runnable hideOverlayTask = new Runnable() {
        public void run() {
            activity.removeExtraView();
            overlayView = null;
            showOverlayTask.run();
        }
    };

    /**
     * Inflates and adds the overlay only if none exists, then resets gravity to centre before
     * setExpanded adjusts it.
     */
    Runnable showOverlayTask = new Runnable() {
        public void run() {
            if (overlayView == null) {
                overlayView = (ViewGroup) activity.inflateView(2131427379);
                activity.addExtraView(overlayView);
            }

            // Make sure the button state is correct
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            View expand = overlayView.findViewById(2131296311);
            TextView title = (TextView) overlayView.findViewById(R.id.title);
            ((TextView) overlayView.findViewById(2131296335)).setText(messageId);
            if (showButton) {
                expand.setOnClickListener(toggleClickListener);
                expand.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                setExpanded(expanded);
            } else {
                setExpanded(false);
                // Without the button, the title comes from the current bid, so bid must
                // already be set.
                title.setText(bid.getTitle(resources));
                title.setTextColor(bid.getDisplayColor(resources));
                title.setVisibility(View.VISIBLE);
                expand.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Expanded shows the info view and pins the overlay to the top centre; collapsed hides it and
     * centres the overlay.
     */
    protected final void setExpanded(boolean value) {
        View info = overlayView.findViewById(R.id.info);
        int visibility = value ? View.VISIBLE : View.GONE;
        int gravity = value ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        info.setVisibility(visibility);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        lp.gravity = gravity;
        overlayView.requestLayout();
    }

    /**
     * Nothing is read from the store; only the table view's info and NORMAL detail mode are
     * restored.
     */
    @Override
    public void restoreState(Map<String, Serializable> store) {
        trickView.showInfo();
        trickView.detailMode = TableRenderer.Mode.NORMAL;
    }
}
