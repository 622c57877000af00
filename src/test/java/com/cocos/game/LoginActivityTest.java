/*
 * Robolectric tests of the login screen, run against GameServer. They cover when the screen
 * forwards straight to the game, which links and notices it opens, the input checks it makes
 * before any request, and how it handles the server's answers to register and login. The input
 * checks finish within the click, so those tests read the toast at once. Server answers arrive on
 * another thread and need await.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.whyy.lyxxm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends GameServerTest {
    @Test
    public void startShowsLoginScreenUntilATokenIsSaved() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        // With no token stored, the screen stays open and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        // A token set here is seen by the next login screen, which forwards straight to
        // AppActivity and finishes.
        Util.setToken(login, "saved");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void linksOpenAgreementAndPrivacyPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agreement).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.game.example/agreement.html", page.getDataString());
        login.findViewById(R.id.privacy).performClick();
        assertEquals("https://www.game.example/privacy.html", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void r12ShowsAgeRatingNotice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.r12).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof R12Dialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerAndLoginCheckTheirInput() {
        // Each case passes the earlier checks and fails exactly one, which shows their order for
        // both buttons: policy box, empty fields, account length, password length. "account" has 7
        // characters and "account012345" has 13, both outside 8 to 12. "12345" is one short of
        // six.
        for (int button : new int[]{R.id.register, R.id.login}) {
            loginScreen("account01", "secret", false).findViewById(button).performClick();
            assertEquals("请先阅读隐私政策和用户协议", ShadowToast.getTextOfLatestToast());
            loginScreen("account01", "", true).findViewById(button).performClick();
            assertEquals("请输入账号密码", ShadowToast.getTextOfLatestToast());
            loginScreen("account", "secret", true).findViewById(button).performClick();
            assertEquals("账号必须在8-12位之间", ShadowToast.getTextOfLatestToast());
            loginScreen("account01", "12345", true).findViewById(button).performClick();
            assertEquals("密码至少为6位", ShadowToast.getTextOfLatestToast());
            loginScreen("account012345", "secret", true).findViewById(button).performClick();
            assertEquals("账号必须在8-12位之间", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void registerRefusesAKnownAccount() throws Exception {
        // GameServer remembers registered accounts, so registering the same name a second time is
        // refused.
        register("register1");
        loginScreen("register1", "secret", true).findViewById(R.id.register).performClick();
        await(() -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresTokenAndOpensGame() throws Exception {
        register("player01");

        LoginActivity login = loginScreen("player01", "wrong1", true);
        login.findViewById(R.id.login).performClick();
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Util.getToken(login));
        assertFalse(login.isFinishing());

        LoginActivity screen = loginScreen("player01", "secret", true);
        screen.findViewById(R.id.login).performClick();
        await(screen::isFinishing);
        // Once the screen finishes, the "storage" preferences hold the token and the info flags: a
        // new account has hasFcm 0 and isYoung 1, because GameServer counts a user with no birth
        // date as not adult.
        SharedPreferences storage = RuntimeEnvironment.getApplication().getSharedPreferences("storage", 0);
        assertNotNull(storage.getString("token", null));
        assertEquals(0, storage.getInt("hasFcm", -1));
        assertEquals(1, storage.getInt("isYoung", -1));
        assertEquals(AppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
