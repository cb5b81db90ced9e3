/*
 * Base for the computer players' card choosers: subclasses supply the lead, follow, trick, discard
 * and suit choices and build on the helpers here. Those helpers compare rank lists, cut runs of
 * ranks out of one list relative to another, count neighbour seats flagged by isAtMaxLevel and
 * make a weighted random pick. The constructor copies per-game values from the game state and the
 * player, and handFactor is read only by chooseWeighted.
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
import com.calnozo.fhp.hand.PlayerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class HandChooser {
  
  /**
   * Values are copied once here, so later changes to the jokers flag or the slide option do not
   * reach an existing chooser; valueScale uses the deck size that matches the joker setting.
   */
  public HandChooser(AiPlayer playerView, GameState gameState) {
    view = playerView;
    this.gameState = gameState;
    
    handFactor = playerView.riskFactor();
    final int fullDeckSize;
    
    if (gameState.jokersEnabled) {
      baseValue = GameConstants.LAST_SLOT;
      fullDeckSize = GameConstants.MAX_CARD_INDEX;
    }
    else {
      baseValue = GameConstants.SLOT_COUNT;
      fullDeckSize = GameConstants.CARD_COUNT;
    }
    
    valueScale = 0.7f * baseValue / fullDeckSize;
    
    allowsDiscard = gameState.settings.optionSlide.isEnabled();
  }
  
  abstract PlayingCard chooseLeadCard(boolean allowsJoker);

  public abstract Suit chooseSuit(Set<Suit> list);
  
  abstract PlayingCard chooseFollowCard(PlayingCard leadCard);
  
  abstract PlayingCard chooseTrickCard(List<PlayingCard> trickCards);
  
  abstract PlayingCard chooseDiscard();
  
  // Our highest rank beats every rank still out (both lists descending)
  protected static boolean canTakeTrick(RankList own, RankList unseen) {
    // Empty own ranks never take; any own rank takes when nothing is unseen.
    return !own.isEmpty() && (unseen.isEmpty() || own.first().compareTo(unseen.first()) > 0);
  }

  // Sum over own ranks (bit per ordinal) of 1 / (1 + unseen ranks above it)
  protected static double suitStrength(int mask, RankList unseen) {
    // E.g. own bits at ordinals 12 and 10 with unseen ordinals 11 and 5: 12 has none above and
    // adds 1, 10 has one above and adds 1/2, for a total of 1.5.
    double strength = 0.0;
    for (int ord = Rank.MAX_ORDINAL; ord >= 0; ord--) {
      if ((mask & (1 << ord)) == 0) continue;
      int above = 0;
      for (Rank r : unseen) {
        if (r.ordinal() > ord) above++;
      }
      strength += 1.0 / (1 + above);
    }
    return strength;
  }

  // Tricks so far whose first card was of this suit
  protected final int countSuitLeads(Suit suit) {
    int count = 0;
    for (List<PlayingCard> trick : gameState.tricks) {
      if (!trick.isEmpty() && trick.get(0).getSuit() == suit) count++;
    }
    return count;
  }

  /**
   * Both overloads strip the exclusions from the list that rankListFor returns and hand that same
   * list back; this one removes them through its ranks collection.
   */
  public final RankList excludeRanks(Suit suit, List<Rank> exclusions, GameState.RankScope scope) {
    RankList list = gameState.rankListFor(suit, scope);
    list.ranks.removeAll(exclusions);
    return list;
  }
  
  protected final RankList excludeRanks(Suit suit, RankList exclusions, GameState.RankScope scope) {
    RankList list = gameState.rankListFor(suit, scope);
    list.removeAll(exclusions);
    return list;
  }
  
  // Own ranks above the given rank, from the highest down to the next rank of the other list
  protected static RankList takeAbove(RankList reference, RankList other, Rank rank) {
    LinkedList<Rank> found = new LinkedList<>();
    // In the order of the reverse walk of reference.ranks, the start is the first rank greater
    // than rank. The bound is the first rank of other, walked the same way, that is greater than
    // the start, or none if other is null or runs out. Ranks are collected from the start while
    // they stay below the bound, or to the end of the walk without one, and addFirst restores the
    // list order. E.g. walks 5, 8, 9, 11, 14 and 6, 10, 13 with rank 7 give start 8, bound 10 and
    // the result 9, 8.
    final Iterator<Rank> descIterator = ReverseIterator.reverseIterator(reference.ranks);
    Rank tracker = nextOrNull(descIterator);
    
    while (tracker != null && tracker.compareTo(rank) <= 0) {
      tracker = nextOrNull(descIterator);
    }
    
    if (tracker != null) {
      Rank otherValue = null;
      
      if (other != null) {
        Iterator<Rank> descOther = ReverseIterator.reverseIterator(other.ranks);
        otherValue = nextOrNull(descOther);
        
        while (otherValue != null && otherValue.compareTo(tracker) <= 0) {
          otherValue = nextOrNull(descOther);
        }
      }
      
      do {
        found.addFirst(tracker);
        
        if (!descIterator.hasNext()) {
          break;
        }
        
        tracker = descIterator.next();
      } while (otherValue == null || tracker.compareTo(otherValue) < 0);
    }
    
    return new RankList(found);
  }

  // Own ranks below the given rank, from the lowest up to the next rank of the other list
  protected static RankList takeBelow(RankList reference, RankList other, Rank rank) {
    LinkedList<Rank> found = new LinkedList<>();
    // Forward-walk mirror of takeAbove: it starts at the first rank below rank, bounds at the
    // first other rank below the start and collects while ranks stay above the bound, in forward
    // order. Neither method rechecks rank after the start.
    final Iterator<Rank> ascIterator = reference.iterator();
    Rank tracker = nextOrNull(ascIterator);
    
    while (tracker != null && tracker.compareTo(rank) >= 0) {
      tracker = nextOrNull(ascIterator);
    }
    
    if (tracker != null) {
      Rank otherValue = null;
      
      if (other != null) {
        Iterator<Rank> ascOther = other.iterator();
        otherValue = nextOrNull(ascOther);
        
        while (otherValue != null && otherValue.compareTo(tracker) >= 0) {
          otherValue = nextOrNull(ascOther);
        }
      }
    
      do {
        found.addLast(tracker);
        
        if (!ascIterator.hasNext()) {
          break;
        }
        
        tracker = ascIterator.next();
      } while (otherValue == null || tracker.compareTo(otherValue) > 0);
    }
    
    return new RankList(found);
  }
  
  /**
   * Same walk as takeAbove without a threshold, starting at the first rank of the reverse walk;
   * other must be non-null whenever reference has ranks. With no other rank above the start, the
   * loop stops after one pass and returns just the start, where takeAbove would take the rest of
   * the walk.
   */
  protected static RankList unionAbove(RankList reference, RankList other) {
    LinkedList<Rank> found = new LinkedList<>();
    final Iterator<Rank> descIterator = ReverseIterator.reverseIterator(reference.ranks);
    
    Rank referenceValue = nextOrNull(descIterator);
    
    if (referenceValue != null) {
      Iterator<Rank> descOther = ReverseIterator.reverseIterator(other.ranks);
      Rank otherValue = nextOrNull(descOther);
      
      while (otherValue != null && otherValue.compareTo(referenceValue) <= 0) {
        otherValue = nextOrNull(descOther);
      }
      
      do {
        found.addFirst(referenceValue);
        
        if (!descIterator.hasNext()) {
          break;
        }
        
        referenceValue = nextOrNull(descIterator);
      } while (otherValue != null && referenceValue.compareTo(otherValue) < 0);
    }
    
    return new RankList(found);
  }
  
  /**
   * Forward mirror of unionAbove; with no other rank below the first, only that first rank is
   * returned.
   */
  protected static RankList unionBelow(RankList reference, RankList other) {
    LinkedList<Rank> found = new LinkedList<>();
    Iterator<Rank> ascIterator = reference.iterator();
    
    Rank referenceValue = nextOrNull(ascIterator);
    
    if (referenceValue != null) {
      Iterator<Rank> ascOther = other.iterator();
      
      Rank otherValue = nextOrNull(ascOther);
      
      while (otherValue != null && otherValue.compareTo(referenceValue) >= 0) {
        otherValue = nextOrNull(ascOther);
      }
      
      do {
        found.addLast(referenceValue);
        
        if (!ascIterator.hasNext()) {
          break;
        }
        
        referenceValue = nextOrNull(ascIterator);
      } while (otherValue != null && referenceValue.compareTo(otherValue) > 0);
    }
    
    return new RankList(found);
  }
  
  protected static <T> T nextOrNull(Iterator<T> iterator) {
    return iterator.hasNext()? iterator.next() : null;
  }
  
  protected final <T> T chooseWeighted(WeightedList<T> cards) {
    final int size = cards.entries.size();
    
    if (size <= 0) {
      return null;
    }
    
    StringBuilder sb = new StringBuilder("Evaluations (");
    sb.append(size).append("):");
    for (WeightedList.Entry<T> e : cards) {
      sb.append("   ").append(e);
    }
    
    // Non-SMART players lift every weight by 0.1, so zero-weight entries also take part in the
    // draw.
    final float epsilon = view.getType() == PlayerType.SMART ? 0.0f : 0.1f;
    
    float total = 0.0f;
     
    for (WeightedList.Entry<T> evalCard : cards) {
      total += evalCard.value + epsilon;
    }
    
    WeightedList.Entry<T> chosen = null;
    
    if (total <= 0.0f) {
      // If all values are 0, choose a card at random
      chosen = cards.entryAt(view.random.nextInt(size));
    }
    else {
      // Perform weighted random selection on the cards weighted by their evaluation value
      Collections.sort(cards.entries, cards.byValueDesc);
      
      // Sorting reorders the caller's list. running is a point in [0, total * handFactor); the
      // loop subtracts weights heaviest first and, at each new weight, stops if running is already
      // negative, so the group of equal weights where it ran out is kept.
      float running = total * handFactor * view.random.nextFloat();
      
      float tracker = Float.NaN;
      List<WeightedList.Entry<T>> candidates = new ArrayList<>(size);
      
      // E.g. weights 3, 1, 1 with epsilon 0, handFactor 1 and a draw of 0.7: running 3.5 is 0.5
      // after the 3, the two 1s take it to -1.5, and one of them is picked at random. With a draw
      // of 0.4, running is -1 after the 3, the loop breaks at the first 1 and the 3 wins.
      for (Iterator<WeightedList.Entry<T>> iter = cards.iterator(); iter.hasNext(); ) {
        WeightedList.Entry<T> evalCard = iter.next();
        float value = evalCard.value + epsilon;
        
        if (value != tracker) {
          if (running < 0.0f) {
            break;
          }
          
          // A new weight starts a fresh group and drops the heavier entries before it.
          candidates.clear();
          tracker = value;
        }
        
        candidates.add(evalCard);
        running -= value;
      }
      
      final int candidateCount = candidates.size();
      
      final int chooseIndex = (candidateCount <= 1) ? 0 : view.random.nextInt(candidateCount);
      chosen = candidates.get(chooseIndex);
    }
    
    return chosen.item;
  }
  
  protected final int suitPriority(Suit suit) {
    return priorityOf(suit.ordinal());
  }
  
  /**
   * Ranges 0 to 2, adding one for each neighbour seat that isAtMaxLevel reports for this slot.
   */
  protected final int priorityOf(int slot) {
    int priority = 0;
    
    Player2[] players = gameState.players;
    
    if (players[view.leftSeat].isAtMaxLevel(view, slot)) {
      priority++;
    }
    if (players[view.rightSeat].isAtMaxLevel(view, slot)) {
      priority++;
    }
    
    return priority;
  }
  
  protected final AiPlayer view;
  protected final GameState gameState;
  
  /**
   * SmartChooser scales its probability thresholds by this.
   */
  protected final float baseValue;
  protected final float valueScale;
  
  protected final boolean allowsDiscard;
  
  /**
   * Scales the draw range in chooseWeighted: above 1 it reaches further down the sorted list,
   * below 1 it stays among the heavier entries.
   */
  private final float handFactor;
}
