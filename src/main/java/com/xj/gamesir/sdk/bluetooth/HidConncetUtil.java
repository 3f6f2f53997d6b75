package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;

/**
 * Connects, disconnects and lists HID pads through the adapter's HID (input device) profile proxy.
 */
public class HidConncetUtil {

    private Context context;
    //the device to connect or disconnect when the proxy arrives
    BluetoothDevice device;
    //connected HID pads, filled by the proxy listeners
    ArrayList deviceList = new ArrayList();
    GetHidConncetListListener listListener;

    public interface GetHidConncetListListener {
        void getSuccess(ArrayList list);
    }

    public HidConncetUtil(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        getProxy(new HidConnectListener(this));
    }

    public void disconnect(BluetoothDevice device) {
        this.device = device;
        getProxy(new HidProxyDisconnectListener(this));
    }

    public void getHidConncetList(GetHidConncetListListener listener) {
        this.listListener = listener;
        getProxy(new ProfileListListener(this));
    }

    public void pair(BluetoothDevice device) {
        device.createBond();
    }

    private void getProxy(BluetoothProfile.ServiceListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, listener, getInputDeviceHiddenConstant());
        }
    }

    /**
     * @return the hidden BluetoothProfile.INPUT_DEVICE, or HID_HOST when it can't be read
     */
    public static int getInputDeviceHiddenConstant() {
        try {
            return BluetoothProfile.class.getField("INPUT_DEVICE").getInt(null);
        } catch (Exception e) {
            return BluetoothProfile.HID_HOST;
        }
    }
}
