package com.calnozo.fhp.hand.ai;

import com.calnozo.common.ReverseIterator;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Card choosing strategy that weights each candidate card and picks from the weights.
 */
public class BaseStrategy extends HandChooser {

	final float lowThreshold = baseValue * 0.6f;
	final float highThreshold = baseValue * 0.9f;

	public BaseStrategy(AiPlayer player, GameState state) {
		super(player, state);
	}

	/**
	 * Blanks and empty suits return the card count as the value, so an empty suit scores 0 and a
	 * blank suit scores one per blank held.
	 */
	final float misereSuitValue(Suit suit) {

		RankList list = view.getOwnRankList(suit);
		if(suit == Suit.NOSUIT || list.isEmpty())
			return list.size();

		RankList opposing = excludeRanks(suit, list, GameState.RankScope.Other);
		if(opposing.isEmpty())
			return 0.0f;

		// trace text is built but not output
		new StringBuilder("MISERE Suit ").append(suit.name());
		float val = misereValue(list.toLinkedList(),opposing);
		String.format("Suit MISERE evaluation: [%s] = %.1f",suit.name(), val);

		return val;
	}

	/* Given a sorted list of my rank values and a sorted list of opposing values,
	 * returns a value that represents the usefulness of avoiding tricks in this suit.
	 * The higher the number, the higher the value.
	 * Consumes myRanks from its end.
	 */
	static float misereValue(LinkedList<Rank> myRanks, RankList otherRanks) {

		int countThis = myRanks.size();
		float countOther = otherRanks.size();
		if( (countThis<=0)  || (countOther<=0))
			return 0.0f;

		float value = 0.0f;

		// Other ranks are walked from the end while myRanks is taken from its end, so both sides
		// move in step toward the start of their lists.
		Iterator<Rank> iter = ReverseIterator.reverseIterator(otherRanks.ranks);
		Rank otherRank = iter.next();
		float belowCount = 0.0f;	// number of other ranks counted below the current self rank
		float jpr;
		while( (countThis > 0) && (countOther > 0))
		{
			Rank thisRank = myRanks.getLast();
			belowCount = 0.0f;
			while( (otherRank != null) && (otherRank.compareTo( thisRank ) < 0))
			{
				belowCount += 1.0f;
				otherRank = nextOrNull(iter);
			}

			if( belowCount <= 0.0f )
			{
				/* no other rank counted for this card: remove it and move on */
				myRanks.removeLast();
				countThis --;
				// A self card with no other rank below it costs more than one opposing card. For
				// example, countOther 2 drops by 1.25 to 0.75. countOther may go below zero, which
				// ends the outer loop.
				countOther = (float)(countOther - (1 + Math.pow(2.0,-countOther)));
			}
			else
			{
				countOther = countOther - belowCount;
				while( (belowCount > 0.0f) && (countThis > 0))
				{
					if( countOther <= 0.0f )
					{
						value += 1.0f;
						// Once the opposing count is used up, each card adds a full 1.
						// belowCount then shrinks by 1 - 2^-s, plus the decrement that
						// follows.
						belowCount = (float)(belowCount - (1.0 - Math.pow(2.0, - belowCount)));
					}
					else
					{
						jpr =  1 - (float)Math.pow(2.0, - countOther);
						// Worked example: s=1 and countOther=1 give jpr=0.5, so the value grows by
						// 1 - 1*0.5 = 0.5 and countOther becomes 0.5.
						value += 1 - (float)Math.pow(2.0, 1.0f - belowCount) * jpr;
						countOther = countOther - jpr;
					}
					belowCount --;
					myRanks.removeLast();
					countThis --;
				}
			}
		}

		return value;
	}

