package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.calnozo.common.util.MathUtils;

/**
 * Sprite that moves a card by accumulating small steps into one matrix, scaled by the change in
 * interpolated offset per frame.
 */
public abstract class CardAnimation {

	/**
	 * Holds the animation type constants.
	 */
	public static final class AnimationType {
		public static final int PLAIN = 1;
		public static final int FLIP = 2;
		public static final int FADE = 3;

		/** All animation types in use */
		private static final int[] ALL_TYPES = new int[] { PLAIN, FLIP, FADE };

		public static int[] values() {
			return ALL_TYPES.clone();
		}
		
		protected AnimationType() {
		}
	}

	/**
	 * Any unrecognised type falls back to a crossfade. PLAIN ignores the second bitmap.
	 */
	public static CardAnimation create(int type, Bitmap from, Bitmap to, int width, int height) {
		switch (type) {
			case AnimationType.PLAIN:
				return new BitmapSprite(from, width, height);
			case AnimationType.FLIP:
				return new FlipAnimation(from, to, width, height);
			default:
				return new CrossfadeAnimation(from, to, width, height);
		}
	}

	/** The source bitmap */
	protected Bitmap fromBitmap; 
	/** The current state of the transformation matrix */
	protected Matrix matrix;
	/** Card width */
	protected float width;
	/** Card height */
	protected float height;
	/** Half the card width */
	protected float centerX;
	/** Half the card height */
	protected float centerY;
	/** Total number of pixels traveled in X */
	protected float dx; 
	/** Total number of pixels traveled in Y */
	protected float dy;
	/** Total number of degrees rotated */
	protected float deltaAngle;

	public CardAnimation(Bitmap fromBitmap, float width, float height) {
		this.fromBitmap = fromBitmap;
		this.width = width;
		this.height = height;

		this.centerX = 0.5F * this.width;
		this.centerY = 0.5F * this.height;
	}

	/**
	 * Sets up the travel and the starting matrix.
	 * 
	 * @return The number of frames in the animation
	 */
	public int prepare(float speed, float fromX, float fromY, float toX, float toY, float fromAngle, float toAngle) {
		int duration;

		{
			// First, pre-calculate the total distance traveled
			this.dx = toX - fromX;
			this.dy = toY - fromY;
			this.deltaAngle = toAngle - fromAngle;
			// Normalises the turn into (-180, 180] so the card takes the short way round. Example:
			// 10 to 350 gives 340, then -20.
			if (this.deltaAngle > 180.0F) {
				this.deltaAngle -= 360.0F;
			} else if (this.deltaAngle <= -180.0F) {
				this.deltaAngle += 360.0F;
			}
			// A half turn cannot pick a direction, so the card starts already turned and does not
			// rotate in flight.
			if (this.deltaAngle == 180.0F) {
				this.deltaAngle = 0.0F;
				fromAngle += 180.0F;
			}

			// Compute the duration, and estimate the number of frames in the animation
			duration = (int) (MathUtils.hypot(this.dx, this.dy) / speed);
		}

		// Set the starting orientation and position
		this.matrix = new Matrix();
		// Rotate about the card centre, then translate so that centre sits on (fromX, fromY).
		this.matrix.preRotate(fromAngle, this.centerX, this.centerY);
		this.matrix.postTranslate(fromX - this.centerX, fromY - this.centerY);

		// Frames = straight-line distance / pixels per frame, truncated. Example: dx 300, dy 400,
		// speed 25 gives 20. Zero travel gives 0 frames, whatever the rotation.
		return duration;
	}

	/** Called for each step of the interpolation */
	protected final void advance(float newOffset, float oldOffset) {
		// Only the increment since the previous offset is applied. Offsets must start at 0 and
		// reach 1 for the card to arrive exactly.
		float scale = newOffset - oldOffset;
		if (this.deltaAngle != 0.0F) {
			this.matrix.preRotate(scale * this.deltaAngle, this.centerX, this.centerY);
		}
		this.matrix.postTranslate(scale * this.dx, scale * this.dy);
	}

	public abstract void draw(Canvas canvas, float newOffset, float oldOffset);
}
