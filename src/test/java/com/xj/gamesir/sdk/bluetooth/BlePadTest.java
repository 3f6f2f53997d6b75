/*
 * Robolectric tests for the BLE path. connect() starts an auto-connect and feeds scan results
 * through the adapter's single registered LE callback. It then raises the connection on the newest
 * GATT the pad opened and idles the main looper so posted work runs. The tests then check the
 * static flags in MyWindowManager and InputInterceptor, the connect log, the reports captured by
 * clientApi(), and the KeyEvents recorded for the interceptor.
 */
package com.xj.gamesir.sdk.bluetooth;

import static android.bluetooth.BluetoothDevice.*;
import static com.xj.gamesir.sdk.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.bluetooth.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.xj.gamesir.sdk.*;
import com.xj.gamesir.sdk.floatwindow.*;
import com.xj.gamesir.sdk.bluetooth.ble.*;

import java.io.*;
import java.time.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class BlePadTest {

    /**
     * The pad's address. disconnectClearsTheBleState finds the first GATT again through
     * adapter.getRemoteDevice(MAC), so it must match the address given to device() in connect().
     */
    private static final String MAC = "00:11:22:33:44:88";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Pads.Recorder listener = new Pads.Recorder();
    /**
     * Stream from clientApi(). The tests search its text for report fields such as connect_model.
     */
    private ByteArrayOutputStream reports;
    private InputInterceptor ii;

    @Before
    public void setUp() throws Exception {
        reset();
        reports = clientApi();
        // Declares the bluetooth_le system feature on the shadow package manager before any
        // connect is tried.
        shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        // Creates a BluetoothBLeService through Robolectric and registers its onBind result with
        // bindable() for that class.
        bindable(BluetoothBLeService.class, Robolectric.buildService(BluetoothBLeService.class).create().get().onBind(null));
        ii = interceptor(2, listener);
        resume(ii);
    }

    /** Scans and connects the pad; the system reports the GATT link up. */
    private BluetoothGatt connect() {
        BluetoothInstance.getInstance().autoConnectToBLE(app());
        // getSingleLeScanCallback fails unless exactly one LE scan callback is registered, so
        // autoConnectToBLE must have started the scan by this point.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device("00:11:22:33:44:66", "BT Keyboard", BOND_NONE), -40, new byte[0]);
        // A device whose name is not a Gamesir pad leaves the scan running, so its callback is
        // still registered.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        BluetoothDevice pad = device(MAC, "Gamesir-G3s", BOND_NONE);
        scan.onLeScan(pad, -40, new byte[0]);
        // The first Gamesir pad seen stops the scan, which leaves no callbacks.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idle();
        // Takes the last GATT, not the first. disconnectClearsTheBleState connects the same device
        // twice, so on the second call index 0 is the GATT already closed and index 1 is the live
        // one.
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(shadowOf(pad).getBluetoothGatts().size() - 1);
        shadowOf(gatt).notifyConnection(MAC);
        // Idles again so the connection callback's posted work, flags and log line included, is
        // done before the caller asserts.
        idle();
        return gatt;
    }

    @Test
    public void scanConnectsTheFirstGamesirPad() throws Exception {
        connect();
        assertTrue(MyWindowManager.isBLEConnnected);
        assertTrue(InputInterceptor.gamesirBLEConnected);
        assertEquals("Gamesir-G3s", MyWindowManager.conn_dev_name);
        // The log holds exactly the scan-start line and the success line, joined by one newline.
        assertEquals("搜索BLE设备开始...\nGamesir-G3s BLE模式连接成功", connLog());
        // Polls, because the connect report may be written after connect() has returned.
        await(() -> reports.toString().contains("connect_model=ble_model"));
        BluetoothInstance.getInstance().scanLeDevice(app(), false);
        idle();
        assertTrue(connLog().endsWith("Gamesir-G3s BLE模式连接成功\n搜索BLE设备结束..."));
        // Advancing the clock ten seconds adds a second scan-end line after the manual stop, so a
        // delayed scan stop queued at scan start still fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(connLog().endsWith("搜索BLE设备结束...\n搜索BLE设备结束..."));
    }

    @Test
    public void notificationsBecomeButtonEvents() {
        BluetoothGatt gatt = connect();
        // Random UUIDs for the service and characteristic, so the events asserted below must
        // arrive whatever UUID the notify characteristic has.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic keys = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(keys);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        // The test feeds notifications straight to the GATT callback. The first report is expected
        // to give an ACTION_DOWN with key code 0x10000, and the all-zero report an ACTION_UP.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys, new byte[] {0, 1, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys, new byte[] {0, 0, 0, 0});
        idle();
        assertEquals(2, listener.buttons.size());
        assertEquals(0x10000, listener.buttons.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, listener.buttons.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, listener.buttons.get(1).getAction());
        // Key events carry gamepad index 1 for this pad.
        assertEquals(1, listener.buttons.get(1).getGamepadIndex());
    }

    @Test
    public void disconnectClearsTheBleState() {
        assertFalse(shadowOf(connect()).isClosed());
        // OnDestory alone must close the GATT from the first connect, found again through the
        // device's GATT list.
        ii.OnDestory();
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).isClosed());

        // The interceptor is resumed again, as in setUp, before the second connect.
        resume(ii);
        BluetoothGatt gatt = connect();
        assertTrue(MyWindowManager.isBLEConnnected);
        ii.openConnectDialog();
        // bleButton is a static field of MyWindowManager, read through reflection.
        Button bleButton = ReflectionHelpers.getStaticField(MyWindowManager.class, "bleButton");
        // While BLE is connected the button offers disconnect. Clicking it must close the GATT,
        // clear both BLE flags and log the disconnect line.
        assertEquals("断开", bleButton.getText().toString());
        bleButton.performClick();
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(MyWindowManager.isBLEConnnected);
        assertFalse(InputInterceptor.gamesirBLEConnected);
        assertTrue(connLog().endsWith("Gamesir-G3s BLE模式断开连接"));
    }
}
