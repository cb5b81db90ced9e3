package com.calnozo.fhp.games;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;

/*-***********************************************************************
 *	class ThemeDrawables
 *
 * Helper functions for theme drawables
 *
 *-*/
public final class ThemeDrawables
{
// States
	public static final int[] PRESSED_STATE = new int[] { android.R.attr.state_pressed };
	public static final int[] DISABLED_STATE = new int[] { -android.R.attr.state_enabled };

// Members
	private Resources resources;
	private Matrix normalMatrix, pressedMatrix;
	private Bitmap releasedBitmap, pressedBitmap, disabledBitmap;
	private Bitmap tintedReleasedBitmap, tintedPressedBitmap;
	
// Constructor
	public ThemeDrawables(Resources resources)
	{
		this.resources = resources;
		
	// Create matrices for shifted drawable
		normalMatrix = new Matrix();
		pressedMatrix = new Matrix();
	}
	
// Apply the background image (or gradient) to the specified view.
// The color is blended with the image and is also used to create the gradient.
	public static void applyBackground(Context context, Resources resources, ViewGroup view, AppSettings settings)
	{
		applyBackground(context, resources, view, settings, settings.getBackgroundColor());
	}
	
// Apply the background image (or gradient) to the specified view using the specified color.
// The color is blended with the image and is also used to create the gradient.
	public static void applyBackground(Context context, Resources resources, ViewGroup view, AppSettings settings, int rgb)
	{
			// (remember the padding so it can be restored after the background is replaced)
		int[] rect = GraphicsUtils.getViewPadding(view);
			// (apply the background, using the logo as the image)
		Drawable bkgrDrawable = createBackground(context, resources, settings.getBackgroundKey(), settings.getBackgroundTileMode(), rgb);
		GraphicsUtils.setViewBackground(view, bkgrDrawable);
			// (restore the view padding)
		GraphicsUtils.setViewPadding(view, rect);
	}

// Create the drawable for the view background.
	private static Drawable createBackground(Context context, Resources resources, String filename, Shader.TileMode tileMode, int rgb)
	{
	// Draw a gradient in the background if there is no image
		if (filename == null)
		{
			int top = GraphicsUtils.darkenColor(rgb, 0.5f);
			int mid1 = GraphicsUtils.darkenColor(rgb, 0.9f);
			int mid2 = rgb;
			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
																new int[] {top, mid1, mid2, mid2, mid1, top });
			return gradient;
		}
		
	// Calculate the image scaling once to prevent from recalculating it for each tinted image
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		float scale = screenSize * 0.003125f;
		
	// Load the background image
		Bitmap bkgrBitmap = EncryptedBitmapLoader.decodeScaledByFactor(context, filename, Bitmap.Config.RGB_565, scale);
		Drawable bkgrDrawable = GraphicsUtils.createTintedDrawable(resources, bkgrBitmap, tileMode, rgb);
		
	// Load the logo image (as a drawable so that it gets tiled correctly above the background)
		Bitmap logoBitmap = GraphicsUtils.loadLogoBitmap(resources, Bitmap.Config.RGB_565, scale);
		Drawable logoDrawable = GraphicsUtils.createTintedDrawable(resources, logoBitmap, tileMode, rgb);
		logoDrawable.setAlpha(140);

	// Draw a gradient above the tiles
		int top = GraphicsUtils.withAlpha(rgb, 68);
		int mid = GraphicsUtils.withAlpha(rgb, 17);
		int bottom = Color.TRANSPARENT;
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
															new int[] {top, mid, bottom, bottom, mid, top});

	// Combine them into one drawable
		LayerDrawable drawable = new LayerDrawable(new Drawable[] {bkgrDrawable, logoDrawable, gradient});
		return drawable;
	}

// Create a tinted state list drawable for the no-ad button
	public static Drawable createButtonBackground(Resources resources, int rgb)
	{
	// Start a state list drawable for the button
		StateListDrawable bundle = new StateListDrawable();
			// (use a custom LightingColorFilter for the tint)
		Paint tintPaint = new Paint();
		LightingColorFilter filter;
		filter = new LightingColorFilter(rgb, 0);
		tintPaint.setColorFilter(filter);
		
	// Load the pressed bitmap
		Bitmap pressedBitmap = GraphicsUtils.loadBitmap(resources, R.drawable.btn_noad_prsd, Bitmap.Config.ARGB_8888);
			// (reduce it to 4 bit alpha)
		Bitmap convertedBitmap = GraphicsUtils.convertBitmapConfig(pressedBitmap, Bitmap.Config.ARGB_4444, tintPaint);
			// (add the pressed state)
		Drawable pressedDrawable = GraphicsUtils.createBitmapDrawable(resources, convertedBitmap);
		bundle.addState(PRESSED_STATE, pressedDrawable);
		
	// Set the released bitmap as the bundle background
		Bitmap releasedBitmap = GraphicsUtils.loadBitmap(resources, R.drawable.btn_noad_rlsd, Bitmap.Config.ARGB_8888);
			// (reduce it to 4 bit alpha)
		convertedBitmap = GraphicsUtils.convertBitmapConfig(releasedBitmap, Bitmap.Config.ARGB_4444, tintPaint);
			// (add the released state)
		Drawable releasedDrawable = GraphicsUtils.createBitmapDrawable(resources, convertedBitmap);
		bundle.addState(StateSet.WILD_CARD, releasedDrawable);

		return bundle;
	}
	
