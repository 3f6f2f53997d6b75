package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.KeyBroadcastHelper;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import clientapi.ClientApiServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: static state reset, pads, a recording listener and the client API stand-in. */
public class Pads {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the SDK's static state back as a fresh process has it; no request leaves the machine. */
    public static void reset() {
        System.setProperty("clientapi.url", "http://127.0.0.1:1/clientapi/");
        ReflectionHelpers.setStaticField(BluetoothInstance.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothInstance.class, "adapter", BluetoothAdapter.getDefaultAdapter());
        ((SparseIntArray) ReflectionHelpers.getStaticField(GamesirIndex.class, "indexMap")).clear();
        ((HashMap) ReflectionHelpers.getStaticField(KeyBroadcastHelper.class, "lastReports")).clear();
        ReflectionHelpers.setStaticField(InputInterceptor.class, "pressedButtons", new int[4]);
        ReflectionHelpers.setStaticField(InputInterceptor.class, "mConfigLoaded", false);
        InputInterceptor.supportMode = 2;
        InputInterceptor.gamesirHidConnected = InputInterceptor.gamesirSppConnected = InputInterceptor.gamesirBLEConnected = false;
        MyWindowManager.conn_dev_name = "";
        MyWindowManager.isHIDConnnected = MyWindowManager.isSPPConnnected = false;
        MyWindowManager.isBLEConnnected = MyWindowManager.isUSBConnnected = false;
        MyWindowManager.isHIDSupport = true;
        ReflectionHelpers.setStaticField(MyWindowManager.class, "hidStatus", "连接");
        ReflectionHelpers.setStaticField(MyWindowManager.class, "sppStatus", "连接");
        ((List) ReflectionHelpers.getStaticField(MyWindowManager.class, "connLog")).clear();
        for (String view : new String[] {"iconView", "dialogView", "logView", "hidButton", "sppButton", "bleButton"}) {
            ReflectionHelpers.setStaticField(MyWindowManager.class, view, null);
        }
        FloatWindowConfig.setDisplayConnectIcon(true);
        FloatWindowConfig.setRecommendHID(false);
        FloatWindowConfig.ICON_LOCATION = IconLocation.LEFT_CENTER.value();
    }

    /** An interceptor whose stored config, fetched under an hour ago, gives the support mode. */
    public static InputInterceptor interceptor(int mode, Recorder listener) {
        app().getSharedPreferences("gamesir_config", Context.MODE_PRIVATE).edit().putInt("gamesir_forbidden", mode)
                .putBoolean("gamesir_isFirst", false).putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
        return new InputInterceptor(app(), listener);
    }

    /** Registers an input device as the system's input manager would. */
    public static InputDevice pad(int id, String name, int vid, int pid, boolean joystick) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setVendorId(vid).setProductId(pid);
        if (joystick) {
            builder.setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)
                    .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    public static BluetoothDevice device(String mac, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static String connLog() {
        return String.join("\n", (List<String>) ReflectionHelpers.getStaticField(MyWindowManager.class, "connLog"));
    }

    /**
     * Starts the client API stand-in on its data file plus the given lines and points the SDK at it;
     * the lines it prints go to the buffer.
     */
    public static ByteArrayOutputStream clientApi(String... extraData) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Path data = Files.createTempFile("clientapi", ".properties");
        Files.write(data, Files.readAllBytes(Paths.get("stubs/clientapi/clientapi.properties")));
        Files.write(data, Arrays.asList(extraData), StandardOpenOption.APPEND);
        ClientApiServer server = new ClientApiServer(data, new PrintStream(printed, true, "UTF-8"));
        System.setProperty("clientapi.url", "http://127.0.0.1:" + server.start(0) + "/clientapi/");
        return printed;
    }

    /** The HID profile proxy that the system hands to getProfileProxy; records connect and disconnect. */
    public static class HidProxy implements BluetoothProfile {
        public final List<BluetoothDevice> connected = new ArrayList<>();
        public final List<String> calls = new ArrayList<>();

        public HidProxy() {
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
            return connected;
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return connected;
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        @Override
        public void onServiceConnected(android.os.IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    public static class Recorder implements IGameSirEventListener {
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
