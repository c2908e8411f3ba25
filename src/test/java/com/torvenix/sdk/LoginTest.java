/*
 * Runs the SDK login against the stub server through the plugin's login page: a good account
 * reaches the game with a parsed auth result, a down or failing login server reports -1, a blank
 * account sends nothing, switch-account and service info reach the plugin, and a plugin file that
 * cannot be loaded gives a toast and an error report. result is one LoginResult shared by the
 * helpers, so each test reads what the SDK handed back to the game.
 */
package com.torvenix.sdk;

import static com.torvenix.sdk.TestSupport.login;
import static com.torvenix.sdk.TestSupport.pluginPage;
import static com.torvenix.sdk.TestSupport.view;
import static com.torvenix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.renribex.sdkproxy.GameApi;
import com.renribex.sdkproxy.config.GameConfig;
import com.torvenix.dynamicload.internal.DLProxyActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private final TestSupport.LoginResult result = new TestSupport.LoginResult();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestSupport.reset();
        TestSupport.grantPermissions();
    }

    /**
     * Logs in and returns the plugin login page the login opened.
     */
    private DLProxyActivity loginPage() throws Exception {
        return pluginPage(login(result));
    }

    /**
     * Fills the account field by view name and presses login, as a player would.
     */
    private static void enter(DLProxyActivity page, String account) {
        EditText field = view(page, "account");
        field.setText(account);
        view(page, "login").performClick();
    }

    @Test
    public void loginThroughPluginPageReachesGameWithServerAnswer() throws Exception {
        DLProxyActivity page = loginPage();
        // Login leaves a copy of the plugin in the files dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "BmPlugin.apk").isFile());
        // The plugin's static cpGameId shows the game id reached plugin code.
        assertEquals(1001, TestSupport.pluginStatic("com.torvenix.plugin.mvp.BmPluginInIt", "cpGameId"));

        enter(page, "alice");
        waitFor("login result", () -> result.json != null);

        assertTrue(page.isFinishing());
        // The json handed to the game carries no surrounding whitespace.
        assertEquals(result.json, result.json.trim());
        // The ampersand after the uid shows it is a whole query field, not a prefix of a longer
        // value.
        assertTrue(result.json, result.json.contains("uid=" + result.auth.getGameUid() + "&"));
        assertEquals(8, result.auth.getGameUid().length());
        assertEquals("9", result.auth.getGameid());
        assertEquals("3", result.auth.getChannel());
        assertEquals(result.auth.getGameUid(), GameConfig.UID);
        // Each entry of server.requests is a host and a path joined by a space.
        assertTrue(server.requests.contains("login-api.example /c/login/3.php"));
    }

    @Test
    public void loginServerDownOrFailingGivesError() throws Exception {
        server.loginDown = true;
        Activity game = login(result);
        enter(pluginPage(game), "bob");
        waitFor("login error", () -> result.error != null);
        // An unreachable login server reports -1 and gives no auth.
        assertEquals(-1, (int) result.error);
        assertNull(result.auth);

        // an error page instead of the game address
        server.loginDown = false;
        server.loginError = true;
        // Cleared so the wait below sees the second attempt's error, not the first one.
        result.error = null;
        GameApi.getInstance().sdkLogin(game, result, false);
        enter(pluginPage(game), "bob");
        waitFor("login error", () -> result.error != null);
        assertEquals(-1, (int) result.error);
        assertNull(result.auth);
    }

    @Test
    public void emptyAccountReportsNothing() throws Exception {
        DLProxyActivity page = loginPage();
        // An account of only spaces counts as empty: a toast appears and the page stays open.
        enter(page, "  ");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // The pause gives any request that was sent time to reach the stub server before its log
        // is checked.
        Thread.sleep(200);
        assertFalse(server.requests.toString().contains("/c/login/"));
        assertNull(result.json);
    }

    @Test
    public void switchAccountFromPluginReachesGame() throws Exception {
        DLProxyActivity page = loginPage();
        view(page, "switch").performClick();
        // The switch button calls the listener's switch once and shows a toast.
        assertEquals(1, result.switches);
        assertEquals("已切换账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportServiceInfoReachesPluginOnlyOnceLoaded() throws Exception {
        BMApi.newInstance(RuntimeEnvironment.getApplication(), 1001, "pkg");
        // Before login the plugin is not loaded, so the info is not passed on and a toast asks to
        // log in first.
        BMApi.reportServiceInfo("before");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        loginPage();
        BMApi.reportServiceInfo("server 1");
        // After login the same call sets the plugin's static serviceInfo.
        assertEquals("server 1", TestSupport.pluginStatic("com.torvenix.plugin.mvp.BmPluginInIt", "serviceInfo"));
    }

    @Test
    public void pluginThatCannotLoadShowsToastAndNoPage() throws Exception {
        // A directory where the plugin file goes: neither it nor the assets copy can be loaded.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "BmPlugin.apk/x").mkdirs());
        Activity game = login(result);
        // Loading fails asynchronously, so the test waits for the failure toast.
        waitFor("failure toast", () -> "sdk插件加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(game).getNextStartedActivity());
        // The failure is also sent to the server as a report whose logInfo starts with the
        // plugin-load-failed text.
        waitFor("error report", () -> server.reports.stream().anyMatch(r -> r.get("logInfo").startsWith("插件加载失败")));
    }
}
