/*
 * Tests the plugin update check at login against the stub server. With updateType 2 the new
 * package downloads in the background and is loaded, while a failed download, a package with the
 * wrong MD5 or a download slower than the monitor's limit leaves local version 1 loaded. With
 * updateType 1 a dialog that can't be cancelled asks first: later keeps version 1 and downloads
 * nothing, accept shows a loading dialog and loads version 2.
 */
package com.torvenix.sdk;

import static com.torvenix.sdk.TestSupport.login;
import static com.torvenix.sdk.TestSupport.pluginPage;
import static com.torvenix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.torvenix.dynamicload.internal.DLPluginManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    /**
     * Matches the host-and-path entries the stub server logs for each request.
     */
    private static final String DOWNLOAD = "api.beta-games.example /packages/pluginpaysdk-2.apk";
    private StubServer server;
    /**
     * Where a downloaded package lands before it is loaded.
     */
    private final File hostTemp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hostTemp.apk");

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TestSupport.reset();
        TestSupport.grantPermissions();
    }

    private static int loadedVersion() {
        // The versionCode of the plugin package loaded now: 1 for the local plugin, 2 for the
        // update.
        return DLPluginManager.getInstance(RuntimeEnvironment.getApplication()).getPackage(BMApi.pluginPkg).packageInfo.versionCode;
    }

    /** Logs in again from a fresh SDK state, with the plugin files of the earlier logins kept. */
    private Activity loginAgain() throws Exception {
        // Reset drops SDK state but keeps the files, and clearing the request log lets each step
        // check its own download.
        TestSupport.reset();
        server.requests.clear();
        return login(new TestSupport.LoginResult());
    }

    @Test
    public void backgroundUpdateLoadsNewPackageElseFallsBackToLocalPlugin() throws Exception {
        server.updateType = 2;
        pluginPage(login(new TestSupport.LoginResult()));
        assertEquals(2, loadedVersion());
        assertTrue(server.requests.contains(DOWNLOAD));
        // Deleting it both proves the download was written and keeps the next login from finding
        // it.
        assertTrue(hostTemp.delete());

        // download failure
        server.packagesGone = true;
        pluginPage(loginAgain());
        assertEquals(1, loadedVersion());

        // a package whose MD5 is not the update check's is dropped, not loaded
        server.packagesGone = false;
        server.wrongMd5 = true;
        pluginPage(loginAgain());
        assertTrue(server.requests.contains(DOWNLOAD));
        assertEquals(1, loadedVersion());
        // The mismatched package is deleted rather than kept.
        assertFalse(hostTemp.exists());

        // the monitor's ticks reach maxHttpAndDownloadApkTime before the download ends
        server.wrongMd5 = false;
        server.packageDelayMs = 1500;
        Activity game = loginAgain();
        waitFor("download start", () -> server.requests.contains(DOWNLOAD));
        // Advancing the main looper by INTERVAL_MS times maxHttpAndDownloadApkTime runs the
        // monitor's ticks to its limit while the 1500 ms download is still in progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeedMonitor.INTERVAL_MS * BMApi.maxHttpAndDownloadApkTime));
        pluginPage(game);
        assertEquals(1, loadedVersion());
        // The slow download still finishes and writes the file after the limit was reached.
        waitFor("late download", hostTemp::isFile);
        // The sleep and idle let any work the late download posted run, to prove it neither swaps
        // the plugin nor starts a page.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loadedVersion());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void askedUpdateLaterKeepsLocalPluginAndAcceptDownloadsWithLoadingDialog() throws Exception {
        server.updateType = 1;
        Activity game = login(new TestSupport.LoginResult());
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof HotUpdateDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("插件更新到 2"));
        // The update dialog can't be dismissed without choosing a button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pluginPage(game);
        assertEquals(1, loadedVersion());
        // Choosing later sends no download request at all.
        assertFalse(server.requests.contains(DOWNLOAD));

        game = loginAgain();
        final AlertDialog first = dialog;
        // The latest dialog must be a new update dialog, not the one left from the first login.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof HotUpdateDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the accept handler, which puts up the loading dialog checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("正在下载中"));
        pluginPage(game);
        assertEquals(2, loadedVersion());
        assertTrue(server.requests.contains(DOWNLOAD));
    }
}
