/*
 * Logs in through the stub server so the plugin is loaded, then calls sdkPayPrice and inspects the
 * pay page intent it starts. One test checks the order bundle and the listener calls for unpaid,
 * paid and cancelled payments; the other checks the toast and missing page for each refused order,
 * and that orders exactly at the limits pass.
 */
package com.renribex.sdkproxy;

import static com.torvenix.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renribex.sdkproxy.entity.RoleEntity;
import com.renribex.sdkproxy.listener.SdkPayListener;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.dynamicload.internal.DLProxyActivity;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Listener calls are appended in order, so one string checks both which calls happened and
     * their sequence.
     */
    private final StringBuilder results = new StringBuilder();
    private final SdkPayListener listener = new SdkPayListener() {
        @Override
        public void paySucess() {
            results.append("success;");
        }

        @Override
        public void payError(String orderNo) {
            results.append("error " + orderNo + ";");
        }

        @Override
        public void payCancel() {
            results.append("cancel;");
        }
    };
    private Activity game;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        TestSupport.reset();
        TestSupport.grantPermissions();
    }

    /** Logs in up to the plugin's login page, so that the plugin is loaded. */
    private void loadPlugin() throws Exception {
        game = TestSupport.login(new TestSupport.LoginResult());
        TestSupport.pluginPage(game);
    }

    /**
     * Reports the role first, since the bundle's role and server values come from this report;
     * returns the started pay page, or null when the order was refused.
     */
    private Intent pay(String subject, String price, String txid, String roleName) {
        GameApi.getInstance().sdkReport(game, new RoleEntity(roleName, "S1 青龙", "101"), 1, 30);
        GameApi.getInstance().sdkPayPrice(new CommonPay(subject, price, txid), listener, game);
        return shadowOf(game).getNextStartedActivity();
    }

    private void click(Intent payPage, String button) {
        // The pay page is built from the captured intent, as the system would start it, and a
        // button is pressed by view name.
        DLProxyActivity page = Robolectric.buildActivity(DLProxyActivity.class, payPage).setup().get();
        view(page, button).performClick();
    }

    @Test
    public void payPageGetsOrderAndReportsPaidUnpaidAndCancel() throws Exception {
        loadPlugin();
        Intent page = pay("元宝x60", "600", "order-1", "李逍遥");
        Bundle order = page.getBundleExtra("paysdk");
        assertEquals("元宝x60", order.getString("productName"));
        // The price string 600 arrives as the long 600.
        assertEquals(600L, order.getLong("totalAmount"));
        assertEquals("order-1", order.getString("gameOrderNo"));
        assertEquals("李逍遥", order.getString("roleName"));
        assertEquals("S1 青龙", order.getString("serviceName"));
        assertEquals("101", order.getString("serviceId"));
        assertEquals(1001, order.getInt("cpGameId"));
        // pay_env is 1 until the hostmain neturl preference is set, after which the next order
        // carries 2.
        assertEquals(1, order.getInt("pay_env"));
        click(page, "pay");
        // An unpaid order reaches payError with the game's order number.
        assertEquals("error order-1;", results.toString());

        // setPaid is a static method on the plugin's PayActivity, reached by reflection through
        // the plugin class loader.
        DLPluginManager.getInstance(game).getPackage(BMApi.pluginPkg).classLoader
                .loadClass("com.torvenix.paysdk.PayActivity").getMethod("setPaid", boolean.class).invoke(null, true);
        RuntimeEnvironment.getApplication().getSharedPreferences("hostmain", 0).edit().putBoolean("neturl", true).commit();
        page = pay("元宝x60", "600", "order-2", "李逍遥");
        assertEquals(2, page.getBundleExtra("paysdk").getInt("pay_env"));
        click(page, "pay");
        click(pay("元宝x60", "600", "order-3", "李逍遥"), "cancel");
        // order-2 was paid and order-3 cancelled; order-1's error stays first in the record.
        assertEquals("error order-1;success;cancel;", results.toString());
    }

    @Test
    public void bmApiRefusesBadOrdersWithToastAndNoPayPage() throws Exception {
        // Without a login the order is refused with the login-required toast and no page starts.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        BMApi.newInstance(game, 1001, game.getPackageName());
        assertNull(pay("元宝", "6", "order", "role"));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        loadPlugin();
        // 101 copies of x, made by replacing the NUL characters of a new char array; its prefixes
        // probe each length limit.
        String longText = new String(new char[101]).replace('\0', 'x');
        // Each row is product, price, order number, role name and the expected toast: empty or
        // 65-char names, a negative price, empty or 101-char order numbers and empty or 81-char
        // role names are refused.
        String[][] bad = {
                {"", "6", "order", "role", "商品名称为空或长度超限"},
                {longText.substring(0, 65), "6", "order", "role", "商品名称为空或长度超限"},
                {"元宝", "-1", "order", "role", "商品价格不能为负数"},
                {"元宝", "6", "", "role", "订单号为空或长度超限"},
                {"元宝", "6", longText, "role", "订单号为空或长度超限"},
                {"元宝", "6", "order", "", "游戏角色名称为空或长度超限"},
                {"元宝", "6", "order", longText.substring(0, 81), "游戏角色名称为空或长度超限"},
        };
        for (String[] c : bad) {
            assertNull(c[4], pay(c[0], c[1], c[2], c[3]));
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // The largest accepted sizes, a 64-char name, price 0, a 100-char order number and an
        // 80-char role name, start the pay page.
        Intent ok = pay(longText.substring(0, 64), "0", longText.substring(0, 100), longText.substring(0, 80));
        assertEquals(DLProxyActivity.class.getName(), ok.getComponent().getClassName());
        // Refused orders and an unclicked page never call the listener.
        assertEquals("", results.toString());
    }
}
