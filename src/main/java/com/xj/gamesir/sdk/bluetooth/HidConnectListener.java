/*
 * When the input-device profile proxy arrives, appends each connected device that passes a name
 * filter to util.deviceList. Then, if util.device is set, it calls the proxy's
 * connect(BluetoothDevice) by reflection.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Method;
import java.util.List;

final class HidConnectListener implements BluetoothProfile.ServiceListener {
    private HidConncetUtil util;

    HidConnectListener(HidConncetUtil util) {
        this.util = util;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        try {
            // Proxies for any other profile are ignored.
            if (profile == HidConncetUtil.getInputDeviceHiddenConstant()) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice bluetoothDevice : devices) {
                    // The substring test on the trimmed name is case-sensitive, and one exact name
                    // is also accepted. The list is not cleared first, so repeated callbacks add
                    // the same device again.
                    if ((bluetoothDevice.getName() != null && bluetoothDevice.getName().trim().contains("Gamesir")) || "SKY-001".equals(bluetoothDevice.getName()))
                        util.deviceList.add(bluetoothDevice);
                }
                if (util.device != null) {
                    LogUtil.d("onServiceConnected", "proxy name = " + proxy.getClass().getName());
                    // getMethod finds only public methods, and any failure, including a missing
                    // method, lands in the empty catch.
                    Method connect = proxy.getClass().getMethod("connect",BluetoothDevice.class);
                    connect.invoke(proxy,util.device);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        LogUtil.d("onServiceConnected","------- onServiceDisconnected");
    }
}
