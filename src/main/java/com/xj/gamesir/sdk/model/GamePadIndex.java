/*
 * Names the four pad slots; value() gives the one-based number that events carry as their pad
 * index.
 */
package com.xj.gamesir.sdk.model;

/**
 * The four pads, numbered 1 to 4.
 */
public enum GamePadIndex {
    GAMEPAD_1(1),
    GAMEPAD_2(2),
    GAMEPAD_3(3),
    GAMEPAD_4(4);

    private final int value;

    GamePadIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
