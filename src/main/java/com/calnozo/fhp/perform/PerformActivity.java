/*
 * Shows the player's performance record in three tabs: a running summary of finished games, a
 * top-five score table for each player type, and an achievement list. When a game's result arrives
 * in the launching intent, onCreate adds it to the summary, ranks it into that player type's
 * table, saves both, and picks the tab to open; a one-shot pre-draw listener then plays a sound
 * and, for a new best, starts fireworks. setupViews builds all three panes at once, and the
 * RadioGroup listener only swaps which page is visible and calls updateBottomButtons, which
 * reassigns the ids of the bottom buttons that bottomButtonListener dispatches on. The fields
 * playerIndex, scoreList, lastRank and shownPlayerIndex are shared by the score pane, the removal
 * and unlock paths and the online leaderboard dialog. Child screens and Play Games flows report
 * back through onActivityResult, and onDestroy stores the chosen player type and tab when they
 * differ from the values read at start.
 */
package com.calnozo.fhp.perform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DateFormats;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.GameRequests;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.PlayGamesHelper;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.info.ItemHelpActivity;

import java.util.ListIterator;
import java.util.Arrays;
import java.util.Locale;

/**
 * View that displays various performance numbers (high scores, achievements, ...)
 */
public class PerformActivity extends Activity {

    Resources resources;	// get texts from here
    ViewGroup rootView;

	AppSettings settings;
    private FhpApp app;

    /**
     * Compared with the fresh result in onConfigurationChanged, so views are rebuilt only when the
     * large-screen answer flips.
     */
    boolean isLargeScreen;		// Indicates a large screen device
    int requestedOrientation;
    private Locale locale;

	/**
	 * Read once from performListSetting in onCreate; onDestroy writes the current tab's ordinal
	 * back only when it differs from this value.
	 */
	private int defaultModeOrdinal;		// general user setting, specific to this activity
	/**
	 * Null until the RadioGroup listener applies the first checked tab; setupViews also resets it
	 * to null so the listener never takes its early return on a rebuild.
	 */
	ViewMode currentMode = null;		// contents of active tab
    private MusicPlayer musicPlayer;

    /**
     * Non-null only when the Play Games setting is on and services are available;
     * updateBottomButtons, the games button and the Play Games branch of onActivityResult all
     * depend on this.
     */
    PerformGamesController resultDialogs = null;

    GameSummary statsTracker;
    AchievementManager achievements;

    PlayerInfo lastResult = null;		// If this activity was invoked after a game
    /**
     * Rank of the last game in its table: 0 to 4 when it entered the top five, -1 when it scored
     * but ranked too low, -2 when it had no positive score, and the initial -3 when the screen was
     * not opened after a game.
     */
    int lastRank = -3;
    /**
     * The player type index read from performPlayerSetting at start; onDestroy saves playerIndex
     * only when it no longer matches.
     */
    private int savedPlayerIndex;

    /**
     * Table of the selected player type; null after onNothingSelected, which setupScores treats as
     * an empty table.
     */
    ScoreTable scoreList =  null;
    int playerIndex;					// index of selected player type
	private ScoreAdapter scoresAdapter;
    private PlayerTypeAdapter playerAdapter;
	AchievementAdapter achievAdapter;

	PCBoardView boardView = null;

	/**
	 * Besides blocking Back, onScoreSubmitted and onAchievementsSubmitted hide it again when an
	 * online submission finishes.
	 */
	ProgressBar progressBar;			// To block Back button when saving scores online

	/**
	 * Cached values array indexed by the tab ordinal that is persisted in performListSetting.
	 */
	private static final ViewMode[] MODES = ViewMode.values();
	public static final int MODE_COUNT = MODES.length;

    /**
     * Started only for a rank-0 result; onDestroy interrupts it.
     */
    FireworksThread animThread = null;

	///////////////////////////////////////////////////////////////////////////
    int shownPlayerIndex = -1;		// Player type index of the last game
	Spinner playerSpinner;

