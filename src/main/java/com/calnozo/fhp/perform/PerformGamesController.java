package com.calnozo.fhp.perform;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.games.PlayGamesHelper;

/**
 * Runs the Play Games dialogs of PerformActivity (leaderboards on the Scores tab, achievements
 * otherwise). The buttons carry their job in the tag: {level index, entry} to submit a score, the
 * AchievementManager to submit unlocks, an Integer level (-1 = achievements) to reset or show, and
 * none to show all leaderboards.
 */
public class PerformGamesController {
    public Dialog dialog = null;
    public Activity activity;
    public PlayGamesHelper gamesHelper;
    private final PerformActivity screen;
    private View pendingButton = null;    // an action waiting for the sign-in

    public PerformGamesController(FhpApp app, PerformActivity activity) {
        this.activity = activity;
        this.screen = activity;
        this.gamesHelper = new PlayGamesHelper();
    }

    public final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            if (dialog != null)
                dialog.dismiss();
            dialog = null;
            if (gamesHelper.signInClient == null) {
                pendingButton = button;
                screen.setGamesButtonEnabled(true);
            } else
                runAction(button);
        }
    };

    public final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dlg) {
            dialog = null;
            screen.setGamesButtonEnabled(true);
        }
    };

    public final void styleDialog(Dialog dlg) {
        dlg.getWindow().setBackgroundDrawableResource(R.drawable.notab_frm_bkgr);
    }

    /** Runs the action that waited for the sign-in, if any. */
    public final void resumePendingAction() {
        View button = pendingButton;
        pendingButton = null;
        if (button != null && gamesHelper.signInClient != null)
            runAction(button);
    }

    private void runAction(View button) {
        Object tag = button.getTag();
        if (tag instanceof Object[]) {
            int index = (Integer) ((Object[]) tag)[0];
            PlayerInfo entry = (PlayerInfo) ((Object[]) tag)[1];
            screen.progressBar.setVisibility(View.VISIBLE);
            screen.playerSpinner.setEnabled(false);
            boolean done = gamesHelper.submitScore(screen.getPlayerName(index), entry.getScore());
            screen.onScoreSubmitted(index, done ? entry : null, false);
            screen.setGamesButtonEnabled(true);
        } else if (tag instanceof AchievementManager) {
            screen.progressBar.setVisibility(View.VISIBLE);
            screen.onAchievementsSubmitted(gamesHelper.submitAchievements(tag));
        } else {
            if (button.getId() == R.id.btnDlgReset)
                gamesHelper.reset((Integer) tag);
            else
                gamesHelper.show((Integer) tag);
            screen.setGamesButtonEnabled(true);
        }
    }
}
