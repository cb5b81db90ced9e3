/*
 * Decides, when a deal ends, which single achievement the human seat earned, records it and shows
 * it before play moves on. resetTrick must run first: it evaluates the finished deal, bumps the
 * manager's count and stores the result in pendingAchievement. playTrick then shows that
 * achievement as a banner and waits, or as a toast, and then may start a rotate animation.
 * saveState and restoreState carry pendingAchievement, so a banner still due survives a restore.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.perform.AchievementManager;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.Map;

/*
 *	AchievementPhase.java
 *
 *	Displays achievements earned in the finished deal.
 */
public final class AchievementPhase extends BasePlayer {

	private int animSpeed;
	private boolean showBanner;
	private int achievementDelay;

	private AchievementManager achievements;
	/**
	 * Together with sandbox, this turns off achievement evaluation entirely in resetTrick.
	 */
	private boolean undoAllowed;
	/**
	 * When set, the Generous achievement cannot be earned.
	 */
	private boolean tournamentMode;
	private boolean sandbox;

	//
	//	Achievement to display next
	//
	private AchievementManager.Achievement2 pendingAchievement;



	public AchievementPhase(GameActivity activity, GameController controller, GameState roundState, TableRenderer renderer) {
		super(activity, controller, roundState, renderer);
		FhpApp appWrapper = (FhpApp) activity.getApplication();
		achievements = appWrapper.achievements;
		sandbox = roundState.isSandbox();
		Tweaks opt = roundState.settings;
		undoAllowed = opt.isUndoAllowed();
		tournamentMode = opt.optionSlide.isEnabled();
	}

	@Override
	public final void applySettings(AppSettings opt) {
		// The banner is never shown when sandbox is set.
		showBanner = !sandbox && opt.awardsSetting.isEnabled();
		animSpeed = opt.getAnimationSpeed();
		// The banner stays up for 5 seconds scaled by the pause factor, e.g. a factor of 1.5 gives
		// 7500 ms.
		achievementDelay = Math.round(5000*opt.getPauseFactor());
	}

