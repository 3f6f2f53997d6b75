/*
 * Disconnects each device in a delivered HID list whose name passes
 * GamesirUtil.checkHidDeviceName.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

final class HidDisconnectListener implements HidConncetUtil.GetHidConncetListListener {
    private final HidConncetUtil util;

    /**
     * The instance argument is not kept.
     */
    HidDisconnectListener(BluetoothInstance instance, HidConncetUtil util) {
        this.util = util;
    }

    @Override
    public final void getSuccess(ArrayList list) {
        // The raw list is cast unchecked, so a non-device element throws ClassCastException here.
        for (BluetoothDevice bluetoothDevice : (ArrayList<BluetoothDevice>) list) {
            if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName()))
                util.disconnect(bluetoothDevice);
        }
    }
}
