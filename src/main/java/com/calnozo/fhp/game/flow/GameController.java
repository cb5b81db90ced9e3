package com.calnozo.fhp.game.flow;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;

import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.util.GraphicsUtils;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.data.Flags;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.CardAnimator;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.phase.BasePlayer;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.games.AdFlowController;
import com.calnozo.fhp.games.SoundPlayer;
import com.calnozo.fhp.games.SoundPlayer2;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.info.InformationActivity;
import com.calnozo.fhp.menu.GameChartActivity;
import com.calnozo.fhp.menu.TrickHistActivity;
import com.calnozo.fhp.perform.PlayerInfo;
import com.calnozo.fhp.saved.SavedGameStore;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Coordinates the game thread with the UI thread through a bit set of flags and this object's
 * monitor. The game thread blocks in the wait methods, and UI callbacks set flags and then call
 * wake or setResult.
 */
public final class GameController implements SoundPlayer.PlaybackListener {

    public enum DialogButton {
        POSITIVE(DialogInterface.BUTTON_POSITIVE),
        NEGATIVE(DialogInterface.BUTTON_NEGATIVE),
        NEUTRAL(DialogInterface.BUTTON_NEUTRAL);

        private int code;

        DialogButton(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than the three dialog buttons.
         */
        public static DialogButton fromCode(int code) {
            for (DialogButton choice : values()) {
                if (choice.code == code) {
                    return choice;
                }
            }
            return null;
        }
    }

    public GameActivity activity;
    public GameState state;
    public AppSettings config;
    public TableRenderer renderer;
    public BasePlayer[] phases;
    public SoundPlayer player;
    public SoundPlayer2 effectPlayer;
    private final Object lock = new Object();
    private Object pendingResult; 
    public Callback callback = null;
    public boolean resumed = true;
    public boolean busy = false;
    public boolean adsBlocked = false;
    public AdFlowController adFlow;
    RectF infoRect;
    RectF kittyRect;
    RectF suitBarRect;
    RectF trickBoxRect;
    RectF leftCorner;
    RectF rightCorner;

    boolean historyEnabled;
    boolean flipEnabled;

    private int flags = 0;

    public GameController(final GameActivity activity,
                          AppSettings config,
                          GameState state,
                          TableRenderer renderer) {
        this.activity = activity;
        this.config = config;
        this.state = state;
        this.renderer = renderer;

        player = SoundPlayer.create(activity, 4, 0F, this);
        historyEnabled = state.settings.isUndoAllowed();
        renderer.layout = new CardAnimator(this, renderer, renderer.boardView, renderer.gameState);
        renderer.loadCardLabels();
        effectPlayer = new SoundPlayer2(activity);

        infoRect = new RectF();
        kittyRect = new RectF();
        suitBarRect = new RectF();
        trickBoxRect = new RectF();
        leftCorner = new RectF();
        rightCorner = new RectF();

        // adFlow stays null below Ice Cream Sandwich, and maybeShowAd checks for that.
        adFlow = DeviceUtils.PLATFORM >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                new AdFlowController(activity, this, state) : null;

        for (Player2 player : state.players) {
            player.attach(activity, renderer, this);
        }
    }

    /**
     * Fills phases by ordinal. This must run before refreshSettings, switchPhase or saveGame,
     * which all iterate or index this array.
     */
    public final void initPhases() {
        PhaseType[] all = PhaseType.values();
        phases = new BasePlayer[all.length];
        for (PhaseType phase : all) {
            phases[phase.ordinal()] = phase.create(activity, this, state, renderer);
        }
    }

