/*
 * Bridges Android input and Bluetooth/USB connection events to an IGameSirEventListener for one
 * activity. The host forwards dispatchKeyEvent and dispatchGenericMotionEvent here, and
 * supportMode, read from shared preferences, decides whether events are handled for every device,
 * left alone, or handled only for devices that CheckIsGamesir accepts. Accepted events become
 * ButtonEvent, CompositeButtonEvent and AxisEvent callbacks. Composite buttons are stored as OR-ed
 * button bit masks per gamepad and matched against the static pressedButtons state that onKeyDown
 * and onKeyUp keep current. onResume registers two broadcast receivers and binds
 * FloatWindowService; OnDestory undoes that and drops the SPP and BLE links. The
 * OnBluetoothListener callbacks pair, connect and report controllers, and copy link state into
 * MyWindowManager and the static connected flags.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Intercepts gamepad key and motion events and forwards them to an IGameSirEventListener.
 */
public class InputInterceptor implements OnBluetoothListener {

    /**
     * Log tag shared by every LogUtil and Log call in this class, including the static
     * report_usage.
     */
    private static final String TAG = "GamesirListener";

    /**
     * Package-visible and never assigned in this class, so it stays null until something outside
     * sets it; openConnectDialog and closeConnectDialog do nothing while it is null.
     */
    FloatWindowService floatWindowService;


    //The maximum number of handles currently supported
    public static int maxSupportGamepadNumber = 4;
    //pressed button bits of each gamepad, used for composite buttons
    private static int[] pressedButtons = new int[maxSupportGamepadNumber];
    //whether the support config has been loaded
    private static boolean mConfigLoaded = false;
    //0: handle all events, 1: leave events to the system, 2: handle events of gamesir devices only
    static int supportMode = 2;
    //when false, left stick motion is consumed instead of being left to the system as dpad
    public boolean axis_key_event = true;
    //hat mode flags
    private int hatFlagOne = 1;
    /**
     * Hat mode bits: hatFlagOne is bit 0 and hatFlagTwo is bit 1, so hatFlagBoth is 1 | 2 = 3.
     */
    private int hatFlagTwo = 2;
    /**
     * Used both as a mask (hatMode & hatFlagBoth) and as the value meaning both bits are set.
     */
    private int hatFlagBoth = hatFlagOne | hatFlagTwo;
    /**
     * Starts with both bits set, which is the state isHatDpadMode reports as true.
     */
    private int hatMode = hatFlagBoth;
    /**
     * Receives every button, composite and axis event built by handleButtonEvent and
     * handleMotionEvent; it is also handed to CodeReceiverHelper in the constructor.
     */
    private IGameSirEventListener eventListener;
    /**
     * Used to register and unregister receivers, bind the float window service, read shared
     * preferences and look up package data, so it must stay valid from construction through
     * OnDestory.
     */
    private Context context;
    //check result of each device id: 1 gamesir, -1 not gamesir, 0 not checked
    private SparseIntArray deviceCheckedMap = new SparseIntArray();
    //Record receives a combination of all Gamepad key values
    private SparseArray<SparseArray<String>> compositeButtonMap = new SparseArray<>();
    //Broadcast receiver
    private BluetoothBroadcastReceiver mBroadcastReceiver;
    //Receives key code broadcasts from the service
    private CodeReceiverHelper mCodeReceiverHelper;
    /**
     * Built on the application context and used by onDeviceFound to pair controllers that are not
     * yet bonded.
     */
    private HidConncetUtil mHidConnectUtil;

    /**
     * System USB and Bluetooth actions plus custom SPP actions, all delivered to
     * mBroadcastReceiver, which calls back into this class as an OnBluetoothListener.
     */
    private IntentFilter mBluetoothFilter;
    /**
     * Actions sent by the service (key codes and BLE state/scan changes), all delivered to
     * mCodeReceiverHelper.
     */
    private IntentFilter mServiceFilter;

    /**
     * Package-visible and not set to true in this class; OnDestory only unbinds while it is true
     * and then clears it, so the service is never unbound twice.
     */
    boolean serviceBound = false;
    //receivers registered and float window bound by onResume, until OnDestory
    private boolean resumed = false;
    /**
     * Connection object passed to bindService in startFolatWindow and to unbindService in
     * OnDestory; it is built with this instance.
     */
    private ServiceConnection mServiceConnection = new InterceptorServiceConnection(this);

    /**
     * Static, so these flags are shared by every InputInterceptor and are updated only by the HID
     * and SPP callbacks below.
     */
    public static boolean gamesirHidConnected = false;
    public static boolean gamesirSppConnected = false;
    public static boolean gamesirBLEConnected = false;

