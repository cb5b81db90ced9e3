/*
 * Runs the card game screen. It builds a frame that holds a board view, reads the start options
 * and any saved data from the launching intent, and creates the game state, renderer and
 * controller. It then routes board touches to a TouchHandler. The game loop, a BackgroundTask that
 * runs a GameLoop, is created on the first pre-draw and started either 200 ms later or through the
 * ad flow. The lifecycle callbacks pause and resume music, the banner ad and the controller
 * through numeric controller flags, and onDestroy sets an abort flag before releasing bitmaps.
 * Confirm and game-over dialogs share the single dialog field, and their listeners clear it before
 * passing the choice to the controller.
 */
package com.calnozo.fhp.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.animation.BackgroundTask;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.config.AppSettings.MapType;
import com.calnozo.fhp.config.SettingsActivity;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.data.LicenseChecker;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameController.DialogButton;
import com.calnozo.fhp.game.flow.GameLoop;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.flow.TouchHandler;
import com.calnozo.fhp.games.BannerAdController;
import com.calnozo.fhp.games.LoadingDialogHelper;
import com.calnozo.fhp.games.MusicPlayer;
import com.calnozo.fhp.games.ThemeDrawables;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.anim.HandPanel;
import com.calnozo.fhp.hand.anim.HumanPlayer;
import com.calnozo.fhp.hand.anim.SuitPicker;
import com.calnozo.fhp.menu.MenuActivity;
import com.calnozo.fhp.menu.MenuActivity.MenuItem;
import com.calnozo.fhp.saved.SavedGameStore;

import java.util.Map;

public class GameActivity extends Activity
{
    private FhpApp app;

    private Resources resources;
    /**
     * Set at creation from StoreLinks.isLargeScreen and later overwritten by
     * onConfigurationChanged.
     */
    public boolean isLandscape;
    /**
     * Copied from the fullscreen setting by refreshLayout and applied to the activity window and
     * to dialogs as immersive mode.
     */
    boolean fullscreen;

    ViewGroup contentLayout;
    /**
     * Vertical LinearLayout that holds the board view; it is the first child of contentLayout, so
     * any extra view is stacked above it.
     */
    public ViewGroup boardContainer;
    /**
     * Holds at most one overlay view; addExtraView removes the previous one before adding a new
     * one.
     */
    public View extraView;

    PCBoardView boardView;
    public GameController controller;
    /**
     * Stays null until the first onPreDraw, which uses that null check to create the loop only
     * once; onResume also checks it to decide whether to resume music.
     */
    BackgroundTask animation;
    TouchHandler touchHandler;

    /**
     * The single open dialog; each show method cancels it before building a new one, and every
     * listener sets it back to null.
     */
    Dialog dialog;
    /**
     * Null when the music mode is NONE, otherwise the app-wide player; refreshLayout sets it.
     */
    MusicPlayer musicPlayer;

    AppSettings config;

    /**
     * Builds the views first, because refreshLayout applies the background to contentLayout. It
     * then resolves the save file and stage, creates the state, renderer and controller, restores
     * the saved phase, and only then attaches the touch and layout listeners.
     */
    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        resources = getResources();
        isLandscape = StoreLinks.isLargeScreen(resources);

        app = (FhpApp)getApplication();
        config = app.config;

