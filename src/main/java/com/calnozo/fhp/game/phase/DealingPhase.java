/*
 * Deals a freshly shuffled deck to the players and the kitty in three rounds of 3, 4 and 3 cards,
 * and animates each packet flying from the bidder's seat to its target hand. resetTrick builds the
 * deck and clears the round, then playTrick deals, and it can stop partway through when a wait or
 * animation is cancelled. Progress is held in dealStage, dealtCount and roundState.turnIndex, and
 * saveState/restoreState persist the first two with the deck, so a later playTrick resumes at the
 * same hand. A tap sets skipAnimation so the rest of that call deals without pauses or animation.
 */
package com.calnozo.fhp.game.phase;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.calnozo.common.util.MathUtils;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.config.AppSettings.Density;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.HandLayout;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.animation.CardAnimation.AnimationType;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.flow.GameState.Outcome;
import com.calnozo.fhp.games.SoundPlayer2.SoundEffect;
import com.calnozo.fhp.hand.BaseHand;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

/**
 * 카드를 딜링해 주는 단계이다.
 */
public final class DealingPhase extends BasePlayer {

	// ---------------------------------------------------
	// constants
	
	/**
	 * 딜링 단계마다 한 번에 나눠주는 카드 수를 정의해둔 것이다.
	 */
	private static final int[] DEAL_SIZES = 
			new int[] {3, 4, 3};

	// ---------------------------------------------------
	// instance fields
	
    /**
     * 사용할 카드덱
     */
    private PlayingCard[] deck = null;
    /**
     * 작은 카드덱을 사용하는지 여부
     */
    private final boolean useSmallDeck;

    /**
     * 딜링 애니메이션을 어떻게 표시할지 지정하는 설정값을 가지고 있다.
     */
	private int dealMode;

	/**
	 * Pause before each packet, in the units waitForFlags takes; set in applySettings from the
	 * pause factor.
	 */
	private int dealDelay;

	private boolean notifyOnReset;

	/**
	 * Set by onTap and cleared at the start of playTrick; while true, packets are added to hands
	 * with no wait, sound or animation.
	 */
	private boolean skipAnimation;

	private Random random;

	/**
	 * 현재까지 딜링을 한 횟수
	 */
	private int dealStage;

	/**
	 * 지금까지 덱에서 나눠준 카드의 개수를 가지고 있다. 
	 */
	private int dealtCount;
	
	// ---------------------------------------------------
	// constructors
    public DealingPhase(
    		GameActivity activity,
    		GameController controller,
			GameState roundState,
    		TableRenderer renderer) {
    	super(activity, controller, roundState, renderer);
        // The no-joker option selects the smaller deck, which createDeck builds with fewer cards
        // and which deals one card less to the kitty.
        this.useSmallDeck = roundState.settings.optionNoJoker.isEnabled();
        this.random = roundState.random;
    }

    // ---------------------------------------------------
	// overriding Phase methods
    
	@Override
	public final void applySettings(AppSettings settings) {
		super.applySettings(settings);
		
        dealMode = Density.valueForIndex(settings.dealAnimSetting.getIntValue());
        // A pause factor of 0.5 gives round(0.5 * 100) = 50.
        dealDelay = Math.round(settings.getPauseFactor() * 100);
        notifyOnReset = settings.resetNoteSetting.isEnabled();
	}
    
