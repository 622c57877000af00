/*
 * Tests Util's hashing and how Util.request reports failures. For both an HTTP error status and a
 * connection that cannot be made, the callback's fail gets the same message that the toast shows.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

public class UtilTest extends GameServerTest {
    @Test
    public void md5IsUpperCaseHex() throws Exception {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Util.md5("abc"));
    }

    @Test
    public void requestFailsOnHttpAndNetworkErrors() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] failed = new String[1];
        Util.RequestCallback callback = new Util.RequestCallback() {
            @Override
            public void success(Map<String, Object> r) {
                failed[0] = "success";
            }

            @Override
            public void fail(String msg) {
                failed[0] = msg;
            }
        };

        // No server handler matches this path, so the reply is 404 and the message carries that
        // status.
        Util.request(activity, "/missing", null, callback);
        await(() -> "网络错误：404".equals(ShadowToast.getTextOfLatestToast()) && failed[0] != null);
        assertEquals("网络错误：404", failed[0]);

        int closed;
        // Opening and then closing a ServerSocket leaves a port that nothing listens on, so the
        // request's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("domain", "http://127.0.0.1:" + closed);
        try {
            failed[0] = null;
            Util.request(activity, "/user/info", null, callback);
            await(() -> failed[0] != null);
            assertEquals("网络错误：请求失败", failed[0]);
        } finally {
            // Restores the domain so that later tests in this class reach GameServer again.
            System.setProperty("domain", "http://127.0.0.1:" + server.port());
        }
    }
}
