/*
 * Lets the user pick the background colour through a palette, a gradient picker and a six-digit
 * hex field, applying each change live to the settings and the screen. All three inputs feed
 * selectedColour and the shared hsv array. Palette and gradient changes arrive through
 * colourListener, and hex edits arrive through the TextWatcher and setColour. Each path pushes the
 * new value to the other inputs before updateColour writes the setting and redraws the background.
 * Because the setting is written at once, Back only reports whether the final colour differs from
 * the starting one.
 */
package com.calnozo.fhp.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.OnColorChangeListener;
import com.calnozo.common.widget.PCColorPalette;
import com.calnozo.common.widget.PCGradientPick;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;

public class ColourPickActivity extends Activity {
	
	FhpApp app;
	private Resources resources;
	ViewGroup root;
	PCColorPalette palette;
	PCGradientPick gradientPick;
	AppSettings settings;
	EditText hexField;
	ToneGenerator toneGenerator;
	/**
	 * originalColour is captured after onCreate's first updateColour, so the Back result compares
	 * against the colour the screen opened with.
	 */
	int selectedColour, originalColour;
	/**
	 * HSV form of the current colour; hsv[2] is the brightness that palette picks keep.
	 */
	float[] hsv = new float[3];
	private MusicPlayer musicPlayer;
	
