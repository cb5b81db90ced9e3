/*
 * Holds the whole mutable state of one game of a trick-taking card game: settings copied from
 * Tweaks, the players and kitty, the current bid, the current trick and past tricks, and the rank
 * lists for each suit. The constructor either builds fresh hands from stored player preferences or
 * restores every field from a saved map. It reads the same "ST." keys that saveState and saveHands
 * write, so the two must stay in step. Play and bid rules (playFilter, canPlay, evaluateResult)
 * read shared fields such as currentBid, trick, trickCount and turnIndex, so callers must update
 * those before asking.
 */
package com.calnozo.fhp.game.flow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Scorer;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.hand.ai.AiPlayer;
import com.calnozo.fhp.menu.RoundSummary;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.start.Players;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Encapsulates game state.
 */
public final class GameState {
	/** Decides whether a card may be selected. */
	public interface CardFilter {
		/**
		 * Returns true when the card may be chosen in the current phase.
		 */
		public boolean accepts(PlayingCard card);
	}
	
	public enum RankScope { Trump, Adjacent, Other }
	/**
	 * Result of a round, with the colour, sound and text shown for it; UNKNOWN has colour -1, no
	 * sound and no text.
	 */
	public enum Outcome {
		UNKNOWN(-1, null, 0),
		SUCCESS(Color.GREEN, SoundEffect.AwRest, R.string.finish_success),
		FAIL(Color.RED, SoundEffect.PenRest, R.string.finish_fail),
		SLAM(Color.GREEN, SoundEffect.AwRest, R.string.finish_slam),
		SKIP(Color.YELLOW, null, R.string.finish_skip);
		
		public int color;
		public SoundEffect sound;
		public int textResId;
		
		private Outcome(int color, SoundEffect sound, int textResId) {
			this.color = color;
			this.sound = sound;
			this.textResId = textResId;
		}
		
		/**
		 * Maps a saved ordinal back to a constant; any out-of-range index yields UNKNOWN rather
		 * than throwing.
		 */
		public static Outcome fromIndex(int index) {
			Outcome[] vals = values();
			if (index < 0 || index >= vals.length) {
				return UNKNOWN;
			} else {
				return vals[index];
			}
		}
	}

	// State
	public int version;			// extant save-file version (0 when new)
	private int gameMode;		// Constants.Stage
	public int seatOffset;		// rotation applied to seat indices when restoring hands
	public int dealType;		// Tweaks.ModeOption
	public int dealCount;
	/**
	 * Remaining skips; rollSkip sets Integer.MAX_VALUE in its unrestricted cases and a value from
	 * 1 to 4 otherwise.
	 */
	public int skipAllowance;
	public int skipCount;
	public int penaltyRule;		// Tweaks.SpeedOption
	public boolean jokerTrumpable;  // Tweaks.LevelOption; JOKER can trump (medium)
	public int highScore;
	public int lowScore;
	public int winnerIndex;		// player index of game-winner
	public int endIndex;
	public long matchTime;
	public boolean jokersEnabled; // Tweaks.optionNoJoker
	public boolean leftBowerEnabled;    // Tweaks.optionNoLead
	public boolean miserePlayable; // Tweaks.optionMatch
	public Rank trumpRank;
	public Scorer bidRules;
	public boolean unsaved;
	public EventQueue alertQueue;
	public Tweaks settings;
	public int turnIndex;		// index of player whose turn it is
	public List<PlayingCard> trick; // current trick
	public Bid currentBid;
	public int bidderIndex;
	public int leadIndex;
	public int currentIndex;
	public int trickCount;
	public boolean bidFlagged;
	public Outcome outcome;
	public long timeStamp;
	public KittyHand kittyHand;
	public Player2[] players;	    // array of players (length=ITEM_COUNT)
	public List<Integer> trickIds;
	public List<List<PlayingCard>> tricks;
	public List<PlayingCard> talon;
	public RankList[] rankLists;    // rank lists per suit
	public List<RoundSummary> tallies;
	
