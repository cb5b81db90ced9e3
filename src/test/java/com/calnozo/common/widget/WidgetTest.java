/*
 * Robolectric tests for two custom views: the board view's off-screen buffers, and the redraw of
 * the gradient picker when its colour changes. Each view is measured and laid out at a fixed size
 * before it is checked.
 */
package com.calnozo.common.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs force the measured size, and layout at the origin then gives getWidth and
     * getHeight the requested width and height.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void releasedBuffersLeaveNoCanvasToDrawOn() {
        PCBoardView board = new PCBoardView(context);
        layOut(board, 100, 80);
        // Once the view is laid out at 100×80, resizeBuffers reports success and an idle canvas
        // exists. After releaseBuffers, none is left.
        assertTrue(board.resizeBuffers());
        assertNotNull(board.getIdleCanvas());
        board.releaseBuffers();
        assertNull(board.getIdleCanvas());
    }

    @Test
    public void aNewColourRedrawsTheGradientPicker() {
        PCGradientPick pick = new PCGradientPick(context, null);
        layOut(pick, 200, 40);
        // Measuring and layout may already have marked the view invalid, so the flag is cleared
        // first and only setColor can set it.
        shadowOf(pick).clearWasInvalidated();
        pick.setColor(Color.BLUE);
        assertTrue(shadowOf(pick).wasInvalidated());
    }
}
