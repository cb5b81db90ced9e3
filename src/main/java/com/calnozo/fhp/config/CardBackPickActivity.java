/*
 * Shows twelve card-back images in a grid and stores the tapped one as the card-back setting.
 * onCreate resolves the settings and the optional music player, then buildLayout inflates the
 * popup, tints its frame from the background colour and calls fillGrid to add one image cell per
 * card back. A focus listener keeps the focused cell's index in selectedIndex. When a
 * configuration change flips compactLayout, the rebuilt grid focuses and selects that cell again.
 * A click writes the new value and finishes with RESULT_OK, or with RESULT_CANCELED when the
 * already-chosen back was tapped.
 */
package com.calnozo.fhp.config;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnozo.common.option.RangeOption;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.EncryptedBitmapLoader;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;

public class CardBackPickActivity extends Activity {
	
	private FhpApp			app;
	private ViewGroup 		root;
	private Resources 		resources;
	private MusicPlayer 	musicPlayer;
	protected boolean		compactLayout;
	protected AppSettings 	settings;
	/**
	 * Index of the focused cell, or -1 when none; fillGrid uses it to restore focus and selection
	 * after a rebuild.
	 */
	int selectedIndex;
	/**
	 * Cell marked selected by the last fillGrid; the click handler clears its state before
	 * selecting the tapped cell.
	 */
	View selectedView;
	
	/**
	 * Stays -1 until fillGrid runs; after that it is 3 when compactLayout is true, else 6.
	 */
	private int columnsPerRow = -1;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FhpApp)getApplication();
		boolean isInGame = getIntent().getBooleanExtra("com.calnozo.fhp.InsideGame",false);  // note that this defaults to false
		
		resources = this.getResources();
		settings = app.config;
		// Music is driven here only outside a game and when the map type is MUSIC. Otherwise it
		// stays null and pause/resume do nothing.
		musicPlayer = (isInGame || settings.getMusicMode()!=AppSettings.MapType.MUSIC) ? null : app.musicPlayer;

		compactLayout = StoreLinks.isLargeScreen(resources);
		selectedIndex = -1;
		buildLayout();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean checkCompact = StoreLinks.checkConfig(resources, newConfig);
		// Rebuild only when the flag actually changes, since buildLayout replaces the whole
		// content view and reloads every bitmap.
		if (checkCompact != compactLayout) {
			compactLayout = checkCompact;
			buildLayout();
		}
	}	
	
	private void buildLayout() {
		LayoutInflater inflater = this.getLayoutInflater();
		root = (ViewGroup) inflater.inflate(R.layout.cardpickpopup, null);
		setContentView(root);
		ThemeDrawables.applyBackground(this, resources, root, settings);
		// The frame stroke is the background colour darkened by the 0.75 factor, so it follows the
		// chosen theme colour.
		int frameColor = GraphicsUtils.darkenColor(settings.getBackgroundColor(), 0.75f);
		GradientDrawable frameGbd = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
		frameGbd.setStroke((int)resources.getDimension(R.dimen.msgbox_strokewidth), frameColor);
		ViewGroup frame = (ViewGroup) findViewById(R.id.packpick_frame);
		GraphicsUtils.setViewBackground(frame, frameGbd);
				
		fillGrid(frame);
		
	}
	
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			// Gaining focus records the cell's tag, which is its card-back index.
			if (hasFocus)
				selectedIndex = (Integer)view.getTag();			
		}
		
	};
	
	protected OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {
			// fillGrid sets each cell's tag to its card-back index.
			int index = ((Integer)v.getTag()).intValue();
			int resultCode = RESULT_CANCELED;
			RangeOption cardBack = settings.cardBackSetting;
			// Tapping the back already in the setting changes nothing and returns RESULT_CANCELED;
			// either way the activity closes.
			if (cardBack.getIntValue() != index) {
				if (selectedView != null)
					selectedView.setSelected(false);
				v.setSelected(true);
					
				cardBack.setValue(index);
				resultCode = RESULT_OK;
			}

			setResult(resultCode);
			finish();
		}	
	};

	private void fillGrid(ViewGroup tableLayout) {
		LayoutInflater inflater = getLayoutInflater();
		columnsPerRow = compactLayout ? 3 : 6;
		tableLayout.removeAllViews();
		tableLayout.removeAllViewsInLayout();
		int col = 0;
		ViewGroup tr = null;
		// Cells fill row by row; with 3 columns new rows start at i = 0, 3, 6 and 9, giving four
		// rows, and with 6 columns they start at 0 and 6, giving two.
		for (int i=0;i<12;i++) {
			if (col == 0) {
				tr = (ViewGroup) inflater.inflate(R.layout.cardpick_row, tableLayout, false);
				tableLayout.addView(tr);
			}
			ImageView iv = (ImageView)inflater.inflate(R.layout.cardpick_cell, tr, false);
			// Each bitmap is decoded from the encrypted asset named by cardBackNameFor(i).
			Bitmap bmp = EncryptedBitmapLoader.loadEncrypted(this, settings.cardBackNameFor(i), GameConstants.BITMAP_CONFIG);
			iv.setImageBitmap(bmp);
			iv.setTag(i);
			
			if (i == selectedIndex) {
				iv.requestFocus();
				iv.setSelected(true);
				selectedView = iv;
			} else
				iv.setSelected(false);
			iv.setOnClickListener(clickListener);
			iv.setOnFocusChangeListener(focusListener);
			tr.addView(iv);
							
			// col wraps to 0 after the last column, so the next pass inflates a fresh row.
			if (++col>=columnsPerRow)
				col = 0;
		}	
	}		
	
	
	@Override protected void onStart() {
		super.onStart();
		// Closes any loading toast, or marks it to be skipped if it has not appeared yet.
		LoadingDialogHelper.dismiss();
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

}