    public final void refreshSettings() {
        // apply new preferences
        if (config.portraitSetting.getBooleanValue()) {
            DeviceUtils.setSensorOrientation(activity, activity.isLandscape);
        } else {
            DeviceUtils.unlockOrientation(activity);
        }
        flipEnabled = config.flipSetting.getBooleanValue();
        float volume = config.getShadowStrength();
        player.setVolume(volume);
        effectPlayer.volume = volume;
        this.renderer.highlightSelection = config.highlightToggle.getBooleanValue();
        this.renderer.neutralColor = config.getBackgroundColor();
        // The stroke colour follows the background only up to and including the bid phase.
        if (this.renderer.gameState.phase <= PhaseType.BID.ordinal()) {
            this.renderer.strokePaint.setColor(this.renderer.neutralColor);
        }
        int code = config.colorSchemeSetting.getIntValue();
        AppSettings.LanguageCode labelSet = AppSettings.LanguageCode.fromIndex(code);
        this.renderer.useAltSuitColor = (labelSet == AppSettings.LanguageCode.FOURC);
        String key1 = labelSet.numberName;
        String key2 = labelSet.codeName;
        String key3;
        // The overlay label exists only in the small layout, and a null key3 never triggers an
        // overlay rebuild.
        if (this.renderer.useSmallLayout) {
            switch (AppSettings.LanguageCode.fromIndex(config.colorSchemeSetting.getIntValue())) {
                case RU:
                    key3 = "jkr_ru";
                    break;
                case NL:
                    key3 = "jkr_nl";
                    break;
                default:
                    key3 = "jkr";
                    break;
            }
        } else {
            key3 = null;
        }
        String backImage = config.cardBackSetting.getPrefixedValue();
        this.renderer.layout.lastIndex = -1;
        boolean reload = false;
        // Labels and the back image are rebuilt only once the board has a size (unit > 0). Font
        // size scales with it, so a unit of 800 gives 1.0.
        if (this.renderer.unit > 0F) {
            float fontSize = this.renderer.unit * 0.00125F;
            if (!key1.equals(this.renderer.lastPrimaryKey)) {
                this.renderer.cardRenderer.loadCardSheet(fontSize, key1);
                reload = true;
            }
            if (!key2.equals(this.renderer.lastSecondaryKey)) {
                this.renderer.cardRenderer.loadBackImage(fontSize, key2);
                reload = true;
            }
            if (key3 != null && !key3.equals(this.renderer.lastOverlayKey)) {
                this.renderer.cardRenderer.loadSmallImage(fontSize, key3);
                reload = true;
            }
            if (!backImage.equals(this.renderer.backImageName)) {
                this.renderer.cardBackBitmap = this.renderer.loadBitmap(backImage);
                reload = true;
            }
        }
        this.renderer.lastPrimaryKey = key1;
        this.renderer.lastSecondaryKey = key2;
        this.renderer.lastOverlayKey = key3;
        this.renderer.backImageName = backImage;

        for (BasePlayer phase : phases) {
            phase.applySettings(config);
        }
        for (Player2 player : state.players) {
            player.applyConfig(config);
            if (reload) {
                player.setDirty(true);
            }
        }
        // Any rebuilt label or back image invalidates every cached hand and the round display.
        if (reload) {
            state.roundManager.setDirty(true);
            this.renderer.redraw();
        }
        
        // Clears 4, the bit the menu openers set, so waitWhileBusy can return.
        clearFlag(4);
    }

	/**
	 * Runs one phase on the calling thread and returns true when that phase asks to stop the game
	 * cycle. A negative index does nothing and returns false.
	 */
	final boolean switchPhase(int newPhase) {
        boolean aborted = false;
        if (newPhase < 0) {
            return aborted;
        }
        // Only the first phase switch of a match stamps the start time.
        if (state.matchTime == 0L) {
            state.matchTime = System.currentTimeMillis();
        }
        BasePlayer phase = this.phases[newPhase];
        // While resumed is false, re-entering the current phase keeps its trick state once and
        // then sets resumed. Any other switch starts a fresh trick.
        if (state.phase != newPhase || resumed) {
            phase.resetTrick();
        } else {
            resumed = true;
        }
        this.state.phase = newPhase;
        aborted = phase.playTrick();
        return aborted;
    }

    private void layoutRects() {
        TableRenderer r = this.renderer;
        RectF rect = infoRect;
        if (r.infoBitmap != null) {
            // A 200x80 info bitmap gives boxWidth 100 and boxHeight 20, so the rect spans
            // infoX-100 to infoX+300 and infoY-40 to infoY+100.
            int boxWidth = r.infoBitmap.getWidth() >> 1;
            int boxHeight = r.infoBitmap.getHeight() >> 2;
            rect.left = r.infoX - boxWidth;
            rect.top = r.infoY - 2 * boxHeight;
            rect.right = r.infoX + 3 * boxWidth;
            rect.bottom = r.infoY + 5 * boxHeight;
        }
        r = this.renderer;
        TableRenderer.setRectAround(this.kittyRect,
                r.kittyX, r.kittyY, r.trickCardWidth, r.trickCardHeight);
        r = this.renderer;
        TableRenderer.setRectAround(this.suitBarRect,
                r.suitBarX, r.suitBarY, r.suitBarWidth, r.suitBarHeight);
        r = this.renderer;
        TableRenderer.setRectAround(this.trickBoxRect,
                r.trickBoxX, r.trickBoxY, r.trickBoxWidth, r.trickBoxHeight);
        r = this.renderer;
        // Corner areas cover the top 25% of the width by 12.5% of the height, so an 800x480 board
        // gives 200x60 each.
        float padding = 0.25F * r.boardView.getWidth();
        float rowHeight = 0.125F * r.boardView.getHeight();
        leftCorner.set(0F, 0F, padding, rowHeight);
        rightCorner.set(r.boardView.getWidth() - padding, 0F, r.boardView.getWidth(), rowHeight);
    }

