package com.xj.gamesir.sdk.floatwindow;

import android.view.Gravity;

/**
 * Where the connect icon sits on the screen.
 */
public enum IconLocation {
    LEFT_TOP(Gravity.LEFT | Gravity.TOP),
    LEFT_CENTER(Gravity.LEFT | Gravity.CENTER_VERTICAL),
    LEFT_BOTTOM(Gravity.LEFT | Gravity.BOTTOM),
    RIGHT_TOP(Gravity.RIGHT | Gravity.TOP),
    RIGHT_CENTER(Gravity.RIGHT | Gravity.CENTER_VERTICAL),
    RIGHT_BOTTOM(Gravity.RIGHT | Gravity.BOTTOM);

    private final int gravity;

    IconLocation(int gravity) {
        this.gravity = gravity;
    }

    public int value() {
        return gravity;
    }
}