	public Random random;
	/**
	 * Discard phase: every card is selectable.
	 */
	private final CardFilter discardFilter = new CardFilter() {
		@Override public final boolean accepts(PlayingCard item) { return true; } };
	/**
	 * Play phase: no card is selectable until a bid exists, and from the tenth trick on
	 * (trickCount 9 or more) every card is.
	 */
	private final CardFilter playFilter = new CardFilter() {
		@Override
		public final boolean accepts(PlayingCard card) {
			if (currentBid != null) {
				boolean ok;
				if (trickCount >= 9) {
					ok = true;
				} else {
					Suit suit = card.getSuit();
					Suit trump = currentBid.getSuit();
					if (trick.size() <= 0) {
						// A leading joker in this suit needs at least one option available
						ok = trump == Suit.NO_SUIT && card.getRank() == Rank.JOKER
								? !Bid.getAvailableSuits(players, settings).isEmpty()
								: true;
					} else {
						Suit led = trick.get(0).getSuit();
						if (suit == led) {
							ok = true;
						} else {
							// Must follow the led suit, and possibly trump, when able
							Player2 hand = players[turnIndex];
							// An off-suit card needs a void in the led suit. With optionTurn
							// enabled it must also be trump, unless the hand holds no trump.
							ok = hand.getOwnRankList(led).isEmpty()
									&& (suit == trump || !settings.optionTurn.isEnabled() || hand.getOwnRankList(trump).isEmpty());
						}
					}
				}
				if (ok) return true;
			}
			return false;
		}
	};

	/**
	 * Builds a new game in sandbox mode or when there is no saved map, taking settings and player
	 * types from stored preferences and bidderIndex from the score setting. Otherwise it restores
	 * settings, then counters, bid, cards, history, tallies and alerts from saved. The collections
	 * are created before either path because the load helpers fill them in place.
	 */
	@SuppressLint("TrulyRandom")
	public GameState(Context c, int gameMode, int seatOffset, String slot, Map<String,Serializable> saved) {
		skipAllowance = 0;
		winnerIndex = -1;
		endIndex = -1;
		unsaved = false;
		this.gameMode = gameMode;
		saveSlot = slot;

		random = new SecureRandom();
		trickIds = new ArrayList<Integer>(10);
		tricks = new ArrayList<List<PlayingCard>>(10);
		trick = new ArrayList<PlayingCard>(GameConstants.COLUMNS);
		rankLists = RankList.createArray();
		tallies = new LinkedList<RoundSummary>();
		alertQueue = new EventQueue(this);

		if (gameMode == Constants.Stage.VALUE_3 || saved == null) {
			applySettings(Tweaks.load(c));
			Players p = Players.load(c);
			bidderIndex = p.scoreSetting.getIntValue();
			createHands(p);
			return;
		}

		// applySettings must run first: it creates talon, which getCards fills below.
		applySettings(Tweaks.fromMap(c, saved));

		// Missing keys fall back to these defaults; saveState omits negative indices, so they come
		// back as -1.
		version = SavedGameStore.getInt(saved, "ST.VERS", 0);
		dealCount = SavedGameStore.getInt(saved, "ST.DL", 0);
		skipAllowance = SavedGameStore.getInt(saved, "ST.SA", -1);
		phase = SavedGameStore.getInt(saved, "ST.ST", 0);
		bidderIndex = SavedGameStore.getInt(saved, "ST.DI", -1);
		currentIndex = SavedGameStore.getInt(saved, "ST.SI", -1);
		leadIndex = SavedGameStore.getInt(saved, "ST.LI", -1);
		turnIndex = SavedGameStore.getInt(saved, "ST.TI", -1);
		trickCount = SavedGameStore.getInt(saved, "ST.TO", 0);
		skipCount = SavedGameStore.getInt(saved, "ST.SK", 0);
		winnerIndex = SavedGameStore.getInt(saved, "ST.WI", -1);
		endIndex = SavedGameStore.getInt(saved, "ST.EI", -1);

		currentBid = Bid.decode(SavedGameStore.getInt(saved, "ST.BD", -1));
		bidFlagged = SavedGameStore.getBoolean(saved, "ST.BF", false);
		outcome = Outcome.fromIndex(SavedGameStore.getInt(saved, "ST.FF", 0));

		matchTime = SavedGameStore.getLong(saved, "ST.TM");
		timeStamp = SavedGameStore.getLong(saved, "ST.TS");

		SavedGameStore.getCards(saved, "ST.OK", talon);
		SavedGameStore.getCards(saved, "ST.TK", trick);
		SavedGameStore.getRanks(saved, "ST.CP", rankLists);

		loadTricks(saved);
		loadTallies(saved);
		alertQueue.load(saved);
		
		// A negative seatOffset restores neither kittyHand nor the players.
		if (seatOffset >= 0) {
			this.seatOffset = seatOffset;
			loadHands(saved);
			
			// AI players recompute their strategy only after all hands and the shared state are
			// loaded.
			for (Player2 p : players) {
				if (p instanceof AiPlayer) {
					((AiPlayer)p).refreshStrategy();
				}
			}
		}
	}
	
