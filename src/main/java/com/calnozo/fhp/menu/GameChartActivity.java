/*
 * Shows the score chart of a game: a header row of column names, a list of rounds fed by
 * ScoreAdapter, and two summary rows. The summary rows hold each column's total and its difference
 * from the rounded average. When the intent carries PlayerInfo the page is an interlude: a timer,
 * the back or menu key, a touch or a list tap all lead to returnToPerform, which restarts
 * PerformActivity with the same PlayerInfo and finishes. In MUSIC mode the app's music player is
 * paused and resumed along with this activity.
 */
package com.calnozo.fhp.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.common.util.CompatUtils;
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
import com.calnozo.fhp.perform.PerformActivity;
import com.calnozo.fhp.perform.PlayerInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameChartActivity extends Activity {

	private boolean isTablet;
	Resources resources;
	private AppSettings config;
	
	private TimerTask autoExitTask;
	private Timer autoExitTimer;
	/**
	 * Non-null only when the intent carried PlayerInfo; it switches on every path back to
	 * PerformActivity.
	 */
	private PlayerInfo performParams;
	private String[] playerNames;
	/**
	 * Each element is a RoundSummary, one per round; populateScores casts them.
	 */
	private Object[] scoreChart;
	private ScoreAdapter chartAdapter;
	private MusicPlayer musicPlayer;
	
	/**
	 * View ids of the score columns in order, shared by the header and summary rows; names and
	 * categories are indexed into it, so at most three columns fit.
	 */
	static final int[] columnIds = { R.id.scrLabelView, R.id.scrNsView, R.id.scrEwView };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resources = this.getResources();
		isTablet = StoreLinks.isLargeScreen(resources);
		
		Intent intent = this.getIntent();
		
		performParams = PlayerInfo.fromIntent(intent);
		
		// Names come from PlayerInfo when present, otherwise from a plain string-array extra.
		playerNames = (performParams != null) ? performParams.playerNames : intent.getStringArrayExtra("com.calnozo.fhp.PlayerNames");
		scoreChart = (Object[])intent.getSerializableExtra("com.calnozo.fhp.ScoreChart");
		chartAdapter = new ScoreAdapter(this, scoreChart);
		
		FhpApp app = (FhpApp)this.getApplication();
		config = app.config;
		// The music is paused and resumed here only in MUSIC mode.
		musicPlayer = config.getMusicMode() == AppSettings.MapType.MUSIC ? app.musicPlayer : null;
		
		if (config.portraitSetting.isEnabled()) {
			DeviceUtils.setSensorOrientation(this, isTablet);
		}
		
		this.buildLayout();
		
		if (performParams != null ) {
			// TimerTask.run executes on the Timer's own background thread, not the UI thread.
			autoExitTask = new TimerTask() {
				public final void run() {
					returnToPerform();
				}
			};
			
			// The delay is the pause factor × 5000 ms; a factor of 1.0 gives 5000 ms, and 0.5 gives
			// 2500 ms.
			autoExitTimer = new Timer();
			autoExitTimer.schedule( autoExitTask, Math.round(config.getPauseFactor() * 5000.0F) );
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
		if (musicPlayer != null) {
			musicPlayer.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (musicPlayer != null) {
			musicPlayer.resume();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
        
        boolean tablet = StoreLinks.checkConfig(resources, newConfig);
        if (tablet != isTablet) {
        	isTablet = tablet;
        	buildLayout();
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// With PlayerInfo, back and menu both return to the game instead of the default handling;
		// otherwise keys behave normally.
		if (performParams != null && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
			returnToPerform();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Every ACTION_DOWN is consumed, even without PlayerInfo, so touches on the page itself
		// never reach the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if ( performParams != null ) {
				this.returnToPerform();
			}
			
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling here keeps a pending timer from launching PerformActivity after this activity
		// is gone.
		this.cancelAutoExit();
		super.onDestroy();
	}
	
	private void buildLayout() {
		ViewGroup rootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.score_chart_page, null);
		ThemeDrawables.applyBackground(this, resources, rootView, config);
		ViewGroup contentView = (ViewGroup)rootView.findViewById(R.id.pgContentFrame);
		
		final int borderWidth = (int)resources.getDimension(R.dimen.border_width);
				
		GradientDrawable bkgrDrawable = (GradientDrawable)GraphicsUtils.getDrawableCompat(resources, R.drawable.notab_frm_bkgr);
		int frmBkgrColor = GraphicsUtils.darkenColor(config.getBackgroundColor(), 0.75f);
		bkgrDrawable.setStroke(borderWidth, frmBkgrColor);
		
		// Setting a background drawable can replace the view's padding with the drawable's own, so
		// the padding is saved first and restored after.
		int[] padding = GraphicsUtils.getViewPadding(contentView);
		GraphicsUtils.setViewBackground(contentView, bkgrDrawable);
		GraphicsUtils.setViewPadding(contentView, padding);
		
		LayoutInflater layoutInf = this.getLayoutInflater();
		
		ViewGroup header = (ViewGroup)contentView.findViewById(R.id.title);
		populateNames(layoutInf, resources, header, playerNames);
		
		ListView histList = (ListView)contentView.findViewById(R.id.historyList);
        histList.setAdapter(chartAdapter);
        chartAdapter.notifyDataSetChanged();
        
        // Row taps return to the game only when there is a game to return to.
        if ( performParams != null ) {
        	histList.setOnItemClickListener(itemClickListener);
        }
        
        ViewGroup contRow = (ViewGroup)contentView.findViewById(R.id.histContRow);
        ViewGroup summaryRow = (ViewGroup)contentView.findViewById(R.id.histSumRow);
        
        populateScores(layoutInf, resources, contRow, summaryRow, scoreChart);
        
        this.setContentView(rootView);
	}
	
	/**
	 * Fills one header row with a Round label, a role caption and one name per player in columnIds
	 * order. players must hold at most three names, and only the first name falls back to the
	 * default player name when null or empty.
	 */
	public static void populateNames(LayoutInflater layoutInf, Resources resources, ViewGroup header, String[] players) {		
		final ViewGroup headerRow = (ViewGroup)layoutInf.inflate(R.layout.sumchart_row, header, false);
        
        final int nameColor = CompatUtils.getColorCompat(resources, R.color.game_field);
        
        final TextView roundView = (TextView)headerRow.findViewById(R.id.scrRoundView);
        roundView.setText(R.string.app_labelRound);
        roundView.setGravity(Gravity.CENTER);
        roundView.setTextColor(nameColor);
        
        final TextView roleView = (TextView)headerRow.findViewById(R.id.captionView);
        roleView.setText(R.string.game_role);
        roleView.setTextColor(nameColor);
        
        final int numPlayers = players.length;
        
        final float minScale = CompatUtils.getFloatValue(resources, R.dimen.name_min_text_scale);
        // The horizontal text scale is the minimum scale squared, e.g. 0.9 gives 0.81, so names
        // are squeezed before they wrap to two lines and get ellipsized.
        float playerWidthScale = minScale * minScale;
        
        for (int pnum = 0;  pnum < numPlayers;  ++pnum) {
        	TextView nameView = (TextView)headerRow.findViewById(columnIds[pnum]);
        	
        	String name = players[pnum];
        	
        	if (pnum == 0 && CompatUtils.isNullOrEmpty(name)) {
        		name = resources.getString( R.string.default_player_name );
        	}
        	
        	nameView.setText( name );
        	nameView.setTextScaleX( playerWidthScale );
        	nameView.setTextColor(nameColor);
        	
			nameView.setMaxLines(2);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
        }
        
        header.addView(headerRow);
	}
	
	@SuppressLint("RtlHardcoded") 
	public static void populateScores(LayoutInflater layoutInf, Resources resources, ViewGroup contRow, ViewGroup summaryRow,
			Object[] scoreChart) {
				
		int numRounds = scoreChart.length;
		
		ViewGroup[] scoreRows = {
				 (ViewGroup)layoutInf.inflate(R.layout.sumchart_row, contRow, false),
				 (ViewGroup)layoutInf.inflate(R.layout.sumchart_row, summaryRow, false)
		};
		
		// Row 0 holds the raw totals, row 1 each total minus the rounded average.
		final int[][] totals = new int[2][GameConstants.ITEM_COUNT];
		final ArrayList<Integer> maxPlayers = new ArrayList<Integer>(GameConstants.ITEM_COUNT);
		int playerSum;
		// Starting at MIN_VALUE makes the first category always set the maximum; a later equal
		// total is added as a tie, and a higher one clears the list first.
		int maxPoints = Integer.MIN_VALUE;
		int totalSum = 0;
		
        for (int catNum = 0;  catNum < GameConstants.ITEM_COUNT;  ++catNum) {
        	playerSum = 0;
        	
        	for (int roundNum = 0;  roundNum < numRounds;  ++roundNum) {
        		RoundSummary summary = (RoundSummary)scoreChart[roundNum];
        		playerSum += summary.points[catNum];
        	}
        	
        	totals[0][catNum] = playerSum;
        	
        	if (playerSum >= maxPoints) {
        		if (playerSum > maxPoints) {
        			maxPlayers.clear();
        			maxPoints = playerSum;
        		}
        		
        		maxPlayers.add(catNum);
        	}
        	
        	totalSum += playerSum;
        }
        
        final int midPoint = GameConstants.ITEM_COUNT >> 1;
        // Adding half the count before dividing rounds the average half up for non-negative sums.
        // For example, two categories totalling 7 and 4 give (11 + 1) / 2 = 6, so the rows show +1
        // and -2.
        final int average = (totalSum + midPoint)  / GameConstants.ITEM_COUNT;
        
        for (int catNum = 0;  catNum < GameConstants.ITEM_COUNT;  ++catNum) {
        	totals[1][catNum] = totals[0][catNum] - average;
        }
        
        final int textColor = CompatUtils.getColorCompat(resources, R.color.game_field);
        final int scoreColor = CompatUtils.getColorCompat(resources, R.color.score_highlight);
        
        for (int totalPass = 0;  totalPass < 2;  ++totalPass) {
        	ViewGroup scoreRow = scoreRows[totalPass];
			
			TextView roundView = (TextView)scoreRow.findViewById(R.id.scrRoundView);
			roundView.setText("");
        	
			TextView roleView = (TextView)scoreRow.findViewById(R.id.captionView);
			roleView.setGravity(Gravity.LEFT);
			roleView.setText((totalPass == 0) ? R.string.game_total : R.string.game_vs_avg);
			roleView.setTextColor(textColor);
			
			int playerTtl;
			TextView totalView;
			String totalStr;
			
			for (int catNum = 0;  catNum < GameConstants.ITEM_COUNT;  ++catNum) {
				totalView = (TextView)scoreRow.findViewById(columnIds[catNum]);
				
				playerTtl = totals[totalPass][catNum];
				totalStr = String.valueOf(playerTtl);
				
				// Only the vs-average row gets a plus sign for positive values; negatives already
				// carry a minus and zero stays 0.
				if (totalPass > 0 && playerTtl > 0) {
					totalStr = '+' + totalStr;
				}
				
				totalView.setText(totalStr);
				
				// With no rounds every total is 0, so all columns tie and all are highlighted.
				if ( maxPlayers.contains(catNum) ) {
					totalView.setTextColor(scoreColor);
					totalView.setTypeface(Typeface.DEFAULT_BOLD);
				}
				else {
					// The rows are freshly inflated, so this branch need not reset the typeface.
					totalView.setTextColor(textColor);
				}
			}
        }
        
        contRow.addView(scoreRows[0]);
        summaryRow.addView(scoreRows[1]);
	}
	
	/**
	 * Any row tap ends the chart and goes back to the game.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	 returnToPerform();
        }
    };
    
	/**
	 * Nulling the task makes repeated calls no-ops; the timer is cancelled only while its task is
	 * still set.
	 */
	private void cancelAutoExit() {
		if (autoExitTask != null) {
			autoExitTask.cancel();
			autoExitTimer.cancel();
			autoExitTask = null;
		}
	}
	
	/**
	 * Reached from the timer thread and from the key, touch and click handlers. Cancelling first
	 * keeps the timer from firing a second launch after a manual exit; without PlayerInfo this
	 * only finishes.
	 */
	final void returnToPerform() {
		this.cancelAutoExit();
		
		if (performParams != null) {
			Intent intent = new Intent(getApplicationContext(), PerformActivity.class);
			performParams.attachTo(intent);
        	startActivity(intent);
		}
		
		this.finish();
	}
}
