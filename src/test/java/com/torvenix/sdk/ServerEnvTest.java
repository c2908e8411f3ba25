/*
 * Checks that the environment chosen with PluginLoader.setServerEnv decides which host gets the
 * plugin update check, by logging in up to the plugin page and reading the host and path
 * StubServer recorded.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerEnvTest {
    private static final String CHECK = "/api/platform/v1/sdk-version/check-update-package";

    @Test
    public void serverEnvPointsUpdateCheckAtTestThenProductionHost() throws Exception {
        StubServer server = StubServer.start();
        TestSupport.reset();
        TestSupport.grantPermissions();
        // 1 selects the test host; 2, which TestSupport.reset also sets, selects the production
        // host.
        PluginLoader.setServerEnv(1);
        TestSupport.pluginPage(TestSupport.login(new TestSupport.LoginResult()));
        assertTrue(server.requests.toString(), server.requests.contains("api.test.beta-games.example " + CHECK));

        TestSupport.reset();
        // start() cleared the list once already; clearing it again keeps the first login's
        // requests out of the second assertion.
        server.requests.clear();
        PluginLoader.setServerEnv(2);
        TestSupport.pluginPage(TestSupport.login(new TestSupport.LoginResult()));
        assertTrue(server.requests.toString(), server.requests.contains("api.beta-games.example " + CHECK));
    }
}
