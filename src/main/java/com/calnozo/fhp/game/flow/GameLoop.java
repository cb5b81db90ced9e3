/*
 * Game thread body: runs the deal phases in order, advancing the deal count and rotating the
 * bidder after each full deal. It stops when a winner exists or a phase reports an abort. It then
 * stops sound. On game over it deletes the save, may award a winner bonus and builds a PlayerInfo;
 * after an abort it saves if a save request is still pending. Finally it posts ChartLauncher to
 * the UI thread.
 */
package com.calnozo.fhp.game.flow;

import android.content.res.Resources;
import android.widget.Toast;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.menu.RoundSummary;
import com.calnozo.fhp.perform.PlayerInfo;
import com.calnozo.fhp.saved.SavedGameStore;

import java.util.Arrays;

public final class GameLoop implements Runnable {

    private GameController controller;

    public GameLoop(GameController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // game cycle
        boolean gameOver = false;
        // The last phase is reserved for game over, so regular deals run phases 0 to lastPhase - 1.
        int lastPhase = PhaseType.values().length - 1;
        GameController ctrl = this.controller;
        ctrl.maybeShowAd();
        
        // Only the first deal starts at the restored phase; later deals start at phase 0.
        cycle: for (int firstPhase = ctrl.state.phase; true; firstPhase = 0) {
            Flags.isHidden();
            // The winner check comes before each deal, so a restored finished game goes straight
            // to the last phase.
            gameOver = ctrl.state.winnerIndex >= 0;
            if (gameOver) {
                ctrl.switchPhase(lastPhase);
                break cycle;
            }
            for (int i = firstPhase; i < lastPhase; i++) {
                if (ctrl.switchPhase(i)) {
                    break cycle;
                }
            }
            ctrl.state.dealCount++;
            // The bidder index wraps modulo ITEM_COUNT, e.g. the last seat passes the bid to seat
            // 0.
            ctrl.state.bidderIndex = (ctrl.state.bidderIndex + 1) % GameConstants.ITEM_COUNT;
            ctrl.renderer.updateInfoText();
            ctrl.maybeShowAd();
        }
        
        PlayerInfo info = null;
        ctrl.player.stop();
        ctrl.effectPlayer.shutdown();
        Flags.isLocked();
        
        // A PlayerInfo is built only for finished non-sandbox games with undo off; otherwise info
        // stays null and ChartLauncher just closes the activity.
        if (gameOver) {
            SavedGameStore.deleteGameChecked(ctrl.activity, ctrl.state.saveSlot);
            if (!ctrl.state.isSandbox() && !ctrl.state.settings.isUndoAllowed()) {
                Resources resources = ctrl.activity.getResources();
                if (!ctrl.state.settings.noBonusSetting.getBooleanValue()) {
                    GameState state = ctrl.state;
                    int bonus;
                    if (state.winnerIndex < 0) {
                        bonus = 0;
                    } else {
                        // record the winner's bonus as an extra round in the score chart
                        int[] bonusScores = new int[GameConstants.ITEM_COUNT];
                        int[] baseScores = new int[GameConstants.ITEM_COUNT];
                        Arrays.fill(baseScores, 0);
                        Arrays.fill(bonusScores, 0);
                        // The winner gets a fixed 250 points, recorded as an extra round whose
                        // other entries are 0 so the chart shows the bonus.
                        bonusScores[state.winnerIndex] = 250;
                        state.tallies.add(new RoundSummary(-100, 250, state.winnerIndex, baseScores, bonusScores));
                        bonus = 250;
                    }
                    if (bonus > 0) {
                        int winner = ctrl.state.winnerIndex;
                        Player2 player = ctrl.state.players[winner];
                        // The bonus also goes into the live score, so the scores copied below
                        // include it.
                        player.getPlayerScore().addPoints(bonus);
                        String text = player instanceof HumanPlayer ?
                                resources.getString(R.string.player_winner, bonus) :
                                resources.getString(R.string.bot_winner,
                                        player.getDisplayName(resources), bonus);
                        CustomToast.showToast(ctrl.activity, text, Toast.LENGTH_SHORT);
                    }
                }
                GameState state = ctrl.state;
                info = new PlayerInfo();
                info.startTime = state.matchTime;
                info.endTime = System.currentTimeMillis();
                info.winnerText = state.settings.describeChanges(resources).toString();
                info.dealCount = state.dealCount;
                info.winnerId = state.winnerIndex;
                info.exitIndex = state.endIndex;
                info.scoreCards = state.tallies.toArray(new RoundSummary[state.tallies.size()]);
                String[] names = new String[GameConstants.ITEM_COUNT];
                for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
                    names[i] = state.players[i].getPlayerScore().name;
                }
                info.playerNames = names;
                PlayerType[] types = new PlayerType[GameConstants.ITEM_COUNT];
                for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
                    types[i] = state.players[i].getType();
                }
                info.playerTypes = types;
                int[] points = new int[GameConstants.ITEM_COUNT];
                for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
                    points[i] = state.players[i].getPlayerScore().getScore();
                }
                info.scores = points;
            }
        } else if (ctrl.hasFlag(2048)) {
            ctrl.saveGame();
        }
        // ChartLauncher is an inner class, so it is created through the controller instance.
        ctrl.activity.runOnUiThread(ctrl.new ChartLauncher(info));
    }
}
