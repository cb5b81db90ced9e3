package com.calnozo.fhp.game.animation;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;

import com.calnozo.fhp.R;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.flow.GameState;

import java.util.List;

/**
 *	HandLayout.java
 *
 *	Encapsulates the geometry of a single player's hand as it appears on the game board. Does no drawing itself,
 *	just handles the low-level gory details of where the hand is located and how cards should be arrayed within it.
 */
public final class HandLayout {

	/**
	 * Each seat pairs a card rotation with the unit direction a selected card is nudged (UP moves
	 * it by -1 in y) and the resources holding its trick card's angle and distance from the centre.
	 */
	public static HandLayout UP = new HandLayout(0.0f, 0, -1, R.drawable.board_frontcard_sel, R.drawable.board_frontcard);
	public static HandLayout LEFT = new HandLayout(90.0f, -1, 0, R.drawable.board_sidecard_left_sel, R.drawable.board_sidecard_left);
	public static HandLayout RIGHT = new HandLayout(-90.0f, 1, 0, R.drawable.board_sidecard_right_sel, R.drawable.board_sidecard_right);
	/**
	 * NONE keeps both resource ids at 0 and nudges a selected card by +1 in y.
	 */
	public static HandLayout NONE = new HandLayout();
	/**
	 * ALL lists only the three seated layouts; NONE is never part of it.
	 */
	public static HandLayout[] ALL = { UP, LEFT, RIGHT };

	public float baseX, baseY;
	public float maxStep, minStep;
	public float labelX, badgeX;				//	Where the name label and the bid badge are drawn
	public float labelY, badgeY;
	public float orientation;							//	Degrees to rotate card for this player
	public int offsetX, offsetY;						//	For selected card in hand
	public int areaCenterX, areaCenterY;
	public Matrix transform;			//	Maps table coords to screen coords
	public RectF bounds;				//	Boundaries of hand in screen coordinates
	public int areaWidth;
	public float pivotX, pivotY;
	public float trickCountY;
	public float targetOverlap;
	public float trickCountX;
	public Layout.Alignment layoutAlignment;
	public Paint.Align textAlign;
	public float overlap = 0;		//zero when not overlapped, targetOverlap when it is

	int cardWidth, cardHeight;

	int pivotAngleResId = 0;			//	Resource ids of the trick card's angle and distance from the centre
	int pivotDistanceResId = 0;


	private HandLayout(float orientation, int offsetX, int offsetY, int pivotAngleResId, int pivotDistanceResId) {
		this.orientation = orientation;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.pivotAngleResId = pivotAngleResId;
		this.pivotDistanceResId = pivotDistanceResId;
	}

	private HandLayout() {
		orientation = 0;
		offsetX = 0;
		offsetY = 1;
	}


	//
	//	Turns partial overlapping of cards in hand on and off. Returns true if state of hand layout actually changed.
	//
	public final boolean updateOverlap(boolean enable) {
		// Returns true only when the value really changes, so a repeated call with the same flag
		// returns false.
		float newOverlap = enable ? targetOverlap : 0;
		if (newOverlap != overlap) {
			overlap = newOverlap;
			return true;
		}
		return false;
	}

	public final boolean isOverlapped() {
		return overlap > 0;
	}

	public final PointF getOrigin(List<PlayingCard> hand) {
		int sz = hand.size();
		// Passing sz-1 counts suits over the whole hand; an empty hand yields 0 suits.
		int uniques = countSuits(sz-1, hand);
		return computeOrigin(sz, uniques);
	}

	//
	//	Computes table coords where first card in hand is located for the associated player (in x). Also returns
	//	space (horizontal pixels in y) between cards, taking into account partial card overlaps if active.
	//
	private PointF computeOrigin(int handSize, int uniqueSuits) {
		float x, totalWidth = cardWidth;
		float step = 0;

		if (handSize > 1) {
			// One overlap gap sits between each pair of adjacent suit groups, so there are
			// uniqueSuits-1 gaps. Example: areaWidth 400, cardWidth 80, overlap 10, 5 cards in 3
			// suits gives 320-20=300 spare, a step of 75 and a total width of 400.
			float spareWidth = areaWidth - cardWidth;
			spareWidth -= overlap*(uniqueSuits - 1);
			float cardSteps = handSize - 1;
			float stepWidth = spareWidth/cardSteps;
			stepWidth = Math.min(stepWidth, maxStep);
			// minStep is applied last, so it wins over maxStep; the hand can then be wider than
			// areaWidth and x goes negative.
			step = Math.max(minStep, stepWidth);
			totalWidth += step*cardSteps + overlap*(uniqueSuits - 1);
		}

		// Centers the whole hand, gaps included, in the area.
		x = 0.5f*(areaWidth - totalWidth);
		return new PointF(x, step);
	}

