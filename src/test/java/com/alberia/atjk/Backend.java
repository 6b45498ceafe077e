/*
 * Test helper that starts one shared backend server on the port named in HttpConstants.BASE_URL,
 * posts through the app's OkHttpManager, and waits for replies by pumping the Robolectric main
 * looper. start is lazy and synchronized, so every test gets the same server. register uses post
 * to request a code, reads that code back from the server, and registers with it.
 */
package com.alberia.atjk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.Call;

/** Test helper: the backend stand-in on the port HttpConstants points at, and waiting for replies. */
public final class Backend {

    private static BackendServer server;

    public static synchronized BackendServer start() throws IOException {
        if (server == null) {
            // A temporary directory is made only on the first start.
            server = new BackendServer(URI.create(HttpConstants.BASE_URL).getPort(), Files.createTempDirectory("atjk").toFile());
            server.start();
        }
        return server;
    }

    /** Runs the main looper, where the replies arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after ten seconds with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs every task queued on the main looper, and the short sleep leaves the
            // network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts through the app's own client and returns the reply as JSON. */
    public static JSONObject post(String url, Map<String, Object> params) throws Exception {
        // A one-element array lets the callback store a value that this method then reads.
        final String[] reply = new String[1];
        OkHttpManager.getInstance().postByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(IOException e) {
                // A failure becomes an empty object, so a following getString or getInt throws.
                reply[0] = "{}";
            }
        });
        waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Registers the phone, which keeps its session cookie in the app. */
    public static void register(String phone) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        // The send-message reply carries its message id in errDesc.
        String msgId = post(HttpConstants.SEND_MSG_URL, params).getString("errDesc");
        params.put("msgId", msgId);
        // Reads the code the server last issued for this phone, so the send-message post has to
        // come first.
        params.put("code", start().lastCode(phone));
        params.put("userpwd", "secret1");
        // The same map, still holding the phone, is sent with the code, message id and password;
        // any ret other than 200 fails.
        if (post(HttpConstants.PHONE_REGIST_URL, params).getInt("ret") != 200) {
            throw new AssertionError("register failed");
        }
    }
}
