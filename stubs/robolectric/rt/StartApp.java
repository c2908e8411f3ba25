// Stand-in for an Android device: boots the app under Robolectric from the manifest's launcher intent,
// with the stand-in servers running, logs in on the plugin's login page, and prints what the screen shows
// and the app's log lines. Run by the README's start command; `mvn test` leaves it out (not a *Test).
package rt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenix.dynamicload.internal.DLProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        Activity game = launch();
        print("launcher " + game.getClass().getName(), game);

        Intent next = null;
        for (int i = 0; i < 1000 && (next = shadowOf(game).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (next == null) {
            throw new AssertionError("no login page");
        }
        Activity page = Robolectric.buildActivity(DLProxyActivity.class, next).setup().get();
        print("plugin login page", page);
        View root = page.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("account")).setText("player1");
        System.out.println("-- entering account player1, pressing 登录");
        root.findViewWithTag("login").performClick();
        String before = text(game.getWindow().getDecorView());
        for (int i = 0; i < 1000 && before.equals(text(game.getWindow().getDecorView())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print("game screen", game);
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("com.")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as a device's launcher does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only the first activity that answers MAIN/LAUNCHER is started, while a device's launcher
        // offers every one.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + "\n" + text(activity.getWindow().getDecorView()));
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            out.append("[").append(view.getClass().getSimpleName()).append("] ")
                    .append(text.length() > 0 || hint == null ? text : "(" + hint + ")").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
