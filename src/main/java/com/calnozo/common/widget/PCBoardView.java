package com.calnozo.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;

import java.util.Arrays;

/**
 * A view that renders its content through a pair of double-buffered bitmaps.
 */
public class PCBoardView extends View {

    /**
     * Bitmaps and Canvi corresponding to front and back of board.
     */
    private Bitmap[] bitmaps = null;
    private Canvas[] canvases = null;

    /**
     * Indicates whether a draw is pending to the back buffer.
     */
    private boolean drawPending = true;

    /**
     * The last size the buffers were prepared for.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Index of the bitmap that will be drawn. The other bitmap is the one the Canvas is drawing to.
     * Will be -1 while no bitmap is ready to be shown.
     */
    private int frontIndex = -1;

    public PCBoardView(Context context) {
        super(context);
    }

    public PCBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reallocates bitmaps and canvases for boards whose size has changed.
     *
     * @return true if the size was indeed updated
     */
    public final synchronized boolean resizeBuffers() {
        int width = getWidth();
        int height = getHeight();
        // Not laid out yet. Nothing changes, and lastWidth/lastHeight stay as they were, so a
        // later call retries.
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (width == lastWidth && height == lastHeight) {
            return false;
        }

        // on API 19 and later always reallocate, otherwise only when the size grew
        if (DeviceUtils.PLATFORM >= 19 || width > lastWidth || height > lastHeight) {
            // The array is created once. Later calls hand the existing bitmaps to
            // reconfigureBitmap instead of creating new ones.
            if (bitmaps == null) {
                bitmaps = new Bitmap[2];
                Arrays.fill(bitmaps, null);
            }
            try {
                allocateBitmaps(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
                // Retries with ARGB_4444 at 2 bytes per pixel instead of 4. For 1000x800 that is
                // 1.6 MB per bitmap instead of 3.2 MB. A second OutOfMemoryError propagates.
                allocateBitmaps(width, height, Bitmap.Config.ARGB_4444);
            }
            // Neither buffer holds a finished frame now, so onDraw shows nothing until the next
            // swapBuffers.
            frontIndex = -1;
        }
        lastWidth = width;
        lastHeight = height;
        return true;
    }

    private void allocateBitmaps(int width, int height, final Bitmap.Config bitmapConfig) {
        canvases = new Canvas[2];
        for (int i = 0; i < 2; i++) {
            Bitmap newBitmap;
            Bitmap oldBitmap = bitmaps[i];
            if (oldBitmap != null) {
                newBitmap = GraphicsUtils.reconfigureBitmap(oldBitmap, width, height, bitmapConfig);
            } else {
                newBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            }
            bitmaps[i] = newBitmap;
            canvases[i] = new Canvas(newBitmap);
        }
    }

    public final void releaseBuffers() {
        synchronized (this) {
            if (bitmaps != null) {
                for (int i = 0; i < 2; i++) {
                    bitmaps[i].recycle();
                }
                bitmaps = null;
                canvases = null;
            }
            frontIndex = -1;

            // forces the buffers to be prepared again on the next resize
            lastWidth = -1;
            lastHeight = -1;
        }
    }

    public synchronized Canvas getIdleCanvas() {
        if (canvases == null) {
            return null;
        }

        int backIndex;
        if (frontIndex >= 0) {
            // XOR with 1 flips between 0 and 1, picking the buffer that is not on screen.
            backIndex = frontIndex ^ 1;
        } else {
            backIndex = 0;
        }
        // Any call counts as a draw, so the next swapBuffers flips even if nothing was drawn.
        drawPending = true;
        return canvases[backIndex];
    }

    public final synchronized void swapBuffers() {
        if (drawPending) {
            // only update bitmaps if a draw actually did happen
            frontIndex = (frontIndex < 0) ? 0 : frontIndex ^ 1;
            drawPending = false;
        }
        // postInvalidate may be called from any thread, so swapping can happen off the UI thread.
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (bitmaps == null) {
            return;
        }

        if (frontIndex >= 0) {
            canvas.drawBitmap(bitmaps[frontIndex], 0, 0, null);
        }
    }
}
