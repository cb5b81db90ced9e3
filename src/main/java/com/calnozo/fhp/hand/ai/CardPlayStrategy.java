/*
 * Picks which card an AI seat plays by overriding BaseStrategy's lead, follow, contest and
 * suit-weighting hooks. In most cases it compares our ranks in a suit with the current player's
 * ranks and with a candidate list guessed for the other neighbour. It then adds cards with float
 * weights to a PlayingCardWeights, which the parent's chooseWeighted turns into the final card.
 * Several cases are handed back to the parent: the first trick (a trickCount of zero or less) in
 * every hook, our own turn in the follow and weighting hooks, and our later leads. hasWinningPlay
 * and shouldOvertake serve both shouldContest and the follow logic, and buildSuitCandidates
 * produces every next-player guess. Draws from view.random make several choices probabilistic.
 */
package com.calnozo.fhp.hand.ai;

import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerType;

/**
 * view, gameState, baseValue and allowsDiscard are not declared here, so they are inherited
 * through BaseStrategy; every method reads our own hand through view and the table through
 * gameState.
 */
public final class CardPlayStrategy extends BaseStrategy {
    /**
     * Initialised after the BaseStrategy constructor returns, so it uses whatever baseValue that
     * constructor left. It serves only as the base of Math.pow in chooseFollowCard, where the keep
     * chance is aggressionRatio raised to the number of next-player candidates; a ratio of 0.5
     * with three candidates gives 0.125.
     */
    public final float aggressionRatio = (baseValue + 10.0f) / ((GameConstants.MAX_SCORE - 1) * 10 + baseValue);
    
    public CardPlayStrategy(AiPlayer player, GameState gameState) {
        super(player, gameState);
    }
    