    /**
     * @param context       application or activity context
     * @param eventListener receives the gamepad events
     */
    public InputInterceptor(Context context, IGameSirEventListener eventListener) {
        // The context is stored first because loadSupportConfig and getApplicationName, both
        // called below, depend on it.
        this.context = context;
        // Fills the static packageName that report_usage sends; the last constructed instance
        // wins.
        packageName = context.getPackageName();
        //获取版本名称
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // Version lookup for the static versionName; if the package is not found, versionName
            // keeps its previous value, which is "" at first.
            packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Also a static used by report_usage; getApplicationName returns "" on any failure.
        appName = getApplicationName();
        this.eventListener = eventListener;
        // Must run before CodeReceiverHelper is built, because that helper takes the supportMode
        // value as it stands at construction.
        loadSupportConfig();
        // The returned singleton is not kept here; later calls fetch it again through getInstance.
        BluetoothInstance.getInstance();
        mHidConnectUtil = new HidConncetUtil(this.context.getApplicationContext());

        mBroadcastReceiver = new BluetoothBroadcastReceiver(this);
        // The helper gets a copy of supportMode as an int, so a later change to the static field
        // does not reach it.
        mCodeReceiverHelper = new CodeReceiverHelper(supportMode, eventListener);

        mBluetoothFilter = new IntentFilter();
        mBluetoothFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mBluetoothFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mBluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Custom action strings, matched exactly as written, next to the system actions above.
        mBluetoothFilter.addAction("ACTION_SPP_CONNECTED");
        mBluetoothFilter.addAction("ACTION_SPP_DISCONNECTED");
        mBluetoothFilter.addAction("miui.intent.action.APP_PERM_EDITOR");

        // A separate filter because these actions go to mCodeReceiverHelper instead of
        // mBroadcastReceiver.
        mServiceFilter = new IntentFilter();
        mServiceFilter.addAction("KEY_CODE_FROM_SERVICE_SDK");
        mServiceFilter.addAction("ACTION_BLE_CONNECTED");
        mServiceFilter.addAction("ACTION_BLE_DISCONNECTED");
        mServiceFilter.addAction("ACTION_BLE_SCAN_START");
        mServiceFilter.addAction("ACTION_BLE_SCAN_STOP");
    }

