/*
 * Drives InputInterceptor with key and motion events from pads registered in Robolectric's input
 * manager, and checks the events the Recorder receives, how pad indexes are assigned and what
 * XFSystemInfo returns. Each test starts from reset(), so pad indexes are handed out from 1 again,
 * in the order that devices first send input.
 */
package com.xj.gamesir.sdk;

import static com.xj.gamesir.sdk.Pads.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;
import static android.view.KeyEvent.*;
import static com.xj.gamesir.sdk.model.GamesirButton.*;

import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.telephony.*;
import android.view.*;

import com.xf.luaJava.systeminfo.*;
import com.xj.gamesir.sdk.model.*;

import java.net.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InputInterceptorTest {

    private final Pads.Recorder listener = new Pads.Recorder();

    @Before
    public void setUp() {
        reset();
    }

    /** An event from a registered device, which the system's input dispatch carries with it. */
    private static <T extends InputEvent> T from(T event) {
        // An event built by its constructor carries no device; an id that was never registered,
        // such as 99 below, gets a null device.
        shadowOf((InputEvent) event).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    private static KeyEvent key(int deviceId, int action, int code) {
        // The device id goes in the seventh constructor argument, and the source marks the key as
        // gamepad input.
        return from(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private static void press(InputInterceptor ii, int deviceId, int action, int... codes) {
        for (int code : codes) {
            ii.dispatchKeyEvent(key(deviceId, action, code));
        }
    }

    private static MotionEvent motion(int deviceId, float... axisValues) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Values come in axis, value pairs, so the array needs an even length; each axis is set on
        // the single pointer.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        return from(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Test
    public void padKeysBecomeButtonEventsWithPadIndex() {
        pad(7, "Gamesir-G3s", 0, 0, true);
        pad(8, "GameSir-G4 Pro", 0, 0, true);
        InputInterceptor ii = interceptor(2, listener);
        // A key from a recognised pad is consumed (true), and its Android key code is turned into
        // the matching GamesirButton bit.
        assertTrue(ii.dispatchKeyEvent(key(7, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertTrue(ii.dispatchKeyEvent(key(8, ACTION_UP, KEYCODE_DPAD_LEFT)));
        ButtonEvent first = listener.buttons.get(0), second = listener.buttons.get(1);
        assertEquals(ACTION_DOWN, first.getAction());
        assertEquals(BUTTON_A.value(), first.getKeyCode());
        // Device 7 sends first and gets index 1; device 8 gets index 2.
        assertEquals(1, first.getGamepadIndex());
        assertEquals(BUTTON_LEFT.value(), second.getKeyCode());
        assertEquals(2, second.getGamepadIndex());
    }

    @Test
    public void supportModeDecidesWhichKeysAreHandled() {
        pad(1, "AT Keyboard", 1, 1, false);
        pad(2, "Usb Joystick Usb Joystick", 1, 1, true);
        pad(3, "Wireless Controller", 0x05ac, 0x055b, true);
        pad(4, "Virtual", 0, 0, false);
        InputInterceptor ii = interceptor(2, listener);
        // In mode 2, devices without joystick sources and an unregistered id are passed through
        // with no event, for both keys and motion.
        assertFalse(ii.dispatchKeyEvent(key(1, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertFalse(ii.dispatchGenericMotionEvent(motion(1, MotionEvent.AXIS_X, 0.5f)));
        assertFalse(ii.dispatchKeyEvent(key(4, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertFalse(ii.dispatchKeyEvent(key(99, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertEquals(0, listener.buttons.size());
        // Joystick devices with these names or vendor and product ids are taken as pads, and each
        // gives one event.
        press(ii, 2, ACTION_DOWN, KEYCODE_BUTTON_B);
        press(ii, 3, ACTION_DOWN, KEYCODE_BUTTON_X);
        assertEquals(2, listener.buttons.size());
        // Back and volume keys are not consumed, even when they come from a pad.
        assertFalse(ii.dispatchKeyEvent(key(3, ACTION_DOWN, KEYCODE_BACK)));
        assertFalse(ii.dispatchKeyEvent(key(3, ACTION_DOWN, KEYCODE_VOLUME_UP)));

        // Mode 1 stops events from pads entirely, and menu is still passed on.
        InputInterceptor.supportMode = 1;
        press(ii, 3, ACTION_DOWN, KEYCODE_BUTTON_Y);
        assertFalse(ii.dispatchKeyEvent(key(3, ACTION_DOWN, KEYCODE_MENU)));
        assertEquals(2, listener.buttons.size());

        // Mode 0 also accepts the keyboard-only device 1, but a letter key is not consumed.
        InputInterceptor.supportMode = 0;
        press(ii, 1, ACTION_DOWN, KEYCODE_BUTTON_Y);
        assertEquals(3, listener.buttons.size());
        assertFalse(ii.dispatchKeyEvent(key(1, ACTION_DOWN, KEYCODE_A)));
    }

    @Test
    public void sticksBecomeAxisEvents() {
        pad(4, "Gamesir-G3s", 0, 0, true);
        InputInterceptor ii = interceptor(2, listener);
        // Stick motion is reported but not consumed.
        assertFalse(ii.dispatchGenericMotionEvent(motion(4, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, 0.003f,
                MotionEvent.AXIS_Z, -0.25f, MotionEvent.AXIS_LTRIGGER, 0.75f, MotionEvent.AXIS_RTRIGGER, 0.5f)));
        AxisEvent axis = listener.axes.get(0);
        assertEquals(0.5f, axis.getLeft3DX(), 0);
        // 0.003 comes back as 0, so small stick values are cut to zero; pad 4 is the first to
        // send, hence index 1.
        assertEquals(0f, axis.getLeft3DY(), 0);
        assertEquals(-0.25f, axis.getRight3DZ(), 0);
        assertEquals(0.75f, axis.getL2(), 0);
        assertEquals(0.5f, axis.getR2(), 0);
        assertEquals(1, axis.getGamepadIndex());

        // Brake and gas values land in L2 and R2, and the hat axis is read as well.
        ii.dispatchGenericMotionEvent(motion(4, MotionEvent.AXIS_BRAKE, 0.25f, MotionEvent.AXIS_GAS, 1f,
                MotionEvent.AXIS_HAT_X, -1f));
        assertEquals(0.25f, listener.axes.get(1).getL2(), 0);
        assertEquals(1f, listener.axes.get(1).getR2(), 0);
        assertEquals(-1f, listener.axes.get(1).getHatX(), 0);

        // Once the rocker is disabled, stick motion is consumed (true).
        ii.disableRockerWithDpad();
        assertTrue(ii.dispatchGenericMotionEvent(motion(4, MotionEvent.AXIS_Y, -1f)));
    }

    @Test
    public void compositeButtonsFollowEachPad() {
        for (int id = 1; id <= 4; id++) {
            pad(id, "Gamesir-G3s", 0, 0, true);
        }
        InputInterceptor ii = interceptor(2, listener);
        // Registering a name that is already taken fails.
        assertTrue(ii.registerCompositeButtons("combo", BUTTON_A, BUTTON_B));
        assertFalse(ii.registerCompositeButtons("combo", BUTTON_X));
        // Pressing and releasing C once on each device assigns indexes 1 to 4 in id order and
        // leaves every mask empty.
        for (int id = 1; id <= 4; id++) {
            press(ii, id, ACTION_DOWN, KEYCODE_BUTTON_C);
            press(ii, id, ACTION_UP, KEYCODE_BUTTON_C);
        }
        press(ii, 1, ACTION_DOWN, KEYCODE_BUTTON_A);
        press(ii, 4, ACTION_DOWN, KEYCODE_BUTTON_B);
        // A on pad 1 and B on pad 4 sit in separate masks, so no combo fires.
        assertEquals(0, listener.composites.size());
        press(ii, 1, ACTION_DOWN, KEYCODE_BUTTON_B);
        press(ii, 1, ACTION_UP, KEYCODE_BUTTON_A);
        assertEquals(2, listener.composites.size());
        assertEquals("combo", listener.composites.get(0).getCompositeName());
        // Action 0 is the down when B is pressed; action 1 is the up when A is released.
        assertEquals(0, listener.composites.get(0).getAction());
        assertEquals(1, listener.composites.get(0).getGamepadIndex());
        assertEquals(1, listener.composites.get(1).getAction());

        assertTrue(ii.registerCompositeButtons(GamePadIndex.GAMEPAD_2, "jump", BUTTON_X, BUTTON_Y));
        assertTrue(ii.modifyCompositeButtons(GamePadIndex.GAMEPAD_2, "jump", BUTTON_X, BUTTON_Z));
        // Pad 3 has no "jump", so modifying it there fails.
        assertFalse(ii.modifyCompositeButtons(GamePadIndex.GAMEPAD_3, "jump", BUTTON_X));
        press(ii, 2, ACTION_DOWN, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y);
        // After the change, X with Y matches nothing; releasing Y leaves X held, and Z then makes
        // the new X|Z.
        press(ii, 2, ACTION_UP, KEYCODE_BUTTON_Y);
        assertEquals(2, listener.composites.size());
        press(ii, 2, ACTION_DOWN, KEYCODE_BUTTON_Z);
        assertEquals("jump", listener.composites.get(2).getCompositeName());
        assertEquals(2, listener.composites.get(2).getGamepadIndex());
        ii.unregisterCompositeButtons(GamePadIndex.GAMEPAD_1, "combo");
        // With combo gone from pad 1, neither releasing the held B nor pressing A and B again adds
        // an event.
        press(ii, 1, ACTION_UP, KEYCODE_BUTTON_B);
        press(ii, 1, ACTION_DOWN, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        assertEquals(3, listener.composites.size());
    }

    @Test
    public void padIndexIsLowestFreeAndLastWhenAllAreTaken() {
        for (int id = 10; id < 15; id++) {
            // Ids 10 to 13 take indexes 1 to 4, and id 14 also gets 4 because all indexes are
            // taken.
            assertEquals(Math.min(id - 9, 4), GamesirIndex.getGamapadIndex(id));
        }
        GamesirIndex.removeGamapadIndex(11);
        // Freeing id 11's index 2 makes it the lowest free index for a new id.
        assertEquals(2, GamesirIndex.getGamapadIndex(20));
    }

    @Test
    public void systemInfoGivesEachTypeAfterInit() throws Exception {
        android.app.Application app = app();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // After init, type 1 gives the device id, 2 the Wi-Fi address, 3 the external storage path
        // and 4 the mobile network class, with LTE reported as "4G".
        XFSystemInfo.getInstance().init(app);
        assertEquals("860000000000001", XFSystemInfo.getSystemInfo(1));
        assertEquals("192.168.1.23", XFSystemInfo.getSystemInfo(2));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), XFSystemInfo.getSystemInfo(3));
        assertEquals("4G", XFSystemInfo.getSystemInfo(4));
        assertEquals("", XFSystemInfo.getSystemInfo(5));
    }
}
