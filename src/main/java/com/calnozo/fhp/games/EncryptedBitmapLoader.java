package com.calnozo.fhp.games;

import android.content.Context;
import android.graphics.Bitmap;

import com.calnozo.common.util.GraphicsUtils;

/**
 * Loads the bitmaps kept as assets (backgrounds, card backs, card sheets). The assets here are
 * plain images, so they are opened and decoded as they are. A missing or unreadable asset gives
 * null.
 */
public final class EncryptedBitmapLoader {

	private EncryptedBitmapLoader() {
	}

	public static Bitmap loadEncrypted(Context context, String asset, Bitmap.Config config) {
		try {
			return GraphicsUtils.decodeStream(context.getAssets().open(asset),
					context.getResources().getDisplayMetrics(), config);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap decodeScaledByFactor(Context context, String asset, Bitmap.Config config, float scale) {
		Bitmap bitmap = loadEncrypted(context, asset, config);
		return (bitmap == null) ? null : GraphicsUtils.scaleBitmapByFactor(bitmap, scale);
	}

	public static Bitmap decodeScaled(Context context, String asset, Bitmap.Config config, int width, int height) {
		return GraphicsUtils.scaleBitmap(loadEncrypted(context, asset, config), width, height);
	}
}
