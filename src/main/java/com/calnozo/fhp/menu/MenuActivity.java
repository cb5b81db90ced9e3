/*
 * Presents the in-game menu as a fixed set of items and reports the chosen one back to the caller.
 * onCreate decides which items are live from four boolean intent extras and from whether a music
 * player exists in MUSIC mode. buildMenu inflates the layout, tints its background and may show
 * the current track name, and populateItems wires each item. A click on a live item sets RESULT_OK
 * with the item's ordinal and finishes; dimmed items have no listener.
 */
package com.calnozo.fhp.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.MusicPlayer;

public class MenuActivity extends Activity {

	/**
	 * Each constant ties a layout view id to its icon and label. The ordinal is what the caller
	 * receives, so reordering constants changes the reported values.
	 */
	public static enum MenuItem {
		PrevTrack( R.id.prevTrack,  R.drawable.gm_rw,   R.string.menu_back ),
		NextTrack( R.id.nextTrack,  R.drawable.gm_ff,   R.string.menu_fwd ),
		TrickHist( R.id.trickHist,  R.drawable.gm_trkh, R.string.menu_trks ),
		Settings( R.id.settings,  R.drawable.gm_stng, R.string.menu_sets ),
		ScoreChart( R.id.scoreSheet,  R.drawable.gm_scr,  R.string.menu_scor ),
		SaveGame( R.id.saveGame,  R.drawable.gm_save, R.string.menu_save ),
		Info( R.id.info,         R.drawable.gm_inf,  R.string.menu_info )
		;
		
		int viewId;
		int iconId;
		int labelId;
		
		private MenuItem(int viewId, int iconId, int labelId) {
			this.viewId = viewId;
			this.iconId = iconId;
			this.labelId = labelId;
		}
		
		/**
		 * Maps a returned ordinal back to its item; out-of-range values give null instead of
		 * throwing.
		 */
		public static MenuItem fromOrdinal(int ordinal) {
			MenuItem[] items = MenuItem.values();
			
			return (ordinal >= 0 && ordinal < items.length) ?
					items[ordinal] :
					null;
		}
	}
	
	private boolean isTablet;
	private Resources resources;
	private ViewGroup rootView;
	private AppSettings config;
	private boolean trickHistEnabled;
	private boolean scoreChartEnabled;
    private boolean saveGameEnabled;
    private boolean settingsEnabled;
    private boolean musicEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resources = this.getResources();
		isTablet = StoreLinks.isLargeScreen(resources);
		
		FhpApp app = (FhpApp)this.getApplication();
		config = app.config;
		
    	// The track buttons are enabled only in MUSIC mode and only when a music player exists.
    	musicEnabled = app.musicPlayer != null && config.getMusicMode() == AppSettings.MapType.MUSIC;
    	
		Intent intent = this.getIntent();
        // Every flag defaults to false, so an item stays dimmed unless the caller explicitly
        // enables it.
        trickHistEnabled = intent.getBooleanExtra( "com.calnozo.fhp.TrickHist", false );
        scoreChartEnabled = intent.getBooleanExtra( "com.calnozo.fhp.ScoreChart", false );
        saveGameEnabled = intent.getBooleanExtra( "com.calnozo.fhp.SavedGames", false );
        settingsEnabled = intent.getBooleanExtra( "com.calnozo.fhp.GameData", false );
        
		if (config.portraitSetting.isEnabled()) {
			DeviceUtils.setSensorOrientation(this, isTablet);
		}
		
