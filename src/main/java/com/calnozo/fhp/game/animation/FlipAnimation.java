package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * A single sprite animation that flips over horizontally mid-flight.
 */
final class FlipAnimation extends CardAnimation {

	private Bitmap overlay;
	private float[] srcPoints;
	private float[] dstPoints;
	private Matrix polyMatrix;

	public FlipAnimation(Bitmap fromBitmap, Bitmap overlay, int width, int height) {
		super(fromBitmap, width, height);
		this.overlay = overlay;
	}

	@Override
	public final int prepare(float speed, float fromX, float fromY, float toX, float toY, float fromAngle, float toAngle) {
		// OR with 1 makes the frame count odd and at least 1. Example: 20 becomes 21, 0 becomes 1.
		// A zero count would divide by zero in the caller's loop.
		int duration = super.prepare(speed, fromX, fromY, toX, toY, fromAngle, toAngle) | 1;

		// Corners in the order top-left, top-right, bottom-left, bottom-right, matching dstPoints.
		this.srcPoints = new float[] { 0.0F, 0.0F, this.width, 0.0F, 0.0F, this.height, this.width, this.height };
		this.dstPoints = new float[8];
		this.polyMatrix = new Matrix();

		return duration;
	}

	@Override
	public final void draw(Canvas canvas, float newOffset, float oldOffset) {
		super.advance(newOffset, oldOffset);

		/* Come up with some harmonic transformations */
		double homePosition = (Math.PI * newOffset);

		float sineFactor = (float) Math.sin(homePosition);
		// The sign of the turn decides which vertical edge lifts and which drops.
		if (this.deltaAngle > 0.0F) {
			sineFactor = -sineFactor;
		}

		// Half-width scales by cos: full at offset 0, zero at 0.5, negative beyond, which mirrors
		// the card. The edge skew peaks at a quarter of the half-width mid-flip.
		float cosFactor = this.centerX * (float) Math.cos(homePosition);
		float sinDiff = 0.25F * this.centerX * sineFactor;

		// Destination corners: top-left, top-right, bottom-left, bottom-right
		float minX = this.centerX - cosFactor;
		float maxX = this.centerX + cosFactor;
		this.dstPoints[0] = minX;
		this.dstPoints[1] = -sinDiff;
		this.dstPoints[2] = maxX;
		this.dstPoints[3] = sinDiff;
		this.dstPoints[4] = minX;
		this.dstPoints[5] = this.height + sinDiff;
		this.dstPoints[6] = maxX;
		this.dstPoints[7] = this.height - sinDiff;

		this.polyMatrix.setPolyToPoly(this.srcPoints, 0, this.dstPoints, 0, 4);

		/* Finally, the polyMatrix will draw the images in their respective poses */
		Bitmap srcImage;
		// Switches faces halfway. The extra mirror undoes the reversal from the negative width so
		// the overlay reads correctly.
		if (homePosition < (0.5 * Math.PI)) {
			srcImage = this.fromBitmap;
		} else {
			// Flip the image on its vertical axis to show the other side
			srcImage = this.overlay;
			this.polyMatrix.preScale(-1.0F, 1.0F, this.centerX, 0.0F);
		}
		// Applied after the flip geometry so the flip happens in card space before the travel
		// matrix.
		this.polyMatrix.postConcat(this.matrix);
		canvas.drawBitmap(srcImage, this.polyMatrix, null);
	}
}
