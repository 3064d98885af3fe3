/*
 * Drives BisanCodeActivity under Robolectric against a local HTTP server that records every
 * request body in received and answers 403 with a refusal message. @Before starts that server and
 * points the system property livestore.code_auth_url at it, and @After stops it and clears the
 * property, so each test talks to a fresh server. Tests that need no reply or a broken one
 * overwrite the property after @Before, leaving the refusing server running but unused. Every test
 * waits for btnLogin to come back enabled, through Launcher.waitForAnswer or by idling the main
 * looper, before it checks the status text.
 */
package com.fenvozo.livestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvozo.livestore.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BisanCodeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's handler thread and read on the test thread only after waitForAnswer
     * returns, so an empty list means the screen sent no request at all.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;

    /** A code server on 127.0.0.1 that records each body and refuses it, as the real one may. */
    @Before
    public void startRefusingServer() throws Exception {
        // Port 0 lets the OS pick a free port, so runs never clash; the real port is read back for
        // the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/code_auth.php", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "{\"ok\":false,\"message\":\"الكود غير مفعل\"}".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count, since the
            // Arabic message takes more than one byte per character.
            exchange.sendResponseHeaders(403, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Set after start() because only then does getAddress() report the port that was actually
        // bound.
        System.setProperty("livestore.code_auth_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/code_auth.php");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps this URL from leaking into test classes that run later in
        // the same JVM.
        System.clearProperty("livestore.code_auth_url");
    }

    @Test
    public void openingPrefillsSavedCodeAndShowsDeviceIdAsQr() throws Exception {
        context.getSharedPreferences("bisan_code_prefs", Activity.MODE_PRIVATE)
                .edit().putString("saved_code", "24681357").commit();
        // The same ANDROID_ID value is expected both in the QR code here and in the request body
        // in the refused-code test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-4f2a9c");

        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        assertEquals("24681357", activity.codeInput.getText().toString());
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Walks a fixed index path through the layout: the first child of the root's first child;
        // reordering the layout's views breaks this lookup.
        ImageView qr = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("tv-4f2a9c", Launcher.decodeQr(qr));
    }

    @Test
    public void shortCodeAfterTrimShowsValidationWithoutRequest() throws Exception {
        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        // Trimmed, " 12345 " has 5 digits, one below the minimum of six, while the raw text is 7
        // characters long; the test expects the screen to trim first.
        activity.codeInput.setText(" 12345 ");
        activity.btnLogin.performClick();
        // Gives any background request time to happen, so received.isEmpty() below shows that none
        // was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("يرجى إدخال كود رقمي صحيح (6 أرقام على الأقل)", activity.statusText.getText().toString());
        assertTrue(activity.btnLogin.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(received.isEmpty());
    }

    @Test
    public void refusedCodeShowsServerMessageAndKeepsSavedCode() throws Exception {
        context.getSharedPreferences("bisan_code_prefs", Activity.MODE_PRIVATE)
                .edit().putString("saved_code", "111111").commit();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("mac_address", "AA:BB:CC:DD:EE:FF").commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-4f2a9c");
        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        activity.codeInput.setText("654321");
        activity.btnLogin.performClick();

        assertNull(Launcher.waitForAnswer(activity));
        assertEquals(1, received.size());
        JSONObject sent = new JSONObject(received.get(0));
        assertEquals("654321", sent.getString("code"));
        assertEquals("tv-4f2a9c", sent.getString("device_id"));
        assertEquals(android.os.Build.MODEL, sent.getString("device_name"));
        assertEquals("AA:BB:CC:DD:EE:FF", sent.getString("mac_address"));
        assertEquals("الكود غير مفعل", activity.statusText.getText().toString());
        assertTrue(activity.btnLogin.isEnabled());
        // Still the value set before the click, not 654321, so a refused code does not overwrite
        // the saved one.
        assertEquals("111111", context.getSharedPreferences("bisan_code_prefs", Activity.MODE_PRIVATE)
                .getString("saved_code", null));
    }

    @Test
    public void noServerShowsConnectionMessage() throws Exception {
        int closedPort;
        // The socket is closed again before use, so connecting to this port should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("livestore.code_auth_url", "http://127.0.0.1:" + closedPort + "/code_auth.php");
        BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

        activity.codeInput.setText("123456");
        activity.btnLogin.performClick();

        assertNull(Launcher.waitForAnswer(activity));
        assertEquals("خطأ في الاتصال بالسيرفر، تأكد من الإنترنت", activity.statusText.getText().toString());
        assertTrue(activity.btnLogin.isEnabled());
    }

    @Test
    public void replyThatStallsMidwayShowsConnectionMessageAndClosesConnection() throws Exception {
        try (ServerSocket stalling = new ServerSocket(0)) {
            System.setProperty("livestore.code_auth_url",
                    "http://127.0.0.1:" + stalling.getLocalPort() + "/code_auth.php");
            BisanCodeActivity activity = Robolectric.setupActivity(BisanCodeActivity.class);

            activity.codeInput.setText("123456");
            activity.btnLogin.performClick();
            try (Socket client = stalling.accept()) {
                // The header promises 100 body bytes but only 6 are sent, leaving the client
                // waiting for 94 more that never come.
                client.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"ok\":".getBytes(StandardCharsets.UTF_8));

                // waitForAnswer gives up after 30 s, so the screen must abandon the stalled read
                // on its own well within that time.
                assertNull(Launcher.waitForAnswer(activity));
                assertEquals("خطأ في الاتصال بالسيرفر، تأكد من الإنترنت", activity.statusText.getText().toString());
                // Once disconnected, the JDK drops the unread rest within about 5 s and closes the
                // socket; a connection left open makes this read time out.
                client.setSoTimeout(10000);
                InputStream in = client.getInputStream();
                while (in.read() != -1) { }
            }
        }
    }
}