// Set the current menu item tint
// (reads the button bitmaps for background)
	public final void setTint(int rgb)
	{
	// Create a filter for all images, set it to the specified tint
		Paint filterPaint = new Paint();
		LightingColorFilter filter;
		filter = new LightingColorFilter(rgb, 0);
		filterPaint.setColorFilter(filter);

	// Set the main bitmap for the released button
		releasedBitmap = GraphicsUtils.loadBitmap(resources, R.drawable.mmb_bkgr_rlsd, Bitmap.Config.ARGB_8888);
		releasedBitmap = GraphicsUtils.convertBitmapConfig(releasedBitmap, Bitmap.Config.ARGB_4444, filterPaint);
		
	// Set the main bitmap for the pressed button
		pressedBitmap = GraphicsUtils.loadBitmap(resources, R.drawable.mmb_bkgr_prsd, Bitmap.Config.ARGB_8888);
		pressedBitmap = GraphicsUtils.convertBitmapConfig(pressedBitmap, Bitmap.Config.ARGB_4444, filterPaint);
		
	// Set the main bitmap for the disabled button
		disabledBitmap = GraphicsUtils.loadBitmap(resources, R.drawable.mmb_bkgr_dsbl, Bitmap.Config.ARGB_8888);
		disabledBitmap = GraphicsUtils.convertBitmapConfig(disabledBitmap, Bitmap.Config.ARGB_4444, filterPaint);
		
	// Create brightened copies of the released and pressed backgrounds
		int width = releasedBitmap.getWidth();
		int height = releasedBitmap.getHeight();
		tintedReleasedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		tintedPressedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			// (raise the brightness)
		ColorMatrix tintMatrix = new ColorMatrix();
		float brite = 1.5f;
		tintMatrix.setScale(brite, brite, brite, 1);
		filterPaint.setColorFilter(new ColorMatrixColorFilter(tintMatrix));
			// (draw the brightened bitmaps)
		Canvas canvas;
		canvas = new Canvas(tintedReleasedBitmap);
		canvas.drawBitmap(releasedBitmap, 0, 0, filterPaint);
		canvas = new Canvas(tintedPressedBitmap);
		canvas.drawBitmap(pressedBitmap, 0, 0, filterPaint);
		
	// Set the matrix for the pressed image
			// (calculate offset)
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3.0f, resources.getDisplayMetrics());
			// (set scale from center of image)
		float scale = 0.98f;
		pressedMatrix.setScale(scale, scale, width >> 1, height >> 1);
			// (shift the image)
		pressedMatrix.postTranslate(offset, offset);
	}
	
// Create the state list drawable for a menu item
// (combines the menu item images into a drawable)
	public final Drawable createDrawable(int selectedID, int unselectedID, boolean isCatalog)
	{
	// Load the menu item pictures
		Bitmap selectedBitmap = GraphicsUtils.loadBitmap(resources, selectedID, Bitmap.Config.ARGB_8888);
		Bitmap unselectedBitmap = GraphicsUtils.loadBitmap(resources, unselectedID, Bitmap.Config.ARGB_4444);
		
	// Combine disabled/enabled images with the menu item pictures, according to focus state
	// (selection states must be in order of specificity)
		StateListDrawable drawableSet = new StateListDrawable();
		Drawable drawable;
			// (disabled state uses disabled background with normal positioning)
		drawable = composeLayers(disabledBitmap, selectedBitmap, unselectedBitmap, normalMatrix);
		drawableSet.addState(DISABLED_STATE, drawable);
			// (pressed state uses pressed background, images offset)
		drawable = composeLayers(isCatalog ? tintedPressedBitmap : pressedBitmap, selectedBitmap, unselectedBitmap, pressedMatrix);
		drawableSet.addState(PRESSED_STATE, drawable);
			// (default state uses released background with normal positioning)
		drawable = composeLayers(isCatalog ? tintedReleasedBitmap : releasedBitmap, selectedBitmap, unselectedBitmap, normalMatrix);
		drawableSet.addState(StateSet.WILD_CARD, drawable);
		
	// Clean up the loaded bitmaps
		selectedBitmap.recycle();
		unselectedBitmap.recycle();
		return drawableSet;
	}
	
	private Drawable composeLayers(Bitmap background, Bitmap selectedImage, Bitmap unselectedImage, Matrix matrix)
	{
		Bitmap composedMenuItem = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(composedMenuItem);
		canvas.drawBitmap(selectedImage, matrix, null);
		canvas.drawBitmap(unselectedImage, matrix, null);
		Drawable drawable = GraphicsUtils.createBitmapDrawable(resources, GraphicsUtils.copyBitmap(composedMenuItem));
		return drawable;
	}

}