    /**
     * Handles four cases: our lead on the first trick builds its own weighted pool, our later
     * leads and an opponent's first-trick lead go to the parent, and an opponent's later lead is
     * weighed suit by suit against the current and next players.
     */
    @Override
    final PlayingCard chooseLeadCard(boolean allowJoker) {
        int currentIndex = gameState.currentIndex;
        // A trickCount of zero or less counts as the first trick.
        boolean firstTrick = (gameState.trickCount > 0) ? false : true;
        PlayingCard card;
        
        if (view.seatIndex == currentIndex) {
            // My lead.
            if (firstTrick) {
                Suit[] suits = Suit.values();
                PlayingCardWeights weightedCards = new PlayingCardWeights();
                
                for (int suitIndex = 0; suitIndex < GameConstants.SUIT_COUNT; suitIndex++) {
                    RankList ownRanks = view.getOwnRankListAt(suitIndex);
                    int count = ownRanks.size();
                    // Suits we are void in add nothing to the pool.
                    if (count <= 0) {
                        continue;
                    }
                    
                    RankList mergedRanks = view.mergeRankListAt(suitIndex, ownRanks);
                    // Dividing strength by ln(count + 2) damps long suits: one card divides by
                    // about 1.10 and four cards by about 1.79, so a strength of 0.5 gives weights
                    // near 0.45 and 0.28.
                    double strength = suitStrength(ownRanks.toMask(), mergedRanks);
                    // Suit strength, damped by the number of cards held
                    float weight = (float) (strength / Math.log(count + 2.0));
                    RankList refined = unionAbove(ownRanks, mergedRanks);
                    Rank mergedTop = mergedRanks.last();
                    
                    // Only a suit weighted above 0.2 whose own last rank compares below the merged
                    // list's last rank can switch to takeAbove, and only when unionAbove gave
                    // fewer ranks than minCount.
                    if ((weight > 0.2f) && (ownRanks.last().compareTo(mergedTop) < 0)) {
                        // minCount is three quarters of the merged list, truncated, capped by our
                        // card count: 6 merged ranks give 4, and holding 3 cards lowers it to 3.
                        int minCount = Math.min(count, (int) (mergedRanks.size() * 0.75f));
                        if (refined.size() < minCount) {
                            refined = takeAbove(ownRanks, mergedRanks, mergedTop);
                        }
                    }
                    
                    // Every rank of a suit gets that suit's weight, so all its cards compete on
                    // equal terms.
                    for (Rank rank : refined) {
                        weightedCards.addCard(suits[suitIndex], rank, weight);
                    }
                }
                
                // All suits are pooled together before the parent's chooseWeighted makes the pick.
                card = super.chooseWeighted(weightedCards);
            }
            else {
                card = super.chooseLeadCard(allowJoker);
            }
        }
        else {
            // --------------------------------------
            // Opponent's lead
            if (gameState.trickCount <= 0) {
                // First trick --> Consult parent class
                card = super.chooseLeadCard(allowJoker);
            }
            else {
                Player2[] players = gameState.players;
                Player2 current = players[currentIndex];
                // nextPlayer is whichever of our two neighbouring seats is not the current player;
                // nextTurnLeft records that the current player sits on our left.
                boolean nextTurnLeft = (view.leftSeat == currentIndex);
                Player2 nextPlayer = players[nextTurnLeft ? view.rightSeat : view.leftSeat];
                
                PlayingCardWeights weightedCards = new PlayingCardWeights();
    
                // Traverse through each suit for which cards are available in hand
                // and analyze scenario.
                for (Suit suit : Suit.values()) {
                    RankList ownRanks = view.getOwnRankList(suit);
                    if (ownRanks.isEmpty()) {
                        continue;
                    }
                    else if (suit == Suit.NOSUIT) {
                        // The NOSUIT list is offered only when allowJoker is set, as one entry
                        // (its rank at index 0) weighted 0f, and never goes through the suit
                        // analysis below.
                        if (allowJoker) {
                            weightedCards.addCard(suit, ownRanks.get(0), 0f);
                        }
                        continue;
                    }
                    
                    RankList mergedRanks = view.mergeRankList(suit, ownRanks);
                    RankList currentRanks = current.getOwnRankList(suit);
                    // Default kept when no branch below sets a weight, which happens when the
                    // current player is void and unionBelow is chosen.
                    float weight = 0.01f;
                    RankList refined;
                    
                    if (currentRanks.isEmpty()) {
                        // Current player is void in this suit.
                        unionAbove(ownRanks, mergedRanks);
                        
                        // suitCandidates returns null when isAtMaxLevel holds for nextPlayer; this
                        // check treats null the same as an empty candidate list.
                        RankList nextPlayerRanks = suitCandidates(nextPlayer, suit, mergedRanks, currentRanks);
                        if ((nextPlayerRanks == null) || nextPlayerRanks.isEmpty() || (nextPlayerRanks.first().compareTo(ownRanks.last()) < 0)) {
                            refined = unionBelow(ownRanks, mergedRanks);
                        }
                        else {
                            RankList ownOffense = unionAbove(ownRanks, mergedRanks);
                            Rank nextPlayerTop = nextPlayerRanks.last();
                            RankList stealRanks;
                        
                            // stealRanks is assigned only when the first clause holds, and the
                            // third clause runs only if it is non-empty. With the current player
                            // on our left any non-empty steal set suffices; otherwise its first
                            // rank must also compare below the next player's first.
                            if ((ownOffense.last().compareTo(nextPlayerTop) < 0)
                                && !(stealRanks = takeAbove(ownRanks, nextPlayerRanks, nextPlayerTop)).isEmpty()
                                && (nextTurnLeft || (stealRanks.first().compareTo(nextPlayerRanks.first()) < 0))) {
                                refined = stealRanks;
                                weight = 0.30f;
                            }
                            else {
                                refined = ownOffense;
                                weight = 0.20f;
                            }
                        }
                    }
                    else {
                        // currentRanks is non-empty in this branch, so first() yields a rank.
                        Rank currentBottom = currentRanks.first();
                        
                        // When our last rank compares above the current player's first, unionBelow
                        // is offered at full weight if we hold two or more cards; a single card
                        // gets a random weight in [0.5, 1).
                        if (ownRanks.last().compareTo(currentBottom) > 0) {
                            refined = unionBelow(ownRanks, mergedRanks);
                            weight = (ownRanks.size() > 1) ? 1f : (view.random.nextFloat() * 0.5f + 0.5f);
                        }
                        else {
                            // Otherwise our candidates are unionAbove against the current player's
                            // ranks, and longestRun is their last rank.
                            refined = unionAbove(ownRanks, currentRanks);
                            
                            Rank longestRun = refined.last();
                            Rank currentTop = currentRanks.last();
                            
                            // Check if next player is likely to run higher
                            RankList remains = suitCandidates(nextPlayer, suit, mergedRanks, currentRanks);
    
                            // ownRanks is non-empty here, so denom is at least 1. risk is our
                            // share of the cards counted: 2 own, 3 current and 5 candidates give
                            // 0.2, which is below 0.3 and selects weight 0.4.
                            int denom = ownRanks.size() + currentRanks.size();
                            if (remains != null) {
                                denom += remains.size();
                            }
                            float risk = (float)ownRanks.size() / denom;
    
                            if (longestRun.compareTo(currentTop) < 0) {
                                refined.first().compareTo(currentTop);
                                
                                // The defensive switch is considered only when the current player
                                // is on our right and candidates exist. A next-player top at or
                                // above currentTop switches to takeAbove at 0.4 or 0.6, or leaves
                                // the suit at 0.1 if that list is empty.
                                if (!nextTurnLeft && (remains != null)) {
                                    Rank nextPlayerTop = remains.last();
                                    if ((nextPlayerTop != null) && (nextPlayerTop.compareTo(currentTop) >= 0)) {
                                        RankList defense = takeAbove(ownRanks, currentRanks, currentTop);
                                        if (!defense.isEmpty()) {
                                            weight = risk < 0.3 ? 0.4f : 0.6f;
                                            refined = defense;
                                        }
                                        else {
                                            weight = 0.1f;
                                        }
                                    }
                                    else {
                                        // allowsDiscard raises the weight from 0.6 to 0.9 when the
                                        // next player's top compares below currentTop.
                                        weight = allowsDiscard ? 0.9f : 0.6f;
                                    }
                                }
                                else {
                                    weight = allowsDiscard ? 0.9f : 0.6f;
                                }
                            }
                            else {
                                // Our longest run already reaches currentTop: 0.8 when the next
                                // player's candidates are null, else 0.4 or 0.6 by risk.
                                weight = (remains == null) ? 0.8f : (risk < 0.3 ? 0.4f : 0.6f);
                            }
                        }
                    }
                    
                    for (Rank rank : refined) {
                        weightedCards.addCard(suit, rank, weight);
                    }
                }
                
                card = chooseWeighted(weightedCards);
            }
        }
        
        return card;
   }
               
