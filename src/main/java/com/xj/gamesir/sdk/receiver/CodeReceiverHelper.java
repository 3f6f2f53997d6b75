/*
 * Turns key broadcasts from the pad service into composite and plain button callbacks on the
 * listener, and copies BLE connect, disconnect and scan broadcasts into MyWindowManager's state
 * and log. Each key code is treated as one button bit and folded into a per-pad pressed mask. That
 * mask is looked up in the composite map that setAllCompositeButton hands in. Key broadcasts are
 * ignored while supportMode is 1.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

/**
 * Receives the key broadcasts of SPP and BLE pads and the BLE link broadcasts.
 */
public class CodeReceiverHelper extends BroadcastReceiver {

    /**
     * Fixed when the receiver is built, so later mode changes elsewhere do not reach it.
     */
    private final int supportMode;
    private final IGameSirEventListener eventListener;
    //pad index -> (button mask -> composite name), shared with the InputInterceptor
    private SparseArray<SparseArray<String>> compositeButtonMap = new SparseArray<>();
    //pressed button bits of each gamepad
    private final int[] pressedButtons = new int[InputInterceptor.maxSupportGamepadNumber];

    public CodeReceiverHelper(int supportMode, IGameSirEventListener eventListener) {
        this.supportMode = supportMode;
        this.eventListener = eventListener;
    }

    /**
     * Stores the caller's map itself, so changes made to that map later are seen here without
     * another call.
     */
    public void setAllCompositeButton(SparseArray<SparseArray<String>> compositeButtonMap) {
        this.compositeButtonMap = compositeButtonMap;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("KEY_CODE_FROM_SERVICE_SDK".equals(action)) {
            if (supportMode != 1) {
                // Missing extras default to key code 0, a down action and device 0; a code of 0
                // changes no bits.
                onKeyCode(intent.getIntExtra("keyCode", 0), intent.getIntExtra("action", KeyEvent.ACTION_DOWN),
                        intent.getIntExtra("deviceId", 0));
            }
        } else if ("ACTION_BLE_CONNECTED".equals(action) || "ACTION_BLE_DISCONNECTED".equals(action)) {
            boolean connected = "ACTION_BLE_CONNECTED".equals(action);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device == null ? "" : device.getName();
            MyWindowManager.isBLEConnnected = connected;
            MyWindowManager.conn_dev_name = name;
            MyWindowManager.updateConnLog(name + (connected ? " BLE模式连接成功" : " BLE模式断开连接"));
            MyWindowManager.updateConnIcon();
            InputInterceptor.gamesirBLEConnected = connected;
            if (connected) {
                // Usage is reported on connect only; a disconnect just sets the flags to false.
                InputInterceptor.report_usage(name, Build.MODEL, InputInterceptor.BLE_CONNECT_MODEL);
            }
        } else if ("ACTION_BLE_SCAN_START".equals(action)) {
            MyWindowManager.updateConnLog("搜索BLE设备开始...");
        } else if ("ACTION_BLE_SCAN_STOP".equals(action)) {
            MyWindowManager.updateConnLog("搜索BLE设备结束...");
        }
    }

    private void onKeyCode(int keyCode, int keyAction, int deviceId) {
        int gamepadIndex = GamesirIndex.getGamapadIndex(deviceId);
        // Pad indexes start at 1, so with four slots index 1 uses slot 0 and index 4 uses slot 3.
        int slot = (gamepadIndex - 1) % InputInterceptor.maxSupportGamepadNumber;
        int pressedOld = pressedButtons[slot];
        //same rule as InputInterceptor.onKeyDown/onKeyUp
        if (keyAction == KeyEvent.ACTION_DOWN) {
            // The key code is OR-ed in as a bit, so it must be a single GamesirButton value for
            // the mask to stay a set of held buttons.
            pressedButtons[slot] |= keyCode;
        } else {
            pressedButtons[slot] &= ~keyCode;
        }
        // Example: holding A (0x10) and then pressing B (0x20) looks up 0x30 and fires a
        // registered A+B down; releasing A looks up the old 0x30 and fires its up, and the mask
        // drops to 0x20.
        SparseArray<String> buttonCodes = compositeButtonMap.get(gamepadIndex);
        //down: the mask now pressed; up: the mask before the release
        String compositeName = buttonCodes == null ? null
                : buttonCodes.get(keyAction == KeyEvent.ACTION_DOWN ? pressedButtons[slot] : pressedOld);
        if (compositeName != null) {
            CompositeButtonEvent compositeEvent = new CompositeButtonEvent();
            compositeEvent.setCompositeName(compositeName);
            compositeEvent.setEventTime(SystemClock.uptimeMillis());
            // Any action other than down is reported as up for the composite, while the button
            // event below keeps the raw action.
            compositeEvent.setAction(keyAction == KeyEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
            compositeEvent.setGamepadIndex(gamepadIndex);
            // The composite event goes out before the plain button event for the same key.
            eventListener.onGamesirCompositeButtonEvent(compositeEvent);
        }
        ButtonEvent buttonEvent = new ButtonEvent();
        buttonEvent.setAction(keyAction);
        buttonEvent.setKeyCode(keyCode);
        buttonEvent.setGamepadIndex(gamepadIndex);
        eventListener.onGamesirButtonEvent(buttonEvent);
    }
}