    /**
     * load the support mode from the local config; request it again when running first
     * or when the last request is older than one hour
     */
    private void loadSupportConfig() {
        // Same preference file and mode as the one CheckIsGamesir reads the device list from;
        // MODE_MULTI_PROCESS is chosen above FROYO so other processes' writes can be seen.
        SharedPreferences sp = context.getSharedPreferences("gamesir_config", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        // Missing key defaults to 2, so a fresh install handles events only for recognised
        // devices.
        int forbidden = sp.getInt("gamesir_forbidden", 2);
        boolean isFirst = sp.getBoolean("gamesir_isFirst", true);
        long lastTime = sp.getLong("gamesir_lastTime", 0L);
        // A remote request is started on first run, or when the stored lastTime is more than
        // 3600000 ms (one hour) old; a lastTime of 0 with isFirst false still counts as stale.
        if (isFirst) {
            LogUtil.d(TAG, "checkSupport > isFirst");
            requestSupportConfig(sp);
        } else if (System.currentTimeMillis() - lastTime > 3600000L) {
            LogUtil.d(TAG, "checkSupport > (1000 * 60 & 60 )");
            requestSupportConfig(sp);
        } else {
            LogUtil.d(TAG, "checkSupport > from local");
            // Only the cached path applies the stored HID recommendation; the other two paths just
            // start the request.
            if (sp.getBoolean("gamesir_supportHID", false)) {
                FloatWindowConfig.setRecommendHID(true);
            }
        }
        // Uses the value read at the top of this method, not a result of the background request
        // started above, so a freshly fetched mode only takes effect on a later load.
        supportMode = forbidden;
        // Marks the config as loaded so dispatchKeyEvent and dispatchGenericMotionEvent do not
        // call this method again; the flag is static and shared by all instances.
        mConfigLoaded = true;
    }

    private void requestSupportConfig(SharedPreferences preferences) {
        // Form parameters naming this device brand, model and package, sent by ConfigFetchTask on
        // a new thread so the caller is never blocked by network work.
        List list = new ArrayList<>();
        list.add(new BasicNameValuePair("model", "appstore"));
        list.add(new BasicNameValuePair("action", "connectmodel"));
        list.add(new BasicNameValuePair("brand", Build.BRAND));
        list.add(new BasicNameValuePair("device", Build.MODEL));
        list.add(new BasicNameValuePair("package", context.getPackageName()));
        list.add(new BasicNameValuePair("sdkversion", "4"));
        // The preferences are passed along so the task has the same file loadSupportConfig reads.
        new Thread(new ConfigFetchTask(this, list, preferences)).start();
    }

    /**
     * report a connected gamepad in a background thread
     */
    public static void report_usage(String joystickModel, String deviceModel, String connectModel) {
        // Static so connection callbacks can call it without an instance; it reads the static
        // packageName, versionName and appName, which are "" until an instance has been
        // constructed.
        try {
            List list = new ArrayList<>();
            list.add(new BasicNameValuePair("model", "appstore"));
            list.add(new BasicNameValuePair("action", "collect_joystick_active_sdk"));
            list.add(new BasicNameValuePair("joystick_model", joystickModel));
            list.add(new BasicNameValuePair("device_model", deviceModel));
            list.add(new BasicNameValuePair("connect_model", connectModel));
            list.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
            // The three app strings are joined with "|" into one field, for example pkg|1.0|Name.
            list.add(new BasicNameValuePair("serial", packageName + "|" + versionName + "|" + appName));
            Log.d(TAG, "report usage\uff0c joystick_model: " + joystickModel + " phone_model:" + deviceModel + " connect_model:" + connectModel);
            // Runs the upload on its own thread; any exception while building the request is
            // swallowed, so callers never see a failure.
            new Thread(new UsageReportTask(list)).start();
        } catch (Exception e) {
        }
    }

    /**
     * register all of compositeButton
     * when you need get a composite button , you must call this method first  
     *
     * @param compositeName Composite name you can modify it;if diffrent combination 
     *                      will pack a Composite success ,you can indentify it by this param.
     * @param buttons       Composite combination . it can be > 2
     */
    public boolean registerCompositeButtons(String compositeName, GamesirButton... buttons) {

        // Gamepads are keyed 1 to maxSupportGamepadNumber here, while pressedButtons is indexed
        // from 0.
        for (int i = 1; i <= maxSupportGamepadNumber; i++) {
            //if is first registe ;
            if (compositeButtonMap.get(i) == null) {
                //then create it
                SparseArray<String> buttonCodes = new SparseArray<>();
                // Each gamepad gets its own map from combined button mask to composite name.
                compositeButtonMap.put(i, buttonCodes);
            }
            //if compositeName is not null and it is unique
            if (compositeName != null && compositeButtonMap.get(i) != null && compositeButtonMap.get(i).indexOfValue(compositeName) < 0) {
                // The combination is the OR of the button values, so order does not matter: if A
                // were 1 and B were 2, A+B and B+A both give key 3. With no buttons the key is 0.
                int compositeKeyCode = 0;
                for (GamesirButton button : buttons) {
                    compositeKeyCode = compositeKeyCode | button.value();
                }
                //insert into compositeButtonsMap
                compositeButtonMap.get(i).put(compositeKeyCode, compositeName);
                //notify codeReceiver
                mCodeReceiverHelper.setAllCompositeButton(compositeButtonMap);
                // True is returned only when the last gamepad took the new name; if gamepad 4
                // already had it, the result is false even though lower gamepads were updated.
                if (i == maxSupportGamepadNumber) {
                    return true;
                }
            }
        }
        // Also reached when compositeName is null, in which case nothing is inserted.
        return false;
    }

    /**
     * register compositeButton of the given gamepad;
     * when you need get a composite button , you must call this method first  
     *
     * @param gamepadIndex
     * @param compositeName Composite name you can modify it;if diffrent combination 
     *                      will pack a Composite success ,you can indentify it by this param.
     * @param buttons       Composite combination . it can be > 2
     */
    public boolean registerCompositeButtons(GamePadIndex gamepadIndex, String compositeName, GamesirButton... buttons) {

        //if is first registe ;
        if (compositeButtonMap.get(gamepadIndex.value()) == null) {
            //then create it
            SparseArray<String> buttonCodes = new SparseArray<>();
            // Same per-gamepad map that the all-gamepad overload fills, keyed by
            // gamepadIndex.value().
            compositeButtonMap.put(gamepadIndex.value(), buttonCodes);
        }
        //if compositeName is not null and it is unique
        if (compositeName != null && compositeButtonMap.get(gamepadIndex.value()) != null && compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeName) < 0) {
            // OR of the button values; the order the buttons are passed in does not matter.
            int compositeKeyCode = 0;
            for (GamesirButton button : buttons) {
                compositeKeyCode = compositeKeyCode | button.value();
            }
            //insert into compositeButtonsMap
            compositeButtonMap.get(gamepadIndex.value()).put(compositeKeyCode, compositeName);
            //notify codeReceiver
            mCodeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            // False is returned for a null name or for a name this gamepad already has.
            return true;

        }
        return false;
    }

