package com.calnozo.fhp.game.flow;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The map GameController.saveGame writes for a game, built the same way, for a test's save file
 * that is already on the device (saveHands is package access).
 */
public final class SaveData {
    public static HashMap<String, Serializable> of(GameController controller) {
        GameState state = controller.state;
        HashMap<String, Serializable> map = new HashMap<>();
        state.saveState(map);
        state.settings.putValues(map);
        state.saveHands(map);
        if (state.phase >= 0) controller.phases[state.phase].saveState(map);
        return map;
    }
}
