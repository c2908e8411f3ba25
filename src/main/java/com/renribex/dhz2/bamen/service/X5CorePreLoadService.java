/*
 * Sets up the QbSdk web core as an IntentService, so the work runs off the main thread: each
 * delivered intent calls initX5Web. initX5Web pre-initialises the core unless QbSdk says it is
 * already initialised, applies two loader settings and then starts the X5 environment with a
 * callback that does nothing. On Android O and above, onCreate first creates a low-importance
 * notification channel and moves the service to the foreground with an ongoing notification.
 * onDestroy takes that notification down again.
 */
package com.renribex.dhz2.bamen.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.renribex.dhz2.bamen.R;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

//预加载X5内核的服务
public class X5CorePreLoadService extends IntentService {
    private static final String TAG = X5CorePreLoadService.class.getSimpleName();
    /**
     * The same id ties the notification posted by startForeground to the service, and
     * stopForeground in onDestroy removes it.
     */
    private final static int ONGOING_NOTIFICATION_ID = 2;
    /**
     * The settings map is applied before initX5Environment is called, so the environment starts
     * with them in place.
     */
    private void initX5Web(Context context) {
        if(!QbSdk.isTbsCoreInited()){
            QbSdk.preInit(context,null);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", false);
        QbSdk.initTbsSettings(map);
       QbSdk.initX5Environment(context,cb);
    }

    /**
     * This callback is handed to initX5Environment, and both of its methods are empty, so nothing
     * here reacts when view or core setup finishes.
     */
    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
        @Override
        public void onViewInitFinished(boolean finish) {
            //x5内核初始化完成回调
        }

        @Override
        public void onCoreInitFinished() {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The channel id comes from the package name, so a package "a.b" gives "a.b.service".
            // The channel name is the class's simple name.
            String CHANNEL_ONE_ID = getPackageName()+".service";
            String CHANNEL_ONE_NAME = TAG;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentTitle("启动X5")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE).build();
            // Runs only on Android O and above, right after the channel it posts to has been
            // created.
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }
    public X5CorePreLoadService() {
        super(TAG);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        //预加载X5内核
        initX5Web(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }
}
