package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Turns the 4-byte pad reports of SPP and BLE pads into "KEY_CODE_FROM_SERVICE_SDK" broadcasts.
 * A report is the big-endian mask of the pressed GamesirButton values; each bit that changed
 * since the pad's previous report gives one broadcast.
 */
public class KeyBroadcastHelper {

    //MAC address -> mask of the previous report
    private static final HashMap<String, Integer> lastReports = new HashMap<>();

    public static void sendReport(Context context, String macAddress, byte[] report) {
        if (report == null || report.length < 4) {
            return;
        }
        int mask = (report[0] & 0xFF) << 24 | (report[1] & 0xFF) << 16 | (report[2] & 0xFF) << 8 | (report[3] & 0xFF);
        int changed;
        synchronized (lastReports) {
            Integer last = lastReports.put(macAddress, mask);
            changed = mask ^ (last == null ? 0 : last);
        }
        for (int bit = 1; changed != 0; bit <<= 1) {
            if ((changed & bit) == 0) {
                continue;
            }
            changed &= ~bit;
            Intent intent = new Intent("KEY_CODE_FROM_SERVICE_SDK");
            intent.putExtra("keyCode", bit);
            intent.putExtra("action", (mask & bit) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
            intent.putExtra("deviceId", macAddress.hashCode());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Forgets a pad's previous report when its link ends.
     */
    public static void clear(String macAddress) {
        synchronized (lastReports) {
            lastReports.remove(macAddress);
        }
    }
}
