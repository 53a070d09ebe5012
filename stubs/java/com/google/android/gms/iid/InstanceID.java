// Stand-in for Google Play services (GCM instance id and push delivery). The registration token
// is "gcm-" + a random UUID, made once and kept in the app's SharedPreferences. Getting it also
// starts (once per token) a daemon thread that stands in for GCM delivery: every 500 ms it asks
// the local push server GET <alo.push.url>/push/poll?token=<token> (system property, default
// http://127.0.0.1:18080) for a JSON array of {"from": String, "data": {String: String}}, each
// message handed out once, and starts the app's GcmListenerService with each message (action
// com.google.android.c2dm.intent.RECEIVE, the data as String extras and "from"). Poll errors are
// ignored and polling goes on.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class InstanceID {
    private static final String TAG = "InstanceID";
    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_TOKEN = "token";
    private static final long POLL_INTERVAL_MS = 500;

    private static final Set<String> sPolledTokens = new HashSet<>();

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token;
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "gcm-" + UUID.randomUUID();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            if (sPolledTokens.add(token)) {
                startPolling(token);
            }
        }
        return token;
    }

    private void startPolling(final String token) {
        final String base = System.getProperty("alo.push.url", "http://127.0.0.1:18080");
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        deliver(poll(base, token));
                    } catch (Exception e) {
                        // The server may not be up yet; the next round tries again.
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "gcm-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private static JSONArray poll(String base, String token) throws Exception {
        URL url = new URL(base + "/push/poll?token=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new JSONArray();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private void deliver(JSONArray messages) throws Exception {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .setPackage(mContext.getPackageName());
            JSONObject data = message.optJSONObject("data");
            if (data != null) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, data.getString(key));
                }
            }
            intent.putExtra("from", message.optString("from"));
            List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
            if (services == null || services.isEmpty()) {
                Log.w(TAG, "no service receives push messages");
                continue;
            }
            intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
            mContext.startService(intent);
        }
    }
}