    @Override
	public final boolean playTrick() {
    	skipAnimation = false;

        this.trickView.refreshState();

        Player2[] players = roundState.players;
		BaseHand kittyHand = roundState.kittyHand;
		int basePos = roundState.bidderIndex;
        BaseHand bidderHand = players[basePos];
        PlayingCard[] dealtCards = new PlayingCard[4];
        
        trickView.showOnLockScreen();
        trickView.drawNameLabels();
        trickView.detailMode = TableRenderer.Mode.DEAL;
        trickView.redraw();
        
        // 딜링할 핸드를 찾고 카드를 전달하는 루프
        int dealSize = DEAL_SIZES.length;
    	// roundState.turnIndex holds an absolute seat, and it is turned into an offset from the
    	// seat after the bidder. With the bidder at seat 2, seat 3 becomes offset 0. A kitty seat
    	// (at or above PLAYER_COUNT) is kept as is, so a resumed deal goes straight to the kitty.
    	int turnIndex = roundState.turnIndex;
        if (turnIndex < GameConstants.PLAYER_COUNT) {
        	turnIndex = turnIndex - basePos - 1;
        	if (turnIndex < 0) {
        		turnIndex += GameConstants.PLAYER_COUNT;
        	}
        }
    	dealLoop:
        while (dealStage < dealSize) {
        	// Offsets below PLAYER_COUNT are players, and only stage 0 allows one more offset, the
        	// kitty, which is always served last.
        	int extra = GameConstants.PLAYER_COUNT;
    		if (dealStage == 0) {
                // 첫 번째 단계에서는 키티에도 카드를 나눠준다.
    			extra++;
    		}
    		int count = DEAL_SIZES[dealStage];
    		int seat;
        	while (turnIndex < extra) {
                BaseHand seatHand;
            	if (turnIndex >= GameConstants.PLAYER_COUNT) {
            		seat = turnIndex;
            		if (useSmallDeck) {
            			// count is per stage, and the kitty is last in stage 0, so this only
            			// shortens the kitty's packet (3 becomes 2).
            			count--;
            		}
            		seatHand = kittyHand;
                } else {
                    // Offset 0 is the seat after the bidder, so the bidder receives last in each
                    // stage.
                    seat = (basePos + turnIndex + 1) % GameConstants.PLAYER_COUNT;
                    seatHand = players[seat];
                }
                
            	// The seat is stored before the wait so that a break here leaves turnIndex on the
            	// hand that has not yet received its cards.
            	roundState.turnIndex = seat;
            	System.arraycopy(deck, dealtCount, dealtCards, 0, count);
    			
    			// 딜링 사이에 잠시 기다린 뒤 효과음을 내는 부분
            	if (!skipAnimation && (dealMode != Density.NONE)) {    				
                    // A true result ends the deal with dealStage still below dealSize, and
                    // playTrick then returns true. dealtCount is unchanged, so the same packet is
                    // dealt again on resume.
                    if (gameControl.waitForFlags(dealDelay)) {
                    	break dealLoop;
                    }
    				gameControl.playEffect(SoundEffect.Deal);
    			}

    			// 카드가 전달되는 애니메이션을 표시해주는 부분
            	if (!skipAnimation && (dealMode != Density.NONE)) {
                	// Face-down hands get a plain stack image, and visible hands get the actual
                	// card faces.
                	PlayingCard[] cards = seatHand.isVisible() ? dealtCards : null;
                	
                	// 딜링 애니메이션에 사용될 비트맵을 만들어 주는 부분
                	if ((cards != null) || (cardView.scratchStackSize != count)) {
                		TableRenderer renderer = cardView.renderer;
                		Bitmap bitmap;
                		if (cards == null) {
                			bitmap = renderer.createStackBitmap(count, renderer.cardStep);
                		} else {
                			float stride = renderer.cardStep;
                			// Cards overlap by cardStep, so 3 cards need cardWidth + 2 * cardStep
                			// pixels.
                			bitmap = Bitmap.createBitmap(
            						renderer.cardWidth + (int)(stride * (count - 1)),
            						renderer.cardHeight,
	                				GameConstants.BITMAP_CONFIG);
	                		Canvas canvas = new Canvas(bitmap);
		                	
		                	float dx = 0;
        		            for (int index = 0; index < count; index++) {
	        					Bitmap cardImage = renderer.cardCache.getCardBitmap(
	        							cards[index], renderer.trumpRank);
	                            canvas.drawBitmap(cardImage, dx, 0, null);
    	                        dx += renderer.cardStep;
		                	}
                		}
	                	cardView.scratchBitmap = bitmap;
                		cardView.scratchStackSize = (cards == null) ? count : -1;
                	}
                	HandLayout sourceLayout = bidderHand.getSeat();
                	HandLayout targetLayout = seatHand.getSeat(); 
                	// The sprite starts at the bidder's orientation and is turned 180 degrees
                	// unless it goes back to the bidder or to the kitty.
                	float rotation = sourceLayout.orientation;
                	if ((bidderHand != seatHand) && !(seatHand instanceof KittyHand)) {
                		rotation += 180;
                	}
                	boolean cancelled =
                			cardView.animateSprite(
                					AnimationType.PLAIN,
                					dealMode, cardView.scratchBitmap, null, 
                					cardView.scratchBitmap.getWidth(), cardView.scratchBitmap.getHeight(),
                					sourceLayout.baseX, sourceLayout.baseY,
                					targetLayout.areaCenterX, targetLayout.areaCenterY,
                					rotation, targetLayout.orientation);
				    if (cancelled) {
					    break dealLoop;
				    }
	                gameControl.playEffect(SoundEffect.Place);
			    }
            	// Cards are added and counters advanced only after the animation finishes, so a
            	// cancelled packet is never half-dealt.
            	for (int index = 0; index < count; index++) {
            		seatHand.addCard(dealtCards[index]);
            	}
                this.trickView.redraw();
                
                turnIndex++;
                dealtCount += count;
        		roundState.unsaved = true;
        	}
        	dealStage++;
        	// Every later stage starts again from the seat after the bidder.
        	turnIndex = 0;
        }
        trickView.hideOnLockScreen(); 
        if (dealStage < dealSize) {
            return true;
        }
        
        // Once the deal is complete the turn moves to the seat after the bidder, and the deck is
        // dropped because all its cards now sit in hands.
        roundState.turnIndex = GameState.nextSeat(basePos);
        deck = null;
        return false;
    }

