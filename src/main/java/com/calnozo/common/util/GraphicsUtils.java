/*
 * Bitmap, drawable, view and color helpers that reach newer platform APIs through reflection and
 * fall back to older calls when a lookup throws. The usual loading path is loadBitmap, then
 * decodeStream, optionally a scaling or copying step, and then createBitmapDrawable or a tint.
 * Ownership follows a fixed rule: scaleBitmap, copyBitmap, convertBitmapConfig, ensureBitmapSize
 * and loadTintedBitmap recycle an input bitmap once a different one replaces it, so callers must
 * keep only the returned bitmap. darkenColor shares one static scratch array across calls.
 */
package com.calnozo.common.util;

import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calnozo.fhp.R;

import java.io.InputStream;

public final class GraphicsUtils {

    /**
     * decodeStream closes the opened raw stream, so the caller does not.
     */
    public static Bitmap loadBitmap(Resources r, int resId, Config bitmapConfig) {
        return decodeStream(r.openRawResource(resId), r.getDisplayMetrics(), bitmapConfig);
    }

    public static Bitmap decodeStream(InputStream is, DisplayMetrics metrics, Config bitmapConfig) {
        Bitmap bitmap = null; 
        Options opts = new Options();
        try {
            // Turning off inScaled keeps the decoded pixel size equal to the file's, with no
            // density scaling.
            opts.getClass().getField("inScaled").setBoolean(opts, false);
        } catch (Exception e) {} 
        if (bitmapConfig != null) {
            opts.inPreferredConfig = bitmapConfig;
        } 
        try {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
            // Stamps the bitmap with the display's densityDpi. If decoding returned null, the
            // setDensity invoke throws and is swallowed, and null is returned.
            int density = DisplayMetrics.class.getField("densityDpi").getInt(metrics);
            Bitmap.class.getMethod("setDensity", Integer.TYPE).invoke(bitmap, density);
        } catch (Exception e) {}
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {}
        } 
        return bitmap;
    }

    /**
     * Returns the source itself when createScaledBitmap gives it back unchanged, for example when
     * it is already the requested size, and recycles it only when a new bitmap was made.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        if (source == null) {
            return null;
        } 
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaledBitmap != source) {
            source.recycle();
        } 
        return scaledBitmap;
    }

    public static Bitmap scaleBitmapByFactor(Bitmap image, float scale) {
        // Each side is rounded separately. For example, 200x101 at 1.5 becomes 300x152 (151.5
        // rounds up).
        return scaleBitmap(image, Math.round(image.getWidth() * scale),
                                  Math.round(image.getHeight() * scale));
    }

    public static Bitmap loadScaledBitmap(Resources r, int resId, Config bitmapConfig, int width, int height) {
        return scaleBitmap(loadBitmap(r, resId, bitmapConfig), width, height);
    }

    public static Bitmap loadLogoBitmap(Resources r, Config bitmapConfig, float scale) {
        return scaleBitmapByFactor(loadBitmap(r, R.drawable.bkgr_logo, bitmapConfig), scale);
    }

    public static Bitmap copyBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } 
        // If the same instance comes back it is kept. Otherwise the original is recycled and only
        // the copy stays valid.
        Bitmap copy = Bitmap.createBitmap(bitmap);
        if (copy != bitmap) {
            bitmap.recycle();
        } 
        return copy;
    }

    /**
     * Draws the input at the origin into a new bitmap of the same size using the optional paint,
     * then always recycles the input.
     */
    public static Bitmap convertBitmapConfig(Bitmap bitmap, Config bitmapConfig, Paint p) {
        Bitmap converted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                               bitmapConfig);
        Canvas c = new Canvas(converted);
        c.drawBitmap(bitmap, 0f, 0f, p);
        bitmap.recycle();
        return converted;
    }
    
    /**
     * Prefers reconfiguring the bitmap in place and returning the same object. A null bitmap or
     * any failure falls back to ensureBitmapSize with createIfNull set.
     */
    public static Bitmap reconfigureBitmap(Bitmap bitmap, int width, int height, Config bitmapConfig) {
        if (bitmap != null) {
            try {
                bitmap.getClass().getMethod("reconfigure",
                        new Class<?>[] {Integer.TYPE, Integer.TYPE, Config.class}).invoke(
                        bitmap, new Object[] {width, height, bitmapConfig});
                return bitmap;
            } catch (Exception e) {}
        }
        return ensureBitmapSize(bitmap, width, height, bitmapConfig, true);
    }
    
    public static Bitmap ensureBitmapSize(Bitmap bitmap, int width, int height, Config bitmapConfig, boolean createIfNull) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // A bitmap large enough in both directions is returned as is, even if it is bigger
            // than requested.
            if (bitmapWidth < width || bitmapHeight < height) {
                bitmap.recycle();
                bitmap = null;
                // The new size keeps the larger of old and requested on each axis. For example, an
                // existing 100x50 with a request of 80x60 is recycled and replaced by 100x60.
                width = Math.max(bitmapWidth, width);
                height = Math.max(bitmapHeight, height);
            } 
        } 
        if (bitmap == null && createIfNull) {
            bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        } 
        return bitmap;
    }
    
    public static BitmapDrawable createBitmapDrawable(Resources resources, Bitmap bitmap) {
        BitmapDrawable bitmapDrawable = null;
        try {
            try {
                // Prefers the Resources-aware constructor and falls back to the Bitmap-only one
                // when it does not exist.
                bitmapDrawable = BitmapDrawable.class.getConstructor(
                        Resources.class, Bitmap.class).newInstance(resources, bitmap);
            } catch (NoSuchMethodException nsme) {
                bitmapDrawable = BitmapDrawable.class.getConstructor(
                        Bitmap.class).newInstance(bitmap);
            } 
            if (bitmapDrawable != null) {
                try {
                    // DENSITY_DEFAULT is 160, so a scaledDensity of 2.0 gives a target density of
                    // 320. A missing setTargetDensity is ignored. Any other exception is printed,
                    // and whatever drawable was already built is still returned.
                    final int BITMAP_DENSITY = Math.round(DisplayMetrics.DENSITY_DEFAULT * resources.getDisplayMetrics().scaledDensity);
                    BitmapDrawable.class.getMethod("setTargetDensity", new Class<?>[] {Integer.TYPE}).invoke(
                            bitmapDrawable, new Object[] {BITMAP_DENSITY});
                } catch (NoSuchMethodException nsme) {} 
            } 
        } catch (Exception e) { e.printStackTrace(); } 
        return bitmapDrawable;
    }
    
    public static BitmapDrawable loadBitmapDrawable(final Resources resources, final int resId, final Config bitmapConfig) {
        return createBitmapDrawable(resources, loadBitmap(resources, resId, bitmapConfig));
    }
    
    /**
     * Tries setBackground and then setBackgroundDrawable; if both fail, it only prints the trace.
     */
    public static void setViewBackground(View view, Drawable drawable) {
        try {
            View.class.getMethod("setBackground", Drawable.class).invoke(view, drawable);
        } catch (Exception e) {
            try {
                View.class.getMethod("setBackgroundDrawable", Drawable.class).invoke(view, drawable);
            } catch (Exception e2) { e2.printStackTrace(); } 
        }
    }
    
    /**
     * Order is left, top, right, bottom, which is the order setViewPadding reads back from index 0
     * to 3.
     */
    public static int[] getViewPadding(View view) {
        return new int[] {
            view.getPaddingLeft(), view.getPaddingTop(),
            view.getPaddingRight(), view.getPaddingBottom()
        };
    }
    
    public static void setViewPadding(View view, int[] padding) {
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
    
    public static Drawable createTintedDrawable(Resources resources, Bitmap bmp, TileMode tileMode, int color) {
        if (bmp == null) {
            // A null bitmap gives a flat drawable of the given color instead of a tinted image.
            return new ColorDrawable(color);
        } else {
            BitmapDrawable drawable = createBitmapDrawable(resources, bmp);
            if (tileMode != null) {
                drawable.setTileModeXY(tileMode, tileMode);
            } 
            // A LightingColorFilter with add 0 multiplies each channel by the color. For example,
            // a white pixel under 0xFF8000 becomes 0xFF8000, while black stays black.
            drawable.setColorFilter(new LightingColorFilter(color, 0));
            return drawable; 
        } 
    }
    
    public static Bitmap loadTintedBitmap(Resources resources, int resourceId, Config bitmapConfig, int color, boolean mutable) {
        // Decodes at ARGB_8888 whatever the target config, draws it tinted into a new bitmap of
        // the requested config, then recycles the decoded one.
        Bitmap inputBitmap = loadBitmap(resources, resourceId, Config.ARGB_8888);
        Bitmap bitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), bitmapConfig);
        Paint tintPaint = new Paint();
        tintPaint.setColorFilter(new LightingColorFilter(color, 0));
        (new Canvas(bitmap)).drawBitmap(inputBitmap, 0, 0, tintPaint);
        inputBitmap.recycle();
        if (mutable) {
            bitmap = copyBitmap(bitmap);
        } 
        return bitmap;
    }

    /**
     * Scratch buffer reused by every darkenColor call instead of allocating a new array each time.
     */
    private static float[] hsvBuffer = new float[3];
    public static int darkenColor(int color, float factor) {
        Color.colorToHSV(color, hsvBuffer);
        // Only the value component is scaled. For example, factor 0.5 turns a value of 1.0 into
        // 0.5 while hue and saturation stay the same.
        hsvBuffer[2] *= factor;
        return Color.HSVToColor(hsvBuffer);
    }

    public static void setCheckableBackground(Resources r, View v, int bgrResId, int bgrPressResId, int color) {
        StateListDrawable bgr = new StateListDrawable();
        // The cast requires bgrResId to resolve to a GradientDrawable; otherwise it throws
        // ClassCastException.
        GradientDrawable checkedDrawableDef = (GradientDrawable) getDrawableCompat(r, bgrResId);
        checkedDrawableDef.setColor(color);
        bgr.addState(new int[] {android.R.attr.state_checked}, checkedDrawableDef);
        // A StateListDrawable uses the first state that matches, so the wildcard has to be added
        // after the checked state or it would hide it.
        bgr.addState(StateSet.WILD_CARD, getDrawableCompat(r, bgrPressResId));
        setViewBackground(v, bgr);
    }

    /**
     * Theme-aware overload with a null theme first, then the one-argument form. Returns null if
     * both fail.
     */
    public static Drawable getDrawableCompat(Resources r, int drawableResId) {
        try {
            return (Drawable) Resources.class.getMethod("getDrawable",
                    new Class<?>[] { Integer.TYPE, Theme.class }).invoke(
                            r, new Object[] {drawableResId, null});
        } catch (Exception e) { 
            try {
                return (Drawable) Resources.class.getMethod("getDrawable",
                        new Class<?>[] { Integer.TYPE }).invoke(
                                r, new Object[] {drawableResId});
            } catch (Exception e2) { return null; } 
        }
    }

    public static void applyLetterSpacing(Paint paint) {
        try {
            // Applies a fixed spacing of 0.07 where the method exists and does nothing otherwise.
            Paint.class.getMethod("setLetterSpacing", Float.TYPE)
                .invoke(paint, 0.07f);
        } catch (Exception e) { // swallow. 
        } 
    }

    public static void setImmersiveMode(Window window, boolean active) {
        try {
            // Passes the fixed value 0x504 to the decor view when active and 0 when not. Where
            // that method is missing, only FLAG_FULLSCREEN is toggled, because it is also the
            // mask.
            View.class.getMethod("setSystemUiVisibility", Integer.TYPE).invoke(
                    window.getDecorView(), active ?  0x504 : 0);
        } catch (Exception e) {
            window.setFlags(active ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } 
    }

    public static void configureZoomControls(WebView webView, boolean disableZoomControls) {
        try {
            WebSettings settings = webView.getSettings();
            // Built-in zoom is always enabled. The on-screen controls are shown unless
            // disableZoomControls is set, and a missing setDisplayZoomControls leaves the default.
            WebSettings.class.getMethod("setBuiltInZoomControls",
                    new Class<?>[] { Boolean.TYPE }).invoke(settings, new Object[] { true });
            try {
                WebSettings.class.getMethod("setDisplayZoomControls",
                        new Class<?>[] { Boolean.TYPE }).invoke(settings,
                                new Object[] { !disableZoomControls });
            } catch (Exception e2) {
            } 
        } catch (Exception e1) {
            try {
                // Fallback when the zoom settings call fails: adds the WebView's own zoom controls
                // view, full width, along the bottom.
                View zoomControls = (View) WebView.class.getMethod("getZoomControls").invoke(webView);
                webView.addView(zoomControls, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            } catch (Exception e2) {} 
        } 
    }

    public static void enableSmoothTransition(WebView webView) {
        try {
            WebSettings settings = webView.getSettings();
            // Does nothing where the setting does not exist.
            WebSettings.class.getMethod("setEnableSmoothTransition",
                    new Class<?>[] { Boolean.TYPE }).invoke(settings, new Object[] { true });
        } catch (Exception e1) {} 
    }
    
    /**
     * Takes x and y in the parent's coordinates and returns the deepest view containing the point,
     * or null.
     */
    public static View findViewAt(ViewGroup parent, int x, int y) {
        return findViewAtRecursive(parent, parent, new Rect(), x, y);
    }

    private static View findViewAtRecursive(ViewGroup parent, ViewGroup viewGroup, Rect buffer, int x, int y) {
        int childCount = viewGroup.getChildCount();
        // Children are tested in index order, so when siblings overlap, the lowest-indexed one
        // wins, not the one drawn on top.
        for (int i = 0; i < childCount; i++) {
            View v = viewGroup.getChildAt(i);
            v.getHitRect(buffer);
            // getHitRect gives the child's bounds in viewGroup's coordinates. This converts them
            // to parent's coordinates so the same x and y can be tested at every depth. The reused
            // buffer is overwritten by recursion, which is fine because the loop returns right
            // after.
            parent.offsetDescendantRectToMyCoords(viewGroup, buffer);
            if (buffer.contains(x, y)) {
                if (v instanceof ViewGroup) {
                    View hit = findViewAtRecursive(parent, (ViewGroup) v, buffer, x, y);
                    if (hit != null) {
                        return hit;
                    } 
                }
                // A group that contains the point but has no child containing it is itself the
                // hit.
                return v;
            } 
        }
        return null;
    }

    /**
     * Values of 1 or more leave that step out. Desaturation is applied first, then RGB is scaled
     * by brightness with alpha kept. For example, brightness 0.5 halves each color channel.
     */
    public static ColorFilter createSaturationFilter(final float brightness, final float saturation) {
        final ColorMatrix colorMatrix = new ColorMatrix();
        if (saturation < 1.f) {
            final ColorMatrix desaturationCM = new ColorMatrix();
            desaturationCM.setSaturation(saturation);
            colorMatrix.postConcat(desaturationCM);
        } 
        if (brightness < 1.f) {
            final ColorMatrix darkeningCM = new ColorMatrix();
            darkeningCM.setScale(brightness, brightness, brightness, 1.f);
            colorMatrix.postConcat(darkeningCM);
        } 
        return new ColorMatrixColorFilter(colorMatrix);
    }
    
    public static int withAlpha(int color, int alpha) {
        // Replaces the top byte and keeps RGB. For example, withAlpha(0xFF336699, 0x80) gives
        // 0x80336699.
        return alpha << 24 | (0xffffff & color); 
    }
}