	GradientDrawable strokeDrawable;
	int strokeWidth;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FhpApp)getApplication();
		boolean isInGame = getIntent().getBooleanExtra("com.calnozo.fhp.InsideGame",false);  // note that this defaults to false
		
		resources = this.getResources();
		settings = app.config;
		musicPlayer = (isInGame || settings.getMusicMode()!=AppSettings.MapType.MUSIC) ? null : app.musicPlayer;
		
		// The tone volume range is 0–100, so a sound volume of 0.5 gives 50.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, Math.round(settings.getSoundVolume()*100f));
		
		LayoutInflater inflater = this.getLayoutInflater();
		root = (ViewGroup) inflater.inflate(R.layout.colourpickpopup, null);
		setContentView(root);

		selectedColour = settings.getBackgroundColor();
		Color.colorToHSV(selectedColour, hsv);
		
		View frame = findViewById(R.id.packpick_frame);
		strokeDrawable = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
		strokeWidth = (int)resources.getDimension(R.dimen.msgbox_strokewidth);
		GraphicsUtils.setViewBackground(frame, strokeDrawable);		
		palette = (PCColorPalette) findViewById(R.id.colourPick);
		palette.setColor(selectedColour);
		palette.setOnColorChangeListener(colourListener);
		
		gradientPick = (PCGradientPick) findViewById(R.id.gradientPick);
		gradientPick.setColor(selectedColour);
		gradientPick.setOnColorChangeListener(colourListener);
		
		hexField = (EditText) findViewById(R.id.cp_hex);
		hexField.addTextChangedListener(textWatcher);
		hexField.setText(toHex(selectedColour));
		hexField.setOnFocusChangeListener(focusListener);
		hexField.setOnKeyListener(keyListener);
		updateColour();
		originalColour = selectedColour;
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		// Copy of the text before each edit, used to undo a rejected one.
		private CharSequence pendingText = null; 
		// Offset and length of the characters just inserted, recorded by onTextChanged; a count of
		// 0 means a pure deletion, which is never rejected.
		private int start = -1, count=0;
		
		@SuppressLint("DefaultLocale") public void afterTextChanged(Editable s) {
			int slen = s.length();
			boolean ok = true;
			// Only inserted text is checked: it must be hex digits and keep the length at six or
			// fewer, and lowercase digits are rewritten in upper case.
			if (slen!=0 && count!=0) {
				if (slen<=6) {
					int end = start+count;
					String newpart = s.subSequence(start, end).toString();
					if (newpart.matches("[0-9A-Fa-f]+")) { // hex digits...
						String upper = newpart.toUpperCase();
						if (!upper.equals(newpart))
							s.replace(start, end, upper);
						ok = true;
					}
					else
						ok = false;
				} else
					ok = false;
			}
			// A colour is applied only at exactly six digits, parsed as #RRGGBB; shorter text
			// stays as typed.
			if (ok && slen==6)
				try {
					int newcolour = Color.parseColor("#" + s);
					setColour(newcolour);
				} catch (IllegalArgumentException ie) {
					ok = false;
				}
			// A rejected edit beeps and restores the saved copy; for example, typing "g" after
			// "12AB" beeps and leaves "12AB".
			if (!ok && pendingText!=null) {
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				s.replace(0, slen, pendingText);
			}
			// Cleared so the next edit starts from fresh values.
			pendingText = null;
			start = -1;
			count = 0;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			pendingText = new String(s.toString());
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			this.start = start;
			this.count = count;
		}};
		
		
		private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On leaving the field, partial text is replaced by the current colour's six
				// digits.
				if (!hasFocus)
					hexField.setText(toHex(selectedColour));
			}};
			
		private OnKeyListener keyListener = new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent ke) {
				// Enter, Tab, D-pad centre or Space on key-down moves focus to the palette and
				// consumes the key.
				if ((keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB || keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_SPACE) && ke.getAction() == KeyEvent.ACTION_DOWN) {
					palette.requestFocus();
					return true;
				}
				int uc = ke.getUnicodeChar();
				// Control characters and hex digits pass through to the field; any other printable
				// character is swallowed here, and keys with no character pass through.
				if (uc!=0) {
					String sc = String.valueOf((char)uc);
					if (sc.matches("\\p{C}") || sc.matches("[0-9a-fA-F]"))
						return false;
					else
						return true;
				} else
					return false;
			}
		};
	
		protected OnColorChangeListener colourListener = new OnColorChangeListener() {
			@Override
			public void onColorChanged(View v, int color) {
				// Nothing to do when the colour has not changed.
				if (color == selectedColour) return;
				if (v.getId()==R.id.colourPick) {
					// For palette picks, hue and saturation come from the palette but brightness
					// stays: with brightness 0.4, a pure red pick becomes red at value 0.4, and
					// the gradient picker is updated to match.
					float brightness = hsv[2];  // preserve current brightness
					Color.colorToHSV(color, hsv);
					hsv[2] = brightness;
					color = Color.HSVToColor(hsv);
					gradientPick.setColor(color);
					gradientPick.invalidate();
				} else
					Color.colorToHSV(color, hsv);
				hexField.setText(toHex(color));
				
				selectedColour = color;
				
				updateColour();
			}};
			
			protected final void updateColour() {
				// Writes the setting and redraws immediately, so the change is visible before the
				// user leaves.
				strokeDrawable.setStroke(strokeWidth, GraphicsUtils.darkenColor(selectedColour, 0.75f));
				settings.setBackgroundColor(selectedColour);
				ThemeDrawables.applyBackground(this, resources, root, settings);	
			}
			
		/**
		 * Alpha is dropped, so 0xFF1A2B3C gives "1A2B3C".
		 */
		protected static String toHex(int color) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			return String.format("%02X%02X%02X",red,green,blue);
		}
		
		protected final void setColour(int newcolour) {
			// Updates both widgets and the setting only when the parsed colour differs from the
			// current one.
			if (newcolour != selectedColour) {
				selectedColour = newcolour;
				Color.colorToHSV(newcolour, hsv);
				palette.setColor(newcolour);
				palette.invalidate();
				gradientPick.setColor(newcolour);
				gradientPick.invalidate();
				updateColour();
			}
		}
		
		@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back returns RESULT_OK only if the colour now differs from the starting one; the
				// setting itself was already written.
				setResult(originalColour == selectedColour ? RESULT_CANCELED : RESULT_OK);
				finish();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		
		
	@Override protected void onStart() {
		super.onStart();
		LoadingDialogHelper.dismiss();
		EditText[] fields = { hexField };
		Flags.reset();
	}

	@Override protected void onPause() {
		super.onPause();
		if (musicPlayer!=null)
			musicPlayer.pause();
	}

	@Override protected void onResume() {
		super.onResume();	
		if (musicPlayer!=null)
			musicPlayer.resume();
	}	

	@Override protected void onDestroy() {
		// The ToneGenerator holds native audio resources, so it is released here.
		toneGenerator.release();
		super.onDestroy();
	}
	
}