	/**
	 * Sets skipAllowance. It is unlimited in sandbox mode, in VALUE_2 mode, when undo is allowed,
	 * or when every seat is HUMAN or NOVICE.
	 */
	public final void rollSkip() {
		if (gameMode == Constants.Stage.VALUE_3 || gameMode == Constants.Stage.VALUE_2 || settings.isUndoAllowed()) {
			skipAllowance = Integer.MAX_VALUE;
			return;
		}
		
		// Any player that is neither HUMAN nor NOVICE enables a limited skip allowance
		for (Player2 p : players) {
			PlayerType type = p.getType();
			if (type != PlayerType.HUMAN && type != PlayerType.NOVICE) {
				// A stored allowance already in 1..4 is kept, so reloading does not reroll it. A
				// value of 0, a negative value or MAX_VALUE is replaced by 1 + nextInt(4), which
				// gives 1 to 4.
				if (skipAllowance <= 0 || skipAllowance > 4) {
					skipAllowance = 1 + random.nextInt(4);
				}
				return;
			}
		}
		
		skipAllowance = Integer.MAX_VALUE;
	}


	/**
	 * Copies the options the rules read into fields; highScore and lowScore are fixed at 500 and
	 * -500 whatever the settings.
	 */
	private void applySettings(Tweaks t) {
		settings = t;
		
		dealType = t.getAiLevelValue();
		bidRules = t.getRules();
		penaltyRule = t.getOwnerLevelValue();
		jokerTrumpable = t.getJokerLevelValue() == Tweaks.LevelOption.LEVEL_MEDIUM;
		miserePlayable = t.optionMatch.isEnabled();
		highScore = 500;
		lowScore = -500;
		jokersEnabled = t.optionNoJoker.isEnabled();
		leftBowerEnabled = t.optionNoLead.isEnabled();
		trumpRank = t.getRankSetting();
		// The talon is recreated here; its capacity is LAST_SLOT when optionNoJoker is enabled and
		// SLOT_COUNT otherwise.
		talon = new ArrayList<PlayingCard>(t.optionNoJoker.isEnabled() ? GameConstants.LAST_SLOT : GameConstants.SLOT_COUNT);
	}

