/*
 * Runs off the UI thread to check an activation code with a server. It collects the device ID,
 * model and stored MAC address, posts them with the code as JSON, and parses the JSON reply. A
 * reply with ok true and a non-empty urls array saves the code and opens MainActivity; any other
 * outcome, including exceptions, posts a CodeUiRunnable with a message.
 */
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.fenvozo.livestore.MainActivity;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeSubmitRunnable implements Runnable {

    private final BisanCodeActivity activity;
    private final String code;

    public CodeSubmitRunnable(BisanCodeActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        HttpURLConnection con = null;
        try {
            String deviceId = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            // These fallbacks keep every JSON value non-null, because JSONObject.put with a null
            // value removes the key instead of sending it.
            if (deviceId == null) deviceId = "unknown_device";

            String deviceName = Build.MODEL;
            if (deviceName == null) deviceName = "AndroidTV";

            PreferenceHelper preferenceHelper = new PreferenceHelper(activity);
            String macAddress = preferenceHelper.getSharedPreferenceMacAddress();
            if (macAddress == null) macAddress = "";

            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("device_id", deviceId);
            json.put("device_name", deviceName);
            json.put("mac_address", macAddress);

            // The endpoint is the livestore.code_auth_url setting when it is set, else whatever
            // Utils.decode64String returns for this constant.
            String apiUrl = System.getProperty("livestore.code_auth_url", Utils.decode64String("aHR0cHM6Ly9zb3VyaWEueHl6L2lib3Byb2FsbC9JQk8vY29kZV9hdXRoLnBocA=="));
            URL url = new URL(apiUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream os = con.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            // Status codes of 400 and above read the error stream, so a JSON error body can still
            // supply its message. If that stream is null, the reader throws and the catch below
            // handles it.
            InputStream stream =
                    con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();

            BufferedReader br =
                    new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators, which leaves the JSON valid because line breaks
            // are only whitespace there.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            con.disconnect();

            JSONObject res = new JSONObject(sb.toString());
            // A missing ok field counts as failure.
            boolean ok = res.optBoolean("ok", false);

            if (!ok) {
                String message = res.optString("message", "تعذر التحقق من الكود");

                activity.runOnUiThread(
                        new CodeUiRunnable(activity, message));

                return;
            }

            // The URLs are not used here; the array only has to exist and be non-empty for the
            // code to be accepted.
            JSONArray urls = res.optJSONArray("urls");

            if (urls == null || urls.length() == 0) {
                activity.runOnUiThread(
                        new CodeUiRunnable(activity, "لا توجد سيرفرات مرتبطة بهذا الكود"));

                return;
            }

            // The code is saved only on success, and this is the value BisanCodeActivity prefills
            // next time.
            activity.getSharedPreferences("bisan_code_prefs", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("saved_code", code)
                    .apply();

            activity.startActivity(
                    new Intent(activity, MainActivity.class));

            // On success the button is never re-enabled, because the activity finishes.
            activity.finish();

        } catch (Throwable t) {

            // Catching Throwable routes network, HTTP, JSON and null-stream failures alike to the
            // same connection message and re-enabled button.
            activity.runOnUiThread(
                    new CodeUiRunnable(activity,
                            "خطأ في الاتصال بالسيرفر، تأكد من الإنترنت"));
        } finally {
            // Releases the connection, and the streams it holds, when the request fails midway.
            if (con != null) con.disconnect();
        }
    }
}
