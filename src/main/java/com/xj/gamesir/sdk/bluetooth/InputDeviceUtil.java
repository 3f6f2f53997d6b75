/*
 * Names connected input devices for display. getDisplayName and updateInputDeviceList share one
 * lookup: cutDeviceName reduces the device name to one word, and product and vendor IDs come from
 * InputDevice or, below API 19, from InputInfoUtils. A JSON list from preferences is then searched
 * for a keyName, first by drive name and then by pid and vid. getDisplayName returns the result,
 * while updateInputDeviceList applies it to the first joystick that isStickJoy accepts and writes
 * the outcome into MyWindowManager's static connection fields.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers that map a connected input device to a display name, using a JSON list kept under
 * "gamesir_gamesirlist" in the "gamesir_config" preferences.
 */
public class InputDeviceUtil {
    
    /**
     * @return 返回映射的名称
     */
    public static String getDisplayName(Context context, InputDevice inputDevice) {
        int pid = 0;
        int vid = 0;
        String targetDeviceName = "";
        // Only the cut form of the name takes part in the drive-name match; the pre-API-19 lookup
        // below reads the raw name again from inputDevice.
        String deviceName = inputDevice.getName();

        //去除多余后缀
        deviceName = InputDeviceUtil.cutDeviceName(deviceName);
        // getProductId and getVendorId exist only from API 19, so older systems fall back to
        // InputInfoUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pid = inputDevice.getProductId();
            vid = inputDevice.getVendorId();
        } else {
            List<DeviceInfo> inputDeviceList = new InputInfoUtils()
                    .getInputDeviceList();
            // The first entry whose trimmed name equals the device's trimmed raw name supplies pid
            // and vid.
            for (DeviceInfo deviceInfo : inputDeviceList) {
                targetDeviceName = deviceInfo.getName().trim();
                if (inputDevice.getName().trim().equals(targetDeviceName)) {
                    pid = deviceInfo.getProduct();
                    vid = deviceInfo.getVendor();
                    break;
                }
            }
        }

