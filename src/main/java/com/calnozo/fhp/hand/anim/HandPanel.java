package com.calnozo.fhp.hand.anim;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Scorer;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.start.Tweaks;

import java.util.LinkedList;
import java.util.List;

/**
 * Overlay for picking a bid: a grid of levels 6 to 10 by suit, plus PASS and misère buttons. The
 * chosen bid goes to callback.onBidSelected. Bids that are not passing go through a confirmation
 * dialog first.
 */
public final class HandPanel implements GameController.Callback {
    /**
     * Links each non-suit bid kind to its button view and its label. findCardViews and the button
     * loop in rebuildPanel both rely on it.
     */
    enum ActionButton {
        PASS(Bid.BidKind.PASS, R.id.btnPass, R.string.btn_pass),
        MISERE(Bid.BidKind.MISERE, R.id.btnMisere, R.string.btn_misere),
        MISERE_OPEN(Bid.BidKind.MISERE_OPEN, R.id.btnMisereOpen, R.string.btn_misere_open);
        
        Bid.BidKind playType;
        int viewId;
        int labelId;
        
        ActionButton(Bid.BidKind playType, int viewId, int labelId) {
            this.playType = playType;
            this.viewId = viewId;
            this.labelId = labelId;
        }
        
        /**
         * Returns null for a kind with no button, and findCardViews then returns null too.
         */
        static ActionButton fromPlayType(Bid.BidKind playType) {
            for (ActionButton btn : values())
                if (btn.playType == playType)
                    return btn;
            return null;
        }
    }

    /**
     * One listener is shared by every confirmation dialog. OK finishes the selection. Any other
     * button, or a cancel, closes the dialog and leaves the panel open.
     */
    protected final class DialogListener implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener, View.OnClickListener {
        /**
         * The dialog comes from the view's tag, which is set when cardTouchListener builds the
         * dialog.
         */
        @Override
        public final void onClick(View v) {
            ((Dialog) v.getTag()).dismiss();
            finishSelection();
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE)
                finishSelection();
            else
                dismissDialog(dialog);
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            dismissDialog(dialog);
        }

