package com.xj.gamesir.sdk;

/**
 * A pad key: KeyEvent action, GamesirButton value and pad index 1 to 4.
 */
public class ButtonEvent {

    private int action;
    private int keyCode;
    private int gamepadIndex;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }
}
