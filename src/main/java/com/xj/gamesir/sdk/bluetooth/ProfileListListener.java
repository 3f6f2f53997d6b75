/*
 * When the input-device profile proxy arrives, rebuilds util.deviceList from the proxy's connected
 * devices. A device is kept if it passes GamesirUtil.checkHidDeviceName, has one exact name, or
 * contains one substring. The list is then handed to util.listListener.getSuccess.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

final class ProfileListListener implements BluetoothProfile.ServiceListener {
    private HidConncetUtil util;

    ProfileListListener(HidConncetUtil util) {
        this.util = util;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        try {
            // Uses Log directly, so unlike LogUtil these lines print regardless of isDebug.
            Log.e("mybluetooth", "onServiceConnected getlist");
            if (profile == HidConncetUtil.getInputDeviceHiddenConstant()) {
                util.deviceList.clear();
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice bluetoothDevice : devices) {
                    Log.e("mybluetooth", "getlist connectedDevices  name = " + bluetoothDevice.getName());
                    if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName()) ||
                            "SKY-001".equals(bluetoothDevice.getName()) || (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("Mojing"))) {
                        util.deviceList.add(bluetoothDevice);
                        Log.e("mybluetooth", "getlist connectedDevices add  " + bluetoothDevice.getName());
                    }
                }
            }
            // Runs for any profile; with another profile the list is neither cleared nor refilled.
            // An exception thrown by the listener is swallowed by the empty catch below.
            util.listListener.getSuccess(util.deviceList);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {

    }
}
