package com.calnozo.fhp.game.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Suit;
import com.calnozo.fhp.games.EncryptedBitmapLoader;

import java.util.Arrays;

/**
 * Contains all the bookkeeping associated with getting card bitmaps.
 */
public final class CardBitmapCache {

	/**
	 * Faces, backs and the small image are all decoded as ARGB_4444.
	 */
	public static final Bitmap.Config faceConfig = Bitmap.Config.ARGB_4444;
	public static final Bitmap.Config backConfig = Bitmap.Config.ARGB_4444;
	public static final Bitmap.Config smallConfig = Bitmap.Config.ARGB_4444;

	private Context context;

	/** The actual bitmap holder */
	private Bitmap[] bitmaps;

	/** Card face width */
	int cellWidth = 0;
	/** Card face height */
	int cellHeight = 0;

	/**
	 * Creates a new bitmap cache.
	 * 
	 * @param context The context in which resources are loaded.
	 */
	public CardBitmapCache(Context context) {
		this.context = context;
		// Slot layout follows getCardBitmap: suit ordinal * 8 + rank ordinal.
		this.bitmaps = new Bitmap[GameConstants.CARD_COUNT];
		Arrays.fill(this.bitmaps, null);
	}

	public final boolean loadCardSheet(float scale, String path) {
		// Faces start at slot 0 and backs at slot 4. loadSheet fills four slots per row and then
		// skips four, so faces take slots 0-3, 8-11, … and backs take 4-7, 12-15, ….
		return loadSheet(path, scale, CardBitmapCache.faceConfig, 0);
	}

	public final boolean loadBackImage(float scale, String path) {
		return loadSheet(path, scale, CardBitmapCache.backConfig, 4);
	}

	public final boolean loadSmallImage(float scale, String path) {
		// The small image occupies the single MAX_CARD_INDEX slot.
		return loadImage(path, scale, CardBitmapCache.smallConfig, GameConstants.MAX_CARD_INDEX);
	}

	/**
	 * Loads the card bitmaps from a sheet four cells wide; each row fills four slots and skips the next four.
	 */
	private boolean loadSheet(String path, float scale, Bitmap.Config config, int offset) {
		if (this.bitmaps == null) {
			return false;
		}

		Bitmap origBitmap = EncryptedBitmapLoader.loadEncrypted(this.context, path, config);
		// Sheet is four cells wide and MAX_SUIT_INDEX cells tall. Integer division drops leftover
		// pixels at the right and bottom edges.
		int fullWidth = origBitmap.getWidth() / 4;
		int fullHeight = origBitmap.getHeight() / GameConstants.MAX_SUIT_INDEX;

		// Cell size records the most recently loaded sheet.
		this.cellWidth = Math.round(scale * fullWidth);
		this.cellHeight = Math.round(scale * fullHeight);

		int top = 0;
		for (int i = 0; i < GameConstants.MAX_SUIT_INDEX; i += 1) {
			int left = 0;
			for (int j = 0; j < 4; j += 1) {
				/* The source is sliced from the card sheet */
				Bitmap srcBitmap = Bitmap.createBitmap(origBitmap, left, top, fullWidth, fullHeight);

				/* Next, scale the image if necessary */
				Bitmap scaledBitmap = GraphicsUtils.scaleBitmap(srcBitmap, this.cellWidth, this.cellHeight);

				// Reuses the bitmap already in the slot when ensureBitmapSize hands one back. It
				// is cleared to transparent first so old pixels don't show through, and the scaled
				// copy is then recycled. Otherwise the scaled copy itself is stored.
				Bitmap drawBitmap = GraphicsUtils.ensureBitmapSize(this.bitmaps[offset], this.cellWidth, this.cellHeight, CardBitmapCache.backConfig, false);
				if (drawBitmap != null) {
					Canvas bitmapCanvas = new Canvas(drawBitmap);
					bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					bitmapCanvas.drawBitmap(scaledBitmap, 0, 0, null);
					scaledBitmap.recycle();
					scaledBitmap = drawBitmap;
				}

				/* Once the final image is ready, save it to storage */
				this.bitmaps[offset] = scaledBitmap;

				left += fullWidth;
				offset += 1;
			}

			top += fullHeight;
			offset += 4;
		}
		origBitmap.recycle();

		return true;
	}

	private boolean loadImage(String path, float scale, Bitmap.Config config, int offset) {
		if (this.bitmaps == null) {
			return false;
		}

		// The old bitmap is recycled before replacement. A null path leaves the slot empty but
		// still reports success.
		Bitmap prevBitmap = this.bitmaps[offset];
		if (prevBitmap != null) {
			prevBitmap.recycle();
		}

		Bitmap newBitmap;
		if (path == null) {
			newBitmap = null;
		} else {
			Bitmap origBitmap = EncryptedBitmapLoader.loadEncrypted(this.context, path, config);
			newBitmap = GraphicsUtils.scaleBitmap(origBitmap, Math.round(scale * origBitmap.getWidth()), Math.round(scale * origBitmap.getHeight()));
		}

		this.bitmaps[offset] = newBitmap;
		return true;
	}

	/**
	 * Relinquishes all bitmaps held in this cache.
	 */
	public final void recycleAll() {
		if (this.bitmaps != null) {
			for (Bitmap b : this.bitmaps) {
				if (b != null) {
					b.recycle();
				}
			}

			// Nulled so later lookups return null rather than a recycled bitmap.
			Arrays.fill(this.bitmaps, null);
		}
	}

	public final Bitmap getCardBitmap(PlayingCard card, Rank defaultRank) {
		if (card == null) {
			return null;
		}

		Rank rank = card.getRank();
		Suit suit = card.getSuit();
		// A joker uses the LOWEST rank in the NOSUIT row. A left bower is drawn as defaultRank of
		// the next suit, a right bower as defaultRank of its own suit.
		switch (rank) {
			case JOKER:
				rank = Rank.LOWEST;
				suit = Suit.NOSUIT;
				break;
			case LBOWER:
				suit = suit.next();
				rank = defaultRank;
				break;
			case RBOWER:
				rank = defaultRank;
				break;
			default:
				break;
		}

		// Example: suit ordinal 2, rank ordinal 3 gives slot 19. The slot may be null if its sheet
		// was never loaded.
		int ordinal = suit.ordinal() * 8 + rank.ordinal();
		return this.bitmaps[ordinal];
	}

	/** Relinquishes all resources before purging from memory */
	@Override
	protected final void finalize() throws Throwable {
		this.recycleAll();
		this.bitmaps = null;
		super.finalize();
	}
}
