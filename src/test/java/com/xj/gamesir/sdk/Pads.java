/*
 * Helpers shared by the Robolectric tests. reset() clears the SDK's static fields, flags and
 * window views between tests. pad() and device() register input and Bluetooth devices with the
 * system shadows. interceptor() and clientApi() decide whether a config fetch happens and which
 * server it reaches. Recorder collects listener callbacks, and HidProxy answers the system's HID
 * profile requests. Call reset() before each test, because the SDK keeps its state in statics that
 * outlive a test.
 */
package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.*;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.hardware.input.*;
import android.os.*;
import android.util.*;
import android.view.*;

import com.xj.gamesir.sdk.bluetooth.*;
import com.xj.gamesir.sdk.floatwindow.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;

import clientapi.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

/** Test helpers: static state reset, pads, a recording listener and the client API stand-in. */
public class Pads {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the SDK's static state back as a fresh process has it; no request leaves the machine. */
    public static void reset() {
        // The client API goes to port 1 on loopback, so any fetch or report fails locally unless a
        // test sets the property elsewhere.
        System.setProperty("clientapi.url", "http://127.0.0.1:1/clientapi/");
        setStaticField(BluetoothInstance.class, "instance", null);
        setStaticField(BluetoothInstance.class, "adapter", BluetoothAdapter.getDefaultAdapter());
        ((SparseIntArray) getStaticField(GamesirIndex.class, "indexMap")).clear();
        ((HashMap) getStaticField(KeyBroadcastHelper.class, "lastReports")).clear();
        // Four slots, one pressed-button mask per pad.
        setStaticField(InputInterceptor.class, "pressedButtons", new int[4]);
        setStaticField(InputInterceptor.class, "mConfigLoaded", false);
        // 2 is the mode that tests start from; ClientApiTest checks that a failed fetch leaves it
        // unchanged.
        InputInterceptor.supportMode = 2;
        InputInterceptor.gamesirHidConnected = InputInterceptor.gamesirSppConnected = InputInterceptor.gamesirBLEConnected = false;
        MyWindowManager.conn_dev_name = "";
        MyWindowManager.isHIDConnnected = MyWindowManager.isSPPConnnected = false;
        MyWindowManager.isBLEConnnected = MyWindowManager.isUSBConnnected = false;
        MyWindowManager.isHIDSupport = true;
        ((List) getStaticField(MyWindowManager.class, "connLog")).clear();
        // The float window views are set to null, so each test starts with none.
        for (String view : new String[] {"iconView", "dialogView", "logView", "hidButton", "sppButton", "bleButton"}) {
            setStaticField(MyWindowManager.class, view, null);
        }
        FloatWindowConfig.setDisplayConnectIcon(true);
        FloatWindowConfig.setRecommendHID(false);
        FloatWindowConfig.ICON_LOCATION = IconLocation.LEFT_CENTER.value();
    }

    /** An interceptor whose stored config, fetched under an hour ago, gives the support mode. */
    public static InputInterceptor interceptor(int mode, Recorder listener) {
        // The mode is stored as gamesir_forbidden, the value the interceptor turns into
        // supportMode; commit() writes it before the constructor below reads it.
        app().getSharedPreferences("gamesir_config", Context.MODE_PRIVATE).edit().putInt("gamesir_forbidden", mode)
                .putBoolean("gamesir_isFirst", false).putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
        return new InputInterceptor(app(), listener);
    }

    /** Registers a service's binder for bindService, as the system would hand it. */
    public static void bindable(Class<?> service, IBinder binder) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), service),
                new ComponentName(app(), service), binder);
    }

    /** Resumes the interceptor; the system creates the float window service that it binds. */
    public static ServiceController<FloatWindowService> resume(InputInterceptor ii) {
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create();
        // onBind(null) gives the binder that bindService hands to the interceptor.
        bindable(FloatWindowService.class, service.get().onBind(null));
        ii.onResume();
        // Runs the main-looper work that onResume posted; started services are then cleared, so
        // tests see only later starts.
        idle();
        shadowOf(app()).clearStartedServices();
        return service;
    }

    /** Registers an input device as the system's input manager would. */
    public static InputDevice pad(int id, String name, int vid, int pid, boolean joystick) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setVendorId(vid).setProductId(pid);
        if (joystick) {
            // Joystick pads get gamepad and joystick sources plus an X axis ranging from -1 to 1;
            // otherwise no sources are set.
            builder.setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    public static BluetoothDevice device(String mac, String name, int bondState) {
        // getRemoteDevice needs a valid address; the name and bond state are set on its shadow.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 120 times at 50 ms, about six seconds; on timeout it just returns, so the
        // caller's assertions report the failure.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static String connLog() {
        return String.join("\n", (List<String>) getStaticField(MyWindowManager.class, "connLog"));
    }

    /** Starts the client API stand-in on its data plus the given lines; what it prints goes to the buffer. */
    public static ByteArrayOutputStream clientApi(String... extraData) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Path data = Files.createTempFile("clientapi", ".properties");
        // The base data is read relative to the working directory, and the given lines are
        // appended after it.
        Files.write(data, Files.readAllBytes(Paths.get("stubs/clientapi/clientapi.properties")));
        Files.write(data, Arrays.asList(extraData), StandardOpenOption.APPEND);
        ClientApiServer server = new ClientApiServer(data, new PrintStream(printed, true, "UTF-8"));
        // start(0) is passed port 0, and its result is used as the URL's port.
        System.setProperty("clientapi.url", "http://127.0.0.1:" + server.start(0) + "/clientapi/");
        return printed;
    }

    /** The HID profile proxy that the system hands to getProfileProxy; records connect and disconnect. */
    public static class HidProxy implements BluetoothProfile {
        public final List<BluetoothDevice> connected = new ArrayList<>();
        public final List<String> calls = new ArrayList<>();

        public HidProxy() {
            // Registers this object as the adapter's proxy for the hidden input-device profile, so
            // profile requests receive it.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(HidConncetUtil.getInputDeviceHiddenConstant(), this);
        }

        public void connect(BluetoothDevice device) {
            calls.add("connect " + device.getName());
        }

        public void disconnect(BluetoothDevice device) {
            calls.add("disconnect " + device.getName());
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            // Returns the live list, so tests can add devices after the proxy has been handed out.
            return connected;
        }

        // the rest of the profile is not asked for
        @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return null; }
        @Override public int getConnectionState(BluetoothDevice device) { return 0; }
        @Override public void onServiceConnected(IBinder service) { }
        @Override public void onServiceDisconnected() { }
        @Override public BluetoothAdapter getAdapter() { return null; }
    }

    public static class Recorder implements IGameSirEventListener {
        /**
         * Events are kept in arrival order, one list per kind of callback.
         */
        public final List<ButtonEvent> buttons = new ArrayList<>();
        public final List<AxisEvent> axes = new ArrayList<>();
        public final List<CompositeButtonEvent> composites = new ArrayList<>();

        @Override
        public void onGamesirButtonEvent(ButtonEvent event) {
            buttons.add(event);
        }

        @Override
        public void onGamesirAxisEvent(AxisEvent event) {
            axes.add(event);
        }

        @Override
        public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
            composites.add(event);
        }
    }
}
