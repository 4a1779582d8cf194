/*
 * Sends BI events in the background: ReportToBI gets the server base from biServerUrl, builds a
 * form body and enqueues a POST on one shared OkHttp client, so the caller never waits on the
 * network. The outcome is only logged; nothing is retried or returned to the caller.
 */
package com.alpha.mpsen.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The game's BI report: each event is POSTed as a form (event_id plus the "key=value" parameters,
 * values already URL-encoded) to {@code <bi_server_url>/bi/report}. bi_server_url is the string
 * resource unless the preference of that name (file "sdk_settings") overrides it.
 */
public class AsyncHttpClient {
    private static final String TAG = "AsyncHttpClient";
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * One client is reused for every report, so all calls share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void ReportToBI(final String eventId, String[] params) {
        String base = biServerUrl();
        // An empty base drops the event with a warning. This happens when there is no application
        // instance yet or no URL is configured.
        if (TextUtils.isEmpty(base)) {
            Log.w(TAG, "ReportToBI " + eventId + ": no bi_server_url");
            return;
        }
        StringBuilder body = new StringBuilder();
        // URLEncoder.encode declares UnsupportedEncodingException, a subclass of IOException. On
        // that path the raw id is sent. Example: "level up" becomes "level+up".
        try {
            body.append("event_id=").append(URLEncoder.encode(eventId, "UTF-8"));
        } catch (IOException e) {
            body.append("event_id=").append(eventId);
        }
        if (params != null) {
            // Parameters are appended exactly as given, so each must already be an encoded
            // "key=value" pair. A null array sends only event_id. Example: "login" with
            // {"role_id=7"} gives "event_id=login&role_id=7".
            for (String p : params) {
                body.append('&').append(p);
            }
        }
        Request request = new Request.Builder().url(base + "/bi/report")
                .post(RequestBody.create(FORM, body.toString())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "ReportToBI " + eventId + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "ReportToBI " + eventId + ": " + response.code());
                // The body is never read, so the response is closed here to release its connection
                // back to the pool.
                response.close();
            }
        });
    }

    /**
     * Returns "" until GlobalApplication.onCreate has set the instance, which makes ReportToBI
     * skip the event.
     */
    private static String biServerUrl() {
        Context ctx = GlobalApplication.GetInstance();
        if (ctx == null) {
            return "";
        }
        String url = ctx.getSharedPreferences("sdk_settings", Context.MODE_PRIVATE).getString("bi_server_url", null);
        if (TextUtils.isEmpty(url)) {
            url = ctx.getString(R.string.bi_server_url);
        }
        // Strips every trailing slash so the "/bi/report" suffix joins with exactly one. A value
        // ending in "//" loses both slashes.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
