/*
 * Shows one stored game result, rebuilt from the intent, and its position in the result list, on
 * two tabs: details and score chart. selectTab inflates the whole page, binds the details, chart
 * and buttons, then checks a tab button. The check listener swaps pane visibility through
 * currentTab. A confirmed delete finishes with RESULT_OK, the position and LIST_MODIFIED true. A
 * long press on either button, when allowed and the result has a break time, finishes with result
 * 1 and LIST_MODIFIED false. The tab shown last is written back to the settings on destroy if it
 * differs from the stored one.
 */
package com.calnozo.fhp.perform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DateFormats;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.info.ItemHelpActivity;
import com.calnozo.fhp.menu.GameChartActivity;
import com.calnozo.fhp.menu.ScoreAdapter;

public class ResultDetailsActivity extends Activity {
	private Resources resources;
	private AppSettings config;
	private boolean isLargeScreen;
	private MusicPlayer musicPlayer;
	private PlayerInfo resultInfo;
	private ScoreAdapter chartAdapter;
	/**
	 * Tab index read from the settings at creation; onDestroy compares against it so an unchanged
	 * choice is not saved.
	 */
	private int savedTabIndex;
	/**
	 * Null from the reset in selectTab until the tab listener runs; otherwise the tab whose pane
	 * is visible.
	 */
	Tab currentTab;
	ViewGroup rootView;
	/**
	 * List position from the intent, -1 when absent; it is shown as position + 1 and returned in
	 * both result intents.
	 */
	int position;
	
	/**
	 * selectTab indexes this array directly, so a stored or passed tab index must lie in 0 to
	 * TAB_COUNT - 1.
	 */
	private static final Tab[] tabs = Tab.values();
	public static final int TAB_COUNT = tabs.length;

	private static final int[] buttonIds = new int[] {
		R.id.help_result_button, R.id.delete_result_button,
	};
	
	/**
	 * One row per player, indexed by player position in bindDetails, so a result may hold at most
	 * three scores.
	 */
	private static final int[] scoreViewIds = new int[] {
		R.id.score_tv_1, R.id.score_tv_2, R.id.score_tv_3,
	};
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		isLargeScreen = StoreLinks.isLargeScreen(resources);
		FhpApp app = (FhpApp)getApplication();
		config = app.config;
		musicPlayer = (config.getMusicMode() == AppSettings.MapType.MUSIC)?app.musicPlayer:null;
		if (config.portraitSetting.isEnabled())
			DeviceUtils.setSensorOrientation(this, isLargeScreen);
		Intent intent = getIntent();
		resultInfo = PlayerInfo.fromIntent(intent);
		position = intent.getIntExtra("com.calnozo.fhp.LcsType", -1);
		chartAdapter = new ScoreAdapter(this, resultInfo.scoreCards);
		savedTabIndex = config.resultListSetting.getIntValue();
		// The page opens on the tab stored in the settings.
		selectTab(savedTabIndex);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean large = StoreLinks.checkConfig(resources, newConfig);
		if (large != isLargeScreen) {
			isLargeScreen = large;
			Tab tab = currentTab;
			// A rebuild keeps the tab the user is on, falling back to the stored setting only when
			// no tab has been shown yet.
			selectTab((tab == null)?config.resultListSetting.getIntValue() :tab.ordinal());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		LoadingDialogHelper.dismiss();
	}
	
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

	@Override
	protected void onDestroy() {
		//save the current page - if it differs from stored setting
		int i = currentTab.ordinal();
		if (i != savedTabIndex) {
			config.resultListSetting.setValue(i); 
			config.save(this, false);
		}
		super.onDestroy();
	}

