/*
 * Flies bunches of suit icons across a PCBoardView along curved arcs on a background thread. run
 * sizes the view's buffers, loads one scaled icon per suit, waits a random time, then loops: it
 * builds start points and motion vectors on all four edges and passes them to flyIcons, which
 * draws 100 frames and swaps buffers after each. Interrupting the thread is the only way out of
 * the loop, and the buffers are then released.
 */
package com.calnozo.fhp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.util.MathUtils;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.Suit;

import java.util.Random;

final class FlyingSuitThread extends Thread {
    private Resources resources;
    private PCBoardView boardView;
    private Bitmap[] icons;
    private float width, height, iconMargin;
    private Random random;

    public FlyingSuitThread(Resources res, PCBoardView boardView) {
        super();
        this.resources = res;
        this.boardView = boardView;
        this.icons = new Bitmap[GameConstants.MAX_SUIT_INDEX];
        this.random = new Random();
    }

    @Override
    public final void run() {
        boardView.resizeBuffers();
        width = boardView.getWidth();
        height = boardView.getHeight();

        Suit[] suitValues = Suit.values();

        // Set the sprite size
        final int iconSize = (int) (Math.min(width, height) * 0.1f);
        // Icon size is 10% of the shorter side, e.g. 48 px on a 480x800 view; the same value is
        // the margin that places starts just off-screen.
        iconMargin = iconSize;
        // Load the suit icons
        for (int n = 0; n < GameConstants.MAX_SUIT_INDEX; n++) {
            Suit suit = suitValues[n];
            icons[n] = GraphicsUtils.loadScaledBitmap(resources, suit.iconId, Bitmap.Config.ARGB_4444, iconSize,
                    iconSize);
        }

        int delay;
        try {
            // Initial delay
            delay = random.nextInt(10000);
            Thread.sleep(delay);

            while (true) {
                // Fly a bunch of suits
                final int count = GameConstants.MAX_SUIT_INDEX << 1;
                PointF[] positions = new PointF[count];
                PointF[] motions = new PointF[count];

                // Travel spans the view plus three margins, so a sprite starting one margin
                // outside an edge ends two margins past the opposite edge, fully hidden.
                final float w = width + (iconMargin * 3);
                final float h = height + (iconMargin * 3);

                // x0 and y0 lie in [0.1, 0.9); each edge gets a pair at the fraction and its
                // mirror, and the opposite edges reuse them swapped.
                float x0 = (random.nextFloat() * 0.8f) + 0.1f;
                float y0 = (random.nextFloat() * 0.8f) + 0.1f;
                positions[0] = new PointF(x0 * width - iconMargin, -iconMargin);
                positions[1] = new PointF((1 - x0) * width - iconMargin, -iconMargin);
                motions[0] = motions[1] = new PointF(0, h);

                positions[2] = new PointF(-iconMargin, (1 - y0) * height - iconMargin);
                positions[3] = new PointF(-iconMargin, y0 * height - iconMargin);
                motions[2] = motions[3] = new PointF(w, 0);

                positions[4] = new PointF((1 - x0) * width - iconMargin, height + iconMargin);
                positions[5] = new PointF(x0 * width - iconMargin, height + iconMargin);
                motions[4] = motions[5] = new PointF(0, -h);

                positions[6] = new PointF(width, (1 - y0) * height - iconMargin);
                positions[7] = new PointF(width, y0 * height - iconMargin);
                motions[6] = motions[7] = new PointF(-w, 0);

                flyIcons(positions, motions);

                // Pauses 7.5 to 22.5 seconds between bunches of suits
                delay = Math.round((random.nextFloat() + 0.5f) * 15000f);
                Thread.sleep(delay);
            }

        } catch (InterruptedException e) {
            // An interrupt during any sleep, here or inside flyIcons, lands here; this is the only
            // exit and frees the buffers resized at the start.
            boardView.releaseBuffers();
        }
    }

    // Fly the icons
    private void flyIcons(PointF[] positions, PointF[] motions) throws InterruptedException {
        final int spriteCount = positions.length;

        // Indices are drawn in random order; the fold into the icon range further down makes the
        // upper half of indices reuse the same suit icons.
        final int[] sprites = MathUtils.shuffledIndices(random, spriteCount);

        // Random arc angle; its sign sets the direction of the curve and the spin
        final double loopMax = (random.nextFloat() * (0.8 * Math.PI)) - (0.3 * Math.PI);
        // loopMax falls in [-0.3π, 0.5π); flipL is its sign, letting the arc math use the absolute
        // angle while keeping the bend direction.
        final float flipL = (float) Math.signum(loopMax);
        final float[] radius = new float[spriteCount];
        final float[] spinInit = new float[spriteCount];
        final Interpolator interpolator = new LinearInterpolator();
        for (int n = 0; n < spriteCount; n++) {
            PointF motion = motions[n];
            double d = Math.abs(motion.x != 0 ? motion.x : motion.y);
            // Radius of the circle on which an arc of angle |loopMax| has chord d. Example:
            // loopMax = 0.5π gives sin(π/4) ≈ 0.707, so radius ≈ 0.707 d.
            radius[n] = (float) (0.5 * d / Math.sin(0.5 * flipL * loopMax));
            spinInit[n] = random.nextFloat() * 3f;
        }

        // Number of animation frames
        final int frameMax = 100;

        Paint p = new Paint();
        // Half alpha with SCREEN blending draws the icons translucent, only brightening what lies
        // beneath.
        p.setAlpha(128);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        Matrix m = new Matrix();
        float progress = 0f;
        int frame = frameMax;
        // Exactly 100 frames; with the 50 ms sleep a flight lasts at least five seconds.
        while (--frame >= 0) {
            Canvas canvas = boardView.getIdleCanvas();
            // Cleared every frame so sprites drawn earlier into this canvas leave no trails.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            progress = Math.min(1f, progress + (1f / frameMax));
            float gain = interpolator.getInterpolation(progress);
            for (int n = 0; n < spriteCount; n++) {
                int s = sprites[n];
                PointF position = positions[n];
                PointF motion = motions[n];

                // At gain 1, flipA equals loopMax, so flipB is 0 and chord equals d. Each sprite
                // lands exactly d along its straight path.
                double flipA = loopMax * (flipL * gain);
                // flipB is the signed sine of the angle between the current chord and the straight
                // path, and flipCos its cosine, splitting the chord into along-path and sideways
                // parts.
                double flipB = Math.sin(0.5 * (flipL * loopMax - flipA)) * flipL;
                float chord = (float) (2 * radius[n] * Math.sin(0.5 * flipA));
                double flipCos = Math.sqrt(1d - (flipB * flipB));

                // Calculate the next location
                float x, y;
                if (motion.x != 0) {
                    chord = (float) (Math.signum(motion.x) * chord);
                    x = position.x + (float) (chord * flipCos);
                    y = position.y - (float) (chord * flipB);
                } else {
                    chord = (float) (Math.signum(motion.y) * chord);
                    x = position.x + (float) (chord * flipB);
                    y = position.y + (float) (chord * flipCos);
                }
                // Rotating before translating spins each icon around its top-left corner; spinInit
                // below 3 gives under three turns per flight.
                m.setRotate(360f * gain * spinInit[n] * flipL);
                m.postTranslate(x, y);

                int k = s < GameConstants.MAX_SUIT_INDEX ? s : s - GameConstants.MAX_SUIT_INDEX;
                canvas.drawBitmap(icons[k], m, p);
            }
            boardView.swapBuffers();

            // Wait 50 msec
            Thread.sleep(50);
        }
    }

}
