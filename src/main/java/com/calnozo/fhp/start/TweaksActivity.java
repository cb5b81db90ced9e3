/*
 * Edits the game tweaks across four tabbed panes, each tweak bound to either a checkbox or a
 * spinner. onCreate loads the Tweaks settings and builds the layout with the tab saved in the app
 * settings. Listeners write changes straight into the options and set settingsChanged, and toggles
 * also show or hide the sections that depend on other flags. On back the current tab index is
 * stored in the app settings, and the tweaks are saved if they changed. The result is RESULT_OK
 * only when that save succeeds, which tells NewSessionActivity to refresh its summary.
 */
package com.calnozo.fhp.start;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.common.option.BooleanOption;
import com.calnozo.common.option.Option;
import com.calnozo.common.option.RangeOption;
import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.DataSourceAdapter;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.info.ItemHelpActivity;

public class TweaksActivity extends Activity {
    /**
     * Each tab links its radio button id, the id of the pane it shows, and the section key passed
     * to the help screen.
     */
    enum TweakTab {
    	Switch(R.id.twktabSts, R.id.tspnSts, "switch")
    	, Trump(R.id.twktabTrmp, R.id.tspnTrmp, "trump")
    	, Choice(R.id.twktabChoice, R.id.tspnChoice, "choice")
    	, Cheat(R.id.twktabCheat, R.id.tspnCheat, "cheats")
    	;
		int tabViewId;
		int paneViewId;
		String helpKey;
		
		private TweakTab(int tabViewId, int paneViewId, String helpKey) {
			this.tabViewId = tabViewId;
			this.paneViewId = paneViewId;
			this.helpKey = helpKey;
		}
		
		static final TweakTab[] compactTabs = { Switch, Trump, Choice, Cheat };
		/**
		 * Both layouts use the same array, so a tab index stays valid after a tablet/phone switch.
		 */
		static final TweakTab[] fullTabs = compactTabs;
		/**
		 * Returns null for an id that belongs to no tab.
		 */
		static final TweakTab fromViewId(int id){
			for(TweakTab t : values()) {
				if(t.tabViewId == id) {
					return t;
				}
			}
			return null;
		}
    };
    
	/**
	 * Four, the number of entries in fullTabs.
	 */
	public static final int tabCount = TweakTab.fullTabs.length;
	// auto adapts..
	TweakTab[] visibleTabs;
	private MusicPlayer musicPlayer;
	AppSettings config;
	Tweaks tweakSettings;
	
	boolean useTabletLayout;
    Resources resources;
    ViewGroup rootView;
    
	boolean settingsChanged = false;
	TweakTab selectedTab = null;
	View selectedTabView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FhpApp app = (FhpApp) this.getApplication();
        resources = this.getResources();
        useTabletLayout = StoreLinks.isLargeScreen(resources);
        
        config = app.config;
        musicPlayer = config.getMusicMode() == AppSettings.MapType.MUSIC ? app.musicPlayer : null;
        
