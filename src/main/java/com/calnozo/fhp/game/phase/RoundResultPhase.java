/*
 * Ends a round by revealing every hand, showing the outcome message and a toast for a winning or
 * failing player, playing a sound and waiting. resetTrick settles the declarer's score, decides a
 * winner, an end or a failure notice, resets all hands and appends a RoundSummary. failedIndex is
 * set by resetTrick and read by playTrick to pick the failure toast. restoreState redraws the
 * table with either capture piles or the trick strip, depending on the auto-collect setting read
 * at construction.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.Bid.BidKind;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.flow.GameState.Outcome;
import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerScore;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.menu.RoundSummary;

import java.io.Serializable;
import java.util.Map;

/**
 * 한 라운드가 끝난 뒤 결과 메시지를 보여주고 점수를 정산하는 실행 단계이다.
 */
public final class RoundResultPhase extends BasePlayer {
	// ---------------------------------------------------
	// instance fields
	private int failedIndex = -1;
    /**
     * Message bar added to the activity for the current result; null when the outcome has no text.
     */
    private ViewGroup messageView;
	/**
	 * Auto-collect setting, read once in the constructor; it chooses what restoreState draws.
	 */
	private boolean resumeOnLoad;
	private int resultDelayMs;
	
	// ---------------------------------------------------
	// constructors
    public RoundResultPhase(
    		GameActivity activity,
    		GameController controller,
    		GameState roundState,
    		TableRenderer renderer) {
        super(activity, controller, roundState, renderer);
        this.resumeOnLoad = roundState.settings.isAutoCollect();
    }

    // ---------------------------------------------------
	// overriding Phase methods
	@Override
	public final void applySettings(AppSettings settings) {
		// A page speed of 0.5 gives a limit of 2500. This is the wait passed to waitForFlags while
		// the result is shown.
		resultDelayMs = Math.round(settings.getPauseFactor() * 5000);
	}
    