        /**
         * Clears the highlight that stayed on the level label and suit header after release. It
         * also clears the choice so a rebuild does not highlight it again. overlay is null once
         * finishSelection has run.
         */
        private void dismissDialog(DialogInterface dialog) {
            activity.applyWindowFlags();
            activity.applyFlagsToDialog((Dialog) dialog);
            if (overlay != null)
                setCardSelected((ViewGroup) overlay.findViewById(R.id.panelCards),
                        selectedCard, false);
            selectedCard = null;
        }
    }

    GameActivity activity;
    GameState game;
    public GameController callback;
    Player2 handUtils;
    
    public ViewGroup overlay;
    Resources resources;
    
    Drawable passNormal;
    Drawable passSelected;
    Drawable suitNormal;
    Drawable suitSelected;
    Drawable actionNormal;
    Drawable actionSelected;
    Drawable cellDisabled;
    Drawable lastCardDisabled;
    Drawable cardDisabled;

    Bid lastCard;
    Bid pressedCard;
    Bid selectedCard;
    boolean passMode;
    
    private int textColor;
    private float textScaleX;
    
    Scorer cardValues;
    boolean nightMode;
    int overlayColor;

    List<Bitmap> bitmaps;

    DialogListener dialogListener = new DialogListener();

    Runnable rebuildTask = new Runnable() {
        @Override
        public final void run() {
            rebuildPanel();
        }
    };

    final class UpdateTask implements Runnable {
        @Override
        public final void run() {
            // Caching the mode first stops onLayoutChanged from rebuilding again for the same
            // value.
            nightMode = activity.isLandscape;
            rebuildPanel();
        }
    }

    public HandPanel(GameActivity activity, GameState game, GameController callback,
            Player2 handUtils) {
        this.activity = activity;
        this.game = game;
        this.callback = callback;
        this.handUtils = handUtils;

        resources = activity.getResources();
        cardValues = game.bidRules;
        
        textColor = CompatUtils.getColorCompat(resources, R.color.text_normal);
        textScaleX = CompatUtils.getFloatValue(resources, R.dimen.text_scalex);

        bitmaps = new LinkedList<Bitmap>();
    }

    /**
     * Rebuilds only when the value read from the activity differs from the cached one.
     */
    @Override
    public final void onLayoutChanged() {
        final boolean nightMode = activity.isLandscape;
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            rebuildPanel();
        }
    }

    /**
     * A recycled bitmap can no longer be drawn. The list is emptied so no bitmap is recycled
     * twice.
     */
    public final void recycleBitmaps() {
        for (Bitmap bmp : bitmaps)
            bmp.recycle();
        bitmaps.clear();
    }
    
    /**
     * Each call makes a new drawable, so every cell keeps its own selected state instead of
     * sharing one.
     */
    private Drawable createPassDrawable() {
        return createStateDrawable(passSelected, passNormal);
    }
    
    private Drawable createSuitDrawable() {
        return createStateDrawable(suitSelected, suitNormal);
    }
    
    private Drawable createActionDrawable() {
        return createStateDrawable(actionSelected, actionNormal);
    }
    
    private static Drawable createStateDrawable(Drawable selected, Drawable normal) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and WILD_CARD matches everything,
        // so the selected state must be added before it.
        stateDrawable.addState(new int[] { android.R.attr.state_selected }, selected);
        stateDrawable.addState(StateSet.WILD_CARD, normal);
        return stateDrawable;
    }

    /**
     * Replaces any existing overlay. findCardViews depends on this layout: child 0 of the card
     * table is the header row (empty corner, then one cell per suit), and children 1 to 5 are
     * levels 6 to 10. In each row, column 0 is the label and column 1 + suit is the cell. Example:
     * level 8, suit 2 sits in row 3, column 3.
     */
    final void rebuildPanel() {
        if (overlay != null) {
            activity.removeExtraView();
            overlay.removeAllViews();
            overlay.removeAllViewsInLayout();
        }
        overlay = (ViewGroup) activity.inflateView(R.layout.panel_hand);
        overlay.setBackgroundColor(overlayColor);
        
        LayoutInflater inflater = activity.getLayoutInflater();

        activity.setTouchListener(popupTouchListener);
        ViewGroup panel = (ViewGroup) overlay.findViewById(R.id.panelCards);
        panel.setOnTouchListener(cardTouchListener);

        ViewGroup cardTable = (ViewGroup) panel.findViewById(R.id.extra);
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView cell;
        cell = (TextView) inflater.inflate(R.layout.item_hand_suit, row, false);
        // The corner cell gets a plain drawable, since no lookup ever selects it.
        GraphicsUtils.setViewBackground(cell, passNormal);
        row.addView(cell);
        for (Suit suit : Bid.SUIT_ORDER) {
            cell = (TextView) inflater.inflate(R.layout.item_hand_suit, row, false);
            cell.setText(suit.getStyledSymbol(resources));
            GraphicsUtils.setViewBackground(cell, createPassDrawable());
            row.addView(cell);
        }
        cardTable.addView(row);
        
        // Stays true only if no grid cell and no non-PASS button is playable.
        boolean noValidCard = true;
        for (int level = 6; level <= 10; level++) {
            row = new LinearLayout(activity);
            row.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            cell = (TextView) inflater.inflate(R.layout.item_hand_suit, row, false);
            cell.setText(String.valueOf(level));
            GraphicsUtils.setViewBackground(cell, createPassDrawable());
            row.addView(cell);
            for (int suit = 0; suit < GameConstants.SUIT_COUNT_COPY; suit++) {
                cell = (TextView) inflater.inflate(R.layout.item_hand_card, row, false);
                Bid card = new Bid(level, suit);
                cell.setText(String.valueOf(cardValues.scoreOf(card)));
                if (updateCellState(cell, card, false)
                        && noValidCard == true)
                    noValidCard = false;
                row.addView(cell);
            }
            cardTable.addView(row);
        }
        
        activity.addExtraView(overlay);
        
        ViewGroup bar = (ViewGroup) panel.findViewById(R.id.extra2);
        for (ActionButton btnInfo  : ActionButton.values()) {
            cell = (TextView) bar.findViewById(btnInfo.viewId);
            Bid.BidKind playType = btnInfo.playType;
            Bid card = new Bid(playType);
            if (playType == Bid.BidKind.PASS) {
                if (passMode) {
                    cell.setText(R.string.btn_pay);
                    cell.setTextColor(game.currentBid.getDisplayColor(resources));
                }
                else {
                    cell.setText(btnInfo.labelId);
                    cell.setTextColor(textColor);
                }
                cell.setTextScaleX(textScaleX);
            }
            else {
                String text = resources.getString(btnInfo.labelId) + '\n' + cardValues.baseScore(playType);
                cell.setText(text);
            }
            // A playable PASS does not count here, so when passing is the only choice it is taken
            // at once.
            if (updateCellState(cell, card, true) &&
                    playType != Bid.BidKind.PASS)
                noValidCard = false;
        }

        // finishSelection removes the overlay that was just added.
        if (noValidCard) {
            selectedCard = new Bid(Bid.BidKind.PASS);
            finishSelection();
        }
        else if (selectedCard != null) {
            LinkedList<View> cardViews = findCardViews(panel, selectedCard);
            cardViews.poll(); // Pop out the card view itself
            setViewsSelected(cardViews, true);
        }
    }
    
    /**
     * Only playable cells get a Bid tag, and cardTouchListener picks only tagged views, so a
     * disabled cell can never be chosen. A disabled cell equal to lastCard gets its own
     * background. Returns whether the card is playable.
     */
    private boolean updateCellState(TextView cell, Bid card, boolean action) {
        boolean enabled = game.canPlay(card);
        cell.setEnabled(enabled);
        if (enabled) {
            cell.setTag(card);
            GraphicsUtils.setViewBackground(cell, action ?
                    createActionDrawable() : createSuitDrawable());
        }
        else {
            GraphicsUtils.setViewBackground(cell, card.equals(lastCard) ?
                    lastCardDisabled : (action ? cellDisabled : cardDisabled));
        }
        return enabled;
    }

    /**
     * The touch listener and overlay are cleared before the callback, so touch handlers that check
     * overlay ignore later events.
     */
    final void finishSelection() {
        activity.setTouchListener(null);
        activity.removeExtraView();
        overlay = null;
        callback.setResult(selectedCard);
    }
    
    /**
     * Starts with the joker symbol unless jokers are off. For a real suit it adds the top rank of
     * the suit, then of the next suit unless the no-lead option is set, then four more cards and
     * an ellipsis, all in bold. With no suit and no joker, the text says there is no contract.
     */
    final CharSequence describeSuit(Suit suit) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Tweaks settings = game.settings;
        if (!settings.optionNoJoker.isEnabled()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(resources.getText(R.string.joker_symbol));
        }
        if (suit.isSuit()) {
            Rank topRank = settings.getRankSetting();
            if (sb.length() > 0)
                sb.append(' ');
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append(topRank.getLabel(resources));
            span.append(suit.getSymbol(resources));
            if (!settings.optionNoLead.isEnabled()) {
                span.append(' ');
                span.append(topRank.getLabel(resources));
                span.append(suit.next().getSymbol(resources));
            }
            // Four more cards of the suit, from the ace down, skipping the top rank
            Rank rank = Rank.ACE;
            // Exactly four ranks are added. The top rank is skipped without counting, so if it is
            // among the four highest the loop goes one rank further.
            int remaining = 4;
            do {
                if (rank != topRank) {
                    span.append(' ');
                    span.append(rank.getLabel(resources));
                    span.append(suit.getSymbol(resources));
                    remaining--;
                }
                rank = Rank.fromOrdinal(rank.ordinal() - 1);
            } while (remaining > 0);
            CompatUtils.applyColorSpan(span,
                    suit.isRed() ? Suit.HEARTS_COLOR : Suit.SPADES_COLOR);
            sb.append(span);
            sb.append('\u2026');
            CompatUtils.applyBoldSpan(sb);
        }
        else if (sb.length() <= 0)
            sb.append(resources.getText(R.string.opt_no_contract));
        return sb;
    }

    static void setCardSelected(ViewGroup panel, Bid card, boolean selected) {
        setViewsSelected(findCardViews(panel, card), selected);
    }
    
    /**
     * For a grid bid (kind null) the list is card cell, level label, suit header, in that order,
     * so callers poll the first to reach the cell alone. For an action bid it holds just the
     * button. Returns null for a null card or a kind with no button.
     */
    static LinkedList<View> findCardViews(ViewGroup panel, Bid card) {
        if (card == null)
            return null;
        
        Bid.BidKind playType = card.getKind();
        LinkedList<View> views = new LinkedList<View>();
        if (playType == null) {
            ViewGroup cardTable = (ViewGroup) panel.findViewById(R.id.extra);
            int suit = card.index;
            int colOffset = 1;
            views.add(((ViewGroup) cardTable.getChildAt(0))
                    .getChildAt(colOffset + suit));
            ViewGroup row = (ViewGroup) cardTable
                    .getChildAt(card.level - 6 + 1);
            views.addFirst(row.getChildAt(0));
            views.addFirst(row.getChildAt(colOffset + suit));
        }
        else {
            ActionButton btnInfo = ActionButton.fromPlayType(playType);
            if (btnInfo == null)
                return null;
            views.add(panel.findViewById(btnInfo.viewId));
        }
        return views;
    }
    
    /**
     * Accepts null, as findCardViews can return.
     */
    static void setViewsSelected(List<View> views, boolean selected) {
        if (views != null) {
            for (View v : views)
                v.setSelected(selected);
        }
    }

    /**
     * A press in the lower 40% of the view hides the overlay until the finger lifts or the gesture
     * is cancelled. For example, with a height of 1000, presses at y 600 or more hide it. Touches
     * higher up are not consumed.
     */
    public View.OnTouchListener popupTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // overlay is null after finishSelection, and touches then pass through.
            if (overlay == null)
                return false;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getY() >= v.getHeight() * 0.6f) {
                    overlay.setVisibility(View.INVISIBLE);
                    return true;
                }
                else
                    return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (overlay.getVisibility() != View.VISIBLE) {
                    overlay.setVisibility(View.VISIBLE);
                    return true;
                }
                break;

            default:
                break;
            }

            return false;
        }
    };

    /**
     * Tracks the finger over the panel and highlights the playable cell under it, along with its
     * label and header. On release the card is chosen: a passing bid finishes at once, and any
     * other bid opens a confirmation dialog. Every event is consumed.
     */
    public View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            ViewGroup panel = (ViewGroup) v;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                View cardView = GraphicsUtils.findViewAt(panel,
                        (int) event.getX(), (int) event.getY());
                Bid card = null;
                if (cardView != null) {
                    Object cardInfo = cardView.getTag();
                    if (cardInfo != null && cardInfo instanceof Bid)
                        card = (Bid) cardInfo;
                }
                // Tags are the Bid objects themselves, so an identity check shows when the finger
                // moves to another cell. card is null over a view without a Bid tag.
                if (card != pressedCard) {
                    setCardSelected(panel, pressedCard, false);
                    pressedCard = card;
                    setCardSelected(panel, pressedCard, true);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                LinkedList<View> views = findCardViews(panel, pressedCard);
                if (views != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only the card cell is cleared here. Its label and header stay
                        // highlighted while the dialog is open, and DialogListener clears them.
                        views.poll().setSelected(false);
                        selectedCard = pressedCard;
                        if (!selectedCard.isPassing()) {
                            Dialog dlg = new Dialog(activity);
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            activity.applyFlagsToDialog(dlg);
                            dlg.setContentView(activity
                                    .getLayoutInflater().inflate(
                                            R.layout.dlg_confirm_play, null));
                            ImageView img = (ImageView) dlg.findViewById(R.id.imgCard);
                            img.setImageBitmap(selectedCard.withIcon(resources));

                            TextView txt = (TextView) dlg
                                    .findViewById(R.id.extra);
                            txt.setText(R.string.confirm_play);

                            txt = (TextView) dlg
                                    .findViewById(R.id.txtDescription);
                            Bid card = selectedCard;
                            Spanned msg;
                            Bid.BidKind playType = card.getKind();
                            if (playType == null) {
                                SpannableStringBuilder sb = new SpannableStringBuilder();
                                msg = sb;
                                sb.append(resources.getText(R.string.popup_line1));
                                sb.append(": ");
                                sb.append(String.valueOf(card.level));
                                sb.append('\n');
                                sb.append(resources.getText(R.string.popup_suit_line1));
                                sb.append(": ");
                                Suit suit = card.getSuit();
                                sb.append(resources.getText(suit.nameId));
                                sb.append('\n');
                                sb.append(resources.getText(R.string.popup_suit_line2));
                                sb.append(':');
                                // A real suit puts its card list on a new line; otherwise the
                                // short text follows on the same line.
                                sb.append(suit.isSuit() ? '\n' : ' ');
                                sb.append(describeSuit(suit));
                            }
                            else
                                msg = Html.fromHtml(resources.getString(playType.flag));
                            txt.setText(msg);
                            
                            txt = (TextView) dlg.findViewById(R.id.textExtra);
                            SpannableStringBuilder sb = new SpannableStringBuilder();
                            sb.append(resources.getText(R.string.popup_score_line1));
                            sb.append("\n");
                            SpannableString value = new SpannableString(String.valueOf(cardValues
                                    .scoreFor(selectedCard)));
                            CompatUtils.applyBoldSpan(value);
                            sb.append(value);
                            txt.setText(sb);

                            View btn = dlg.findViewById(R.id.btnOK);
                            // Lets DialogListener find and dismiss this dialog.
                            btn.setTag(dlg);
                            btn.setOnClickListener(dialogListener);
                            dlg.setOnCancelListener(dialogListener);
                            dlg.show();
                        }
                        else
                            finishSelection();
                    }
                    else
                        setViewsSelected(views, false);
                }
                pressedCard = null;
                break;

            default:
                break;
            }

            return true;
        }
    };
}
