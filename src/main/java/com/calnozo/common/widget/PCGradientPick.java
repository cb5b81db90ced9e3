/*
 * Draws a linear gradient from black to full brightness of one hue and saturation, and lets the
 * user pick the brightness by touch or arrow keys. setColor splits a color into HSV, stores its
 * value as the handle position and keeps hue and saturation in the shared hsv array. onSizeChanged
 * picks the orientation from the aspect ratio, sizes the handle and padding, and allocates the
 * bitmap that drawGradient paints. onDraw blits that bitmap and circles the position, while touch
 * and key handlers move the position and report hsv with the new value to the listener.
 */
package com.calnozo.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A custom control able to pick the brightness of a color from a gradient.
 */
public class PCGradientPick extends View {

    /** Color to use when the control is in a state of being focused. */
    private static final int focusColor = Color.rgb(136,  0, 136);

    /** Listener to use for color change events. */
    private OnColorChangeListener listener;
    /**
     * Set by onMeasure; onSizeChanged does nothing until it is true.
     */
    private boolean measured = false;

    /** The current position of the indicator. */
    private float position;

    /** Orientation, padding and outline of the gradient and its handle. */
    private boolean horizontal;
    /**
     * Pixels kept free at each end of the gradient axis so a handle at position 0 or 1 still fits
     * inside the view.
     */
    private int padding;
    private Paint paint;

    /** Gradient colors. */
    private int startColor, endColor;

    /** The cached gradient bitmap, used as a speed booster to avoid having to redraw the gradient all the time. */
    private Bitmap gradientBitmap;

    /** Working objects used to reduce needless allocations. */
    private float[] hsv = new float[3];

    /** The radius of the drawn handle. */
    private float handleRadius;

    public PCGradientPick(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE); // not filled
        paint.setColor(Color.GRAY); // but outline is grey by default
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Worked example: a color with HSV (120, 1, 0.5) gives position 0.5, startColor black and
     * endColor full-brightness green.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        position = hsv[2];
        hsv[2] = 0;
        startColor = Color.HSVToColor(hsv);
        hsv[2] = 1f;
        endColor = Color.HSVToColor(hsv);
        // Before the first size change there is no bitmap; onSizeChanged later paints the gradient
        // with these colors.
        if (gradientBitmap != null) {
            drawGradient();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measured = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!measured || w == 0 || h == 0) {
            return;
        }

        // Clears any touch listener so touches reach onTouchEvent.
        setOnTouchListener(null);

        final int width = MeasureSpec.getSize(w);
        final int height = MeasureSpec.getSize(h);
        // horizontal is true when width >= height, and the gradient then runs along x.
        horizontal = width >= height;

        int dimension = horizontal ? width : height;
        // Worked example for 400x40: horizontal, line width max(6, 2) = 6, handle radius 9,
        // padding round(15) = 15.
        float lineWidth = Math.max(dimension * 0.015f, 2.0f);
        paint.setStrokeWidth(lineWidth);
        handleRadius = lineWidth * 1.5f;
        padding = Math.round(handleRadius + lineWidth);

        if (gradientBitmap != null) {
            gradientBitmap.recycle();
        }
        gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawGradient();
    }

    /**
     * For 400x40 with padding 15 the shader runs from x 15 to 385 at y 20 and fills that span at
     * full height; the padded ends are not painted.
     */
    private void drawGradient() {
        int x1, y1;
        int x0 = 0, y0 = 0;
        int left = 0, top = 0;
        int width = gradientBitmap.getWidth();
        int height = gradientBitmap.getHeight();
        if (horizontal) {
            x1 = width - (padding << 1);
            y1 = height >>> 1;
            y0 = y1;
            left = padding;
            width = x1;
        } else {
            y1 = height - (padding << 1);
            x1 = width >>> 1;
            x0 = x1;
            top = padding;
            height = y1;
        }

        // A local Paint shadows the field so the handle outline paint keeps its stroke settings.
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(left + x0, top + y0, left + x1, top + y1, startColor, endColor, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(gradientBitmap);
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (gradientBitmap != null) {
            // draw the gradient
            canvas.drawBitmap(gradientBitmap, 0, 0, null);

            // draw the dial
            // calculate its x,y location
            float p = position;
            int width = gradientBitmap.getWidth();
            int height = gradientBitmap.getHeight();
            float x, y;
            if (horizontal) {
                // Maps position 0..1 onto padding..size minus padding; position 0.5 in the
                // 400-wide example gives x = 15 + 0.5 * 370 = 200.
                x = padding + (p * (width - (padding << 1)));
                y = height * 0.5f;
            } else {
                y = padding + (p * (height - (padding << 1)));
                x = width * 0.5f;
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
            // Other actions such as up or cancel are not consumed.
            return false;
        }

        float x = event.getX();
        float y = event.getY();
        float p;
        if (horizontal) {
            int width = gradientBitmap.getWidth();
            // Inverse of the mapping in onDraw: x 200 gives (200 - 15) / 370 = 0.5, while touches
            // in the padding give values outside 0..1.
            p = (x - padding) / (width - (padding << 1));
        } else {
            int height = gradientBitmap.getHeight();
            p = (y - padding) / (height - (padding << 1));
        }

        // ignore touches outside the gradient
        if (p < 0 || p > 1.0f) {
            return true;
        }

        if (p != position) {
            position = p;
            invalidate();
            if (listener != null) {
                // Hue and saturation come from the last setColor call; without one, hsv holds
                // zeros and the reported color is a grey.
                hsv[2] = p;
                int color = Color.HSVToColor(hsv);
                listener.onColorChanged(this, color);
            }
        }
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
                // A horizontal gradient hands focus downward, a vertical one to the right.
                if (horizontal) {
                    nextFocusId = getNextFocusDownId();
                } else {
                    nextFocusId = getNextFocusRightId();
                }
                if (nextFocusId != View.NO_ID) {
                    View nextView = ((Activity) getContext()).findViewById(nextFocusId);
                    if (nextView != null) {
                        nextView.requestFocus(horizontal ? FOCUS_DOWN : FOCUS_RIGHT);
                    }
                }
                return true;

            // Only arrow keys along the gradient axis move the handle, by 0.005 per press; the
            // others go to the superclass.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (horizontal) {
                    shiftPosition(-0.005f);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (horizontal) {
                    shiftPosition(0.005f);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (!horizontal) {
                    shiftPosition(-0.005f);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!horizontal) {
                    shiftPosition(0.005f);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps that would leave 0..1 are ignored rather than clamped: position 0.998 plus 0.005 gives
     * 1.003, so the handle stays at 0.998.
     */
    private void shiftPosition(float dp) {
        float p = position + dp;
        if (p >= 0) {
            if (p <= 1.0f) {
                position = p;
                invalidate();
                if (listener != null) {
                    hsv[2] = p;
                    int color = Color.HSVToColor(hsv);
                    listener.onColorChanged(this, color);
                }
            }
        }
    }
}
