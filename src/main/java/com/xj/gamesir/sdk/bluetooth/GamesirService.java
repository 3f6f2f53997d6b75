package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xj.gamesir.sdk.FoundDevice;

import java.util.ArrayList;

/**
 * Connects each pad it is started with ("SPP_DEVICE") over SPP; stopping it ends all the links.
 */
public class GamesirService extends Service {

    private final ArrayList<GamesirBTConnector> connectors = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FoundDevice device = intent == null ? null : intent.getParcelableExtra("SPP_DEVICE");
        if (device != null) {
            LogUtil.d("GamesirListener", "3--> GamesirService connectToSpp");
            BluetoothInstance.getInstance().connectToSpp(this, device);
            connectors.add(BluetoothInstance.getInstance().getBTConnector());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d("GamesirListener", "dis--> 2 --> GamesirService onDestroy");
        for (GamesirBTConnector connector : connectors) {
            connector.disconnect();
        }
        connectors.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