        tweakSettings = Tweaks.load(this);
        // The saved index must lie within visibleTabs, because selectTab indexes the array with it
        // directly.
        buildLayout(config.tweaksListSetting.getIntValue());
	}
	
	@Override
	public void onStart() {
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
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean checkConfig = StoreLinks.checkConfig(resources, newConfig);
		if(checkConfig != useTabletLayout) {
			// The current tab's position is taken before the rebuild so the same tab opens in the
			// new layout.
			int lastTab = CompatUtils.indexOfObject(visibleTabs, selectedTab);
			useTabletLayout = checkConfig;
			buildLayout(lastTab);
		}
	}

	private void buildLayout(int lastTab) {
		rootView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.tweaks, null);
		this.setContentView(rootView);
		ThemeDrawables.applyBackground(this, resources, rootView, config);
		
		// Tabs are set up before the rows are bound, so a pane is already showing when the option
		// widgets get their values.
		selectTab(lastTab);
		bindRows();
		setupHelpButton();
		
	}
	
	private void bindRows() {
		// Reads a float resource used as the horizontal text scale of every label.
		float textScaleX = CompatUtils.getFloatValue(resources, 2131230752);
		for(Option<?> option : tweakSettings) {
			ViewGroup tweaksRow = (ViewGroup) this.findViewById(option.getType());
			tweaksRow.setOnClickListener(rowClickListener);
			TextView lbl = (TextView) tweaksRow.findViewById(R.id.lbl);
			lbl.setTextScaleX(textScaleX);
			if(option instanceof Tweaks.FlagChip) {
				Tweaks.FlagChip fOpt = (Tweaks.FlagChip) option;
				// A flag's label is its name followed by its summary in brackets, for example
				// "Name [summary]".
				lbl.setText(resources.getText(fOpt.getNameResId()) + " [" + resources.getText(fOpt.summaryResId) + "]");
				CompoundButton tweaksCheck = (CompoundButton) tweaksRow.findViewById(R.id.data);
				tweaksCheck.setTag(option);
				tweaksCheck.setChecked(fOpt.getBooleanValue());
				tweaksCheck.setOnCheckedChangeListener(toggleListener);
			}
			else if(option instanceof Tweaks.TextChip) {
				lbl.setText(option.getNameResId());
				Spinner dataSpinner = (Spinner) tweaksRow.findViewById(R.id.data);
				dataSpinner.setTag(option);
				Tweaks.TextChip tOpt = (Tweaks.TextChip) option;
				dataSpinner.setAdapter(new TweakChoiceAdapter(this, tOpt));
				dataSpinner.setSelection(tOpt.getIntValue());
				dataSpinner.setOnItemSelectedListener(spinnerListener);
			}
		}//for
		// Run once after binding so the hidden sections match the loaded flags before any toggle.
		updateVisibility();
	}
	
	static final class TweakChoiceAdapter extends DataSourceAdapter {
		@Override
		public final Object getItem(int position) {
			return getItemText(position);
		}
		public TweakChoiceAdapter(Activity activity,  Tweaks.TextChip source) {
			super(activity, source, R.layout.twk_view, R.layout.twk_dropdown);
		}
		@Override
		public final String getItemText(int position) {
			Tweaks.TextChip opt = (Tweaks.TextChip) dataSource;
			// Each entry reads as the index description followed by the option's text in
			// parentheses.
			return dataSource.describeIndex(resources, position)
				+ " (" + opt.getText(resources, position)+ ')';
		}
	}
	
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@SuppressWarnings("unchecked")
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			RangeOption<Integer> opt = (RangeOption<Integer>) parent.getTag();
			// The spinner reports its initial selection after layout. Comparing with the stored
			// index keeps that report from marking the tweaks as changed.
			if(opt.getIntValue() != position) {
				opt.setValue(position);
				settingsChanged = true;
			}
		}
		@SuppressWarnings("unchecked")
		@Override
		public final void onNothingSelected(AdapterView<?> v) {
			// When the selection is lost, the option falls back to its default and the change
			// counts as an edit.
			RangeOption<Integer> opt = (RangeOption<Integer>) v.getTag();
			opt.trySetValue(opt.getDefaultValue());
			settingsChanged = true;
		}
	};
	private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			BooleanOption opt = (BooleanOption) buttonView.getTag();
			opt.setBooleanValue(isChecked);
			// The visibility is updated on every toggle, so a section appears or disappears as
			// soon as the flag it depends on is flipped.
			updateVisibility();
			settingsChanged = true;
		}
	};
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
		  	ViewGroup tweaksRow = (ViewGroup) view;
		  	View valWidget = tweaksRow.findViewById(R.id.data);
		  	if(valWidget instanceof CompoundButton) {
		  		CompoundButton checkBox = (CompoundButton) valWidget;
		  		// Toggling fires toggleListener, so a click on the row behaves like a click on the
		  		// checkbox; any other data widget, such as a spinner, gets the click passed on.
		  		checkBox.toggle();
		  	}
		  	else {
		  		valWidget.performClick();
		  	}
		}
	};
	
	final void updateVisibility() {
		// The next and chest sections are hidden while undo is allowed; the other two are hidden
		// while their own flags are set.
		setSectionHidden(R.id.tws_8_next, tweakSettings.isUndoAllowed());
		setSectionHidden(R.id.tws_11_atnj, tweakSettings.optionNoJoker.getBooleanValue());
		setSectionHidden(R.id.tws_11_redl, tweakSettings.optionRedeal.getBooleanValue());
		setSectionHidden(R.id.tws_1_chest, tweakSettings.isUndoAllowed());
	}

	// hides the view when toHide is set, shows it otherwise
	private void setSectionHidden(int viewId, boolean toHide) {
		View childView = this.rootView.findViewById(viewId);
		childView.setVisibility(toHide ? View.GONE : View.VISIBLE);
	}
	
	private void selectTab(int index) {
		RadioGroup rg = (RadioGroup) findViewById(R.id.twktabHeader);
		visibleTabs = useTabletLayout ? TweakTab.compactTabs : TweakTab.fullTabs;
		int strokeColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		for(TweakTab t : visibleTabs) {
			View control = rg.findViewById(t.tabViewId);
			GraphicsUtils.setCheckableBackground(resources, control, R.drawable.tab_bkgr_act, R.drawable.tab_bkgr_inact, strokeColor);
		}
		GradientDrawable edgeDrawable = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.tab_pane_bkgr);
		edgeDrawable.setStroke(resources.getDimensionPixelSize(R.dimen.frm_wd), strokeColor);
		GraphicsUtils.setViewBackground(this.findViewById(R.id.vfItems), edgeDrawable);
		// Clearing the selection first keeps the listener from treating a re-check of the same tab
		// as no change, so the pane in the freshly inflated layout still becomes visible.
		this.selectedTab = null;
		rg.setOnCheckedChangeListener(tabCheckListener);
		// Checking the button fires tabCheckListener, which sets selectedTab and shows the pane.
		rg.check(visibleTabs[index].tabViewId);
	}
	
	private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(RadioGroup group, int checkedId) {
			TweakTab lastTab = selectedTab;
			TweakTab newTab = selectedTab = TweakTab.fromViewId(checkedId);
			
			if(newTab == lastTab) {
				return;
			}
			if(lastTab != null) {
				((RadioButton) group.findViewById(lastTab.tabViewId)).setChecked(false);
				// Old panes are made INVISIBLE rather than GONE, so they keep their space in the
				// layout.
				rootView.findViewById(lastTab.paneViewId).setVisibility(View.INVISIBLE);
			}
			if(newTab != null) {
				((RadioButton) group.findViewById(newTab.tabViewId)).setChecked(true);
				rootView.findViewById(newTab.paneViewId).setVisibility(View.VISIBLE);
			}
		}
	};
	
	private final View.OnClickListener helpClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// Help does nothing until a tab has been selected.
			if(selectedTab == null) {
				return;
			}
			Intent intent = new Intent(TweaksActivity.this, ItemHelpActivity.class);
			// The help page is the tweaks asset, opened at the section named by the current tab.
			intent.putExtra(ItemHelpActivity.assetExtraKey, "twks")
			.putExtra(ItemHelpActivity.divIdExtraKey, selectedTab.helpKey);
			TweaksActivity.this.startActivity(intent);
		}
		
	};
	
	private void setupHelpButton() {
		ViewGroup fieldGrp = (ViewGroup) rootView.findViewById(R.id.lay_cheatHide);
		// help needs API level 8
		if(DeviceUtils.PLATFORM < Build.VERSION_CODES.FROYO) {
			// Below API 8 the whole group holding the help button is removed from the layout.
			fieldGrp.setVisibility(View.GONE);
		}
		else {
			fieldGrp.findViewById(R.id.help).setOnClickListener(helpClickListener);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
    		boolean saved = false;
    		if(selectedTab != null) {
    			int index = CompatUtils.indexOfObject(visibleTabs, selectedTab);
    			// The app settings are written only when the tab index actually changed.
    			if(index >= 0 && index != config.tweaksListSetting.getIntValue()) {
    				config.tweaksListSetting.setValue(index);
    				config.save(this, false);
    			}
    		}
    		if(settingsChanged) {
    			saved = tweakSettings.save(this);
    		}
   			// RESULT_OK only when the tweaks were saved, which is the one case where
   			// NewSessionActivity rereads them; the back key is consumed because finish is called
   			// here.
   			this.setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
   			finish();
   			return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
}
