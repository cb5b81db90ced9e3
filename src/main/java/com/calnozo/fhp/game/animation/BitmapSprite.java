package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/*
 *	BitmapSprite.java
 *
 *	Incarnation of CardAnimation which draws a single bitmap through the animation matrix.
 */
final class BitmapSprite extends CardAnimation {

	public BitmapSprite(Bitmap bitmap, int width, int height) {
		super(bitmap, width, height);
	}


	//	Method of CardAnimation

	@Override
	public final void draw(Canvas canvas, float newOffset, float oldOffset) {
		// Advancing before the draw makes this frame use the updated matrix.
		advance(newOffset, oldOffset);
		canvas.drawBitmap(fromBitmap, matrix, null);
	}

}
