/*
 * Counterpart of HidConnectListener: when the input-device profile proxy arrives and util.device
 * is set, it calls the proxy's disconnect(BluetoothDevice) by reflection.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Method;

final class HidProxyDisconnectListener implements BluetoothProfile.ServiceListener {
    private HidConncetUtil util;

    HidProxyDisconnectListener(HidConncetUtil util) {
        this.util = util;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        try {
            if (profile == HidConncetUtil.getInputDeviceHiddenConstant()) {
                if (util.device != null) {
                    LogUtil.d("onServiceConnected", "disconnect proxy name = " + proxy.getClass().getName());
                    Method disconnect = proxy.getClass().getMethod("disconnect",BluetoothDevice.class);
                    // Any exception from the lookup or the call, such as NoSuchMethodException, is
                    // swallowed by the empty catch, so a failed disconnect leaves no trace.
                    disconnect.invoke(proxy,util.device);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        LogUtil.d("onServiceConnected","disconnect ------- onServiceDisconnected");
    }
}
