/*
 * Base of human and AI players: it holds a hand as one rank list per suit index and turns them
 * into an ordered card list on demand, with the trump suit moved last. When a bid is made, onBid
 * moves the joker and left bower into the trump suit. The "trumps last" order depends on a display
 * setting and the bid kind, and the played index is remapped whenever that order flips. It also
 * tracks what each player has shown about their suits (levels and counts), which only human
 * viewers get to see. Each player is saved under a "PL<n>." prefix together with a PlayerScore.
 */
package com.calnozo.fhp.hand;

import android.content.res.Resources;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankIterator;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.ai.AiPlayer;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.saved.SavedGameStore;
import com.calnozo.fhp.start.Tweaks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Player2 extends BaseHand {

	public static final class Level {
		public static final int MIN = 1;
		public static final int LOW = 2;
		public static final int MEDIUM = 3;
		public static final int HIGH = 4;
		public static final int VERY_HIGH = 5;
		public static final int MAX = 6;
		/**
		 * Aliases name the same six levels by what they mean for bidding and suit holding;
		 * suitLevels stores each level minus one, so it can index VALUES.
		 */
		public static final int NONE = MIN, BID = LOW, SUIT_STRONG = LOW, MID = MEDIUM, SUIT_MEDIUM = MEDIUM,
				WEAK = HIGH, SUIT_WEAK = HIGH, SUIT_MAYBE_VOID = VERY_HIGH, SUIT_VOID = MAX;

		private static final int[] VALUES = { MIN, LOW, MEDIUM, HIGH, VERY_HIGH, MAX, };

		public static int[] copyValues() {
			return VALUES.clone();
		}

		protected Level() {
		}
	}

	/** What a played card tells about its player's holding in a suit. */
	public enum SuitMark {
		/**
		 * Each mark carries the level that markSuit stores for the suit.
		 */
		LED(Level.MEDIUM), OFF_SUIT(Level.VERY_HIGH), VOID(Level.MAX);

		public final int level;

		SuitMark(int level) {
			this.level = level;
		}
	}

	protected PlayerType type;
	protected int trumpsLastMode;
	protected int playedIndex = -1;
	protected Bid lastBid = null;
	protected GameState game;
	public int seatIndex;
	protected PlayerScore playerScore;
	protected GameController controller;
	protected boolean trumpsLast;
	protected Rank bowerRank;
	protected boolean noLeftBower;
	protected boolean initiallyVisible;
	/**
	 * Per suit, the known level minus one; starts at Level.MIN - 1 = 0, which levelFor reads back
	 * as MIN.
	 */
	protected int[] suitLevels;
	protected int[] suitCounts;
	protected RankList[] rankLists;
	
	/**
	 * The player is created with a null name, and playerScore.loadFrom restores it afterwards. The
	 * rank lists are refilled straight from the save, without going through addCard.
	 */
	public static Player2 loadHand(final GameState game, final Map<String, Serializable> data, final int player, final int seatIndex) {
		final PlayerType type = Player2.loadType(data, player);
		final Player2 hand = Player2.createPlayer(game, type, null, seatIndex, HandLayout.ALL[seatIndex]);
		final String prefix = keyPrefix(player);
		hand.loadFrom(data, prefix);
		
		SavedGameStore.getRanks(data, prefix + "RNK", hand.rankLists);
		// If the overlap key is missing, the overlap follows the restored visibility.
		hand.seat.updateOverlap(SavedGameStore.getBoolean(data, prefix + "SSP", hand.visible));
        hand.lastBid = Bid.decode(SavedGameStore.getInt(data, prefix + "LBD", -1));
        SavedGameStore.getShorts(data, prefix + "SLU", hand.suitLevels);
        SavedGameStore.getShorts(data, prefix + "OMC", hand.suitCounts);
        
		hand.playerScore.loadFrom(data, player);
		
	    return hand;
    }

	private static String keyPrefix(final int player) {
	    return "PL" + player+ ".";
    }

	public static Player2 createPlayer(final GameState game, final PlayerType playerType, final String playerName, final int seatIndex, final HandLayout layout) {
		switch (playerType) {
		case HUMAN:
			return new HumanPlayer(playerName, game, seatIndex, layout);
		default:
			return new AiPlayer(playerName, playerType, game, seatIndex, layout);
		}
	}

	protected Player2(final String name, final GameState game, final int seatIndex, final HandLayout seat) {
		super(seat);
		this.game = game;
		this.seatIndex = seatIndex;
		
		final Tweaks settings = game.settings;
		playerScore = new PlayerScore(name);
		bowerRank = settings.getRankSetting();
		noLeftBower = settings.optionNoLead.getBooleanValue();
		initiallyVisible = settings.isUndoAllowed() || game.isSandbox();
		suitLevels = new int[GameConstants.SUIT_COUNT];
		suitCounts = new int[GameConstants.MAX_SUIT_INDEX];
		Arrays.fill(suitLevels, Level.MIN - 1);
		Arrays.fill(suitCounts, 0);
		
		rankLists = RankList.createArray();
	}
	
	public void attach(final GameActivity activity, final TableRenderer container, final GameController controller) {
		this.controller = controller;
    }

	@Override
	public final void setVisible(final boolean flag) {
		super.setVisible(flag);
		this.setOverlapped(flag);
	}

	public final void setOverlapped(final boolean flag) {
	    if (seat.isOverlapped() != flag) {
	    	seat.updateOverlap(flag);
	    	dirty = true;
	    }
    }

	public final Bid refreshLastBid() {
	    return lastBid = chooseBid();
    }

	/**
	 * When the joker is to be discarded and the list at MAX_SUIT_INDEX holds cards, the result is
	 * the number of cards in the lists below that index, which is where that list's cards begin in
	 * index order. For example, holding 3, 2, 4 and 1 cards before it gives index 10.
	 */
	public final int chooseDiscardIndex(final boolean discardJoker, final int discardCount) {
		if (discardJoker) {
			final RankList rankList = rankLists[GameConstants.MAX_SUIT_INDEX];
			if (!rankList.isEmpty()) {
				int count = 0;
				for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i++) {
					count += rankLists[i].size();
				}
				return count;
			}
		}
		return chooseCardToDiscard(discardCount);
	}
	
	public abstract int chooseCardToDiscard(final int discardCount);

	public final Suit pickTrumpSuit() {
		final Set<Suit> candidates = Bid.getAvailableSuits(game.players, game.settings);
		// With one candidate no choice is asked of the subclass; a chosen trump is marked at HIGH
		// for this player.
		final Suit trumpSuit = candidates.size() == 1 ? candidates.iterator().next() : pickSuit(candidates);
		if (trumpSuit != null) setSuitLevel(trumpSuit.ordinal(), Level.HIGH);
		return trumpSuit;
	}

	protected abstract Suit pickSuit(final Set<Suit> candidates);

	public boolean applyConfig(final AppSettings config) {
		// The integer setting is an index into the ScaleMode value table, so it must be within
		// that table's range.
		trumpsLastMode = AppSettings.ScaleMode.getValues()[config.trumpsLastSetting.getIntValue()];
		Bid currentBid = game.currentBid;
		// Always returns true, because updateTrumpsLast does.
		return updateTrumpsLast(currentBid == null ? null : currentBid.getKind());
    }

	private boolean updateTrumpsLast(final Bid.BidKind bidKind) {
		boolean newTrumpsLast = computeTrumpsLast(trumpsLastMode, bidKind);
		if (trumpsLast != newTrumpsLast) {
			// The played index must be remapped while trumpsLast still holds the old order,
			// because playedIndexFor reads the card by its old position and then finds it in the
			// new order.
			playedIndex = playedIndexFor(playedIndex, trumpsLast, newTrumpsLast);
			trumpsLast = newTrumpsLast;
			setDirty(true);
		}
		return true;
	}

	private int playedIndexFor(int index, final boolean oldTrumpsLast, final boolean newTrumpsLast) {
		if (index < 0) {
			return -1;
		}
		final PlayingCard card = getCard(index, oldTrumpsLast);
		if (card == null) {
			return -1;
		}
	    return indexOfCard(card, newTrumpsLast);
    }

	private static boolean computeTrumpsLast(final int mode, final Bid.BidKind kind) {
		switch (mode) {
		case AppSettings.ScaleMode.ALWAYS:
			return true;
		case AppSettings.ScaleMode.NEVER:
			return false;
		default:
			// In the default mode trumps go last unless the bid kind is negative; with no bid yet
			// they go last too.
			return kind == null || !kind.isNegative();
		}
	    
    }

	/**
	 * Removes the card's rank from its suit list and reports whether it was there; playedIndex is
	 * left unchanged.
	 */
	public final boolean playCard(final int index) {
		final PlayingCard card = cardAt(index);
		final RankList rankList = rankLists[card.value >> 8];
		final boolean flag = rankList.remove(card.getRank());
		if (flag) {
			dirty = true;
		}
		return flag;
	}

	public final PlayingCard cardAt(final int index) {
	    return getCard(index, trumpsLast);
    }

	private PlayingCard getCard(final int index, final boolean trumpsLast) {
	    return listCards(trumpsLast).get(index);
    }

	public final int indexOfCard(final PlayingCard card) {
	    return indexOfCard(card, trumpsLast);
    }

	private int indexOfCard(final PlayingCard card, boolean trumpsLast) {
	    return listCards(trumpsLast).indexOf(card);
    }

	/**
	 * super.resetToDefault leads to reset, which empties the rank lists. Tricks and points are
	 * cleared but the running score is kept, and the order goes back to what the current mode
	 * gives with no bid.
	 */
	@SuppressWarnings("boxing")
	@Override
	public void resetToDefault() {
		super.resetToDefault();
		lastBid = null;
		playerScore.takenTricks = playerScore.collectedPoints = 0;
		playedIndex = -1;
		setVisible(initiallyVisible);
		Arrays.fill(suitLevels, Level.MIN - 1);
		Arrays.fill(suitCounts, 0);
		updateTrumpsLast(null);
	}

	/**
	 * For a suited bid, the joker and, unless the no-left-bower option is set, the bower rank of
	 * the next suit move into the trump list as JOKER and LBOWER. The trump suit's own bower rank
	 * becomes RBOWER. The hand is marked dirty only if a card moved.
	 */
	public void onBid(final Bid currentBid) {
		final Suit suit = currentBid.getSuit();
		boolean mustRecalc = false;
		if (suit != Suit.NO_SUIT) {
			final int suitIndex = suit.ordinal();
			final boolean hasJoker = rankLists[Suit.NO_SUIT.ordinal()].remove(Rank.JOKER);
			final boolean hasLeftBower = noLeftBower ? false : rankLists[suit.next().ordinal()].remove(bowerRank);
			
			final RankList rankList = rankLists[suitIndex];
			if (hasJoker) {
				rankList.add(Rank.JOKER);
				mustRecalc = true;
			}

			if (hasLeftBower) {
				rankList.add(Rank.LBOWER);
				mustRecalc = true;
			}

			if (rankList.remove(bowerRank)) {
				rankList.add(Rank.RBOWER);
				mustRecalc = true;
			}
		}
		
		if (mustRecalc) {
			this.setDirty(true);
		}
		
		updateTrumpsLast(currentBid.getKind());
	}

	@Override
	public final void reset() {
		// Only the first SUIT_COUNT lists are cleared.
		for (int i = 0; i < GameConstants.SUIT_COUNT; i++) {
			rankLists[i].clear();
		}
		super.reset();
    }

	@Override
	public final void addCard(final PlayingCard card) {
	    int suitIndex = card.value >> 8;
	    int ordinal = card.getRankIndex();
	    rankLists[suitIndex].addOrdinal(ordinal);
	    dirty = true;
    }
	public final RankList getMergedRankList(final Suit suit) {
	    return mergeRankListAt(suit.ordinal(), rankLists[suit.ordinal()]);
    }

	public final RankList mergeRankList(final Suit suit, RankList rankList) {
	    return mergeRankListAt(suit.ordinal(), rankList);
    }

	/**
	 * Gives the ranks of a suit that this hand does not hold: the game's list for the suit minus
	 * the given ranks. For a human player it starts from a copy of that list. For the current
	 * human player, kitty cards of that suit are removed as well, since they are known.
	 */
	public final RankList mergeRankListAt(int suitIndex, RankList rankList) {
		final RankList merged = isHumanControlled() ? game.rankLists[suitIndex].copy() : game.rankListAt(suitIndex);
		merged.removeAll(rankList);

		if (seatIndex == game.currentIndex && isHumanControlled()) {
			for (PlayingCard card : game.kittyHand.getCards()) {
				if (card.value >> 8 == suitIndex) {
					merged.remove(card.getRank());
				}
			}
		}
		return merged;
    }

	public final PlayerScore getPlayerScore() {
	    return playerScore;
	}

	public final RankList getOwnRankList(Suit suit) {
		return rankLists[suit.ordinal()];
	}

	public final RankList getOwnRankListAt(int index) {
		return rankLists[index];
	}

	public final int countAllRanks() {
		int total = 0;
		for (RankList rankList : rankLists) {
			total += rankList.size();
		}
		return total;
	}
	
	// suit to start listing cards from, so that the trump suit ends up last
	private int trumpSuitOffset() {
		if (game.bidFlagged && game.currentBid != null) {
			Suit trump = game.currentBid.getSuit();
			if (trump != Suit.NO_SUIT) {
				// For example, trump ordinal 2 gives offset 3, and with 4 suits visited the order
				// is 3, 0, 1, 2, so the trump comes last. The mask wraps ordinal 3 to 0, which
				// keeps the plain order.
				return (trump.ordinal() + 1) & 3;
			}
		}
		return 0;
	}
	
	@Override
	public final List<PlayingCard> getCards() {
	    return listCards(trumpsLast);
    }

	@Override
	public final int getPlayedIndex() {
	    return playedIndex;
	}

	public final void saveTo(final Map<String, Serializable> data, final int player) {
		final String prefix = keyPrefix(player);
		super.saveTo(data, prefix);
		data.put(prefix + "TYP", type.name());
		SavedGameStore.putRanks(data, prefix + "RNK", rankLists);
		
		data.put(prefix + "SSP", seat.isOverlapped());
		data.put(prefix + "LBD", (short) Bid.encode(lastBid));
		SavedGameStore.putShorts(data, prefix + "SLU", suitLevels);
		SavedGameStore.putShorts(data, prefix + "OMC", suitCounts);
		
		playerScore.saveTo(data, player);
	}
	/**
	 * When an offset applies, one fewer list is walked, so the highest index is left out. The
	 * iterator may yield null ranks; these stay as null entries, which keeps positions stable, and
	 * filterCards drops them.
	 */
	private List<PlayingCard> listCards(final boolean trumpsLast) {
		List<PlayingCard> cards = new ArrayList<PlayingCard>(12);
		int offset = trumpSuitOffset();
		int suitCount = GameConstants.SUIT_COUNT - (offset > 0 ? 1 : 0);
		for (int i = 0; i < suitCount; i++) {
			int suitIndex = (i + offset) % suitCount;
			for (RankIterator ri = rankLists[suitIndex].rankIterator(trumpsLast); ri.hasNext(); ) {
				Rank rank = ri.next();
				cards.add(rank == null ? null : PlayingCard.ofIndices(suitIndex, rank.ordinal()));
			}
		}
	    return cards;
    }
	
	/**
	 * Built from a fresh list each call, so later changes to the hand do not affect the result.
	 */
	public final List<PlayingCard> filteredCards(final GameState.CardFilter filter) {
		return filterCards(getCards(), filter);
	}
	
	public static List<PlayingCard> filterCards(final List<PlayingCard> sourceCards, final GameState.CardFilter filter) {
		List<PlayingCard> resultCards = new ArrayList<PlayingCard>(sourceCards.size());
		for (PlayingCard card : sourceCards) {
			if (card != null && filter.accepts(card)) {
				resultCards.add(card);
			}
		}
		return resultCards;
	}

	/**
	 * Returns the dirty flag, which can already be true from an earlier change even if the index
	 * did not move.
	 */
	public final boolean setPlayedIndex(final int index) {
		if (index != playedIndex) {
			playedIndex = index;
			dirty = true;
		}
		return dirty;
	}

	public final boolean setSuitLevel(final int suitIndex, final int newLevel) {
		final int value = newLevel - 1;
		if (suitLevels[suitIndex] != value) {
			suitLevels[suitIndex] = value;
			return true;
		}
		return false;
	}

	/** A known void is never lowered; returns whether the level changed. */
	public final boolean markSuit(final int suitIndex, final SuitMark mark) {
		return suitLevels[suitIndex] != Level.MAX - 1 && setSuitLevel(suitIndex, mark.level);
	}

	public final int levelOf(final Player2 seenFrom, final Suit suit) {
	    return levelFor(seenFrom, suit.ordinal());
	}
	
	public final int levelFor(final Player2 seenFrom, final int suitIndex) {
		// Maps the stored value back through VALUES; for example, HIGH (4) is stored as 3 and read
		// as VALUES[3] = 4. Viewers that are not human always see MIN.
		return seenFrom.isHumanControlled() ? Level.copyValues()[suitLevels[suitIndex]] : Level.MIN;
    }

	public final int getTakenTricks() {
	    return playerScore.takenTricks;
    }

	public abstract boolean isHumanControlled();

	public final PlayerType getType() {
	    return type;
	}

	public static PlayerType loadType(final Map<String, Serializable> data, final int player) {
		final String prefix = keyPrefix(player);
	    // Enum.valueOf throws if the key is missing (null) or holds an unknown name.
	    return PlayerType.valueOf((String) data.get(prefix + "TYP"));
    }
	
	/**
	 * Takes a snapshot of the current list sizes; countFor returns that snapshot until this is
	 * called again.
	 */
	public final void updateSuitCounts() {
		for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i++) {
			suitCounts[i] = rankLists[i].size();
		}
	}

	public final int countFor(final Player2 seenFrom, final int suitIndex) {
	    return seenFrom.isHumanControlled() ? suitCounts[suitIndex] : 8;
    }
	
	public abstract Bid chooseBid();

	public final boolean isAtMaxLevel(final Player2 seenFrom, final Suit suit) {
		return isAtMaxLevel(seenFrom, suit.ordinal());
	}

	public final boolean isAtMaxLevel(final Player2 seenFrom, final int suitIndex) {
		// A null viewer counts as allowed to see the level.
		return (seenFrom == null || seenFrom.isHumanControlled())
			&& suitLevels[suitIndex] == Level.MAX - 1;
	}

	public final Collection<Suit> getSuitsAtMaxLevel() {
		Collection<Suit> suits = new ArrayList<>(GameConstants.MAX_SUIT_INDEX);
		final int maxLevel = Level.MAX - 1;
		Suit[] suitValues = Suit.values();
		for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i++) {
			if (suitLevels[i] == maxLevel) {
				suits.add(suitValues[i]);
			}
		}
		return suits;
	}

	public final String getDisplayName(final Resources resources) {
		final String name = playerScore.name;
		return CompatUtils.isNullOrEmpty(name) ? resources.getString(getNameResourceId()) : name;
	}

	protected abstract int getNameResourceId();

	public final Bid getLastBid() {
	    return lastBid;
	}

	public abstract int chooseCardToPlay();

	public static String describe(final Resources resources, final PlayerType type, final String name) {
	    // Humans show their name or a default label; AI players are formatted with their name or a
	    // default name plus the type's short label.
	    return type == PlayerType.HUMAN ?
	        (name.length() > 0 ? name : resources.getString(R.string.name_human_player))
	    :
	    	resources.getString(R.string.format_ai_player,
	        	(name.length() > 0 ? name : resources.getString(R.string.name_ai_player)),
	        	resources.getString(type.shortNameResId)
	    	);
    }

	public final void clearLastBid() {
	    lastBid = null;
    }

	public abstract String getStatusText(final Resources resources);

}