	private void selectTab(int tabIdx) {
		ViewGroup vg;
		ViewGroup page = (ViewGroup)getLayoutInflater().inflate(R.layout.result_details_page, null);
		this.rootView = page;
		ThemeDrawables.applyBackground(this, resources, page, config);
		vg = (ViewGroup)page.findViewById(R.id.info_pane);
		int borderColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		int borderStroke = (int)resources.getDimension(R.dimen.thickness_normal);
		GradientDrawable bkgr = (GradientDrawable)GraphicsUtils.getDrawableCompat(resources,
				R.drawable.tab_pane_bkgr);
		bkgr.setStroke(borderStroke, borderColor);
		// Setting a background drawable can replace a view's padding with the drawable's, so the
		// padding is read first and restored after.
		int[] paddings = GraphicsUtils.getViewPadding(vg);
		GraphicsUtils.setViewBackground(vg, bkgr);
		GraphicsUtils.setViewPadding(vg, paddings);
		bindDetails(vg);
		bindChart(vg);
		vg = (ViewGroup)page.findViewById(R.id.button_pane);
		bindButtons(vg);
		RadioGroup group = (RadioGroup)page.findViewById(R.id.result_details_tabber_group);
		group.setOnCheckedChangeListener(tabChangeListener);
		for (Tab tb: tabs) {
			RadioButton tab = (RadioButton)group.findViewById(tb.buttonId);
			GraphicsUtils.setCheckableBackground(resources, tab,
					R.drawable.tab_bkgr_act, R.drawable.tab_bkgr_inact, borderColor);
		}
		setContentView(page);
		//reset currentTab, so that checking the button below always shows the selected pane
		Tab tab = tabs[tabIdx];
		this.currentTab = null;
		// The group is newly inflated and nothing in it is checked yet, so this check fires
		// tabChangeListener. With currentTab null it only makes the selected pane visible.
		group.check(tab.buttonId);
	}

	private void bindDetails(ViewGroup vg) {
		ViewGroup detailsView = (ViewGroup)vg.findViewById(R.id.details_view);
		// Position is zero-based, so the first entry shows as 1.
		PerformActivity.setRowInt(detailsView, R.id.lcs_type_number, R.string.str_lcs_type_number, position + 1);
		int order = resultInfo.order;
		// The order row is left empty when the order is unknown (negative) or equals the list
		// position; for example, position 4 and order 2 show "3".
		String text = ((order < 0) || (order == position))?null:String.valueOf(order + 1);
		PerformActivity.setRowValue(detailsView, R.id.result_order_row, R.string.str_result_order, text);
		setTimeRow(detailsView, R.id.start_time_row, R.string.str_start_time, resultInfo.startTime);
		setTimeRow(detailsView, R.id.end_time_row, R.string.str_end_time, resultInfo.endTime);
		setTimeRow(detailsView, R.id.break_time_row, R.string.str_break_time, resultInfo.breakTime);
		text = resultInfo.winnerText;
		if (CompatUtils.isNullOrEmpty(text))
			text = resources.getString(R.string.undetermined_winner);
		PerformActivity.setRowValue(detailsView, R.id.winner_text_row, R.string.winner_text, text);
		PerformActivity.setRowInt(detailsView, R.id.deal_number_row, R.string.deal_number_text, resultInfo.dealCount);
		String[] playerNames = resultInfo.playerNames;
		PlayerType[] playerTypes = resultInfo.playerTypes;
		text = resolveName(playerNames, playerTypes, resultInfo.winnerId);
		PerformActivity.setRowValue(detailsView, R.id.winner_row, R.string.winner_row, text);
		text = resolveName(playerNames, playerTypes, resultInfo.exitIndex);
		PerformActivity.setRowValue(detailsView, R.id.exit_sum_row, R.string.exit_sum_row, text);
		PerformActivity.setRowValue(detailsView, R.id.total_row, R.string.str_header_total, "");
		int[] scores = resultInfo.scores;
		int n = scores.length;
		// Each score is shown with its difference from the average; if average returns 100 for
		// {120, 80, 100}, the rows read "120 (+20)", "80 (-20)" and "100 (0)". Only positive
		// differences need the explicit plus sign.
		int avg = GameConstants.average(scores);
		for (int i = 0; i < n; ++i) {
			String cat = Player2.describe(resources, playerTypes[i], playerNames[i]);
			int total = scores[i], diff = total - avg;
			StringBuilder sb = new StringBuilder();
			sb.append(total).append(" (");
			if (diff > 0) sb.append('+');
			sb.append(diff).append(')');
			PerformActivity.setRowTexts(detailsView, scoreViewIds[i], "\u2022 " + cat + ":", sb);
		}
	}
	
	/**
	 * Returns null for a negative index, such as no winner or no exit. A stored empty name is
	 * replaced by a description built from the player type.
	 */
	private String resolveName(String[] names, PlayerType[] types, final int id) {
		if (id < 0) return null;
		String name = names[id];
		if (CompatUtils.isNullOrEmpty(name))
			name = Player2.describe(resources, types[id], name);
		return name;
	}
	
	private void setTimeRow(final ViewGroup vg, final int rowId, final int labelId,
			final long value) {
		// A time of 0 means the event was not recorded, so null is passed in place of a formatted
		// date.
		String text = (value == 0L)?null:DateFormats.formatShortDateTime(this, value);
		PerformActivity.setRowValue(vg, rowId, labelId, text);
	}
	
