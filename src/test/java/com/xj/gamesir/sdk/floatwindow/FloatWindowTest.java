package com.xj.gamesir.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.Pads;
import com.xj.gamesir.sdk.bluetooth.GamesirService;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private final Application app = Pads.app();
    private InputInterceptor ii;
    private ServiceController<FloatWindowService> service;

    @Before
    public void setUp() {
        Pads.reset();
        ii = Pads.interceptor(2, new Pads.Recorder());
    }

    /** Resumes the interceptor; the system creates the service that it binds. */
    private void resume() {
        service = Robolectric.buildService(FloatWindowService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatWindowService.class),
                service.get().onBind(null));
        ii.onResume();
        Pads.idle();
        shadowOf(app).clearStartedServices();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static int iconColor() {
        return ((GradientDrawable) MyWindowManager.iconView.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void iconShowsWhileTheInterceptorIsResumed() {
        ii.setIconLocation(IconLocation.RIGHT_TOP);
        resume();
        assertEquals(Collections.singletonList(MyWindowManager.iconView), windows());
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((WindowManager.LayoutParams) MyWindowManager.iconView.getLayoutParams()).gravity);
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        ii.OnDestory();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        assertTrue(windows().isEmpty());

        ii.setHiddenConnectIcon();
        resume();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dialogOpensFromTheInterceptorAndTheIcon() {
        FloatWindowConfig.setRecommendHID(true);
        MyWindowManager.conn_dev_name = "Gamesir-G3s";
        resume();
        ii.openConnectDialog();
        assertTrue(windows().contains(MyWindowManager.dialogView));
        assertEquals("设备: Gamesir-G3s", MyWindowManager.nameView.getText().toString());
        assertEquals("HID模式(推荐)", MyWindowManager.hidLabel.getText().toString());
        ii.closeConnectDialog();
        assertEquals(1, windows().size());

        MyWindowManager.isHIDSupport = false;
        MyWindowManager.iconView.performClick();
        assertEquals(2, windows().size());
        assertEquals(View.GONE, ((View) MyWindowManager.hidButton.getParent()).getVisibility());
        MyWindowManager.dialogView.getChildAt(MyWindowManager.dialogView.getChildCount() - 1).performClick();
        assertNull(MyWindowManager.dialogView);
    }

    @Test
    public void bluetoothCallbacksUpdateIconAndDialog() {
        BluetoothDevice pad = Pads.device("00:11:22:33:44:55", "Gamesir-G3s", BluetoothDevice.BOND_BONDED);
        resume();
        assertEquals(MyWindowManager.COLOR_DISCONNECTED, iconColor());
        ii.onHidConnected(pad);
        assertEquals(MyWindowManager.COLOR_CONNECTED, iconColor());
        ii.openConnectDialog();
        assertEquals("断开", MyWindowManager.hidButton.getText().toString());
        assertEquals("设备: Gamesir-G3s", MyWindowManager.nameView.getText().toString());
        assertEquals("Gamesir-G3s HID模式连接成功", MyWindowManager.logView.getText().toString());

        ii.onHidDisConnected(pad);
        MyWindowManager.updateSppStatus("断开");
        assertEquals("连接", MyWindowManager.hidButton.getText().toString());
        assertEquals("断开", MyWindowManager.sppButton.getText().toString());
        assertEquals(MyWindowManager.COLOR_DISCONNECTED, iconColor());
        assertTrue(MyWindowManager.logView.getText().toString().endsWith("\nGamesir-G3s HID模式断开连接"));
    }

    @Test
    public void dialogButtonsConnectOrDisconnectByState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pad = Pads.device("00:11:22:33:44:55", "Gamesir-G3s", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        Pads.HidProxy proxy = new Pads.HidProxy();
        proxy.connected.add(pad);
        resume();
        ii.openConnectDialog();

        MyWindowManager.hidButton.performClick();
        assertEquals(Collections.singletonList("connect Gamesir-G3s"), proxy.calls);
        assertTrue(adapter.isDiscovering());
        MyWindowManager.sppButton.performClick();
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        MyWindowManager.bleButton.performClick();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        MyWindowManager.isHIDConnnected = MyWindowManager.isSPPConnnected = true;
        MyWindowManager.hidButton.performClick();
        assertEquals("disconnect Gamesir-G3s", proxy.calls.get(1));
        MyWindowManager.sppButton.performClick();
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
