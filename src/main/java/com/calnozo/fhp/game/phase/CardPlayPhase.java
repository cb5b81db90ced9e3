/*
 * Runs the phase in which the cards on the table are moved, optionally revealed with a flip
 * animation, and then taken into the bidding player's hand. playTrick is a resumable state
 * machine. The step field records how far it has got. A stage returns true when an animation or
 * wait is cut short, so the caller can invoke it again, and the method returns false once it is
 * done. applySettings supplies the delays, animation speed and hint flag that playTrick reads.
 * saveState and restoreState keep the step across saves, and resetTrick rewinds it.
 */
package com.calnozo.fhp.game.phase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.config.AppSettings.Density;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.Bid.BidKind;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.CardAnimation;
import com.calnozo.fhp.game.animation.CardAnimator;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.BaseHand;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class CardPlayPhase extends BasePlayer {

	/** Whether a sound hint rates the revealed cards. */
	private boolean hintEnabled;
	/** Whether the cards are always revealed and also added to the talon. */
	private final boolean keepHistory;
	/** Rank used when rating the revealed cards. */
	private final Rank levelRank;
	/** Delay after the cards have been revealed. */
	private int pickDelayMs;
	/** Default delay between the steps. */
	private int waitMs;

	/** Animation speed setting; Density.OFF disables the animations. */
	private int animSpeed;

	public CardPlayPhase(GameActivity activity,
			GameController controller, GameState roundState, TableRenderer renderer) {
		super(activity, controller, roundState, renderer);

		Tweaks settings = roundState.settings;
		// Fixed for the whole phase at construction, unlike the values set in applySettings, which
		// can change with the preferences.
		keepHistory = settings.optionSkip.isOn() || settings.isUndoAllowed();
		levelRank = settings.getRankSetting();
	}

	@Override
	public final void applySettings(AppSettings prefs) {
		super.applySettings(prefs);
		// A hint needs both the setting on and a nonzero volume, so with sound muted the cards are
		// never rated.
		hintEnabled = prefs.hintsSetting.isOn()
			&& (prefs.getSoundVolume() > 0);
		animSpeed = prefs.getAnimationSpeed();
		float timeMul = prefs.getPauseFactor();
		// The pause factor scales both delays; a factor of 1.5 gives 3000 ms after a reveal and
		// 750 ms between steps.
		pickDelayMs = Math.round(timeMul * 2000);
		waitMs = Math.round(timeMul * 500);
	}

	/**
	 * Progress of playTrick, one of the STEP_ constants; the stages compare it with < and <=, so
	 * each finished stage is skipped when playTrick is called again after returning true.
	 */
	private int step;

	@Override
	public final boolean playTrick() {
		Bid bid = roundState.currentBid;
		boolean isPassing = bid.isPassing();
		// A plain pass leaves nothing to take, so the phase ends at once without drawing.
		if (isPassing && (bid.getKind() == BidKind.PASS))
			return false;

		trickView.detailMode = TableRenderer.Mode.DETAIL;
		trickView.showInfo();

		Player2[] players = roundState.players;
		KittyHand kitty = roundState.kittyHand;
		int index = roundState.currentIndex;
		List<PlayingCard> packet = kitty.getCards();

		// Cleared on every call, so a tap skips animations only until playTrick returns and is
		// called again.
		interrupted = false;
		if (step <= STEP_START) {
			gameControl.playEffect(SoundEffect.Move);
			if ((animSpeed != Density.OFF) && !interrupted) {
				CardAnimator animator = cardView;
				HandLayout seat = animator.gameState.kittyHand.getSeat();

				Bitmap bitmap = animator.renderer.getKittyBitmap();
				float pickX, pickY;
				if (isPassing) {
					pickX = seat.baseX;
					pickY = seat.baseY;
				} else {
					PointF screenCenter = animator.renderer.getCenter();
					pickX = screenCenter.x;
					pickY = screenCenter.y;
				}

				// If the sprite animation is cut short, return true with step still at STEP_START
				// so the next call replays it.
				if (animator.animateSprite(
						CardAnimation.AnimationType.PLAIN, animSpeed,
						bitmap, null, bitmap.getWidth(), bitmap.getHeight(),
						seat.areaCenterX, seat.areaCenterY,
						pickX, pickY, seat.orientation, seat.orientation))
					return true;
			}
			roundState.unsaved = true;
			step = STEP_INTROANIM;
			if (!isPassing)
				trickView.detailMode = TableRenderer.Mode.SUMMARY;
			trickView.redraw();
			// Only a passing bid waits here; otherwise the reveal stage follows directly and
			// supplies its own wait.
			if (isPassing && gameControl.waitForFlags(waitMs))
				return true;
		}

		// reveal the cards
		int revealWaitMs = waitMs;
		if ((step < STEP_DEALTWO) && !isPassing) {
			// Cards are shown only when history is kept or the taker is human; a computer taker's
			// cards stay hidden unless already visible, and the shorter waitMs applies.
			if (keepHistory || (roundState.players[index] instanceof HumanPlayer)) {
				// flip animation of the hidden cards
				if (((animSpeed != Density.OFF) && !interrupted) && !kitty.isVisible()) {

					trickView.detailMode = TableRenderer.Mode.DETAIL;

					CardAnimator animator = cardView;
					final BaseHand fromHand = animator.gameState.kittyHand;
					final HandLayout toSeat = fromHand.getSeat();
					PointF tableCenter = animator.renderer.getCenter();
					float pickX, pickY;
					pickX = tableCenter.x;
					pickY = tableCenter.y;

					// Frame count grows with the table center's coordinates; e.g. center (540,
					// 960) and a duration of 40 give 24, made 25 by the next line, so no frame
					// lands on progress 0.5, where the eased swing is exactly π/2 and the card
					// would have zero width.
					int frameNum = (int) (Math.max(pickX, pickY) / animator.durations[animSpeed - 1]);
					// odd number of frames
					frameNum |= 1;

					List<PlayingCard> handCards = fromHand.getCards();
					int handSize = handCards.size();
					Bitmap[] faceBitmaps = new Bitmap[handSize];
					{
						int i = 0;
						for (PlayingCard card : handCards)
							faceBitmaps[i++] = animator.renderer.getCardBitmap(card);
					}
					Bitmap backBitmap = animator.renderer.cardBackBitmap;
					Matrix matrix = new Matrix();

					Interpolator interpolator = new AccelerateDecelerateInterpolator();
					Point size = animator.renderer.getCardSize();
					float width = size.x;
					float halfWidth = (width * 0.5f);
					float height = size.y;
					final float maxSkew = halfWidth * 0.25f;
					float[] srcPoly = {0, 0, width, 0, 0, height, width, height};
					float[] dstPoly = new float[8];
					float lastEased = 0;
					// Offsets the row from the table center by the layout origin less half the
					// seat area width; shiftY centers the cards vertically on that center.
					float shiftX = pickX + toSeat.getOrigin(handCards).x - (toSeat.areaWidth * 0.5f);
					float shiftY = pickY - (size.y * 0.5f);
					// Card spacing; this local shadows the step field inside this block only, so
					// the later assignment of STEP_DEALTWO still sets the field.
					float step = toSeat.maxStep;

					animator.host.setFlags(65536);
					// Local flag shadowing the field: only waitForFlags sets it, and it decides
					// whether the method returns true so the reveal is replayed.
					boolean interrupted = false;
					boolean noCanvas = false;
					// Runs frameNum + 1 iterations, with progress going from 0 to exactly 1.
					for (int i = 0, iTo = frameNum;; ++i) {
						if (i > iTo)
							break;

						final long frameStart = SystemClock.elapsedRealtime();
						float progress = ((float)i) / frameNum;
						float eased = interpolator.getInterpolation(progress);
						// Frames whose eased value did not change are not redrawn; this includes
						// the first frame, since the interpolation gives 0 at progress 0, matching
						// lastEased.
						if (eased != lastEased) {
							final Canvas canvas = animator.boardView.getIdleCanvas();
							if (canvas == null)
								noCanvas = true;
							else {
								// start drawing from the full board
								animator.renderer.drawAll(canvas);

								// the card turns around its vertical axis, with a slight skew
								final double swing = eased * Math.PI;
								// At swing 0 the card spans 0 to width; at π left and right trade
								// places, mirroring the image, and the skew peaks at an eighth of
								// the width when the card is edge-on.
								final float swingXPan = halfWidth * (float) Math.cos(swing);
								final float skew = maxSkew * (float) Math.sin(swing);
								final float left = halfWidth - swingXPan;
								final float right = swingXPan + halfWidth;
								final float lowEdge = height + skew;
								final float highEdge = height - skew;
								// Corners follow srcPoly order (top-left, top-right, bottom-left,
								// bottom-right); top-left is raised and top-right lowered by skew,
								// the bottom edge the reverse.
								dstPoly[0] = left;	dstPoly[1] = -skew;
								dstPoly[2] = right;	dstPoly[3] = skew;
								dstPoly[4] = left;	dstPoly[5] = lowEdge;
								dstPoly[6] = right;	dstPoly[7] = highEdge;

								float xpos = 0;
								for (int cardIndex = 0; cardIndex < handSize; ++cardIndex, xpos += step) {
									// Rebuilt for every card because the face branch and
									// postTranslate modify the matrix.
									matrix.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);
									// back side during the first half of the swing, face afterwards
									Bitmap cardBitmap;
									if (swing < Math.PI / 2)
										cardBitmap = backBitmap;
									else {
										cardBitmap = faceBitmaps[cardIndex];
										// Mirrors the face around the card's vertical center so
										// that, once the swapped corners flip it again, it reads
										// the right way round.
										matrix.preScale(-1.0f, 1.0f, halfWidth, 0);
									}
									matrix.postTranslate(shiftX + xpos, shiftY);
									canvas.drawBitmap(cardBitmap, matrix, null);

									// with fewer than 3 cards, the following cards are skewed the other way
									if (handSize < 3) {
										dstPoly[1] = skew;
										dstPoly[3] = -skew;
										dstPoly[5] = highEdge;
										dstPoly[7] = lowEdge;
									}
								}
								animator.boardView.swapBuffers();
							}
							lastEased = eased;
						}

						// keep at least 50 ms per frame
						final long frameEnd = SystemClock.elapsedRealtime();
						final int minDelay = 50;
						// E.g. a frame drawn in 18 ms waits 32 ms more; a frame taking over 50 ms
						// waits 0.
						int delay = Math.max(0, (int) (frameStart + minDelay - frameEnd));
						if (animator.host.waitForFlags(delay)) {
							interrupted = true;
							break;
						}
						// Also stops when no idle canvas could be had or the host reports one of
						// the tested flags; the reveal then completes without the remaining
						// frames.
						if (noCanvas || animator.host.hasFlag(5632))
							break;
					}

					animator.host.flushDeferred(); // restore

					// Step is still below STEP_DEALTWO and the cards are not yet visible, so the
					// next call replays the whole flip.
					if (interrupted)
						return true;

					trickView.detailMode = TableRenderer.Mode.SUMMARY;
				}
				revealWaitMs = pickDelayMs;

				kitty.setVisible(true);
				trickView.redraw();
			}
			// Tests visibility rather than the branch above, so cards already visible for a
			// computer taker are rated too.
			if (this.hintEnabled && kitty.isVisible()) {
				SoundEffect hintEffect = evaluateMove(bid, packet);
				if (hintEffect != null)
					gameControl.playEffect(hintEffect);
			}
			// Advanced before the wait, so an interrupted wait does not repeat the reveal or the
			// hint sound.
			step = STEP_DEALTWO;

			if (gameControl.waitForFlags(revealWaitMs))
				return true;

			trickView.detailMode = TableRenderer.Mode.DETAIL;
		}

		// the player takes the cards
		if ((step < STEP_PICKHAND) && !isPassing) {
			// fetch the corresponding player
			Player2 player = players[index];
			// animate
			if ((animSpeed != Density.OFF) && !interrupted) {
				gameControl.playEffectAt(SoundEffect.Pick,
					WEIGHTS[index]);
				// Returning here keeps step below STEP_PICKHAND with no card added yet, so the
				// deal is redone on the next call.
				if (cardView.animateDealTo(player, animSpeed))
					return true;
			}
			// Packet is read for the talon and the player before kitty.reset() clears the
			// table.
			if (keepHistory) {
				roundState.talon.addAll(packet);
			}
			// update state
			for (PlayingCard card : packet) {
				player.addCard(card);
			}
			// The player learns the bid only after holding the new cards.
			player.onBid(bid);
			// clear table
			kitty.reset();
			roundState.unsaved = true;

			step = STEP_PICKHAND;
		}

		// A passing bid reaches this with step still at STEP_INTROANIM, as the reveal and take
		// stages are skipped.
		trickView.redraw();
		return false;
	}

	/** Rates the revealed cards; returns the hint sound or null. */
	private SoundEffect evaluateMove(Bid bid, List<PlayingCard> packet) {
		boolean isAttack;
		Suit suit, secondSuit;
		BidKind kind = bid.getKind();
		// A null kind or ALLPASS_POS rates from the taker's side using the bid suit and the next
		// suit; any other kind rates the opposite way, where high cards count against.
		if ((kind == null) || (kind == BidKind.ALLPASS_POS)) {
			isAttack = true;
			suit = bid.getSuit();
			secondSuit = suit.next();
		} else {
			isAttack = false;
			suit = null;
			secondSuit = null;
		}

		int total = 0;
		for (PlayingCard card : packet) {
			int score = 0;
			if (!isAttack) {
				Rank cardRank = card.getRank();
				// Ranks above NINE and below QUEEN in enum order score 0; e.g. an Ace and a Queen
				// give -100, an Oops.
				if (cardRank == Rank.JOKER)
					score = -100;
				else if (cardRank == Rank.ACE)
					score = -60;
				else if (cardRank.compareTo(Rank.QUEEN) >= 0)
					score = -40;
				else if (cardRank == Rank.SEVEN)
					score = +40;
				else if (cardRank.compareTo(Rank.NINE) <= 0)
					score = +20;
			} else {
				Rank cardRank = card.getRank();
				if (cardRank == Rank.JOKER)
					score = 100;
				else {
					Suit cardSuit = card.getSuit();
					if (cardSuit == suit) {
						// The level rank is tested before the Ace, so it wins when both match; in
						// other suits Seven is tested before the NINE comparison, so it scores
						// -60, not -40.
						if (cardRank == levelRank)
							score = 80;
						else if (cardRank == Rank.ACE)
							score = 40;
						else score = 20;
					} else if ((cardSuit == secondSuit) && (cardRank == levelRank))
						score = 60;
					else if (cardRank == Rank.ACE)
						score = 70;
					else if (cardRank.compareTo(Rank.QUEEN) >= 0)
						score = 40;
					else if (cardRank == Rank.SEVEN)
						score = -60;
					else if (cardRank.compareTo(Rank.NINE) <= 0)
						score = -40;
				}
			}
			total += score;
		}
		SoundEffect hintEffect;
		// E.g. attacking with a Joker and a trump Ace gives 140, a Wow; totals strictly between
		// -100 and 100 play no sound.
		if (total <= -100)
			hintEffect = SoundEffect.Oops;
		else if (total >= 100)
			hintEffect = SoundEffect.Wow;
		else
			hintEffect = null;
		return hintEffect;
	}

	/** Set by a touch; skips the remaining animations. */
	private boolean interrupted;

	@Override
	public final void onTap(float x, float y) {
		// Set before passing the tap on; playTrick tests it before starting each animation.
		interrupted = true;
		super.onTap(x, y);
	}

	// progress of playTrick(), saved with the game
	private static final int
	 // cards taken into the player's hand
	 STEP_PICKHAND = 3,
	 // cards revealed
	 STEP_DEALTWO = 2,
	 // cards moved to the table
	 STEP_INTROANIM = 1,
	 // nothing done yet
	 STEP_START = 0;

	@Override
	public final void resetTrick() {
		// Must be called before a new take so playTrick starts from the intro animation rather
		// than skipping stages finished earlier.
		step = STEP_START;
	}

	@Override
	public final void saveState(Map<String, Serializable> fields) {
		// Stored as a short under the key that restoreState reads back.
		fields.put("SG3.ST", (short) step);
	}

	@Override
	public final void restoreState(Map<String, Serializable> fields) {
		// A save without the entry yields STEP_START, so the phase replays from its beginning.
		step = SavedGameStore.getInt(fields, "SG3.ST", STEP_START);
	}
}
