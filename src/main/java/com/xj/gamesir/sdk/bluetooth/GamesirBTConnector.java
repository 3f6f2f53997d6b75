package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.xj.gamesir.sdk.FoundDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Connects an RFCOMM socket to a pad, retrying a few times 2 s apart, then reads its reports on a
 * thread of its own until the link ends.
 */
public class GamesirBTConnector extends AsyncTask<Void, Void, Boolean> {

    private static final int MAX_RETRY = 3;
    private static final long RETRY_DELAY = 2000L;

    private final FoundDevice foundDevice;
    private final String uuid;
    private final Context context;
    private volatile boolean stopRetry = false;
    private volatile BluetoothSocket socket;
    private volatile Thread readThread;

    public GamesirBTConnector(FoundDevice foundDevice, String uuid, Context context) {
        this.foundDevice = foundDevice;
        this.uuid = uuid;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BluetoothDevice device = foundDevice.getBluetoothDevice();
        for (int attempt = 1; !stopRetry; attempt++) {
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
                socket.connect();
                onConnected(device);
                return true;
            } catch (IOException e) {
                LogUtil.e("GamesirListener", "GamesirBTConnector connect failed " + attempt + " " + e.toString());
                closeSocket();
                if (attempt >= MAX_RETRY || stopRetry) {
                    break;
                }
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        return false;
    }

    private void onConnected(final BluetoothDevice device) throws IOException {
        final String mac = device.getAddress();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        BluetoothInstance.getInstance().putDeviceToConnectedDevice(mac);
        sendState("ACTION_SPP_CONNECTED", device);
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] report = new byte[4];
                try {
                    while (true) {
                        in.readFully(report);
                        KeyBroadcastHelper.sendReport(context, mac, report);
                    }
                } catch (IOException e) {
                    LogUtil.d("GamesirListener", "GamesirBTConnector link ended " + e.toString());
                }
                closeSocket();
                KeyBroadcastHelper.clear(mac);
                BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(mac, mac.hashCode());
                sendState("ACTION_SPP_DISCONNECTED", device);
            }
        }, "GamesirSPP-" + mac);
        readThread.start();
    }

    private void sendState(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    public void stopRetryConnect() {
        stopRetry = true;
    }

    /**
     * Stops the retries and ends the link; the read thread then reports the disconnection.
     */
    public void disconnect() {
        stopRetryConnect();
        closeSocket();
        if (readThread != null) {
            readThread.interrupt();
        }
    }
}
