/*
 * After a finished round with a winner, bumps persistent achievement counters and sorts the awards
 * into two lists by the count each increment returns. Then it shows them in two stages: a banner
 * for one primary award, then an overlay listing the rest. resetTrick or restoreState fills the
 * lists and the showPrimary flag, and playTrick consumes them. Each overlay blocks the game thread
 * for up to autoCloseMs, or until a touch wakes it. Sandbox or undo mode turns off collecting,
 * showing and saving.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.perform.AchievementManager;
import com.calnozo.fhp.perform.AchievementManager.Achievement2;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AwardPopup extends BasePlayer {

    /**
     * Shared manager taken from the Application object; it holds the counters, bit sets and
     * progress texts and persists them on save().
     */
    private AchievementManager achievements;
    /**
     * Both flags are read once in the constructor, so later changes to the round's settings are
     * not seen here.
     */
    private boolean sandbox;
    private boolean undoAllowed;

    // Display control
    private boolean showPopup;
    /**
     * Upper bound in milliseconds for each waitForFlags call made while an award view is on
     * screen.
     */
    private int autoCloseMs;

    // Award list: we need two lists
    private LinkedList<Achievement2> primaryAwards = new LinkedList<Achievement2>();
    /**
     * primaryAwards gets achievements whose returned count was 3 or more, this list those that
     * returned exactly 2. Both lists are replaced, never cleared, by resetTrick and restoreState.
     */
    private LinkedList<Achievement2> secondaryAwards = new LinkedList<Achievement2>();
    /**
     * Set once any returned count is positive; only then are counters saved and lists sorted.
     */
    private boolean awardsChanged;
    /**
     * True when resetTrick ends with primary awards; the first playTrick clears it, so at most one
     * banner shows per round.
     */
    private boolean showPrimary;

    // A touch ends the wait
    private View.OnTouchListener touchDismissListener = new View.OnTouchListener() {
        // Returning true consumes the touch so it does not reach the views under the overlay.
        public boolean onTouch(View v, MotionEvent event) {
            gameControl.requestRedraw();
            return true;
        }
    };

    /**
     * A tap on a row of either list wakes the wait the same way a touch on the overlay does.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int item, long id) {
            gameControl.requestRedraw();
        }
    };

    public AwardPopup(GameActivity activity, GameController gameControl, GameState roundState, TableRenderer trickView) {
        super(activity, gameControl, roundState, trickView);
        achievements = ((FhpApp) activity.getApplication()).achievements;
        sandbox = roundState.isSandbox();
        undoAllowed = roundState.settings.isUndoAllowed();
    }

    @Override
    public void applySettings(AppSettings settings) {
        // The popup appears only outside sandbox and undo mode, and only when awardsSetting is on.
        // Auto close scales with page speed, so 1.5 gives 7500 ms.
        showPopup = !sandbox && !undoAllowed && settings.awardsSetting.getBooleanValue();
        autoCloseMs = Math.round(5000 * settings.getPauseFactor());
    }

    /**
     * Returns true only when one of the waits in showAwardGroup returned true; otherwise false,
     * also when nothing is shown.
     */
    @Override
    public boolean playTrick() {
        boolean done = false;
        if (showPopup && roundState.winnerIndex >= 0) {

            Resources resources = activity.getResources();
            if (showPrimary) {
                showPrimary = false;
                // After the descending sort, the last element has the lowest ordinal. If it isn't
                // repeatable, the first (highest ordinal) is taken instead: with [ordinal 5,
                // ordinal 2], ordinal 5 is bannered unless ordinal 2 is repeatable. The chosen
                // award is removed so the list below omits it.
                Achievement2 achievement = primaryAwards.getLast();
                if (!achievement.isRepeatable()) {
                    achievement = primaryAwards.getFirst();
                }
                primaryAwards.remove(achievement);
                ViewGroup trophyView = AchievementPhase.createBanner(activity, achievements, achievement);
                // A null banner or a false wait falls through to the list overlay with whatever
                // awards remain.
                if (trophyView != null && showAwardGroup(trophyView)) {
                    return true;
                }
            }

            // Primary rows show names only; secondary rows also carry progress text.
            if (!primaryAwards.isEmpty() || !secondaryAwards.isEmpty()) {
                ViewGroup awardView = (ViewGroup) activity.inflateView(2131427357);
                fillSection(resources, awardView, 2131296264, 2131624442, primaryAwards, false);
                fillSection(resources, awardView, 2131296265, 2131624449, secondaryAwards, true);
                done = showAwardGroup(awardView);
            }
        }
        return done;
    }

    /**
     * Blocks the calling thread for up to autoCloseMs. Adding and removing the view are posted to
     * the UI thread, and the wait's result is passed back.
     */
    private boolean showAwardGroup(ViewGroup awardView) {
        // Show the overlay until the wait ends, then remove it
        awardView.setOnTouchListener(touchDismissListener);
        activity.addExtraViewOnUiThread(awardView);
        boolean done = gameControl.waitForFlags(autoCloseMs);
        activity.removeExtraViewOnUiThread();
        return done;
    }

    /**
     * Hides the section when its list is empty; otherwise sets its title and fills its list view.
     * Returns whether the section was filled.
     */
    private boolean fillSection(Resources resources, ViewGroup parent, int sectionId, int titleId, List<Achievement2> list,
            boolean includeProgress) {

        ViewGroup section = (ViewGroup) parent.findViewById(sectionId);
        if (list.isEmpty()) {
            section.setVisibility(View.GONE);
            return false;
        } else {
            ((TextView) section.findViewById(2131296406)).setText(titleId);
            ListView listCtrl = (ListView) section.findViewById(2131296403);

            CharSequence[] items = buildLabels(resources, list, includeProgress);
            listCtrl.setAdapter(new ArrayAdapter<CharSequence>(activity, 2131427461, items));
            listCtrl.setOnItemClickListener(itemClickListener);
            return true;
        }
    }

    /**
     * Builds one label per achievement in list order, e.g. "<name>: <progress>" when
     * includeProgress is set, or just the name otherwise.
     */
    private CharSequence[] buildLabels(Resources resources, List<Achievement2> list, boolean includeProgress) {
        CharSequence[] items = new CharSequence[list.size()];
        int index = 0;
        for (Achievement2 achievement : list) {
            StringBuilder label = new StringBuilder();
            label.append(resources.getText(achievement.nameId));
            if (includeProgress) {
                label.append(": ");
                label.append(achievements.getProgressText(achievement));
            }
            items[index++] = label;
        }
        return items;
    }

    @Override
    public void resetTrick() {
        if (sandbox || undoAllowed || roundState.winnerIndex < 0) {
            // In sandbox or undo mode, or without a winner, nothing is collected
        } else {
            // Fresh lists drop anything left over from an earlier round or a restored state.
            primaryAwards = new LinkedList<Achievement2>();
            secondaryAwards = new LinkedList<Achievement2>();
            awardsChanged = false;
            // Enthus counts every finished round; Explorer counts only when the round's settings
            // report changes.
            award(Achievement2.Enthus);
            if (roundState.settings.hasChanges()) {
                award(Achievement2.Explorer);
            }
            boolean allSmart = true;
            Player2[] players = roundState.players;
            // Seat 0 is skipped. allSmart stays true only if every other seat up to ITEM_COUNT - 1
            // is SMART.
            for (int i = 1; i < GameConstants.ITEM_COUNT; i++) {
                PlayerType playerType = players[i].getType();
                if (playerType != PlayerType.SMART) {
                    allSmart = false;
                }
                if (playerType.isComputer()) {
                    // A computer seat sets the bit for its type's ordinal. The returned overall
                    // count goes through the same thresholds as award.
                    int overallCount = achievements.setBit(Achievement2.UsedCompSkills, playerType.ordinal(), Achievement2.Experim);
                    awardIfReached(overallCount, Achievement2.Experim);
                }
            }
            // Seat 0 winning earns Expert, plus Triumph against all-SMART opponents. Otherwise
            // seat 0 being endIndex earns Negativist.
            if (roundState.winnerIndex == 0) {
                award(Achievement2.Expert);
                if (allSmart) {
                    award(Achievement2.Triumph);
                }
            } else if (roundState.endIndex == 0) {
                award(Achievement2.Negativist);
            }
            if (awardsChanged) {
                achievements.save();
                Collections.sort(primaryAwards, descendingOrder);
                Collections.sort(secondaryAwards, descendingOrder);
            }
            // Secondary-only results never get a banner, only the list overlay.
            showPrimary = !primaryAwards.isEmpty();
        }
    }

    /**
     * Increments the stored counter and classifies the returned count.
     */
    private void award(Achievement2 achievement) {
        awardIfReached(achievements.increment(achievement), achievement);
    }

    /**
     * Example: a returned count of 1 only marks a change, 2 queues a secondary award, and 5 queues
     * a primary one. Zero or less leaves everything as it was.
     */
    private void awardIfReached(int overallCount, Achievement2 achievement) {
        if (overallCount > 0) {
            awardsChanged = true;
            if (overallCount >= 3) {
                primaryAwards.add(achievement);
            } else if (overallCount >= 2) {
                secondaryAwards.add(achievement);
            }
        }
    }

    /**
     * Higher ordinal first. Enum ordinals are small and non-negative, so the subtraction cannot
     * overflow.
     */
    private static final Comparator<Achievement2> descendingOrder = new Comparator<Achievement2>() {
        public int compare(Achievement2 lhs, Achievement2 rhs) {
            return rhs.ordinal() - lhs.ordinal();
        }
    };

    @Override
    public void saveState(Map<String, Serializable> store) {
        // Nothing is stored while undo is allowed
        if (undoAllowed) {
        } else {
            // Lists are stored as arrays under fixed keys, and readAwards turns them back into
            // LinkedLists.
            store.put("SGA.SA", showPrimary);
            putAwards(store, "SGA.NA", primaryAwards);
            putAwards(store, "SGA.UA", secondaryAwards);
        }
    }

    private static void putAwards(Map<String, Serializable> store, String key, List<Achievement2> list) {
        store.put(key, list.toArray(new Achievement2[list.size()]));
    }

    @Override
    public void restoreState(Map<String, Serializable> store) {
        if (undoAllowed) {
        } else {
            // A missing flag defaults to true, so a restored state with primary awards still gets
            // its banner.
            showPrimary = SavedGameStore.getBoolean(store, "SGA.SA", true);
            primaryAwards = readAwards(store, "SGA.NA");
            secondaryAwards = readAwards(store, "SGA.UA");
        }
    }

    /**
     * Returns a new mutable LinkedList holding the stored array's elements in order.
     */
    private static LinkedList<Achievement2> readAwards(Map<String, Serializable> store, String key) {
        LinkedList<Achievement2> list = new LinkedList<Achievement2>();
        Achievement2[] array = (Achievement2[]) store.get(key);
        list.addAll(Arrays.asList(array));
        return list;
    }
}
