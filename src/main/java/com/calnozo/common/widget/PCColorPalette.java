package com.calnozo.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.MathUtils;

import java.util.Locale;

/**
 * A custom control able to pick a color from a color wheel.
 */
public class PCColorPalette extends View {

    /** Color to use when the control is in a state of being focused. */
    private static final int focusColor = Color.rgb(136,  0, 136);

    /** Listener to use for color change events. */
    private OnColorChangeListener listener;
    private boolean portrait;
    private Locale locale;
    private boolean measured = false;

    /** Working objects used to reduce needless allocations. */
    private float[] hsv = {0, 0, 1.0f};

    /** Center and radius of the wheel. */
    private float centerX, centerY;
    private float wheelRadius = 0;
    private Paint paint;

    /** The cached wheel bitmap, used as a speed booster to avoid having to recalculate this wheel all the time. */
    private Bitmap wheelBitmap;

    /** The current color (it is also in the HSV object, but stored here in an integer). */
    private int color = 0;

    /** The radius of the drawn handle. */
    private float handleRadius;

    public PCColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE); // not filled
        paint.setColor(Color.GRAY); // but outline is grey by default
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        // The square's side is the smaller of the offered width and height, but at least the
        // suggested minimum.
        int p = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        width = Math.max(width, p);
        setMeasuredDimension(width, width); // square
        measured = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ignores size changes that arrive before the first measure or that have a zero side.
        if (!measured || w == 0 || h == 0) {
            return;
        }

        setOnTouchListener(null);

        // always get the smallest of the two supplied dimensions, and make it odd to have a center
        int dimension = Math.min(MeasureSpec.getSize(w), MeasureSpec.getSize(h));
        // w and h are plain pixel sizes, which getSize returns unchanged. A 300x400 view gives
        // 300, lowered here to 299.
        if ((dimension & 1) == 0) {
            dimension -= 1;
        }

        // the result decides in which direction focus moves on
        portrait = DeviceUtils.applyLocaleAndOrientation(getResources(), locale);

        // Worked example for 299: radius and center are 149, line width is max(4.47, 2) = 4.47,
        // handle radius is 6.7, handlePadding is round(11.2) = 11, so the colored disk radius is 138.
        wheelRadius = dimension >>> 1;
        centerX = centerY = wheelRadius;
        float lineWidth = Math.max(wheelRadius * 0.03f, 2.0f);
        paint.setStrokeWidth(lineWidth);
        handleRadius = lineWidth * 1.5f;

        // reduce radius of wheel to make space for the padding of the handle.
        int handlePadding = Math.round(handleRadius + lineWidth);
        // Only the disk shrinks. The center stays put, so the handle at full saturation still fits
        // inside the bitmap.
        wheelRadius -= handlePadding;

        int x, y, i;
        int[] colors = new int[dimension * dimension];
        for (y = i = 0; y < dimension; ++y) {
            float dy = y - centerY;
            for (x = 0; x < dimension; ++x, ++i) {
                float dx = x - centerX;
                colors[i] = colorAt(dx,  dy);
            }
        }

        if (wheelBitmap != null) {
            wheelBitmap.recycle();
        }
        wheelBitmap = Bitmap.createBitmap(colors, dimension, dimension, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the color at a specific coordinate on the wheel, relative to its center.
     */
    private int colorAt(float dx, float dy) {
        // wheelRadius is 0 or less before sizing, or when the padding uses up the whole radius. In
        // that case every point is transparent.
        if (wheelRadius > 0) {
            float distance = MathUtils.hypot(dx, dy);
            if (distance == 0) {
                return Color.WHITE; // center is always white!
            }
            if (distance < wheelRadius) {
                hsv[1] = distance / wheelRadius; // saturation
                // atan2 gives -180..180 degrees, and adding 180 maps that to 0..360. Straight left
                // of center is 360 (red) and straight right is 180 (cyan); y grows downward.
                hsv[0] = (float) Math.toDegrees(Math.atan2(dy, dx)) + 180f; // hue
                return Color.HSVToColor(hsv);
            }
        }
        return Color.TRANSPARENT; // beyond wheel, so transparent
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (wheelBitmap != null) {
            // draw the wheel
            canvas.drawBitmap(wheelBitmap, 0, 0, null);

            // draw the dial
            // calculate its location
            Color.colorToHSV(color, hsv);
            float x = centerX, y = centerY;
            // Inverse of colorAt: saturation sets the distance from the center, and subtracting
            // 180 undoes the hue shift.
            float r = hsv[1] * wheelRadius; // saturation = how far it must be drawn from the center
            if (r > 0) {
                double angle = Math.toRadians(hsv[0] - 180f); // hue = angle from center
                x += r * Math.cos(angle);
                y += r * Math.sin(angle);
            }
            canvas.drawCircle(x, y, handleRadius, paint);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        paint.setColor(gainFocus ? focusColor : Color.GRAY);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }

        // get the color at the point touched
        int color = colorAt(event.getX() - centerX, event.getY() - centerY);
        // Transparent means outside the wheel, so the touch is ignored. An unchanged color skips
        // both the redraw and the callback.
        if (color != Color.TRANSPARENT && color != this.color) {
            this.color = color;
            invalidate();
            if (listener != null) {
                listener.onColorChanged(this, color);
            }
        }
        // DOWN and MOVE are consumed even outside the wheel, so the rest of the gesture still
        // arrives here.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                int nextFocusId;
                if (portrait) {
                    nextFocusId = getNextFocusDownId();
                } else {
                    nextFocusId = getNextFocusRightId();
                }
                if (nextFocusId != View.NO_ID) {
                    // The context must be an Activity, otherwise this cast throws.
                    View nextView = ((Activity) getContext()).findViewById(nextFocusId);
                    if (nextView != null) {
                        nextView.requestFocus(portrait ? FOCUS_DOWN : FOCUS_RIGHT);
                    }
                }
                // Consumed even when there is no next view.
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                adjustColor(-1, 0);
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                adjustColor(1, 0);
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down step saturation by 0.01. Left and right step hue by one degree.
                adjustColor(0, 0.01f);
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                adjustColor(0, -0.01f);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void adjustColor(float dHue, float dSat) {
        Color.colorToHSV(color, hsv);
        boolean changed = false;

        // hue
        if (dHue != 0) {
            float hue = hsv[0] + dHue;
            // Hue wraps into [0, 360), so 359.5 + 1 becomes 0.5.
            if (hue >= 360) {
                hue -= 360;
            } else if (hue < 0) {
                hue += 360;
            }
            hsv[0] = hue;
            changed = true;
        }

        // saturation
        if (dSat != 0) {
            float sat = hsv[1] + dSat;
            // Out-of-range saturation is refused, not clamped. From 0.995, pressing up gives 1.005
            // and nothing changes.
            if (sat >= 0 && sat <= 1.0f) {
                hsv[1] = sat;
                changed = true;
            }
        }

        if (changed) {
            color = Color.HSVToColor(hsv);
            setColor(color);
            invalidate();
            if (listener != null) {
                listener.onColorChanged(this, color);
            }
        }
    }
}
