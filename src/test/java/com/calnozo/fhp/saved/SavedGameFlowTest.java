package com.calnozo.fhp.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calnozo.fhp.R;
import com.calnozo.fhp.StartupActivity;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.GameScreen;
import com.calnozo.fhp.menu.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Saving and restoring through the screens. The licence check stays in force, so a new game started
 * from the main menu here is a quick game without a save slot; the games that save are given the slot
 * GameActivity gives a game it may save (a new name, or the file it was restored from).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedGameFlowTest {

    @Before
    public void giveTheDeviceAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1c0a9e7b3f2468");
    }

    /** A new game with a save slot, run to the player's first bid. */
    static GameScreen gameWithASlot() throws InterruptedException {
        GameScreen game = GameScreen.start(GameScreen.newGameIntent());
        game.state().saveSlot = SavedGameStore.newSaveFileName();
        game.pump(game::bidPanelShown, true);
        return game;
    }

    /** The in-game menu's Save item, as the player taps it. */
    static void saveFromTheMenu(GameScreen game) {
        game.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult request = shadowOf(game.activity).getNextStartedActivityForResult();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, request.intent).setup().get();
        menu.findViewById(R.id.saveGame).performClick();
        shadowOf(game.activity).receiveResult(request.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /**
     * The main menu as the app starts it. Close it before a save or delete: its receiver is handed the
     * activity on a device but Robolectric hands it the base context.
     */
    static ActivityController<StartupActivity> mainMenu() {
        ActivityController<StartupActivity> menu = Robolectric.buildActivity(StartupActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return menu;
    }

    static boolean savedButtonEnabled() {
        ActivityController<StartupActivity> menu = mainMenu();
        boolean enabled = menu.get().findViewById(R.id.mmb_saved).isEnabled();
        menu.pause().stop().destroy();
        return enabled;
    }

    @Test
    public void aGameIsSavedFromTheMenuAndOnQuitting() throws InterruptedException {
        assertFalse(savedButtonEnabled());
        GameScreen game = gameWithASlot();
        File file = new File(game.activity.getFilesDir(), game.state().saveSlot);
        saveFromTheMenu(game);
        assertTrue(file.exists());
        assertEquals(game.activity.getString(R.string.toast_game_saved),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(savedButtonEnabled());

        long saved = file.lastModified();
        game.pump(() -> game.state().paused, true);
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.pump(game.activity::isFinishing, false);
        assertTrue(file.lastModified() >= saved);
    }
}
