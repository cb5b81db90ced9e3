/*
 * Runs the bidding round: each seat still bidding is asked for a bid in turn until the result is
 * settled, then the outcome is written into the shared GameState. When a human has not answered
 * yet, playTrick returns true with turnIndex, currentBid, currentIndex and passBlocked kept, so a
 * later call picks up at the same seat. Once bidding ends it clears every seat's last bid, copies
 * the rank lists and tells every player the final bid. resetTrick clears passBlocked before a new
 * round; saveState and restoreState persist it.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.perform.AchievementManager;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.Map;

/*
 *	BidPhase.java
 *
 *	Controls bid state and game flow. Exits when number of non-passing bids received is sufficient to
 *	determine a winner.
 */
public final class BidPhase extends BasePlayer {

	private int bidDelayMs;				//ms pause after each bid is posted
	private int bidStyle;
	private int allPassMode;
	private boolean showAllHands = false;
	private boolean skipMissing;
	private boolean undoAllowed;
	private boolean passBlocked;		//set once the current high bidder has bid again

	private boolean showBidText;
	private AchievementManager achievements;


	public BidPhase(GameActivity activity, GameController controller, GameState roundState, TableRenderer renderer) {
		super(activity, controller, roundState, renderer);
		Tweaks opt = roundState.settings;
		bidStyle = opt.getOwnerLevelValue();
		allPassMode = opt.getAiLevelValue();
		// Lets the other seats' hands be shown overlapped during bidding.
		showAllHands = opt.isClearAllowed();
		// When set, bidding stops as soon as one full round has been completed.
		skipMissing = opt.optionRedeal.isEnabled();
		undoAllowed = opt.isUndoAllowed();
		FhpApp appWrapper = (FhpApp) activity.getApplication();
		achievements = appWrapper.achievements;
	}

	//
	//	Configure based on current settings.
	//
	@Override
	public final void applySettings(AppSettings opt) {
		bidDelayMs = Math.round(1000*opt.getPauseFactor());						//	pause in ms of bid post
		// Bid tones are only played when the bid text setting is on and the sound volume is above
		// zero.
		showBidText = opt.bidTextSetting.isEnabled() && opt.getSoundVolume() > 0;		//	text below hand showing latest bids
	}

