/*
 * Shows the details of one achievement, taken from an intent extra, alongside its stored progress
 * record (the count reached and the unlock time). refreshView rebuilds the whole page from the
 * achievement and those two values. It shows the plain icon once the target is reached or when the
 * target is at most 1, and a drawn progress ring otherwise. The unlock line shows the award time,
 * the progress count or an initial status. onConfigurationChanged calls refreshView again when the
 * screen size class flips. The menu music is paused and resumed with the activity.
 */
package com.calnozo.fhp.perform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DateFormats;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;

import java.util.Locale;

/**
 * Shows one achievement passed in the "GameData" extra. Its icon and unlock text offer dialogs
 * that finish with result code 1 (hide it) or -1 (reset it), carrying the achievement in the
 * "LcsType" extra.
 */
public class AchievDtlsActivity extends Activity {
	private Resources resources;
	private FhpApp app;
	private AppSettings config;
	private Locale locale;
	private boolean isLargeScreen;
	private MusicPlayer musicPlayer;
	AchievementManager.Achievement2 achievement;
	/**
	 * Progress count and unlock time; both stay 0 when no record exists, which refreshView treats
	 * as no progress.
	 */
	private long value = 0L;
	private long dateMillis = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		app = (FhpApp)getApplication();
		config = app.config;
		locale = app.locale;
		isLargeScreen = DeviceUtils.applyLocaleAndOrientation(resources, app.locale);
		// The music player is used only for the MUSIC map type (music in the menus). When it is null, onPause and
		// onResume skip it.
		musicPlayer = (config.getMusicMode() == AppSettings.MapType.MUSIC)?app.musicPlayer:null;
		Intent intent = getIntent();
		achievement = (AchievementManager.Achievement2)intent.getSerializableExtra("com.calnozo.fhp.GameData");
		// With no record the fields keep their 0 defaults, so the page shows the initial status
		// and a greyed or empty-ring icon.
		AchievementManager.Record record = app.achievements.getRecord(achievement);
		if (record != null) {
			value = record.value;
			dateMillis = record.unlockTime;
		}
		refreshView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean large = StoreLinks.checkConfig(resources, newConfig);
		// The page is rebuilt only when the large-screen flag actually changes; other
		// configuration changes keep the current views.
		if (large != isLargeScreen) {
			isLargeScreen = large;
			refreshView();
		}
	}
	
	private void refreshView() {
		// A fresh layout is inflated on every call, so the views and listeners from the previous
		// build are dropped when setContentView replaces them.
		final ViewGroup vg = (ViewGroup)getLayoutInflater().inflate(R.layout.achiev_details_page, null);
		ThemeDrawables.applyBackground(this, resources, vg, config);
		final boolean repeatable = achievement.isRepeatable();
		TextView tv = (TextView)vg.findViewById(R.id.name_text);
		tv.setText(resources.getString(achievement.nameId).toUpperCase(locale));
		tv.setTextColor(CompatUtils.getColorCompat(resources,
				repeatable?R.color.repeating_achievement:R.color.single_achievement));
		long target = achievement.target;
		ImageView iv = (ImageView)vg.findViewById(R.id.achiev_icon_img);
		// Three cases: with value 10 and target 10 the full-colour icon is shown; with value 0 and
		// target 1 the icon is shown greyed; with value 3 and target 10 a progress ring is drawn.
		if ((value >= target) || (target <= 1L)) {
			iv.setImageResource(achievement.iconId);
			if (value < target) {
				// grey out and fade the icon of an achievement not yet unlocked
				ColorMatrix cm = new ColorMatrix();
				// Saturation 0 turns the icon grey, and the concatenated scale keeps RGB but
				// multiplies alpha by 0.3, leaving it at 30% opacity.
				cm.setSaturation(0f);
				ColorMatrix trans = new ColorMatrix();
				trans.setScale(1f, 1f, 1f, 0.3f);
				cm.postConcat(trans);
				iv.setColorFilter(new ColorMatrixColorFilter(cm));
			}
		} else {
			Bitmap bmp = createProgressIcon((int)value, (int)target);
			iv.setImageBitmap(bmp);
		}
		CharSequence unlockText;
		int color = R.color.normal_text;
		// The award time is shown only when the target is reached and a time was recorded; a
		// reached count with a zero time falls through to the progress text.
		if ((value >= target) && (dateMillis != 0L)) {
			//already awarded for this achievement
			unlockText = resources.getString(R.string.str_unlock_time,
					DateFormats.formatShortDateTime(locale, dateMillis));
			color = achievement.isRepeatable()?R.color.repeating_achievement:R.color.single_achievement;
		} else if (value > 0L) {
			// For example, value 3 and target 10 fill the string's two integer arguments with 3
			// and 10.
			unlockText = resources.getString(R.string.str_unlock_progress, (int)value, (int)target);
		} else {
			unlockText = resources.getText(R.string.str_unlock_status_initial);
		}
		tv = (TextView)vg.findViewById(R.id.unlock_text);
		tv.setTextColor(CompatUtils.getColorCompat(resources, color));
		tv.setText(unlockText);
		// Without permission no listeners are attached, so tapping the icon or text does nothing.
		if (StoreLinks.isAllowed(this)) {
			iv.setOnClickListener(clickListener);
			tv.setOnClickListener(clickListener);
		}
		tv = (TextView)vg.findViewById(R.id.hint_text);
		// The target is passed as a format argument to the hint string, and the result is parsed
		// as HTML so markup in the resource is rendered.
		String message = resources.getString(achievement.hintId, achievement.target);
		tv.setText(Html.fromHtml(message));
		int borderColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		GradientDrawable bkgr = (GradientDrawable)GraphicsUtils.getDrawableCompat(resources,
				R.drawable.notab_frm_bkgr);
		// The frame drawable's stroke is set to thickness_normal in a colour derived from the
		// background before it becomes the background of the hint text's parent.
		bkgr.setStroke(resources.getDimensionPixelSize(R.dimen.thickness_normal), borderColor);
		View hintBox = (View)tv.getParent();
		GraphicsUtils.setViewBackground(hintBox, bkgr);
		setContentView(vg);
	}
	
	/**
	 * Draws a ring: a translucent disc, a filled sector from 12 o'clock sweeping clockwise by
	 * current/target of 360°, then a cleared centre, with the percentage as text. It is reached
	 * only when target > 1 and current < target, so the division never sees 0. With a 100x80 size,
	 * radius = 32 and the hole radius is 22.4; current 3 of 10 gives a 108° sector and the label
	 * "30.0%".
	 */
	private Bitmap createProgressIcon(int current, int target) {
		int width = resources.getDimensionPixelSize(R.dimen.achievement_width);
		int height = resources.getDimensionPixelSize(R.dimen.achievement_height);
		final float thick = 0.4f;
		float radius = Math.min(width, height)*thick;
		final Bitmap circleBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(circleBitmap);
		float centreX = 0.5f*width;
		float centreY = 0.5f*height;
		
		Paint paint = new Paint();
		paint.setStrokeWidth(thick*radius);
		int arcColor = CompatUtils.getColorCompat(resources, R.color.single_achievement);
		// The mask drops the alpha byte so that 0xcc can be ORed in below, giving the background
		// disc about 80% opacity.
		int baseColor = GraphicsUtils.darkenColor(arcColor, 0.5f) & 0xffffff;
		paint.setColor(0xcc000000|baseColor);
		canvas.drawCircle(centreX, centreY, radius, paint);

		paint.setColor(arcColor);
		final RectF oval = new RectF(centreX - radius, centreY - radius, centreX
				+ radius, centreY + radius);
		float startAngle = -90;
		float arcAngle = 360.0f*current/target;
		boolean useCenter = true;
		canvas.drawArc(oval, startAngle, arcAngle, useCenter, paint);
		// CLEAR erases pixels inside 0.7 of the radius, turning the disc and sector into a ring
		// with a transparent centre; the bitmap format keeps alpha, so the hole shows through.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(centreX, centreY, radius*0.7f, paint);
		// The xfermode is reset so the label is drawn normally instead of being erased.
		paint.setXfermode(null);
		
		paint.setColor(CompatUtils.getColorCompat(resources, R.color.normal_text));
		paint.setTextSize(resources.getDimensionPixelSize(R.dimen.text_clock));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setShadowLayer(4, 2, 2, Color.DKGRAY);
		// Formatting uses the app locale, so the decimal separator follows it, for example "30,0%"
		// where a comma is used.
		String s = String.format(locale, "%.1f%%", current*100f/target);
		paint.setTextAlign(Paint.Align.CENTER);
		// ascent is negative and descent positive, so half their sum is the offset from baseline
		// to the glyph centre; subtracting it centres the text vertically on centreY.
		float textHeight = (paint.ascent() + paint.descent())*0.5f;
		canvas.drawText(s, centreX, centreY - textHeight, paint);
		return circleBitmap;
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The icon asks to hide the achievement (result 1). The unlock text asks to reset it
			// (result -1, the platform's RESULT_OK).
			final boolean hideAchievement =(v.getId() == R.id.achiev_icon_img);
			AlertDialog.Builder alert = new AlertDialog.Builder(AchievDtlsActivity.this);
			alert.setTitle(null);
			String message;
			// The dialog message names the achievement, using a different string for the icon and
			// for the unlock text.
			String name = resources.getString(achievement.nameId);
			if (hideAchievement)
				message = resources.getString(R.string.str_claim_reward_msg, name);
			else
				message = resources.getString(R.string.str_share_achievement_msg, name);
			alert.setMessage(message);
			alert.setPositiveButton(R.string.str_label_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							// The achievement object is returned so the caller knows which entry
							// the chosen action applies to.
							intent.putExtra("com.calnozo.fhp.LcsType", achievement);
							setResult(hideAchievement?1:-1, intent);
							AchievDtlsActivity.this.finish();
						}
					});
			alert.setNegativeButton(R.string.str_label_cancel, null);
			alert.show();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (musicPlayer != null) musicPlayer.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (musicPlayer != null) musicPlayer.resume();
	}

}