		buildMenu();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		
		boolean tablet = StoreLinks.checkConfig(resources, newConfig);
		if (tablet != isTablet) {
			isTablet = tablet;
			// Only a change of large-screen classification rebuilds; buildMenu re-inflates and
			// replaces the whole view.
			buildMenu();
		}
	}
	
	private void buildMenu() {
		rootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.menu, null);
		this.setContentView(rootView);
		
		ViewGroup menuSurface = (ViewGroup)rootView.findViewById(R.id.pgContentFrame);
		menuSurface.setBackgroundColor(Color.BLACK);
		
		final int bkgrColor = config.getBackgroundColor();
		// The background bitmap is tinted with the theme background color darkened by a factor of
		// 0.5, over a black base color.
		final int tintColor = GraphicsUtils.darkenColor(bkgrColor, 0.5f);
		Bitmap bitmap = GraphicsUtils.loadBitmap(resources, R.drawable.mmb_bkgr_prsd, Bitmap.Config.ARGB_4444);
		Drawable bkgrDrawable = GraphicsUtils.createTintedDrawable(resources, bitmap, null, tintColor);
		GraphicsUtils.setViewBackground(menuSurface, bkgrDrawable);
		
		// The track caption frame is made visible only when the music mode is not NONE, a player
		// exists and it reports a non-empty track name; otherwise the frame keeps the layout's own
		// visibility.
		if (config.getMusicMode() != AppSettings.MapType.NONE) {
			FhpApp fhpApp = (FhpApp)this.getApplication();
			MusicPlayer musicPlayer = fhpApp.musicPlayer;
			
			if (musicPlayer != null) {
				String trackName = musicPlayer.currentTrackName;
				
				if ( !CompatUtils.isNullOrEmpty(trackName) ) {
					TextView info = (TextView)rootView.findViewById(R.id.captionView);

					info.setText(trackName);
					
					ViewGroup frame = (ViewGroup)info.getParent();
					frame.setVisibility(View.VISIBLE);
					
					GradientDrawable frmDrawable = (GradientDrawable)GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
					int borderWidth = (int)resources.getDimension(R.dimen.border_width);
					frmDrawable.setStroke(borderWidth, config.getBackgroundColor());
					GraphicsUtils.setViewBackground(frame, frmDrawable);
				}
			}
		}
		
		populateItems(menuSurface);
	}
	
	private void populateItems(ViewGroup menuSurface) {
		final int itemTextColor = CompatUtils.getColorCompat(resources, R.color.menu_option);
		final int disabledTextColor = CompatUtils.getColorCompat(resources, R.color.menu_option_dim);
		
		boolean enabled;
		
		// Every constant needs a view with its viewId in the menu layout, containing menuImg and
		// contentView children.
		for (MenuItem menuItem : MenuItem.values()) {
			switch (menuItem) {
			case NextTrack:
			case PrevTrack:
				enabled = musicEnabled;
				break;
			case SaveGame:
				enabled = saveGameEnabled;
				break;
			case ScoreChart:
				enabled = scoreChartEnabled;
				break;
			case TrickHist:
				enabled = trickHistEnabled;
				break;
			case Settings:
				enabled = settingsEnabled;
				break;
			// Info, the only item not listed above, is always enabled.
			default:
				enabled = true;
				break;
			}
			
			ViewGroup menuView = (ViewGroup)menuSurface.findViewById(menuItem.viewId);
			ImageView imageView = (ImageView)menuView.findViewById(R.id.menuImg);
			
			int iconId = menuItem.iconId;
			
			TextView textView = (TextView)menuView.findViewById(R.id.contentView);
			textView.setText(menuItem.labelId);
			
			// Only enabled items get the tag and click listener, so disabled ones ignore taps.
			if (enabled) {
				menuView.setTag(menuItem);
				menuView.setOnClickListener(menuClickListener);
				
				imageView.setImageResource(iconId);
				textView.setTextColor(itemTextColor);
			}
			else {
				// Disabled icons are decoded as their own drawable and darkened with DARK_FILTER.
				Drawable iconDrawable = GraphicsUtils.loadBitmapDrawable(resources, iconId, Bitmap.Config.ARGB_8888);
				iconDrawable.setColorFilter(GameConstants.DARK_FILTER);
				imageView.setImageDrawable(iconDrawable);
				textView.setTextColor(disabledTextColor);
			}
		}
	}
	
	private final View.OnClickListener menuClickListener = new View.OnClickListener () {
		public final void onClick(View view) {
			// The tag is set only on enabled items, so it always holds a MenuItem here.
			MenuItem menuItem = (MenuItem)view.getTag();
			
			Intent data = new Intent();
			// The result carries the ordinal rather than the enum; MenuItem.fromOrdinal reverses
			// it.
			data.putExtra("com.calnozo.fhp.MenuItem", menuItem.ordinal() );
			
			setResult(RESULT_OK, data);
			
			finish();
		}
	};
}