	private void bindChart(ViewGroup infoPane) {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup vg, vg1 = (ViewGroup)infoPane.findViewById(R.id.chart_view);
		// player names only
		vg = (ViewGroup)vg1.findViewById(R.id.title);
		GameChartActivity.populateNames(inflater, resources, vg, resultInfo.playerNames);
		//scores (adapter)
		ListView cl = (ListView)vg1.findViewById(R.id.card_scores_view);
		cl.setAdapter(chartAdapter);
		// The same adapter is reused across page rebuilds, so it is told to refresh for its new
		// ListView.
		chartAdapter.notifyDataSetChanged();
		//total scores
		vg = (ViewGroup)vg1.findViewById(R.id.players_layout);
		vg1 = (ViewGroup)vg1.findViewById(R.id.transaction_totals_panel);
		GameChartActivity.populateScores(inflater, resources, vg, vg1, resultInfo.scoreCards);
	}

	private void bindButtons(ViewGroup vg) {
		for (int id: buttonIds) {
			View button = vg.findViewById(id);
			// The help button is wired only on FROYO or later and is otherwise made invisible,
			// keeping its layout space. The delete button is always wired. Long press is added to
			// both only when allowed and the result has a non-zero break time.
			if ((id != R.id.help_result_button) || (DeviceUtils.PLATFORM >= Build.VERSION_CODES.FROYO)) {
				button.setOnClickListener(buttonClickListener);
				boolean allowModify = StoreLinks.isAllowed(this) && (resultInfo.breakTime != 0L);
				if (allowModify) button.setOnLongClickListener(longClickListener);
			} else
				button.setVisibility(View.INVISIBLE);
		}
	}
	
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.delete_result_button:
				AlertDialog.Builder alert = new AlertDialog.Builder(ResultDetailsActivity.this);
				alert.setTitle(R.string.delete_result_title);
				alert.setMessage(R.string.delete_result_msg);
				alert.setPositiveButton(R.string.str_label_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent();
						    	// The position tells the caller which list entry to delete, and
						    	// LIST_MODIFIED true marks the list as changed.
						    	intent.putExtra("com.calnozo.fhp.LcsType", position);
					    		intent.putExtra("com.calnozo.fhp.action.LIST_MODIFIED", true);
								setResult(Activity.RESULT_OK, intent);
								ResultDetailsActivity.this.finish();
							}
						});
				alert.setNegativeButton(R.string.str_label_cancel, null);
				alert.show();
				break;
			case R.id.help_result_button:
				Intent intent = new Intent(ResultDetailsActivity.this, ItemHelpActivity.class);
				intent.putExtra(ItemHelpActivity.assetExtraKey, "perf").
					putExtra(ItemHelpActivity.divIdExtraKey, "resdtls");
				startActivity(intent);
				break;
			}
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("com.calnozo.fhp.LcsType", position);
			intent.putExtra("com.calnozo.fhp.action.LIST_MODIFIED", false);
			// Result code 1 differs from RESULT_OK (-1), and LIST_MODIFIED false tells the caller
			// the list itself was not changed.
			setResult(1, intent);
			ResultDetailsActivity.this.finish();
			return true;
		}
	};

	private RadioGroup.OnCheckedChangeListener tabChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Tab prev = currentTab;
			currentTab = Tab.fromButtonId(checkedId);
			// Re-checking the same tab does nothing. Otherwise the previous pane is hidden
			// (INVISIBLE, keeping its space) and the new one shown.
			if ((currentTab == prev)) return;
			if (prev != null) rootView.findViewById(prev.paneId).setVisibility(View.INVISIBLE);
			if (currentTab != null) rootView.findViewById(currentTab.paneId).setVisibility(View.VISIBLE);
		}
	};

	enum Tab {
		Details(R.id.result_details_tab, R.id.details_view),
		Chart(R.id.result_chart_tab, R.id.chart_view);
		
		int buttonId, paneId;
		
		private Tab(int buttonId, int paneId) {
			this.buttonId = buttonId;
			this.paneId = paneId;
		}

		/**
		 * Returns null for an id that belongs to no tab; the listener then only hides the previous
		 * pane.
		 */
		static Tab fromButtonId(int buttonId) {
			for (Tab ti: values())
				if (ti.buttonId == buttonId) return ti;
			return null;
		}
		
	}

}