    @Override
    public final boolean playTrick() {
		roundState.kittyHand.setVisible(true);
		for (Player2 hand: roundState.players) {
			hand.setVisible(true);
		}
		roundState.unsaved = true;
    	trickView.showCapturePiles = false;
    	trickView.detailMode = TableRenderer.Mode.RESULT;
		SoundEffect sound = null;
		messageView = null;
		
		Outcome outcome = roundState.outcome;
		int messageRes = outcome.textResId;
		final Resources res = activity.getResources();

		trickView.showOnLockScreen();
		// An outcome whose text id is 0 shows no message bar, and then only a toast's fallback
		// sound can play.
		if (messageRes != 0) {
	    	messageView = (ViewGroup) activity.inflateView(R.layout.gc_text_bar);
    	    MarginLayoutParams params = (MarginLayoutParams) messageView.getLayoutParams();
    	    params.topMargin = trickView.bidY;
    	    TextView textView = (TextView) messageView.findViewById(R.id.message);
			final boolean isLandscape = activity.isLandscape;
			// In portrait, newlines in the formatted message become spaces. In landscape, only
			// SKIP is formatted with skipCount, and other outcomes show the raw resource text.
			if (!isLandscape || (outcome == Outcome.SKIP)) {
				String message = res.getString(messageRes, roundState.skipCount);
				textView.setText(isLandscape ? message : message.replace('\n', ' '));
			} else {
				textView.setText(messageRes);
			}
	    	textView.setTextColor(outcome.color);
	    	sound = outcome.sound;
    	    // Touches on the bar are consumed and only ask for a redraw, so they never reach the
    	    // table below.
    	    messageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					gameControl.requestRedraw();
					return true;
				}
    	    });
	    	activity.addExtraViewOnUiThread(messageView);
		}
	    
	    // 승리했거나 실패한 플레이어가 있으면 별도 메시지를 토스트로 표시해준다.
		int playerIndex = roundState.winnerIndex;
	    // A winner takes priority over a failed player, and the toast's sound is used only when
	    // the outcome has none.
	    if (playerIndex >= 0) {
	    	Player2 hand = roundState.players[playerIndex];
	    	CharSequence message;
	    	if (hand instanceof HumanPlayer) {
	    		message = res.getText(R.string.result_msg_1part_user_complete);
	    	} else {
	    		message = res.getString(R.string.result_msg_1part_ai_complete,
	    				hand.getDisplayName(res).toUpperCase(res.getConfiguration().locale));
	    	}
	    	CustomToast.showToast(activity, message, Toast.LENGTH_LONG);
	    	if (sound == null) {
	    		sound = Outcome.SUCCESS.sound;
	    	}
	    } else if (failedIndex >= 0) {
	    	Player2 hand = roundState.players[failedIndex];
	    	CharSequence message;
	    	if (hand instanceof HumanPlayer) {
	    		message = res.getText(R.string.result_msg_1part_user_fail);
	    	} else {
	    		message = res.getString(R.string.result_msg_1part_ai_fail,
	    				hand.getDisplayName(res));
	    	}
	    	CustomToast.showToast(activity, message, Toast.LENGTH_SHORT);
	    	if (sound == null) {
	    		sound = Outcome.FAIL.sound;
	    	}
	    }
    	trickView.drawNameLabels();
    	trickView.redraw();
	    
    	if (sound != null) {
    		gameControl.playEffect(sound);
    	}
	    
	    // Waits up to resultDelayMs. The bar is removed whether or not the wait was cancelled, and
	    // the cancel result is returned.
	    boolean cancelled = gameControl.waitForFlags(resultDelayMs);
	    activity.removeExtraViewOnUiThread();
	    trickView.hideOnLockScreen();
	    return cancelled;
    }

    @Override
    public final void resetTrick() {
    	failedIndex = -1;

    	Bid bid = roundState.currentBid;
    	// A passed round changes no score or hand and leaves failedIndex at -1.
    	if (bid.getKind() == BidKind.PASS) {
    		return;
    	}
    	
    	Player2[] players = roundState.players;
    	int startSeat = roundState.currentIndex;
		// With no declarer (currentIndex -1), seat 0 is used only as the start of the reset loop,
		// and no score is settled.
		int seat = Math.max(startSeat, 0);
    	Player2 hand = players[seat];
		
		hand.reset();
		
		PlayerScore playerScore = hand.getPlayerScore();
		if ((roundState.winnerIndex < 0) && (startSeat >= 0)) {
			Outcome outcome = roundState.evaluateResult();
			int score;
			// A slam scores a fixed 250. Otherwise the bid's score is gained on success and lost
			// on any other outcome, so a bid worth 100 that fails gives -100.
			if (outcome == Outcome.SLAM) {
				score = 250; 
			} else {
				score = roundState.bidRules.scoreFor(bid);
				if (outcome != Outcome.SUCCESS) {
					score = -score;
				}
			}
			int currentPoints = playerScore.addPoints(score);
			// A gain reaching highScore makes the declarer the winner. A total at or below
			// lowScore ends the game through pickWinner. Otherwise the failure toast is shown only
			// when removeIndex on the alert queue returns true.
			if ((score > 0) && (currentPoints >= roundState.highScore)) {
				roundState.winnerIndex = startSeat;
			} else if (currentPoints <= roundState.lowScore) {
				roundState.endIndex = startSeat;
				roundState.pickWinner(startSeat);
			} else if ((currentPoints < roundState.highScore) && roundState.alertQueue.removeIndex(seat)) {    		
				failedIndex = startSeat;
			}
		}

		// 나머지 플레이어들도 한 바퀴 돌며 초기화한다.
		int next = seat;
		// Walks the seats from the declarer's seat until it comes back, so every other player is
		// reset once.
		while (true) {
			next = GameState.nextSeat(next);
			if (next == seat) break;
			players[next].reset();
		}

		int[] points = new int[GameConstants.PLAYER_COUNT];
		int[] trickCounts = new int[GameConstants.PLAYER_COUNT];
		// Trick counts and collected points for every seat are captured into the round summary.
		for (int index = 0; index < GameConstants.PLAYER_COUNT; index++) {
			Player2 player = roundState.players[index];
			trickCounts[index] = player.getTakenTricks();
			points[index] = player.getPlayerScore().collectedPoints;
		}
    	roundState.tallies.add(new RoundSummary(
    			roundState.dealCount, roundState.currentBid, roundState.currentIndex, trickCounts, points));
    }
    
    @Override
    public final void restoreState(Map<String, Serializable> savedState) {
    	super.restoreState(savedState);
    	
    	failedIndex = -1;

    	trickView.drawTrickBoxes();
    	// With auto-collect on, the suit legend and capture piles are drawn, and otherwise the
    	// trick strip is drawn with -1.
    	if (resumeOnLoad) {
        	trickView.drawSuitLegend();
	    	trickView.drawCapturePiles();
    		trickView.showCapturePiles = true;
    	} else {
        	trickView.drawTrickStrip(-1);
    	}
    }
}