	@Override
	final PlayingCard chooseDiscard() {

		// If any available in Blank, discard one of those
		RankList firstList = view.getOwnRankList(Suit.NOSUIT);

		if( ! firstList.isEmpty() ) {
			// A held blank is always discarded first, before any weighting is done.
			return PlayingCard.of(Suit.NOSUIT, firstList.get(0));
		}

		PlayingCardWeights stack = new PlayingCardWeights(GameConstants.SLOT_COUNT + 10);

		Suit values[] = Suit.values();

		for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i++) {

			RankList list = view.getOwnRankListAt(i);
			if(list.isEmpty())
				continue;

			Suit suit = values[i];
			RankList opposing = view.mergeRankListAt(i, list);
			if(opposing.isEmpty()) {
				for(Rank rank : list)
					stack.addCard(suit,rank,0.0f);
				continue;
			}

			LinkedList<Rank> me = list.toLinkedList();
			// misereValue consumes the list it is given, so it gets a copy and `me` stays intact
			// for the second call.
			final float bottomValue=misereValue(new LinkedList<Rank>(me), opposing);

			float suitWeight = bottomValue;

			if(bottomValue > 0.0f) {
				// Drops the first rank and measures how much the value falls without it. That
				// difference becomes the suit weight.
				me.removeFirst();
				final float withoutBottomValue=misereValue(
						new LinkedList<Rank>(me), opposing);

				suitWeight=(bottomValue - withoutBottomValue);
				// list.size() is at least 1 here, so the divisor is at least ln 2. For example,
				// three cards divide by ln 4, about 1.386.
				suitWeight /= Math.log(list.size()+1);
			}

			RankList unionList = HandChooser.unionBelow(list, opposing);

			int seat = view.seatIndex;
			Player2[] players = gameState.players;

			// Modify weights based on the other players' level in this suit
			for (;;) {
				// Visits every other seat exactly once and stops on returning to our own seat.
				// Each WEAK seat multiplies the weight by 0.85, so two give 0.7225.
				seat = GameState.nextSeat(seat);
				if(seat == view.seatIndex)
					break;

				Player2 other = players[seat];
				if(other.levelFor(view, i) == Player2.Level.WEAK)
					suitWeight *= 0.85f;
			}

			for(Rank rank : unionList)
				stack.addCard(suit,rank,suitWeight);
		}

