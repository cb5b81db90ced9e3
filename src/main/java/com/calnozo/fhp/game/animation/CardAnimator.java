package com.calnozo.fhp.game.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.hand.KittyHand;
import com.calnozo.fhp.hand.Player2;

import java.util.List;

/**
 * Blocking frame loops. Each frame redraws the whole table, draws the sprites on top, swaps
 * buffers, then waits out the rest of a 50 ms slot. durations is indexed by speed - 1, so speed
 * must be 1..durations.length.
 */
public final class CardAnimator {

	public GameController host;
	public TableRenderer renderer;
	public PCBoardView boardView;

	public GameState gameState;

	public int scratchStackSize = -1;
	public Bitmap scratchBitmap;

	/** Distance traveled per frame, indexed by speed setting minus one */
	public float[] durations;

	/**
	 * Creates a card animator.
	 * 
	 * @param host The game controller
	 * @param renderer The table renderer
	 * @param boardView The board view drawn on
	 * @param gameState The game state holding the seats
	 */
	public CardAnimator(GameController host, TableRenderer renderer, PCBoardView boardView, GameState gameState) {
		this.host = host;
		this.renderer = renderer;
		this.boardView = boardView;
		this.gameState = gameState;
	}

	/**
	 * Returns true only when waitForFlags reports an interruption. A missing canvas or host flags 5632
	 * end the loop early with false.
	 */
	public final boolean animateRotate(Player2 fromPlayer, Player2 toPlayer, int speed) {
		// The overall domain is the longer of the board's center coordinates
		PointF center = this.renderer.getCenter();
		float maxSize = Math.max(center.x, center.y);

		// Estimate the number of frames (always odd)
		int frameCount = ((int) (maxSize / this.durations[speed - 1])) | 1;

		// Set the desired range limits among other things
		float minAngle = fromPlayer.getSeat().orientation;
		float angleRange = toPlayer.getSeat().orientation - minAngle;
		// The range is measured forward into [0, 360), so the marker always turns the same way.
		if (angleRange < 0.0F) {
			angleRange += 360.0F;
		}

		// Rotations beyond 90 degrees take twice as many frames
		if (angleRange > 90.0F) {
			frameCount <<= 1;
		}

		// Draw the animation with an eased curve
		Interpolator interp = new AccelerateDecelerateInterpolator();
		this.host.setFlags(65536);

		// Start the animation
		float oldOffset = 0.0F;
		boolean forcedExit = false;
		for (int frameNo = 0; frameNo <= frameCount; frameNo += 1) {
			long startTime = SystemClock.uptimeMillis();

			// The adjusted offset range is [0,1] regardless of how many frames are drawn
			float newOffset = interp.getInterpolation((float) frameNo / frameCount);

			// Draw and update the animation (provided it's actually time)
			if (newOffset != oldOffset) {
				// With no idle canvas the loop still waits for this frame, then stops.
				Canvas canvas = this.boardView.getIdleCanvas();
				if (canvas == null) {
					forcedExit = true;
				} else {
					// Wrapped into (-180, 180] for updateInfoBubble. Example: 270 + 90 * 0.5 = 315
					// becomes -45.
					float angle = minAngle + (angleRange * newOffset);
					if (angle > 180.0F) {
						angle -= 360.0F;
					}

					this.renderer.updateInfoBubble(angle);
					this.renderer.drawAll(canvas);
					this.boardView.swapBuffers();
				}

				oldOffset = newOffset;
			}

			// Wait for a while if necessary
			startTime += 50L;
			int duration = (int) (startTime - SystemClock.uptimeMillis());
			if (this.host.waitForFlags(duration)) {
				this.host.flushDeferred();
				return true;
			} else if (forcedExit || this.host.hasFlag(5632)) {
				break;
			}
		}

		// Releases 65536 on every exit, as the other animations do.
		this.host.flushDeferred();
		return false;
	}

	/**
	 * Returns false when no back bitmap exists, indistinguishable from an uninterrupted deal. A
	 * hidden player's card fades into a stack image sized from the kitty depth.
	 */
	public final boolean animateDealTo(Player2 player, int speed) {
		Bitmap image = this.renderer.getKittyBitmap();
		if (image == null) {
			return false;
		}

		KittyHand kittyData = this.gameState.kittyHand;
		float startAngle = kittyData.getSeat().orientation;
		HandLayout seat = player.getSeat();

		int animType = CardAnimation.AnimationType.PLAIN;
		Bitmap stackImage = null;
		if (!player.isVisible()) {
			animType = CardAnimation.AnimationType.FADE;
			int depth = kittyData.getCards().size();
			stackImage = this.renderer.createStackBitmap(depth, seat.maxStep);
		}

		// The card starts at the board center and lands on the player's seat
		PointF boardCenter = this.renderer.getCenter();

		return this.animateSprite(animType, speed, image, stackImage, image.getWidth(), image.getHeight(), boardCenter.x, boardCenter.y,
				seat.areaCenterX, seat.areaCenterY, startAngle, seat.orientation);
	}