    /**
     * Follows the parent when this seat is the current player or on the first trick. Otherwise
     * every chosen lead-suit rank gets weight 1f, and a hand void in the lead suit uses
     * addDefaultWeights instead.
     */
    @Override
    final PlayingCard chooseFollowCard(PlayingCard leadCard) {
        PlayingCard card;
        int currentIndex = gameState.currentIndex;
        
        if ((view.seatIndex == currentIndex)
            || (gameState.trickCount <= 0)) {
            card = super.chooseFollowCard(leadCard);
        }
        else {
            Player2[] players = gameState.players;
            Player2 current = players[currentIndex];
            boolean nextTurnLeft = (view.leftSeat == currentIndex);
            Player2 nextPlayer = players[nextTurnLeft ? view.rightSeat : view.leftSeat];
            Suit leadSuit = leadCard.getSuit();
            Rank leadRank = leadCard.getRank();
            PlayingCardWeights weightedCards = new PlayingCardWeights();
            RankList leadRanks = view.getOwnRankList(leadSuit);
            RankList mergedRanks = view.mergeRankList(leadSuit, leadRanks);
            // The lead card is already on the table, so its rank leaves the merged pool before
            // candidates are built from it.
            mergedRanks.remove(leadRank);
            
            if (leadRanks.isEmpty()) {
                // Void in suit
                super.addDefaultWeights(weightedCards, leadSuit);
            }
            else {
                RankList currentRanks = current.getOwnRankList(leadSuit);
                RankList firstRanks;
                // Built once from that pool minus the current player's ranks; null when
                // isAtMaxLevel holds for nextPlayer.
                RankList nextPlayerRanks = suitCandidates(nextPlayer, leadSuit, mergedRanks, currentRanks);
                
                // If our first lead-suit rank compares below the lead rank, unionBelow is used
                // directly and the win checks are skipped.
                if (leadRanks.first().compareTo(leadRank) < 0) {
                    firstRanks = unionBelow(leadRanks, mergedRanks);
                }
                else if (!hasWinningPlay(current, nextPlayer, leadSuit.ordinal(), leadRanks, currentRanks, nextPlayerRanks)) {
                    // Have no offense capability.  take low if possible.
                    firstRanks = takeBelow(leadRanks, mergedRanks, leadRank);
                    // takeBelow can come back empty when none of our ranks fits below the lead
                    // rank; takeAbove then supplies the candidates instead.
                    if (firstRanks.isEmpty()) {
                        firstRanks = takeAbove(leadRanks, mergedRanks, leadRank);
                    }
                }
                else {
                    firstRanks = takeAbove(leadRanks, mergedRanks, leadRank);
                    
                    // With the current player on our left, takeBelow against the current player's
                    // ranks replaces firstRanks when it is non-empty and either firstRanks has no
                    // last rank or the current player's best above the lead compares at or below
                    // ours. If the current player has nothing above the lead, unionBelow against
                    // the merged pool is used.
                    if (nextTurnLeft) {
                        RankList revisedRanks = takeBelow(leadRanks, currentRanks, leadRank);
                        if (!revisedRanks.isEmpty()) {
                            Rank firstTop = firstRanks.last();
                            
                            if (firstTop != null) {
                                Rank currentTop = takeAbove(currentRanks, leadRanks, leadRank).last();
                                
                                if (currentTop == null) {
                                    firstRanks = unionBelow(leadRanks, mergedRanks);
                                }
                                else if (currentTop.compareTo(firstTop) <= 0) {
                                    firstRanks = revisedRanks;
                                }
                            }
                            else {
                                firstRanks = revisedRanks;
                            }
                        }
                    }
                    else {
                        leadRanks.copy().remove(leadRank);
                        
                        // keepChance is the probability of keeping the takeAbove follow; it stays
                        // 0 unless a case below sets it.
                        if (nextPlayerRanks != null) {
                            // Chance of keeping the high follow
                            float keepChance = 0f;
                            
                            // An empty candidate list keeps the high follow for certain unless the
                            // joker test passes. If it passes, the chance is JOKER_COUNT /
                            // CARD_COUNT while the jokersWild setting is off, and otherwise stays
                            // 0.
                            if (nextPlayerRanks.isEmpty()) {
                                if (!gameState.jokersEnabled && gameState.rankLists[Suit.NOSUIT.ordinal()].contains(Rank.JOKER)
                                    && !suitCandidates(nextPlayer, Suit.NOSUIT, view.getMergedRankList(Suit.NOSUIT), current.getOwnRankList(Suit.NOSUIT)).isEmpty()) {
                                    if (!gameState.settings.jokersWild.isEnabled()) {
                                        keepChance = (float) GameConstants.JOKER_COUNT / GameConstants.CARD_COUNT;
                                    }
                                }
                                else {
                                    keepChance = 1f;
                                }
                            }
                            else if (nextPlayerRanks.last().compareTo(leadRank) > 0) {
                                int nextPlayerStrength = nextPlayerRanks.size();
                                // More candidates than baseValue leave keepChance at 0; since
                                // nextFloat() is never below 0, the test below then always
                                // replaces the follow.
                                if (!(nextPlayerStrength > baseValue)) {
                                    keepChance = (float)Math.pow(aggressionRatio, nextPlayerStrength);
                                }
                            }
                            else {
                                // A next-player top that does not compare above the lead rank
                                // keeps the follow, because nextFloat() is always below 1.
                                keepChance = 1f;
                            }
                            
                            // Replacing means offering unionBelow against the current player's
                            // ranks instead.
                            if (view.random.nextFloat() >= keepChance) {
                                firstRanks = unionBelow(leadRanks, currentRanks);
                            }
                        }
                    }
                }
                
                for (Rank rank : firstRanks) {
                    weightedCards.addCard(leadSuit, rank, 1f);
                }
            }
            
            card = chooseWeighted(weightedCards);
        }
        
        return card;
    }
    