        // MODE_MULTI_PROCESS, used above API 8, makes the preferences reread values that another
        // process may have written.
        SharedPreferences sp = context.getSharedPreferences("gamesir_config", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        // The embedded list is only the default for when the key is absent. A stored list replaces
        // it wholly, so entries are never merged.
        String gamesirList = sp.getString("gamesir_gamesirlist",
                "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4\u84dd\u7259\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
        try {
            // A malformed stored list throws JSONException, which is printed, and the cut name is
            // returned.
            JSONArray array = new JSONArray(gamesirList);
            //先按驱动名匹配
            for (int i = 0; i < array.length(); i++) {
                // The test ignores case and the first hit wins. The default list holds some drive
                // names twice with different pid values, and this loop always returns the earlier
                // entry's keyName.
                if (deviceName.equalsIgnoreCase(array.getJSONObject(i).getString("driveName"))) {
                    return array.getJSONObject(i).getString("keyName");
                }
            }

            //再按pid和vid匹配
            for (int i = 0; i < array.length(); i++) {
                // Whole four-digit hex, any case: pid 0x46d gives "046d". When pid and vid stay 0,
                // "0000" is searched, which no entry has.
                if (array.getJSONObject(i).getString("pid").equalsIgnoreCase(String.format("%04x", pid)) &&
                        array.getJSONObject(i).getString("vid").equalsIgnoreCase(String.format("%04x", vid))) {
                    return array.getJSONObject(i).getString("keyName");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when neither loop matched or parsing failed.
        return deviceName;
    }

    //去除后缀
    public static String cutDeviceName(String deviceName) {
        // Names containing the first marker are trimmed and reduced to one whitespace-separated
        // word. All other names are returned as given, without trimming.
        String targetDeviceName = "";
        if (deviceName.toLowerCase().contains("gamesir")) {
            targetDeviceName = deviceName.trim();
            if (targetDeviceName.toLowerCase().contains("xiaoji")) {
                // With the second marker also present, the word after the first whitespace is
                // kept. For "prefix Model-1 rest", find() matches " Model-1", which trims to
                // "Model-1".
                Pattern pattern = Pattern.compile("\\s+[^\\s]+");
                Matcher matcher = pattern.matcher(targetDeviceName);
                // Both patterns need whitespace, so for a single-word name find() fails and the
                // trimmed full name is returned.
                if (matcher.find()) {
                    targetDeviceName = matcher.group(0).trim();
                }
            } else {
                // The word before the first whitespace is kept. For "Model-1 rest", find() matches
                // "Model-1 ", which trims to "Model-1".
                Pattern pattern = Pattern.compile("[^\\s]+\\s+");
                Matcher matcher = pattern.matcher(
                        targetDeviceName);
                if (matcher.find()) {
                    targetDeviceName = matcher.group(0).trim();
                }

            }
            return targetDeviceName;
        } else {
            targetDeviceName = deviceName;
        }
        return targetDeviceName;
    }

    //是否为摇杆
    public static boolean isStickJoy(InputDevice inputDevice) {
        // Every bit of SOURCE_JOYSTICK must be set, not just an overlap.
        boolean isSourceOk = (inputDevice.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        // A null range means the device reports no X axis for joystick input.
        boolean isMotionOk = inputDevice.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null;
        // One exact name is rejected even when the other two tests pass.
        boolean isName = !"eventserver-Joystick".equals(inputDevice.getName());
        return isSourceOk && isMotionOk && isName;
    }

    public static void updateInputDeviceList(Context context) {
        // Only the first stick found is processed. The lookup returns from inside the loop, so
        // later devices are never visited, and the flag updates after the loop run only when no
        // stick exists.
        int[] deviceIds = InputDevice.getDeviceIds();
        boolean connDevNameFound = false;
        for (int i = 0; i < deviceIds.length; i++) {
            int deviceId = deviceIds[i];
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            // A device removed since getDeviceIds() is gone.
            if (inputDevice == null) {
                continue;
            }

            // This check runs before the stick filter, for every device visited so far. It
            // compares the raw name with whatever conn_dev_name held before this call, since the
            // field is overwritten below once a stick is found.
            if (inputDevice.getName().equals(MyWindowManager.conn_dev_name)){
                connDevNameFound = true;
            }

            if (!isStickJoy(inputDevice)) {
                continue;
            }

            // Set before the lookup, so it stays true even if the JSON parse fails.
            MyWindowManager.isUSBConnnected = true;

            String deviceName = inputDevice.getName();

            //去除多余后缀
            deviceName = InputDeviceUtil.cutDeviceName(deviceName);

            // The cut name is stored first, so it remains when neither loop matches.
            MyWindowManager.conn_dev_name = deviceName;

            int pid = 0;
            int vid = 0;
            String targetDeviceName = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pid = inputDevice.getProductId();
                vid = inputDevice.getVendorId();
            } else {
                List<DeviceInfo> inputDeviceList = new InputInfoUtils().getInputDeviceList();

                for (DeviceInfo deviceInfo : inputDeviceList) {
                    targetDeviceName = deviceInfo.getName().trim();
                    if (inputDevice.getName().trim().equals(targetDeviceName)) {
                        pid = deviceInfo.getProduct();
                        vid = deviceInfo.getVendor();
                        break;
                    }
                }
            }

            // Printed as plain hex without padding, e.g. pid 0x33c shows "33c" while the lookup
            // compares "033c".
            LogUtil.d("GamesirListener", "get pid = " + Integer.toHexString(pid) + "  vid = " + Integer.toHexString(vid));

            SharedPreferences sp = context.getSharedPreferences("gamesir_config",
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            String gamesirList = sp.getString("gamesir_gamesirlist",
                    "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4\u84dd\u7259\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
            try {
                JSONArray array = new JSONArray(gamesirList);
                //先按驱动名匹配
                for (int index = 0; index < array.length(); index++) {
                    // Same two-step lookup as getDisplayName: drive name first, then pid/vid hex.
                    if (MyWindowManager.conn_dev_name.equalsIgnoreCase(array.getJSONObject(index).getString("driveName"))) {
                        MyWindowManager.conn_dev_name = array.getJSONObject(index).getString("keyName");
                        return;
                    }
                }

                //再按pid和vid匹配
                for (int index = 0; index < array.length(); index++) {
                    if (array.getJSONObject(index).getString("pid").equalsIgnoreCase(String.format("%04x", pid)) &&
                            array.getJSONObject(index).getString("vid").equalsIgnoreCase(String.format("%04x", vid))) {
                        MyWindowManager.conn_dev_name = array.getJSONObject(index).getString("keyName");
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when no entry matched or the list failed to parse; the stick keeps its cut
            // name and the method still ends here.
            return;
        }

        // Reached only when no stick was found. If a HID connection is recorded but no visited
        // device carried the stored name, HID support is switched off.
        if(MyWindowManager.isHIDConnnected && !connDevNameFound){
            MyWindowManager.isHIDSupport = false;
        }
        MyWindowManager.isUSBConnnected = false;
    }
}
