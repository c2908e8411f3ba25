/*
 * Follows crashes through the SDK's uncaught-exception handler: after login it stores a crash and
 * passes it on to the handler that was default before. The next login after a reset sends the
 * stored crash once to the stub server with source game and clears it, and a crash raised in
 * PluginLoader is sent with source sdk when reportCrashLog runs.
 */
package com.renribex.sdkproxy;

import static com.torvenix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.sdk.PluginLoader;
import com.torvenix.sdk.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashIsSavedHandedOnAndReportedOnceAtNextLoginWithItsSource() throws Exception {
        StubServer server = StubServer.start();
        TestSupport.reset();
        TestSupport.grantPermissions();
        List<Throwable> previous = new ArrayList<>();
        // The previous default handler only collects what it receives, to prove the SDK handler
        // passes crashes on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));

        TestSupport.pluginPage(TestSupport.login(new TestSupport.LoginResult()));
        // Read after login, this is the handler the SDK installed in place of the collector.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        IllegalStateException gameCrash = new IllegalStateException("game bug");
        handler.uncaughtException(Thread.currentThread(), gameCrash);
        assertSame(gameCrash, previous.get(0));

        TestSupport.reset();
        // The saved handler is made the default again after the reset, so crashes from here on
        // still go through it.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        TestSupport.pluginPage(TestSupport.login(new TestSupport.LoginResult()));
        // One report arrives after the second login, and the stored crash is then gone, as the
        // null from deSerialization shows.
        waitFor("crash report", () -> server.reports.size() == 1);
        Map<String, String> report = server.reports.get(0);
        assertEquals("game", report.get("source"));
        assertEquals("1001", report.get("gameId"));
        assertTrue(report.get("logInfo").contains("game bug"));
        assertNull(MyCrashHandler.getInstance(1001).deSerialization());

        try {
            // Passing nulls makes loadPlugin throw from SDK code, giving a crash that should be
            // reported as the SDK's.
            new PluginLoader().loadPlugin(null, null);
        } catch (NullPointerException sdkCrash) {
            handler.uncaughtException(Thread.currentThread(), sdkCrash);
        }
        // reportCrashLog sends the stored crashes for game id 1001 without another login.
        PluginLoader.reportCrashLog(1001);
        waitFor("sdk crash report", () -> server.reports.size() == 2);
        assertEquals("sdk", server.reports.get(1).get("source"));
    }
}