    /**
     * Here ownRanks holds the current player's ranks in the suit, matching the argument order
     * hasWinningPlay expects, while ownCurrentRanks are ours.
     */
    @Override
    protected final boolean shouldContest(int suitIndex, RankList ownCurrentRanks) {
        int currentIndex = gameState.currentIndex;
        // The next seat is the neighbour that is not the current player, as in the lead and follow
        // logic.
        int nextIndex = (currentIndex == view.leftSeat) ? view.rightSeat : view.leftSeat;
        Player2 current = gameState.players[currentIndex];
        Player2 nextPlayer = gameState.players[nextIndex];
        RankList ownRanks = current.getOwnRankListAt(suitIndex);
        RankList mergedRanks = view.mergeRankListAt(suitIndex, ownCurrentRanks);
        // The third argument is the pool of candidate ranks and the fourth is removed from it.
        RankList nextPlayerRanks = buildSuitCandidates(nextPlayer, suitIndex, mergedRanks, ownRanks);
        
        return hasWinningPlay(current, nextPlayer, suitIndex, ownCurrentRanks, ownRanks, nextPlayerRanks);
    }
    
    /**
     * Determines if there's a chance that we can win, in this suit or in another one.
     * @param current Player2 currently on lead
     * @param nextPlayer Next player
     * @param suitIndex Suit index
     * @param ownCurrentRanks Our current ranks
     * @param ownRanks Current player's ranks in this suit
     * @param nextPlayerRanks Next player's possible cards
     * @return True, if there's a chance, False, if we can't win.
     */
    private boolean hasWinningPlay(Player2 current, Player2 nextPlayer, int suitIndex, RankList ownCurrentRanks, RankList ownRanks, RankList nextPlayerRanks) {
        // Can we can take the trick?
        if (canTakeTrick(ownCurrentRanks, ownRanks)) {
            return true;
        }
        
        // Check if we can overtake the other player
        if (shouldOvertake(current, suitIndex, ownCurrentRanks, nextPlayerRanks)) {
            return true;
        }
        
        // Can't beat him in this suit, but can we beat someone else?
        for (int index = 0; index < GameConstants.SUIT_COUNT; index++) {
            if (index == suitIndex) {
                continue;
            }
            
            ownCurrentRanks = view.getOwnRankListAt(index);
            if (ownCurrentRanks.isEmpty()) {
                continue;
            }
            
            ownRanks = current.getOwnRankListAt(index);
            if (canTakeTrick(ownCurrentRanks, ownRanks)) {
                return true;
            }
            
            // Candidates for this suit come from our merged list minus the current player's ranks
            // in it.
            nextPlayerRanks = buildSuitCandidates(nextPlayer, index, view.mergeRankListAt(index, ownCurrentRanks), ownRanks);
            if (shouldOvertake(current, index, ownCurrentRanks, nextPlayerRanks)) {
                return true;
            }
        }
    
        return false;
    }
    
