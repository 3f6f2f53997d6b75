/*
 * Maps each pad button to one bit of an int mask, from 0x1 up to 0x20000.
 */
package com.xj.gamesir.sdk.model;

/**
 * The pad buttons; each value is a bit of its own, so composite buttons OR them into one mask.
 */
public enum GamesirButton {
    BUTTON_UP(0x1),
    BUTTON_DOWN(0x2),
    BUTTON_LEFT(0x4),
    BUTTON_RIGHT(0x8),
    BUTTON_A(0x10),
    BUTTON_B(0x20),
    BUTTON_C(0x40),
    BUTTON_X(0x80),
    BUTTON_Y(0x100),
    BUTTON_Z(0x200),
    BUTTON_L1(0x400),
    BUTTON_R1(0x800),
    BUTTON_L2(0x1000),
    BUTTON_R2(0x2000),
    BUTTON_THUMBL(0x4000),
    BUTTON_THUMBR(0x8000),
    BUTTON_START(0x10000),
    BUTTON_SELECT(0x20000);

    /**
     * There are eighteen distinct bits, so a held set such as A and B gives the unique mask 0x10 |
     * 0x20 = 0x30.
     */
    private final int value;

    GamesirButton(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
