/*
 * Plays out the tricks of a hand on the shared round state, resuming from the saved trick count
 * and the partly played current trick. The constructor copies rule options from the round's
 * settings. applySettings sets the animation mode and the wait lengths. resetTrick picks the first
 * leader before a hand, and restoreState rebuilds the lead suit after a reload. Within playTrick,
 * before each trick, checks may find the result already settled and credit the remaining tricks at
 * once; otherwise each seat plays a card, the bid names the winner, and seatMessage and
 * scoreMessage credit the trick and update score alerts. playTrick returns true when a wait is
 * interrupted, play is aborted or a player gives no choice, so it can be called again; it returns
 * false once the hand is finished or skipped.
 */
package com.calnozo.fhp.game.phase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.animation.CardAnimation;
import com.calnozo.fhp.game.flow.EventQueue;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.games.SoundPlayer2;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerScore;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TrickPlayer extends BasePlayer
{
	protected CustomToast messageWidget = null;
	
	/**
	 * Wait lengths passed to waitForFlags, set by applySettings from base values 250, 500, 1500
	 * and 8000; e.g. a delay factor of 0.8 gives 200, 400 and 1200.
	 */
	protected int shortDelay;
	protected int mediumDelay;
	protected int longDelay;
	protected int resultDelay;
	
	/**
	 * Ways a hand can end early. messageRes is shown when no non-human seat is named, and
	 * detailRes is formatted with that seat's name. RESULT_KNOWN never sets outcomeSeat, so its
	 * detailRes of 0 is never used.
	 */
	enum Outcome
	{
		TAKES_ALL 		(R.string.note_takes_all, 		R.string.note_contents_all),
		NO_MORE_TRICKS 	(R.string.note_no_more_tricks, 	R.string.note_contents_remaining),
		RESULT_KNOWN 	(R.string.note_result_known, 	0),
		;
		
		int messageRes;
		int detailRes;
		
		Outcome(
				final int messageRes,
				final int detailRes)
		{
			this.messageRes = messageRes;
			this.detailRes = detailRes;
		}
	}

	private boolean forceLead;
	private boolean fastMode;
	private boolean keepCards;
	private boolean checkResults;
	/**
	 * Early-end checks run only while the trick number is below this: 0 turns them off, and 9
	 * means the last trick is always played.
	 */
	private int resultLimit;
	private boolean followSuitRule;
	
	/**
	 * Suit (card value >> 8) of the card that opened the current trick, or -1 when the trick is
	 * empty.
	 */
	private int leadSuit;
	/**
	 * Compared with Density.NONE: at NONE, cards are not animated, and the winner is shown with a
	 * marker and a pause instead.
	 */
	private int displayMode;
	
	private int highThreshold;
	private int lowThreshold;
	
	/**
	 * Points from Bid.getPoints. At 0, no score messages are produced; its sign chooses between
	 * the success and failure branches and sounds.
	 */
	private int prematureState;
	/**
	 * Set for every non-pass bid kind. It turns on the declarer scan and the per-opponent scoring
	 * in seatMessage.
	 */
	private boolean followingLead;
	private boolean notifyPremature;
	
	public TrickPlayer(
			final GameActivity activity,
			final GameController gameControl,
			final GameState roundState,
			final TableRenderer trickView)
	{
		super(activity, gameControl, roundState, trickView);
		// Options are copied once here, so later changes to these settings do not reach this
		// instance.
		final Tweaks settings = roundState.settings;
		this.forceLead = settings.optionFlush.isEnabled();
		this.fastMode = settings.isAutoCollect();
		this.keepCards = settings.isClearAllowed();
		this.checkResults = settings.optionSlide.isEnabled();
		this.resultLimit = (settings.taFlag.isEnabled() ? 9 : 0);
		this.followSuitRule = settings.optionTurn.isEnabled();
		this.highThreshold = roundState.highScore;
		this.lowThreshold = roundState.lowScore;
	}

	@Override
	public final void applySettings(
			final AppSettings settings)
	{
		this.displayMode = settings.getAnimationSpeed();
		this.notifyPremature = settings.hintsSetting.isEnabled();
		
		// Example: a pause factor of 0.5 gives a result delay of 4000.
		final float speed = settings.getTrickDelayFactor();
		this.shortDelay = Math.round(250 * speed);
		this.mediumDelay = Math.round(500 * speed);
		this.longDelay = Math.round(1500 * speed);		
		this.resultDelay = Math.round(8000 * settings.getPauseFactor());
	}
	
	@Override
	public final boolean playTrick()
	{
		final Bid currentBid = this.roundState.currentBid;
		boolean misereOpen = false;

		this.followingLead = false;
		final Bid.BidKind bidKind = currentBid.getKind();
		
		// A null kind plays on with followingLead false. PASS skips the hand and returns false
		// without playing. Other pass kinds also play on with followingLead false.
		if (bidKind != null)
		{
			if (!bidKind.isPassKind())
			{
				this.followingLead = true;
				misereOpen = (bidKind == Bid.BidKind.MISERE_OPEN);
			}
			else if (bidKind == Bid.BidKind.PASS)
			{
				this.roundState.outcome = GameState.Outcome.SKIP;
				return false;
			}
		}

		this.prematureState = Bid.getPoints(bidKind, this.checkResults);
		
		final List<PlayingCard> playedCards = this.roundState.trick;		
		final Player2[] seats = this.roundState.players;
		// When resuming, the cards already in the trick fill the first slots, so the seat loop
		// starts at the next empty slot.
		int slotIndex = this.roundState.trick.size();
		seats[0].setVisible(true);

		final int trumpIndex = currentBid.getSuit().ordinal();
		final int declarerIndex = this.roundState.currentIndex;
		// Null when there is no declarer (currentIndex negative).
		final Player2 declarer = (declarerIndex < 0 ? null : seats[declarerIndex]);
		final int startTrick = this.roundState.trickCount;
		
		if (this.fastMode)
		{
			this.trickView.drawSuitLegend();
			this.trickView.drawCapturePiles();
		}
		else
		{
			this.trickView.drawTrickStrip(startTrick);
		}
		this.trickView.drawTrickBoxes();
		this.trickView.showOverlay();
		this.trickView.showCapturePiles = this.fastMode;

		// Resuming with the lead card down but the turn still on the leader: the leader names a
		// suit, the first card becomes a joker of that suit, and the turn moves on. A null choice
		// returns true, so the call can be repeated.
		if (
				(this.roundState.turnIndex == this.roundState.leadIndex) &&
				(slotIndex > 0) &&
				(slotIndex < GameConstants.PLAYER_COUNT)
				)
		{
			if ((trumpIndex >= GameConstants.MAX_SUIT_INDEX) &&
					(slotIndex == 1) &&
					(this.roundState.trickCount < 9))
			{
				playedCards.get(0).getRank();
			}
			this.trickView.redraw();
			final Suit jokerSuit = seats[this.roundState.turnIndex].pickTrumpSuit();
			if (jokerSuit == null)
			{
				return true;
			}
			playedCards.set(0, PlayingCard.of(jokerSuit, Rank.JOKER));
			this.roundState.turnIndex = GameState.nextSeat(this.roundState.leadIndex);
		}
		this.trickView.redraw();

		// Runs up to ten tricks in all, counting those already in trickCount.
		int trickNumber = startTrick;
		Outcome outcome = null;
		int outcomeSeat = -1;
		
		while (trickNumber < 10)
		{
			// With checks on and a declarer, FAIL ends play at once. SUCCESS ends it when the bid
			// kind is non-null or the declarer has more tricks than the level, and the bid is not
			// terminal or the declarer has taken fewer tricks than have been played. E.g. level 6,
			// null kind, 7 taken after 8 tricks, not terminal: ends.
			if (this.checkResults && (declarerIndex >= 0))
			{
				final GameState.Outcome state = this.roundState.outcome;
				if (state == GameState.Outcome.FAIL)
				{
					outcome = Outcome.RESULT_KNOWN;
				}
				else if (state == GameState.Outcome.SUCCESS)
				{
					final int takenCount = seats[declarerIndex].getTakenTricks();
					if (
							((bidKind != null) || (takenCount > currentBid.level)) &&
							(!this.roundState.bidRules.isTerminal(currentBid) || (takenCount < trickNumber))
							)
					{
						outcome = Outcome.RESULT_KNOWN;
					}
				}
			}
			
			// Skipped once an outcome is known or past resultLimit; break checks jumps past the
			// take-all scan.
			checks:
			if (
					(outcome == null) &&
					(trickNumber < this.resultLimit)
					)
			{
				if (this.followingLead)
				{
					// every opponent holding a suit must outrank the declarer's first card in it
					boolean noMoreTricks = false;
					final int bidderSeat = this.roundState.currentIndex;

					// Runs only when the declarer is not leading. Leaving through misereScan keeps
					// noMoreTricks false.
					misereScan:
					if (bidderSeat != this.roundState.leadIndex)
					{
						final Player2[] players = this.roundState.players;
						final Player2 bidder = players[bidderSeat];
						final Suit[] suits = Suit.values();
						
						// A joker in the declarer's hand skips the scan.
						if (bidder.getOwnRankList(Suit.JOKER).isEmpty())
						{
							for (int k = 0; k < GameConstants.MAX_SUIT_INDEX; k++)
							{
								final Suit suit = suits[k];
								final RankList bidderRanks = bidder.getOwnRankList(suit);
								if (bidderRanks.isEmpty())
								{
									continue;
								}
								// Ordinals of index 0 and of the last entry are compared. E.g.
								// declarer first ordinal 5, an opponent's last ordinal 5: the scan
								// ends and play continues.
								final int firstOrdinal = bidderRanks.get(0).ordinal();
								
								int other = bidderSeat;
								// Visits every other seat once, stopping on returning to the
								// bidder.
								while ((other = GameState.nextSeat(other)) != bidderSeat)
								{
									final RankList otherRanks = players[other].getOwnRankList(suit);
									final int otherSize = otherRanks.size();
									if ((otherSize > 0) &&
											(otherRanks.get(otherSize - 1).ordinal() <= firstOrdinal))
									{
										break misereScan;
									}
								}
							}
							noMoreTricks = true;
						}
					}
					
					if (noMoreTricks)
					{
						outcome = Outcome.NO_MORE_TRICKS;
						outcomeSeat = declarerIndex;
						break checks;
					}
				}

				// the leader takes all when no opponent can top any of the leader's remaining cards
				final int leader = this.roundState.leadIndex;
				final Player2[] players = this.roundState.players;
				final Player2 leadPlayer = players[leader];
				final Suit trumpSuit = currentBid.getSuit();
				final int baseIndex = trumpSuit.ordinal();
				final Suit[] suits = Suit.values();
				boolean othersHoldTrump = false;
				boolean takesAll;
				
				// Suits are probed from the trump ordinal, wrapping modulo SUIT_COUNT, so trump
				// comes first when its ordinal is below SUIT_COUNT and othersHoldTrump is known
				// before any side suit. An opponent holding trump fails the scan if the leader has
				// none, and fails any side suit the leader holds. Elsewhere, an opponent's first
				// rank comparing above the leader's last fails it. Suits the leader lacks are
				// passed over.
				suitScan:
				for (int j = 0; ; j++)
				{
					if (j >= GameConstants.SUIT_COUNT)
					{
						takesAll = true;
						break;
					}
					final Suit probeSuit = suits[(j + baseIndex) % GameConstants.SUIT_COUNT];
					final RankList leadRanks = leadPlayer.getOwnRankList(probeSuit);
					final boolean leadEmpty = leadRanks.isEmpty();
					
					if (probeSuit != trumpSuit)
					{
						if (leadEmpty)
						{
							continue;
						}
						if (othersHoldTrump)
						{
							takesAll = false;
							break;
						}
					}
					
					int nextSeat = leader;
					while ((nextSeat = GameState.nextSeat(nextSeat)) != leader)
					{
						final RankList otherRanks = players[nextSeat].getOwnRankList(probeSuit);
						if (otherRanks.isEmpty())
						{
							continue;
						}
						if (probeSuit == trumpSuit)
						{
							if (leadEmpty)
							{
								takesAll = false;
								break suitScan;
							}
							othersHoldTrump = true;
						}
						if (!leadEmpty && (otherRanks.first().compareTo(leadRanks.last()) > 0))
						{
							takesAll = false;
							break suitScan;
						}
					}
				}
				
				if (takesAll)
				{
					outcome = Outcome.TAKES_ALL;
					outcomeSeat = this.roundState.leadIndex;
				}
			}
			
			if (outcome == null)
			{
				// From the second trick of an open misère, the declarer's hand is shown. If this
				// call began at trick 0, the counts are refreshed and an interrupted 500 wait
				// returns true.
				if (misereOpen && (trickNumber > 0) && !declarer.isVisible())
				{
					declarer.setVisible(true);
					if (startTrick <= 0)
					{
						declarer.updateSuitCounts();
						this.trickView.redraw();
						if (this.gameControl.waitForFlags(500))
						{
							return true;
						}
					}
				}
				
				if (!this.fastMode)
				{
					this.trickView.drawTrickStrip(trickNumber);
				}
				
				// Continues from the resumed slot. A negative choice returns true and leaves the
				// trick as it is, so play can resume.
				for (; slotIndex < GameConstants.PLAYER_COUNT; slotIndex++)
				{
					final int turnIndex = this.roundState.turnIndex;
					this.trickView.showEmptySlots = true;
					final Player2 player = seats[turnIndex];
					player.setDirty(true);
					this.trickView.highlightSelected = true;
					this.trickView.redraw();
					
					final int cardIndex = player.chooseCardToPlay();
					if (cardIndex < 0)
					{
						return true;
					}
					this.gameControl.setFlags(0x00020000);
					final PlayingCard playedCard = player.cardAt(cardIndex);
					this.trickView.highlightSelected = false;
					
					SoundPlayer2.SoundEffect effect = SoundPlayer2.SoundEffect.Go;
					// the suit sits in the high byte of the card value
					final int cardSuit = playedCard.value >> 8;
					if (cardSuit == trumpIndex)
					{
						effect = SoundPlayer2.SoundEffect.Trump;
					}
					
					// The lead card marks LED. A card off a lead suit marks it OFF_SUIT and the
					// lead suit VOID; with followSuitRule, when neither suit is trump, trump is
					// marked VOID too. suitsChanged collects whether any mark changed and drives
					// the redraws below.
					boolean suitsChanged;
					if (slotIndex <= 0)
					{
						this.leadSuit = cardSuit;
						player.markSuit(cardSuit, Player2.SuitMark.LED);
						suitsChanged = false;
					}
					else if ((this.leadSuit < GameConstants.MAX_SUIT_INDEX) && (cardSuit != this.leadSuit))
					{
						suitsChanged = player.markSuit(cardSuit, Player2.SuitMark.OFF_SUIT);
						if (player.markSuit(this.leadSuit, Player2.SuitMark.VOID))
						{
							suitsChanged = true;
						}
						if (
								this.followSuitRule &&
								(trumpIndex < GameConstants.MAX_SUIT_INDEX) &&
								(this.leadSuit != trumpIndex) &&
								(cardSuit != trumpIndex) &&
								player.markSuit(trumpIndex, Player2.SuitMark.VOID)
								)
						{
							suitsChanged = true;
						}
					}
					else
					{
						suitsChanged = false;
					}
					
					// Takes the played rank out of the round's list of unplayed ranks for its
					// suit.
					this.roundState.rankLists[playedCard.value >> 8].remove(playedCard.getRank());
					
					if (this.fastMode)
					{
						this.trickView.drawSuitLegend();
						if (suitsChanged)
						{
							this.trickView.drawCapturePiles();
						}
					}
					else if (suitsChanged && this.roundState.canTrumpJoker())
					{
						this.trickView.drawTrickStrip(this.roundState.trickCount);
					}
					this.trickView.redraw();
					player.setPlayedIndex(-1);
					this.gameControl.playEffectAt(effect, 1f);

					if (this.displayMode != AppSettings.Density.NONE)
					{
						int slot;
						// A hidden hand, unless keepCards is set, animates from the middle of the
						// hand rather than from the card's own slot; e.g. 9 ranks gives slot 4.
						if (!player.isVisible() && !this.keepCards)
						{
							slot = (player.countAllRanks() >>> 1);
						}
						else
						{
							slot = cardIndex;
						}
						player.setSlot(slot);

						final TableRenderer tableRenderer = this.cardView.renderer;
						Bitmap cardBitmap = tableRenderer.getCardBitmap(playedCard);
						if (cardBitmap != null)
						{
							int animationType = CardAnimation.AnimationType.PLAIN;
							final Bitmap foreBitmap;
							// A hidden card flips from the card back to its face; a visible one
							// moves face-up alone, with the second bitmap null.
							if (!player.isVisible())
							{
								foreBitmap = tableRenderer.cardBackBitmap;
								animationType = CardAnimation.AnimationType.FLIP;
							}
							else
							{
								foreBitmap = cardBitmap;
								cardBitmap = null;
							}

							final Point cardSize = tableRenderer.getCardSize();
							final int cardWidth = cardSize.x;
							final int cardHeight = cardSize.y;

							final HandLayout seatGeometry = player.getSeat();
							final List<PlayingCard> playerCards = player.getCards();
							if (slot < 0)
							{
								// Negative slot falls back to the middle of the card list; e.g. 7
								// cards gives 3.
								slot = (playerCards.size() - 1) >> 1;
							}
							
							final float cardOffset = seatGeometry.cardX(slot, playerCards);
							final float cardTop =
									(slot == player.getPlayedIndex()) ? 0f : tableRenderer.highlightOffset;

							final RectF cardRect = new RectF(
									cardOffset,
									cardTop,
									cardWidth + cardOffset,
									cardHeight + cardTop
									);

							// The rectangle is built in seat-local coordinates and mapped through
							// the seat transform, giving the screen centre where the sprite
							// starts.
							seatGeometry.transform.mapRect(cardRect);

							this.cardView.animateSprite(
									animationType,
									this.displayMode,
									foreBitmap,
									cardBitmap,
									cardWidth,
									cardHeight,
									cardRect.centerX(),
									cardRect.centerY(),
									seatGeometry.pivotX,
									seatGeometry.pivotY,
									seatGeometry.orientation,
									0f
									);
						}

						player.setSlot(-1);
					}

					// The card moves from the hand into the trick. The unsaved flag marks the
					// round state as changed since the last save.
					player.playCard(cardIndex);
					this.trickView.showEmptySlots = false;
					playedCards.add(playedCard);
					this.trickView.redraw();
					this.roundState.unsaved = true;
					
					// Jokers only get this handling when the trump index is at or past
					// MAX_SUIT_INDEX, and a suit is named only before the last trick.
					if ((trumpIndex >= GameConstants.MAX_SUIT_INDEX) && (playedCard.getRank() == Rank.JOKER))
					{
						if (!this.fastMode)
						{
							this.trickView.drawTrickStrip(trickNumber);
						}
						// a led joker is given the suit its player names
						if ((slotIndex <= 0) && (trickNumber < 9))
						{
							final Suit jokerSuit = player.pickTrumpSuit();
							if (jokerSuit == null)
							{
								return true;
							}
							playedCards.set(0, PlayingCard.of(jokerSuit, Rank.JOKER));
						}
					}
					
					this.gameControl.waitForFlags(this.shortDelay);
					// Turn passes clockwise per nextSeat only after the short wait; an abort
					// returns true with the card already counted.
					this.roundState.turnIndex = GameState.nextSeat(this.roundState.turnIndex);
					if (this.gameControl.checkAbort())
					{
						return true;
					}
				}
				
				this.gameControl.setFlags(0x00020000);
				// trickIds packs the lead seat above bit 7 and the winner below it; e.g. lead 2,
				// winner 1 gives 257. A copy of the trick is stored because playedCards is cleared
				// next.
				final int winner = currentBid.findWinningSeat(this.roundState, playedCards);
				this.roundState.trickIds.add(Integer.valueOf((this.roundState.leadIndex << 7) | winner));
				this.roundState.tricks.add(new ArrayList<>(this.roundState.trick));
				this.gameControl.playEffectAt(SoundPlayer2.SoundEffect.Out, WEIGHTS[winner]);
				
				if (this.displayMode != AppSettings.Density.NONE)
				{
					// The sweep gets its own copy because playedCards is emptied before the
					// animation uses it.
					final ArrayList<PlayingCard> collected = new ArrayList<>(playedCards);
					playedCards.clear();
					this.cardView.animateSweep(collected, this.roundState.leadIndex, seats[winner], this.displayMode);
				}
				else
				{
					this.trickView.markerIndex = winner;
					this.trickView.redraw();
					this.gameControl.waitForFlags(this.longDelay);
					this.trickView.markerIndex = -1;
				}
				playedCards.clear();
				
				// The winner leads the next trick. trickCount follows trickNumber so that a
				// resumed call starts here.
				this.roundState.leadIndex = winner;
				this.roundState.turnIndex = winner;
				trickNumber++;
				this.roundState.trickCount = trickNumber;
				
				// Credits the trick to the winner before drawTrickBoxes redraws the counts.
				final CharSequence message = seatMessage(winner);
				this.trickView.drawTrickBoxes();
				
				// The sound comes from the sign of prematureState when there is a message;
				// otherwise from a result newly settled by evaluateResult. It is played only if
				// hints are enabled.
				SoundPlayer2.SoundEffect prematureSound = null;
				if (this.prematureState != 0)
				{
					this.trickView.drawNameLabels();
					if (message != null)
					{
						CustomToast.showToast(this.activity, message, 0);
						prematureSound = (this.prematureState < 0) ?
								SoundPlayer2.SoundEffect.PrematureFail :
								SoundPlayer2.SoundEffect.PrematureOK;
					}
				}
				
				if (this.roundState.outcome == GameState.Outcome.UNKNOWN)
				{
					final GameState.Outcome evaluated = this.roundState.evaluateResult();
					if ((evaluated != GameState.Outcome.UNKNOWN) && (prematureSound == null))
					{
						prematureSound = (evaluated == GameState.Outcome.FAIL) ?
								SoundPlayer2.SoundEffect.PrematureFail :
								SoundPlayer2.SoundEffect.PrematureOK;
					}
				}
				
				if (!this.fastMode)
				{
					this.trickView.drawTrickStrip(trickNumber);
				}
				this.trickView.redraw();
				
				if (this.notifyPremature && (prematureSound != null))
				{
					this.gameControl.playEffect(prematureSound);
				}
				
				if (this.gameControl.checkAbort())
				{
					return true;
				}
				
				this.gameControl.waitForFlags(this.mediumDelay);
				// The next trick starts at slot 0.
				slotIndex = 0;
				continue;
			}
			
			final Resources r = this.activity.getResources();
			final Player2[] players = this.roundState.players;
			final CharSequence msg;
			// A named non-human seat gets detailRes with its display name; otherwise messageRes is
			// shown.
			if ((outcomeSeat >= 0) && !(players[outcomeSeat] instanceof HumanPlayer))
			{
				msg = r.getString(outcome.detailRes, players[outcomeSeat].getDisplayName(r));
			}
			else
			{
				msg = r.getText(outcome.messageRes);
			}
			
			// NO_MORE_TRICKS gives the remaining tricks to the current leader. TAKES_ALL gives
			// them to its seat, e.g. after 6 tricks seatMessage runs 4 times. RESULT_KNOWN (-1)
			// credits none.
			final int remainingWinner =
					(outcome == Outcome.NO_MORE_TRICKS) ? this.roundState.leadIndex : outcomeSeat;

			if (remainingWinner >= 0)
			{
				while (this.roundState.trickCount < 10)
				{
					seatMessage(remainingWinner);
					this.roundState.trickCount++;
				}
			}
			
			this.trickView.drawTrickBoxes();
			this.trickView.drawNameLabels();
			CustomToast.showToast(this.activity, msg, 0);
			// Set to 10 in every case, including RESULT_KNOWN, which did not count up.
			this.roundState.trickCount = 10;
			
			final RankList[] unplayedRanks = this.roundState.rankLists;
			this.roundState.evaluateResult();
			// Every hand is revealed for the final display.
			for (final Player2 player : players)
			{
				player.setVisible(true);
				player.setDirty(true);
				for (int k = 0; k < GameConstants.SUIT_COUNT; k++)
				{
					// Removes every card still in hand, so the unplayed-rank lists are empty for the
					// final display.
					unplayedRanks[k].removeAll(player.getOwnRankListAt(k));
				}
			}
			
			if (this.fastMode)
			{
				this.trickView.drawSuitLegend();
			}
			this.trickView.markerIndex = outcomeSeat;
			this.trickView.redraw();

			// The result stays up with the marker for resultDelay; an interrupted wait returns
			// true, otherwise break returns false.
			final boolean interruptResult = this.gameControl.waitForFlags(this.resultDelay);
			this.trickView.markerIndex = -1;
			this.trickView.redraw();
			CustomToast.cancelToast(this.activity);

			if (interruptResult)
			{
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Credits the trick to the winner's score, then builds a score message or returns null. With
	 * followingLead, a declarer win calls scoreMessage for each other seat in turn order with
	 * counts 1, 2, …; every seat is scored, and the first non-null message is kept. A declarer
	 * loss then gives null. Without followingLead, only a winner who is not the declarer is
	 * scored, with order 0.
	 */
	private CharSequence seatMessage(
			final int winnerSeat)
	{
		final Player2[] seats = this.roundState.players;
		final Player2 player = seats[winnerSeat];
		final PlayerScore winnerScore = player.getPlayerScore();
		
		winnerScore.addTakenTrick();
		
		if (this.prematureState == 0)
		{
			return null;
		}
		
		CharSequence result = null;

		if (this.followingLead)
		{
			if (winnerSeat == this.roundState.currentIndex)
			{
				int index = winnerSeat;
				int countSeen = 0;
				for (;;)
				{
					index = GameState.nextSeat(index);
					if (index == winnerSeat)
					{
						return result;
					}
					final Player2 other = seats[index];
					countSeen++;
					final CharSequence otherMessage =
							scoreMessage(index, countSeen, other, other.getPlayerScore());
					if (result == null)
					{
						result = otherMessage;
					}
				}
			}
		}
		else if (winnerSeat != this.roundState.currentIndex)
		{
			result = scoreMessage(winnerSeat, 0, player, winnerScore);
		}

		return result;
	}
	
	/**
	 * Adds prematureState to the seat's score and reacts to the projected total. E.g. high 50,
	 * projected 52 with +2 points and a declarer: the seat is queued once, and the message carries
	 * the alert count.
	 */
	private CharSequence scoreMessage(
			final int seat,
			final int order,
			final Player2 player,
			final PlayerScore score)
	{
		final int projected = score.addPoints(this.prematureState);
		final EventQueue alerts = this.roundState.alertQueue;
		
		// With no declarer, only the first seat to reach the high threshold becomes winnerIndex;
		// otherwise each seat is alerted once, and the count is the current number of alerts.
		if ((this.prematureState > 0) && (projected >= this.highThreshold))
		{
			if (this.roundState.currentIndex < 0)
			{
				if (this.roundState.winnerIndex < 0)
				{
					this.roundState.winnerIndex = seat;
					return formatMessage(2131624205, 2131624223, player, 0);
				}
			}
			else if (!alerts.contains(seat))
			{
				alerts.insert(seat, order, projected);
				return formatMessage(2131624202, 2131624220, player, alerts.entries.size());
			}
		}
		else if (this.prematureState < 0)
		{
			// A negative total at or below lowThreshold sets endIndex just once and calls
			// pickWinner. Otherwise, dropping below highThreshold takes the seat out of the alert
			// queue and reports it.
			if ((projected <= this.lowThreshold) && (this.roundState.endIndex < 0))
			{
				this.roundState.endIndex = seat;
				this.roundState.pickWinner(seat);
				return formatMessage(2131624200, 2131624218, player, 0);
			}
			if ((projected < this.highThreshold) && alerts.removeIndex(seat))
			{
				return formatMessage(2131624199, 2131624217, player, 0);
			}
		}
		return null;
	}
	
	/**
	 * A human seat gets humanRes as it stands. Others get namedRes with their name upper-cased in
	 * the configuration locale. A count above 1 adds a formatted count; 0 or 1 adds nothing.
	 */
	private String formatMessage(
			final int humanRes,
			final int namedRes,
			final Player2 player,
			final int count)
	{
		final Resources r = this.activity.getResources();
		final String text;
		if (player instanceof HumanPlayer)
		{
			text = r.getString(humanRes);
		}
		else
		{
			text = r.getString(namedRes,
					player.getDisplayName(r).toUpperCase(r.getConfiguration().locale));
		}
		return (count > 1) ?
				text + " " + r.getString(2131624227, Integer.valueOf(count)) :
				text;
	}

	/**
	 * Run before a hand's first playTrick, which reads these fields. The leader is the seat after
	 * bidderIndex when forceLead is set or there is no declarer; otherwise it is the declarer.
	 */
	@Override
	public final void resetTrick()
	{
		this.roundState.leadIndex =
			(this.forceLead || (this.roundState.currentIndex < 0)) ?
				GameState.nextSeat(this.roundState.bidderIndex) :
				this.roundState.currentIndex;
		this.roundState.turnIndex = this.roundState.leadIndex;

		this.roundState.trickCount = 0;
		this.leadSuit = -1;
	}

	/**
	 * roundData is not read. The lead suit is rebuilt from the first card of the restored trick,
	 * so suit marking in a resumed trick compares against the right suit.
	 */
	@Override
	public final void restoreState(
			final Map<String, Serializable> roundData)
	{
		this.trickView.showInfo();
		this.trickView.detailMode = TableRenderer.Mode.DETAILED;

		final List<PlayingCard> playedCards = this.roundState.trick;
		this.leadSuit =
			playedCards.isEmpty() ?
				-1 :
				(playedCards.get(0).value >> 8);
	}
}
