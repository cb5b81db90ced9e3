package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/*
 *	BitmapSprite.java
 *
 *	Incarnation of CardAnimation which draws a single bitmap through the animation matrix.
 */
final class BitmapSprite extends CardAnimation {

	public BitmapSprite(Bitmap bitmap, int destX, int destY) {
		super(bitmap, destX, destY);
	}


	//	Method of CardAnimation

	@Override
	public final void draw(Canvas canvas, float dx, float dy) {
		// Advancing before the draw makes this frame use the updated matrix.
		advance(dx, dy);
		canvas.drawBitmap(fromBitmap, matrix, null);
	}

}