    /**
     * This method determines whether we should overtake the other player or not.
     * @param currentPlayer Player2 currently on lead
     * @param suitIndex Suit index
     * @param ownCurrentRanks Our ranks in this suit
     * @param nextPlayerRanks An estimate of the next player's likely ranks
     * @return True, if we should overtake; False, if we should avoid the other player
     */
    private boolean shouldOvertake(Player2 currentPlayer, int suitIndex, RankList ownCurrentRanks, RankList nextPlayerRanks) {
        // With no ranks of ours, or a null candidate list, there is nothing to overtake.
        if (ownCurrentRanks.isEmpty() || (nextPlayerRanks == null)) {
            return false;
        }
        
        // gap counts the next player's candidates, in list order, that compare above our first
        // rank, and it stops at the first one that does not; candidates comparing above, above,
        // below give a gap of 2.
        Rank top = ownCurrentRanks.first();
        int gap = 0;
        
        for (Rank rank : nextPlayerRanks) {
            if (rank.compareTo(top) > 0) {
                gap++;
            }
            else {
                break;
            }
        }
        
        if (gap <= 0) {
            return false;
        }
        
        // A gap larger than baseValue is always contested.
        if (gap > baseValue) {
            return true;
        }
        
        // If the current player's count for the suit reaches the gap, we overtake; when it is
        // lower, the outcome is random.
        int count = currentPlayer.countFor(view, suitIndex);
        
        if (count >= gap) {
            return true;
        }
        
        // nextInt(gap - count + 1) is 0 in one of gap - count + 1 cases, so this returns true with
        // odds (gap - count) / (gap - count + 1): gap 3 and count 1 give 2/3.
        return view.random.nextInt(gap - count + 1) > 0;
    }
    
