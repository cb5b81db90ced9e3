/*
 * Draws the card table onto a PCBoardView: the hands, the kitty, the current trick, name labels,
 * bid badges, an info bubble and the trick-box and suit-legend panels. layoutBoard derives each
 * size and position from the view size, stores per-seat geometry in each hand's HandLayout and
 * creates the offscreen bitmaps. The draw* and update* methods then paint text and graphics into
 * those bitmaps, and drawAll composites them onto a canvas, repainting a hand's bitmap when the
 * hand is marked dirty. layoutBoard and drawAll both lock on the renderer. Until layoutBoard has
 * run, with animator and the card-sheet keys already set, cardWidth, unit and the trick card sizes
 * stay zero.
 */
package com.calnozo.fhp.game.animation;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.util.MathUtils;
import com.calnozo.common.ReverseIterator;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.games.EncryptedBitmapLoader;
import com.calnozo.fhp.hand.BaseHand;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.start.Tweaks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class TableRenderer
{
	/**
	 * Three display levels for the kitty, HIDDEN, SHIFTED and SHOWN, with every other name an
	 * alias of one of them. In drawAll, any detailMode other than SHOWN adds the kitty to the
	 * hands drawn, and SHIFTED also moves the kitty so its area centre sits on the board's
	 * vertical centre.
	 */
	public static final class Mode
	{
		public static final int HIDDEN = 1;
		public static final int SHIFTED = 2;
		public static final int SHOWN = 3;
		public static final int DEAL = HIDDEN, RESULT = HIDDEN, SUMMARY = SHIFTED;
		public static final int NORMAL = SHOWN, DETAIL = SHOWN, DETAILED = SHOWN;

		protected Mode() { }
	}

	public static final class DetailMode
	{
		public static final int HANDS = Mode.HIDDEN;

		protected DetailMode() { }
	}

	private Resources resources;

	public  CardAnimator animator;
	/**
	 * unit is the layout scale set by layoutBoard, and nearly every length is a fraction of it.
	 * cardStep takes the side-seat card step and also sets the capture-pile bitmap height and the
	 * gap between a seat area and its pile.
	 */
	public  float unit, cardStep;
	public  int cardWidth, cardHeight;
	/**
	 * trickBoxX/Y and suitBarX/Y are centre points, not corners; drawAll subtracts half of each
	 * width and height to get the top-left corner it draws at.
	 */
	public  int trickBoxX, trickBoxY, trickBoxWidth, trickBoxHeight;
	public  int suitBarX, suitBarY, suitBarWidth, suitBarHeight;
	public  int trickCardWidth, trickCardHeight;
	private int labelHeight, labelWidth;
	/**
	 * Centre of the kitty slot as derived in layoutBoard; the primary bid badge, the trick box,
	 * the suit bar and bidY are all placed relative to it.
	 */
	public  int kittyX, kittyY;
	public  int bidY;

	private String[] playerNames;
	private RectF trickArc;
	
	private float centerX, centerY;

	/**
	 * Passed to cardCache with every card face lookup, so it must be set before any face is drawn.
	 */
	public  Rank trumpRank;
	private boolean hasNoTrump;
	/**
	 * Set by refreshState and the show methods and read under the renderer lock; overlayShown
	 * gates the trick box, suit bar and capture piles, infoShown gates the primary badge.
	 */
	private boolean overlayShown;
	private boolean infoShown = false;
	
	/**
	 * Rebuilt by updateInfoBubble; drawAll fills and then strokes it behind infoBitmap.
	 */
	private Path infoBubblePath;
	public  float infoX, infoY;

	private int infoTextColor, infoBackColor;
	private float titleOffset;

	private Paint dimmedPaint;
	private Bitmap appLogoBitmap, devLogoBitmap;
	
	private Path markerPath;
	/**
	 * markerIndex names the seat the turn marker points at; a negative value draws no marker and
	 * lets drawAll show point badges at ENDDEAL instead.
	 */
	public  int detailMode = Mode.SHOWN;
	public  int markerIndex = -1;
	private float markerX, markerY;

	private static final float SQRT3 = (float) Math.sqrt(3.0);
	/**
	 * One shared two-element buffer for the static path helpers, so mapping a point allocates
	 * nothing; each result is read before the next point is written.
	 */
	private static float[] scratchPoints = new float[2];

	private Paint selectedPaint;
	public  boolean highlightSelected;
	public  boolean highlightSelection;
	public  boolean showEmptySlots;
	public  boolean showCapturePiles;
	public  boolean useSmallLayout;
	public  boolean useAltSuitColor;
	public  boolean showBadges;

	private float appLogoX, appLogoY, devLogoX, devLogoY;
	private float headingX, headingY;
	private float scoreCenterX, scoreBaseline;
	private float cornerRadius;
	public  float highlightOffset;

	private Paint overlayPaint;
	private CharSequence headingText;
	
	/**
	 * handBitmaps holds one bitmap per hand, players at 0 to ITEM_COUNT - 1 and the kitty at
	 * ITEM_COUNT. seatBadgeBitmaps and nameBitmaps are indexed by player seat, and
	 * capturePileBitmaps by position in the nextSeat walk.
	 */
	private Bitmap[] handBitmaps, seatBadgeBitmaps;
	private Bitmap[] nameBitmaps, capturePileBitmaps;
	private boolean showHelpFlag;

	private Bitmap headingBitmap;
	public  Bitmap infoBitmap;
	public  Bitmap cardBackBitmap;
	private Bitmap primaryBadgeBitmap, secondaryBadgeBitmap;
	private Bitmap suitBarBitmap, trickBoxBitmap;
	/**
	 * Inputs for layoutBoard: the card sheet, the back image and the optional small image are
	 * loaded from these keys, and a null overlay key skips the small image.
	 */
	public  String lastPrimaryKey = null;
	public  String lastSecondaryKey = null;
	public  String lastOverlayKey = null;
	public  String backImageName = null;
	public  CardBitmapCache cardCache;

	private Paint cardPaint;
	private Paint badgePaint;
	private Paint suitPaint;
	private Paint trickPaint;
	private int   trickTextColor, trickHighlightColor;
	public  Paint strokePaint;
	private Paint boxPaint;
	private int   boldTextColor;
	private int   highlightTextColor, normalTextColor;
	public  int   neutralColor;
	private int   suitColor;
	private TextPaint textPaint;
	public  PCBoardView boardView;
	final String loadingText;
	public GameState gameState;
	GameActivity activity;
	
	/**
	 * Stores the collaborators and builds the paints and colours. No size is known yet, so each
	 * bitmap array holds only nulls until layoutBoard fills it. capturePileBitmaps exists only
	 * when help is shown, and recycleBitmaps, layoutBoard and drawCapturePiles all test it for
	 * null.
	 */
	public TableRenderer(GameActivity activity, CardBitmapCache cardCache, PCBoardView boardView, GameState gameState)
	{
		this.activity = activity;
		this.boardView = boardView;
		this.gameState = gameState;
		resources = activity.getResources();
		loadingText = resources.getString(R.string.msg_loading);

		final Tweaks options = gameState.settings;
		useSmallLayout = !options.optionNoJoker.isEnabled(); 
		trumpRank = options.getRankSetting();
		showHelpFlag = options.isHelpShown();
		
		this.cardCache = cardCache;
		headingText  = options.describeChanges(resources);

		handBitmaps  = new Bitmap[GameConstants.HAND_COUNT];
		Arrays.fill(handBitmaps, null);
		seatBadgeBitmaps = new Bitmap[GameConstants.SEAT_COUNT];
		Arrays.fill(seatBadgeBitmaps, null);
		nameBitmaps = new Bitmap[GameConstants.ITEM_COUNT];
		Arrays.fill(nameBitmaps, null);
		
		// One pile per seat except one, matching the SEAT_COUNT - 1 iterations of the nextSeat
		// walks in drawCapturePiles and drawAll.
		if (showHelpFlag)
			capturePileBitmaps = new Bitmap[GameConstants.SEAT_COUNT - 1];

		markerPath = new Path();
		infoBubblePath = new Path();

		cardPaint = null;
		badgePaint = new Paint();
		selectedPaint = new Paint();
		selectedPaint.setColorFilter(GameConstants.LIGHT_FILTER);
		dimmedPaint = new Paint();
		dimmedPaint.setColorFilter(GameConstants.DARK_FILTER);

		textPaint = new TextPaint();

		infoTextColor = CompatUtils.getColorCompat(resources, R.color.infoTtitle);
		infoBackColor = CompatUtils.getColorCompat(resources, R.color.infoBackground);
		textPaint.setTextScaleX(CompatUtils.getFloatValue(resources, R.dimen.infoScale));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// SCREEN blending lightens what lies beneath instead of covering it; the same paint later
		// fills and strokes the info bubble in drawAll.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		textPaint.setStrokeJoin(Paint.Join.ROUND);
		textPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setStrokeWidth(resources.getDimension(R.dimen.stroke_width));

		// Platform levels 5 to 25 get an emboss mask filter for a raised look; other levels get a
		// grey shadow layer and letter spacing instead.
		if ((DeviceUtils.PLATFORM >= 5) && (DeviceUtils.PLATFORM < 26)) {
			MaskFilter maskFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, .4f, 1.5f, 1);
			textPaint.setMaskFilter(maskFilter);
		}
		else {
			textPaint.setShadowLayer(6, 0, 0, 0xff444444);
			GraphicsUtils.applyLetterSpacing(textPaint);
		}

		overlayPaint = new Paint();
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		// Logos are drawn with this paint, so they blend by SCREEN at about two thirds opacity
		// (170 of 255).
		overlayPaint.setAlpha(170);

		highlightTextColor = CompatUtils.getColorCompat(resources, R.color.highlightTextColor);
		normalTextColor = CompatUtils.getColorCompat(resources, R.color.normalTextColor);
		trickTextColor = CompatUtils.getColorCompat(resources, R.color.highlightText);
		trickHighlightColor = CompatUtils.getColorCompat(resources, R.color.normalText);
		boldTextColor = CompatUtils.getColorCompat(resources, R.color.boldText);

		boxPaint = new Paint();
		boxPaint.setColor(boldTextColor);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		// Same platform split as for textPaint, with a wider emboss blur because this paint
		// strokes rings and fills the turn marker.
		if (DeviceUtils.PLATFORM >= 5 && DeviceUtils.PLATFORM < 26) {
			MaskFilter maskFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, .4f, 6f, 2.5f);
			strokePaint.setMaskFilter(maskFilter);
		}
		else {
			strokePaint.setShadowLayer(6, 0, 0, 0xff444444);
		}

		trickPaint = new Paint();
		trickPaint.setStyle(Paint.Style.FILL);
		trickPaint.setShadowLayer(6, 2, 2, 0xff888888);

		suitPaint = new Paint();
	}

	/**
	 * Decodes the named image scaled to one card cell and returns a copy. cardWidth and cardHeight
	 * must already hold the cell size, so layoutBoard calls it only after reading them from
	 * cardCache.
	 */
	public final Bitmap loadBitmap(String name)
	{
		return GraphicsUtils.copyBitmap(EncryptedBitmapLoader.decodeScaled(
				activity, name, GameConstants.BITMAP_CONFIG, cardWidth, cardHeight));
	}

	/**
	 * Builds one label per player. It must run before drawNameLabels, which reads playerNames by
	 * seat.
	 */
	public final void loadPlayerNames()
	{
		// Sized ITEM_COUNT and indexed by seat, the same order as gameState.players; the kitty has
		// no name.
		playerNames = new String[GameConstants.ITEM_COUNT];
		final Player2[] players = gameState.players;

		for (int seat = 0; seat < GameConstants.ITEM_COUNT; ++seat) {
			final Player2 player = players[seat];
			playerNames[seat] = player.getDisplayName(resources);
		}
	}

	/**
	 * The fields keep their references to recycled bitmaps until layoutBoard replaces them. Card
	 * faces obtained from cardCache are not recycled here.
	 */
	public final void recycleBitmaps()
	{
		recycleBitmap(headingBitmap);
		recycleBitmap(infoBitmap);
		recycleBitmap(appLogoBitmap);
		recycleBitmap(devLogoBitmap);
		recycleBitmap(primaryBadgeBitmap);
		recycleBitmap(suitBarBitmap);
		recycleBitmap(trickBoxBitmap);
		recycleBitmap(secondaryBadgeBitmap);
		recycleBitmap(cardBackBitmap);

		for (Bitmap bitmap : handBitmaps)
			recycleBitmap(bitmap);

		for (Bitmap bitmap : nameBitmaps)
			recycleBitmap(bitmap);

		for (Bitmap bitmap : seatBadgeBitmaps)
			recycleBitmap(bitmap);

		if (capturePileBitmaps != null) {
			for (Bitmap bitmap : capturePileBitmaps)
				recycleBitmap(bitmap);
		}
	}
	
	/**
	 * Skips nulls and already recycled bitmaps, so recycleBitmaps can run on a partly built or
	 * repeated layout.
	 */
	private static void recycleBitmap(Bitmap bitmap) {
		if ((bitmap != null) && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/**
	 * Recomputes every size and offscreen bitmap from the view's current size. It holds the same
	 * lock as drawAll, so no frame sees a half-built layout. unit is the shorter side capped at
	 * two thirds of the longer one, so 1080 x 1920 gives min(1080, 1280) = 1080. Expects animator
	 * and the last*Key fields to be set.
	 */
	public final void layoutBoard()
	{
		synchronized (this) {
			recycleBitmaps();

			int currentWidth = boardView.getWidth();
			int currentHeight = boardView.getHeight();
			float fWidth = currentWidth;
			float fHeight = currentHeight;
			setCenter(fWidth * 0.5f, fHeight * 0.5f);

			// Compute the layout unit from the board size.
			if (currentWidth <= currentHeight)
				unit = Math.min(fWidth, fHeight * 0.66666f);
			else
				unit = Math.min(fHeight, fWidth * 0.66666f);

			// Initialize the card animator durations.
			int durationCount = AppSettings.Density.getValues().length - 1;
			// With four density values, durationCount becomes 3 and the loop fills indexes 2, 1
			// and 0. A timing entry of 0.5 at unit 1080 gives a duration of 540, and a missing
			// entry falls back to 0.1 times unit.
			float[] durations = new float[durationCount];
			// Fetch all the durations before scaling them by the layout unit.
			TypedArray animationTiming = resources.obtainTypedArray(R.array.animation_timing);
			while (--durationCount >= 0)
				durations[durationCount] = animationTiming.getFloat(durationCount, 0.1f) * unit;
			animationTiming.recycle();

			animator.durations = durations;

			// Load the card renderer.
			CardBitmapCache cardCache = this.cardCache;
			// Scale handed to the card cache; unit 1080 gives 1.35.
			float cardSize = unit * 0.00125f;
			String primaryKey = lastPrimaryKey;
			String secondaryKey = lastSecondaryKey;
			String overlayKey = lastOverlayKey;

			boolean success = cardCache.loadCardSheet(cardSize, primaryKey) &&
							  cardCache.loadBackImage(cardSize, secondaryKey);

			if (success && (overlayKey != null))
				success = cardCache.loadSmallImage(cardSize, overlayKey);

			// A failed load ends the layout here, before any size or bitmap below is recomputed.
			if (!success)
				return;

			// Card size comes from the loaded sheet's cell, not from unit directly, so every later
			// card-based length follows the sheet.
			cardWidth = this.cardCache.cellWidth;
			cardHeight = this.cardCache.cellHeight;

			// Must follow the two assignments above because loadBitmap scales to cardWidth by
			// cardHeight.
			cardBackBitmap = loadBitmap(backImageName);

			// Corner radius of the empty trick slots.
			cornerRadius = cardWidth * 0.1f;

			// Player cards that are not selected are drawn this far down in their hand bitmap, so
			// hand bitmaps are this much taller than a card; at unit 1080 it is 64.8.
			highlightOffset = unit * 0.06f;

			// Vertical offset of the info bubble.
			titleOffset = CompatUtils.getFloatValue(resources, R.dimen.infoTitleOffset) * unit;

			// Radius of the circle on which the trick cards are placed.
			float radius = unit * 0.2f;

			int rowHeight = (int) (cardHeight + 0.5f);
			// Height of a player hand bitmap, the card row plus room for the lowered cards; the
			// kitty uses the plain rowHeight.
			int raisedRowHeight = (int) (rowHeight + highlightOffset);
			
			final int padding = (int) (unit * 0.018f);

			// At unit 1080 these give bottomStep 59.4, sideStep 37.8, stepGap 5.4, bottomSuitGap
			// 29.7 and sideSuitGap 28.35. maxStep leaves a 5.4 gap between cards laid fully side
			// by side.
			final float bottomStep = unit * 0.055f;
			final float sideStep = 0.035f * unit;
			final float stepGap = unit * 0.005f;
			final float maxStep = cardWidth + stepGap;
			final float bottomSuitGap = bottomStep * 0.5f;
			final float sideSuitGap = 0.75f * sideStep;

			markerX = centerX;
			markerY = centerY;

			// Triangle of the turn marker.
			float halfCard = cardWidth * 0.5f;
			// Triangle around the origin so drawAll can rotate it by a seat's orientation and then
			// move it to markerX, markerY. With cardWidth 120 the base runs from (-60, -34.6) to
			// (60, -34.6) and the tip lies at (0, 86.6).
			float markerLeft = -halfCard;
			float markerBase = markerLeft / SQRT3;
			markerPath.reset();
			markerPath.moveTo(markerLeft, markerBase);
			markerPath.lineTo(halfCard, markerBase);
			markerPath.lineTo(0.0f, -markerBase * 2.5f);
			markerPath.close();

			cardStep = sideStep;
			// Trick cards are square, 216 by 216 at unit 1080; the trick box is 15% wider, so 248,
			// and the suit bar matches the trick card.
			trickCardWidth = (int) (unit * 0.2f);
			trickCardHeight = (int) (unit * 0.2f);
			trickBoxWidth = Math.round(trickCardWidth * 1.15f);
			trickBoxHeight = trickCardHeight;
			suitBarWidth = trickCardWidth;
			suitBarHeight = trickBoxHeight;

			boxPaint.setStrokeWidth(resources.getDimension(R.dimen.slot_stroke));
			strokePaint.setStrokeWidth(resources.getDimension(R.dimen.trick_stroke));
			trickPaint.setTextSize(resources.getDimension(R.dimen.trick_text_size));
			float descent = trickPaint.descent();
			// Half of ascent plus descent is the offset from the baseline to the text's vertical
			// middle, normally negative. Subtracting it from the arc centre at 0.41 of the box
			// height puts the score's middle on the centre of trickArc.
			float textMiddle = (trickPaint.ascent() + descent) * 0.5f;
			float boxCenterX = trickBoxWidth * 0.5f;
			scoreCenterX = boxCenterX;
			scoreBaseline = trickBoxHeight * 0.41f - textMiddle;
			trickArc = new RectF();
			float arcCenterY = trickBoxHeight * 0.41f;
			float arcRadius = trickBoxHeight * 0.24f;
			// The arc is a circle of radius 0.24 of the box height centred horizontally at 0.41 of
			// the height; drawTrickBoxes draws the sectors and rings on it.
			trickArc.set(boxCenterX - arcRadius, arcCenterY - arcRadius, boxCenterX + arcRadius, arcCenterY + arcRadius);

			float labelTextSize = (int) resources.getDimension(R.dimen.labelSize);
			// A bottom label holds one line and side labels hold two, so a label size of 30 gives
			// heights 39 and 63.
			int bottomLabelHeight = Math.round(1.3f * labelTextSize);
			int sideLabelHeight = Math.round(labelTextSize * 2.1f);
			labelWidth = Math.round(cardHeight * 0.8f);
			labelHeight = Math.round(cardHeight * 0.8f);

			// useSmallLayout picks SLOT_COUNT; otherwise LAST_SLOT. Player hands add ten more
			// slots to this count.
			int slotCount = useSmallLayout ? GameConstants.SLOT_COUNT : GameConstants.LAST_SLOT;
			
			// Loop to layout each hand.
			for (int handIndex = 0; handIndex < GameConstants.HAND_COUNT; ++handIndex) {

				// Cache the player's hand and layout objects.
				BaseHand hand;
				// Indexes below ITEM_COUNT are players; the remaining index, ITEM_COUNT, is the
				// kitty.
				if (handIndex < GameConstants.ITEM_COUNT)
					hand = gameState.players[handIndex];
				else
					hand = gameState.kittyHand;

				// Force a redraw of the hand on next draw() call.
				hand.setDirty(true);
				HandLayout seat = hand.getSeat();

				int cardMax;
				float step, suitGap, minimumX;
				int handHeight;
				// Kitty cards sit side by side at maxStep in a plain row with no suit gaps. Player
				// hands get ten more slots than the kitty and the raised row. The orientation 0
				// seat uses the wider bottomStep.
				if (hand instanceof KittyHand) {
					cardMax = slotCount;
					step = maxStep;
					handHeight = rowHeight;
					suitGap = 0.0f;
					minimumX = 0.0f;
				}
				else {
					cardMax = slotCount + 10;
					handHeight = raisedRowHeight;
					if (seat.orientation == 0) {
						minimumX = bottomLabelHeight + padding * 0.15f;
						step = bottomStep;
						suitGap = bottomSuitGap;
					}
					else {
						step = sideStep;
						suitGap = sideSuitGap;
						minimumX = 0.0f;
					}
				}

				// These HandLayout fields carry the spacing rules that the seat itself applies
				// when it spaces cards, through overlap and getOrigin read in drawAll.
				seat.minStep = step;
				seat.maxStep = maxStep;
				seat.targetOverlap = suitGap;
				seat.cardHeight = handHeight;
				seat.cardWidth = cardWidth;
				// Each seat starts at the board centre; the offset branches below push the area
				// toward one edge.
				int halfBoardWidth = currentWidth >> 1;
				int halfBoardHeight = currentHeight >> 1;
				seat.areaCenterX = halfBoardWidth;
				seat.baseX = halfBoardWidth;
				seat.areaCenterY = halfBoardHeight;
				seat.baseY = halfBoardHeight;

				if (seat.offsetX != 0) {
					// areaCenterX and areaCenterY end as the centre of the hand area, and baseX and
					// baseY end past the board edge. With width 1080, handHeight 160 and padding
					// 18, offsetX = 1 puts the centre at 540 + 442 = 982, which is 98 in from the
					// right edge. baseX becomes 540 + 638 = 1178, which is 98 beyond that edge.
					seat.areaCenterX += ((currentWidth - handHeight) * 0.5f - padding) * seat.offsetX;
					seat.baseX += ((currentWidth + handHeight) * 0.5f + padding) * seat.offsetX;
				}
				else {
					// With height 1920, handHeight 224, padding 19, offsetY = -1 and minimumX 20,
					// areaCenterY becomes 960 + 829 - 20 = 1769 and baseY becomes 960 + 1091 =
					// 2051, which is 131 past the bottom edge. minimumX is subtracted whatever the
					// sign of offsetY.
					seat.areaCenterY -= ((currentHeight - handHeight) * 0.5f - padding) * seat.offsetY + minimumX;
					seat.baseY -= ((currentHeight + handHeight) * 0.5f + padding) * seat.offsetY;
				}

				// One step per card after the first, a full card for the last one, a suitGap at
				// each of the SUIT_COUNT - 1 suit boundaries, and one extra pixel before
				// truncation to int.
				seat.areaWidth = (int) (step * (cardMax - 1) + cardWidth
						+ (GameConstants.SUIT_COUNT - 1) * suitGap + 1.0f);
				float halfAreaWidth = seat.areaWidth * 0.5f;
				float areaHeight = handHeight;
				float halfAreaHeight = areaHeight * 0.5f;

				// The area is rotated about its own centre first, and then that centre is moved to
				// (areaCenterX, areaCenterY). Swapping the two steps would rotate about a point off
				// the area. bounds becomes the rotated area in board coordinates, which labels,
				// badges and capture piles are placed from.
				seat.transform = new Matrix();
				seat.transform.postRotate(seat.orientation, halfAreaWidth, halfAreaHeight);
				seat.transform.postTranslate(seat.areaCenterX - halfAreaWidth, seat.areaCenterY - halfAreaHeight);
				seat.bounds = new RectF(0, 0, seat.areaWidth, areaHeight);
				seat.transform.mapRect(seat.bounds);
				
				// Place this seat's trick card on a circle around the center.
				if ((seat.pivotAngleResId != 0) && (seat.pivotDistanceResId != 0)) {
					double angle = Math.toRadians(CompatUtils.getFloatValue(resources, seat.pivotAngleResId));
					double distance = CompatUtils.getFloatValue(resources, seat.pivotDistanceResId) * radius;
					seat.pivotX = (float) (halfBoardWidth + Math.cos(angle) * distance);
					seat.pivotY = (float) (halfBoardHeight + distance * Math.sin(angle));
				}
				
				if ((hand instanceof KittyHand)) {
					kittyX = seat.areaCenterX;
					// The subtraction binds before the shift, so this is (trickCardHeight -
					// handHeight) / 2. With 216 and 160 it adds 28, which puts the top of a
					// trick-card-sized image centred at kittyY on the top of the kitty row.
					kittyY = seat.areaCenterY + (trickCardHeight - handHeight >> 1);
				}
				
				else {
					int labelBitmapWidth, labelBitmapHeight;
					Paint.Align textAlign;
					float labelLeft, labelTop, textX, textY;
					Layout.Alignment layoutAlignment;
					
					RectF bounds = seat.bounds;

					// The bottom seat gets a one-line label as wide as its area, sitting padding
					// above the board's bottom edge, and its trick count is centred near the
					// bottom of the trick box.
					if (seat.orientation == 0)
					{
						labelBitmapWidth = (int)(seat.bounds.width() + 0.5f);

						// badgeX and badgeY place the bid badge drawn in drawAll.
						// labelX and labelY below place the name label.
						seat.badgeX = seat.areaCenterX - this.labelWidth * 0.5f;
						seat.badgeY = bounds.bottom - (this.cardHeight + this.labelHeight) * 0.5f;

						labelTop = currentHeight - padding - bottomLabelHeight;
						labelLeft = bounds.left;

						layoutAlignment = Layout.Alignment.ALIGN_CENTER;

						textAlign = Paint.Align.CENTER;
						textY = trickBoxHeight - descent;
						textX = boxCenterX;
						labelBitmapHeight = bottomLabelHeight;
					}
					else
					{
						// Side seats get a two-line label twice a card height wide, placed just
						// above their area. Orientation above zero aligns it to the area's left
						// edge and puts the count right-aligned at 0.27 of the box width; below
						// zero mirrors this at the right edge and 0.72.
						labelBitmapWidth = this.cardHeight << 1;
						labelTop = bounds.top - sideLabelHeight - padding * 0.5f;

						seat.badgeY = bounds.top + seat.areaWidth * 0.9f - this.labelWidth * 0.5f;

						if (seat.orientation > 0)
						{
							labelLeft = bounds.left;
							
							textAlign = Paint.Align.RIGHT;
							textX = trickBoxWidth * 0.27f;
							textY = trickBoxHeight * 0.125f - textMiddle;

							layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
							seat.badgeX = bounds.left + (this.cardHeight - this.labelWidth) * 0.5f;
						}
						else
						{
							labelLeft = bounds.right - labelBitmapWidth;
							
							textAlign = Paint.Align.LEFT;
							textX = 0.72f * trickBoxWidth;
							textY = trickBoxHeight * 0.125f - textMiddle;

							layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
							seat.badgeX = bounds.right - (this.cardHeight + this.labelWidth) * 0.5f;
						}
						labelBitmapHeight = sideLabelHeight;
					}

					// One name bitmap per player is recreated on each layout, and drawNameLabels
					// fills it.
					nameBitmaps[handIndex] = Bitmap.createBitmap(labelBitmapWidth, labelBitmapHeight, Bitmap.Config.ARGB_4444);
					
					seat.labelX = labelLeft;
					seat.labelY  = labelTop;
					
					seat.layoutAlignment = layoutAlignment;
					// trickCountX and trickCountY hold the x and y at which drawTrickBoxes
					// writes this player's trick count inside the trick box, and textAlign is the
					// alignment used there. They are not metrics of the name label.
					seat.trickCountX = textX;
					seat.trickCountY = textY;
					seat.textAlign = textAlign;
				}

				// Fresh hand bitmap sized to the seat's area in unrotated form; drawAll maps it
				// onto the board through seat.transform.
				handBitmaps[handIndex] = Bitmap.createBitmap(seat.areaWidth, handHeight, CardBitmapCache.backConfig);

				// updateSeatBadge indexes gameState.players, so only player seats get a badge.
				if (!(hand instanceof KittyHand))
					updateSeatBadge(handIndex);
			}

			// Shifts bind after the sums, so the offset is half of trickCardWidth plus
			// trickBoxWidth. With 216 and 248 that is 232, which leaves exactly padding between
			// the trick card's right edge and the box's left edge; the suit bar mirrors this on
			// the left.
			trickBoxX = kittyX + (trickCardWidth + trickBoxWidth >> 1) + padding;
			trickBoxY = kittyY;
			suitBarX = kittyX - (trickCardWidth + suitBarWidth >> 1) - padding;
			suitBarY = kittyY;

			// Portrait boards place bidY 0.55 of a trick card below the kitty centre, landscape
			// boards 0.48.
			double offsetRatio = currentWidth < currentHeight ? 0.55 : 0.48;
			bidY = (int)(kittyY + trickCardHeight * offsetRatio);

			trickBoxBitmap = Bitmap.createBitmap(trickBoxWidth, trickBoxHeight, Bitmap.Config.ARGB_4444);
			suitBarBitmap = Bitmap.createBitmap(suitBarWidth, suitBarHeight, Bitmap.Config.ARGB_4444);

			if (capturePileBitmaps != null) {
				final Resources resources = this.resources;
				int leading = resources.getDimensionPixelSize(R.dimen.pile_size);

				// Each pile bitmap is one card height wide and half of cardStep, rounded, plus the
				// pile text size tall.
				for (int pileIndex = 0; pileIndex < GameConstants.SEAT_COUNT - 1; ++pileIndex) {
					float height = cardStep;
					int pileTop = (int)(height * 0.5f + 0.5f);
					pileTop += leading;
					capturePileBitmaps[pileIndex] = Bitmap.createBitmap(cardHeight, pileTop, Bitmap.Config.ARGB_4444);
				}
			}

			// Order matters here. updateHeading places its text above infoY and needs infoBitmap.
			// updateBadges needs the trick card size set above. drawNameLabels fills the name
			// bitmaps created in the loop.
			updateInfoText();

			updateHeading();

			int width = Math.round(trickCardWidth * 1.2f);
			int height = Math.round(trickCardHeight * 0.3f);
			appLogoBitmap = GraphicsUtils.loadScaledBitmap(resources, R.drawable.applogo_game, Bitmap.Config.ARGB_4444, width, height);

			width = Math.round(trickCardWidth * 0.9f);
			devLogoBitmap = GraphicsUtils.loadScaledBitmap(resources, R.drawable.devlogo_game, Bitmap.Config.ARGB_4444, width, height);

			// Redone here because the badge sizes come from the trick card size computed above.
			updateBadges(gameState.currentBid);

			drawNameLabels();

			// App logo at the bottom-left corner and developer logo at the bottom-right, raised
			// slightly higher than the app logo.
			appLogoX = padding;
			appLogoY = currentHeight - appLogoBitmap.getHeight() - padding * 0.1f;
			devLogoY = appLogoY - padding * 0.4f;
			
			devLogoX = currentWidth - padding - devLogoBitmap.getWidth();

			// The panel bitmaps exist from here on but are painted only while the overlay is
			// shown; after refreshState turns it on, these draw methods must be called again to
			// fill them.
			if (!overlayShown)
				return;

			drawTrickBoxes();

			// With help on, the suit bar shows the legend of player 0's ranks and the piles are
			// filled if enabled; otherwise the same bitmap shows the trick strip.
			if (showHelpFlag) {
				drawSuitLegend();
				if (showCapturePiles)
					drawCapturePiles();
			}
			// No suit legend in simplified mode:
			else {
				drawTrickStrip(gameState.trickCount);
			}
		}
	}

	public final synchronized PointF getCenter() {
		// Returns a new PointF each call, so a caller changing it does not move the renderer's
		// centre.
		return new PointF(centerX, centerY);
	}

	public final synchronized Bitmap getKittyBitmap() {
		// The kitty's hand bitmap sits at index ITEM_COUNT, after the player hands.
		return handBitmaps[GameConstants.ITEM_COUNT];
	}

	private synchronized void setCenter(float px, float py)
	{
		centerX = px;
		centerY = py;
	}

	public final synchronized void showInfo() {
		infoShown = true;
	}

	public final synchronized void showOverlay() {
		overlayShown = true;
	}

	public final synchronized boolean isInfoShown() {
		return infoShown;
	}

	public final synchronized boolean isOverlayShown() {
		return overlayShown;
	}

	/**
	 * Halves the sizes by shifting, so odd sizes lose a pixel: x 100 and cx 101 give left 50 and
	 * right 150, a width of 100.
	 */
	public static void setRectAround(RectF rect, int x, int y, int cx, int cy)
	{
		cx >>= 1;
		rect.left = x - cx;
		rect.right = x + cx;
		cy >>= 1;
		rect.top = y - cy;
		rect.bottom = y + cy;
	}

	/**
	 * Rebuilds the info bitmap from an optional sandbox line, the round line, and a level line
	 * filled from the grid coordinates of dealCount. Does nothing while dealCount is negative.
	 */
	public final void updateInfoText()
	{
		// A negative dealCount leaves the previous infoBitmap and bubble untouched.
		int dealIndex = gameState.dealCount;
		if (dealIndex < 0)
			return;

		// The two grid coordinates fill the two arguments of the level message.
		int[] dealParams = GameConstants.toGridCoords(dealIndex);
		int sandbox = dealParams[0];
		int level = dealParams[1];

		Resources resources = this.resources;
		int textSize = (int) resources.getDimension(R.dimen.infoSize);
		TextPaint textPaint = this.textPaint;
		textPaint.setTextSize(textSize);
		float scaleFactor;
		SpannableStringBuilder display = new SpannableStringBuilder();

		if (gameState.isSandbox()) {
			SpannableString sandboxText = new SpannableString(resources.getText(R.string.msg_sandbox));
			scaleFactor = CompatUtils.getFloatValue(resources, R.dimen.msgScale);
			// A ScaleXSpan is added only when the configured scale differs from 1, which leaves
			// the text width unchanged in the default case.
			if (scaleFactor != 1.0f)
				sandboxText.setSpan(new ScaleXSpan(scaleFactor), 0, sandboxText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			display.append(sandboxText);
			display.append('\n');
		}

		SpannableString roundText = new SpannableString(resources.getText(R.string.msg_round));
		scaleFactor = CompatUtils.getFloatValue(resources, R.dimen.roundScale);
		if (scaleFactor != 1.0f)
			roundText.setSpan(new ScaleXSpan(scaleFactor), 0, roundText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		display.append(roundText);
		display.append('\n');
		display.append(resources.getString(R.string.msg_level, sandbox, level));

		// textPaint is shared with the bubble drawing in drawAll, which leaves it in STROKE style
		// with another colour, so style and colour are reset before layout.
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(infoTextColor);
		
		// Five percent slack over the widest line stops StaticLayout from wrapping a line that
		// measures exactly its width.
		float width = Layout.getDesiredWidth(display, textPaint) * 1.05f;
		StaticLayout layout = new StaticLayout(display, textPaint,
				(int) width, Layout.Alignment.ALIGN_CENTER, 1, 0.0f, false);

		int imageWidth = layout.getWidth();
		int imageHeight = layout.getHeight();

		infoX = centerX - imageWidth * 0.50f;
		// titleOffset moves the text and the bubble together, since updateInfoBubble applies the
		// same offset.
		infoY = centerY - imageHeight * 0.50f + titleOffset;

		// The old bitmap is recycled only after the new layout succeeded; drawAll reads infoBitmap
		// under the renderer lock.
		if (infoBitmap != null)
			infoBitmap.recycle();

		infoBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
		layout.draw(new Canvas(infoBitmap));

		// Turn the bubble's pointer toward the bidder's hand.
		Player2 bidder = gameState.players[gameState.bidderIndex];
		updateInfoBubble(bidder.getSeat().orientation);
	}

	/**
	 * The bubble is a square of side 1.2 times the longer side of infoBitmap, centred on the board
	 * centre moved down by titleOffset. Text of 200 by 100 gives a 240 square whose pointer tip
	 * lies 60 below its lower edge. infoBitmap must exist, so updateInfoText calls this after
	 * creating it.
	 */
	protected final void updateInfoBubble(float orientation)
	{
		Bitmap infoBackground = infoBitmap;

		// The bubble is a square around the text box, with a pointer below it.
		float maxDimension = Math.max(infoBackground.getWidth(), infoBackground.getHeight());
		// Scale the text box by a factor of 1.2
		float size = maxDimension * 1.2f;

		Matrix transform = new Matrix();

		// Rotation is about the square's own centre, so the square stays in place and only the
		// pointer turns; orientation 0 skips it.
		if (orientation != 0) {
			float pivot = size * 0.5f;
			transform.setRotate(orientation, pivot, pivot);
		}

		float translateX = centerX - 0.5f * size;
		float translateY = centerY - 0.5f * size + titleOffset;
		transform.postTranslate(translateX, translateY);
		Path bubble = infoBubblePath;
		bubble.reset();

		// The outline starts at the lower-left corner, runs up, across and down the square, goes
		// to the pointer tip below the middle of the lower edge, and close() returns to the start.
		moveToMapped(bubble, transform, size);
		addMappedPoint(bubble, transform, 0.0f, 0.0f);
		addMappedPoint(bubble, transform, size, 0.0f);
		addMappedPoint(bubble, transform, size, size);
		addMappedPoint(bubble, transform, 0.5f * size, size * 1.25f);
		bubble.close();
	}

	/**
	 * Maps (x, y) through the matrix and extends the path to the result.
	 */
	private static void addMappedPoint(Path path, Matrix matrix, float x, float y)
	{
		float[] points = scratchPoints;
		points[0] = x;
		points[1] = y;
		matrix.mapPoints(points);
		path.lineTo(points[0], points[1]);
	}

	/**
	 * Maps the point (0, y) and starts a new contour there; the only caller passes the square's
	 * side, giving its lower-left corner.
	 */
	private static void moveToMapped(Path path, Matrix matrix, float y)
	{
		scratchPoints[0] = 0.0f;
		scratchPoints[1] = y;
		matrix.mapPoints(scratchPoints);
		path.moveTo(scratchPoints[0], scratchPoints[1]);
	}

	/**
	 * Replaces the seat's badge, recycling the old one first. With no last trick value the slot
	 * becomes null and no badge is drawn. seat must index both players and seatBadgeBitmaps.
	 */
	public final void updateSeatBadge(int seat)
	{
		// Any old badge is recycled before a new one is made, so a seat never keeps two.
		Bitmap oldBitmap = seatBadgeBitmaps[seat];

		if (oldBitmap != null) {
			oldBitmap.recycle();
			oldBitmap = null;
		}

		Player2 player = gameState.players[seat];
		Bid bid = player.getLastBid();

		if (bid != null) {
			Bitmap bitmap;
			// A special bid from the seat whose index is currentIndex takes its picture from
			// gameState.currentBid through withKeep; other last bids use their own icon.
			if (bid.isSpecial() && (seat == gameState.currentIndex))
				bitmap = gameState.currentBid.withKeep(resources);
			else
				bitmap = bid.withIcon(resources);

			// Badges are scaled to labelWidth by labelHeight, both 0.8 of a card height, so this
			// must run after layoutBoard sets them.
			bitmap = GraphicsUtils.scaleBitmap(bitmap, labelWidth, labelHeight);

			oldBitmap = bitmap;
		}

		seatBadgeBitmaps[seat] = oldBitmap;
	}
	
	public final void refreshState()
	{
		// With no flagged bid, the info bubble and overlay are hidden and the stroke colour falls
		// back to neutralColor.
		if (!gameState.bidFlagged) {
			infoShown = false;
			overlayShown = false;
			strokePaint.setColor(neutralColor);
			return;
		}

		Bid currentBid = gameState.currentBid;

		// The no-trump flag makes drawAll mark played jokers with their suit icon, and suitColor
		// colours the rings, marker and trick counts.
		hasNoTrump = (currentBid.getSuit() == Suit.NO_TRUMP);
		suitColor = currentBid.getDisplayColor(resources);
		strokePaint.setColor(suitColor);
		trickPaint.setColor(suitColor);

		updateBadges(currentBid);

		// Depends on PhaseType declaration order: the overlay appears in PLAY and every phase
		// declared after it.
		overlayShown = gameState.getPhase().compareTo(PhaseType.PLAY) >= 0;
		infoShown = true;
	}

	private void updateBadges(Bid bid)
	{
		if (primaryBadgeBitmap != null) {
			primaryBadgeBitmap.recycle();
			primaryBadgeBitmap = null;
		}

		// Returns without badges before the first layout, while the trick card size is still zero,
		// and when there is no bid.
		if (bid == null || !(trickCardWidth > 0 && trickCardHeight > 0))
			return;

		Bitmap scaled = bid.withIcon(resources);
		scaled = GraphicsUtils.scaleBitmap(scaled, trickCardWidth, trickCardHeight);
		primaryBadgeBitmap = scaled;

		// The plain base picture becomes secondaryBadgeBitmap, the background drawn first into the
		// suit bar by drawSuitLegend and drawTrickStrip.
		scaled = bid.getBaseBitmap(resources);
		scaled = GraphicsUtils.scaleBitmap(scaled, trickCardWidth, trickCardHeight);
		secondaryBadgeBitmap = scaled;
	}
	
	private void updateHeading()
	{
		// Needs infoBitmap for its width and position, so an empty heading or a missing info
		// bitmap leaves the heading unchanged; drawAll retries while headingBitmap is null.
		if ((infoBitmap == null) || (headingText.length() <= 0))
			return;

		final Resources resources = this.resources;
		final int textSize = resources.getDimensionPixelSize(R.dimen.statusSize);

		TextPaint paint = textPaint;
		paint.setTextSize(textSize);
		int desiredWidth;
		// In landscape the heading wraps at one and a half times the info bitmap width; in
		// portrait it takes its natural width, so it breaks only at newlines in the text.
		if (activity.isLandscape) {
			desiredWidth = infoBitmap.getWidth() * 3 / 2;
		} else {
			desiredWidth = (int) (Layout.getDesiredWidth(headingText, paint) + 0.5f);
		}

		StaticLayout layout = new StaticLayout(headingText, paint,
				desiredWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

		int layoutWidth = layout.getWidth();
		int layoutHeight = layout.getHeight();

		headingX = centerX - layoutWidth * 0.5f;
		// The heading ends 0.7 of its text size above the info text: infoY 800, height 60 and text
		// size 40 give headingY 712.
		headingY = infoY - layoutHeight - textSize * 0.7f;

		if (headingBitmap != null)
			headingBitmap.recycle();

		headingBitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_4444);
		layout.draw(new Canvas(headingBitmap));
	}

	public final void drawNameLabels()
	{
		TextPaint paint = new TextPaint();
		paint.setTextSize(resources.getDimension(R.dimen.labelSize));

		int currentIndex = gameState.currentIndex;
		int winnerIndex = gameState.winnerIndex;
		int endIndex = gameState.endIndex;
		String separator;
		// The rank suffix on scores is used only when the alert queue holds more than one entry.
		boolean hasAllies = (gameState.alertQueue.entries.size() > 1);

		for (int seat = 0; seat < GameConstants.ITEM_COUNT; ++seat) {
			Bitmap bitmap = nameBitmaps[seat];

			// Labels exist only for player seats created by layoutBoard; a missing or recycled
			// bitmap is skipped.
			if ((bitmap == null) || bitmap.isRecycled())
				continue;

			// The seat at currentIndex gets normalTextColor and a bold name; all other names use
			// highlightTextColor.
			int nameColor = (seat == currentIndex) ? normalTextColor : highlightTextColor;
			Player2 player = gameState.players[seat];
			int score = player.getPlayerScore().getScore();
			boolean localPlayer = (player.getSeat().orientation == 0);

			// The bottom seat's wide label puts name and score on one line two spaces apart; side
			// labels put them on two lines.
			if (localPlayer)
				separator = "  ";
			else
				separator = "\n";

			int rank;
			int valueColor = highlightTextColor;
			if (seat == winnerIndex) {
				valueColor = trickTextColor;
				rank = 0;
			} else if (seat == endIndex) {
				valueColor = trickHighlightColor;
				rank = 0;
			} else {
				// indexOf stays negative for seats outside the alertQueue, so they get no colour
				// change and no suffix. Members get a 1-based rank, so index 0 shows "(1)". The
				// winner and endIndex seats keep rank 0.
				rank = gameState.alertQueue.indexOf(seat);

				if (rank >= 0) {
					valueColor = trickTextColor;
					++rank;
				}
			}

			SpannableStringBuilder builder = new SpannableStringBuilder();

			SpannableString playerName = new SpannableString(playerNames[seat]);
			CompatUtils.applyColorSpan(playerName, nameColor);
			if (seat == currentIndex) {
				CompatUtils.applyBoldSpan(playerName);
			}
			builder.append(playerName);

			builder.append(separator);

			String scoreLabel = String.valueOf(score);
			// The rank suffix appears only when the alertQueue has more than one member.
			if (hasAllies && (rank > 0))
				scoreLabel = scoreLabel + " (" + rank + ")";

			SpannableString playerScore = new SpannableString(scoreLabel);
			CompatUtils.applyColorSpan(playerScore, valueColor);
			CompatUtils.applySpan(playerScore, new StyleSpan(Typeface.BOLD));
			builder.append(playerScore);

			// Metrics
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Layout.Alignment layoutAlignment = player.getSeat().layoutAlignment;

			// Layout
			StaticLayout layout = new StaticLayout(builder, paint,
					width, layoutAlignment, localPlayer ? 0.85f : 0.95f, 0.0f, true);

			int actualWidth = layout.getWidth();
			int actualHeight = layout.getHeight();

			// Draw text into the bitmap
			Canvas canvas = new Canvas(bitmap);
			// Clearing first is needed because the bitmap is reused across calls and the text is
			// drawn with transparency.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// StaticLayout reports the width it was given, so offsetX comes out 0 and only offsetY
			// centres the text: a 60-pixel bitmap with a 50-pixel layout gets offsetY 5.
			int offsetX = width - actualWidth >> 1;
			int offsetY = height - actualHeight >> 1;
			canvas.translate(offsetX, offsetY);

			layout.draw(canvas);
		}
	}

	/**
	 * At ENDDEAL, draws a round badge with each player's collected points near that player's area,
	 * skipping players with zero; positive values get a leading plus and negative ones keep their
	 * minus.
	 */
	private void drawPointBadges(Canvas canvas)
	{
		Resources resources = this.resources;
		Paint badgeTextPaint = new Paint();
		float textSize = resources.getDimension(R.dimen.badge_text_size);
		badgeTextPaint.setTextSize(textSize);
		badgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		badgeTextPaint.setTextAlign(Paint.Align.CENTER);

		// Half of ascent plus descent is negative; subtracting it from circleY below moves the
		// baseline so the text's middle lands on the circle centre.
		float baselineOffset = (badgeTextPaint.ascent() + badgeTextPaint.descent()) * 0.5f;
		float badgeStroke = resources.getDimension(R.dimen.badge_text_stroke);

		badgeTextPaint.setStrokeWidth(badgeStroke);
		badgeTextPaint.setStrokeJoin(Paint.Join.ROUND);
		badgeTextPaint.setStrokeCap(Paint.Cap.ROUND);

		if (DeviceUtils.PLATFORM >= 5 && DeviceUtils.PLATFORM < 26) {
			MaskFilter maskFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, .4f, 3f, 1f);
			badgeTextPaint.setMaskFilter(maskFilter);
		}
		else {
			badgeTextPaint.setShadowLayer(6, 0, 0, 0xff444444);
		}

		// Loop through dealt hands.
		for (int seat = 0; seat < GameConstants.ITEM_COUNT; ++seat) {
			Player2 player = gameState.players[seat];
			int points = player.getPlayerScore().collectedPoints;

			if (points == 0)
				continue;

			boolean positive = (points > 0);
			int fillColor = (positive ? GameState.Outcome.SUCCESS.color : GameState.Outcome.FAIL.color);
			// The badge body is the outcome colour darkened by half at alpha 0x88; the outcome
			// colour itself is used for the text and the rim.
			int strokeColor = GraphicsUtils.withAlpha(GraphicsUtils.darkenColor(fillColor, 0.5f), 0x88);

			String label = String.valueOf(points);
			if (positive) {
				label = "+" + label;
			}

			// Measure the radius of the badge.
			Rect bounds = new Rect();
			badgeTextPaint.getTextBounds(label, 0, label.length(), bounds);
			int textCenterX = bounds.centerX();
			int textCenterY = bounds.centerY();

			// The radius is 1.2 times the distance from the text origin to its bounds centre;
			// bounds centred at (20, -12) give about 23.3 and a radius near 28.
			float centerDistance = MathUtils.hypot(textCenterX, textCenterY);
			float radius = centerDistance * 1.2f;

			float circleX;
			float circleY;
			float badgeMargin;
			HandLayout layout = player.getSeat();
			RectF area = layout.bounds;
			badgeMargin = cardHeight * 0.5f;
			// The bottom seat's badge is centred horizontally half a card height above its area's
			// bottom; side seats centre it vertically half a card height inside their left or
			// right edge.
			if (layout.orientation == 0) {
				circleX = area.centerX();
				circleY = area.bottom - badgeMargin;
			} else {
				circleY = area.centerY();
				if (layout.orientation > 0) {
					circleX = area.left + badgeMargin;
				} else {
					circleX = area.right - badgeMargin;
				}
			}

			// Fill the circle with the darkened color.
			badgeTextPaint.setStyle(Paint.Style.FILL);
			badgeTextPaint.setColor(strokeColor);
			canvas.drawCircle(circleX, circleY, radius, badgeTextPaint);

			// Draw the text label.
			badgeTextPaint.setColor(fillColor);
			canvas.drawText(label, circleX, circleY - baselineOffset, badgeTextPaint);

			// Stroke the circle with the outcome color.
			badgeTextPaint.setStyle(Paint.Style.STROKE);
			badgeTextPaint.setColor(fillColor);
			canvas.drawCircle(circleX, circleY, radius, badgeTextPaint);
		}
	}
	
	/**
	 * suitIndex is a suit ordinal. The stripe fills the band between 0.4 and 0.8 of
	 * highlightOffset, above the lowered cards.
	 */
	private void drawSuitBar(Canvas canvas, int suitIndex, float start, float end, Paint paint) {
		final Suit suit = Suit.fromOrdinal(suitIndex);

		int color = useAltSuitColor ? suit.fourColor : suit.color;
		paint.setColor(color);
		// Alpha is set after the colour because setColor replaces the alpha with the colour's own.
		paint.setAlpha(0xcc);

		float top = highlightOffset * 0.4f;
		float bottom = highlightOffset * 0.8f;

		canvas.drawRect(start, top, end, bottom, paint);
	}
	
	/**
	 * The width is cardWidth plus overlap for each card after the first: n 3, overlap 20 and
	 * cardWidth 120 give 160, with backs at x 0, 20 and 40, each later one on top. cardBackBitmap
	 * must be loaded.
	 */
	public final Bitmap createStackBitmap(int n, float overlap)
	{
		// Compute the image widths and create the image.
		int stackHeight = cardHeight;
		int stackWidth  = cardWidth + (int)(overlap * (n - 1));
		Bitmap stack = Bitmap.createBitmap(stackWidth, stackHeight, GameConstants.BITMAP_CONFIG);

		// Draw the stacked card backs.
		float x = 0;
		Canvas canvas = new Canvas(stack);
		while (--n >= 0) {
			canvas.drawBitmap(cardBackBitmap, x, 0, null);
			x += overlap;
		}

		return stack;
	}

	public final Point getCardSize()
	{
		return new Point(cardWidth, cardHeight);
	}

	public final Bitmap getCardBitmap(PlayingCard card) {
		return cardCache.getCardBitmap(card, trumpRank);
	}
	
	public final void drawTrickBoxes()
	{
		Canvas canvas;
		if ((trickBoxBitmap == null) || trickBoxBitmap.isRecycled())
			return;

		canvas = new Canvas(trickBoxBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// strokePaint is shared with the turn marker, which switches it to FILL_AND_STROKE, so the
		// style is reset here.
		strokePaint.setStyle(Paint.Style.STROKE);

		int failColor = GameState.Outcome.FAIL.color;
		int edgeColor = GraphicsUtils.darkenColor(failColor, 0.7f);
		int fillColor = GraphicsUtils.darkenColor(suitColor, 0.7f);
		Bid bid = gameState.currentBid;
		int ringColor = suitColor;
		int lostColor = edgeColor;
		int wonColor;
		int tricksWon;
		int tricksLost;
		float bidSweep;
		int textColor;
		String text;

		// Special bids show the tricks left out of ten, fill a sector for every trick played and
		// draw no bid ring.
		if (bid.isSpecial()) {
			tricksWon = gameState.trickCount;
			textColor = GameState.Outcome.UNKNOWN.color;
			// Special bids only show the number of remaining tricks.
			text = String.valueOf(10 - gameState.trickCount);
			wonColor = fillColor;
			tricksLost = 0;
			bidSweep = 0.0f;
		}
		else {
			Player2 bidder = gameState.players[gameState.currentIndex];
			tricksWon = bidder.getTakenTricks();
			tricksLost = gameState.trickCount - tricksWon;
			textColor = gameState.outcome.color;

			// A passing bid also shows the tricks left, with the won and lost colours swapped
			// against the normal case.
			if (bid.isPassing()) {
				text = String.valueOf(10 - gameState.trickCount);
				wonColor = edgeColor;
				bidSweep = 0.0f;
				lostColor = fillColor;
			}
			else {
				// Otherwise the text is tricks won minus the bid level, so 4 against 7 shows -3
				// and 8 against 7 shows +1. The bid ring covers level tenths of the circle, 252
				// degrees for level 7.
				int level = bid.level;
				int difference = tricksWon - level;

				// Scorecard text
				text = String.valueOf(difference);
				if (difference > 0)
					text = "+" + text;

				wonColor = fillColor;
				bidSweep = level * 360.0f / 10.0f;
				ringColor = failColor;
			}
		}

		// Sector of the tricks taken by the other players.
		if (tricksLost > 0) {
			trickPaint.setColor(lostColor);
			canvas.drawArc(trickArc, 270.0f, tricksLost * -360.0f / 10.0f, true, trickPaint);
		}

		// Sector of the tricks won.
		if (tricksWon > 0) {
			trickPaint.setColor(wonColor);
			canvas.drawArc(trickArc, 270.0f, tricksWon * 360.0f / 10.0f, true, trickPaint);
		}

		// Ring beyond the bid level.
		if (bidSweep < 360.0f) {
			strokePaint.setColor(ringColor);
			float startAngle = Math.max(bidSweep - 10.0f, 0.0f);
			canvas.drawArc(trickArc, startAngle + 270.0f, 360.0f, false, strokePaint);
		}
		
		// Ring up to the bid level.
		if (bidSweep > 0.0f) {
			strokePaint.setColor(suitColor);
			canvas.drawArc(trickArc, 270.0f, bidSweep, false, strokePaint);
		}

		// Draw the text in the middle of the trick box.
		trickPaint.setColor(textColor);
		trickPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, scoreCenterX, scoreBaseline, trickPaint);

		// Draw the player tricks in their labels.
		trickPaint.setColor(suitColor);

		int currentIndex = gameState.currentIndex;

		// Each count is drawn at the position and alignment layoutBoard stored in trickCountX,
		// trickCountY and textAlign. The current player's count is bold.
		for (int seat = 0; seat < GameConstants.ITEM_COUNT; ++seat) {
			final Player2 player = gameState.players[seat];
			final HandLayout seatLayout = player.getSeat();

			final String trickString = String.valueOf(player.getTakenTricks());

			Typeface baseFont;
			int color;
			if (seat == currentIndex) {
				baseFont = Typeface.DEFAULT_BOLD;
				color = boldTextColor;
			}
			else {
				baseFont = Typeface.DEFAULT;
				color = suitColor;
			}

			trickPaint.setTypeface(baseFont);
			trickPaint.setColor(color);
			trickPaint.setTextAlign(seatLayout.textAlign);
			canvas.drawText(trickString, seatLayout.trickCountX, seatLayout.trickCountY, trickPaint);
		}
	}

	public final void drawSuitLegend()
	{
		Canvas canvas;
		if ((suitBarBitmap == null) || suitBarBitmap.isRecycled() ||
			(secondaryBadgeBitmap == null) || secondaryBadgeBitmap.isRecycled())
			return;

		canvas = new Canvas(suitBarBitmap);
		canvas.drawBitmap(secondaryBadgeBitmap, 0, 0, null);

		// When player 0 has no NOSUIT ranks the legend lists MAX_SUIT_INDEX suits; otherwise it
		// lists SUIT_COUNT.
		int suitCount = gameState.players[0].getOwnRankList(Suit.NOSUIT).isEmpty() ? GameConstants.MAX_SUIT_INDEX : GameConstants.SUIT_COUNT;
		float size = suitBarHeight;
		// Each row gets two thirds of an even share of the bar height: height 216 and 4 suits give
		// a text size of 36.
		suitPaint.setTextSize(size / (1.5f * suitCount));

		float ascent = -suitPaint.ascent();
		float descent = suitPaint.descent();
		float padding = ascent * 0.3f;
		// A descent below 0.3 of the ascent is raised to it, so rows keep a minimum gap.
		if (descent < padding)
			descent = padding;
		// Half of the height left over after all rows goes above the first row; the horizontal gap
		// is half of that, and the right limit sits twice this padding in from the edge.
		float verticalPadding = (suitBarHeight - suitCount * (ascent + descent)) * 0.5f;
		float horizontalPadding = verticalPadding * 0.5f;
		float right = suitBarWidth - 2.0f * verticalPadding;
		float y = ascent + verticalPadding;
		
		suitPaint.setTextAlign(Paint.Align.LEFT);

		float x;
		for (int i = 0; i < suitCount; ++i) {
			Suit suit = Suit.fromOrdinal(i);

			int color = suit.isRed() ? Color.RED : Color.BLACK;
			suitPaint.setColor(color);

			// Suits below MAX_SUIT_INDEX get their sign before the ranks; the rest start their
			// ranks at the left padding.
			if (i < GameConstants.MAX_SUIT_INDEX) {
				String symbol = String.valueOf(suit.sign);

				suitPaint.setTextScaleX(1.0f);
				canvas.drawText(symbol, 0, symbol.length(), verticalPadding, y, suitPaint);

				x = suitPaint.measureText(symbol) + horizontalPadding;
				x += verticalPadding;
			}
			else {
				x = verticalPadding;
			}

			String suitLabel = buildRankText(suit);

			float availableWidth = right - x;
			float requiredWidth = suitPaint.measureText(suitLabel);
			float scaleX = 1.0f;

			// Labels wider than the space left are squeezed with textScaleX instead of being cut;
			// the scale is reset to 1 before the next symbol.
			if (availableWidth < requiredWidth)
				scaleX = availableWidth / requiredWidth;

			suitPaint.setTextScaleX(scaleX);
			
			canvas.drawText(suitLabel, 0, suitLabel.length(), x, y, suitPaint);

			y += ascent + descent;
		}
	}

	/**
	 * Joins the labels of player 0's ranks in this suit, collapsing runs of consecutive ordinals.
	 * When the iterator yields ordinals 2, 3, 4, 7 and 8 the result is label 2, a hyphen, label 4,
	 * label 7 and label 8: a run of three or more is written as first and last with a hyphen, a
	 * run of two as both labels, and nothing separates neighbouring runs.
	 */
	private String buildRankText(Suit suit) {
		StringBuilder builder = new StringBuilder();

		Player2 player = gameState.players[0];
		Iterator<Rank> ranks = ReverseIterator.reverseIterator(player.getOwnRankList(suit).ranks);

		int lastRank = -1;
		int currentRun = -1;
		while (ranks.hasNext()) {
			Rank rank = ranks.next();
			int ordinal = rank.ordinal();
			// lastRank holds the first ordinal of the open run and currentRun its latest; a
			// negative lastRank means no rank has been written yet.
			if (lastRank < 0) {
				builder.append(rank.getLabel(resources));
			}
			else if (ordinal - currentRun > 1) {
				int length = currentRun - lastRank;
				if (length > 0) {
					if (length > 1)
						builder.append('-');
					builder.append(Rank.fromOrdinal(currentRun).getLabel(resources));
				}
				builder.append(rank.getLabel(resources));
			}
			else {
				currentRun = ordinal;
				continue;
			}

			lastRank = ordinal;
			currentRun = lastRank;
		}

		// Closes the run still open after the last rank; with no ranks at all the result is empty.
		if (lastRank >= 0) {
			int length = currentRun - lastRank;
			if (length > 0) {
				if (length > 1)
					builder.append('-');
				builder.append(Rank.fromOrdinal(currentRun).getLabel(resources));
			}
		}

		return builder.toString();
	}

	// Simplified mode trick strip.
	public final void drawTrickStrip(int highlightIndex)
	{
		// Draws ten stacked cells, one per trick, over the bid's base picture, highlighting the
		// cell at highlightIndex and marking played tricks from trickIds.
		if ((suitBarBitmap == null) || suitBarBitmap.isRecycled())
			return;

		Bid bid = gameState.currentBid;
		if (bid == null)
			return;

		int color = bid.getDisplayColor(resources);
		color = GraphicsUtils.darkenColor(color, 0.4f);
		// With a bar width of 216 the margin is 43.2, the right edge 172.8 and the inner width
		// 129.6.
		int frame = suitBarWidth;
		// Strip frame dimension (20% margins).
		float margin = frame * 0.2f;
		float right = frame - margin;
		float innerWidth = right - margin;

		// Ten cells of two pitches with nine one-pitch gaps between them fill 29 pitches, so the
		// column fits exactly inside the vertical margins.
		float pitch = (suitBarHeight - margin * 2.0f) / 29.0f;
		float cellHeight = pitch * 2.0f;
		float shift = pitch + cellHeight;
		RectF cellRect = new RectF(margin, margin, right, cellHeight + margin);

		Canvas canvas = new Canvas(suitBarBitmap);
		canvas.drawBitmap(secondaryBadgeBitmap, 0, 0, null);

		// When the joker can be trump, every suit below MAX_SUIT_INDEX has its no-trump icon
		// layered in, faint (0x22) for suits already used and stronger (0xaa) for the rest.
		if (gameState.canTrumpJoker()) {
			Set<Suit> usedSuits = gameState.getUsedSuits();

			Paint denominationPaint = new Paint();
			Suit[] suits = Suit.values();

			for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; ++i) {
				Suit suit = suits[i];
				int alpha = 0x22;
				if (!usedSuits.contains(suit))
					alpha = 0xaa;

				denominationPaint.setAlpha(alpha);
				Bitmap bitmap = GraphicsUtils.loadScaledBitmap(resources, suit.noTrumpIconId, Bitmap.Config.ARGB_8888, suitBarWidth, suitBarHeight);
				canvas.drawBitmap(bitmap, 0, 0, denominationPaint);

				bitmap.recycle();
			}
		}

		Iterator<Integer> trickIds = gameState.trickIds.iterator();

		for (int i = 0; i < 10; ++i) {
			suitPaint.setColor(color);
			// The highlighted cell is drawn at alpha 0x88 against 0x44 for the others; a marked
			// trick then draws opaque.
			suitPaint.setAlpha(i == highlightIndex ? 0x88 : 0x44);
			canvas.drawRect(cellRect, suitPaint);

			if (trickIds.hasNext()) {
				suitPaint.setAlpha(0xff);

				// The low seven bits pick one third of the cell: 0 gives the middle third, 1 the
				// left third through the XOR, and 2 or more the right third.
				int trickRank = trickIds.next() & 0x7f;

				float start, end;
				float third = 0.333333f * innerWidth;

				if (trickRank >= 2) {
					start = third * 2.0f;
					end = innerWidth;
				}
				else {
					start = (trickRank ^ 1) * third;
					end = third + start;
				}

				canvas.drawRect(start + margin, cellRect.top, end + margin, cellRect.bottom, suitPaint);
			}
			
			cellRect.offset(0, shift);
		}
	}

	public final void drawCapturePiles()
	{
		if (capturePileBitmaps == null)
			return;

		// Fill up the capture piles.
		for (int pileIndex = 0, seat = 0; pileIndex < GameConstants.SEAT_COUNT - 1; ++pileIndex) {
			// Seats are visited from GameState.nextSeat(0) onward. drawAll walks the same
			// sequence, so capturePileBitmaps[pileIndex] belongs to the same seat in both places.
			seat = GameState.nextSeat(seat);
			Player2 player = gameState.players[seat];
			Bitmap bitmap = capturePileBitmaps[pileIndex];

			if (bitmap == null)
				continue;

			TextPaint textPaint = new TextPaint();
			float textSize = resources.getDimension(R.dimen.pile_size);
			textPaint.setTextSize(textSize);
			textPaint.setShadowLayer(4, 1, 1, 0xff888888);
			
			SpannableStringBuilder text = new SpannableStringBuilder();
			
			Suit suits[] = Suit.values();
			for (int s = 0; s < suits.length; ++s) {
				Suit suit = suits[s];
				if (player.isAtMaxLevel(null, suit))
					continue;
				
				text.append(suit.getStyledSymbol(resources));
			}

			int bitmapWidth = bitmap.getWidth();
			Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
			StaticLayout layout = new StaticLayout(text, textPaint,
					bitmapWidth, alignment, 1.0f, 0.0f, false);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// After clearing, a light grey SCREEN wash gives the pile a faint backdrop.
			canvas.drawColor(0x33888888, PorterDuff.Mode.SCREEN);

			// Center the text vertically.
			float offsetY = (bitmap.getHeight() - layout.getHeight() - textPaint.descent()) * 0.5f;
			canvas.translate(0, offsetY);

			layout.draw(canvas);
		}
	}

	public final void redraw()
	{
		// Draws a whole frame into the view's idle buffer and swaps it in; when no idle canvas is
		// available the frame is skipped.
		Canvas canvas = boardView.getIdleCanvas();

		if (canvas == null)
			return;

		drawAll(canvas);
		boardView.swapBuffers();
	}
	
	public final void drawAll(Canvas canvas)
	{
		synchronized (this) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			int playerCount = GameConstants.ITEM_COUNT;
			// The kitty, last in hand order, is included only when detailMode is not SHOWN.
			if (detailMode != Mode.SHOWN)
				playerCount += 1;
			int markerIndex = this.markerIndex;
			int leadIndex = gameState.leadIndex;
			List<PlayingCard> trick = null;

			PhaseType gamePhase = gameState.getPhase();
			// Trick cards are drawn only in the PLAY phase; in other phases trick stays null and
			// no trick slot is drawn.
			if (gamePhase == PhaseType.PLAY)
				trick = gameState.trick;

			if (appLogoBitmap != null)
				canvas.drawBitmap(appLogoBitmap, appLogoX, appLogoY, overlayPaint);
			if (devLogoBitmap != null)
				canvas.drawBitmap(devLogoBitmap, devLogoX, devLogoY, overlayPaint);

			// The primary badge is centred on the kitty position, and only while the info bubble
			// is shown.
			if ((primaryBadgeBitmap != null) && infoShown) {
				canvas.drawBitmap(primaryBadgeBitmap, kittyX - (trickCardWidth >> 1), kittyY - (trickCardHeight >> 1), null);
			}

			if (overlayShown) {
				// Draw the suit legend and the trick box.
				canvas.drawBitmap(suitBarBitmap, suitBarX - (suitBarWidth >> 1), suitBarY - (suitBarHeight >> 1), null);
				canvas.drawBitmap(trickBoxBitmap, trickBoxX - (trickBoxWidth >> 1), trickBoxY - (trickBoxHeight >> 1), null);

				if (showCapturePiles && (capturePileBitmaps != null)) {
					int seat = 0;
					for (int pileIndex = 0; pileIndex < GameConstants.SEAT_COUNT - 1; ++pileIndex) {
						seat = GameState.nextSeat(seat);
						HandLayout seatLayout = gameState.players[seat].getSeat();
						RectF area = seatLayout.bounds;

						// Piles sit a quarter of cardStep below their seat's area, aligned with
						// its left edge for positive orientations and otherwise with its right
						// edge.
						float left = seatLayout.orientation > 0 ? area.left : area.right - this.cardHeight;
						float top = area.bottom + this.cardStep * 0.25f;

						canvas.drawBitmap(capturePileBitmaps[pileIndex], left, top, null);
					}
				}
			}

			// Retries a heading that layoutBoard could not build because the info bitmap did not
			// exist yet.
			if (headingBitmap == null)
				updateHeading();
			if (headingBitmap != null)
				canvas.drawBitmap(headingBitmap, headingX, headingY, null);

			// Draw the floating dialog.
			if (infoBitmap != null) {
				// The bubble uses textPaint, so its style and colour are changed here and
				// updateInfoText resets them before laying out text.
				Paint dialogPaint = textPaint;
				dialogPaint.setStyle(Paint.Style.FILL);
				dialogPaint.setColor(infoBackColor);
				canvas.drawPath(infoBubblePath, dialogPaint);
				dialogPaint.setStyle(Paint.Style.STROKE);
				dialogPaint.setColor(infoTextColor);
				canvas.drawPath(infoBubblePath, dialogPaint);
				canvas.drawBitmap(infoBitmap, infoX, infoY, null);
			}
			
			// Draw all the hands and labels.
			for (int handIndex = 0; handIndex < playerCount; ++handIndex) {
				BaseHand hand;
				if (handIndex >= GameConstants.ITEM_COUNT)
					hand = gameState.kittyHand;
				else
					hand = gameState.players[handIndex];

				// Redraw the hand bitmap only when the hand has changed.
				Bitmap dest = handBitmaps[handIndex];
				// A hand is repainted into its bitmap only while dirty; layoutBoard sets the flag
				// and setDirty(false) below clears it after painting.
				if ((dest != null) && (!dest.isRecycled())) {
					if (hand.isDirty()) {
						Canvas buffer = new Canvas(dest);
						buffer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						List<PlayingCard> orderedCards = hand.getCards(); // ordered hand

						if (orderedCards.size() > 0) {

							boolean visible = hand.isVisible();
							HandLayout seat = hand.getSeat();

							// location.x is the x of the first card and location.y carries the
							// step between cards, not a y coordinate.
							PointF location = seat.getOrigin(orderedCards);
							float xLeft = location.x;
							float step = location.y;
							float offset = seat.overlap;
							int playedIndex = hand.getPlayedIndex();
							PhaseType phase = gameState.getPhase();
							int turnIndex = -1;
							// KITTY and DISCARD take the active seat from currentIndex, BID and
							// PLAY from turnIndex; any other phase leaves -1, which turns off
							// every highlight paint below.
							if (phase != null) {
								switch (phase) {
									case KITTY:
									case DISCARD:
										turnIndex = gameState.currentIndex;
										break;
									case BID:
									case PLAY:
										turnIndex = gameState.turnIndex;
										break;
									default:
										break;
								}
							}
							GameState.CardFilter activeFilter = gameState.getCardFilter(phase);

							int reservedSlot = hand.slot;
							boolean drawingKitty = (hand instanceof KittyHand);

							// Draw the color stripes under each suit group.
							if (highlightSelection && visible && !drawingKitty
									&& phase.compareTo(PhaseType.ENDDEAL) < 0) {
								Paint stripePaint = new Paint();
								Iterator<PlayingCard> iterator = orderedCards.iterator();
								float x = xLeft;
								int currentSuit = -1;

								while (iterator.hasNext()) {
									// The bits above the low eight of a card value give its suit,
									// so cards of one suit form one group.
									int suit = iterator.next().value >> 8;
									if (suit != currentSuit) {
										// On a suit change the bar of the previous group ends at
										// the right edge of its last card, x + cardWidth - step,
										// capped at the start of the next group, which begins
										// offset further on.
										if (currentSuit >= 0) {
											float nextX = x + offset;
											float endX = Math.min(x + cardWidth - step, nextX);
											drawSuitBar(buffer, currentSuit, xLeft, endX, stripePaint);

											xLeft = nextX;
											x = xLeft;
										}

										currentSuit = suit;
									}
									x += step;
								}

								// The last group has no following group, so its bar runs to the
								// right edge of its last card.
								float endX = x + cardWidth - step;
								drawSuitBar(buffer, currentSuit, xLeft, endX, stripePaint);

								// The card loop starts again from the first card's x; the stripe
								// pass moved xLeft along.
								xLeft = location.x;
							}

							int cardIndex = 0;
							int previousSuit = -1;

							// Draw the cards.
							for (PlayingCard card : orderedCards) {
								int suit = card.value >> 8;
								// Adds the same suit gap as the stripe pass, so stripes and cards
								// line up.
								if (suit != previousSuit) {
									if (previousSuit >= 0)
										xLeft += offset;
									previousSuit = suit;
								}

								// Leave out the card in the reserved slot.
								if (cardIndex != reservedSlot) {

									Bitmap bitmap;

									if (visible)
										bitmap = cardCache.getCardBitmap(card, trumpRank);
									else
										bitmap = cardBackBitmap;

									if ((bitmap != null) && (!bitmap.isRecycled())) {
										Paint paint = cardPaint;
										// Highlighting applies only to face-up cards while a seat
										// is active. In KITTY the kitty is lightened when the
										// active player's hand is hidden or highlightSelected is
										// off. The active player's cards rejected by the phase
										// filter are dimmed when highlightSelected is on, and
										// every other visible player hand is lightened.
										if (visible && (turnIndex >= 0)) {
											if (hand instanceof KittyHand) {
												if ((phase == PhaseType.KITTY)
														&& (!gameState.players[turnIndex].isVisible()
																|| !highlightSelected)) {
													paint = selectedPaint;
												}
											}
											else {
												if ((handIndex == turnIndex) && highlightSelected) {
													if ((activeFilter != null) && !activeFilter.accepts(card))
														paint = dimmedPaint;
												}
												else {
													paint = selectedPaint;
												}
											}
										}

										// Player cards sit highlightOffset lower, except the selected one.
										float dstY;
										// Player cards sit highlightOffset lower except the one at
										// playedIndex, which stays at the top; kitty cards always
										// sit at 0.
										if (!drawingKitty && (cardIndex != playedIndex))
											dstY = highlightOffset;
										else
											dstY = 0.0f;

										buffer.drawBitmap(bitmap, xLeft, dstY, paint);
									}
								}

								xLeft += step;
								++cardIndex;
							}

							hand.setDirty(false);
						}
					}

					HandLayout seat = hand.getSeat();
					Matrix overlay = seat.transform;

					// The kitty is shown only when detailMode is not SHOWN; SHIFTED copies the
					// seat transform and moves it vertically so the kitty's area centre lands on
					// the board centre.
					if (hand instanceof KittyHand) {
						if (detailMode != Mode.SHOWN) {
							if (detailMode == Mode.SHIFTED) {
								overlay = new Matrix(overlay);
								overlay.postTranslate(0, centerY - seat.areaCenterY);
							}

							canvas.drawBitmap(dest, overlay, null);
						}
					}
					else
						canvas.drawBitmap(dest, overlay, null);
				}

				// Don't draw the other UI widgets for the kitty.
				if (!(hand instanceof Player2))
					continue;

				// Draw cards in the quadrants.
				if (trick != null) {
					HandLayout seat = ((Player2) hand).getSeat();

					// Position of this seat in the current trick, counted from the lead.
					int trickIndex = handIndex - leadIndex;
					// Wraps the difference into range: with leadIndex 2, seat 1 gets 1 - 2 +
					// TRICK_SEATS, one less than the seat count.
					if (trickIndex < 0)
						trickIndex += GameConstants.TRICK_SEATS;

					int trickSize = trick.size();
					// Seats that have played draw their card centred on the seat pivot; the seat
					// whose index equals the trick size is next to play and may get an empty slot.
					if (trickIndex <= trickSize) {

						RectF area = new RectF(0, 0, cardWidth, cardHeight);
						float offsetX = seat.pivotX - cardWidth * 0.5f;
						float offsetY = seat.pivotY - cardHeight * 0.5f;
						area.offset(offsetX, offsetY);

						if (trickIndex < trickSize) {

							// Draw the card face if assigned.
							PlayingCard card = trick.get(trickIndex);
							Bitmap bitmap = cardCache.getCardBitmap(card, trumpRank);
							boolean mustDelete;

							Suit suit;
							// In a no-trump game a joker that carries a suit gets that suit's icon
							// drawn at 0.9 card width in its centre. The drawing goes onto a
							// mutable copy, so the cached card face stays unchanged, and the copy
							// is recycled once drawn.
							if (hasNoTrump && (card.getRank() == Rank.JOKER) &&
								((suit = card.getSuit()) != Suit.NOSUIT)) {
								// Mark the joker with the suit it stands for.
								int overlaySize = Math.round(cardWidth * 0.9f);
								Bitmap iconBitmap = GraphicsUtils.loadScaledBitmap(resources, suit.iconId, Bitmap.Config.ARGB_8888, overlaySize, overlaySize);
								bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
								Paint iconPaint = new Paint();
								iconPaint.setAlpha(0xaa);

								Canvas destination = new Canvas(bitmap);
								destination.drawBitmap(iconBitmap, cardWidth - overlaySize >> 1, cardHeight - overlaySize >> 1, iconPaint);
								iconBitmap.recycle();

								mustDelete = true;
							}
							else {
								mustDelete = false;
							}

							if (bitmap != null) {
								canvas.drawBitmap(bitmap, area.left, area.top, null);

								if (mustDelete)
									bitmap.recycle();
							}
							
						}
						else if (showEmptySlots) {

							boxPaint.setStyle(Paint.Style.FILL);
							boxPaint.setAlpha(0x44);

							canvas.drawRoundRect(area, cornerRadius, cornerRadius, boxPaint);
							boxPaint.setStyle(Paint.Style.STROKE);
							boxPaint.setAlpha(0xff);
							canvas.drawRoundRect(area, cornerRadius, cornerRadius, boxPaint);
						}

					}
				}

				Player2 player = (Player2) hand;

				// Draw the player's name and points.
				Bitmap seatBitmap = nameBitmaps[handIndex];
				if ((seatBitmap != null) && (!seatBitmap.isRecycled())) {
					HandLayout label = player.getSeat();
					canvas.drawBitmap(seatBitmap, label.labelX, label.labelY, null);
				}

				// Draw the badges.
				if (showBadges || (handIndex != gameState.turnIndex)) {
					seatBitmap = seatBadgeBitmaps[handIndex];
					if (seatBitmap != null) {
						// Badges of seats that are neither current nor on turn are lightened;
						// those two seats draw theirs unfiltered.
						badgePaint.setColorFilter((handIndex != gameState.currentIndex && handIndex != gameState.turnIndex)
								? GameConstants.LIGHT_FILTER : GameConstants.NO_FILTER);
						HandLayout label = player.getSeat();
						canvas.drawBitmap(seatBitmap, label.badgeX, label.badgeY, badgePaint);
					}
				}
			}

			// With no marked seat the frame ends here, and at ENDDEAL the point badges are drawn
			// in place of the marker.
			if (markerIndex < 0) {
				if (gameState.getPhase() == PhaseType.ENDDEAL)
					drawPointBadges(canvas);
				return;
			}
			
			// Draw the shaded marker pointing at the marked seat.
			int seat = this.markerIndex;

			Matrix transform = new Matrix();
			// The triangle is rotated about its own origin by the marked seat's orientation, then
			// moved to markerX, markerY, the board centre stored by layoutBoard.
			transform.setRotate(gameState.players[seat].getSeat().orientation);
			transform.postTranslate(markerX, markerY);
			Path path = new Path();
			markerPath.transform(transform, path);

			Paint markerPaint = strokePaint;
			markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The marker uses strokePaint, which carries the suit colour set by refreshState, at
			// alpha 204 of 255.
			markerPaint.setAlpha(204);

			canvas.drawPath(path, markerPaint);
		}
	}

	public final void showOnLockScreen()
	{
		// The lock-screen change runs on the UI thread, so these two methods may be called from
		// any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				CompatUtils.showOnLockScreen(activity, loadingText);
			}
		});
	}

	public final void hideOnLockScreen()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				CompatUtils.hideOnLockScreen(activity);
			}
		});
	}

}