	/**
	 * A wrapper around all low-level card animation.
	 * 
	 * @param animType The type of animation to use
	 * @param speed The animation speed
	 * @param fromImage The card image to animate
	 * @param toImage An image to crossfade or flip to, or <code>null</code> if none is required.
	 * @param width The card width
	 * @param height The card height
	 * @param fromX The X coordinate of the source position in pixels
	 * @param fromY The Y coordinate of the source position in pixels
	 * @param toX The X coordinate of the target position in pixels
	 * @param toY The Y coordinate of the target position in pixels
	 * @param fromAngle The initial sprite orientation in degrees
	 * @param toAngle The final sprite orientation in degrees
	 * @return <code>true</code> if the animation was interrupted
	 */
	public final boolean animateSprite(int animType, int speed, Bitmap fromImage, Bitmap toImage, int width, int height, float fromX,
			float fromY, float toX, float toY, float fromAngle, float toAngle) {
		CardAnimation sprite = CardAnimation.create(animType, fromImage, toImage, width, height);
		// Pixels per frame for prepare.
		float pixelsPerFrame = this.durations[speed - 1];

		// Set the desired range limits, then prepare the sprite
		int numFrames = Math.max(1, sprite.prepare(pixelsPerFrame, fromX, fromY, toX, toY, fromAngle, toAngle));

		// Draw the animation with an eased curve
		Interpolator interp = new AccelerateDecelerateInterpolator();
		this.host.setFlags(65536);

		// Start the animation
		boolean interrupted = false;
		float oldOffset = 0.0F;
		boolean forcedExit = false;
		for (int frameNo = 0; frameNo <= numFrames; frameNo += 1) {
			long startTime = SystemClock.elapsedRealtime();

			// The adjusted offset range is natively [0,1]
			float newOffset = interp.getInterpolation(frameNo / (float) numFrames);

			// Draw and update the animation (provided it's actually time)
			if (newOffset != oldOffset) {
				Canvas canvas = this.boardView.getIdleCanvas();
				if (canvas == null) {
					forcedExit = true;
				} else {
					this.renderer.drawAll(canvas);
					sprite.draw(canvas, newOffset, oldOffset);
					this.boardView.swapBuffers();

					// oldOffset advances only when a frame is drawn, so the next drawn frame applies
					// the whole skipped increment and the sprite still ends on target.
					oldOffset = newOffset;
				}
			}

			// Wait for a while if necessary
			startTime += 50L;
			// Clamped so an overrun frame waits 0 ms rather than a negative time.
			int duration = Math.max(0, (int) (startTime - SystemClock.elapsedRealtime()));
			if (this.host.waitForFlags(duration)) {
				interrupted = true;
				break;
			} else if (forcedExit || this.host.hasFlag(5632)) {
				break;
			}
		}

		// Reached on every exit from the loop, including interruption.
		this.host.flushDeferred();
		return interrupted;
	}

	/**
	 * index is the seat of the first card's player and advances with nextSeat per card, so cards
	 * must be in play order. Angles stay 0, so no sprite rotates.
	 */
	public final boolean animateSweep(List<PlayingCard> cards, int index, Player2 toPlayer, int speed) {
		// All sprites land on the receiving player's seat
		final HandLayout seat = toPlayer.getSeat();
		float toX = seat.baseX;
		float toY = seat.baseY;

		final float pixelsPerFrame = this.durations[speed - 1];
		final float maxAngle = 0.0F;
		int frameCount = 0;

		final int cardCount = cards.size();
		final Point dim = this.renderer.getCardSize();
		final int width = dim.x;
		final int height = dim.y;

		CardAnimation[] sprites = new CardAnimation[cardCount];
		int spriteIndex = 0;

		/*
		 * Prepare one sprite per card, each starting at the seat of the player who played it; the longest travel sets the frame count.
		 */
		for (PlayingCard card : cards) {
			Bitmap cardImage = this.renderer.getCardBitmap(card);

			CardAnimation sprite = CardAnimation.create(CardAnimation.AnimationType.PLAIN, cardImage, null, width, height);

			// Each card starts from its player's seat
			HandLayout fromSlot = this.gameState.players[index].getSeat();
			float fromX = fromSlot.pivotX;
			float fromY = fromSlot.pivotY;
			int spriteFrames = sprite.prepare(pixelsPerFrame, fromX, fromY, toX, toY, maxAngle, maxAngle);
			// All sprites share the longest frame count. Each scales its own travel by the same
			// offsets, so they arrive together at different speeds.
			frameCount = Math.max(frameCount, spriteFrames);

			sprites[spriteIndex] = sprite;
			index = GameState.nextSeat(index);
			spriteIndex += 1;
		}

		// Draw the animation with an accelerating curve
		Interpolator interp = new AccelerateInterpolator();
		this.host.setFlags(65536);

		// Start the animation
		boolean interrupted = false;
		float oldOffset = 0.0F;
		boolean forcedExit = false;
		for (int frameNo = 0; frameNo <= frameCount; frameNo += 1) {
			long startTime = SystemClock.uptimeMillis();

			// The adjusted offset range is natively [0,1]
			float newOffset = interp.getInterpolation(frameNo / (float) frameCount);

			// Draw and update the animation (provided it's actually time)
			if (newOffset != oldOffset) {
				Canvas canvas = this.boardView.getIdleCanvas();
				if (canvas == null) {
					forcedExit = true;
				} else {
					this.renderer.drawAll(canvas);

					// Loop through all the sprite cards in lock-step
					for (int i = 0; i < cardCount; i += 1) {
						CardAnimation sprite = sprites[i];
						sprite.draw(canvas, newOffset, oldOffset);
					}

					this.boardView.swapBuffers();

					oldOffset = newOffset;
				}
			}

			// Wait for a while if necessary
			startTime += 50L;
			int delay = Math.max(0, (int) (startTime - SystemClock.uptimeMillis()));
			if (this.host.waitForFlags(delay)) {
				interrupted = true;
				break;
			} else if (forcedExit || this.host.hasFlag(5632)) {
				break;
			}
		}

		this.host.flushDeferred();
		return interrupted;
	}
}
