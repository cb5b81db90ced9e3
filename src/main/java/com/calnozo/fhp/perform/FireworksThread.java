/*
 * Draws a short fireworks show from a background thread. run prepares the view's buffers and reads
 * the view size once, then fires a fixed number of bursts at random points with random pauses
 * between them. Each burst draws its frames into the view's idle canvas and swaps the buffers,
 * sleeping between frames so an interrupt can end the show. Afterwards the buffers are released
 * and a redraw is posted.
 */
package com.calnozo.fhp.perform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.calnozo.common.widget.PCBoardView;

import java.util.Random;

/**
 * Background thread that lets a few bursts of fireworks go off on the board view's buffers for a
 * new best score. It ends after the last burst or when interrupted, and then releases the buffers.
 */
final class FireworksThread extends Thread {
    private static final int[] COLORS = {
            Color.YELLOW, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.WHITE,
    };
    private static final int BURSTS = 6, SPARKS = 48, FRAMES = 40;

    private PCBoardView boardView;
    private float width, height;
    private Random random;

    public FireworksThread(PerformActivity activity, PCBoardView boardView) {
        super();
        this.boardView = boardView;
        this.random = new Random();
    }

    @Override
    public final void run() {
        boardView.resizeBuffers();
        width = boardView.getWidth();
        height = boardView.getHeight();
        try {
            // A view with zero width draws no bursts at all.
            for (int burst = 0; burst < BURSTS && width > 0; burst++) {
                // The centre x falls in 20–80% of the width and y in 15–60% of the height; on a
                // view 1000 px wide, x lies between 200 and 800.
                explode(width * (0.2f + 0.6f * random.nextFloat()), height * (0.15f + 0.45f * random.nextFloat()));
                Thread.sleep(random.nextInt(400));
            }
        } catch (InterruptedException e) {
        }
        // Reached both after the last burst and after an interrupt, so the buffers are released
        // either way; postInvalidate is used because this is not the UI thread.
        boardView.releaseBuffers();
        boardView.postInvalidate();
    }

    // One burst: sparks fly out from the centre, fall and fade
    private void explode(float x0, float y0) throws InterruptedException {
        final float[] dx = new float[SPARKS], dy = new float[SPARKS];
        // Per-frame speed is 1.2% of the shorter side, 7.2 px on a 1000x600 view. Each spark gets
        // 60–100% of it at evenly spaced angles, 7.5° apart for 48 sparks.
        final float speed = Math.min(width, height) * 0.012f;
        for (int n = 0; n < SPARKS; n++) {
            double angle = 2 * Math.PI * n / SPARKS;
            float v = speed * (0.6f + 0.4f * random.nextFloat());
            dx[n] = (float) (v * Math.cos(angle));
            dy[n] = (float) (v * Math.sin(angle));
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLORS[random.nextInt(COLORS.length)]);
        final float radius = Math.max(2f, Math.min(width, height) * 0.008f);
        // The drop grows with the square of the frame: with speed 7.2, gravity is 0.144, so frame
        // 40 falls 230 px.
        final float gravity = speed * 0.02f;
        for (int frame = 1; frame <= FRAMES; frame++) {
            Canvas canvas = boardView.getIdleCanvas();
            // With no idle canvas this burst ends early, and run goes on to the next burst.
            if (canvas == null)
                return;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The alpha fades linearly from 248 at frame 1 to 0 at frame 40.
            p.setAlpha(255 * (FRAMES - frame) / FRAMES);
            for (int n = 0; n < SPARKS; n++) {
                float x = x0 + dx[n] * frame;
                float y = y0 + dy[n] * frame + gravity * frame * frame;
                canvas.drawCircle(x, y, radius, p);
            }
            boardView.swapBuffers();
            Thread.sleep(40);
        }
    }
}
