package com.xj.gamesir.sdk.floatwindow;

import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts forms to the client API.
 */
public class HttpUtil {

    /**
     * POSTs the NameValuePairs as a UTF-8 form. The system property "clientapi.url", when set,
     * is used in place of url.
     *
     * @return the response body, or null on failure
     */
    public static String Post(String url, List params, int connectTimeoutS, int readTimeoutS) {
        String target = System.getProperty("clientapi.url", url);
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Object param : params) {
                NameValuePair pair = (NameValuePair) param;
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(connectTimeoutS * 1000);
            conn.setReadTimeout(readTimeoutS * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e("GamesirListener", "Post " + target + " " + e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
