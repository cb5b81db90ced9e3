package com.calnozo.common.widget;

import android.view.View;

/**
 * Defines the contract a callback must meet to be called when a color has changed on a color palette.
 */
public interface OnColorChangeListener {

    /**
     * Called when a new color has been picked.
     *
     * @param palette the palette picked from.
     * @param color the color picked.
     */
    void onColorChanged(final View palette, int color);
}
