/*
 * Runs the launcher screen. onCreate shows a status text, starts X5CorePreLoadService, reads the
 * channel settings from the app assets and hands them to GameApi's sdkInit. Login is asked for
 * only after init reports success, and loginListener writes the outcome back to the screen through
 * show(). Back presses, permission results and destroy all go to the same GameApi singleton, so
 * the SDK follows this activity's lifecycle.
 */
package com.renribex.dhz2.bamen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renribex.dhz2.bamen.service.X5CorePreLoadService;
import com.renribex.dhz2.bamen.util.AndroidBug5497Workaround;
import com.renribex.sdkproxy.GameApi;
import com.renribex.sdkproxy.entity.AuthEntity;
import com.renribex.sdkproxy.entity.ChanelConfig;
import com.renribex.sdkproxy.listener.SdkExitListener;
import com.renribex.sdkproxy.listener.SdkInitListener;
import com.renribex.sdkproxy.listener.SdkLoginListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher: reads the channel settings, inits the SDK and logs in, and shows the login result.
 */
public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Set in onCreate before any SDK call, so show() never finds it null once a login result can
     * arrive.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText(R.string.logging_in);
        setContentView(status);
        AndroidBug5497Workaround.assistActivity(this);
        Intent preload = new Intent(this, X5CorePreLoadService.class);
        // From Android O on, the preload service is started with startForegroundService; earlier
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(preload);
        } else {
            startService(preload);
        }
        // sdkLogin is called only from init's onSucceed, so login never runs before init has
        // finished.
        GameApi.getInstance().sdkInit(this, readChannelConfig(), new SdkInitListener() {
            @Override
            public void onSucceed(Context context) {
                GameApi.getInstance().sdkLogin(MainActivity.this, loginListener, true);
            }
        });
    }

    /**
     * Reads channel_config.json from the assets as UTF-8 and maps it onto ChanelConfig. An
     * IOException, such as a missing asset, becomes an IllegalStateException, which ends onCreate.
     */
    private ChanelConfig readChannelConfig() {
        try (Reader reader = new InputStreamReader(getAssets().open("channel_config.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ChanelConfig.class);
        } catch (IOException e) {
            throw new IllegalStateException("channel_config.json", e);
        }
    }

    /**
     * Posts the text to the UI thread, because login results can arrive on a worker thread and a
     * TextView may only be changed on the main thread.
     */
    private void show(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(text);
            }
        });
    }

    private final SdkLoginListener loginListener = new SdkLoginListener() {
        @Override
        public void onLoginSuccess(AuthEntity authEntity, String json) {
            // login_success is formatted with three arguments in this order: game uid, game id,
            // channel.
            show(getString(R.string.login_success, authEntity.getGameUid(), authEntity.getGameid(), authEntity.getChannel()));
        }

        @Override
        public void onError(int code) {
            show(getString(R.string.login_error, code));
        }

        @Override
        public void accoutSwitch() {
            show(getString(R.string.account_switched));
        }
    };

    /**
     * super is not called, so back never closes the activity by itself; the SDK decides, and only
     * onExit finishes it.
     */
    @Override
    public void onBackPressed() {
        GameApi.getInstance().sdkExit(new SdkExitListener() {
            @Override
            public void onExit(Activity activity) {
                activity.finish();
            }

            // Nothing to do here: a cancelled exit leaves the activity open.
            @Override
            public void cancelExit() {
            }
        }, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After super, the SDK gets the same request code, permissions and results.
        GameApi.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The EasyPermissions callbacks are passed to GameApi unchanged.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        GameApi.getInstance().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        GameApi.getInstance().onPermissionsDenied(requestCode, perms);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy runs.
        GameApi.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
