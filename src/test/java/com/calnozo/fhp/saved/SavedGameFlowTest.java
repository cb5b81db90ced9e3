package com.calnozo.fhp.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.StartupActivity;
import com.calnozo.fhp.game.Bid;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.game.flow.SaveData;
import com.calnozo.fhp.game.phase.PhaseType;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Saving and restoring through the screens. The licence check stays in force, so a new game started
 * here is a quick game without a save slot; a restored game has its file as slot. The first save is
 * test data already on the device: a game played here to where it stands, written by the app's store.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGameFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GameScreen> games = new ArrayList<>();
    private ActivityController<StartupActivity> menu;

    @Before
    public void openTheMainMenu() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a9e7b3f2468");
        menu = Robolectric.buildActivity(StartupActivity.class).setup();
        // A device hands the receiver the activity that registered it; Robolectric hands it the
        // sender's context, so the receiver is passed on to the menu here.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction("com.calnozo.fhp.action.LIST_MODIFIED")) {
                BroadcastReceiver receiver = registered.broadcastReceiver;
                app.unregisterReceiver(receiver);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        receiver.onReceive(menu.get(), intent);
                    }
                }, registered.intentFilter);
            }
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        menu.pause().stop();
    }

    @After
    public void endTheGames() {
        // Destroying ends the game thread, which waits for the player.
        for (GameScreen game : games) if (!game.activity.isDestroyed()) game.controller.pause().stop().destroy();
    }

    /** Whether the main menu's Saved button is enabled, seen on coming back to it. */
    private boolean savedEnabled() {
        shadowOf(Looper.getMainLooper()).idle();
        menu.restart().start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        boolean enabled = menu.get().findViewById(R.id.mmb_saved).isEnabled();
        menu.pause().stop();
        return enabled;
    }

    /** The main menu's Saved button, tapped; returns the screen it opens. */
    private Intent tapSaved() {
        shadowOf(Looper.getMainLooper()).idle();
        menu.restart().start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        menu.get().findViewById(R.id.mmb_saved).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        menu.pause().stop();
        return shadowOf(menu.get()).getNextStartedActivity();
    }

    /** A new game from the new-game screen: a quick game, without a save slot. */
    private GameScreen newGame() {
        GameScreen game = GameScreen.start(GameScreen.newGameIntent());
        games.add(game);
        return game;
    }

    /** Test data: the game as it stands, written to a new save file by the app's store; its file. */
    private File saveOnTheDevice(GameScreen game) {
        String name = SavedGameStore.newSaveFileName();
        assertTrue(new SavedGameStore(app).saveGame(name, SaveData.of(game.activity.controller)));
        return new File(app.getFilesDir(), name);
    }

    /** The game a restore intent opens, checked to stand where it was left before it runs on. */
    private GameScreen restore(Intent intent, String left) {
        ActivityController<GameActivity> built = Robolectric.buildActivity(GameActivity.class, intent).create();
        assertEquals(left, where(built.get().controller.state));
        GameScreen game = new GameScreen(built.start().resume().visible());
        games.add(game);
        return game;
    }

    /** The in-game menu's Save item, as the player taps it. */
    private static void saveFromTheMenu(GameScreen game) {
        game.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult request = shadowOf(game.activity).getNextStartedActivityForResult();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, request.intent).setup().get();
        menu.findViewById(R.id.saveGame).performClick();
        shadowOf(game.activity).receiveResult(request.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /** Plays along until the game, with something new to save, waits in the phase for the player. */
    private static void playTo(GameScreen game, PhaseType phase) throws InterruptedException {
        game.playAlong(() -> game.state().getPhase() == phase && game.state().unsaved
                && (phase == PhaseType.ENDDEAL || game.bidPanelShown() || game.selecting()));
    }

    /** Back, then the dialog's save and quit; returns where the game was left. */
    private static String saveAndQuit(GameScreen game) throws InterruptedException {
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.pump(() -> !game.state().unsaved && game.activity.isFinishing(), false);
        return where(game.state());
    }

    /** Deal, phase, trick, bid, hands and scores. */
    private static String where(GameState s) {
        StringBuilder text = new StringBuilder().append(s.getPhase()).append(" deal ").append(s.dealCount)
                .append(" trick ").append(s.trickCount).append(" bid ").append(Bid.encode(s.currentBid));
        for (Player2 p : s.players) text.append(" | ").append(p.getCards()).append(' ').append(p.getPlayerScore().getScore());
        return text.toString();
    }

    @Test
    public void aRestoredGameSavesFromTheMenuAndOnQuittingAndTheOnlySaveReopensWhereItWasLeftInEachPhase() throws InterruptedException {
        assertFalse(savedEnabled());
        GameScreen first = newGame();
        first.pump(first::bidPanelShown, true);
        File file = saveOnTheDevice(first);
        String left = where(first.state());
        first.controller.pause().stop().destroy();
        assertTrue(savedEnabled());

        // Restored first where the device's save left it, at the bid; then where the game saved
        // itself in the in-game menu (DISCARD) and in the back dialog (PLAY, ENDDEAL).
        for (PhaseType phase : new PhaseType[] { PhaseType.DISCARD, PhaseType.PLAY, PhaseType.ENDDEAL, null }) {
            Intent restore = tapSaved();
            assertEquals(GameActivity.class.getName(), restore.getComponent().getClassName());
            assertEquals(file.getName(), restore.getStringExtra("com.calnozo.fhp.FileName"));
            GameScreen game = restore(restore, left);
            if (phase == null) return;
            if (phase == PhaseType.DISCARD) game.bidTenNoTrumps();
            playTo(game, phase);
            if (phase == PhaseType.DISCARD) {
                assertTrue(file.setLastModified(0));
                left = where(game.state());
                saveFromTheMenu(game);
                assertTrue(file.lastModified() > 0);
                assertEquals(app.getString(R.string.toast_game_saved), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
                assertFalse(game.state().unsaved);
                game.controller.pause().stop().destroy();
            } else {
                left = saveAndQuit(game);
            }
        }
    }

    @Test
    public void theListShowsAndRestoresEachSaveAndDeletesThemAndACorruptSaveIsRemoved() throws Exception {
        GameScreen game = newGame();
        List<String> saved = new ArrayList<>();
        List<File> files = new ArrayList<>();
        PhaseType[] phases = { PhaseType.BID, PhaseType.PLAY };
        for (PhaseType phase : phases) {
            playTo(game, phase);
            files.add(saveOnTheDevice(game));
            saved.add(where(game.state()));
        }
        game.controller.pause().stop().destroy();
        File corrupt = new File(app.getFilesDir(), "G1.sav");
        try (FileOutputStream out = new FileOutputStream(corrupt)) {
            out.write("not a saved game".getBytes());
        }

        Intent list = tapSaved();
        assertFalse(corrupt.exists());
        String refused = app.getString(R.string.toast_error_restoring_game, app.getString(R.string.application_name), "");
        assertTrue(shadowOf(app).getShownToasts().stream()
                .anyMatch(t -> ((TextView) t.getView()).getText().toString().startsWith(refused)));
        assertEquals(RestoreGameActivity.class.getName(), list.getComponent().getClassName());
        RestoreGameActivity restore = Robolectric.buildActivity(RestoreGameActivity.class, list).setup().get();
        ListView rows = restore.findViewById(R.id.rstr_list);
        assertEquals(2, rows.getCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String title = ((TextView) row.findViewById(R.id.game_title)).getText().toString();
            assertTrue(title, title.startsWith((i + 1) + ". " + app.getString(R.string.player_default_name) + " - "));
            assertTrue(((TextView) row.findViewById(R.id.game_details)).getText().toString()
                    .endsWith(app.getString(phases[i].nameId)));
        }
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent opened = shadowOf(restore).getNextStartedActivity();
        assertEquals(files.get(1).getName(), opened.getStringExtra("com.calnozo.fhp.FileName"));
        assertEquals(list.getIntExtra("com.calnozo.fhp.LcsType", -9), opened.getIntExtra("com.calnozo.fhp.LcsType", -8));
        assertFalse(opened.hasExtra("com.calnozo.fhp.SavedGames"));
        assertTrue(restore.isFinishing());
        restore(opened, saved.get(1)).controller.pause().stop().destroy();

        restore = Robolectric.buildActivity(RestoreGameActivity.class, list).setup().get();
        rows = restore.findViewById(R.id.rstr_list);
        for (int left = 1; left >= 0; left--) {
            File file = new File(app.getFilesDir(), ((SavedGameInfo) rows.getItemAtPosition(0)).fileName);
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(file.exists());
            assertEquals(left, rows.getCount());
        }
        assertTrue(restore.isFinishing());
        assertFalse(savedEnabled());
    }
}