        //UI container
        contentLayout = new FrameLayout(this);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //board container
        boardContainer = new LinearLayout(this);
        boardContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout)boardContainer).setOrientation(LinearLayout.VERTICAL);
        boardContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boardView = new PCBoardView(this); //create empty board
        // A height of 0 with weight 1 lets the board take all the vertical space the container has
        // left.
        boardContainer.addView(boardView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F)); //board
        contentLayout.addView(boardContainer);

        setContentView(contentLayout);
        refreshLayout();

        //load state from saved game (if any)
        Intent intent = getIntent();
        // Saved data can come directly in the intent; when it is absent but a path is given, the
        // data is loaded from that file below.
        Map gameData = (Map)intent.getSerializableExtra("com.calnozo.fhp.GameData");
        String savePath = intent.getStringExtra("com.calnozo.fhp.FileName");

        //determine LCS type
        int lcsType = Constants.Stage.values()[intent.getIntExtra("com.calnozo.fhp.LcsType", Constants.Stage.QUICK-1)];

        //reuse/reset save file
        if (gameData==null && savePath!=null)
        {
            //load saved state
            SavedGameStore store = new SavedGameStore(this);
            // Reached only when a path came without data.
            gameData = store.loadGame(savePath);
        }
        else if (savePath==null && lcsType!=Constants.Stage.QUICK) //no quick game?
        {
            // Reached whenever no path was passed and the stage is not QUICK, even if gameData
            // came in the intent; a QUICK game with no path keeps savePath null.
            savePath = SavedGameStore.newSaveFileName();
        }

        //check branch license
        byte[] token = intent.getByteArrayExtra("com.calnozo.fhp.ExtraBytes");
        int startPos = intent.getIntExtra("com.calnozo.fhp.LocalAbsPos", 0);

        // The environment check runs first, so a failure forces QUICK even for BRANCH. A BRANCH
        // stage whose token fails verification drops to STANDARD.
        if (!CompatUtils.checkEnvironment(this)) lcsType = Constants.Stage.QUICK;
        else if (lcsType==Constants.Stage.BRANCH && !LicenseChecker.verifyToken(this, token)) lcsType = Constants.Stage.STANDARD;

        //initialize state
        GameState state = new GameState(this, lcsType, startPos, savePath, gameData);
        // Called on the fresh state before the renderer and controller are built on it.
        state.rollSkip();

        TableRenderer renderer = new TableRenderer(this, app.cardCache, boardView, state);
        this.controller = new GameController(this, config, state, renderer);
        GameController controller = this.controller;
        // Saved state is restored only when game data exists. The phase state is restored only
        // when the saved phase is not negative.
        if (gameData!=null) controller.updateAdsBlocked();
        controller.initPhases();

        //initialize hands for restoration
        controller.renderer.updateInfoText();
        // Info text and table state are drawn before the phase restores its data, so the hands
        // exist when restoreState runs.
        controller.renderer.refreshState();

        if (gameData!=null)
        {
            // Set to false only when restoring from saved data.
            controller.resumed = false;
            if (controller.state.phase>=0) controller.phases[controller.state.phase].restoreState(gameData);
        }
        this.controller.refreshSettings();

        touchHandler = new TouchHandler(this, this.controller);
        // setTouchListener stores its listener on this handler, so it must not be called before
        // onCreate reaches this line.
        boardView.setOnTouchListener(touchHandler);

        //listen to windowing events to start animation later
        ViewTreeObserver vto = contentLayout.getViewTreeObserver();
        // One object serves both hooks: global layout resizes the board buffers, and pre-draw
        // starts the game loop once and then unregisters itself from pre-draw only.
        LayoutListener listener = new LayoutListener();
        vto.addOnGlobalLayoutListener(listener);
        vto.addOnPreDrawListener(listener);
    }

    /**
     * onActivityResult dispatches on the first two codes; REQUEST_INSIDE_GAME falls through to a
     * plain controller.resume().
     */
    static final int REQUEST_MENU = 100;
    static final int REQUEST_SETTINGS = 101;
    static final int REQUEST_INSIDE_GAME = 110;

    /**
     * Called from onCreate and again after the settings activity returns OK, so a changed
     * fullscreen flag, background or music mode takes effect.
     */
    private void refreshLayout()
    {
        fullscreen = config.fullscreenSetting.isEnabled();
        ThemeDrawables.applyBackground(this, resources, contentLayout, config);
        contentLayout.invalidate();

        musicPlayer = config.getMusicMode() == MapType.NONE ? null : app.musicPlayer;
    }

    /**
     * Start of the activity.
     * Hide the load progress indicator.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LoadingDialogHelper.dismiss();
    }

    //override these methods to pause and resume the game
    @Override
    protected void onPause()
    {
        super.onPause();

        //pause tunes
        MusicPlayer musicPlayer = this.musicPlayer;
        if (musicPlayer!=null) musicPlayer.pause();

        //pause animation
        GameController controller = this.controller;
        controller.player.stop();
        controller.effectPlayer.stop();

        if (controller.adFlow!=null)
        {
            BannerAdController bannerAd = controller.adFlow.adController;
            if (bannerAd.adView!=null) bannerAd.adView.pause();
        }
        controller.setFlags(1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applyWindowFlags();

        //restart player
        if (musicPlayer!=null && (config.getMusicMode()==MapType.MUSIC || animation!=null))
        {
            musicPlayer.resume();
        }

        //restart animation
        GameController controller = this.controller;
        controller.clearFlag(1);

        if (controller.adFlow!=null)
        {
            BannerAdController bannerAd = controller.adFlow.adController;
            if (bannerAd.adView!=null) bannerAd.adView.resume();
        }
        // Flag 1 is cleared before wake() so that a thread woken here no longer sees the pause
        // flag.
        controller.wake();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //handling of orientation change
        boolean isLandscape = StoreLinks.checkConfig(resources, newConfig);
        // Only the stored orientation flag changes; no views are rebuilt here.
        if (isLandscape!=this.isLandscape)
        {
            this.isLandscape = isLandscape;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so Back goes to the controller instead of the default
        // handling, which would close the activity.
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            controller.handleBack();
            return true;
        }
        if (keyCode==KeyEvent.KEYCODE_MENU)
        {
            controller.openSummary();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //cleanup resources
    @Override
    protected void onDestroy()
    {
        //stop animation and release it; the abort flag ends a game thread that waits for input,
        //where an interrupt alone is swallowed
        this.controller.setFlags(256);
        // wake() follows the flag so that a loop thread blocked waiting sees the abort; the task
        // is cancelled afterwards.
        this.controller.wake();
        if (animation!=null) animation.cancel();

        GameController controller = this.controller;
        TableRenderer renderer = controller.renderer;
        renderer.recycleBitmaps();
        renderer.cardCache.recycleAll();
        renderer.boardView.releaseBuffers();

        //release resources of the local player
        Player2 player = controller.state.players[0];
        // Only a HumanPlayer in seat 0 owns panels; the bid panel also drops its controller
        // reference.
        if (player instanceof HumanPlayer)
        {
            HumanPlayer human = (HumanPlayer)player;
            if (human.bidPanel!=null)
            {
                HandPanel handPanel = human.bidPanel;
                handPanel.recycleBitmaps();
                handPanel.controller = null;
            }
            if (human.cardPanel!=null)
            {
                human.cardPanel.release();
            }
            if (human.suitPicker!=null)
            {
                SuitPicker suitPicker = human.suitPicker;
                suitPicker.recycleBitmaps();
            }
        }

        if (controller.adFlow!=null) controller.adFlow.onDestroy();
        // super.onDestroy() runs last, after all game resources and the ad flow are released.
        super.onDestroy();
    }

    /*
     * Utility functions
     */

    public final void setTouchListener(View.OnTouchListener listener)
    {
        touchHandler.extraTouchListener = listener;
    }

    /**
     * Example cases: brandNew true and neutral false gives the "paused" dialog with a third
     * Continue button; brandNew true with neutral true shows the untitled replay message; brandNew
     * false shows the untitled quit message. New and Previous are always present, and cancelling
     * reports NEUTRAL.
     */
    public final void showConfirmDialog(boolean brandNew, boolean neutral)
    {
        // Building a dialog for a finishing activity is skipped.
        if (isFinishing()) return; //sanity check
        if (dialog!=null) dialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);

        if (neutral || !brandNew)
        {
            builder.setTitle(null);
            builder.setMessage(brandNew ? R.string.str_replay : R.string.str_quit);
        }
        else
        {
            builder.setTitle(R.string.str_paused);
            builder.setMessage(R.string.str_pause_options);
            builder.setNeutralButton(R.string.str_continue, choiceListener);
        }

        builder.setPositiveButton(R.string.str_new, choiceListener);
        builder.setNegativeButton(R.string.str_previous, choiceListener);
        builder.setOnCancelListener(neutralCancelListener);

        dialog = builder.show();
    }

    public final void applyFlagsToDialog(Dialog dialog)
    {
        GraphicsUtils.setImmersiveMode(dialog.getWindow(), fullscreen);
    }

    public final void applyWindowFlags()
    {
        GraphicsUtils.setImmersiveMode(getWindow(), fullscreen);
    }

    /**
     * Flag 8 is set before anything else, so later calls while it stays set do nothing. If the
     * activity is finishing, the flag and the disabled ads remain set even though no dialog is
     * shown.
     */
    public final void showGameOverDialog()
    {
        GameController controller = this.controller;
        if (!controller.hasFlag(8))
        {
            controller.setFlags(8);
            controller.adFlow.setEnabled(false);
            controller.adFlow.releaseBanner();

            GameActivity activity = controller.activity;
            boolean unsaved = controller.state.unsaved;

            if (activity.isFinishing()) return; //sanity check
            if (activity.dialog!=null) activity.dialog.cancel();

            //show result
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.str_alert);

            String msg = activity.resources.getString(R.string.str_yourturn);
            // The second half of the message depends on whether the state is unsaved. Both strings
            // are joined and rendered as HTML.
            msg += activity.resources.getString( unsaved ? R.string.str_continue_msg : R.string.str_play_again );
            builder.setMessage(Html.fromHtml(msg));
            builder.setPositiveButton(R.string.str_yes, activity.resultListener);
            builder.setNegativeButton(R.string.str_no, activity.resultListener);
            // Dismissing the game-over dialog without a button counts as POSITIVE.
            builder.setOnCancelListener(activity.restartCancelListener);

            activity.dialog = builder.show();
        }
    }

    public final View inflateView(int layoutId)
    {
        // Passing contentLayout without attaching gives the view that parent's layout params; the
        // caller adds it, for example through addExtraView.
        return getLayoutInflater().inflate(layoutId, contentLayout, false);
    }

    /**
     * Touches the view tree, so it must run on the UI thread; callers on other threads use
     * addExtraViewOnUiThread.
     */
    public void addExtraView(View v)
    {
        if (extraView!=null)
        {
            contentLayout.removeView(extraView);
        }

        // Added last, so the FrameLayout draws it above the board container.
        contentLayout.addView(v);
        extraView = v;
    }

    public void addExtraViewOnUiThread(final View v)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                addExtraView(v);
            }
        });
    }

    public final void removeExtraView()
    {
        if (extraView!=null)
        {
            contentLayout.removeView(extraView);
            extraView = null;
        }
    }

    public final void removeExtraViewOnUiThread()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                removeExtraView();
            }
        });
    }

    public final void skipTrack(int offset)
    {
        if (musicPlayer!=null)
        {
            musicPlayer.skip(offset);
        }
    }

    public final void startMenu(Intent intent)
    {
        intent.setClass(this, MenuActivity.class);
        startActivityForResult(intent, REQUEST_MENU);
    }

    public final void openSettings(boolean onBranch)
    {
        int resId = R.string.str_settings_info;
        CustomToast.makeToast(this, resId, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, SettingsActivity.class);
        // Passes a boolean under the LcsType key; the menu handler below passes state.isSandbox()
        // here.
        intent.putExtra("com.calnozo.fhp.LcsType", onBranch);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    public final void startInsideGame(Intent intent, int titleId)
    {
        CustomToast.makeToast(this, titleId, Toast.LENGTH_SHORT).show();

        // The marked intent returns with REQUEST_INSIDE_GAME, which onActivityResult handles only
        // by resuming the controller.
        intent.putExtra("com.calnozo.fhp.InsideGame", true);
        startActivityForResult(intent, REQUEST_INSIDE_GAME);
    }

    /**
     * Example: NextTrack skips one track forward and then resumes. Settings, ScoreChart, TrickHist
     * and Info return without resuming, so the activity they open resumes the game when its result
     * comes back. A missing item, index -1, just resumes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only RESULT_OK results go through the switch; everything else falls through to resume.
        if (resultCode==RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_MENU:
                {
                    GameController controller = this.controller;
                    MenuItem item = MenuItem.fromOrdinal(intent.getIntExtra("com.calnozo.fhp.MenuItem", -1));
                    if (item!=null) switch (item)
                    {
                        case PrevTrack: controller.activity.skipTrack(-1); break;
                        case NextTrack: controller.activity.skipTrack(1); break;
                        // Flag 2048 is set before saveGame() is called.
                        case SaveGame: controller.setFlags(2048); controller.saveGame(); break;
                        // These items return without calling resume.
                        case Settings: controller.activity.openSettings(controller.state.isSandbox()); return;
                        case ScoreChart: controller.openChart(); return;
                        case TrickHist: controller.openTrickHistory(); return;
                        case Info: controller.openInformation(); return;
                        default: break;
                    }
                    controller.resume();
                    return;
                }

                case REQUEST_SETTINGS:
                {
                    // Settings may have changed fullscreen, background or music mode, so
                    // refreshLayout runs before flag 1024 is set and the game resumes.
                    refreshLayout();
                    GameController controller = this.controller;
                    controller.setFlags(1024);
                    controller.resume();
                    return;
                }

                default:
                    break;
            }
        }

        //default option
        controller.resume();
    }

    /**
     * Reacts to board size changes and starts the game loop once the first frame is about to be
     * drawn.
     */
    final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener
    {
        @Override
        public final void onGlobalLayout()
        {
            //flush pending window changes
            boolean restored = false;
            // Acts only when resizeBuffers() returns true. If the loop task is running, flag 512
            // is set and the loop is woken to handle the change; otherwise relayout() runs
            // directly on the UI thread.
            if (boardView.resizeBuffers())
            {
                GameController controller = GameActivity.this.controller;
                if (controller.callback!=null) controller.callback.onLayoutChanged();

                //whether animation was playing
                GameActivity activity = controller.activity;
                restored = activity.animation!=null&&activity.animation.isRunning();

                if (restored)
                {
                    controller.setFlags(512);
                    controller.wake();
                    return;
                }
                controller.relayout();
            }
        }

        @Override
        public final boolean onPreDraw()
        {
            // True only on the first pre-draw, because the task is stored here.
            if (animation==null)
            {
                GameLoop loop = new GameLoop(GameActivity.this.controller);
                animation = new BackgroundTask(loop);

                //start animation at the same time UI is ready
                GameController controller = GameActivity.this.controller;
                View siblingView = GameActivity.this.contentLayout;

                Runnable startAnim = new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        animation.start();
                        // DEFERRED music starts together with the loop; onResume skipped it while
                        // animation was still null.
                        if (config.getMusicMode()==MapType.DEFERRED)
                        {
                            musicPlayer.resume();
                        }
                    }
                };

                //start delay
                if (controller.adFlow==null) siblingView.postDelayed(startAnim, 200L);
                else controller.adFlow.start(controller.config, startAnim);
                GameActivity.this.contentLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            // Returning true lets the frame draw.
            return true;
        }
    }

    /*
     * Listeners
     */

    private final DialogInterface.OnCancelListener neutralCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
            GameActivity.this.dialog = null;
            // Cancelling the confirm dialog is reported as NEUTRAL.
            controller.onConfirm(DialogButton.NEUTRAL);
        }
    };

    private final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            GameActivity.this.dialog = null;
            GameController controller = GameActivity.this.controller;
            // Example: on a saved state, NEGATIVE becomes NEUTRAL and POSITIVE or NEUTRAL become
            // NEGATIVE. On an unsaved state with ads blocked, only NEGATIVE changes, to NEUTRAL.
            // On an unsaved state without blocked ads, the button passes through unchanged.
            DialogButton button = DialogButton.fromCode(which);

            //map the pressed button to a choice allowed in the current state
            if (controller.adsBlocked || !controller.state.unsaved)
            {
                if (button==DialogButton.NEGATIVE) button = DialogButton.NEUTRAL;
                else if (!controller.state.unsaved) button = DialogButton.NEGATIVE;
            }
            controller.onConfirm(button);
        }
    };

    private final DialogInterface.OnClickListener resultListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            GameActivity.this.dialog = null;
            // The pressed game-over button is passed straight through; cancelling goes through
            // restartCancelListener instead.
            controller.onChoice(DialogButton.fromCode(which));
        }
    };

    private final DialogInterface.OnCancelListener restartCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
            GameActivity.this.dialog = null;
            controller.onChoice(DialogButton.POSITIVE);
        }
    };

}
