/*
 * Posts usage parameters on a background thread and logs the returned status. Any network, parsing
 * or missing-status failure is only logged, with no retry and no result passed back to a caller.
 */
package com.xj.gamesir.sdk;

import android.util.Log;

import com.xj.gamesir.sdk.floatwindow.HttpUtil;

import java.util.List;

import org.json.JSONObject;

final class UsageReportTask implements Runnable {

	private final List requestParams;

	UsageReportTask(List requestParams) {
		this.requestParams = requestParams;
	}

	@Override
	public final void run() {
		String response = HttpUtil.Post("https://client.example/clientapi/",
				this.requestParams, 10, 10);
		try {
			JSONObject jsonObj = new JSONObject(response);
			Log.d("GamesirListener", "report usage = "
					+ jsonObj.getInt("status"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GamesirListener", e.toString());
		}
	}
}