	//
	//	Counts distinct suits among the cards of the hand from index 0 up to maxIndex. CAUTION: Assumes cards
	//	are given in value-sorted order so that identical suits will be adjacent.
	//
	private static int countSuits(int maxIndex, List<PlayingCard> hand) {
		int suits = 0;
		int prevSuit = -1;			//illegal suit identifier
		int count = 0;

		for (PlayingCard card : hand) {
			int suit = card.value >> 8;			//	suit is held above the low byte of the card value
			if (suit != prevSuit) {
				suits++;
				prevSuit = suit;
			}
			count++;
			// maxIndex is inclusive, so maxIndex 2 counts the first three cards. Even a negative
			// maxIndex counts the first card.
			if (count > maxIndex)
				break;
		}

		return suits;
	}

	//
	//	Given screen coordinates for a position within the card stack for an individual player, returns the
	//	index of the top card which contains x, y or -1 if no card in stack contains x, y or card at x, y
	//	is filtered out. If given stack is null then -1 is returned immediately and no test is made. The main
	//	concern is to correctly handle partial card overlaps when they are active in the given hand layout.
	//
	public final int indexAt(float x, float y, List<PlayingCard> hand, GameState.CardFilter filter) {
		int hitIndex = -1;			//function result
		try {

			if (transform == null || hand == null)
				return hitIndex;
			int idx = hand.size();
			if (idx <= 0 || bounds == null)
				return hitIndex;
			if (!bounds.contains(x, y))
				return hitIndex;

			int uniqueSuits = countSuits(idx-1, hand);							//	Set up for hit testing of cards in stack
			PointF org = computeOrigin(idx, uniqueSuits);
			float cardStep = org.y;
			float cx = org.x;
			// Starts at the last card, which lies on top, and walks back toward the first. The
			// position matches cardX(size-1).
			cx += overlap*(uniqueSuits - 1);
			cx += cardStep*(idx-1);
			RectF cardRect = new RectF(cx, 0, cx + cardWidth, cardHeight);
			transform.mapRect(cardRect);
			// Vectors are negated so each offset moves one card back. mapVectors ignores
			// translation.
			float[] stepVector = { -cardStep, 0 };			//	step to next card in pixel coordinates
			transform.mapVectors(stepVector);
			float stepX = stepVector[0], stepY = stepVector[1];
			float[] overlapVector = { -overlap, 0 };			//	step to next card when overlap is active
			transform.mapVectors(overlapVector);
			float overlapX = overlapVector[0], overlapY = overlapVector[1];

			int prevSuit = -1;			//an impossible suit value
			for ( ; --idx >= 0; ) {
				PlayingCard card = hand.get(idx);
				if (card == null)
					continue;
				int suit = card.value >> 8;
				if (suit != prevSuit) {
					// No gap is added before the first card tested, only when the suit changes
					// between cards.
					if (prevSuit >= 0)
						cardRect.offset(overlapX, overlapY);			//	Careful with the overlap here!
					prevSuit = suit;
				}
				// A filtered-out card still advances the rectangle, so the cards after it keep
				// their correct positions.
				if (filter == null || filter.accepts(card))
					if (cardRect.contains(x, y)) {
						hitIndex = idx;
						break;
					}
				cardRect.offset(stepX, stepY);
			}
		}
		catch(Exception e) {
			// Any exception leaves the result at -1.
			new StringBuilder("IndexForXY. Exception: ").append(e);
		}
		return hitIndex;
	}

	//
	//	Given the index of a card in the hand, computes its horizontal location. Does not take padding into
	//	consideration, so result may need to be offset in x direction.
	//
	public final float cardX(int handIndex, List<PlayingCard> hand) {
		PointF org = getOrigin(hand);
		// Suits are counted up to and including this card. org.y holds the step between cards, not
		// a card width.
		int uniqueSuits = countSuits(handIndex, hand);
		float step = org.y;
		return org.x + step*handIndex + overlap*(uniqueSuits - 1);
	}

}
