/*
 * Moves a card along the base-class path while blending its source bitmap into the overlay. Each
 * draw first advances the shared matrix by the offset change. It then fades the source out and the
 * overlay in. A null bitmap on either side is skipped.
 */
package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A single animation that fades from one bitmap to another while moving.
 */
final class CrossfadeAnimation extends CardAnimation {

	private Bitmap overlay;
	private Paint paint;
	private Interpolator interpolator;

	public CrossfadeAnimation(Bitmap fromBitmap, Bitmap overlay, int width, int height) {
		super(fromBitmap, width, height);
		this.overlay = overlay;
		this.paint = new Paint();
		this.interpolator = new DecelerateInterpolator(0.8F);
	}

	@Override
	public final void draw(Canvas canvas, float newOffset, float oldOffset) {
		super.advance(newOffset, oldOffset);

		// Alpha comes from the absolute offset, not the step. At offset 0 it is 0, so only the
		// source is drawn. At offset 1 it is 255, so only the overlay is drawn.
		int alpha = (int) (this.interpolator.getInterpolation(newOffset) * 255.0F);
		if (this.fromBitmap != null && alpha < 255) {
			this.paint.setAlpha(255 - alpha);
			canvas.drawBitmap(this.fromBitmap, this.matrix, this.paint);
		}
		if (this.overlay != null && alpha > 0) {
			this.paint.setAlpha(alpha);
			canvas.drawBitmap(this.overlay, this.matrix, this.paint);
		}
	}
}