	@Override
	public final boolean playTrick() {
		boolean blocking = false;

		if (showBanner && pendingAchievement != null) {
			// A null result means a toast was shown instead, so there is no view to wait on.
			ViewGroup viewGroup = createBanner(activity, achievements, pendingAchievement);
			if (viewGroup != null) {				//	null when the achievement was shown as a toast
				viewGroup.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent e) {
						gameControl.requestRedraw();				//	a tap resumes game flow
						return true;
					}
				});
				activity.addExtraViewOnUiThread(viewGroup);
				// The result becomes this method's return value, and when it is true the rotate
				// animation below is skipped.
				blocking = gameControl.waitForFlags(achievementDelay);			//	delay for achievement viewing
				activity.removeExtraViewOnUiThread();
			}
		}
		if (!blocking)
			if (animSpeed != AppSettings.Density.NONE) {
				// The animation only runs when no winner has been set, moving cards from the
				// bidder's seat to the seat after it.
				if (roundState.winnerIndex < 0) {
					trickView.detailMode = TableRenderer.DetailMode.HANDS;
					int leadSeat = roundState.bidderIndex;
					int dummySeat = GameState.nextSeat(leadSeat);		//next seat after bidder
					Player2 cardSource = roundState.players[leadSeat];
					Player2 dummyPlayer = roundState.players[dummySeat];
					blocking = trickView.animator.animateRotate(cardSource, dummyPlayer, animSpeed);
				}
			}
		return blocking;
	}

	//
	//	Creates an achievement popup for the given achievement. If the achievement has no description or the
	//	manager does not report it as complete, its description is shown as a toast instead and NULL is returned.
	//
	protected static ViewGroup createBanner(GameActivity activity, AchievementManager mgr, AchievementManager.Achievement2 achievement) {
		ViewGroup viewGroup = null;			//function result

		int detailId = achievement.descriptionId;
		// A missing description id or an incomplete achievement falls back to a toast of the
		// manager's description.
		if (detailId == 0 || !mgr.isComplete(achievement))
			CustomToast.showToast(activity, mgr.getDescription(achievement), 1);
		else {
			viewGroup = (ViewGroup) activity.inflateView(R.layout.achievement_overlay);

			int color, titleId;
			// Repeatable achievements are styled as a bronze medal; all others as a gold trophy.
			if (achievement.isRepeatable()) {
				color = R.color.default_medal_bronze;
				titleId = R.string.achievement_medal;
			}
			else {
				color = R.color.default_medal_gold;
				titleId = R.string.achievement_trophy;
			}
			Resources r = activity.getResources();

			int strokeColor = CompatUtils.getColorCompat(r, color);
			// The fill is the stroke colour darkened by 0.3 and given alpha 238 out of 255, so the
			// table shows faintly through it.
			int fillColor = GraphicsUtils.darkenColor(strokeColor, 0.3f);
			fillColor = GraphicsUtils.withAlpha(fillColor, 238);
			int strokeWeight = (int) r.getDimension(R.dimen.chip_stroke);
			GradientDrawable popupBack = new GradientDrawable();
			popupBack.setStroke(strokeWeight, strokeColor);
			popupBack.setColor(fillColor);
			GraphicsUtils.setViewBackground(viewGroup, popupBack);

			TextView tv = (TextView) viewGroup.findViewById(R.id.title);
			tv.setBackgroundColor(strokeColor);
			tv.setText(titleId);
			tv = (TextView) viewGroup.findViewById(R.id.achievement_body);
			tv.setText(detailId);
			tv = (TextView) viewGroup.findViewById(R.id.subtitle);
			// The achievement name is upper-cased with the device locale.
			String s = r.getString(achievement.nameId).toUpperCase(r.getConfiguration().locale);
			tv.setText(s);
		}

		return viewGroup;
	}

	//	Determines which achievement, if any, the finished deal earned.
	@Override
	public final void resetTrick() {
		pendingAchievement = null;			//set up for a new achievement popup

		// Nothing is evaluated when sandbox or undoAllowed is set.
		if (!sandbox)
		if (!undoAllowed) {
		// Only seat 0 can earn most achievements; any other seat can only earn Frust, and only
		// when the deal failed.
		int winSeat = roundState.currentIndex;
		Bid bid = roundState.currentBid;
		GameState.Outcome status = roundState.outcome;
		Bid.BidKind kind = bid.getKind();
		AchievementManager.Achievement2 goal = null;

			if (winSeat == 0) {
				if (kind == null) {

					if (status == GameState.Outcome.SLAM)
						goal = AchievementManager.Achievement2.Slammer;
					else {
						// Perfect needs a bid level below 10 taken exactly. Otherwise Generous
						// needs at most half the level, rounded down: for level 8 the limit is 4,
						// so taking 4 tricks qualifies.
						int targetTricks = bid.level;
						int taken = roundState.players[0].getPlayerScore().takenTricks;
						if (targetTricks < 10 && taken == targetTricks)
							goal = AchievementManager.Achievement2.Perfect;
						else
							if (!tournamentMode && taken <= targetTricks >> 1)
								goal = AchievementManager.Achievement2.Generous;
					}
				}
				else if (kind.isMisereKind()) {
					// In a misere contract, success gives NilMast for the open variant and Miser
					// otherwise; failure gives Trickst once seat 0 has taken 3 or more tricks.
					if (status == GameState.Outcome.SUCCESS) {
						if (kind == Bid.BidKind.MISERE_OPEN)
							goal = AchievementManager.Achievement2.NilMast;
						else
							goal = AchievementManager.Achievement2.Miser;
					}
					else if (status == GameState.Outcome.FAIL)
						if (roundState.players[0].getPlayerScore().takenTricks >= 3)
							goal = AchievementManager.Achievement2.Trickst;
				}

			}
			else if (winSeat >= 0 && status == GameState.Outcome.FAIL)
				goal = AchievementManager.Achievement2.Frust;		//	frustrated player

			if (goal != null) {
				int newTotal = achievements.increment(goal);
				// Only a positive new total is saved, and the banner is queued only from the
				// second time onwards.
				if (newTotal > 0) {
					achievements.save();

					if (newTotal >= 2)
						pendingAchievement = goal;
				}
			}
		}
	}

	//	Game state persistence
	@Override
	public final void saveState(Map<String, Serializable> bundle) {

		// The key is written only when an achievement is pending, so restoreState reads null
		// otherwise.
		if (pendingAchievement != null)
			bundle.put("SG6.NW", pendingAchievement);
	}

	@Override
	public final void restoreState(Map<String, Serializable> bundle) {

		pendingAchievement = (AchievementManager.Achievement2) bundle.get("SG6.NW");
	}

}
