/*
 * Collects device facts once and serves them to Lua callers by numeric code. init stores the
 * Context and immediately fills four static string fields: the telephony device ID, the Wi-Fi IPv4
 * address, the mounted external storage path and a network class label. The static getters and
 * getSystemInfo only read those fields, so values stay as captured at init, and each one reads as
 * an empty string until init has run. destroy drops the singleton but leaves the cached strings in
 * place.
 */
package com.xf.luaJava.systeminfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

public class XFSystemInfo {
	private static XFSystemInfo sXFSystemInfo = null;
	
	private Context mctx;
	
	/**
	 * These are static so the static getters can reach them without an instance; they survive
	 * destroy, and a later init overwrites them.
	 */
	private static String mDeviceId = "";
	private static String mIp = "";
	private static String mSdCardPath = "";
	private static String mNetInfo = "";
	
	//对应lua接口参数
	private static final int INFO_TYPE_DEVIECEID = 1;
	private static final int INFO_TYPE_IP = 2;
	private static final int INFO_TYPE_SDPATH = 3;
	private static final int INFO_TYPE_NETINFO = 4;

	private XFSystemInfo() {}

	public static synchronized XFSystemInfo getInstance() {
		if (null == sXFSystemInfo) {
			sXFSystemInfo = new XFSystemInfo();
		}

		return sXFSystemInfo;
	}
	
	public static void destroy()
	{
		sXFSystemInfo = null;
	}
	
	/**
	 * Must run before any getter returns something useful; ctx must be non-null because each seek
	 * method that asks for a system service calls getSystemService on it.
	 */
	public void init(Context ctx){
		mctx = ctx;
		getAllInfo();
	}
	
	//启动时获取一次，信息保存在该类成员里
	private void getAllInfo(){
		mDeviceId = seekDeviceId();
		mIp = seekIp();
		mSdCardPath = seekSDCardPath();
		mNetInfo = seekNetInfo();
	}
	
	//获取手机唯一串号
	private String seekDeviceId(){
		TelephonyManager telephonyManager = (TelephonyManager)mctx.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		Log.i("XFSystemInfo","deviceid = " + deviceId);
		// A null ID is turned into an empty string so callers and Lua never receive null.
		if (null == deviceId)
		{
			deviceId = "";
		}
		return deviceId;
	}
	
	private String seekIp(){
		WifiManager wifiMgr = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();

		String strIp = (ip & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + (ip >>> 8 & 0xFF);
		Log.i("XFSystemInfo","ip = " + strIp);
		return strIp;
	}
	
	private String seekSDCardPath() {
        String sdcardPath = "";
        
        // Only the mounted state counts; any other state, including read-only, leaves the path
        // empty.
        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdcardExist)
        {
        	sdcardPath = Environment.getExternalStorageDirectory().getPath(); 
        }
        
        return sdcardPath;
    }
	
	/*
	获取网络连接状态
	*/
	private String seekNetInfo()
	{
		ConnectivityManager conMgr = (ConnectivityManager)mctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

		String netInfoRet = "";
		// An empty string is returned for no active network, for a type other than Wi-Fi or
		// mobile, and for a mobile subtype missing from the switch.
		if (null != networkInfo)
		{
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				netInfoRet = "wifi";
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				int networkType = networkInfo.getSubtype();
				switch (networkType)
				{
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					{
						netInfoRet = "2G";
						break;
					}

					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					{
						netInfoRet = "3G";
						break;
					}

					case TelephonyManager.NETWORK_TYPE_LTE:
					{
						netInfoRet = "4G";
						break;
					}
				}
			}
		}

		return netInfoRet;
	}

	//清单文件metadata节点字符串类型
	private String seekMetaDataString(String key)
	{
		String value = "";
		try
		{
			ApplicationInfo appInfo = mctx.getPackageManager().getApplicationInfo(mctx.getPackageName(), PackageManager.GET_META_DATA);
			// If the key is absent, getString returns null and that null is returned; if metaData
			// itself is null, the exception is caught and the empty default is returned.
			value = appInfo.metaData.getString(key);
			Log.i("XFSystemInfo", "value = " + value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value;
	}

	//清单文件metadata节点返回int类型
	private int seekMetaDataInt(String key)
	{
		// -1 is the result whenever the lookup throws, while a missing key instead yields getInt's
		// default of 0.
		int value = -1;
		try
		{
			ApplicationInfo appInfo = mctx.getPackageManager().getApplicationInfo(mctx.getPackageName(), PackageManager.GET_META_DATA);
			value = appInfo.metaData.getInt(key);
			Log.i("XFSystemInfo", "value = " + value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Codes 1 to 4 select the device ID, IP, storage path and network label; any other code
	 * returns an empty string.
	 */
	public static String getSystemInfo(int infoType) {
		String ret = "";
		switch(infoType) {
			case INFO_TYPE_DEVIECEID:
				ret = getDeviceId();
				break;
			case INFO_TYPE_IP:
				ret = getIp();
				break;
			case INFO_TYPE_SDPATH:
				ret = getSdCardPath();
				break;
			case INFO_TYPE_NETINFO:
				ret = getNetInfo();
				break;
			default:
				break;
		}
		return ret;
	}
	
	//获取手机唯一串号
	public static String getDeviceId(){
		return mDeviceId;
	}
	
	public static String getIp(){
		return mIp;
	}
	
	public static String getSdCardPath() {
        return mSdCardPath;
    }
	
	public static String getNetInfo() {
        return mNetInfo;
    }
	
}
