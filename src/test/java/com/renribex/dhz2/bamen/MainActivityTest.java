/*
 * Robolectric tests drive the launcher through StartApp.launch against the stub server: the SDK
 * settings and preload service at startup, the runtime-permission flow that gates the login page,
 * the SDK exit dialog and the back-press confirmation. Login and permission tests look at which
 * activity or service the launcher started, while dialog tests press buttons on the latest
 * AlertDialog and idle the main looper so work posted by the click runs before the asserts.
 */
package com.renribex.dhz2.bamen;

import static com.torvenix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renribex.sdkproxy.GameApi;
import com.renribex.sdkproxy.config.GameConfig;
import com.renribex.sdkproxy.listener.SdkExitListener;
import com.torvenix.dynamicload.internal.DLProxyActivity;
import com.torvenix.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import rt.StartApp;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test so no test sees the server state or SDK state left by another.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        TestSupport.reset();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call checks a newer
     * start; a null intent or one without a component counts as not started.
     */
    private static boolean started(Activity activity, Class<?> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void launcherInitsSdkFromSettingsAndOpensLoginPage() throws Exception {
        // Granting the permissions before launch lets startup go on to login without a permission
        // request.
        TestSupport.grantPermissions();
        Activity main = StartApp.launch();
        assertEquals("1001", GameConfig.APPID);
        assertEquals("8f2330ac8338fa39", GameConfig.APPKEY);
        assertEquals("10009", GameConfig.CHANNEL_GAMEID);
        assertEquals("大话2", GameConfig.CHANNEL_GAMENAME);
        Intent service = shadowOf(main).getNextStartedService();
        // The preload service is expected to be the first service the launcher starts.
        assertEquals("com.renribex.dhz2.bamen.service.X5CorePreLoadService", service.getComponent().getClassName());
        // The first child of the content frame is the status text; it shows the logging-in string
        // until login ends.
        TextView screen = (TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.logging_in), screen.getText().toString());

        // pluginPage gives the plugin's login page hosted in DLProxyActivity, whose views are
        // looked up by name.
        DLProxyActivity page = TestSupport.pluginPage(main);
        ((EditText) TestSupport.view(page, "account")).setText("player1");
        TestSupport.view(page, "login").performClick();
        // The login reply arrives asynchronously, so the test waits until the status text starts
        // with the success line carrying the UID that login stored in GameConfig.
        waitFor("login shown", () -> screen.getText().toString().startsWith("登录成功 uid=" + GameConfig.UID + " gameid=9 channel=3"));
    }

    @Test
    public void permissionsAreAskedThenGrantResumesLoginAndPermanentDenialOpensSettings() throws Exception {
        // Without granted permissions the launch asks for exactly TestSupport.PERMS, in that
        // order.
        Activity main = StartApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(TestSupport.PERMS, request.requestedPermissions);

        // With every permission denied the launcher sends the user to the app settings screen.
        main.onRequestPermissionsResult(request.requestCode, TestSupport.PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor("app settings", () -> started(main, AppSettingsDialogHolderActivity.class));

        // only some granted: login waits for all of them
        shadowOf(main.getApplication()).grantPermissions(TestSupport.PERMS[2]);
        main.onRequestPermissionsResult(request.requestCode, TestSupport.PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        waitFor("app settings", () -> started(main, AppSettingsDialogHolderActivity.class));

        // Once every permission is granted, the same request code resumes login and the plugin
        // login page is started.
        TestSupport.grantPermissions();
        main.onRequestPermissionsResult(request.requestCode, TestSupport.PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor("login page", () -> started(main, DLProxyActivity.class));
    }

    @Test
    public void exitDialogConfirmExitsAndCancelStays() throws Exception {
        // Any activity can be passed as the game here; sdkExit is called without a login.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 records the activity given to onExit, slot 1 whether cancelExit ran.
        final Object[] calls = new Object[2];
        SdkExitListener listener = new SdkExitListener() {
            @Override
            public void onExit(Activity activity) {
                calls[0] = activity;
            }

            @Override
            public void cancelExit() {
                calls[1] = true;
            }
        };
        // The negative button cancels: only cancelExit runs and onExit is not called.
        GameApi.getInstance().sdkExit(listener, game);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs work the click posted to the main looper before the listener record is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, calls[1]);
        assertEquals(null, calls[0]);

        // The positive button confirms, and onExit receives the same activity that was passed to
        // sdkExit.
        GameApi.getInstance().sdkExit(listener, game);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(game, calls[0]);
    }

    @Test
    public void backOnLauncherAsksAndConfirmFinishes() throws Exception {
        TestSupport.grantPermissions();
        Activity main = StartApp.launch();
        // Back shows a confirmation dialog instead of finishing; only its positive button finishes
        // the launcher.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(main.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
