/*
 * Lets the user set up a new game session, validate the player names and either start the game or
 * go to the tweaks screen. onCreate loads the Players settings into memory, and buildLayout
 * inflates the view and, through bindSettings, ties each option's row widget to that option via
 * its view tag. Spinner and text listeners write edits straight back into the options and set
 * settingsChanged. The settings are saved on back or just before GameActivity starts. A click on
 * the tweaks summary opens TweaksActivity with request code 668, and the summary is refreshed only
 * when that screen returns RESULT_OK.
 */
package com.calnozo.fhp.start;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.common.option.Option;
import com.calnozo.common.option.RangeOption;
import com.calnozo.common.option.StringOption;
import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.DataSourceAdapter;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.info.ItemHelpActivity;

import java.util.ArrayList;
import java.util.List;

public class NewSessionActivity extends Activity {
	private FhpApp app;
	/**
	 * Null unless the music mode is MUSIC; every use is guarded by a null check.
	 */
	private MusicPlayer musicPlayer;
	
	private AppSettings config;
	private Players sessionSettings;
	
	private boolean useTabletLayout;
    Resources resources;
    ViewGroup rootView;
    TextView tweaksSummary;
    
    /**
     * Framed groups; buildLayout gives each its own copy of the edge drawable and colours its
     * first child with the stroke colour.
     */
    private static final int[] groupIds = {
    	R.id.grpOptions, R.id.grpPlayers
    };
    
	/**
	 * Indexed by ScoreChip spinner position, so that option must have at most three entries or
	 * fillEmptyHint goes out of bounds.
	 */
	static final int[] emptyHintIds = new int[]{ R.string.pler_nm, R.string.cmpr_nm, R.string.hmr_nm };
	
	int dropdownTextColor;
	/**
	 * Set by any edit and cleared after a save, so back and start only write the settings when
	 * something changed.
	 */
	boolean settingsChanged = false;
	/**
	 * Keeps the work at the end of bindSettings to the first layout, since a tablet/phone switch
	 * calls buildLayout again.
	 */
	private boolean firstLayout = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (FhpApp) this.getApplication();
        resources = this.getResources();
        useTabletLayout = StoreLinks.isLargeScreen(resources);
        
        config = app.config;
        musicPlayer = config.getMusicMode() == AppSettings.MapType.MUSIC ? app.musicPlayer : null;
        
        if(config.portraitSetting.getBooleanValue()) {
        	DeviceUtils.setSensorOrientation(this, useTabletLayout);
        }
        