    /**
     * unregister one composite button of gamepad
     *
     * @param gamepadIndex
     * @param compositeName
     */
    public void unregisterCompositeButtons(GamePadIndex gamepadIndex, String compositeName) {
        //if compositeName is not null
        if (compositeName != null && compositeButtonMap.get(gamepadIndex.value()) != null) {
            //check composite button
            int position = compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeName);
            //delete it 
            if (position >= 0) {
                // Removes the mask-to-name entry by position; when the name is absent or the
                // gamepad has no map, nothing changes and the helper is not notified.
                compositeButtonMap.get(gamepadIndex.value()).removeAt(position);
                //nodity receiver
                mCodeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            }
        }
    }

    /**
     * modify composite button 
     *
     * @param compositeName
     * @param buttons
     */
    public boolean modifyCompositeButtons(GamePadIndex gamepadIndex, String compositeName, GamesirButton... buttons) {

        //if compositeName is not null and it is registered
        if (compositeName != null && compositeButtonMap.get(gamepadIndex.value()) != null && compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeName) >= 0) {
            // The new mask is computed before the old entry is removed.
            int compositeKeyCode = 0;
            for (GamesirButton button : buttons) {
                compositeKeyCode = compositeKeyCode | button.value();
            }
            //drop the old combination, then put the new one
            unregisterCompositeButtons(gamepadIndex, compositeName);
            //modify compositeButtonAt
            compositeButtonMap.get(gamepadIndex.value()).put(compositeKeyCode, compositeName);
            //notify codeReceiver
            mCodeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            return true;

        }
        return false;
    }

    /**
     * 通知按键按下；组合按键使用时，需调用该方法
     *
     * @param keyCode
     */
    public String onKeyDown(int gamepadIndex, GamesirButton keyCode) {
        //即时更新按键状态，用于组合按键
        pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] = pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] | keyCode.value();
        // Lookups need an exact match of every held button: holding A and B matches an A|B
        // combination, but holding A, B and X does not.
        if (compositeButtonMap.get(gamepadIndex) != null) {
            // SparseArray.get returns null when no combination equals the current mask, which the
            // caller treats as "no composite".
            return compositeButtonMap.get(gamepadIndex).get(pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber]);
        }
        return null;
    }

    /**
     * 通知按键抬起；组合按键使用时，需调用该方法
     *
     * @param keyCode
     */
    public String onKeyUp(int gamepadIndex, GamesirButton keyCode) {

        // Without a composite map for this gamepad the bit is still cleared, so later presses
        // start from the right state.
        if (compositeButtonMap.get(gamepadIndex) != null) {
            //推算原状态
            int[] pressedButtonsOld = pressedButtons.clone();
            //该按键抬起
            pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] = pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] & ~keyCode.value();
            // Uses the pre-release mask, so releasing any one button of an exact combination
            // reports that composite's release: with A|B held, releasing B looks up A|B.
            return compositeButtonMap.get(gamepadIndex).get(pressedButtonsOld[(gamepadIndex - 1) % maxSupportGamepadNumber]);
        } else {
            //更新原状态
            pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] = pressedButtons[(gamepadIndex - 1) % maxSupportGamepadNumber] & ~keyCode.value();
            return null;
        }
    }


    /**
     * 禁用左摇杆作为dpad功能
     */
    public void disableRockerWithDpad() {
        // Makes handleMotionEvent return true for left-stick movement, so those motions are
        // reported as consumed.
        axis_key_event = false;
    }

    /**
     * call resume of yourActivity()
     */
    public void onResume() {
        //later resumes keep the first registration and binding
        if (resumed) {
            return;
        }
        resumed = true;
        //register codeReceiver
        context.registerReceiver(mCodeReceiverHelper, mServiceFilter);
        context.registerReceiver(mBroadcastReceiver, mBluetoothFilter);

        // Binding with BIND_AUTO_CREATE creates FloatWindowService if it is not running.
        startFolatWindow(context);
    }

    private void startFolatWindow(Context context) {
        LogUtil.d(TAG, "FloatWindowService startFolatWindow");
        Intent service = new Intent(context, FloatWindowService.class);
        // The binding is released in OnDestory through the same mServiceConnection.
        context.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public String getApplicationName() {
        // Stays "" if anything below throws; the inner catch lets a missing package fall through
        // to the label lookup, whose failure the outer catch absorbs.
        String applicationName = "";
        try {
            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            try {
                packageManager = context.getApplicationContext()
                        .getPackageManager();
                applicationInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The label may be a CharSequence; the cast is inside the outer try.
            applicationName = (String) packageManager
                    .getApplicationLabel(applicationInfo);
        } catch (Exception e) {

        }
        return applicationName;
    }
    public void closeConnectDialog() {
        if(floatWindowService != null){
            floatWindowService.closeDialog();
        }
    }

    /**
     * Undoes onResume: both receivers are unregistered, so this must not be called twice without
     * an onResume in between.
     */
    public void OnDestory() {
        context.unregisterReceiver(mBroadcastReceiver);
        context.unregisterReceiver(mCodeReceiverHelper);
        // Cleared so the next onResume registers receivers and binds again.
        resumed = false;

        if (serviceBound) {
            context.unbindService(mServiceConnection);
            serviceBound = false;
        }
        // BLE is dropped only when MyWindowManager reports a BLE link, while SPP disconnect is
        // always requested.
        if(MyWindowManager.isBLEConnnected){
            BluetoothInstance.getInstance().disConnectBLE(context);
        }
        BluetoothInstance.getInstance().disConnectSPP(context);
    }

    public void openConnectDialog() {
        if(floatWindowService != null){
            floatWindowService.openDialog();
        }
    }

    public void setDisplayConnectIcon() {
        // FloatWindowConfig holds the icon settings, so these setters affect every instance that
        // reads that config.
        FloatWindowConfig.setDisplayConnectIcon(true);
    }

    public void setHiddenConnectIcon() {
        FloatWindowConfig.setDisplayConnectIcon(false);
    }

    public void setIconLocation(IconLocation location) {
        // Stores the enum's int value directly in FloatWindowConfig.ICON_LOCATION.
        FloatWindowConfig.ICON_LOCATION = location.value();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Starts true, so any supportMode other than 0, 1 or 2 reports every key as consumed
        // without calling the listener.
        boolean handled = true;
        if (!mConfigLoaded) {
            // The config is loaded lazily here in case the constructor's load was skipped;
            // mConfigLoaded is static.
            loadSupportConfig();
        }
        LogUtil.d(TAG, "dispatchKeyEvent packageNameSupprotMode = " + supportMode);
        // Mode 0: every key goes to handleKeyEvent, which returns false for keys it does not map.
        if (supportMode == 0) {
            handled = handleKeyEvent(event);
        } else if (1 == supportMode) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_MENU ||
                    event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                handled = false;
            }
        } else if (2 == supportMode) {
            // Mode 2: back, menu and volume keys always report false; other keys are handled only
            // for devices CheckIsGamesir accepts.
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MENU &&
                    event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN &&
                    event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) {
                if (CheckIsGamesir(event)) {
                    handled = handleKeyEvent(event);
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * map an android key code to a gamesir button
     */
    private boolean handleKeyEvent(KeyEvent event) {
        // Maps Android key codes one-to-one to GamesirButton values; any other key code returns
        // false so the caller reports it unconsumed.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleButtonEvent(GamesirButton.BUTTON_UP, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleButtonEvent(GamesirButton.BUTTON_DOWN, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleButtonEvent(GamesirButton.BUTTON_LEFT, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleButtonEvent(GamesirButton.BUTTON_RIGHT, event);
            case KeyEvent.KEYCODE_BUTTON_A:
                return handleButtonEvent(GamesirButton.BUTTON_A, event);
            case KeyEvent.KEYCODE_BUTTON_B:
                return handleButtonEvent(GamesirButton.BUTTON_B, event);
            case KeyEvent.KEYCODE_BUTTON_C:
                return handleButtonEvent(GamesirButton.BUTTON_C, event);
            case KeyEvent.KEYCODE_BUTTON_X:
                return handleButtonEvent(GamesirButton.BUTTON_X, event);
            case KeyEvent.KEYCODE_BUTTON_Y:
                return handleButtonEvent(GamesirButton.BUTTON_Y, event);
            case KeyEvent.KEYCODE_BUTTON_Z:
                return handleButtonEvent(GamesirButton.BUTTON_Z, event);
            case KeyEvent.KEYCODE_BUTTON_L1:
                return handleButtonEvent(GamesirButton.BUTTON_L1, event);
            case KeyEvent.KEYCODE_BUTTON_R1:
                return handleButtonEvent(GamesirButton.BUTTON_R1, event);
            case KeyEvent.KEYCODE_BUTTON_L2:
                return handleButtonEvent(GamesirButton.BUTTON_L2, event);
            case KeyEvent.KEYCODE_BUTTON_R2:
                return handleButtonEvent(GamesirButton.BUTTON_R2, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return handleButtonEvent(GamesirButton.BUTTON_THUMBL, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return handleButtonEvent(GamesirButton.BUTTON_THUMBR, event);
            case KeyEvent.KEYCODE_BUTTON_START:
                return handleButtonEvent(GamesirButton.BUTTON_START, event);
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return handleButtonEvent(GamesirButton.BUTTON_SELECT, event);
            default:
                return false;
        }
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Starts true, so mode 1 and any unknown mode report motion as consumed without calling
        // the listener.
        boolean handled = true;
        if (!mConfigLoaded) {
            loadSupportConfig();
        }

        // Hover and scroll actions come from pointers such as a mouse, so they are always reported
        // as unconsumed before any mode check.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
                event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
                event.getAction() == MotionEvent.ACTION_SCROLL) {
            return false;
        }

        LogUtil.d(TAG, "dispatchKeyEvent packageNameSupprotMode = " + supportMode);
        if (supportMode == 0) {
            handled = handleMotionEvent(event);
        } else if (1 != supportMode && 2 == supportMode) {
            // The && short-circuits, so motion from an unrecognised device is reported unconsumed
            // and never reaches the listener.
            handled = CheckIsGamesir(event) && handleMotionEvent(event);
        }
        return handled;
    }

    private boolean handleMotionEvent(MotionEvent event) {
        //AxisEvent
        AxisEvent axisEvent = new AxisEvent();
        axisEvent.setEventTime(event.getEventTime());
        axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));

        // Dead zone: absolute stick values of 0.004 or less are sent as exactly 0, so 0.003
        // becomes 0f while 0.005 passes through unchanged.
        if(Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f){
            axisEvent.setLeft3DX(event.getAxisValue(MotionEvent.AXIS_X));
        }else{
            axisEvent.setLeft3DX(0f);
        }
        if(Math.abs(event.getAxisValue(MotionEvent.AXIS_Y))> 0.004f){
            axisEvent.setLeft3DY(event.getAxisValue(MotionEvent.AXIS_Y));
        }else{
            axisEvent.setLeft3DY(0f);
        }
        if(Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.004f){
            axisEvent.setRight3DZ(event.getAxisValue(MotionEvent.AXIS_Z));
        }else{
            axisEvent.setRight3DZ(0f);
        }
        if( Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ))> 0.004f){
            axisEvent.setRight3DRZ(event.getAxisValue(MotionEvent.AXIS_RZ));
        }else{
            axisEvent.setRight3DRZ(0f);
        }

        // L2 uses AXIS_BRAKE, falling back to AXIS_LTRIGGER only when BRAKE reads exactly 0.
        float l2 = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        if (l2 == 0) {
            l2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        }
        // R2 tries AXIS_GAS, then AXIS_THROTTLE, then AXIS_RTRIGGER, taking the first non-zero
        // value.
        float r2 = event.getAxisValue(MotionEvent.AXIS_GAS);
        if (r2 == 0) {
            r2 = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
        }
        if (r2 == 0) {
            r2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        }

        axisEvent.setL2(l2);
        axisEvent.setR2(r2);
        axisEvent.setMontionEvent(event);

        // Hat values are read only when either hat axis is non-zero; a released hat takes the else
        // branch below.
        if (event.getAxisValue(MotionEvent.AXIS_HAT_X) != 0 || event.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0) {

            // With both hat bits set, raw hat values are reported and the method falls through to
            // return false, so the hat motion is reported unconsumed.
            if (isHatDpadMode()) {
                axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                //report axis event
                eventListener.onGamesirAxisEvent(axisEvent);
            } else {
                //get hat model
                int modeNum = hatMode & hatFlagBoth;
                // Mode 1: raw hat values are reported and the event is consumed.
                if ((modeNum == hatFlagBoth || modeNum == hatFlagOne) && !isHatDpadMode()) {
                    axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                    axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                    eventListener.onGamesirAxisEvent(axisEvent);
                    return true;
                } else if ((modeNum == hatFlagBoth || modeNum == hatFlagTwo) && !isHatDpadMode()) {
                    //Hat event, the feedback of 00
                    axisEvent.setHatX(.0f);
                    axisEvent.setHatY(.0f);
                    eventListener.onGamesirAxisEvent(axisEvent);
                } else {
                    axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                    axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                    eventListener.onGamesirAxisEvent(axisEvent);
                }
            }
        }else{
            // Left-stick movement past the dead zone is reported and then consumed only when
            // disableRockerWithDpad has cleared axis_key_event.
            if(Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f){
                eventListener.onGamesirAxisEvent(axisEvent);
                return !axis_key_event;
            }
            // Right stick, triggers and releases are reported too, and the method returns false
            // for them.
            eventListener.onGamesirAxisEvent(axisEvent);
        }
        return false;
    }

    /**
     * judge dpad can feedback as hat 
     */
    private boolean isHatDpadMode() {
        // True only when both hat bits are set; one bit alone returns false.
        if ((hatMode & hatFlagBoth) == hatFlagBoth) return true;
        return false;
    }

    /**
     * @param event key event
     * @param keyCode SDK KeyCode
     *
     * @return true processed
     */
    private boolean handleButtonEvent(GamesirButton keyCode, KeyEvent event) {

        ButtonEvent buttonEvent = new ButtonEvent();
        // Android's action is copied unchanged, so ACTION_DOWN and ACTION_UP reach the listener as
        // they arrived.
        buttonEvent.setAction(event.getAction());
        //set output keyCode
        buttonEvent.setKeyCode(keyCode.value());
        //set gamepadNumber
        buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));

        // Any action other than ACTION_DOWN takes the release path, which clears the button bit.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Updates the pressed state first, so the lookup includes this button.
            String compositeButton = onKeyDown(GamesirIndex.getGamapadIndex(event.getDeviceId()), keyCode);
            //Whether the key combination
            if (compositeButton != null) {
                CompositeButtonEvent compositeEvent = new CompositeButtonEvent();
                compositeEvent.setCompositeName(compositeButton);
                compositeEvent.setEventTime(event.getEventTime());
                compositeEvent.setAction(KeyEvent.ACTION_DOWN);
                compositeEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                // The composite callback fires before the plain button callback for the same key.
                eventListener.onGamesirCompositeButtonEvent(compositeEvent);

            }
        } else {// UP
            // Returns the composite that was complete just before this button went up.
            String compositeButton = onKeyUp(GamesirIndex.getGamapadIndex(event.getDeviceId()), keyCode);
            if (compositeButton != null) {
                CompositeButtonEvent compositeEvent = new CompositeButtonEvent();
                compositeEvent.setCompositeName(compositeButton);
                compositeEvent.setEventTime(event.getEventTime());
                compositeEvent.setAction(KeyEvent.ACTION_UP);
                compositeEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                eventListener.onGamesirCompositeButtonEvent(compositeEvent);

            }
        }

        // The plain button event is always delivered, even when a composite fired, and every
        // mapped key is reported as consumed.
        eventListener.onGamesirButtonEvent(buttonEvent);
        return true;
    }

