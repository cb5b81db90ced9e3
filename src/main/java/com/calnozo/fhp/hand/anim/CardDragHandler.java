/*
 * Lets the user pick one card from the hand by touch and reports its index to
 * controller.setResult. startSelection keeps the hand and filter, then reports -1 at once when
 * nothing is playable, auto-confirms when auto confirm is on and few cards qualify, or else
 * installs this handler as the activity's touch listener and starts a repeating HoldTask. Touch
 * events move the highlighted card through select. A card is confirmed by a second tap on it, a
 * hold of 2000 ms, a quick upward flick off it, or a late release. confirmSelection then detaches
 * the listener and locks out later events. The Timer thread and the touch thread share the
 * selection fields, so most methods lock on the handler.
 */
package com.calnozo.fhp.hand.anim;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.MathUtils;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class CardDragHandler implements View.OnTouchListener {
    /**
     * Scheduled by startSelection and onPress to run every 500 ms on the Timer's thread. It locks
     * the outer handler so that its check cannot interleave with touch handling.
     */
    protected final class HoldTask extends TimerTask {
        @Override
        public final void run() {
            long t = SystemClock.uptimeMillis();
            synchronized (CardDragHandler.this) {
                // A lastTouchTime of 0 means no finger is down, since cancelTouch, onRelease and
                // confirmSelection all reset it. Example: a card selected at 1000 and checked at
                // 3100 gives 2100, which is at least 2000, so the card is confirmed.
                if (lastTouchTime != 0 && selectedIndex >= 0 
                        && t - getLastSelectTime() >= 2000)
                    confirmSelection();
            }
        }
    }

    private GameActivity activity;
    protected GameController controller;
    
    protected HumanPlayer handSource;
    protected TableRenderer tableView;
    protected HandLayout hitTester;
    
    /**
     * Index into cards of the highlighted card, or -1 for none; select copies it to
     * handSource.setPlayedIndex.
     */
    protected int selectedIndex;
    protected long lastSelectTime;
    
    protected List<PlayingCard> cards;
    /**
     * Shared by hitTester.indexAt and Player2.filterCards, so only cards it accepts can be touched
     * or auto-selected.
     */
    protected GameState.CardFilter filter = null;
    protected boolean autoSelect;
    protected int maxCount;
    
    protected long lastTouchTime;
    protected float lastX;
    protected float lastY;
    /**
     * The selection that was current when the finger went down; onRelease confirms when the
     * release lands on this same card, which makes a second tap on it a confirmation.
     */
    protected int pressedIndex;
    protected Timer timer;
    protected TimerTask holdTask;
    
    /**
     * Set by confirmSelection so that onTouch drops events until startSelection clears it.
     */
    protected boolean touchLocked;
    
    private float density;
    private float touchSlop;
    
    public CardDragHandler(GameActivity activity, GameController controller,
            TableRenderer tableView,
            HumanPlayer handSource) {
        this.activity = activity;
        this.handSource = handSource;
        this.tableView = tableView;
        this.controller = controller;
        
        hitTester = handSource.getSeat();
        density = activity.getResources().getDisplayMetrics().scaledDensity;
        // Six scaled pixels; for example, a scaledDensity of 2.0 gives a 12 px dead zone before a
        // move counts.
        touchSlop = 6 * density;
        timer = new Timer();
    }
    
    /**
     * Works only while a selection is open (cards not null). A reload keeps the highlighted card
     * by object equality through indexOf, which gives -1 if that card has left the hand.
     */
    public synchronized final void updateFromConfig(AppSettings settings,
            boolean refreshHand) {
        autoSelect = settings.autoConfirmSetting.isEnabled();
        if (cards != null) {
            if (refreshHand) {
                PlayingCard selectedCard = selectedIndex < 0 ?
                        null : cards.get(selectedIndex);
                cards.clear();
                cards = handSource.getCards();
                if (selectedCard != null)
                    selectedIndex = cards.indexOf(selectedCard);
                handSource.setDirty(true);
                tableView.redraw();
            }
            if (autoSelect) {
                List<PlayingCard> candidates = Player2.filterCards(cards, filter);
                if (candidates.size() <= maxCount) {
                    // Confirms the first candidate in hand order; for example, with maxCount 2 and
                    // two candidates, the earlier of the two is reported.
                    select(cards.indexOf(candidates.get(0)), 0);
                    confirmSelection();
                }
            }
        }
    }

    public final synchronized void startSelection(GameState.CardFilter filter, int maxCount) {
        this.filter = filter;
        this.maxCount = maxCount;
        this.cards = handSource.getCards();
        
        List<PlayingCard> candidates = Player2.filterCards(cards, filter);
        int count = candidates.size();

        // With no playable card, reports -1 at once without waiting for a touch, and keeps no
        // cards for updateFromConfig, as confirmSelection does.
        if (count <= 0) {
            cards = null;
            controller.setResult(-1);
        }
        else if (autoSelect && count <= maxCount) {
            select(cards.indexOf(candidates.get(0)), 0);
            confirmSelection();
        }
        else {
            pressedIndex = -1;
            lastTouchTime = 0;
            lastX = lastY = 0;
            touchLocked = false;
            select(-1, 0);
            activity.setTouchListener(this);
            holdTask = new HoldTask();
            // The first check runs after 500 ms and then every 500 ms, so a 2000 ms hold is
            // noticed up to 500 ms late.
            this.timer.schedule(holdTask, 500, 500);
        }
    }
    
    private synchronized boolean isTouchLocked() {
        return touchLocked;
    }
    
    private synchronized void lockTouch() {
        touchLocked = true;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (isTouchLocked())
            return false;

        float x = event.getX();
        float y = event.getY();
        // Event time in milliseconds; it feeds lastTouchTime and lastSelectTime for the flick and
        // hold tests.
        long t = DeviceUtils.getEventTimeMillis(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            return onPress(t, x, y);
            
        case MotionEvent.ACTION_MOVE:
            return onDrag(t, x, y);
            
        case MotionEvent.ACTION_UP:
            return onRelease(t, x, y);
            
        case MotionEvent.ACTION_CANCEL:
            cancelTouch();
            break;
        }
        return false;
    }
    
    /**
     * pressedIndex takes the old selection before the touched card is selected, so onRelease can
     * tell a second tap. A press off the playable cards clears the selection and is not consumed.
     */
    private synchronized boolean onPress(long t, float x, float y) {
        int touchedIndex = hitTester.indexAt(x, y, cards, filter);
        if (touchedIndex < 0) {
            cancelTouch();
            return false;
        }
        
        lastX = x;
        lastY = y;
        pressedIndex = selectedIndex;
        lastTouchTime = t;
        // A release or a touch off the cards stops the hold task, so a new press starts it again.
        if (holdTask == null) {
            holdTask = new HoldTask();
            timer.schedule(holdTask, 500, 500);
        }
        select(touchedIndex, lastTouchTime);
        return true;
    }
    
    private synchronized boolean onDrag(long t, float x, float y) {
        float dx = x - lastX;
        float dy = y - lastY;
        // A move shorter than touchSlop changes nothing, and it is consumed only if a card is
        // selected.
        if (MathUtils.hypot(dx, dy) < touchSlop)
            return selectedIndex >= 0;
        // Flick test: the speed is upward travel divided by elapsed time and density. For example,
        // 30 px up in 10 ms at density 2 gives 1.5, which is at least 0.25. The card must have
        // been selected at least 100 ms earlier, and the card at the new x and the old y must
        // still be the selected one.
        if (selectedIndex >= 0
                && t - lastSelectTime >= 100 && -dy / ((t - lastTouchTime) * density) >= 0.25f
                && hitTester.indexAt(x, lastY, cards, filter) == selectedIndex) {
            confirmSelection();
            return true;
        }
        
        int touchedIndex = hitTester.indexAt(x, y, cards, filter);
        if (touchedIndex < 0) {
            cancelTouch();
            return false;
        }
        lastX = x;
        lastY = y;
        lastTouchTime = t;
        // Reselecting only on a change keeps lastSelectTime counting how long one card has stayed
        // under the finger, which the hold test needs.
        if (touchedIndex != selectedIndex)
            select(touchedIndex, t);
        return true;
    }
    
    private synchronized boolean onRelease(long t, float x, float y) {
        cancelHoldTask();
        int touchedIndex = hitTester.indexAt(x, y, cards, filter);
        // A release on the selected card confirms it if it was already selected at press or has
        // been held over 2000 ms; otherwise the selection stays for a later tap. A release
        // anywhere else clears it.
        if (touchedIndex >= 0
                && touchedIndex == selectedIndex) {
            if (selectedIndex >= 0
                    && (selectedIndex == pressedIndex || t - lastSelectTime > 2000))
                confirmSelection();
            lastTouchTime = 0;
            lastX = lastY = 0;
            return true;
        }
        else {
            cancelTouch();
            return touchedIndex >= 0;
        }
    }
    
    /**
     * Clears the highlight with a time of 0 and stops the hold task, so the next press reschedules
     * the task.
     */
    private void cancelTouch() {
        cancelHoldTask();
        lastX = lastY = -1;
        pressedIndex = -1;
        lastTouchTime = 0;
        select(-1, 0);
    }
    
    private void select(int index, long t) {
        lastSelectTime = t;
        selectedIndex = index;
        handSource.setPlayedIndex(selectedIndex);
        tableView.redraw();
    }
    
    protected final long getLastSelectTime() {
        return lastSelectTime;
    }

    /**
     * Locking first drops touch events that arrive while the result is reported. Cancelling the
     * hold task stops a second confirmation from the timer, and nulling cards makes
     * updateFromConfig treat the selection as closed.
     */
    protected synchronized final void confirmSelection() {
        lockTouch();
        cancelHoldTask();
        controller.setResult(selectedIndex);
        if (cards != null) {
            cards.clear();
            cards = null;
        }
        activity.setTouchListener(null);
        lastX = lastY = -1;
        lastTouchTime = 0;
        filter = null;
    }
    
    private void cancelHoldTask() {
        if (holdTask != null) {
            holdTask.cancel();
            holdTask = null;
        }
    }
    
    /**
     * After Timer.cancel the timer accepts no more tasks, so this handler cannot start another
     * selection.
     */
    public final void release() {
        cancelHoldTask();
        if (timer != null)
            timer.cancel();
        if (cards != null)
            cards.clear();
    }
}
