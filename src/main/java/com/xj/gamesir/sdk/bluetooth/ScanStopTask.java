/*
 * Ends a BLE scan by clearing the scanning flag on BluetoothInstance and stopping the scan for the
 * given callback. It then broadcasts an ACTION_BLE_SCAN_STOP intent through the given context.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

final class ScanStopTask implements Runnable {
    private BluetoothInstance instance;
    private final BluetoothAdapter.LeScanCallback scanCallback;
    private final Context context;

    ScanStopTask(BluetoothInstance instance, BluetoothAdapter.LeScanCallback scanCallback, Context context) {
        this.instance = instance;
        this.scanCallback = scanCallback;
        this.context = context;
    }


    @Override
    public final void run() {
        BluetoothInstance.setScanning(instance, false);
        LogUtil.d("GamesirListener", "autoConnectToBLE --- stopLeScan");
        // stopLeScan stops only a scan that was started with this same callback object.
        BluetoothInstance.adapter.stopLeScan(scanCallback);
        Intent intentBLEScanStop = new Intent("ACTION_BLE_SCAN_STOP");
        context.sendBroadcast(intentBLEScanStop);
    }
}