//------------------------------------------DEVICE-------------------------------
    /**
     * Judge whether DeviceId as gamesir 
     * 
     * @param event
     * @return
     */
    public boolean CheckIsGamesir(InputEvent event) {
        // Results are cached per device id: SparseIntArray.get returns 0 for unseen ids, 1 means
        // accepted and -1 means rejected; the cache lasts for this instance only.
        int id = event.getDeviceId();
        if (deviceCheckedMap.get(id) == 0) {
            LogUtil.d(TAG, "deviceChecked  == 0");
            String name;
            // A device that is gone leaves an empty name, which cannot match by name, so only
            // vid/pid (still 0 here) can match.
            if (event.getDevice() != null) {
                name = event.getDevice().getName();
            } else {
                name = "";
            }
            // Fast path: any device name containing "gamesir", case-insensitive, is accepted and
            // cached.
            if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir")) {
                deviceCheckedMap.put(id, 1);
                return true;
            } else {
                LogUtil.d(TAG, "CheckIsGamesir  name = " + name);
                String cutDeviceName;
                // Only a name that is empty or lacks "gamesir" reaches here, and cutDeviceName is
                // used only in the log line below.
                if (name.toLowerCase().contains("gamesir")) {
                    String trimmedName = name.trim();
                    //Gamesir-G2/xiaoji gamesir-G2
                    if(trimmedName.toLowerCase().contains("xiaoji")){
                        // Picks the first whitespace-plus-word run, so "abc def" gives "def"; with
                        // no space the whole trimmed name is used.
                        Pattern p = Pattern.compile("\\s+[^\\s]+");
                        Matcher m = p.matcher(trimmedName);
                        if(m.find()){
                            cutDeviceName = m.group(0).trim();
                        }else{
                            cutDeviceName = trimmedName.trim();
                        }
                    }else{
                        //gamesir gamesir G2u /gamesir-G3w 
                        Pattern p = Pattern.compile("[^\\s]+\\s+");
                        Matcher m = p.matcher(trimmedName);
                        if(m.find()){
                            cutDeviceName = m.group(0).trim();
                        }else{
                            cutDeviceName = trimmedName.trim();
                        }
                    }


                } else {
                    cutDeviceName = name;
                }
                LogUtil.d(TAG, "CheckIsGamesir  cutDeviceName = " + cutDeviceName);

                int pid = 0;
                int vid = 0;
                // InputDevice.getProductId and getVendorId exist only from KITKAT on, so older
                // systems match the device by name in the InputInfoUtils list, taking the first
                // entry whose trimmed name equals it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    InputInfoUtils inputInfoUtils = new InputInfoUtils();
                    List<DeviceInfo> deviceInfoList = inputInfoUtils.getInputDeviceList();
                    for (DeviceInfo deviceInfo : deviceInfoList) {
                        if (name.trim().equals(deviceInfo.getName().trim())) {
                            pid = deviceInfo.getProduct();
                            vid = deviceInfo.getVendor();
                            LogUtil.d(TAG, "CheckIsGamesir get pid = " + pid);
                            break;
                        }
                    }

                } else if (event.getDevice() != null) {
                    pid = event.getDevice().getProductId();
                    vid = event.getDevice().getVendorId();
                }

                //known gamesir devices, matched by driver name or by vid/pid
                SharedPreferences sp = context.getSharedPreferences("gamesir_config", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                String gamesirList = sp.getString("gamesir_gamesirlist", "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"小鸡手柄-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
                LogUtil.d(TAG, "CheckIsGamesir  gamesirList = " + gamesirList);
                try {
                    // Each entry has driveName, vid and pid fields; name matches are tried over
                    // the whole list before any vid/pid match.
                    JSONArray array = new JSONArray(gamesirList);
                    for (int index = 0; index < array.length(); index++) {
                        if (name.equalsIgnoreCase(array.getJSONObject(index).getString("driveName"))) {
                            LogUtil.d(TAG, "CheckIsGamesir same driveName = " + name);
                            deviceCheckedMap.put(id, 1);
                            return true;
                        }
                    }

                    for (int index = 0; index < array.length(); index++) {
                        // Ids are formatted as four lowercase hex digits, so pid 0x46d becomes
                        // "046d", and equalsIgnoreCase makes stored case irrelevant; a device
                        // whose ids stayed 0 compares as "0000".
                        if (array.getJSONObject(index).getString("pid").equalsIgnoreCase(String.format("%04x", pid))
                                && array.getJSONObject(index).getString("vid").equalsIgnoreCase(String.format("%04x", vid))) {
                            LogUtil.d(TAG, "CheckIsGamesir same pid = " + array.getJSONObject(index).getString("pid"));
                            deviceCheckedMap.put(id, 1);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "CheckIsGamesir  JSONException = " + e.toString());
                    // A malformed list rejects the device and caches -1, so it is not checked
                    // again by this instance.
                    deviceCheckedMap.put(id, -1);
                    return false;
                }

                // No name or id match: cached as rejected, so later events skip the lookup and
                // return false.
                deviceCheckedMap.put(id, -1);
            }
        } else if (1 == deviceCheckedMap.get(id)) {
            LogUtil.d(TAG, "deviceChecked  == 1 ");
            return true;
        } else if (-1 == deviceCheckedMap.get(id)) {
            // Cached rejections fall through to the false below without any lookup.
            LogUtil.d(TAG, "deviceChecked  == -1 ");
        }
        return false;
    }

    /**
     * Connection-type strings sent as connect_model by report_usage from the HID and SPP
     * callbacks.
     */
    public static final String BLE_CONNECT_MODEL = "ble_model";
    public static final String SPP_CONNECT_MODEL = "spp_model1";
    public static final String HID_CONNECT_MODEL = "hid_model";
    /**
     * Static app details filled in by the constructor and read by the static report_usage.
     */
    public static String packageName = "";
    public static String versionName = "";
    public static String appName = "";
    /**
     * called when hid device disconnect
     */
    @Override
    public void onHidDisConnected(BluetoothDevice device) {
        LogUtil.e(TAG, "InputInterceptor-->onHidDisConnected STATE_HID_DISCONNECTED ");
        // Only names accepted by GamesirUtil.checkHidDeviceName change window or flag state; other
        // devices are only logged.
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog(device.getName() + " HID模式断开连接");
            MyWindowManager.isHIDConnnected = false;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateHidStatus("连接");
            MyWindowManager.updateConnIcon();
            // Clears the static HID flag; no usage report is sent on disconnect.
            gamesirHidConnected = false;
        }
    }
    
    
    /**
     * called when hid device connected  
     */
    @Override
    public void onHidConnected(BluetoothDevice device) {
        LogUtil.d(TAG, "InputInterceptor-->onHidConnected STATE_HID_CONNECTED ");
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.isHIDConnnected = true;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateHidStatus("断开");
            MyWindowManager.updateConnLog(device.getName() + " HID模式连接成功");
            MyWindowManager.updateConnIcon();
            // Set after the window update, and the connection is then reported with
            // HID_CONNECT_MODEL.
            gamesirHidConnected = true;
            report_usage(device.getName(), Build.MODEL, HID_CONNECT_MODEL);
        }
    }

    /**
     * called when a gamesir-hid  device found 
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        LogUtil.d(TAG, "InputInterceptor onDeviceFound " + device.getName() + "  bondState = " + device.getBondState());
        if(GamesirUtil.checkHidDeviceName(device.getName())){
            MyWindowManager.updateConnLog("发现设备 " + device.getName());
            // An unbonded device is paired; a bonded one goes straight to onBondedSuccess; a
            // device still bonding is left alone.
            if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                LogUtil.d(TAG, "InputInterceptor onDeviceFound --> hidConncetUtil.pair");
                MyWindowManager.updateConnLog(device.getName() + " 正在绑定...");
                mHidConnectUtil.pair(device);
            } else if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                LogUtil.d(TAG, "InputInterceptor onDeviceFound --> onBonded(bluetoothdevice)");
                MyWindowManager.updateConnLog(device.getName() + " 绑定成功");
                onBondedSuccess(device);
            }
        }

    }

    /**
     * call when paired a gamesir-hid device 
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onBondedSuccess(BluetoothDevice device) {
        LogUtil.d(TAG, "InputInterceptor-->onBondedSuccess  " + device.getName());
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            // The StateEvent only wraps the device into a FoundDevice for the connect calls below.
            StateEvent event = new StateEvent();
            event.setState(4);
            event.setFoundDevice(new FoundDevice(device.getName(), device));
            
            // An existing SPP link sends the device to the SPP connect path; otherwise it is
            // connected as HID.
            if(BluetoothInstance.getInstance().isConnSPP()){
                BluetoothInstance.getInstance().startServiceConnectToSPP(context,event.getFoundDevice());
            }else{
                BluetoothInstance.getInstance().connectToHid(context,event.getFoundDevice());
            }
        }
    }

    /**
     * call when paired a gamesir-hid device faild
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onBondedFaild(BluetoothDevice bluetoothDevice) {
        LogUtil.e(TAG, "InputInterceptor-->onBondedFaild  " + bluetoothDevice.getName());
        // Failures for devices that checkHidDeviceName rejects are only logged.
        if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
            MyWindowManager.updateConnLog(bluetoothDevice.getName() + " 绑定失败");
        }

    }

    /**
     * call when spp connected
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onSPPConnected(BluetoothDevice device) {
        LogUtil.d(TAG, "6--> InputInterceptor-->onSPPConnected");
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog(device.getName() + " SPP模式连接成功");
            MyWindowManager.isSPPConnnected = true;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateSppStatus("断开");
            MyWindowManager.updateConnIcon();
            // Set after the window update, and the connection is then reported with
            // SPP_CONNECT_MODEL.
            gamesirSppConnected = true;
            report_usage(device.getName(), Build.MODEL, SPP_CONNECT_MODEL);
        }
    }

    /**
     * call when spp disconnect
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onSPPDisConnected(BluetoothDevice device) {
        LogUtil.e(TAG, "dis--> 7--> InputInterceptor-->onSPPDisConnected");
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog(device.getName() + " SPP模式断开连接");
            MyWindowManager.isSPPConnnected = false;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateSppStatus("连接");
            MyWindowManager.updateConnIcon();
            // Clears the static SPP flag; as with HID, no report is sent on disconnect.
            gamesirSppConnected = false;
        }
    }

    /**
     * call when  unbound a gamesir-hid device 
     * @see GamesirUtil#checkHidDeviceName
     */
    @Override
    public void onUnBonded(BluetoothDevice device) {
        LogUtil.e(TAG, "InputInterceptor-->onUnBonded   " + device.getName());
        if (GamesirUtil.checkHidDeviceName(device.getName())) {
            // Only the connection log changes; the static connected flags are not touched.
            MyWindowManager.updateConnLog(device.getName() + " 解绑成功");
        }
    }

    /**
     * call when search over
     */
    @Override
    public void onSearchOver() {
        LogUtil.e(TAG, "InputInterceptor-->onSearchOver ");
        // Not filtered by device name, so every search end is written to the connection log.
        MyWindowManager.updateConnLog("搜索设备结束...");
    }

    /**
     * call when search start
     */
    @Override
    public void onSearchStart() {
        LogUtil.e(TAG, "InputInterceptor-->onSearchStart");
        // Logged for every search start, whatever device the search is for.
        MyWindowManager.updateConnLog("搜索设备开始...");
    }


}