    public final void handleBack() {
        // A sandbox game closes at once, with no confirm dialog and no save.
        if (state.isSandbox()) {
            this.activity.finish();
        } else {
            // Bit 2 marks the confirm dialog as open. onConfirm ignores answers while it is clear,
            // and waitWhileBusy keeps waiting while it is set.
            setFlags(2);
            this.activity.showConfirmDialog(state.paused, adsBlocked);
        }
    }

    /** Asks for a relayout of the board before the next deal. */
    public final void resetBoard() {
        setFlags(512);
    }

    public final void updateAdsBlocked() {
        adsBlocked = !StoreLinks.isAllowed(activity);
    }

    public final void onConfirm(DialogButton which) {
        // Answers arriving while bit 2 is clear, such as a second tap, are dropped.
        if (hasFlag(2)) { handleConfirm(which); }
    }

    private void handleConfirm(DialogButton which) {
        clearFlag(2);
        activity.applyWindowFlags();
        switch (which) {
            // 2304 is 256 | 2048, so the POSITIVE answer sets both the abort bit and the save
            // request.
            case POSITIVE:
                Flags.onSave();
                setFlags(2304); // abort and save
                break;
            case NEGATIVE:
                // NEGATIVE sets only the abort bit, so no save is made.
                setFlags(256);
                break;
        }
        wake();
    }

    public final void onChoice(DialogButton choice) {
        // Only acts while bit 8 is set, so a late or repeated answer is dropped.
        if (hasFlag(8)) {
            handleChoice(choice);
        }
    }

    private void handleChoice(DialogButton choice) {
        clearFlag(8);
        activity.applyWindowFlags();
        switch (choice) {
            case POSITIVE:
                // Clearing busy lets maybeShowAd start the ad flow again right away.
                busy = false;
                maybeShowAd();
                break;
            case NEGATIVE:
                setFlags(2304); // abort and save
                break;
        }
        wake();
    }

    /**
     * notify wakes a single waiter on this monitor. Every wait loop re-checks its flags after
     * waking.
     */
    public final synchronized void wake() {
        notify();
    }

    public final void openSummary() {
        setFlags(4);
        if (flipEnabled) {
            GraphicsUtils.setImmersiveMode(activity.getWindow(), false);
            renderer.redraw();
        }
        Intent intent = new Intent();
        PhaseType phase = state.getPhase();
        intent.putExtra("com.calnozo.fhp.GameData",
                state.getPhase() != PhaseType.BID || activity.extraView == null);
        // Trick history is offered only once a trick exists: at ENDDEAL, at DEALACHV, or during
        // play after the first trick.
        intent.putExtra("com.calnozo.fhp.TrickHist", !state.trickIds.isEmpty() &&
                (phase == PhaseType.ENDDEAL || phase == PhaseType.DEALACHV ||
                        (phase == PhaseType.PLAY && state.trickCount > 0)));
        intent.putExtra("com.calnozo.fhp.ScoreChart", !state.tallies.isEmpty());
        // Saved games are offered only for a non-sandbox game whose paused flag is still set,
        // since saveGame clears it on success.
        intent.putExtra("com.calnozo.fhp.SavedGames", !state.isSandbox() && state.paused);
        activity.startMenu(intent);
    }

    public final void openChart() {
        setFlags(4);
        activity.startInsideGame(
            new Intent(activity, GameChartActivity.class)
                .putExtra("com.calnozo.fhp.ScoreChart", state.tallies.toArray())
                .putExtra("com.calnozo.fhp.PlayerNames",
                        state.handNames(activity.getResources())),
            2131624240);
    }

