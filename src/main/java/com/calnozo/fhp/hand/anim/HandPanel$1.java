package com.calnozo.fhp.hand.anim;

final class HandPanel$1 implements Runnable {
    final HandPanel panel;

    HandPanel$1(HandPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        // Caching the mode first stops onNightModeChanged from rebuilding again for the same
        // value.
        panel.nightMode = panel.activity.isLandscape;
        panel.rebuildPanel();
    }
}
