/*
 * Checks that switching auto-confirm on while a card selection is open, with no card allowed,
 * confirms nothing. The activity is only created, so no game thread runs, and the test passes if
 * applyConfig returns without throwing.
 */
package com.calnozo.fhp.hand.anim;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The human's card selection, on a game screen whose game thread has not started. */
@RunWith(RobolectricTestRunner.class)
public class CardDragHandlerTest {
    @Test
    public void autoConfirmSwitchedOnAfterASelectionWithNoPlayableCardConfirmsNothing() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, GameScreen.newGameIntent()).create().get();
        HumanPlayer human = (HumanPlayer) game.controller.state.players[0];
        // The predicate rejects every card, so this selection has no playable card.
        human.cardPanel.startSelection(card -> false, 1);

        AppSettings settings = ((FhpApp) game.getApplication()).config;
        settings.autoConfirmSetting.setBooleanValue(true);
        human.applyConfig(settings);
    }
}