    public final void openTrickHistory() {
        setFlags(4);
        PhaseType phase = state.getPhase();
        Intent intent = new Intent(activity, TrickHistActivity.class)
                .putExtra("com.calnozo.fhp.PlayerNames",
                        state.handNames(activity.getResources()))
                .putExtra("com.calnozo.fhp.ExtraBytes", state.settings.getRankSetting().ordinal())
                .putExtra("com.calnozo.fhp.PrevTrkInfo", state.trickIdsArray())
                .putExtra("com.calnozo.fhp.PrevTricks", state.tricksArray())
                .putExtra("com.calnozo.fhp.LcsType",
                        phase == PhaseType.ENDDEAL || phase == PhaseType.DEALACHV ||
                        (phase == PhaseType.PLAY &&
                                (historyEnabled || state.trickCount >= 9 || state.isSandbox())));
        activity.startInsideGame(intent, 2131624249);
    }

    public final void openInformation() {
        setFlags(4);
        activity.startInsideGame(
                new Intent(activity, InformationActivity.class),
                2131624243);
    }

    public final void resume() {
        clearFlag(4);
        wake();
    }

    /**
     * Once abort (256) is set, no deferred work runs at all.
     */
    private void processPending() {
        if (hasFlag(256)) {
            return;
        }
        processFlags();
        processSaveRequest();
    }

    private void processFlags() {
        // Bit 65536 holds back relayout (512) and the settings refresh (1024) until flushDeferred
        // clears it.
        if (!hasFlag(65536)) {
            if (clearFlag(512)) {
                relayout();
            }
            if (clearFlag(1024)) {
                refreshSettings();
                this.renderer.redraw();
            }
        }
    }
    
    public final void processSaveRequest() {
        // Bit 131072 holds back the save, which checkAbort then performs.
        if (!hasFlag(131072) && clearFlag(2048)) {
            Flags.onSave();
            saveGame();
        }
    }

    public final void relayout() {
        this.renderer.layoutBoard();
        layoutRects();
        for (Player2 player : state.players) {
            player.setDirty(true);
        }
        state.roundManager.setDirty(true);
        this.renderer.redraw(); 
        maybeShowAd();
    }

    public final boolean checkAbort() {
        // Because of short-circuit evaluation, 2048 is consumed here only when 131072 was set.
        if (clearFlag(131072) && clearFlag(2048)) {
            saveGame();
        }
        return hasFlag(256);
    }

    public final void flushDeferred() {
        if (clearFlag(65536)) {
            processFlags();
        }
    }

    /**
     * Blocks the caller until the dialog yields a button or abort is set, and returns null on
     * abort. Pending work runs after each wake.
     */
    public final DialogButton showDialog(final int resId) {
        processPending();
        if (hasFlag(256)) {
            return null;
        }
        ChoiceDialog dialog = new ChoiceDialog(activity, resId);
        activity.runOnUiThread(dialog);
        DialogButton button = null;
        do {
            try {
                synchronized (GameController.this) {
                    if (dialog.getChoice() == null && !hasFlag(256)) GameController.this.wait();
                }
            } catch (InterruptedException ignore) {
            }
            processPending();
            if (hasFlag(256)) {
                break;
            }
            button = dialog.getChoice();
        } while (button == null);
        activity.runOnUiThread(applyFlagsTask);
        return button;
    }
    
    public final void playEffect(SoundPlayer2.SoundEffect effect) {
        if (effect != null && !hasFlag(256)) {
        	effectPlayer.playSound(effect);
        }
    }
    
    public final void playEffectAt(SoundPlayer2.SoundEffect effect, float volume) {
    	effectPlayer.playSoundAt(effect, volume);
    }
    
    public final synchronized void setFlags(int flags) {
    	this.flags |= flags;
    }
    
    /**
     * Returns whether the bit was set, so a caller can test and consume a request in one step.
     */
    public final synchronized boolean clearFlag(int flag) {
    	boolean cleared = (this.flags & flag) != 0;
    	if (cleared) {
    		this.flags &= ~flag;
    	}
    	return cleared;
    }
    
    public final boolean hasFlag(int flag) {
    	boolean result;
    	synchronized (GameController.this) {
    		result = (flags & flag) != 0;
    	}
    	return result;
    }
    
    public final void requestRedraw() {
        setFlags(4096);
        wake();
    }
    
