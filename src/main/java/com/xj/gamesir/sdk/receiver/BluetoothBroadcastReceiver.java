/*
 * Turns Bluetooth discovery, bonding and link broadcasts into calls on one OnBluetoothListener,
 * and refreshes the input device list and connection icon when a USB device is attached or
 * detached. ACL link events are passed on as HID links only while BluetoothInstance reports no SPP
 * link. The SPP link actions are plain strings matched exactly as sent.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

/**
 * Hands the system's Bluetooth and USB broadcasts, and the SPP link broadcasts, on to an
 * OnBluetoothListener.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private final OnBluetoothListener listener;

    public BluetoothBroadcastReceiver(OnBluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are dropped before any extra is read.
        if (action == null) {
            return;
        }
        // Null for broadcasts that carry no device extra; the discovery callbacks take no device,
        // so only the device cases pass it on.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                listener.onDeviceFound(device);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // Missing extras default to ERROR, which matches no branch below, so nothing is
                // reported.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only finished transitions are reported: BONDING to NONE is a failed pairing and
                // BONDED to NONE an unpairing, while entering BONDING reports nothing.
                if (state == BluetoothDevice.BOND_BONDED) {
                    listener.onBondedSuccess(device);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    listener.onBondedFaild(device);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                    listener.onUnBonded(device);
                }
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                listener.onSearchStart();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                listener.onSearchOver();
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                // An ACL event that arrives while an SPP link is up is not reported as a HID link;
                // the SPP actions below report that link instead.
                if (!BluetoothInstance.getInstance().isConnSPP()) {
                    listener.onHidConnected(device);
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                if (!BluetoothInstance.getInstance().isConnSPP()) {
                    listener.onHidDisConnected(device);
                }
                break;
            case "ACTION_SPP_CONNECTED":
                listener.onSPPConnected(device);
                break;
            case "ACTION_SPP_DISCONNECTED":
                listener.onSPPDisConnected(device);
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnIcon();
                break;
            default:
                break;
        }
    }
}
