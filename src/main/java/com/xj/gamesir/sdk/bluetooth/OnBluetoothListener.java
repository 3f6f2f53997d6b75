package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth events that BluetoothBroadcastReceiver hands on.
 */
public interface OnBluetoothListener {

    void onHidConnected(BluetoothDevice device);

    void onHidDisConnected(BluetoothDevice device);

    void onDeviceFound(BluetoothDevice device);

    void onBondedSuccess(BluetoothDevice device);

    void onBondedFaild(BluetoothDevice device);

    void onUnBonded(BluetoothDevice device);

    void onSPPConnected(BluetoothDevice device);

    void onSPPDisConnected(BluetoothDevice device);

    void onSearchStart();

    void onSearchOver();
}