    /**
     * Waits up to delay ms, ending early on abort (256) or a redraw request (4096), then waits out
     * any open dialog or menu. Returns true on abort or interrupt.
     */
    public final boolean waitForFlags(int delay) {
        boolean aborted = false;
    	long timeout = SystemClock.elapsedRealtime() + delay;
    	processPending();
        // A redraw requested before this call must not end the wait at once.
        clearFlag(4096);
    	while (!hasFlag(256 | 4096)) {
    		long time = SystemClock.elapsedRealtime();
    		if (time >= timeout) {
    			break;
    		}
    		try {
    			synchronized (GameController.this) {
    				if (!hasFlag(256 | 4096)) wait(timeout - time);
    			}
    		} catch (InterruptedException e) {
    			return true;
    		}
    		processPending();
    	}
        aborted = waitWhileBusy();
    	return aborted;
    }
    
    private boolean waitWhileBusy() {
        boolean aborted = false;
    	while (true) {
    		aborted = hasFlag(256);
    		// 15 is 1 | 2 | 4 | 8, so the loop keeps waiting while any of those dialog or menu
    		// bits is set.
    		if (aborted || !hasFlag(15)) {
    			break;
    		}
    		try {
    			synchronized (GameController.this) {
    				if (!hasFlag(256) && hasFlag(15)) wait();
    			}
            } catch (InterruptedException ignore) {
            }
    		processPending();
    	}
        return aborted;
    }
    
    @Override
    public final void onPlaybackFinished() {
        setFlags(8192);
		synchronized (GameController.this) {
			notify();
		}
    }

    public final boolean playTones(int[] taunts) {
        processPending();
        // Cleared before playing, so a completion left over from earlier playback cannot end this
        // wait.
        clearFlag(8192);
    	player.play(taunts);
        while (!hasFlag(8192 | 256)) {
            try {
                synchronized (GameController.this) {
                    if (!hasFlag(8192 | 256)) GameController.this.wait();
                }
            } catch (InterruptedException ignore) {
            }
            processPending();
        }
        return waitWhileBusy();
    }

    /**
     * Returns the value passed to setResult, or null on abort. The slot is cleared either way, so
     * each result is consumed once.
     */
    public final Object waitForResult() {
        Object result = null;
        processPending();
        while (!hasFlag(256)) {
            result = peekResult();
            if (result != null) { break; }
            try {
                synchronized (GameController.this) {
                    if (peekResult() == null && !hasFlag(256)) GameController.this.wait();
                }
            } catch (InterruptedException ignore) {
            }
            processPending();
        }
        clearResult();
        activity.runOnUiThread(applyFlagsTask);
        // An abort during the following busy wait discards the result.
        if (waitWhileBusy()) { result = null; }
        return result;
    }

    public final synchronized void setResult(Object key) {
        pendingResult = key;
        notify();
    }

    private synchronized Object peekResult() {
        return pendingResult;
    }

    private synchronized void clearResult() {
        pendingResult = null;
    }
    
    private final Runnable applyFlagsTask = new Runnable() {
		@Override
		public final void run() {
			activity.applyWindowFlags();
		}
	};

    public final void saveGame() {
        // Saves only a paused, non-sandbox game, and never while Flags.enabled is set.
        if (!state.paused || state.isSandbox() || Flags.enabled) {
            return;
        }
        HashMap<String, Serializable> map = new HashMap<>();
        state.saveState(map);
        state.settings.putValues(map);
        state.saveHands(map);
        int index = state.phase;
        // Phase -1 has no phase state to store.
        if (index >= 0) {
            phases[index].saveState(map);
        }
        SavedGameStore store = new SavedGameStore(activity);
        if (store.saveGame(state.saveSlot, map)) {
            updateAdsBlocked();
            // Clearing paused marks the game as saved, so repeated calls do not rewrite the slot.
            state.paused = false;
        }
    }

    final void maybeShowAd() {
        // busy stays true from here until the positive choice in handleChoice, so only one ad flow
        // runs at a time. No ad is shown before deal number skipAllowance.
        if (adFlow != null && !this.busy && state.dealSeat >= state.skipAllowance) {
            this.busy = true;
            adFlow.show();
        }
    }

    final class ChartLauncher implements Runnable {

        private PlayerInfo info;

        public ChartLauncher(PlayerInfo info) {
            this.info = info;
        }

        @Override
        public final void run() {
            // A null info skips the chart, and the game screen closes either way.
            if (info != null) {
                Intent intent = new Intent(activity, GameChartActivity.class)
                        .putExtra("com.calnozo.fhp.ScoreChart", state.tallies.toArray());
                info.attachTo(intent);
                activity.startActivity(intent);
            }
            activity.finish();
        }
    }

    public interface Callback {
        void onNightModeChanged();
    }
}