		return chooseWeighted(stack);
	}

	@Override
	PlayingCard chooseLeadCard(boolean includeBlank) {

		PlayingCardWeights stack = new PlayingCardWeights();

		int nextIndex = gameState.currentIndex;
		if(nextIndex == view.seatIndex) {

			Suit values[] = Suit.values();

			nextCard:
			for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {

				Suit suit = values[i];

				RankList list = view.getOwnRankListAt(i);
				if(list.isEmpty())
					continue;

				if(suit == Suit.NOSUIT && ! includeBlank )
					continue;

				RankList opposing = view.mergeRankListAt(i, list);
				if(opposing.isEmpty() ) {

					for(Rank rank : list)
						stack.addCard(PlayingCard.of(suit,rank), 0);

					continue nextCard;
				}

				Iterator<Rank> myIter = ReverseIterator.reverseIterator(list.ranks);
				Iterator<Rank> opposingIter = ReverseIterator.reverseIterator(opposing.ranks);

				Rank myHigh = myIter.next();
				Rank opposingHigh = opposingIter.next();
				int remainingTrickCount = 0;

				// Counts the opposing ranks below my highest rank in this suit.
				while( (opposingHigh != null) && (opposingHigh.compareTo(myHigh) < 0) ) {
					remainingTrickCount++;
					opposingHigh = nextOrNull(opposingIter);
				}

				// When no opposing rank lies below, my top cards are added at 0.5 until one rises
				// above the remaining opposing high. If my ranks run out first, the suit is
				// finished.
				if (remainingTrickCount <= 0) {
					do {
						stack.addCard(PlayingCard.of(suit,myHigh), 0.5f);
						myHigh = nextOrNull(myIter);
						if(myHigh == null)
							continue nextCard;
					} while( myHigh.compareTo(opposingHigh) <= 0 );

					/*
					 * recount from the new rank
					 */
					while( (opposingHigh != null) && (opposingHigh.compareTo(myHigh) < 0) ) {
						remainingTrickCount++;
						opposingHigh = nextOrNull(opposingIter);
					}
				}

				float weight;

				// Further cards are added only when exactly one opposing rank lies below my high.
				// Other counts leave the suit with just the 0.5 entries, if any.
				if(remainingTrickCount == 1) {

					int opposingCount = opposing.size();

					// Worked example: three opposing cards give 0.8 * (1 - 2^-2) = 0.6. A single
					// opposing card gives weight 0.
					if (opposingCount > 1)
						weight = 0.80f * (1 - (float) Math.pow(2, 1 - opposingCount));
					else
						weight = 0.0f;

					/*
					 * Create LeadCards starting from myHigh
					 */
					while(true) {
						stack.addCard( PlayingCard.of(suit,myHigh), weight);
						myHigh = nextOrNull(myIter);
						// Stops at the first rank above the highest opposing rank still unpassed.
						if( (myHigh == null) || ( (opposingHigh != null) && (myHigh.compareTo(opposingHigh) > 0)) )
							break;
					}
				}
			}
		}
		else {
			Player2[] players = gameState.players;

			int turn = gameState.currentIndex;
			Player2 turnPlayer = players[turn];

			Player2 otherNeighbour;

			// otherNeighbour is whichever neighbour is not the player currently on turn.
			if(view.leftSeat == gameState.currentIndex)
				otherNeighbour = players[view.rightSeat];
			else
				otherNeighbour = players[view.leftSeat];

			Suit values[] = Suit.values();

			nextSuit:
			for(Suit suit:values) {

				RankList list = view.getOwnRankList(suit);
				int safeCount = list.size();
				if(safeCount <= 0)
					continue;

				if(suit == Suit.NOSUIT ) {
					/* special case: a blank is only offered when allowed */
					if(includeBlank)
						stack.addCard(suit,list.get(0), 0);

					continue nextSuit;
				}

				/* not a blank */

				float suitWeight = 0.0f;
				RankList opposingList = view.mergeRankList(suit, list);

				RankList leadRanks = unionAbove(list, opposingList);

				int level;

				if( (!opposingList.isEmpty()) && ((level = turnPlayer.levelOf(view,suit)) != Player2.Level.NONE) ) {

					int level2 = otherNeighbour.levelOf(view,suit);

					switch (level2) {
						case Player2.Level.NONE:
							suitWeight = 1.0f;
							break;
						case Player2.Level.LOW:
						case Player2.Level.MID:
							suitWeight = 0.8f;
							break;
						case Player2.Level.WEAK:
							suitWeight = 0.4f;
							break;
						default:
							suitWeight = 0.6f;
							break;
					}

					if (leadRanks.get(0).compareTo(opposingList.get(opposingList.size()-1)) > 0) {
						suitWeight *= 0.5f;
					} else if(allowsDiscard) {
						suitWeight = Math.min(suitWeight * 1.15f, 1.0f);
					}

					if (level == Player2.Level.LOW || level == Player2.Level.MID)
						suitWeight *= 0.2f;
					else if( level == Player2.Level.HIGH)
						suitWeight *= 1.2f;

					if(level2 != Player2.Level.NONE) {
						/* Adjust for the ratio of opposing cards to my cards */
						float delta = opposingList.size() - 1.5f * safeCount;
						if( delta > 0)
							suitWeight *= Math.min(1.2f, (suitWeight * opposingList.size()) / delta);
					}

					suitWeight = Math.min(suitWeight,1.0f);	// limit

				}

				// When set, only the first rank of leadRanks is offered for this suit.
				boolean anyHigh=view.isHumanControlled() && view.rightSeat==nextIndex;

				for(Rank rank:leadRanks) {
					stack.addCard(suit, rank, suitWeight);
					/* only the first card when the player on my right is next */
					if(anyHigh)
						break;
				}
			}
		}

		return chooseWeighted(stack);
	}

	@Override
	public Suit chooseSuit(Set<Suit> suitOptions) {
		// Picks uniformly by position in the set's iteration order. An empty set makes nextInt
		// throw IllegalArgumentException.
		int index = view.random.nextInt(suitOptions.size());
		Iterator<Suit> iter = suitOptions.iterator();
		for(int i=0; i<index; i++) {
			iter.next();
		}
		return iter.next();
	}

	@Override
	PlayingCard chooseFollowCard(PlayingCard lead) {

		Suit leadSuit = lead.getSuit();
		RankList anyList = view.getOwnRankList(leadSuit);

		PlayingCardWeights options = new PlayingCardWeights();
		int currentIndex = gameState.currentIndex;

		if( anyList.isEmpty() ) {
			addDefaultWeights(options,leadSuit);
		}
		else {
			Rank leadRank = lead.getRank();
			RankList opposing = view.mergeRankList(leadSuit, anyList);

			// The lead card is already on the table, so it no longer counts as an opposing card.
			opposing.remove(leadRank);
			RankList choices;

			if(currentIndex == view.leftSeat) {

				RankList above = takeAbove(anyList,opposing,leadRank);
				if( above.isEmpty() ) {

					// check below
					choices = takeBelow(anyList,opposing,leadRank);
				}
				else {

					RankList possibleTaker=takeBelow(opposing,anyList,above.get(0));
					if(!possibleTaker.isEmpty() && possibleTaker.get(0).compareTo(leadRank) > 0) {

						choices=takeBelow(anyList, opposing, leadRank);
						if( choices.isEmpty() ) {
							choices = above;
						}
					}
					else
						choices = above;
				}
			}
			else {
				choices = takeBelow(anyList,opposing,leadRank);
				if( choices.isEmpty() )
					choices = takeAbove(anyList,opposing,leadRank);
			}

			if( choices.isEmpty()) {
				//  all filtered...avoid tricks
			}

			for(Rank picked : choices) {
				options.addCard(leadSuit, picked, 1.0f);
			}
		}

		return super.chooseWeighted(options);
	}

	protected final void addDefaultWeights(PlayingCardWeights options, Suit leadSuit) {

		// cards in this suit not found...
		boolean addSuitWeights = true;

		if( leadSuit != Suit.NOSUIT ) {
			RankList possible = view.getOwnRankList(Suit.NOSUIT);
			if(!possible.isEmpty()) {
				addSuitWeights = ! gameState.settings.optionTurn.isEnabled();
				for(Rank pass : possible) {
					options.addCard(Suit.NOSUIT, pass, 0.0f);
				}
			}
		}

		if(addSuitWeights) {
			addSuitWeights(options,leadSuit,1.0f);
		}
	}

	@Override
	PlayingCard chooseTrickCard(List<PlayingCard> previousCards)  {

		int myIndex = gameState.currentIndex;

		// Needs at least two cards already played, since indexes 0 and 1 are both read.
		PlayingCard firstCard = previousCards.get(0);
		Suit firstSuit = firstCard.getSuit();
		Rank firstRank = firstCard.getRank();
		RankList anyList = view.getOwnRankList(firstSuit);
		int acrossIndex = gameState.leadIndex;
		PlayingCard secondCard = previousCards.get(1);
		Suit topSuit = secondCard.getSuit();
		Rank topRank = secondCard.getRank();

		/* topSuit and topRank end up as the card currently holding the trick */
		if(topSuit == firstSuit) {

			if(topRank.compareTo(firstRank) > 0) {
				acrossIndex=GameState.nextSeat(acrossIndex);
			}
			else
				topRank = firstRank;
		}
		else if(topSuit == Suit.NOSUIT) {
			acrossIndex=GameState.nextSeat(acrossIndex);
		}
		else {
			topRank = firstRank;
			topSuit = firstSuit;
		}

		PlayingCardWeights options = new PlayingCardWeights();
		if( anyList.isEmpty() ) {
			boolean addSuitWeights = true;

			if(firstSuit != Suit.NOSUIT) {
				RankList blank = view.getOwnRankList(Suit.NOSUIT);
				if(!blank.isEmpty()) {
					float w = 1.0f;

					if(gameState.settings.optionTurn.isEnabled()) {
						addSuitWeights = false;
					}
					else if((view.seatIndex!=myIndex) && (acrossIndex!=myIndex)) {
						/* Check if any suit is worth contesting */
						boolean contest = false;
						for (int index = 0; index < GameConstants.MAX_SUIT_INDEX; index++) {
							if(shouldContest(index, view.getOwnRankListAt(index))) {
								contest = true;
								break;
							}
						}
						if(!contest)
							w = 0.0f;
					}
					else {
						// The blank gets weight 0 when the current index is our own seat or the
						// seat holding the trick.
						w = 0.0f;
					}

					for(Rank rankOut : blank) {
						options.addCard(Suit.NOSUIT, rankOut, w);
					}
				}
			}
			if(addSuitWeights)
				addSuitWeights(options,firstSuit,0.8f);
		}
		else {
			// present my scoring options
			RankList opposing = view.mergeRankList(firstSuit, anyList);

			// Both played ranks leave the opposing list, but the second only when it followed
			// suit.
			opposing.remove(firstRank);

			if( firstSuit==topSuit ) {
				opposing.remove(topRank);
			}

			RankList choices=null;
			if( topSuit == firstSuit &&
					( (acrossIndex==myIndex) ||
					(view.seatIndex==myIndex) ||
					!shouldContest(firstSuit.ordinal(),anyList) )
				) {
				choices=takeBelow(anyList, opposing,topRank);
			}

			if( choices==null || choices.isEmpty() ) {
				choices = unionBelow(anyList, opposing);
			}

			for(Rank rankOut : choices) {
				options.addCard(firstSuit, rankOut, 0.0f);
			}
		}

		return super.chooseWeighted(options);
	}

	/* return whether or not to contest for this suit
	 */
	protected boolean shouldContest(int ordinal, RankList anyList) {

		if(anyList.isEmpty())
			return false;

		int level = priorityOf(ordinal);
		// Suits at the top two priority levels are never contested.
		if( level >= GameConstants.ITEM_COUNT-1)
			return false;

		Rank highestRank = anyList.first();
		RankList opposing = view.mergeRankListAt(ordinal, anyList);
		float toscore = 0.0f;
		// Counts the opposing ranks above my highest, stopping at the first one that is not above
		// it.
		for(Rank picked : opposing) {
			if(picked.compareTo(highestRank)>0)
				toscore+=1;
			else
				break;
		}
		if(toscore<=0) {
			return false;
		}

		// A random factor in [0,1) scales the count, and it is halved again for any nonzero level.
		// The result must exceed 0.3 of baseValue.
		toscore *= view.random.nextFloat();

		if(level>0)
			toscore*=0.5f;

		return ( baseValue*0.3f < toscore );
	}

	/* Walks both lists from their ends and returns true at the first
	 * pair where my rank is at or below the opposing rank.
	 */
	protected static boolean anyRankAtOrBelow(RankList myList, RankList opposingList) {

		Iterator<Rank> myCur = ReverseIterator.reverseIterator(myList.ranks);
		Iterator<Rank> theirCur = ReverseIterator.reverseIterator(opposingList.ranks);
		while( myCur.hasNext() && theirCur.hasNext() ) {

			if(myCur.next().compareTo(theirCur.next()) <= 0) {
				return true;
			}
		}

		return false;
	}

	protected void addSuitWeights(PlayingCardWeights options, Suit suit, float weight) {

		int turn = gameState.currentIndex;
		Player2 turnPlayer= null;
		// A negative current index leaves no turnPlayer, so the misere branch weights every suit.
		if(turn>=0)
			turnPlayer = gameState.players[turn];

		boolean safeFound = false;
		Suit values[] = Suit.values();
		// The entry count on entry lets the later truncation remove only entries this call added.
		int optionCount = options.entries.size();

		for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i++) {

			Suit nextSuit = values[i];
			if(nextSuit == suit)
				continue;

			RankList anyList = view.getOwnRankListAt(i);
			int count = anyList.size();
			if(count<=0) {
				continue;
			}

			RankList opposing = view.mergeRankListAt(i, anyList);
			RankList union = unionBelow(anyList,opposing);

			float suitWeight = 0.1f;

			if(turnPlayer != null && view != turnPlayer) {
				if(!opposing.isEmpty() && turnPlayer.isAtMaxLevel(view,nextSuit)) {
					if( anyList.first().compareTo(opposing.first()) > 0 ) {
						if(!safeFound) {
							/* drop the entries added by earlier suits in this call */
							while(true) {
								int size = options.entries.size();
								if(size <= optionCount)
									break;
								size--;
								options.entries.remove(size);
							}
							safeFound = true;
						}
						// Worked example: a union of four ranks gives each card weight 0.25.
						suitWeight = 1.0f / union.size();
					}
					else if(!safeFound) {
						suitWeight = 1.0f / count;
					}
				}
			}
			else {
				suitWeight = misereValue(anyList.toLinkedList(), opposing) / count;
			}

			for (Rank nextRank : union) {
				options.addCard(nextSuit, nextRank, suitWeight * weight);
			}
		}
	}
}