    /**
     * Overload taking a Suit; its ordinal serves as the suit index.
     */
    private RankList suitCandidates(Player2 player, Suit suit, RankList poolRanks, RankList removedRanks) {
        return buildSuitCandidates(player, suit.ordinal(), poolRanks, removedRanks);
    }

    /**
     * Returns null, not an empty list, when isAtMaxLevel holds for the player.
     */
    private RankList buildSuitCandidates(Player2 player, int suitIndex, RankList poolRanks, RankList removedRanks) {
        if (player.isAtMaxLevel(player, suitIndex)) {
            return null;
        }
        
        // Works on poolRanks.copy(), then takes removedRanks out of it.
        RankList candidates = poolRanks.copy();
        candidates.removeAll(removedRanks);
        
        // Remove cards known to exist in the talon (for smart players)
        if (view.getType() == PlayerType.SMART) {
            for (PlayingCard card : gameState.talon) {
                // The bits above the low eight of card.value are compared with the suit index to
                // pick talon cards of this suit.
                if (card.value >> 8 == suitIndex) {
                    candidates.remove(card.getRank());
                }
            }
        }
        
        return candidates;
    }

    /**
     * Outside our own turn and the first trick, weighs every suit we hold, except ignoreSuit,
     * against the current player's ranks; otherwise the parent does the work. Each weight is
     * scaled by multiplier when added.
     */
    @Override
    protected final void addSuitWeights(PlayingCardWeights weightedCards, Suit ignoreSuit, float multiplier) {
        int currentIndex = gameState.currentIndex;
        
        if ((currentIndex == view.seatIndex)|| (gameState.trickCount <= 0)) {
            super.addSuitWeights(weightedCards, ignoreSuit, multiplier);
            return;
        }
        
        Player2 currentPlayer = gameState.players[currentIndex];
        Suit[] allSuits = Suit.values();
        
        for (int suitIndex = 0; suitIndex < GameConstants.SUIT_COUNT; suitIndex++) {
            Suit suit = allSuits[suitIndex];
            if (suit == ignoreSuit) {
                continue;
            }
            
            RankList ownRanks = view.getOwnRankListAt(suitIndex);
            if (ownRanks.size() <= 0) {
                continue;
            }
    
            RankList mergedRanks = view.mergeRankListAt(suitIndex, ownRanks);
            RankList currentRanks = currentPlayer.getOwnRankListAt(suitIndex);
            // 0.1 applies when the current player is void in the suit, over unionBelow against the
            // merged pool.
            float weight = 0.1f;

            RankList exclRanks = unionBelow(ownRanks, mergedRanks);
            
            if (!currentRanks.isEmpty()) {
                // Current player not void in this suit.
                exclRanks = unionBelow(ownRanks, currentRanks);
                // ratio spreads 0.5 over the candidate count: 4 ranks give 0.125, so the suit
                // weighs 0.625 when its first rank compares above the current player's first, else
                // 0.125.
                float ratio = 0.5f / exclRanks.size();
            
                weight = exclRanks.first().compareTo(currentRanks.first()) > 0 ? 0.5f + ratio : ratio;
            }
    
            for (Rank rank : exclRanks) {
                weightedCards.addCard(suit, rank, weight * multiplier);
            }
        }
    }
}
