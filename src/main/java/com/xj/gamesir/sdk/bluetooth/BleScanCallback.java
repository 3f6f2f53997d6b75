/*
 * Handles BLE scan results by dropping any result that lacks an address or name. The first device
 * whose lowercased name contains the matched substring stops the scan, and its address is stored
 * on the shared BluetoothInstance. If no service is held, binding starts and BleServiceConnection
 * connects once the bind completes; otherwise the held service connects at once.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    private BluetoothInstance instance;

    BleScanCallback(BluetoothInstance instance) {
        this.instance = instance;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (TextUtils.isEmpty(device.getAddress()) || TextUtils.isEmpty(device.getName())) {
            return;
        }
        if (device.getName().toLowerCase().contains("gamesir")) {
            BluetoothInstance.adapter.stopLeScan(this);
            instance.address = device.getAddress();
            // A null service means no bind has completed yet, or BleServiceConnection cleared it
            // after a disconnect.
            if (instance.bleService == null) {
                Intent gattServiceIntent = new Intent(instance.context, BluetoothBLeService.class);
                instance.context.bindService(gattServiceIntent, instance.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (instance.address != null)
                    instance.bleService.connect(instance.address);
            }
        }
    }
}
