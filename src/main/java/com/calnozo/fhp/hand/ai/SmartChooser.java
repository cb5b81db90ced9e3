/*
 * Computer player that weights cards by estimating how many tricks its ranks can take against the
 * ranks still held by others, then leaves the final pick to the base class's weighted draw.
 * chooseLeadCard scores each held suit and may add a joker lead, recording in preferredSuit the
 * suit that the next chooseSuit call returns once. chooseFollowCard and chooseTrickCard choose
 * between a run of ranks above the card to beat and a run below it. Many branches depend on draws
 * from the player's Random, so the same hand can be played differently.
 */
package com.calnozo.fhp.hand.ai;

import com.calnozo.common.ReverseIterator;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.start.Tweaks.LevelOption;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class SmartChooser extends BaseStrategy {
  
  /**
   * Divides the probability expressions in shouldPlayRank and chooseLeadCard, so a larger value
   * makes those branches rarer.
   */
  public SmartChooser(AiPlayer playerView, GameState gameState) {
    super(playerView, gameState);
    
    threshold = baseValue + GameConstants.ITEM_COUNT * 10;
  }
  
  /**
   * Returns a score, not a count. scoreTracker starts at the number of other ranks and drops by
   * estimateTrickValue for each other rank found below the current own rank, and again after each
   * own rank. Each own rank adds a delta scaled by countScale, which falls by a quarter per own
   * rank, and own ranks left once the tracker reaches 0 repeat the last delta.
   */
  private static float estimateTricks(RankList ownRanks, RankList otherRanks) {
    LinkedList<Rank> listedRanks = ownRanks.toLinkedList();
    int ownCount = listedRanks.size();
    
    if (ownCount == 0) {
      return 0.0f;
    }
    
    // E.g. one own rank over one other rank: the tracker falls from 1 to 0, counted is 1, delta is
    // 2^1 + 1 = 3 and the score is 3; with the other rank higher, nothing is counted and the score
    // is 0.
    int otherCount = otherRanks.size();
    
    if (otherCount <= 0) {
      return ownCount;
    }
    
    // Run down the other players' ranks in descending order
    final Iterator<Rank> otherDesc = ReverseIterator.reverseIterator(otherRanks.ranks);
    Rank otherRank = otherDesc.next();
    
    float scoreTracker = otherCount;
    
    float total = 0.0f, delta = 0.0f;
    float countScale = 1.0f;
    
    while (ownCount > 0 && scoreTracker > 0.0f) {
      Rank ownRank = listedRanks.removeLast();
      --ownCount;
      
      int counted = 0;
      
      // otherRank carries over between own ranks; when the other ranks run out, the tracker is
      // zeroed and the estimate ends.
      while (otherRank.compareTo(ownRank) < 0) {
        ++counted;
        scoreTracker -= estimateTrickValue(scoreTracker);
        
        if (scoreTracker <= 0.0f || !otherDesc.hasNext()) {
          scoreTracker = 0.0f;
          break;
        }
        
        otherRank = otherDesc.next();
      } 
      
      if (counted <= 0) {
        delta = 0.0f;
      }
      else if (counted <= 1) {
        delta = ((float) Math.pow(2.0, 1.0f - scoreTracker) + 1.0f) * countScale;
      }
      else {
        // Several ranks passed subtract 2^(1 - counted), e.g. 0.5 for two.
        delta = ((float) Math.pow(2.0, 1.0f - scoreTracker) + 1.0f - (float) Math.pow(2.0, 1.0f - counted)) * countScale;
      }
      
      total += delta;
      scoreTracker -= estimateTrickValue(scoreTracker);
      countScale *= 0.75f;
    }
    
    return total + ownCount * delta;
  }
  
  /**
   * Space 1 gives 1, space 2 gives 1.5 and space 0 gives 0; the value nears 2 as space grows.
   */
  private static double estimateTrickValue(float space) {
    return 2.0 - Math.pow(2.0, 1.0f - space);
  }
  
  @Override
  final PlayingCard chooseLeadCard(boolean allowsJoker) {
    final boolean jokerLead = allowsJoker && !view.getOwnRankList(Suit.NOSUIT).isEmpty();
    
    // Count the suits we hold and the suits only others still hold
    int heldSuitCount = 0;
    boolean takesTrick[] = new boolean[GameConstants.MAX_SUIT_INDEX];
    Arrays.fill(takesTrick, false);
    
    int voidSuitCount = 0;
    
    // takesTrick is filled for held suits and read later when judging the other suits;
    // voidSuitCount sets the chance of a zero-weight lead further down.
    for (int s = 0; s < GameConstants.MAX_SUIT_INDEX; ++s) {
      RankList ownRanks = view.getOwnRankListAt(s);
      RankList allRanks = view.mergeRankListAt(s, ownRanks);
      
      if (ownRanks.isEmpty()) {
        if (!allRanks.isEmpty()) {
          ++voidSuitCount;
        }
      }
      else {
        ++heldSuitCount;
        takesTrick[s] = canTakeTrick(ownRanks, allRanks);
      }
    }
    
    if (heldSuitCount <= 0) {
      return PlayingCard.of(Suit.NOSUIT, Rank.JOKER);
    }
    
    final PlayingCardWeights eval = new PlayingCardWeights();
    final Suit[] suits = Suit.values();
    
    // spentSuits exists only at the medium level, so at levels other than low and medium the joker
    // block below always exits.
    final int jokerSetting = jokerLead? gameState.settings.getJokerLevelValue() : 0;
    final Set<Suit> spentSuits = (jokerSetting == LevelOption.LEVEL_MEDIUM)? gameState.getUsedSuits() : null;
    
    final Random random = view.random;
    
    for (int s = 0; s < GameConstants.MAX_SUIT_INDEX; ++s) {
      Suit suit = suits[s];
      float suitValue = 0.0f;
      
      RankList ownRanks = view.getOwnRankListAt(s);
      
      if (!ownRanks.isEmpty()) {
        int opponentCount = countVoidSeats(s);

        float tricksInSuit = 0.0f;
        RankList allRanks;
        
        // A suit ruled out here still adds all its own ranks at weight 0 in the loop at the end.
        if (opponentCount >= GameConstants.PLAYER_COUNT - 1 || (allRanks = view.mergeRankListAt(s, ownRanks)).isEmpty()) {
          // Too many other players are out of the suit, or nobody else holds it
          suitValue = 0.0f;
        }
        else {
          tricksInSuit = estimateTricks(ownRanks, allRanks);
          
          // Drop the highest of the other ranks, keeping at least one
          RankList takenHalf = allRanks.copy();
          // Removes up to PLAYER_COUNT - 1 ranks from the end, never the last one left.
          for (int more = 0; more < GameConstants.PLAYER_COUNT - 1; ++more) {
            int size = takenHalf.size();
            if (size > 1) {
              takenHalf.removeAt(--size);
            }
          }
          
          // do/while(false) lets the joker checks leave with break. A joker is weighed only when
          // no other seat is flagged for the suit, at least one trick is expected and more than
          // PLAYER_COUNT - 1 ranks remain after trimming.
          do {
            if (jokerLead && opponentCount == 0 && tricksInSuit >= 1 && takenHalf.size() > GameConstants.PLAYER_COUNT - 1) {
              if (jokerSetting != LevelOption.LEVEL_LOW && (spentSuits == null || spentSuits.contains(suit))) {
                // Except at the low level, only suits not used yet at the medium level qualify
                break;
              }
              
              float jokerDelta;
              
              // With one held suit, the joker weight is the trick estimate capped at 1. Otherwise
              // it is 0 unless the estimate against the trimmed list reaches 1; e.g. 4 against it
              // and 3 overall give 4 / 2 * 1.2 + ln 3 ≈ 3.5.
              if (heldSuitCount <= 1) {
                jokerDelta = Math.min(1.0f, tricksInSuit);
              }
              else {
                float leadDelta = estimateTricks(ownRanks, takenHalf);
                if (leadDelta < 1.0f) {
                  jokerDelta = 0.0f;
                }
                else {
                  jokerDelta = leadDelta / 2 * 1.20f + (float) Math.log(tricksInSuit);
                }
              }
              
              // Only the first entry is checked: if it is a joker, its weight is raised when the
              // new one is higher or wins a coin flip on a tie, and preferredSuit follows.
              // Otherwise a new joker entry is added with this suit preferred.
              if (!eval.entries.isEmpty()) {
                WeightedList.Entry<PlayingCard> entry = eval.entryAt(0);
                
                if (entry.item.getRank() == Rank.JOKER) {
                  float prevDelta = entry.value;
                  
                  if (jokerDelta > prevDelta || (jokerDelta == prevDelta && random.nextBoolean())) {
                    entry.value = jokerDelta;
                    preferredSuit = suit;
                  }
                  
                  break;
                }
              }
              
              eval.addCard(Suit.NOSUIT, Rank.JOKER, jokerDelta);
              preferredSuit = suit;
            }
          } while (false);
          
          RankList highRanks = unionAbove(ownRanks, takenHalf);
          float leadWeight = 0.0f;
          
          // Below half a trick, the weight is 0.5 while this player has taken fewer than 5 tricks
          // and trickCount is under 8, else 1.0.
          if (tricksInSuit < 0.5f) {
            if (view.getPlayerScore().takenTricks < 5 && 10 - gameState.trickCount > 2) {
              leadWeight = 0.5f;
            }
            else {
              leadWeight = 1.0f; 
            }
            ownRanks = highRanks;
          }
          else if (voidSuitCount > tricksInSuit && random.nextFloat() * (voidSuitCount - tricksInSuit + 1) >= 1) {
            leadWeight = 0.0f;
            ownRanks = highRanks;
          }
          else {
            leadWeight = 0.2f;
            
            RankList withoutTop = ownRanks.copy();
            withoutTop.removeAt(0);
            float takingSuits = 0.0f;
            
            if (canTakeTrick(withoutTop, allRanks)) {
              ++takingSuits;
            }
            
            for (int otherSuitIndex = 0; otherSuitIndex < GameConstants.MAX_SUIT_INDEX; ++otherSuitIndex) {
              if (otherSuitIndex != s && takesTrick[otherSuitIndex]) {
                ++takingSuits;
              }
            }
            
            // leadRatio is how far the estimate falls without that rank. Above 1, the suit
            // switches to the unionBelow run, weighted at least 0.9, with probability takingSuits
            // * baseValue / (heldSuitCount * threshold), where the local threshold hides the field
            // read as this.threshold.
            float leadRatio = tricksInSuit - estimateTricks(withoutTop, allRanks);
            
            if (leadRatio > 1) { 
              float threshold = takingSuits * baseValue / (heldSuitCount * this.threshold);
              
              if (random.nextFloat() < threshold) {
                leadWeight = Math.max(0.9f, (float) Math.log(tricksInSuit) + ((opponentCount > 0 && takenHalf.size() > 2)? 0.25f : 0.65f));
                ownRanks = unionBelow(ownRanks, takenHalf);
              }
              else {
                ownRanks = highRanks;
              }
            }
            else {
              ownRanks = highRanks;
            }
          }
          
          suitValue = leadWeight;
        }
      }
      
      for (Rank eachRank: ownRanks) {
        eval.addCard(suit, eachRank, suitValue);
      }
    }
    
    return super.chooseWeighted(eval);
  }
  
  // Counts the other seats that are out of the given suit
  private int countVoidSeats(int suit) {
    int opponentCount = 0;
    
    final int start = view.seatIndex;
    final Player2[] players = gameState.players;
    
    int seat = start;
    
    // Walks GameState.nextSeat until it returns to this seat, so nextSeat must cycle back to the
    // start; each other seat is tested with isAtMaxLevel for the suit index.
    while (true) {
      seat = GameState.nextSeat(seat);
      
      if (seat == start) {
        return opponentCount;
      }
      
      if (players[seat].isAtMaxLevel(view, suit)) {
        ++opponentCount;
      }
    }
  }
  
  /**
   * Takes threatRank out of a copy and counts the suits that could still win a trick: this one if
   * the rest beat every other rank, plus each other held suit where canTakeTrick holds. None gives
   * false; otherwise it returns true with probability tricks * baseValue / (held suits *
   * threshold).
   */
  private boolean shouldPlayRank(
      int suit, RankList ownHoldings, RankList allHoldings, Rank threatRank,
      Random random) {
    
    RankList remainingRanks = ownHoldings.copy();
    remainingRanks.remove(threatRank);
    
    float tricksInSuit = canTakeTrick(remainingRanks, allHoldings)? 1.0f : 0.0f;
    int heldSuitCount = 1;

    for (int otherSuit = 0; otherSuit < GameConstants.MAX_SUIT_INDEX; ++otherSuit) {
      if (otherSuit != suit) {
        RankList otherRanks = view.getOwnRankListAt(otherSuit);
        
        if (!otherRanks.isEmpty()) {
          RankList otherAll = view.mergeRankListAt(otherSuit, otherRanks);
          
          ++heldSuitCount;
          
          if (canTakeTrick(otherRanks, otherAll)) {
            ++tricksInSuit;
          }
        }
      }
    }
    
    if (tricksInSuit <= 0.0f) {
      return false;
    }
    
    float threshold = tricksInSuit * baseValue / (heldSuitCount * this.threshold);

    return random.nextFloat() < threshold;
  }
  
  /**
   * Sums, over other suits we hold none of but the merged list still shows, the other seats not
   * flagged by isAtMaxLevel. E.g. one flagged seat makes a suit add PLAYER_COUNT - 2, and a suit
   * with all other seats flagged adds nothing.
   */
  private int countOpenTricks(int suitIndex) {
    int limit = 0;
    
    for (int otherSuit = 0; otherSuit < GameConstants.MAX_SUIT_INDEX; ++otherSuit) {
      if (otherSuit != suitIndex) {
        RankList otherOwn = view.getOwnRankListAt(otherSuit);
        
        if (otherOwn.isEmpty()) {
          int opponentCount = countVoidSeats(otherSuit);
          if (opponentCount < GameConstants.PLAYER_COUNT - 1) {
            RankList allRanks = view.mergeRankListAt(otherSuit, otherOwn);
            if (!allRanks.isEmpty()) {
              limit += GameConstants.PLAYER_COUNT - 1 - opponentCount;
            }
          }
        }
      }
    }
    
    return limit;
  }
  
  @Override
  final PlayingCard chooseFollowCard(PlayingCard leadCard) {
    final PlayingCardWeights eval = new PlayingCardWeights();
    
    Suit leadSuit = leadCard.getSuit();
    
    RankList ownRanks = view.getOwnRankList(leadSuit);
    
    final Random random = view.random;
    
    // Out of the lead suit, the first joker goes in at weight 0. The other cards come from
    // addSuitWeights unless a joker is held and the turn option is on, in which case the joker is
    // the only entry.
    if (ownRanks.isEmpty()) {
      boolean jokerLead = false;
      
      RankList justJokers = view.getOwnRankList(Suit.NOSUIT);
      
      if (!justJokers.isEmpty()) {
        eval.addCard(Suit.NOSUIT, justJokers.get(0), 0);
        jokerLead = true;
      }
      
      if (!jokerLead || !gameState.settings.optionTurn.isEnabled()) {
        addSuitWeights(eval, leadSuit, 1);
      }
    }
    else {
      Rank cardRank = leadCard.getRank();
      // The lead rank leaves the merged list so it does not bound the runs; highRanks and lowRanks
      // are the runs above and below it.
      RankList allRanks = view.mergeRankList(leadSuit, ownRanks);
      allRanks.remove(cardRank);
      
      RankList highRanks = takeAbove(ownRanks, allRanks, cardRank);
      RankList lowRanks = takeBelow(ownRanks, allRanks, cardRank);
      
      // The low run is played if there is no high run, or if there is a low run and
      // shouldPlayRank, tested with index 0 of our ranks, says no.
      if (highRanks.isEmpty() ||
          !(lowRanks.isEmpty() || shouldPlayRank(leadSuit.ordinal(), ownRanks, allRanks, ownRanks.get(0), random))) {
        // Dump the dog
        highRanks = lowRanks;
      }
      else {
        float tricksInSuit = estimateTricks(ownRanks, allRanks);
        
        // With more than one trick expected, the unionBelow run is played if the left seat is
        // flagged for the suit, or with chance 1 - 1/tricksInSuit. Otherwise, when other suits
        // have n open tricks, the low run takes over with chance n/(n+1) times 1/(high run size +
        // 0.5), e.g. 2/3 * 0.4 for n = 2 and a run of 2.
        if (tricksInSuit > 1) {
          if (gameState.players[view.leftSeat].isAtMaxLevel(view, leadSuit) || random.nextFloat() * tricksInSuit >= 1) {
            highRanks = unionBelow(ownRanks, allRanks);
          }
          else {
            int tricksAvailable = countOpenTricks(leadSuit.ordinal());
            if (tricksAvailable > 0) {
              int roll = random.nextInt(tricksAvailable + 1);
              if (roll > 0) {
                float threshold = highRanks.size() + 0.5f; 
                if (random.nextFloat() * threshold < 1) {
                  // Dump the dog
                  highRanks = lowRanks;
                }
              }
            }
          }
        }
        else { // few tricks expected: dump the dog when you have it
          if (!lowRanks.isEmpty()) {
            highRanks = lowRanks;
          }
        } 
      }
      
      for (Rank eachRank : highRanks) {
        eval.addCard(leadSuit, eachRank, 1.0f);
      }
    }
    
    return super.chooseWeighted(eval);
  }
  
  @Override
  public final Suit chooseSuit(Set<Suit> candidates) {
    Suit choice = preferredSuit;
    
    if (choice != null && !candidates.contains(choice)) {
      choice = null;
    }
    
    preferredSuit = null;
    
    return choice; 
  }
  
  @Override
  final PlayingCard chooseTrickCard(List<PlayingCard> trickCards) {
    // Needs at least two trick cards. The card to beat becomes the follow card when it is a higher
    // card of the lead suit, or a joker on a suited lead; otherwise it stays the lead card.
    final PlayingCard leadCard = trickCards.get(0);
    
    final Suit trickSuit = leadCard.getSuit();
    final Rank trickRank = leadCard.getRank();
    final RankList ownHoldings = view.getOwnRankList(trickSuit);
    
    final int leadIndex = gameState.leadIndex;
    boolean playSuit = true;
    
    final PlayingCard followCard = trickCards.get(1);
    Suit followSuit = followCard.getSuit();
    Rank followRank = followCard.getRank();
    
    // Find the card that currently wins the trick
    if (followSuit == trickSuit) {
      if (followRank.compareTo(trickRank) > 0) {
        GameState.nextSeat(leadIndex);
        followSuit = trickSuit;
      }
      else {
        followRank = trickRank;
        followSuit = trickSuit;
      }
    }
    else if (followSuit == Suit.NOSUIT) {
      GameState.nextSeat(leadIndex);
    }
    else {
      followRank = trickRank;
      followSuit = trickSuit;
    }
    
    PlayingCardWeights eval = new PlayingCardWeights();
    
    // Out of the trick suit, each joker goes in at weight 0 unless the trick was led in NOSUIT.
    // The other cards come in at 0.8 unless jokers are held and the turn option is on.
    if (ownHoldings.isEmpty()) {
      if (trickSuit != Suit.NOSUIT) {
        final RankList jokers = view.getOwnRankList(Suit.NOSUIT);
        
        if (!jokers.isEmpty()) {
          playSuit = !gameState.settings.optionTurn.isEnabled();
          
          for (Rank joker : jokers) {
            eval.addCard(Suit.NOSUIT, joker, 0.0f);
          }
        }
      }
      
      if (playSuit) {
        addSuitWeights(eval, trickSuit, 0.8f);
      }
    }
    else {
      // Only a winning joker makes the suits differ, and then the whole unionAbove run is offered.
      // Otherwise the choice mirrors chooseFollowCard against the winning rank, which is also
      // removed from the merged list.
      RankList allHoldings = view.mergeRankList(trickSuit, ownHoldings);
      allHoldings.remove(trickRank);
      
      RankList highRanks;
      
      if (trickSuit != followSuit) {
        highRanks = unionAbove(ownHoldings, allHoldings);
      }
      else {
        allHoldings.remove(followRank);
        highRanks = takeAbove(ownHoldings, allHoldings, followRank);
        RankList lowRanks = takeBelow(ownHoldings, allHoldings, followRank);
        
        final Random random = view.random;
        
        if (highRanks.isEmpty() || !(lowRanks.isEmpty() || shouldPlayRank(trickSuit.ordinal(), ownHoldings, allHoldings, ownHoldings.get(0), random))) {
          highRanks = lowRanks;
        }
        else {
          float tricksInSuit = estimateTricks(ownHoldings, allHoldings);
          
          if (tricksInSuit > 1) {
            if (gameState.players[view.leftSeat].isAtMaxLevel(view, trickSuit) || random.nextFloat() * tricksInSuit >= 1) {
              highRanks = unionBelow(ownHoldings, allHoldings);
            }
            else {
              int tricksAvailable = countOpenTricks(trickSuit.ordinal());
              if (tricksAvailable > 0) {
                int roll = random.nextInt(tricksAvailable + 1);
                if (roll > 0) {
                  float threshold = highRanks.size() + 0.5f; 
                  if (random.nextFloat() * threshold < 1) {
                    highRanks = lowRanks;
                  }
                }
              }
            }
          }
          else { // few tricks expected: dump the dog when you have it
            if (!lowRanks.isEmpty()) {
              highRanks = lowRanks;
            }
          } 
        }
      }
      
      for (Rank eachRank: highRanks) {
        eval.addCard(trickSuit, eachRank, 1.0f);
      }
    }
    
    return super.chooseWeighted(eval);
  }
  
  private Suit preferredSuit;
  private float threshold;
}
