/*
 * Clears statics that would otherwise outlive a test, using reflection. Drives sdkInit and
 * sdkLogin from a plain Robolectric activity, then pumps the main looper until that activity
 * starts a plugin page. That page is built as a DLProxyActivity from the captured intent, and its
 * views are looked up by the tags the plugin pages set.
 */
package com.torvenix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.renribex.sdkproxy.GameApi;
import com.renribex.sdkproxy.entity.AuthEntity;
import com.renribex.sdkproxy.entity.ChanelConfig;
import com.renribex.sdkproxy.listener.SdkLoginListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.dynamicload.internal.DLProxyActivity;
import com.torvenix.sdk.http.HttpManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the tests: process-wide SDK state reset between tests, waiting for work on other
 * threads while the main looper runs, and the login up to the plugin's login page.
 */
public final class TestSupport {
    public static final String[] PERMS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    /** What a SdkLoginListener was told. */
    public static class LoginResult implements SdkLoginListener {
        /**
         * Volatile so that values written by callbacks on any thread are seen by the test thread
         * that polls them.
         */
        public volatile AuthEntity auth;
        public volatile String json;
        public volatile Integer error;
        public volatile int switches;

        @Override
        public void onLoginSuccess(AuthEntity authEntity, String json) {
            this.json = json;
            this.auth = authEntity;
        }

        @Override
        public void onError(int code) {
            error = code;
        }

        @Override
        public void accoutSwitch() {
            switches++;
        }
    }

    /** Forgets the singletons a previous test's application left behind. */
    public static void reset() throws Exception {
        // Each name must match a declared static field exactly; a renamed field makes
        // getDeclaredField throw NoSuchFieldException, which fails every test at setup.
        setStatic(GameApi.class, "mInstance", null);
        setStatic(BMApi.class, "bmApi", null);
        setStatic(BMApi.class, "context", null);
        setStatic(DLPluginManager.class, "instance", null);
        setStatic(MyCrashHandler.class, "instance", null);
        setStatic(HttpManager.class, "instance", null);
        PluginLoader.isPluginLoaded = false;
        // Environment 2 is the one ServerEnvTest expects to reach the production host, so tests
        // that never set it talk to that host.
        PluginLoader.setServerEnv(2);
        // Drops any default handler installed during an earlier test, so it cannot receive this
        // test's uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields are private; a null target works only because the fields are
        // static.
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMS);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 20000 ms deadline; the condition is tested after each idle, so callbacks the looper has
        // just run count.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause lets work on other threads move on before the next idle.
            Thread.sleep(10);
        }
        // fail throws AssertionError, so callers never continue past a timeout.
        fail("timed out waiting for " + what);
    }

    public static ChanelConfig channelConfig() {
        // Gson fills ChanelConfig by field name (appid 1001, gameid 9, channelid 3, and a nested
        // sdkConfig) and skips keys that have no matching field.
        return new Gson().fromJson("{\"appid\":\"1001\",\"gameid\":\"9\",\"channelid\":\"3\","
                + "\"sdkConfig\":{\"scrren_oritentation\":1,\"assit_showing\":0}}", ChanelConfig.class);
    }

    /** sdkInit then sdkLogin from a game activity; returns the activity. */
    public static Activity login(LoginResult result) {
        // setup() takes the activity through create, start and resume, so the SDK is handed a
        // resumed activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GameApi.getInstance().sdkInit(game, channelConfig(), context -> { });
        GameApi.getInstance().sdkLogin(game, result, true);
        return game;
    }

    /** Waits for the activity to open a plugin page and shows it. */
    public static DLProxyActivity pluginPage(Activity from) throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call takes the next page
        // the activity opened; the array carries that intent out of the lambda.
        waitFor("a plugin page", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // setup() on the proxy built from that intent runs its create-to-resume steps, which put
        // the plugin's page on screen.
        return Robolectric.buildActivity(DLProxyActivity.class, started[0]).setup().get();
    }

    public static <T extends View> T view(Activity activity, String tag) {
        // Gives null when no view has the tag; the cast to T is unchecked, so a wrong type fails
        // at the caller with ClassCastException.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** A static field of a class of the loaded plugin. */
    public static Object pluginStatic(String className, String field) throws Exception {
        // The class comes from the plugin's own class loader, so the value read is the plugin's
        // copy of the static; getField finds public fields only.
        return DLPluginManager.getInstance(RuntimeEnvironment.getApplication()).getPackage(BMApi.pluginPkg)
                .classLoader.loadClass(className).getField(field).get(null);
    }
}
