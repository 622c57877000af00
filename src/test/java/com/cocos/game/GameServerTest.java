/*
 * Base class for the app's Robolectric tests. It starts one GameServer per test class on a port
 * the system picks and points the "domain" property, which the app's requests read, at that port.
 * It also offers helpers that fill in the login screen and wait for replies that arrive on another
 * thread. The token is cleared before each test so that no test inherits a login.
 */
package com.cocos.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.whyy.lyxxm.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.GameServer;

/** Runs the app against the server stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameServerTest {
    static GameServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and port() reports which one it chose.
        server = new GameServer(0);
        System.setProperty("domain", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearToken() {
        Util.setToken(RuntimeEnvironment.getApplication(), null);
    }

    /** Util.request answers on its own thread and posts to the main looper: run that until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fills in the login screen without clicking anything; ticked sets the policy checkbox,
     * without which register and login refuse.
     */
    static LoginActivity loginScreen(String account, String password, boolean ticked) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(com.cocos.lib.R.id.checkbox)).setChecked(ticked);
        return activity;
    }

    /** Registers the account with password "secret" through the login screen. */
    static void register(String account) throws InterruptedException {
        loginScreen(account, "secret", true).findViewById(R.id.register).performClick();
        // Waiting for the success toast makes sure the account exists before callers log in with
        // it.
        await(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
