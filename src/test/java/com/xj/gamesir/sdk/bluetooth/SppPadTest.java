/*
 * Tests of the SPP path. connect() makes BluetoothInstance request GamesirService, then builds
 * that service from the recorded start intent and runs its onStartCommand, because Robolectric
 * only records a started service. The connection work runs off the test thread, so tests poll with
 * await or block on the connector's future. Bytes written at the pad's end of the RFCOMM socket
 * are expected to come back as button and composite events on the Recorder of interceptor 2.
 */
package com.xj.gamesir.sdk.bluetooth;

import static android.bluetooth.BluetoothDevice.*;
import static com.xj.gamesir.sdk.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.bluetooth.*;
import android.view.*;

import com.xj.gamesir.sdk.*;
import com.xj.gamesir.sdk.floatwindow.*;
import com.xj.gamesir.sdk.model.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

@RunWith(RobolectricTestRunner.class)
public class SppPadTest {

    /**
     * The hash of this address is the key for the pad's gamepad index in GamesirIndex.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Pads.Recorder listener = new Pads.Recorder();
    private BluetoothDevice pad;
    private InputInterceptor ii;

    @Before
    public void setUp() {
        reset();
        pad = device(MAC, "Gamesir-G3s", BOND_BONDED);
        // Only this pad is bonded, so it is the one autoConnectToSPP picks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pad));
        ii = interceptor(2, listener);
        resume(ii);
    }

    /** The pad's end of the RFCOMM socket. */
    private OutputStream padSide() throws IOException {
        // Bytes written to this stream are what the socket's input stream yields to the reading
        // side.
        return shadowOf(pad.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
    }

    /** Starts the service as the system does for autoConnectToSPP's request. */
    private ServiceController<GamesirService> connect() {
        BluetoothInstance.getInstance().autoConnectToSPP(app());
        // getNextStartedService takes the intent autoConnectToSPP asked for, so each connect()
        // consumes one start request.
        return Robolectric.buildService(GamesirService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void autoConnectToSppConnectsTheBondedPad() throws Exception {
        ByteArrayOutputStream reports = clientApi();
        connect();
        await(() -> InputInterceptor.gamesirSppConnected);
        assertTrue(BluetoothInstance.getInstance().isConnected(MAC));
        assertTrue(MyWindowManager.isSPPConnnected);
        assertEquals("Gamesir-G3s SPP模式连接成功", connLog());
        // The report is polled for because it is sent after the link comes up.
        await(() -> reports.toString().contains("connect_model=spp_model1"));
        assertTrue(reports.toString().contains("joystick_model=Gamesir-G3s"));
    }

    @Test
    public void padReportsBecomeButtonAndCompositeEvents() throws Exception {
        Pads.Recorder ignored = new Pads.Recorder();
        // A second interceptor at index 1 with its own recorder must receive none of this pad's
        // events.
        resume(interceptor(1, ignored));
        // The combo is registered before connecting, so the first report can already trigger it.
        ii.registerCompositeButtons("combo", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        connect();
        await(() -> BluetoothInstance.getInstance().isConnected(MAC));
        // From this input the test expects four button events in order: 0x10 down, 0x20 down, 0x10
        // up, 0x20 up, all with gamepad index 1.
        padSide().write(new byte[] {0, 0, 0, 0x10, 0, 0, 0, 0x30, 0, 0, 0, 0});
        await(() -> listener.buttons.size() == 4);
        int[][] expected = {{KeyEvent.ACTION_DOWN, 0x10}, {KeyEvent.ACTION_DOWN, 0x20}, {KeyEvent.ACTION_UP, 0x10}, {KeyEvent.ACTION_UP, 0x20}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], listener.buttons.get(i).getAction());
            assertEquals(expected[i][1], listener.buttons.get(i).getKeyCode());
            assertEquals(1, listener.buttons.get(i).getGamepadIndex());
        }
        // Checks that 0x20 is BUTTON_B's value, which links the pressed keys to the registered
        // combo.
        assertEquals(GamesirButton.BUTTON_B.value(), expected[1][1]);
        assertEquals(2, listener.composites.size());
        // Two composite events follow, with action 0 and then action 1.
        assertEquals(0, listener.composites.get(0).getAction());
        assertEquals(1, listener.composites.get(1).getAction());
        assertTrue(ignored.buttons.isEmpty());
    }

    @Test
    public void disconnectEndsTheLinkAndFreesThePadIndex() throws Exception {
        ServiceController<GamesirService> service = connect();
        await(() -> InputInterceptor.gamesirSppConnected);
        // While connected, the pad's MAC hash holds index 1.
        assertEquals(1, GamesirIndex.getGamapadIndex(MAC.hashCode()));
        BluetoothInstance.getInstance().disConnectSPP(app());
        // disConnectSPP stops GamesirService. Robolectric only records the stop, so the test
        // destroys the controller itself to run onDestroy.
        assertEquals(GamesirService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        await(() -> !InputInterceptor.gamesirSppConnected);
        assertFalse(BluetoothInstance.getInstance().isConnected(MAC));
        assertFalse(MyWindowManager.isSPPConnnected);
        assertTrue(connLog().endsWith("Gamesir-G3s SPP模式断开连接"));
        // After the disconnect an unrelated key also gets index 1, so the pad's index was released
        // for reuse.
        assertEquals(1, GamesirIndex.getGamapadIndex(12345));
    }

    @Test
    public void failingConnectStopsAfterItsRetriesOrAtForceDiscovery() throws Exception {
        BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The refusal is set before connect(), so the connector's attempts for the pad are
        // expected to fail.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        connect();
        GamesirBTConnector connector = BluetoothInstance.getInstance().getBTConnector();
        // Once its retries are used up the connector's future resolves to false, well within five
        // seconds.
        assertFalse((Boolean) connector.get(5, TimeUnit.SECONDS));

        connect();
        connector = BluetoothInstance.getInstance().getBTConnector();
        // The pause lets the second connector start attempting. forceDiscovery is then expected to
        // end it early with false, inside three seconds.
        Thread.sleep(200);
        BluetoothInstance.getInstance().forceDiscovery();
        assertFalse((Boolean) connector.get(3, TimeUnit.SECONDS));
        assertFalse(BluetoothInstance.getInstance().isConnected(MAC));
    }
}