	/**
	 * Lets a tap anywhere on the player-type row open the dropdown, but only while the spinner is
	 * enabled; onScoreSubmitted re-enables it.
	 */
	private final View.OnClickListener spinnerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (playerSpinner != null && playerSpinner.isEnabled())
				playerSpinner.performClick();
		}
	};

	private final OnItemSelectedListener playerSelectListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> av, View row, int pos, long id) {
			// setSelectedPlayer ignores a position equal to playerIndex, so reselecting the
			// current type does not reload the table.
			setSelectedPlayer(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
			// -1 clears scoreList, leaving the score pane showing its empty view.
			setSelectedPlayer(-1);
		}

	};

	private final OnItemClickListener scoreClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long rowId) {
			// Row positions equal indexes into scoreList, which the later removal and unlock paths
			// rely on.
			PlayerInfo entry = (PlayerInfo) adapterView.getAdapter().getItem(pos);

			final Intent intent = new Intent(PerformActivity.this, ResultDetailsActivity.class);
			entry.attachTo(intent);
			// The row position travels with the request so onActivityResult (request 100) can find
			// the same entry when the details screen returns.
			intent.putExtra("com.calnozo.fhp.LcsType", pos);

			startActivityForResult(intent, 100);
		}
	};

	/**
	 * Long-press asks for confirmation before deleting a score; the rank is the row position and
	 * is passed straight to removeScore.
	 */
	private final OnItemLongClickListener scoreLongClickListener = new OnItemLongClickListener() {

		@SuppressLint("InlinedApi")
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int rank, long id) {
            final PerformActivity activity = PerformActivity.this;
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
	        dialog.setTitle(R.string.dlg_msg_bad_scores);
	        PlayerInfo p = activity.scoreList.getEntry(rank);
	        String dateText = DateFormats.formatShortDate(activity, p.endTime);
	        CharSequence desc = ScoreAdapter.describePlayers(activity.resources, p);
	        // The message shows the rank one-based, so row 0 appears as place 1, together with the
	        // entry's end date and its player description.
	        dialog.setMessage(Html.fromHtml(activity.resources.getString(R.string.dlg_msg_confirm_score_removal, rank + 1, dateText, desc)));
	        dialog.setPositiveButton(R.string.label_yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.removeScore(rank);
				}
	        });
	        dialog.setNegativeButton(R.string.label_cancel, null);
	        dialog.show();
			return true;
		}
	};

	/**
	 * Dispatches on the view id, which updateBottomButtons reassigns at runtime, so the same
	 * ImageView can act as the games, clear or help button depending on the tab.
	 */
	private final View.OnClickListener bottomButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerInfo best = null;

            switch (view.getId()) {
                case R.id.btnGbl: {
                    PerformActivity activity = PerformActivity.this;
                    if (activity.resultDialogs != null) {
                        // The games button stays disabled while the dialog flow runs;
                        // onAchievementsSubmitted turns it back on through
                        // setGamesButtonEnabled(true).
                        activity.setGamesButtonEnabled(false);
                        if (activity.currentMode == ViewMode.Scores) {
                            PlayerInfo last = null;
                            // The last game is offered separately only when its table is the one
                            // shown, it still has a positive score, and it is not rank 0, where it
                            // would be the same entry as best; breakTime must also be 0, meaning
                            // it has not been marked as submitted.
                            if (activity.lastRank != 0 && activity.lastRank != -2
                                    && activity.shownPlayerIndex == activity.playerIndex
                                    && activity.lastResult != null && activity.lastResult.breakTime == 0) {
                                last = activity.lastResult;
                            }
                            // A negative playerIndex means no table is loaded, so there is no best
                            // entry to offer.
                            if (activity.playerIndex >= 0)
                                best = activity.scoreList.getEntry(0);

                            // Leaderboards dialog
                            PerformGamesController controller = activity.resultDialogs;
                            int index = activity.playerIndex;
                            // Any dialog still open is dismissed first so the controller holds at
                            // most one dialog.
                            if (controller.dialog != null)
                                controller.dialog.dismiss();
                            controller.dialog = new Dialog(controller.activity);
                            controller.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            controller.dialog.setContentView(R.layout.dlg_leaderboards);
                            controller.styleDialog(controller.dialog);

                            TextView bestButton = (TextView) controller.dialog.findViewById(R.id.btnDlgSubmitBest);
                            // breakTime is set to the submission time by onScoreSubmitted and
                            // cleared to 0 by the unlock result in onActivityResult, so only
                            // unsubmitted entries get a submit button.
                            if (best != null && best.breakTime == 0) {
                                // The controller's button listener receives the player type index
                                // and the entry to submit through this tag array.
                                bestButton.setTag(new Object[] {index, best});
                                bestButton.setOnClickListener(controller.buttonListener);
                            } else {
                                bestButton.setVisibility(View.GONE);
                            }

                            TextView lastButton = (TextView) controller.dialog.findViewById(R.id.btnDlgSubmitLast);
                            if (last != null && last.breakTime == 0) {
                                lastButton.setTag(new Object[] {index, last});
                                lastButton.setOnClickListener(controller.buttonListener);
                            } else {
                                lastButton.setVisibility(View.GONE);
                            }

                            TextView resetButton = (TextView) controller.dialog.findViewById(R.id.btnDlgReset);
                            resetButton.setTag(index);
                            resetButton.setOnClickListener(controller.buttonListener);

                            TextView showButton = (TextView) controller.dialog.findViewById(R.id.btnDlgShow);
                            showButton.setTag(index);
                            showButton.setOnClickListener(controller.buttonListener);

                            controller.dialog.findViewById(R.id.btnDlgShowAll).setOnClickListener(controller.buttonListener);
                            controller.dialog.setOnCancelListener(controller.cancelListener);
                            controller.dialog.show();
                            // Returning here keeps the Scores tab from falling through to the
                            // achievements dialog below.
                            return;
                        }

                        // Achievements dialog
                        PerformGamesController controller = activity.resultDialogs;
                        AchievementManager store = activity.achievements;
                        if (controller.dialog != null)
                            controller.dialog.dismiss();
                        controller.dialog = new Dialog(controller.activity);
                        controller.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        controller.dialog.setContentView(R.layout.dlg_achievements);
                        controller.styleDialog(controller.dialog);

                        TextView submitButton = (TextView) controller.dialog.findViewById(R.id.btnDlgSubmit);
                        // Submit appears only when unlocked achievements are still waiting to be
                        // sent.
                        if (store.hasPendingUnlocks()) {
                            submitButton.setTag(store);
                            submitButton.setOnClickListener(controller.buttonListener);
                        } else {
                            submitButton.setVisibility(View.GONE);
                        }

                        TextView resetButton = (TextView) controller.dialog.findViewById(R.id.btnDlgReset);
                        // Reset is made visible only when store links are allowed and some
                        // achievement has progress; otherwise it keeps the visibility set in the
                        // layout.
                        if (StoreLinks.isAllowed(controller.activity) && store.hasProgress()) {
                            resetButton.setVisibility(View.VISIBLE);
                            resetButton.setOnClickListener(controller.buttonListener);
                        }

                        TextView showButton = (TextView) controller.dialog.findViewById(R.id.btnDlgShow);
                        // A tag of -1 stands in place of a player type index for this dialog's
                        // show button.
                        showButton.setTag(-1);
                        showButton.setOnClickListener(controller.buttonListener);

                        controller.dialog.setOnCancelListener(controller.cancelListener);
                        controller.dialog.show();
                    }
                    break;
                }

                case R.id.btnClear: {
                    final PerformActivity activity = PerformActivity.this;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    dlg.setTitle(R.string.dlg_msg_clear_summary);
                    dlg.setMessage(R.string.dlg_msg_confirm_clear);
                    dlg.setPositiveButton(R.string.label_yes, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            GameSummary st = activity.statsTracker;
                            // Every counter goes back to zero, so setupSummary will show the
                            // empty-summary view once totalStreak is 0.
                            st.totalStreak = 0;
                            st.streakWins = 0;
                            st.streakLosses = 0;
                            Arrays.fill(st.lastScores, 0);
                            Arrays.fill(st.scoreCounts, 0);
                            st.drawTurns = 0;
                            // Sentinels for the deal-count extremes: with min at 32767 and max at
                            // -32768, the next game's count, say 14, is smaller than the first and
                            // larger than the second, so updateSummary stores it and its end time
                            // as both.
                            st.minValue = 32767;
                            st.maxValue = -32768;
                            st.timeMin = 0;
                            st.timeMax = 0;
                            // The pane and buttons are refreshed only when the cleared summary was
                            // saved, so the screen never shows a reset that was not stored.
                            if (st.save(activity)) {
                                activity.setupSummary((ViewGroup) activity.rootView.findViewById(R.id.pnlPages));
                                activity.updateBottomButtons();
                            }
                        }
                    });
                    dlg.setNegativeButton(R.string.label_cancel, null);
                    dlg.show();
                    break;
                }

                case R.id.btnHelp: {
                    PerformActivity activity = PerformActivity.this;
                    // Help opens the "perf" asset at the section keys of the current tab.
                    if (activity.currentMode != null) {
                        Intent intent = new Intent(activity, ItemHelpActivity.class);
                        intent.putExtra(ItemHelpActivity.assetExtraKey, "perf")
                                .putExtra(ItemHelpActivity.divIdExtraKey, activity.currentMode.helpKeys);
                        activity.startActivity(intent);
                    }
                    break;
                }
            }
        }

    };

	/**
	 * Each tab ties its radio button id, its page panel id and its help section keys together; the
	 * ordinal is what performListSetting stores and what indexes MODES.
	 */
	enum ViewMode {
		Summary(R.id.btnPrfSumm, R.id.pnlSummary, "summary"),
		Scores(R.id.btnPrfScores, R.id.pnlScores, "scores"),
		Achiev(R.id.btnPrfAchievements, R.id.pnlAchievements, "achvs");

		String[] helpKeys;
        int titleResId;
        int pageResId;

		ViewMode(int titleResId, int pageResId, String... helpKeys) {
			this.titleResId = titleResId;
			this.pageResId = pageResId;
			this.helpKeys = helpKeys;
		}

        /**
         * Maps a checked radio button id back to its tab; any other id gives null.
         */
        static ViewMode fromTitleResId(int resID) {
            for (ViewMode mode : values()) {
                if (mode.titleResId == resID)
                    return mode;
            }
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////

    /** Called when the activity starts the first time. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads settings and stored data, folds an incoming game result into the summary and score
        // table, chooses the opening tab, builds the views, and arms the celebration effects for a
        // ranked or unscored result.
        super.onCreate(savedInstanceState);

        this.resources = getResources();
        isLargeScreen = StoreLinks.isLargeScreen(resources);
        locale = resources.getConfiguration().locale;

        this.app = (FhpApp) getApplication();
        this.settings = this.app.config;
        this.achievements = this.app.achievements;

        // Only the MUSIC map type (music in the menus) has a music player; the lifecycle methods skip a null player.
        this.musicPlayer = settings.getMusicMode() == AppSettings.MapType.MUSIC ? this.app.musicPlayer : null;

		// With portrait handling enabled the orientation is fixed from the sensor; the value is
		// kept so later code knows what was requested.
		if (this.settings.portraitSetting.isEnabled()) {
            requestedOrientation = DeviceUtils.getSensorOrientation(isLargeScreen);
			setRequestedOrientation(requestedOrientation);
		} else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////// Read data

        statsTracker = GameSummary.load(this);
        playerAdapter = new PlayerTypeAdapter(this);
        lastResult = PlayerInfo.fromIntent(getIntent());

        defaultModeOrdinal = this.settings.performListSetting.getIntValue();
        savedPlayerIndex =  this.settings.performPlayerSetting.getIntValue();
        // After a game this follows the strongest computer opponent's skill, otherwise the saved
        // selection; no match gives -1, which falls back to the first type.
        playerIndex =  computePlayerIndex(lastResult, savedPlayerIndex, playerAdapter);
        if (playerIndex < 0)
            playerIndex = 0;		// Show first player type

        // Score tables are stored per player type and looked up by that type's skill value.
        scoreList = ScoreTable.load(this, playerAdapter.getSkillValue(playerIndex));
        int activeModeOrdinal = defaultModeOrdinal;
        if (lastResult != null) {	// If starting this activity from a game
            // updateSummary saves the summary itself, and it is saved once more just after.
            updateSummary(statsTracker, lastResult);
            statsTracker.save(this);
			shownPlayerIndex = playerIndex;
            // The rank is also stored on the result's order field; e.g. a result inserted at index
            // 2 carries order 2.
            lastRank = insertEntry(scoreList, lastResult);
            lastResult.order = lastRank;
            // After a game the Summary tab opens by default; it switches to Scores only when the
            // game entered the top five and the updated table was saved.
            activeModeOrdinal = ViewMode.Summary.ordinal();

            if (lastRank >= 0 && scoreList.save(this))
                activeModeOrdinal = ViewMode.Scores.ordinal();
        }

        // The adapter highlights the row at lastRank; with -3, -2 or -1 no row is highlighted.
        scoresAdapter = new ScoreAdapter(this, scoreList, lastRank);
        achievAdapter = new AchievementAdapter(this, locale, achievements);

        if (settings.playGamesSetting.isEnabled() && PlayGamesHelper.isPlayServicesAvailable(this))
            resultDialogs = new PerformGamesController(app, this);

        ////////////////////////////////////////////////////////////////////////////////////////////////////////// Initialize UI
        setupViews(activeModeOrdinal);

        if (lastResult != null) {
            if (lastRank == 0) {
                // A full-screen board overlays the layout only for a new best score; the fireworks
                // thread draws on it later.
                boardView = new PCBoardView(this);
                rootView.addView(boardView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            }
            // Effects run for a ranked game or one with no score; a scored game that missed the
            // top five (-1) gets neither sound nor fireworks.
            if (lastRank >= 0 || lastRank == -2)
                rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean onLargeDevice = StoreLinks.checkConfig(resources, newConfig);

        // Views are rebuilt only when the large-screen result flips. The current tab is kept, with
        // performListSetting as the fallback when no tab is active.
        if (onLargeDevice != this.isLargeScreen) {
            isLargeScreen = onLargeDevice;
            int activeModeOrdinal = (currentMode == null) ?
                    settings.performListSetting.getIntValue() : currentMode.ordinal();
            setupViews(activeModeOrdinal);
        }
	}

    @Override
	public void onStart() {
	    super.onStart();
        // Closes the loading dialog that may still be showing when this screen starts.
        LoadingDialogHelper.dismiss();
    }

    @Override
	protected void onPause() {
	    super.onPause();
        // Music only exists in the MUSIC mode; otherwise the player stays null and pause and
        // resume are skipped.
        if (musicPlayer != null)
            musicPlayer.pause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
        if (musicPlayer != null)
            musicPlayer.resume();
	}

	@Override
	protected void onDestroy() {
		// Stops the fireworks thread so it does not outlive the screen.
		if (this.animThread != null)
			this.animThread.interrupt();

		// With Play Games active, the helper signs out and its sync thread is interrupted and
		// dropped.
		if (resultDialogs != null) {
            PlayGamesHelper helper = resultDialogs.gamesHelper;
            if (helper.signInClient != null)
                helper.signInClient.signOut().addOnCompleteListener(new PlayGamesHelper.SignOutListener(helper));
            if (helper.syncThread != null) {
                helper.syncThread.interrupt();
                helper.syncThread = null;
            }
        }

        // The settings are written at most once, and only when the player type or tab changed
        // during this visit.
        boolean settingsChanged = false;

	    if (playerIndex != savedPlayerIndex) {
            settings.performPlayerSetting.setValue(playerIndex);
            settingsChanged = true;
        }
		int modeIndex = currentMode.ordinal();
	    if (modeIndex != defaultModeOrdinal) {
            settings.performListSetting.setValue(modeIndex);
            settingsChanged = true;
        }
	    if (settingsChanged)
            settings.save(this, false);

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed while an online submission shows the progress bar; a toast asks
			// the user to wait.
			if (!isFinishing() && progressBar.getVisibility() == View.VISIBLE) {
				CustomToast.makeToast(this, R.string.msg_wait, Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    // Called just before first drawing when we know the actual view dimensions !!
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        // The listener is never removed, so this flag keeps the sound and fireworks to the first
        // draw, when view sizes are known.
        private boolean firstDraw = true;

        public boolean onPreDraw() {
            if (firstDraw) {
                firstDraw = false;

                int soundId;
                if (lastRank == 0) {
                    soundId = R.raw.gen_gratulation;
                    if (boardView != null) {
                        // The orientation is set again from the sensor before the fireworks start
                        // drawing on the board.
                        DeviceUtils.setSensorOrientation(PerformActivity.this, isLargeScreen);
                        animThread = new FireworksThread(PerformActivity.this, boardView);
                        animThread.start();
                    }
                } else {
                    // A ranked game plays one sound; any negative rank that reaches here, which is
                    // only -2, plays the other.
                    soundId = (lastRank >= 0) ? R.raw.gen_pros_ski : R.raw.gen_lag_ski;
                }
                // Sounds play only when the hints setting is enabled.
                if (settings.hintsSetting.isEnabled()) {
                    com.calnozo.fhp.games.SoundPlayer.create(PerformActivity.this, 1,
                            settings.getSoundVolume(), null).play(new int[] {soundId});
                }
            }
            // Returning true lets every draw pass go ahead.
            return true;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////// Initialization routines

    private void setupViews(int activeModeIndex) {
        // Builds a new view tree on each call, so a configuration change replaces all three panes
        // and every later findViewById looks inside this tree.
        rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.screen_performance, null);

        ThemeDrawables.applyBackground(this, resources, rootView, settings);

        // ------------------------------------------------------------------------------- Player score pane
        ViewGroup panel = (ViewGroup) rootView.findViewById(R.id.pnlPages);

        // Tab borders and the pane stroke use the background colour darkened by a factor of 0.75.
        final int bkColor = GraphicsUtils.darkenColor(settings.getBackgroundColor(), 0.75f);
        int strokeWidth = (int) resources.getDimension(R.dimen.stroke_width);

        GradientDrawable drawable = (GradientDrawable) GraphicsUtils.getDrawableCompat(resources, R.drawable.tab_pane_bkgr);
        drawable.setStroke(strokeWidth, bkColor);
        // Setting a drawable background can replace a view's padding, so the padding is read first
        // and put back afterwards.
        int[] padding = GraphicsUtils.getViewPadding(panel);
        GraphicsUtils.setViewBackground(panel, drawable);
        GraphicsUtils.setViewPadding(panel, padding);

        // ------------------------------------------------------------------------------------ Summary panel
        setupSummary(panel);

        // ----------------------------------------------------------------------------------------------------- Scores panel
        setupPlayerPicker(panel);

        // ----------------------------------------------------------------------------------------- Achievements panel
        setupAchievements(panel);

        ////////////////////////////////////////////////////////////////////////// Tab buttons
        updateBottomButtons();

        RadioGroup buttons = (RadioGroup) rootView.findViewById(R.id.pnlBottomButtons);
        buttons.setOnCheckedChangeListener(modeChangeListener);

		for (ViewMode mode : MODES) {
            RadioButton button = (RadioButton) buttons.findViewById(mode.titleResId);

            GraphicsUtils.setCheckableBackground(resources, button, R.drawable.tab_bkgr_act,
                    R.drawable.tab_bkgr_inact, bkColor);
		}

        // Looked up before setContentView so onKeyDown and the submit callbacks always see the
        // current tree's progress bar.
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbar);

        setContentView(rootView);

        ViewMode activeMode = MODES[activeModeIndex];
        // On a rebuild the old tab equals the new one; clearing it stops the listener's early
        // return so the page is actually shown.
        currentMode = null;	// Ensure a UI update
        buttons.check(activeMode.titleResId);
	}

    // Callback for toggle button group
    private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unknown id gives null, which hides the old page and shows none.
			ViewMode newMode = ViewMode.fromTitleResId(checkedId);
			// Same tab again: nothing to change.
			if (newMode == currentMode)		// Called during activity initialization
				return;

            // Hide irrelevant panes
            if (currentMode != null)
                rootView.findViewById(currentMode.pageResId).setVisibility(View.INVISIBLE);	// keep size constant !!

            // Pages are only hidden and shown here; their contents were filled once by setupViews.
            currentMode = newMode;
            if (currentMode != null) {
                rootView.findViewById(currentMode.pageResId).setVisibility(View.VISIBLE);
            }
            // The bottom buttons depend on the tab, so they are reassigned on every switch.
            updateBottomButtons();
        }
    };

	/////////////////////////////////////////////////////////////////////////////////////// Summary panel

	final void setupSummary(ViewGroup panel) {
        // Fills the summary rows from statsTracker, or shows the empty view when no game has been
        // counted; it also grants the Genius achievement when the first player's total leads the
        // average by 5000 or more.
        ViewGroup statsGroup = (ViewGroup) panel.findViewById(R.id.pnlSummary);
        View emptySummary = statsGroup.getChildAt(0);
		ViewGroup lnrSummary = (ViewGroup) statsGroup.getChildAt(1);
		int count = statsTracker.totalStreak;
		// Returning here also keeps the ratio rows below from dividing by a zero game count.
		if (count <= 0) {
			emptySummary.setVisibility(View.VISIBLE);
			lnrSummary.setVisibility(View.INVISIBLE);
			return;
		}
		emptySummary.setVisibility(View.INVISIBLE);
		lnrSummary.setVisibility(View.VISIBLE);

        setRowInt(lnrSummary, R.id.pnlStreak, R.string.prf_streak, count);
        setRowInt(lnrSummary, R.id.pnlStreakPlus, R.string.prf_streak_plus, statsTracker.streakWins);
        setRowInt(lnrSummary, R.id.pnlStreakMinus, R.string.prf_streak_minus, statsTracker.streakLosses);

		int[] scoreCounts = statsTracker.scoreCounts;
        int[] lastScores = statsTracker.lastScores;

        // Index 0 of both arrays is taken as the user's own slot: n is the last game's score and
        // total the running sum of that slot.
        int n = lastScores[0];
		int total = scoreCounts[0];

        setRowSigned(lnrSummary, R.id.pnlLastScore, R.string.prf_diff, n, false);
        setRowRatio(lnrSummary, R.id.pnlAvgScore, R.string.prf_avg_score, total, count, false);
        ViewGroup diffPanel;
        // The difference between the user's last score and the average of that game's scores; if
        // average returned 30 and n were 45, the row would show +15.
        diffPanel = setRowSigned(lnrSummary, R.id.pnlLastPtsDiff, R.string.prf_pts_diff,
                n - GameConstants.average(lastScores), true);
        // Right after a game, this row's texts are tinted with the accent colour.
        if (shownPlayerIndex >= 0) {
            int pos = diffPanel.getChildCount(), color = CompatUtils.getColorCompat(resources, R.color.accent);
            while (--pos >= 0) {
                ((TextView) diffPanel.getChildAt(pos)).setTextColor(color);
            }
        }

		// The same comparison over running totals: the user's total minus the average of all
		// slots' totals.
		final int ptsDiff = total - GameConstants.average(scoreCounts);

        // advance returns true only when the achievement record changed, and only then is it saved
        // and the list refreshed.
        if (ptsDiff >= 5000 && achievements.advance(AchievementManager.Achievement2.Genius)) {
            achievements.save();
            achievAdapter.notifyDataSetChanged();
        }
        setRowSigned(lnrSummary, R.id.pnlPtsDiff, R.string.prf_summ_pts_diff, ptsDiff, true);
        // The lead per game, e.g. ptsDiff 7 over 2 games shows +3.5.
        setRowRatio(lnrSummary, R.id.pnlPerfRatio, R.string.prf_summ_perf_ratio, ptsDiff, count, true);
        setRowTime(lnrSummary, R.id.pnlMinTime, R.string.prf_min_deal_count,
                statsTracker.minValue, statsTracker.timeMin);
        setRowTime(lnrSummary, R.id.pnlMaxTime, R.string.prf_max_deal_count,
                statsTracker.maxValue, statsTracker.timeMax);
        setRowRatio(lnrSummary, R.id.pnlDealAvg, R.string.prf_deal_count_avg,
                statsTracker.drawTurns, count, false);
	}

	@SuppressLint("SimpleDateFormat")
	private ViewGroup setRowTime(ViewGroup parent, int id, int labelId, int dealCount, long time) {
        // Shows the date of the game followed by its deal count, e.g. a date then " (12)".
        return setRowValue(parent, id, labelId, DateFormats.formatShortDate(locale, time)
                + " (" + dealCount + ')');
	}

    /**
     * Sets both texts directly and, unlike setRowValue, leaves the row's visibility unchanged.
     */
    static ViewGroup setRowTexts(ViewGroup parent, int rowId, CharSequence label, CharSequence value) {
        ViewGroup panel = (ViewGroup) parent.findViewById(rowId);
        TextView view = (TextView) panel.findViewById(R.id.key);
        view.setText(label);
        view = (TextView) panel.findViewById(R.id.value);
        view.setText(value);
        return panel;
    }

    /**
     * A null value hides the row completely; any other value makes it visible with the label
     * resource and value text.
     */
    static ViewGroup setRowValue(ViewGroup parent, int rowId, int labelId, CharSequence value) {
        ViewGroup panel = (ViewGroup) parent.findViewById(rowId);
        if (value == null) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
            TextView view = (TextView) panel.findViewById(R.id.key);
            view.setText(labelId);
            view = (TextView) panel.findViewById(R.id.value);
            view.setText(value);
        }
        return panel;
    }

    static ViewGroup setRowInt(ViewGroup parent, int rowId, int labelId, int value) {
        return setRowSigned(parent, rowId, labelId, value, false);
    }

    /**
     * Only positive values gain a plus sign when signed; 0 stays "0" and negatives keep their own
     * minus, e.g. 15 gives "+15" and -7 gives "-7".
     */
    private static ViewGroup setRowSigned(ViewGroup parent, int rowId, int labelId, int value, boolean signed) {
        String text = String.valueOf(value);
        if (signed && value > 0)
            text = '+' + text;
        return setRowValue(parent, rowId, labelId, text);
    }

    /**
     * An exact quotient is shown as an integer and anything else to one decimal in the screen's
     * locale: 8 over 2 gives "4", 7 over 2 gives "3.5". count must not be 0.
     */
    private ViewGroup setRowRatio(ViewGroup parent, int rowId, int labelId, int value, int count, boolean signed) {
        String text;
		if (value % count == 0) {
			text = String.valueOf(value / count);
		} else {
			text = String.format(locale, "%.1f", value / (float) count);
		}
        if (signed && value > 0)
            text = '+' + text;

        return setRowValue(parent, rowId, labelId, text);
    }
	
	private void setupPlayerPicker(ViewGroup panel) {
		ViewGroup scoresPane = (ViewGroup) panel.findViewById(R.id.pnlScores);
        // The list is filled before the spinner is wired, so the pane is correct even before any
        // selection callback.
        setupScores(scoresPane);
		ViewGroup pane = (ViewGroup) scoresPane.findViewById(R.id.pnlPlayerType);

        TextView label =  (TextView) pane.findViewById(R.id.key);
		label.setText(R.string.label_player_name);
		pane.setOnClickListener(spinnerClickListener);

		playerSpinner = (Spinner) pane.findViewById(R.id.value);
        playerSpinner.setAdapter(playerAdapter);
        // The listener is attached after this, and setSelectedPlayer ignores an unchanged index,
        // so restoring the selection does not reload the table.
        playerSpinner.setSelection(playerIndex);        // Restore last playerType selection
		playerSpinner.setOnItemSelectedListener(playerSelectListener);
	}
	
	private void setupScores(ViewGroup scoresPane) {
		ListView list = (ListView) scoresPane.findViewById(R.id.list);
		View emptyScores = scoresPane.findViewById(R.id.pnlEmptyScores);
		// A missing or empty table shows the empty view instead of the list.
		if (scoreList != null && scoreList.getItemCount() > 0) {
			// Highlight the last game's entry only for its player type
            int highlightIndex = (playerIndex == shownPlayerIndex) ? lastRank : -1;
            scoresAdapter.setTable(scoreList, highlightIndex);
			list.setAdapter(scoresAdapter);
			list.setVisibility(View.VISIBLE);
            // On Ice Cream Sandwich and later the list uses its own item background as selector.
            if (DeviceUtils.PLATFORM >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                list.setSelector(R.drawable.list_item_bkgr);		// Override default highlight bar

			list.setOnItemClickListener(scoreClickListener);
			list.setOnItemLongClickListener(scoreLongClickListener);
			emptyScores.setVisibility(View.INVISIBLE);
		} else {
			emptyScores.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Switches the score pane to another player type; a negative position leaves no table loaded.
	 */
	final void setSelectedPlayer(final int pos) {
		if (playerIndex != pos) {
            playerIndex = pos;
            
            scoreList = (pos < 0) ? null : ScoreTable.load(this, playerAdapter.getSkillValue(pos));
            setupScores((ViewGroup) ((ViewGroup) rootView.findViewById(R.id.pnlPages)).findViewById(R.id.pnlScores));
		}
	}

    /**
     * Lays out the bottom buttons for the current tab: when an action is allowed the last child
     * becomes the clear button (Summary) or the games button (other tabs) and the first child
     * becomes help; otherwise the first child is hidden and the last becomes help.
     */
    final void updateBottomButtons() {
		ViewGroup pnlButtons = (ViewGroup) rootView.findViewById(R.id.pnlOptButtons);
        // The panel is shown on Froyo and later whenever a tab is active, and on older platforms
        // only on a Summary with at least one game.
        boolean infoAllowed = (DeviceUtils.PLATFORM >= Build.VERSION_CODES.FROYO && currentMode != null) ||
                (currentMode == ViewMode.Summary && statsTracker.totalStreak > 0);

        // Clear needs at least one counted game; the games button needs the Play Games controller.
        boolean actionAllowed = currentMode == ViewMode.Summary ? statsTracker.totalStreak > 0 : resultDialogs != null;

        if (!infoAllowed) {
            pnlButtons.setVisibility(View.GONE);
            return;
        }
        pnlButtons.setVisibility(View.VISIBLE);
        ImageView leftBtn = (ImageView) pnlButtons.getChildAt(0);
        ImageView rightBtn = (ImageView) pnlButtons.getChildAt(pnlButtons.getChildCount() - 1);
        if (!actionAllowed) {
            leftBtn.setVisibility(View.INVISIBLE);
        } else {
            if (currentMode == ViewMode.Summary) {
                // The id change is what routes clicks in bottomButtonListener and lets
                // setGamesButtonEnabled find the games button.
                rightBtn.setId(R.id.btnClear);
                rightBtn.setImageResource(R.drawable.btn_clear);
            } else {
                rightBtn.setId(R.id.btnGbl);
                rightBtn.setImageResource(R.drawable.btn_gbl);
            }
            rightBtn.setOnClickListener(bottomButtonListener);

            leftBtn.setVisibility(View.VISIBLE);
            // From here rightBtn names the button that becomes help: the first child when an
            // action took the last one, else the last child.
            rightBtn = leftBtn;
        }

        if (DeviceUtils.PLATFORM >= Build.VERSION_CODES.FROYO) {
            rightBtn.setId(R.id.btnHelp);
            rightBtn.setImageResource(R.drawable.btn_info);
            rightBtn.setOnClickListener(bottomButtonListener);
        } else {
            // Before Froyo the help button is not offered.
            rightBtn.setVisibility(View.INVISIBLE);
        }
    }

	final void removeScore(int rank) {
        // The screen changes only when an entry was removed and the shortened table was saved; a
        // following game entry moves up one row, and removing it sets lastRank to -1.
        if (scoreList != null && scoreList.entries.remove(rank) != null && scoreList.save(this)) {
            // The last game's entry moves up a row, or leaves the table when it is the one removed.
            if (playerIndex == shownPlayerIndex && rank <= lastRank)
                lastRank = (rank == lastRank) ? -1 : lastRank - 1;
			CustomToast.makeToast(this, R.string.msg_score_removed, Toast.LENGTH_SHORT).show();
            setupScores((ViewGroup) rootView.findViewById(R.id.pnlScores));
		}
	}

    ////////////////////////////////////////////////////////////////////////////////// Achievements

    private void setupAchievements(ViewGroup panel) {
        ViewGroup pane = (ViewGroup) panel.findViewById(R.id.pnlAchievements);
        setupTitles((ViewGroup) pane.findViewById(R.id.title));
        ListView list = (ListView) pane.findViewById(R.id.list);
        list.setAdapter(achievAdapter);
        if (DeviceUtils.PLATFORM >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            list.setSelector(R.drawable.list_item_bkgr);
        list.setOnItemClickListener(achievClickListener);

        // Long-press reset of an achievement is offered only when store links are allowed.
        if (StoreLinks.isAllowed(this))
            list.setOnItemLongClickListener(achievLongClickListener);
    }

    private void setupTitles(ViewGroup titles) {
        // Header padding is cleared and the three header texts take the shared text appearance at
        // the small-text scale.
        titles.setPadding(0, 0, 0, 0);
        setTitleText(titles, R.id.main_title, R.string.achievement);
        setTitleText(titles, R.id.key, R.string.total_used);
        setTitleText(titles, R.id.value, R.string.best_result);
    }

    private void setTitleText(ViewGroup titles, int viewId, int stringId) {
        TextView view = (TextView) titles.findViewById(viewId);
        CompatUtils.applyTextAppearance(this, view);
        view.setTextScaleX(CompatUtils.getFloatValue(resources, R.fraction.small_text_ratio));
        view.setText(stringId);
    }

    private final OnItemClickListener achievClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, final int pos, long id) {
            // Opens achievement details with request 101; its result is handled in
            // onActivityResult.
            final Intent intent = new Intent(PerformActivity.this, AchievDtlsActivity.class);
            intent.putExtra("com.calnozo.fhp.GameData", achievAdapter.getAchievement(pos));
            startActivityForResult(intent, 101);
        }
    };

    @SuppressLint("InlinedApi")
    private final OnItemLongClickListener achievLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> list, View view, final int pos, long id) {
            final PerformActivity activity = PerformActivity.this;
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.ttl_reset_achievement);
            final AchievementManager.Achievement2 item = achievAdapter.getAchievement(pos);
            dialog.setMessage(activity.resources.getString(R.string.dlg_msg_reset_achievement,
                    activity.resources.getString(item.nameId)));
            dialog.setPositiveButton(R.string.label_yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.resetAchievement(item);
                }
            });
            dialog.setNegativeButton(R.string.label_cancel, null);
            dialog.show();
            return true;
        }
    };

    /**
     * Resets one achievement record to zero and flags it as notified; nothing happens for a
     * missing record or one already at zero.
     */
    final void resetAchievement(AchievementManager.Achievement2 item) {
        boolean changed = false;
        AchievementManager.Record record = achievements.getRecord(item);
        if (record != null && record.value > 0) {
            record.value = 0;
            record.notified = true;
            // The list refresh and toast below depend on this save succeeding.
            changed = achievements.save();
        }
        if (changed) {
            achievAdapter.notifyDataSetChanged();
            CustomToast.makeToast(this, R.string.msg_achie_reset, Toast.LENGTH_SHORT).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////// Result handling

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request 100 returns from score details, 101 from achievement details, and any other code
	    // is passed to the Play Games helper.
	    if (requestCode == 100) {
            if (data == null)
                return;
            // The row position sent with the request; removeScore and getEntry both use it as the
            // table index.
            final int position = data.getIntExtra("com.calnozo.fhp.LcsType", -1);
            if (resultCode == RESULT_OK) {
				// RESULT_OK removes the score only when the details screen reports the list as
				// modified; result code 1 unlocks it by clearing breakTime, so it can be submitted
				// again.
				if (data.getBooleanExtra("com.calnozo.fhp.action.LIST_MODIFIED", false)) {
                    removeScore(position);
				}
            } else if (resultCode == 1) {
                if (scoreList != null) {
                    PlayerInfo entry = scoreList.getEntry(position);
                    entry.breakTime = 0;
                    if (scoreList.save(this)) {
                        CustomToast.makeToast(this, R.string.msg_score_unlocked, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == 101) {
			if (data == null)
				return;
			// The achievement comes back under the same extra key the score request uses for its
			// position.
			AchievementManager.Achievement2 key = (AchievementManager.Achievement2) data.getSerializableExtra("com.calnozo.fhp.LcsType");

			// RESULT_OK resets the achievement; result code 1 hides it, and the list refreshes
			// only when dismiss reports a change.
			if (resultCode == RESULT_OK) {		// Reset was confirmed
                resetAchievement(key);
			} else if (resultCode == 1) {
				// Hide the given achievement
				if (achievements.dismiss(key)) {
					achievAdapter.notifyDataSetChanged();
					CustomToast.makeToast(this, R.string.msg_hide_completed, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
            if (resultDialogs != null) {
                PlayGamesHelper helper = resultDialogs.gamesHelper;
                // When the helper handles the result, a pending action resumes only for
                // show-leaderboards and show-achievements requests; other games requests resume it
                // directly.
                if (helper.handleActivityResult(requestCode, data)) {
                    int request = helper.getPendingRequest();
                    if (request == GameRequests.Codes.SHOW_LEADERBOARDS || request == GameRequests.Codes.SHOW_ACHIEVEMENTS)
                        resultDialogs.resumePendingAction();
                    return;
                }
                if (PlayGamesHelper.isGamesRequest(requestCode))
                    resultDialogs.resumePendingAction();
            }
        }

    }

    public final void setGamesButtonEnabled(boolean enabled) {
        ViewGroup buttonPane = (ViewGroup) rootView.findViewById(R.id.pnlOptButtons);
        // The button carries btnGbl only while updateBottomButtons has it in that role, so it may
        // not be found.
        View gamesButton = buttonPane.findViewById(R.id.btnGbl);
        if (gamesButton != null)
            gamesButton.setEnabled(enabled);
    }

    /**
     * Returns null before the player type adapter exists.
     */
    public final String getPlayerName(int index) {
        if (playerAdapter == null)
            return null;
        return playerAdapter.getTypeName(index);
    }

    /**
     * Called when a score submission ends: the progress bar hides, and an entry for the selected
     * type is stamped with the current time as its breakTime so it is no longer offered for
     * submission.
     */
    public final void onScoreSubmitted(int index, PlayerInfo entry, boolean saveNow) {
        progressBar.setVisibility(View.INVISIBLE);
        if (index == playerIndex && entry != null) {
            entry.breakTime = System.currentTimeMillis();
            // The stamped table is saved when asked or when the last game entered the top five.
            if (saveNow || lastRank >= 0)
                scoreList.save(this);
        }
        // The spinner is turned back on after the submission.
        playerSpinner.setEnabled(true);
    }

    /**
     * Called when achievement submission ends; the list refreshes only when something changed, and
     * the games button is enabled again.
     */
    public final void onAchievementsSubmitted(boolean changed) {
        progressBar.setVisibility(View.INVISIBLE);
        if (changed)
            achievAdapter.notifyDataSetChanged();
        setGamesButtonEnabled(true);
    }

    ////////////////////////////////////////////////////////////////////////// Helpers

    private static int computePlayerIndex(PlayerInfo playerInfo, int defaultIndex, PlayerTypeAdapter adapter) {
        // Without a game result the stored index is used; with one, the highest skill among
        // non-human players is matched to the first player type with that skill, e.g. skills 3 and
        // 5 select the first type whose skill is 5, and no match gives -1.
        int playerIndex = defaultIndex;
        if (playerInfo != null) {      // Initialize to type of previous opponent
            int activeSkillLevel = Integer.MIN_VALUE;
            for (PlayerType playerType : playerInfo.playerTypes) {
                if (playerType != PlayerType.HUMAN)
                    activeSkillLevel = Math.max(activeSkillLevel, playerType.skillValue);
            }
            playerIndex = -1;
            for (int ii = 0; ii < adapter.playerTypes.length; ii++) {
                if (adapter.playerTypes[ii].skillValue == activeSkillLevel) {
                    playerIndex = ii;
                    break;
                }
            }
        }
        return playerIndex;
    }

    // Inserts the entry by score into the top five; returns its rank, -1 if not ranked, -2 if no score
    private static int insertEntry(ScoreTable table, PlayerInfo entry) {
        // Scores are sorted high to low; the iterator stops before the first strictly lower score,
        // so ties stay ahead of the new entry. With [90,70,50,40,30] a new 60 gets rank 2, the
        // table becomes [90,70,60,50,40,30], and the loop below drops the 30 at index 5; a 20
        // against that full table reaches index 5 and returns -1 without inserting.
        int score = entry.getScore();
        // Zero or negative scores are never inserted into the table.
        if (score <= 0)
            return -2;
        ListIterator<PlayerInfo> it = table.entries.listIterator();
        while (it.hasNext()) {
            if (it.next().getScore() < score) {
                it.previous();
                break;
            }
        }
        int rank = it.nextIndex();
        if (rank >= 5)
            return -1;
        it.add(entry);
        while (it.hasNext()) {
            it.next();
            if (it.previousIndex() >= 5)
                it.remove();
        }
        return rank;
    }

    private void updateSummary(GameSummary outData, PlayerInfo inData) {
        // Every game counts toward the total; a winnerId of 0 counts as a win, otherwise an
        // exitIndex of 0 counts as a loss, and any other result counts as neither.
        outData.totalStreak++;

        int[] scores = inData.scores;
        if (inData.winnerId == 0)
            outData.streakWins++;
        else if (inData.exitIndex == 0)
            outData.streakLosses++;

        // Only as many slots as both arrays hold are copied, so a longer score array from the game
        // cannot overflow the summary arrays.
        int scoreSize = Math.min(outData.scoreCounts.length, scores.length);
        for (int cc = 0; cc < scoreSize; cc++) {
            final int n = scores[cc];
            outData.lastScores[cc] = n;
            outData.scoreCounts[cc] += n;
        }

        final int n = inData.dealCount;
        outData.drawTurns += n;
        // The deal-count extremes keep the end time of the game that set them; with the reset
        // sentinels the first game always sets both.
        if (n < outData.minValue) {
            outData.minValue = n;
            outData.timeMin = inData.endTime;
        }
        if (n > outData.maxValue) {
            outData.maxValue = n;
            outData.timeMax = inData.endTime;
        }
        outData.save(this);
    }
}
