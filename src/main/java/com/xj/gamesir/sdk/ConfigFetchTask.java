/*
 * Fetches server configuration on a background thread and persists it. The response must be JSON
 * with status 1. In that case the forbidden value, an HID recommendation and the device list are
 * written to preferences, and the forbidden value is mirrored into InputInterceptor.supportMode.
 */
package com.xj.gamesir.sdk;

import android.content.SharedPreferences;

import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.HttpUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigFetchTask implements Runnable {

	private final List requestParams;
	private final SharedPreferences preferences;

	@SuppressWarnings("unused")
	ConfigFetchTask(InputInterceptor interceptor, List requestParams,
			SharedPreferences preferences) {
		this.requestParams = requestParams;
		this.preferences = preferences;
	}

	@Override
	public final void run() {
		String response = HttpUtil.Post("https://client.example/clientapi/",
				this.requestParams, 10, 10);

		try {
			JSONObject jsonObj = new JSONObject(response);
			// Any other status leaves preferences untouched; a null or malformed response throws
			// into the catch below.
			if (1 == jsonObj.getInt("status")) {
				int forbidden = jsonObj.getInt("forbidden");

				JSONArray jsonarray = jsonObj.getJSONArray("connect");
				for (int i = 0; i < jsonarray.length(); ++i) {
					// Only the first "hid" entry matters, because the break stops the scan.
					if ("hid".equals(jsonarray.getString(i))) {
						FloatWindowConfig.setRecommendHID(true);
						this.preferences.edit()
								.putBoolean("gamesir_supportHID", true).commit();
						break;
					}
				}

				this.preferences.edit().putInt("gamesir_forbidden", forbidden)
						.commit();
				InputInterceptor.supportMode = forbidden;
				this.preferences.edit().putBoolean("gamesir_isFirst", false)
						.commit();
				this.preferences
						.edit()
						.putLong("gamesir_lastTime", System.currentTimeMillis())
						.commit();
				// Each edit commits on its own, so if the list key is missing, the earlier values
				// are already stored when the exception is thrown.
				this.preferences
						.edit()
						.putString("gamesir_gamesirlist",
								jsonObj.getJSONArray("gamesirList").toString())
						.commit();
			}
			LogUtil.d("GamesirListener", "response = " + response);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("GamesirListener", e.toString());
		}
	}

}
