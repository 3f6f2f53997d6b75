/*
 * Receives the result of the bind that BleScanCallback starts. On connect it takes the service
 * from its LocalBinder, initializes it, connects to the address the scan stored, and marks the
 * service bound on BluetoothInstance. On disconnect it clears the reference and the flag, so the
 * next scan match binds again.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

final class BleServiceConnection implements ServiceConnection {
    private BluetoothInstance instance;

    BleServiceConnection(BluetoothInstance instance) {
        this.instance = instance;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        LogUtil.d("GamesirListener", "autoConnectToBLE  --- onServiceConnected");
        instance.bleService = ((BluetoothBLeService.LocalBinder) service).getService();
        instance.bleService.initialize();
        instance.bleService.connect(instance.address);
        BluetoothInstance.setBleServiceBound(instance, true);
    }
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        instance.bleService = null;
        BluetoothInstance.setBleServiceBound(instance, false);
    }
}