        // Loaded once; a layout rebuild rebinds from this in-memory object, so edits survive the
        // switch.
        sessionSettings = Players.load(this);
        buildLayout();
    }
    
    private void buildLayout() {
    	LayoutInflater inflater = this.getLayoutInflater();
        rootView = (ViewGroup) inflater.inflate(R.layout.new_session, null);
		this.setContentView(rootView);
		ThemeDrawables.applyBackground(this, resources, rootView, config);
		dropdownTextColor = CompatUtils.getColorCompat(resources, R.color.dropdown_text);
		GradientDrawable edgeDrawable = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
		
		// The frame stroke is the theme background darkened by the factor 0.75, so it tracks the
		// user's colour.
		int strokeColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		
		int strokeWidth = (int) resources.getDimension(R.dimen.frm_wd);
		
		edgeDrawable.setStroke(strokeWidth, strokeColor);
		
		ViewGroup detailArea = (ViewGroup) rootView.findViewById(R.id.vfItems);
		// Setting a background can replace a view's padding with the drawable's own, so the
		// padding is saved first and put back afterwards.
		int[] padding = GraphicsUtils.getViewPadding(detailArea);
		GraphicsUtils.setViewBackground(detailArea, edgeDrawable);
		GraphicsUtils.setViewPadding(detailArea, padding);
		
		ViewGroup subGroup;
		for(int i = 0; i < groupIds.length; i++) {
			subGroup = (ViewGroup) rootView.findViewById(groupIds[i]);
			// Each group gets a separate Drawable instance, because one Drawable can hold only one
			// callback view.
			GraphicsUtils.setViewBackground(subGroup, edgeDrawable.getConstantState().newDrawable());
			subGroup.getChildAt(0).setBackgroundColor(strokeColor);
		}
		bindSettings();
		
		ViewGroup configRow = (ViewGroup) rootView.findViewById(R.id.twksrow);
		((TextView) configRow.findViewById(R.id.lbl)).setText(R.string.tweaks);
		configRow.setOnClickListener(clickListener);
		
		tweaksSummary = (TextView) configRow.findViewById(R.id.data);
		tweaksSummary.getLayoutParams().width = (int) resources.getDimension(R.dimen.twk_summary_wd);
		tweaksSummary.setOnClickListener(clickListener);
		updateTweaksSummary();
		
		View startButton = rootView.findViewById(R.id.start_game);
		startButton.setOnClickListener(clickListener);
		startButton.setOnLongClickListener(longClickListener);
		
		View helpButton = rootView.findViewById(R.id.help);
		// help needs API level 8
		if(DeviceUtils.PLATFORM < Build.VERSION_CODES.FROYO) {
			helpButton.setVisibility(View.INVISIBLE);
		}
		else {
			helpButton.setOnClickListener(clickListener);
		}
		
    }
    
	private void bindSettings() {
		ViewGroup optionsRow;
		View entryView;
		List<EditText> textEntries = new ArrayList<EditText>(10);
		
		// Each option's getType is the id of its row view; -1 marks an option that has no row
		// here.
		for(Option<?> option : sessionSettings.entries) {
			int resId = option.getType();
			if(resId == -1) {
				continue;
			}
			optionsRow = (ViewGroup) rootView.findViewById(resId);
			
			optionsRow.setOnClickListener(clickListener);
			TextView lbl = (TextView) optionsRow.findViewById(R.id.lbl);
			lbl.setText(option.getNameResId());
			entryView = optionsRow.findViewById(R.id.data);
			// The tag lets the shared listeners find the option from the widget alone.
			entryView.setTag(option);
			
			if(option instanceof RangeOption) {
				Spinner spinner = (Spinner) entryView;
				RangeOption<?> ropt = (RangeOption<?>) option;
				if(option instanceof Players.ScoreChip) {
					// Kept in spinnerAdapter so that SettingTextWatcher can refresh the hints when
					// a name is typed.
					spinnerAdapter = new DefaultHintAdapter(this, (Players.ScoreChip) option);
					spinner.setAdapter(spinnerAdapter);
				}
				else {
					spinner.setAdapter(new TextColorAdapter(this, ropt));
				}
				spinner.setSelection(ropt.getIndex());
				spinner.setOnItemSelectedListener(itemSelectedListener);
			}
			else if(option instanceof StringOption) {
				StringOption sopt = (StringOption) option;
				EditText textEntry = (EditText) entryView;
				textEntries.add(textEntry);
				textEntry.setText(sopt.getString());
				textEntry.addTextChangedListener(new SettingTextWatcher(sopt));
			}
		}
		if(firstLayout) {
			// to ensure its done exactly once..
			textEntries.toArray(new EditText[textEntries.size()]);
			Flags.reset();
			firstLayout = false;
		}
	}
    
	BaseAdapter spinnerAdapter;
	
	/**
	 * Applies the dropdown text colour to the closed spinner view; the dropdown rows keep the
	 * colour from their layout.
	 */
	final class TextColorAdapter extends DataSourceAdapter {
		public TextColorAdapter(Activity activity, RangeOption<?> source) {
			super(activity, source, R.layout.spinner_view, R.layout.dropdown_item);
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			view.setTextColor(dropdownTextColor);
			return view;
		}
	}
	
	static final class DefaultHintAdapter extends DataSourceAdapter {
		public DefaultHintAdapter(Activity activity, Players.ScoreChip source) {
			super(activity, source, R.layout.spinner_view, R.layout.dropdown_item);
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			return fillEmptyHint((TextView) super.getView(position, convertView, parent), position);
		}
		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent) {
			return fillEmptyHint((TextView) super.getDropDownView(position, convertView, parent), position);
		}
		/**
		 * Example: if the entry at position 1 is blank or only spaces, the view shows the text of
		 * emptyHintIds[1] instead.
		 */
		private TextView fillEmptyHint(TextView view, int index) {
			String text = view.getText().toString().trim();
			if(text.length() <= 0) {
				view.setText(resources.getText(emptyHintIds[index]));
			}
			return view;
		}
	}
	
	
	private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@SuppressWarnings("unchecked")
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The option comes from the spinner's tag, which bindSettings set.
			RangeOption<Integer> opt = (RangeOption<Integer>) parent.getTag();
			// Only a position that differs from the stored index counts as an edit.
			if(opt.getIntValue() != position) {
				opt.setValue(position);
				settingsChanged = true;
			}
		}
		@Override
		public final void onNothingSelected(AdapterView<?> v) {
		}
	};
	final class SettingTextWatcher implements TextWatcher {
		private StringOption setting;
		public SettingTextWatcher(StringOption setting) {
			this.setting = setting;
		}
		@Override
		public final void afterTextChanged(Editable s) {
			String text = s.toString().trim();
			setting.trySetValue(text);
			// Relies on a ScoreChip having been bound, since that is what sets spinnerAdapter; it
			// lets the spinner show the new name or the default hint.
			spinnerAdapter.notifyDataSetChanged();
			settingsChanged = true;
		}
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
    	@Override
		public final void onClick(View v) {
			switch(v.getId()) {
			case R.id.help:
				{
					final Intent intent = new Intent(NewSessionActivity.this, ItemHelpActivity.class);
					intent.putExtra(ItemHelpActivity.assetExtraKey, "rules");
					intent.putExtra(ItemHelpActivity.divIdExtraKey, "rules");
					startActivity(intent);
				}
				break;
			case R.id.start_game:
				// The button is disabled around the call so the same click cannot start a second
				// launch.
				v.setEnabled(false);
				startGame(false);
				v.setEnabled(true);
				break;
			// The row containers and the tweaks summary share this listener. A click on the tweaks
			// row finds the summary as its data view and, since that is not an EditText, calls
			// performClick, which lands in the summary branch.
			default:// rows
				if(v instanceof ViewGroup) {
					View valWidget = ((ViewGroup)v).findViewById(R.id.data);
					if(valWidget != null) {
						if(valWidget instanceof EditText) {
							valWidget.requestFocus();
						}
						else {
							valWidget.performClick();
						}
					}
				}
				else if( v == NewSessionActivity.this.tweaksSummary) {
					// The loading dialog opened here is dismissed in TweaksActivity.onStart.
					LoadingDialogHelper.showDialog(NewSessionActivity.this, R.string.twkhint);
					NewSessionActivity.this.startActivityForResult(new Intent(NewSessionActivity.this, TweaksActivity.class), 668);
				}
				else if(v instanceof EditText) {
					v.requestFocus();
				}
				break;
			}
		}
    };
    
    /**
     * A long press on start launches in staged mode; any other view leaves the long click
     * unhandled.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.start_game:
				startGame(true);
				return true;
			}
			return false;
		}
    };
    
    /**
     * Not calling super skips the framework's saving and restoring of view state, so after
     * recreation the form shows what Players.load returns.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean checkConfig = StoreLinks.checkConfig(resources, newConfig);
		// The layout is rebuilt only when the large-screen check flips, not on every configuration
		// change.
		if(checkConfig != useTabletLayout) {
			useTabletLayout = checkConfig;
			buildLayout();
		}
	}

	private void updateTweaksSummary() {
		Tweaks tweaks = Tweaks.load(NewSessionActivity.this);
		CharSequence summary = tweaks.describeChanges(resources);
		// If no tweak differs from its default, an empty description is replaced by a prompt text.
		if(summary.length() <= 0) {
			summary = resources.getText(R.string.twk_prompt);
		}
		tweaksSummary.setText(summary);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if( keyCode == KeyEvent.KEYCODE_BACK ) {
    		// The save happens before super handles back and closes the screen.
    		if(settingsChanged) {
    			sessionSettings.save(this);
    			settingsChanged = false;
    		}
    	}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 668 is the TweaksActivity launch in the click listener; a cancelled result
		// leaves the summary as it is.
		if( resultCode == Activity.RESULT_OK ) {
			switch(requestCode) {
			case 668:
				updateTweaksSummary();
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LoadingDialogHelper.dismiss();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(musicPlayer != null) {
			musicPlayer.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(musicPlayer != null) {
			musicPlayer.resume();
		}
	}

	/**
	 * Checks the player names, saves the settings if they changed, and launches GameActivity; it
	 * returns false in every path.
	 */
	final boolean startGame(boolean isStaging) {
		int msgResId = 0;
		String lastCheck;
		final String[] roles = new String[GameConstants.ITEM_COUNT];
		String roleName;
		int i = 0;
		for(; i < GameConstants.ITEM_COUNT; i++) {
			roleName = sessionSettings.labelChips[i].getString();
			// Names from index 1 on must be non-empty and unique regardless of case; the name at
			// index 0 is only stored. Example: names "", "Ann", "ann" store "" at 0, pass "Ann" at
			// 1, then stop at 2 because "ann" matches "Ann", leaving i at 2.
			if(i > 0) {
				if(CompatUtils.isNullOrEmpty(roleName)) {
					msgResId = R.string.err_emptyname;
					break;
				}
				else if(!CompatUtils.isNullOrEmpty(roleName)) {
					for(int j = 0; j < i; j++) {
						lastCheck = roles[j];
						if(roleName.equalsIgnoreCase(lastCheck)) {
							msgResId = R.string.err_dupename;
							break;
						}
					}
					if(msgResId != 0) {
						break;
					}
				}
			}
			// Both the empty-name and the duplicate-name break skip this store, so i stays on the
			// failing entry.
			roles[i] = roleName;
		}
		if( msgResId != 0 ) {
			CustomToast.showError(NewSessionActivity.this, msgResId, 0);
			// i still points at the failing name, so focus moves to that row's text field.
			ViewGroup row = (ViewGroup) rootView.findViewById(sessionSettings.labelChips[i].getType());
			row.findViewById(R.id.data).requestFocus();
		}
		else if(!settingsChanged || sessionSettings.save(this)) {
			settingsChanged = false;
			// Extras from the intent that started this screen are passed on to the game.
			final Intent gIntent = new Intent(NewSessionActivity.this, GameActivity.class).putExtras(this.getIntent());
			if(isStaging) {
				gIntent.putExtra("com.calnozo.fhp.LcsType", Constants.Stage.VALUE_3 - 1);
			}
			LoadingDialogHelper.showDialog(NewSessionActivity.this, isStaging ? R.string.continuetitle : R.string.gamestarttitle);
			startActivity(gIntent);
			this.finish();
		}
		return false;
	}
}
