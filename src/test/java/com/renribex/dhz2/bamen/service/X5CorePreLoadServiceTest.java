/*
 * Checks the preload service's lifecycle: creating it must put it in the foreground with a
 * notification on a channel named after the package, a start command must run its work and then
 * stop the service itself, and destroying it must leave the foreground and remove the
 * notification.
 */
package com.renribex.dhz2.bamen.service;

import static com.torvenix.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class X5CorePreLoadServiceTest {

    @Test
    public void runsInForegroundWithChannelInitsX5OnWorkerAndLeavesForegroundOnDestroy() throws Exception {
        // Only create runs here, so the foreground state checked below comes from onCreate alone.
        ServiceController<X5CorePreLoadService> controller = Robolectric.buildService(X5CorePreLoadService.class).create();
        X5CorePreLoadService service = controller.get();
        ShadowService shadow = shadowOf(service);

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel of importance none is an invalid channel for startForeground on Android 8.
        assertTrue(manager.getNotificationChannel(service.getPackageName() + ".service").getImportance() > NotificationManager.IMPORTANCE_NONE);
        // The title and the id 2 pin down the notification that startForeground was given.
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("启动X5", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, shadow.getLastForegroundNotificationId());

        // The worker stops the service only after onHandleIntent (the QbSdk init) returned normally.
        controller.startCommand(0, 1);
        // The work runs on a worker thread, so the test polls until the service has stopped
        // itself.
        waitFor("X5 init on the worker", shadow::isStoppedBySelf);

        controller.destroy();
        // Leaving the foreground and removing its notification are separate flags, so both are
        // checked.
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }
}