    private PlayingCard[] createDeck() {
    	// 게임에 사용될 모든 카드를 랜덤하게 배열하여 만들어준다. 
        int count = useSmallDeck ? GameConstants.MAX_CARD_INDEX : GameConstants.CARD_COUNT;
        int[] shuffled = MathUtils.shuffledIndices(random, count);
        // 무늬 번호가 범위를 넘는 카드는 조커로 만든다.
        PlayingCard[] newDeck = new PlayingCard[count];
        for (int index = 0; index < count; index++) {
        	int value = shuffled[index];
        	int suit = value / 8;
        	newDeck[index] = PlayingCard.ofIndices(
        			suit, 
        			suit >= GameConstants.MAX_SUIT_INDEX ? Rank.JOKER.ordinal() : value - suit * 8);
        }
        return newDeck;
    }

    @Override
    public final void onTap(float x, float y) {
		// Flagged before the base handler runs, so the deal loop sees it on its next packet.
		skipAnimation = true;
		super.onTap(x, y);
    }
    
    @Override
    public final void resetTrick() {
        dealStage = 0;
        dealtCount = 0;
		// Deal order starts at the seat after the bidder.
		roundState.turnIndex = GameState.nextSeat(roundState.bidderIndex);
        deck = this.createDeck();

		GameState round = roundState;   
        round.currentIndex = -1;
        round.leadIndex = -1;
        round.trickCount = 0;
        round.currentBid = null;
        round.bidFlagged = false;
        round.outcome = Outcome.UNKNOWN;
        round.talon.clear();
        round.trickIds.clear();
        round.trick.clear();
        round.tricks.clear();
        for (RankList list: round.rankLists) {
        	list.clear();
        }
        round.kittyHand.resetToDefault();
        for (Player2 hand: round.players) {
        	hand.resetToDefault();
        }
        
        // The board is reset through the controller only when the reset-notice setting is on.
        if (notifyOnReset) {
            gameControl.resetBoard();
        }
    }

    @Override
    public final void saveState(Map<String, Serializable> savedState) {
        // After a completed deal the deck is null, so a new one is made here and the saved entry
        // is always present.
        if (deck == null) {
        	deck = createDeck();
        }
        
        int cardCount = deck.length;
        short[] data = new short[cardCount];
        for (int index = 0; index < cardCount; ++index) {
        	PlayingCard card = deck[index];
            // Each card is stored as its value, and restoreState rebuilds it with
            // PlayingCard.ofValue.
            data[index] = (short)card.value;
        }

        savedState.put("SG0.DK", data);
        savedState.put("SG0.RN", (short)dealStage);
        savedState.put("SG0.NC", (short)dealtCount);
    }
    
    @Override
    public final void restoreState(Map<String, Serializable> savedState) {
    	super.restoreState(savedState);
    	
        short[] data = (short[]) savedState.get("SG0.DK");
        int cardCount = data.length;
        deck = new PlayingCard[cardCount];
        for (int index = 0; index < cardCount; ++index) {
        	deck[index] = PlayingCard.ofValue(data[index]);
        }
        // Missing counters default to 0, which restarts the deal from its first stage.
        dealStage = SavedGameStore.getInt(savedState, "SG0.RN", 0); 
        dealtCount = SavedGameStore.getInt(savedState, "SG0.NC", 0); 
    }
}
