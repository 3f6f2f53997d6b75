/*
 * Runs the interceptor's config fetch against a local client API server and checks what lands in
 * the gamesir_config preferences, the support mode that results and the usage report that is sent.
 */
package com.xj.gamesir.sdk;

import static com.xj.gamesir.sdk.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.*;
import android.view.*;

import com.sun.net.httpserver.*;
import com.xj.gamesir.sdk.bluetooth.*;
import com.xj.gamesir.sdk.floatwindow.*;

import java.io.*;
import java.net.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        reset();
        prefs = app().getSharedPreferences("gamesir_config", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunFetchesTheConfigAndLaterRunsReadItLocally() throws Exception {
        // The extra lines set a forbidden value of 0 for this app's package and a one-entry pad
        // list with a drive name and a display name.
        clientApi("forbidden." + app().getPackageName() + "=0",
                "gamesirList=[{\"driveName\":\"Xiaoji Pad X1\",\"keyName\":\"小鸡手柄X1\",\"vid\":\"2b3c\",\"pid\":\"0001\"}]");
        new InputInterceptor(app(), new Pads.Recorder());
        // The fetch is done off the main thread; the stored pad list shows that it has finished.
        await(() -> prefs.contains("gamesir_gamesirlist"));
        assertEquals(0, InputInterceptor.supportMode);
        assertEquals(0, prefs.getInt("gamesir_forbidden", -1));
        assertTrue(FloatWindowConfig.isRecommendHID());
        assertTrue(prefs.getBoolean("gamesir_supportHID", false));

        InputDevice x1 = pad(30, "Xiaoji Pad X1", 1, 1, true);
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 30, 0, 0, 0);
        shadowOf(key).setDevice(x1);
        InputInterceptor.supportMode = 2;
        // A device named in the fetched list counts as a Gamesir pad, and its display name comes
        // from the entry's keyName.
        assertTrue(new InputInterceptor(app(), new Pads.Recorder()).CheckIsGamesir(key));
        assertEquals("小鸡手柄X1", InputDeviceUtil.getDisplayName(app(), x1));

        long lastTime = prefs.getLong("gamesir_lastTime", 0);
        // lastTime was just written, so a new interceptor reads the stored config instead of
        // fetching, and the forbidden value set here becomes the support mode.
        prefs.edit().putInt("gamesir_forbidden", 1).commit();
        new InputInterceptor(app(), new Pads.Recorder());
        // Leaves time for a fetch, had one started, to write a new lastTime.
        Thread.sleep(300);
        assertEquals(lastTime, prefs.getLong("gamesir_lastTime", 0));
        assertEquals(1, InputInterceptor.supportMode);
    }

    @Test
    public void failedOrRefusedFetchChangesNothing() throws Exception {
        // reset() points the client API at port 1, so this fetch fails without reaching a server.
        new InputInterceptor(app(), new Pads.Recorder());
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // An answer with status 0 is refused, so its forbidden and connect fields must not be
            // applied.
            byte[] answer = "{\"status\":0,\"forbidden\":0,\"connect\":[\"hid\"],\"gamesirList\":[]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        System.setProperty("clientapi.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        new InputInterceptor(app(), new Pads.Recorder());
        Thread.sleep(500);
        refusing.stop(0);
        assertEquals(2, InputInterceptor.supportMode);
        // Neither attempt stores anything, and the mode stays at the reset value of 2.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(FloatWindowConfig.isRecommendHID());
    }

    @Test
    public void usageReportReachesTheClientApi() throws Exception {
        ByteArrayOutputStream printed = clientApi();
        InputInterceptor.report_usage("Gamesir-G3s", "Pixel", InputInterceptor.HID_CONNECT_MODEL);
        await(() -> printed.toString().contains("connect_model"));
        String line = printed.toString();
        // The server prints the fields it receives; HID_CONNECT_MODEL is sent as hid_model.
        assertTrue(line, line.contains("joystick_model=Gamesir-G3s device_model=Pixel connect_model=hid_model"));
    }
}