	/**
	 * Creates a fresh kitty and one player per seat, each given its seat index and the matching
	 * HandLayout entry.
	 */
	private void createHands(Players p) {
		kittyHand = new KittyHand(this, settings);
		// In sandbox mode the first seat is played by an AVERAGE player
		this.players = new Player2[GameConstants.ITEM_COUNT];
		for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
			boolean demo = gameMode == Constants.Stage.VALUE_3 && i == 0;
			this.players[i] = Player2.createPlayer(this,
					demo ? PlayerType.AVERAGE : p.getPlayerType(i),
					p.getTitle(i), i, HandLayout.ALL[i]);
		}
	}

	/**
	 * Restores the kitty and the players. Position i reads saved seat i + seatOffset, wrapped
	 * once, so seatOffset must be below ITEM_COUNT. With seatOffset 1, position 0 reads saved seat
	 * 1 and the last position reads saved seat 0.
	 */
	private void loadHands(Map<String, Serializable> saved) {
		kittyHand = new KittyHand(this, settings);
		kittyHand.loadFrom(saved);

		this.players = new Player2[GameConstants.ITEM_COUNT];
		for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
			// Saved seat index, rotated by seatOffset
			int index = i + seatOffset;
			if (index >= GameConstants.ITEM_COUNT) index -= GameConstants.ITEM_COUNT;
			this.players[i] = Player2.loadHand(this, saved, index, i);
		}
	}
	
	public final boolean isSandbox() { return gameMode == Constants.Stage.VALUE_3; }
	
	/**
	 * Index into PhaseType.values(); a negative value means no phase.
	 */
	public int phase;
	/**
	 * Returns null for a negative phase; any other value must be a valid ordinal, or the array
	 * access throws.
	 */
	public final PhaseType getPhase() {
		if (phase < 0) return null;
		PhaseType[] types = PhaseType.values();
		return types[phase];
	}

	/**
	 * True only when all hold: jokers may trump, a bid exists, fewer than nine tricks are done,
	 * the bid suit is NO_SUIT, and that suit's entry in rankLists contains JOKER.
	 */
	public final boolean canTrumpJoker() {
		if (jokerTrumpable && currentBid != null && trickCount < 9) {
			Suit suit = currentBid.getSuit();
			if (suit == Suit.NO_SUIT) {
				int index = suit.ordinal();
				RankList list = rankLists[index];
				return list.contains(Rank.JOKER);
			}
		}
		return false;
	}
	
	/**
	 * Filters exist only for DISCARD and PLAY; other phases get null, so callers must check the
	 * result.
	 */
	public final CardFilter getCardFilter(PhaseType type) {
		switch (type) {
		case DISCARD: return discardFilter;
		case PLAY: return playFilter;
		default: return null;
		}
	}

	/**
	 * Union of every player's suits at max level; a suit held by several players appears once.
	 */
	public final Set<Suit> getUsedSuits() {
		Set<Suit> ret = new HashSet<Suit>(GameConstants.ITEM_COUNT_LESS_1);
		for (Player2 h : players) {
			ret.addAll(h.getSuitsAtMaxLevel());
		}
		return ret;
	}

	public final int pickWinner(int loserSeat) {
		// hasAutoWinner also stores the alertQueue's first index in winnerIndex, so a queued winner
		// takes precedence over scores.
		if (!hasAutoWinner()) {
			int bestScore = Integer.MIN_VALUE;
			// Visits every seat after loserSeat in turn order and stops on reaching loserSeat again,
			// so loserSeat is never a candidate. With strict > a tie goes to the seat reached first.
			for (int i = loserSeat; (i = GameState.nextSeat(i)) != loserSeat; ) {
				int score = players[i].getPlayerScore().getScore();
				if (score > bestScore) {
					winnerIndex = i;
					bestScore = score;
				}
			}
		}
		return winnerIndex;
	}

	/**
	 * Copies the alert queue's first index into winnerIndex as a side effect, so a negative result
	 * also overwrites any earlier winner.
	 */
	public final boolean hasAutoWinner() {
		winnerIndex = alertQueue.peekFirstIndex();
		return winnerIndex >= 0;
	}

	/**
	 * Looks the suit up by ordinal; the list is built fresh each call, not taken from rankLists.
	 */
	public final RankList rankListAt(int index) {
		return rankListFor(Suit.values()[index]);
	}
	
	/**
	 * Needs a current bid. The trump suit gets the Trump list, the suit after it (Suit.next) gets
	 * the Adjacent list and any other suit the Other list; NOSUIT gets the special list.
	 */
	public final RankList rankListFor(Suit suit) {
		Suit trumpSuit = currentBid.getSuit();
		if (suit == Suit.NOSUIT) {
			return specialRankList(suit == trumpSuit ? RankScope.Trump : RankScope.Other);
		}

		Suit adjacentSuit = trumpSuit.next();
		RankScope scope = suit == trumpSuit ? RankScope.Trump : (suit == adjacentSuit ? RankScope.Adjacent : RankScope.Other);
		return ranksFor(scope);
	}
	
	/**
	 * Same lookup, but the caller gives the scope instead of it being derived from the bid.
	 */
	public final RankList rankListFor(Suit suit, RankScope scope) {
		if (suit == Suit.NOSUIT) {
			return specialRankList(scope);
		}

		return ranksFor(scope);
	}

	/**
	 * Holds JOKER only for Trump scope with jokersEnabled false; otherwise the list is empty.
	 */
	private RankList specialRankList(RankScope scope) {
		RankList list = new RankList(1);
		if (scope == RankScope.Trump && !jokersEnabled) {
			list.add(Rank.JOKER);
		}
		return list;
	}

	/**
	 * Walks ranks from the highest ordinal down; Trump scope covers every rank and other scopes
	 * only those below FIRST_TRUMP. A rank is left out when ok is true: JOKER when jokersEnabled,
	 * LBOWER when leftBowerEnabled, and trumpRank in Trump scope, or in Adjacent scope when
	 * leftBowerEnabled is false.
	 */
	private RankList ranksFor(RankScope scope) {
		Rank[] ranks = Rank.values();

		int size = (scope == RankScope.Trump) ? ranks.length : Rank.FIRST_TRUMP.ordinal();
		RankList list = new RankList(size);

		for (int i = size; --i >= 0; ) {
			Rank item = ranks[i];
			boolean ok =
					item == Rank.JOKER ? jokersEnabled
					: item == Rank.LBOWER ? leftBowerEnabled
					: ((item == trumpRank) && (scope == RankScope.Trump || (scope == RankScope.Adjacent && !leftBowerEnabled)));
			if (!ok) list.add(item);
		}
		return list;
	}

	/**
	 * Sets outcome only once the round is decided and otherwise returns it unchanged, so it can be
	 * called after each trick; a passing special bid never changes it.
	 */
	public final Outcome evaluateResult() {
		if (!currentBid.isSpecial()) {
			// A normal bid fails once the tricks left (10 - trickCount) can't cover the shortfall.
			// For example, level 8 with trickCount 6 and 3 tricks taken gives 8 + 6 - 3 = 11 > 10:
			// 5 more tricks are needed and only 4 remain.
			int value = currentBid.level;
			int tricksTaken = players[currentIndex].getTakenTricks();
			if (tricksTaken >= value) {
				// We met a bid, success!
				outcome = Outcome.SUCCESS;
				// A slam needs all 10 tricks and a bid that bidRules treats as terminal; any other
				// met bid is SUCCESS.
				if (tricksTaken >= 10 && bidRules.isTerminal(currentBid)) {
					outcome = Outcome.SLAM;
				}
			} else if (value + trickCount - tricksTaken > 10) {
				// We can't meet the bid
				outcome = Outcome.FAIL;
			}
		} else if (!currentBid.isPassing()) {
			// Special and we're not passing!
			int tricksTaken = players[currentIndex].getTakenTricks();
			if (tricksTaken > 0) {
				// We took a trick, fail
				outcome = Outcome.FAIL;
			} else if (trickCount >= 10) {
				// All tricks played without taking one
				outcome = Outcome.SUCCESS;
			}
		}
		return outcome;
	}
	
	/**
	 * Seats wrap: the seat after SEAT_COUNT - 1 is 0, and the seat before 0 is SEAT_COUNT - 1.
	 */
	public static int nextSeat(int seat) {
		int ret = seat + 1;
		return ret >= GameConstants.SEAT_COUNT ? 0 : ret;
	}

	public static int prevSeat(int seat) {
		int ret = seat - 1;
		return ret < 0 ? ret + GameConstants.SEAT_COUNT : ret;
	}

	/**
	 * Checks run in this order. A PASS is allowed only when canPassTurn is false. With
	 * miserePlayable, a MISERE needs a normal current bid of level 7 or more. The holder of the
	 * current bid cannot rebid under SPEED_SLOW. Under SPEED_MEDIUM the holder may only stay
	 * within misere, or for a bid without a kind keep the same suit on a normal bid. Any bid that
	 * gets through must beat currentBid under bidRules.
	 */
	public final boolean canPlay(Bid bid) {
		Bid.BidKind kind = bid.getKind();
		if (kind == Bid.BidKind.PASS) return !canPassTurn();
		if (miserePlayable && kind == Bid.BidKind.MISERE) {
			if (currentBid == null || currentBid.isSpecial() || currentBid.level < 7) return false;
		}
		
		if (turnIndex == currentIndex) {
			if (penaltyRule == Tweaks.SpeedOption.SPEED_SLOW) {
				return false;
			}
			
			if (penaltyRule == Tweaks.SpeedOption.SPEED_MEDIUM) {
				if (kind == Bid.BidKind.MISERE || kind == Bid.BidKind.MISERE_OPEN) {
					kind = currentBid.getKind();
					if (kind != Bid.BidKind.MISERE && kind != Bid.BidKind.MISERE_OPEN) {
						return false;
					}
				} else if (kind == null && (currentBid.isSpecial() || (currentBid.getSuit() != bid.getSuit()))) {
					return false;
				}
			}
		}
		
		return bidRules.isBetter(bid, currentBid);
	}
	
	/** True if passing is allowed by the mode, no bid has been made yet and the turn is at bidderIndex. */
	public final boolean canPassTurn() {
		return (dealType == Tweaks.ModeOption.MODE_THREE || (dealType == Tweaks.ModeOption.MODE_FOUR && skipCount >= GameConstants.SKIP_LIMIT))
				&& currentBid == null
				&& turnIndex == bidderIndex;
	}
	
	/**
	 * Copies tricks into arrays in order; each row keeps its own length.
	 */
	final PlayingCard[][] tricksArray() {
		PlayingCard[][] ret = new PlayingCard[tricks.size()][];
		int index = 0;
		for (List<PlayingCard> list : tricks) {
			PlayingCard[] item = list.toArray(new PlayingCard[list.size()]);
			ret[index++] = item;
		}
		return ret;
	}

	/**
	 * Unboxes trickIds in order.
	 */
	final int[] trickIdsArray() {
		int[] ret = new int[trickIds.size()];
		int index = 0;
		for (Integer i : trickIds) {
			ret[index++] = i;
		}
		return ret;
	}

	/**
	 * Status text for each seat, in seat order.
	 */
	final String[] handNames(Resources r) {
		String[] ret = new String[GameConstants.ITEM_COUNT];

		for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
			ret[i] = players[i].getStatusText(r);
		}
		return ret;
	}

	/**
	 * Writes everything except the hands, which saveHands writes. Negative indices are skipped so
	 * that loading returns its -1 defaults, and most ints are stored as short. ST.VERS is always
	 * written as 0, and ST.TS takes the current clock rather than timeStamp.
	 */
	final public void saveState(Map<String, Serializable> saved) {
		saved.put("ST.VERS", 0);
		saved.put("ST.DL", (short)dealCount);
		saved.put("ST.SA", skipAllowance);
		saved.put("ST.ST", (short)phase);
		saved.put("ST.DI", (short)bidderIndex);
		if (currentIndex >= 0) saved.put("ST.SI", (short)currentIndex);
		if (leadIndex >= 0) saved.put("ST.LI", (short)leadIndex);
		if (turnIndex >= 0) saved.put("ST.TI", (short)turnIndex);
		saved.put("ST.TO", (short)trickCount);
		saved.put("ST.SK", (short)skipCount);
		if (winnerIndex >= 0) saved.put("ST.WI", (short)winnerIndex);
		if (endIndex >= 0) saved.put("ST.EI", (short)endIndex);
		saved.put("ST.BD", (short)Bid.encode(currentBid));
		saved.put("ST.BF", bidFlagged);
		saved.put("ST.FF", outcome.ordinal());

		saved.put("ST.TM", matchTime);
		saved.put("ST.TS", System.currentTimeMillis());

		SavedGameStore.putCards(saved, "ST.OK", talon);
		SavedGameStore.putCards(saved, "ST.TK", trick);
		SavedGameStore.putRanks(saved, "ST.CP", rankLists);

		saveTricks(saved);
		saveTallies(saved);
		alertQueue.save(saved);
	}
	
	/**
	 * Writes each player under its current position i; loadHands reads them back rotated by
	 * seatOffset.
	 */
	final void saveHands(Map<String, Serializable> saved) {
		kittyHand.saveTo(saved);
		for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
			players[i].saveTo(saved, (short)i);
		}
	}
	
	/**
	 * Each trick goes under ST.PTK plus its index (ST.PTK0, ST.PTK1, ...). Only the size of
	 * trickIds records how many there are, so trickIds and tricks must stay the same length.
	 */
	private void saveTricks(Map<String, Serializable> saved) {
		SavedGameStore.putNumbers(saved, "ST.PTI", trickIds);
		int index = 0;
		for (List<PlayingCard> trick : tricks) {
			SavedGameStore.putCards(saved, "ST.PTK" + index++, trick);
		}
	}

	/**
	 * Reads one trick for each entry in trickIds and appends it to the existing list.
	 */
	private void loadTricks(Map<String, Serializable> saved) {
		SavedGameStore.getNumbers(saved, "ST.PTI", trickIds);
		for (int i = 0, count = trickIds.size(); i < count; i++) {
			List<PlayingCard> trick = new ArrayList<PlayingCard>(GameConstants.COLUMNS);
			SavedGameStore.getCards(saved, "ST.PTK".concat(String.valueOf(i)), trick);
			tricks.add(trick);
		}
	}

	/**
	 * The count goes under SCT.COUNT and each summary under the prefix SCT0, SCT1 and so on, in
	 * list order.
	 */
	private void saveTallies(Map<String, Serializable> saved) {
		saved.put("SCT.COUNT", (short)tallies.size());

		int i = 0;
		for (RoundSummary item : tallies) {
			String prefix = "SCT".concat(String.valueOf(i));
			item.save(prefix, saved);
			i++;
		}
	}

	/**
	 * Appends summaries in saved order; a missing count loads none.
	 */
	private void loadTallies(Map<String, Serializable> saved) {
		int size = SavedGameStore.getInt(saved, "SCT.COUNT", 0);
		for (int i = 0; i < size; i++) {
			String prefix = "SCT".concat(String.valueOf(i));
			RoundSummary item = RoundSummary.load(prefix, saved);
			tallies.add(item);
		}
	}

	/**
	 * Save slot name passed to the constructor.
	 */
	public String saveSlot;
}
