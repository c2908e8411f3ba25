// Stand-in for the login/pay plugin (a billing service): its pay page. It answers unpaid (-1) unless a
// test's own call to setPaid(true) has set it to paid (0); cancel answers -400.
package com.torvenix.paysdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.dynamicload.DLPlugin;

import static com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty.button;

public class PayActivity implements DLPlugin {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    @Override
    public void onCreate(final Activity host, Bundle savedInstanceState) {
        Bundle order = host.getIntent().getBundleExtra("paysdk");
        final String orderNo = order.getString("gameOrderNo");
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(host);
        info.setText(order.getString("productName") + "  " + order.getLong("totalAmount"));
        info.setTag("order");
        page.addView(info);
        page.addView(button(host, "支付", "pay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(host, paid ? 0 : -1, orderNo, paid ? "支付成功" : "支付失败");
            }
        }));
        page.addView(button(host, "取消", "cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(host, -400, orderNo, "取消支付");
            }
        }));
        host.setContentView(page);
    }

    private static void report(Activity host, int code, String orderNo, String msg) {
        BmNewsManange.getPayListener().onSccueess(new BaseEntity(512, new BmPayEntity(code, orderNo, msg)));
        host.finish();
    }
}
