// Stand-in for the login/pay plugin (a sign-in service): its login page, shown on the host's DLProxyActivity.
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.dynamicload.DLPlugin;
import com.torvenix.plugin.mvp.BmPluginInIt;

public class BmLoginActiivty implements DLPlugin {

    @Override
    public void onCreate(final Activity host, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(host);
        account.setHint("账号");
        account.setTag("account");
        page.addView(account);
        page.addView(button(host, "登录", "login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = account.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(host, "请输入账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                int uid = (name.hashCode() & 0x7fffffff) % 100000000;
                String code = Integer.toHexString((name + ":" + BmPluginInIt.cpGameId).hashCode()) + uid;
                BmNews280Manange.getLoginListener().onSccueess(new BaseEntity(256, new BmNewInfoEntity(code, uid, true, "")));
                host.finish();
            }
        }));
        page.addView(button(host, "切换账号", "switch", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BMSwitchAccountCallBackListener listener = BmNews280Manange.getSwitchAccountListener();
                if (listener != null) {
                    listener.onBmSwitchAccount(new BMSwitchResultListener() {
                        @Override
                        public void onSwitchSuccess() {
                            account.setText("");
                            Toast.makeText(host, "已切换账号", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }));
        host.setContentView(page);
    }

    public static Button button(Activity host, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(host);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }
}
