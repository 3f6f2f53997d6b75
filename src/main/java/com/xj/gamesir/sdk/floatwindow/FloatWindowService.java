package com.xj.gamesir.sdk.floatwindow;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Shows the floating connect icon while the InputInterceptor is bound to it, and opens and closes
 * the connect dialog.
 */
public class FloatWindowService extends Service {

    private final IBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (FloatWindowConfig.isDisplayConnectIcon()) {
            MyWindowManager.createIcon(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void openDialog() {
        MyWindowManager.createDialog(this);
    }

    public void closeDialog() {
        MyWindowManager.removeDialog(this);
    }

    @Override
    public void onDestroy() {
        MyWindowManager.removeDialog(this);
        MyWindowManager.removeIcon(this);
        super.onDestroy();
    }
}
