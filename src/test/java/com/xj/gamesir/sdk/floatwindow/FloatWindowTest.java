/*
 * Tests of the floating icon and connect dialog, which live in MyWindowManager's static views.
 * windows() lists the views added through the shadow window manager, so what is on screen is
 * checked by membership and count. setUp only creates the interceptor, so a test can set the icon
 * location or hide the icon before resume(ii) creates FloatWindowService and returns its
 * controller.
 */
package com.xj.gamesir.sdk.floatwindow;

import static com.xj.gamesir.sdk.floatwindow.MyWindowManager.*;
import static com.xj.gamesir.sdk.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.drawable.*;
import android.view.*;

import com.xj.gamesir.sdk.*;
import com.xj.gamesir.sdk.bluetooth.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private final Application app = app();
    private InputInterceptor ii;
    /**
     * Controller returned by resume(ii), kept so a test can destroy the service and watch the
     * windows go.
     */
    private ServiceController<FloatWindowService> service;

    @Before
    public void setUp() {
        reset();
        ii = interceptor(2, new Pads.Recorder());
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static int iconColor() {
        // The icon's state is read from the default color of its GradientDrawable background.
        return ((GradientDrawable) iconView.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void iconShowsWhileTheInterceptorIsResumed() {
        // The location must be set before resume for the icon to appear at RIGHT|TOP gravity.
        ii.setIconLocation(IconLocation.RIGHT_TOP);
        service = resume(ii);
        assertEquals(List.of(iconView), windows());
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((WindowManager.LayoutParams) iconView.getLayoutParams()).gravity);
        ii.onResume();
        // A further onResume leaves two registered receivers.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        // OnDestory unregisters every receiver and unbinds one connection, but the icon stays
        // until the service itself is destroyed.
        ii.OnDestory();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        assertTrue(windows().isEmpty());

        // With the icon hidden, resuming adds no window at all.
        ii.setHiddenConnectIcon();
        service = resume(ii);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dialogOpensFromTheInterceptorAndTheIcon() {
        // Both settings are made before resume. The recommend flag changes the HID label, and the
        // device name is shown in the dialog.
        FloatWindowConfig.setRecommendHID(true);
        conn_dev_name = "Gamesir-G3s";
        service = resume(ii);
        ii.openConnectDialog();
        assertTrue(windows().contains(dialogView));
        assertEquals("设备: Gamesir-G3s", nameView.getText().toString());
        assertEquals("HID模式(推荐)", hidLabel.getText().toString());
        ii.closeConnectDialog();
        // Closing the dialog leaves only the icon window.
        assertEquals(1, windows().size());

        // With HID unsupported, opening the dialog from the icon hides the HID button's whole row.
        isHIDSupport = false;
        iconView.performClick();
        assertEquals(2, windows().size());
        assertEquals(View.GONE, ((View) hidButton.getParent()).getVisibility());
        // The dialog's last child closes it, after which dialogView is null.
        dialogView.getChildAt(dialogView.getChildCount() - 1).performClick();
        assertNull(dialogView);
    }

    @Test
    public void bluetoothCallbacksUpdateIconAndDialog() {
        BluetoothDevice pad = device("00:11:22:33:44:55", "Gamesir-G3s", BluetoothDevice.BOND_BONDED);
        service = resume(ii);
        // A fresh service shows the disconnected color until onHidConnected.
        assertEquals(COLOR_DISCONNECTED, iconColor());
        ii.onHidConnected(pad);
        assertEquals(COLOR_CONNECTED, iconColor());
        ii.openConnectDialog();
        assertEquals("断开", hidButton.getText().toString());
        assertEquals("设备: Gamesir-G3s", nameView.getText().toString());
        assertEquals("Gamesir-G3s HID模式连接成功", logView.getText().toString());

        ii.onHidDisConnected(pad);
        // updateSppStatus sets the SPP button text directly, with no connection behind it.
        updateSppStatus("断开");
        assertEquals("连接", hidButton.getText().toString());
        assertEquals("断开", sppButton.getText().toString());
        assertEquals(COLOR_DISCONNECTED, iconColor());
        // The disconnect line is appended after the earlier success line.
        assertTrue(logView.getText().toString().endsWith("\nGamesir-G3s HID模式断开连接"));
    }

    @Test
    public void dialogButtonsConnectOrDisconnectByState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pad = device("00:11:22:33:44:55", "Gamesir-G3s", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(pad));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        Pads.HidProxy proxy = new Pads.HidProxy();
        // The proxy already lists the pad as connected, yet the first HID click still connects, so
        // the buttons go by MyWindowManager's static flags and not by the proxy.
        proxy.connected.add(pad);
        service = resume(ii);
        ii.openConnectDialog();

        hidButton.performClick();
        assertEquals(List.of("connect Gamesir-G3s"), proxy.calls);
        // A HID connect click also starts discovery.
        assertTrue(adapter.isDiscovering());
        sppButton.performClick();
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        bleButton.performClick();
        // The BLE button starts an LE scan, which leaves a registered scan callback.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Setting the static flags directly switches the HID and SPP buttons to disconnect: one
        // more proxy call and a stop of GamesirService.
        isHIDConnnected = isSPPConnnected = true;
        hidButton.performClick();
        assertEquals("disconnect Gamesir-G3s", proxy.calls.get(1));
        sppButton.performClick();
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