	//	Administer bidding phase of game.
	@Override
	public final boolean playTrick() {
		Player2[] seats = roundState.players;
		Bid seenBid = roundState.currentBid;
		int winSeat = roundState.currentIndex;

		int turnSeat = roundState.turnIndex;
		int dealSeat = roundState.bidderIndex;
		int firstSeat = GameState.nextSeat(dealSeat);

		int seat = 0;
		int biddingDone;

		// Walks every seat once, starting and ending at seat 0: the human hand is made visible,
		// and other hands are overlapped only when showAllHands is set.
		do {
			Player2 player = seats[seat];
			if (seat == 0)
				player.setVisible(true);
			else if (showAllHands)
				player.setOverlapped(true);
			if (seat != turnSeat)
				trickView.updateSeatBadge(seat);
			seat = GameState.nextSeat(seat);
		} while (seat != 0);
		trickView.highlightSelected = false;
		trickView.redraw();
		Resources r = activity.getResources();
		trickView.drawNameLabels();

		for (biddingDone = 0; ; ) {
			if (turnSeat == winSeat) {
				// Reaching the high bidder again ends bidding once they have re-bid, or always in
				// the slow bidding style.
				if (passBlocked || (bidStyle == Tweaks.SpeedOption.SPEED_SLOW)) break;
			}
			if (skipMissing && roundState.trickCount > 0) break;

			Player2 player = seats[turnSeat];
			Bid lastBid = player.getLastBid();
			// Seats that already passed are skipped without being asked again.
			if (lastBid != null && lastBid.isPassing())
				;
			else {
				//	Need a bid response from 'player'.

				trickView.markerIndex = turnSeat;
				trickView.showBadges = false;
				trickView.redraw();

				Bid newBid = player.refreshLastBid();
				// Returning here leaves turnIndex unchanged, so the same seat is asked again on
				// the next call.
				if (newBid == null)
					return true;				//	awaiting input
				roundState.unsaved = true;

				trickView.markerIndex = -1;
				trickView.updateSeatBadge(turnSeat);

				if (newBid.isPassing()) {
					// A pass ends bidding when it comes from the high bidder, or from the dealer
					// while no bid has been made, since the dealer is the last seat to bid.
					if (turnSeat == winSeat || (turnSeat == dealSeat && seenBid == null))
						biddingDone = 1;
				}
				else {
					int firstBid;								//	1 when this is the first bid of the round
					if (turnSeat == winSeat) {			//	high bidder bids again: clear the other seats' bids
						// Visits every other seat in order, stopping when the scan wraps back to
						// the bidder.
						for (int scanSeat = turnSeat; (scanSeat = GameState.nextSeat(scanSeat)) != turnSeat; ) {
							seats[scanSeat].clearLastBid();
							trickView.updateSeatBadge(scanSeat);
						}
						passBlocked = true;
						firstBid = 0;
					}
					else {
						firstBid = seenBid == null ? 1 : 0;
						passBlocked = false;
					}

					Suit s = newBid.getSuit();
					if (s != Suit.NOSUIT)
						player.setSuitLevel(s.ordinal(), Player2.Level.BID);

					seenBid = roundState.currentBid = newBid;
					winSeat = roundState.currentIndex = turnSeat;
					roundState.unsaved = true;

					trickView.drawNameLabels();

					// A first bid by the dealer settles the round at once, because every other
					// seat has already passed.
					if (firstBid != 0)								//	first bid of the round made by the dealer
						if (turnSeat == dealSeat)
							biddingDone = 1;
				}

				trickView.showBadges = true;
				trickView.redraw();

				gameControl.setFlags(131072);
				if (showBidText) {
					int[] icons = newBid.getIconIds(r, turnSeat == winSeat);
					gameControl.playTones(icons);
				}
				gameControl.waitForFlags(bidDelayMs);
				if (biddingDone != 0) {
					if (gameControl.checkAbort())
						return true;
					break;							//there are no more bids to make
				}
			}

			turnSeat = GameState.nextSeat(turnSeat);
			turnSeat = roundState.turnIndex = turnSeat;
			if (turnSeat == firstSeat)			//	count completed rounds of bidding
				roundState.trickCount++;
			if (gameControl.checkAbort())
				return true;
		}

		// With no bid, the all-pass mode picks the contract; in the default mode the deal is
		// counted as skipped and the bid stays a plain pass. An automatic winner always gives a
		// plain pass.
		if (seenBid == null) {
			Bid.BidKind kind = Bid.BidKind.PASS;
			if (!roundState.hasAutoWinner()) {
				switch (allPassMode) {
					default:
						++roundState.skipCount;
						break;
					case Tweaks.ModeOption.MODE_ONE:
						kind = Bid.BidKind.ALLPASS_POS;
						break;
					case Tweaks.ModeOption.MODE_TWO:
						kind = Bid.BidKind.ALLPASS_NEG;
						break;
				}
			}

			seenBid = roundState.currentBid = new Bid(kind);
			// currentIndex of -1 marks a deal with no declarer.
			winSeat = roundState.currentIndex = -1;
		}
		else
			roundState.skipCount = 0;

		for (int i = 0 ; i < GameConstants.PLAYER_COUNT; ++i) {
			Player2 player = seats[i];
			player.clearLastBid();
			trickView.updateSeatBadge(i);
		}

		roundState.turnIndex = -1;

		roundState.bidFlagged = true;

		// Each suit's rank list in the round state is refilled from rankListFor, and left empty
		// when that returns null.
		for (Suit s : Suit.values()) {
			RankList rl = roundState.rankLists[s.ordinal()];
			rl.clear();
			RankList src = roundState.rankListFor(s);
			if (src != null)
				rl.ranks.addAll(src.ranks);
		}

		roundState.unsaved = true;
		trickView.refreshState();

		for (Player2 player : seats) {		//	feedback seenBid to all participants
			player.onBid(seenBid);
		}
		trickView.redraw();

		// A human winning the bid with undo off earns Commander; the count is saved when positive
		// and the toast only appears from the second time onwards.
		if (roundState.currentIndex >= 0 && !undoAllowed)
			if (seats[roundState.currentIndex] instanceof HumanPlayer) {
				AchievementManager.Achievement2 achv = AchievementManager.Achievement2.Commander;
				int commanderCount = achievements.increment(achv);
				if (commanderCount > 0)
					achievements.save();
				if (commanderCount > 1) {
					CustomToast.showToast(activity, achievements.getDescription(achv), 1);
					return gameControl.waitForFlags(100);				//short pause after the toast
				}
			}

		return false;
	}

	@Override
	public final void resetTrick() {
		passBlocked = false;
	}

	//	Game state persistence
	@Override
	public final void saveState(Map<String, Serializable> bundle) {
		super.saveState(bundle);

		bundle.put("SG1.OO", passBlocked);
	}

	@Override
	public final void restoreState(Map<String, Serializable> bundle) {

		passBlocked = SavedGameStore.getBoolean(bundle, "SG1.OO", false);
	}

}
