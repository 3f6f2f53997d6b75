/*
 * Tests of the classic Bluetooth, HID and USB paths. send() broadcasts a system intent and idles
 * the main looper, so receivers registered by the resumed interceptor have run before each
 * assertion. Assertions read the connect log, the connect and disconnect calls recorded by
 * HidProxy, the services the app started, and the static flags. The last two tests cover
 * InputDeviceUtil's name mapping and the adapter wrappers of BluetoothInstance.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.Pads.*;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.hardware.input.*;
import android.hardware.usb.*;

import com.xj.gamesir.sdk.*;
import com.xj.gamesir.sdk.floatwindow.*;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEventsTest {

    private final Application app = app();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Both devices are bonded. Only the pad has a Gamesir name, and the keyboard is expected to be
     * ignored throughout.
     */
    private final BluetoothDevice pad = device("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
    private final BluetoothDevice keyboard = device("00:11:22:33:44:66", "BT Keyboard", BOND_BONDED);
    /**
     * A new HidProxy for each test. Its calls list holds strings like "connect Gamesir-G3s" in
     * call order, and its connected list is what the code under test sees as connected.
     */
    private Pads.HidProxy proxy;
    private InputInterceptor ii;

    @Before
    public void setUp() {
        reset();
        shadowOf(adapter).setEnabled(true);
        proxy = new Pads.HidProxy();
        ii = interceptor(2, new Pads.Recorder());
        resume(ii);
    }

    /**
     * bondStates is either empty or exactly previous then new bond state. Any other count adds no
     * bond extras. For example send(ACTION_BOND_STATE_CHANGED, pad, BOND_BONDED, BOND_NONE)
     * reports an unbind.
     */
    private void send(String action, BluetoothDevice device, int... bondStates) {
        Intent intent = new Intent(action).putExtra(EXTRA_DEVICE, device);
        if (bondStates.length == 2) {
            intent.putExtra(EXTRA_PREVIOUS_BOND_STATE, bondStates[0]).putExtra(EXTRA_BOND_STATE, bondStates[1]);
        }
        app.sendBroadcast(intent);
        // Idling here makes the receivers' work synchronous for the caller.
        idle();
    }

    @Test
    public void bluetoothBroadcastsReachTheListener() {
        send(ACTION_FOUND, keyboard);
        send(ACTION_BOND_STATE_CHANGED, keyboard, BOND_BONDED, BOND_NONE);
        // Found and unbond events for a non-Gamesir device write nothing to the connect log.
        assertEquals("", connLog());

        BluetoothDevice fresh = device("00:11:22:33:44:77", "Gamesir-G4", BOND_NONE);
        // setCreatedBond(true) makes createBond succeed, so the unbonded G4 reads BOND_BONDED
        // right after it is found.
        shadowOf(fresh).setCreatedBond(true);
        send(ACTION_FOUND, fresh);
        assertEquals(BOND_BONDED, fresh.getBondState());
        send(ACTION_FOUND, pad);
        send(ACTION_BOND_STATE_CHANGED, fresh, BOND_BONDING, BOND_BONDED);
        // G3s is already bonded, so it is connected on discovery. G4 is connected only once its
        // bond change to BOND_BONDED arrives, which is why it comes second.
        assertEquals(List.of("connect Gamesir-G3s", "connect Gamesir-G4"), proxy.calls);
        // With the SPP mode set, finding the pad starts GamesirService.
        BluetoothInstance.getInstance().setConnSPP(true);
        send(ACTION_FOUND, pad);
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        send(ACTION_BOND_STATE_CHANGED, fresh, BOND_BONDING, BOND_NONE);
        send(ACTION_BOND_STATE_CHANGED, pad, BOND_BONDED, BOND_NONE);
        // Adapter discovery broadcasts carry no device, so send() is given null.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // Expected log, in order: the G4 found and bonding lines, the G3s found and bonded lines
        // twice, G4's bond failure (BONDING to NONE), the G3s unbind (BONDED to NONE), then
        // discovery start and end.
        assertEquals("发现设备 Gamesir-G4\nGamesir-G4 正在绑定...\n发现设备 Gamesir-G3s\nGamesir-G3s 绑定成功\n"
                + "发现设备 Gamesir-G3s\nGamesir-G3s 绑定成功\nGamesir-G4 绑定失败\nGamesir-G3s 解绑成功\n搜索设备开始...\n搜索设备结束...",
                connLog());
    }

    @Test
    public void hidPadsConnectAndDisconnectThroughTheProfileProxy() throws Exception {
        ByteArrayOutputStream reports = clientApi();
        shadowOf(adapter).setBondedDevices(Set.of(pad, keyboard));
        // Of the two bonded devices only the Gamesir pad gets a connect call, and discovery is
        // started as well.
        BluetoothInstance.getInstance().autoConnectToHID(app);
        assertEquals(List.of("connect Gamesir-G3s"), proxy.calls);
        assertTrue(adapter.isDiscovering());

        // A device with a null name, the keyboard, and two Gamesir pads with differently cased
        // names are all reported connected.
        proxy.connected.addAll(List.of(device("00:11:22:33:44:99", null, BOND_BONDED), keyboard, pad, device("00:11:22:33:44:88", "GameSir-T4 Pro", BOND_BONDED)));
        BluetoothInstance.getInstance().disConnectHID(app);
        // Only the two Gamesir pads are disconnected, so name matching ignores case and the
        // null-named device is passed over.
        assertEquals(List.of("connect Gamesir-G3s", "disconnect Gamesir-G3s", "disconnect GameSir-T4 Pro"), proxy.calls);

        // An ACL connect of the pad sets both HID flags and the device name, and sends a report
        // with hid_model and the pad's name.
        send(ACTION_ACL_CONNECTED, pad);
        assertTrue(MyWindowManager.isHIDConnnected);
        assertTrue(InputInterceptor.gamesirHidConnected);
        assertEquals("Gamesir-G3s", MyWindowManager.conn_dev_name);
        await(() -> reports.toString().contains("connect_model=hid_model"));
        assertTrue(reports.toString().contains("joystick_model=Gamesir-G3s"));
        send(ACTION_ACL_DISCONNECTED, pad);
        assertFalse(InputInterceptor.gamesirHidConnected);
    }

    @Test
    public void usbPadsSetTheConnectedDeviceName() {
        // Only device 41 has a GameSir name.
        pad(40, "Keyboard", 1, 1, false);
        // The attach broadcast is expected to set the USB flag and to store the display name
        // instead of the raw input-device name.
        pad(41, "GameSir-G3s Controller", 0, 0, true);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, null);
        assertTrue(MyWindowManager.isUSBConnnected);
        assertEquals("小鸡手柄G3", MyWindowManager.conn_dev_name);

        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(41);
        // isHIDConnnected is forced true before the detach, and afterwards isHIDSupport is
        // expected to be false along with the USB flag.
        MyWindowManager.isHIDConnnected = true;
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, null);
        assertFalse(MyWindowManager.isUSBConnnected);
        assertFalse(MyWindowManager.isHIDSupport);

        // cutDeviceName trims and drops any text before the Gamesir name. A name that starts with
        // it comes back unchanged.
        assertEquals("Gamesir-G2", InputDeviceUtil.cutDeviceName(" xiaoji Gamesir-G2 "));
        assertEquals("Gamesir-G2u", InputDeviceUtil.cutDeviceName("Gamesir-G2u"));
        // Display names come from the device name first. Device 43 gets the G3 label from its
        // vendor and product ids alone, and an unknown device keeps its own name.
        assertEquals("小鸡手柄蓝牙", InputDeviceUtil.getDisplayName(app, pad(42, "Gamesir-G2u  2.4G", 0, 0, true)));
        assertEquals("小鸡手柄G3", InputDeviceUtil.getDisplayName(app, pad(43, "Wireless Pad", 0x05ac, 0x055a, true)));
        assertEquals("Other Pad", InputDeviceUtil.getDisplayName(app, pad(44, "Other Pad", 0x1234, 0x5678, true)));
    }

    @Test
    public void adapterCallsWorkOnTheDefaultAdapter() {
        BluetoothInstance bt = BluetoothInstance.getInstance();
        // The second startDiscovery returns ALREADY_ONGOING, while forceDiscovery restarts a
        // running discovery.
        assertEquals(BluetoothInstance.DISCOVERY_STARTED, bt.startDiscovery());
        assertEquals(BluetoothInstance.DISCOVERY_ALREADY_ONGOING, bt.startDiscovery());
        assertEquals(BluetoothInstance.DISCOVERY_RESTARTED, bt.forceDiscovery());
        assertTrue(bt.stopDiscovery());
        assertFalse(bt.isDiscovering());
        bt.setDeviceName("Player One");
        assertEquals("Player One", bt.getDeviceName());
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", bt.getDeviceAddress());

        // Connected devices are tracked by MAC string, independent of any real link.
        bt.putDeviceToConnectedDevice("00:11:22:33:44:55");
        assertTrue(bt.isConnected("00:11:22:33:44:55"));
        bt.removeDeviceFromConnectedDevice("00:11:22:33:44:55", 0);
        assertFalse(bt.isConnected("00:11:22:33:44:55"));

        // turnOffBluetooth and initBluetooth switch the default adapter off and back on.
        assertTrue(bt.turnOffBluetooth());
        assertFalse(bt.isOn());
        assertTrue(bt.initBluetooth());
        assertTrue(bt.isOn());
    }
}
