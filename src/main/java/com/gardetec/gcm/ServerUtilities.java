/*
 * Registers a push registration id with the game's server by one form-encoded POST, and blocks the
 * calling thread until the server answers, the request fails or a timeout runs out.
 */
package com.gardetec.gcm;

import android.content.Context;
import android.util.Log;

import com.gardetec.dragonforce.zh.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the game's server, whose URL is the string server_url.
 */
public final class ServerUtilities {
    /**
     * Used for both connecting and reading, so each of the two phases may wait ten seconds before
     * the call gives up.
     */
    private static final int TIMEOUT_MS = 10000;

    private ServerUtilities() {
    }

    /**
     * Posts the registration id as the form field regId. True on HTTP 200, false on any failure.
     */
    public static boolean register(Context context, String regId) {
        HttpURLConnection conn = null;
        try {
            // The id is URL-encoded so characters such as & or = cannot split the form field, and
            // the byte array's length is needed below for fixed-length streaming.
            byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200, including other 2xx codes, counts as failure.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e("gcm", "registration on the game's server failed", e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
