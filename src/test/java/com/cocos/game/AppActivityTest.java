/*
 * Robolectric tests of the game screen and its real-name FcmDialog, run against GameServer.
 * startGameAsNewUser registers a fresh account, logs in through LoginActivity, starts AppActivity
 * and returns the dialog it opens, and submit fills in and sends that dialog. Each test uses its
 * own account because GameServer keeps accounts for the whole test class and refuses a second
 * registration.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.whyy.lyxxm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppActivityTest extends GameServerTest {
    /** Registers and logs in a new account through the login screen, then starts the game. */
    static Dialog startGameAsNewUser(String account) throws Exception {
        register(account);
        LoginActivity login = loginScreen(account, "secret", true);
        login.findViewById(R.id.login).performClick();
        // By the time the login screen finishes, the token is stored, so AppActivity starts logged
        // in.
        await(login::isFinishing);
        Robolectric.buildActivity(AppActivity.class).setup();
        // A new account has no real-name record, so hasFcm is 0 and the dialog opens once the info
        // reply has landed.
        await(() -> ShadowDialog.getLatestDialog() instanceof FcmDialog);
        return ShadowDialog.getLatestDialog();
    }

    static void submit(Dialog fcm, String name, String id) {
        ((EditText) fcm.findViewById(R.id.name)).setText(name);
        ((EditText) fcm.findViewById(R.id.id)).setText(id);
        fcm.findViewById(R.id.submit).performClick();
    }

    @Test
    public void realNameRecordOfAnAdultClosesTheDialog() throws Exception {
        Dialog fcm = startGameAsNewUser("adult0001");
        assertTrue(fcm.isShowing());
        submit(fcm, "张三", "");
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast());

        submit(fcm, "张三", "110101199003071234");
        // Digits 7 to 14 of this ID give a birth date more than 18 years back, so GameServer saves
        // the record; storage then reads hasFcm 1 and isYoung 0.
        await(() -> Util.storageGetInt(fcm.getContext(), "hasFcm") == 1);
        assertFalse(fcm.isShowing());
        assertEquals(0, Util.storageGetInt(fcm.getContext(), "isYoung"));
        assertEquals(fcm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedIdNumberKeepsTheDialog() throws Exception {
        Dialog fcm = startGameAsNewUser("refused01");
        // Digits 7 to 14 name a day that does not exist, so GameServer's strict uuuuMMdd parse
        // refuses the ID, and the dialog shows its own toast and stays open.
        submit(fcm, "张三", "11010119900230123X");
        await(() -> ShadowToast.showedToast("请连接网络并实名认证后游玩"));
        assertTrue(fcm.isShowing());
    }

    @Test
    public void logoutClearsTokenAndOpensLogin() throws Exception {
        Dialog fcm = startGameAsNewUser("logout001");
        AppActivity game = ((FcmDialog) fcm).activity;
        // There is no await: logout closes the dialog, clears the token and opens login without
        // waiting for a server reply.
        fcm.findViewById(R.id.logout).performClick();
        assertFalse(fcm.isShowing());
        assertNull(Util.getToken(game));
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        // GameServer never issued this token, so /user/info answers 401.
        Util.setToken(RuntimeEnvironment.getApplication(), "expired");
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        await(game::isFinishing);
        assertNull(Util.storageGetString(game, "token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
