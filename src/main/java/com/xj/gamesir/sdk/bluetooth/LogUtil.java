/*
 * Wraps android.util.Log so that each level, with or without a Throwable, writes only while
 * isDebug is true.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.util.Log;

public class LogUtil {
    /**
     * Because this is false, every method here drops its message. Callers still build their
     * message strings, since arguments are evaluated before the call.
     */
    public static final boolean isDebug = false;

    public static void v(String TAG,String info) {
        if(isDebug)Log.v(TAG, info);
    }

    public static void d(String TAG,String info) {
        if(isDebug)Log.d(TAG, info);
    }

    public static void i(String TAG,String info) {
        if(isDebug)Log.i(TAG, info);
    }

    public static void w(String TAG,String info) {
        if(isDebug)Log.w(TAG, info);
    }

    public static void e(String TAG,String info) {
        if(isDebug)Log.e(TAG, info);
    }

    public static void v(String TAG,String info,Throwable tr) {
        if(isDebug)Log.v(TAG, info,tr);
    }

    public static void d(String TAG,String info,Throwable tr) {
        if(isDebug)Log.d(TAG, info,tr);
    }

    public static void i(String TAG,String info,Throwable tr) {
        if(isDebug)Log.i(TAG, info,tr);
    }

    public static void w(String TAG,String info,Throwable tr) {
        if(isDebug)  Log.w(TAG, info, tr);
    }

    public static void e(String TAG,String info,Throwable tr) {
        if(isDebug)  Log.e(TAG, info, tr);
    }
}
