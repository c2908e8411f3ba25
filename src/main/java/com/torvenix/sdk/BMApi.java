/*
 * Gives a game the calls it needs to log in and pay through a plugin package that is loaded at run
 * time. newInstance stores the Context and game id in static fields that every later call reads.
 * Each login entry point checks or requests storage and phone permissions and then checks the
 * plugin version. It then either reuses a loaded plugin or loads, downloads or force-updates one,
 * initialises it by reflection and opens its login activity. Login and pay results arrive through
 * callbacks registered on manager classes just before each plugin activity starts, and are passed
 * on as Bundles or listener calls. Pay and report calls return early unless the plugin manager
 * already holds the plugin package, so they must follow a login that loaded it.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsLibManange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLIntent;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.permissions.OnPermission;
import com.torvenix.permissions.XXPermissions;
import com.torvenix.utils.BmResourceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One shared instance holds the per-attempt login state. The Context and game id are static, so
 * the static pay and report methods can reach them without an instance.
 */
public class BMApi {
    /**
     * Created on the first newInstance call and returned by every later one. Later calls replace
     * the static context and game id but keep this object and its fields, including any login
     * attempt still in flight.
     */
    private static BMApi bmApi;
    /**
     * Set by newInstance and again at the start of each login attempt. The static pay and report
     * methods return early while it is null. The login and init code casts it to Activity, so
     * callers must pass an Activity.
     */
    private static Context context;
    /**
     * Bundle keys the caller fills before a payment. The pay methods reject an empty productName
     * or one longer than 64 characters, a negative totalAmount, and an empty gameOrderNo or one
     * longer than 100 characters.
     */
    public static final String PRODUCT_NAME = "productName";
    public static final String TOTAL_AMOUNT = "totalAmount";
    public static final String GAME_ORDER_NO = "gameOrderNo";
    public static final String REMARK = "remark";

    /**
     * Server and role keys for the payment Bundle. The pay methods require USER_ROLE_NAME to be
     * non-empty and at most 80 characters.
     */
    public static final String USER_SEVER_ID = "serviceId";
    public static final String USER_SEVER_NAME = "serviceName";
    public static final String USER_ROLE_NAME = "roleName";
    /**
     * Game id from the latest newInstance call. It is passed to the crash handler, crash log
     * reporting and plugin init, and it is copied into each payment Bundle under the key cpGameId.
     */
    static int cpGameId;
    /**
     * The package name the plugin manager must hold before login, pay or report can proceed. It is
     * fixed when the class initialises: BMUser.BMID equal to 1 picks the first name and any other
     * value picks the second.
     */
    public static final String pluginPkg = BMUser.BMID==1? "com.torvenix.bamenshenqi.hgpluginpaysdk":"com.torvenix.bamenshenqi.pluginpaysdk";
    /**
     * Forced-update dialogs, one for the legacy login path and one for the 280 path. Each stays
     * non-null while shown, which stops a repeated login from opening a second dialog. It is
     * cleared in that dialog's result callback.
     */
    HotUpdateDialog hotDialog;
    HotUpdateDialog hotDialogProxy280;

    /**
     * Non-zero while a login attempt is in progress. Both login paths return at once when it is
     * set, and the branches that end an attempt put it back to 0. It also serves as the start
     * point for the logged network and download durations.
     */
    long httpStartTime;
    /**
     * Start and end times of a background plugin download, used only to log how long it took in
     * milliseconds.
     */
    long downloadAppStartTime;
    long downloadAppEndTime;
    /**
     * Counts -100 messages from the SpeedMonitor while a download runs. A download start resets it
     * to 0, so the second tick reaches the limit of 2 and triggers the fallback. When the download
     * finishes it is set to -100, so a tick still queued would need 102 further increments to
     * reach 2.
     */
    public static int httpAndDownloadApkTime;
    /**
     * Tick count at which a running download is given up in favour of ensurePluginLoaded. The
     * handler compares with ==, so only the exact value triggers.
     */
    public static int maxHttpAndDownloadApkTime = 2;
    /**
     * Created for each background download and posts to mSpeedHandler. It is stopped when the
     * download callback arrives or when the tick limit is reached.
     */
    SpeedMonitor speedMonitor;
    Dialog dialog;

    /**
     * Listener of the most recent legacy login. mSpeedHandler resumes the legacy path whenever
     * this is non-null and the 280 path otherwise. It is only ever assigned here, so once any
     * legacy login has run, the handler resumes the legacy listener.
     */
    private CallbackListener oldcallbackListener;
    /**
     * Listener of the most recent 280 login, which mSpeedHandler uses when no legacy listener has
     * been recorded.
     */
    private BMLoginCallbackListener newcallbackListener;


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this BMApi, which is the thread of the first newInstance call.
     */
    Handler mSpeedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only -100 messages count. When the count goes 0, 1, 2, the download is treated as
            // too slow: the monitor stops, and the loader falls back to ensurePluginLoaded. The
            // download itself is not cancelled here.
            if (msg.what == -100) {
                httpAndDownloadApkTime++;
                if (httpAndDownloadApkTime == maxHttpAndDownloadApkTime) {
                    speedMonitor.stop();
                    PluginLoader pluginLoader = new PluginLoader();
                    pluginLoader.ensurePluginLoaded(context, new Callback2<Integer>() {
                        @Override
                        public void onCallback(Integer result) {
                            // On 1 the plugin is initialised with an empty URL and the recorded
                            // login path resumes. Any other result only logs and shows a toast,
                            // and no listener is called.
                            if (result == 1) {
                                Log.i("com.torvenix.bm", "cp:mSpeedHandler" + cpGameId);
                                initBmPlugin(context, cpGameId,"");
                                if (oldcallbackListener == null) {
                                    login280ProxyCallBack(newcallbackListener, context);
                                } else {
                                    loginCallBack(oldcallbackListener, context);
                                }
                            } else {
                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    };


    /**
     * Stores the context and game id statically and installs the crash handler for that id. It
     * also clears PluginLoader.isPluginLoaded, so the next login goes through the load path rather
     * than the shortcut. bmAccountInteraction is only written to the log.
     */
    public static BMApi newInstance(Context context, int cpGameId, String bmAccountInteraction) {
        Log.i("com.torvenix.bm","newInstance-listener:"+bmAccountInteraction);
        BMApi.context = context;
        BMApi.cpGameId = cpGameId;
        //初始化异常捕获-使用单例模式
        MyCrashHandler.getInstance(cpGameId).init(context);
        // Without this reset, a flag left true from an earlier session would send the next login
        // straight to loginCallBack without loading or initialising the plugin.
        PluginLoader.isPluginLoaded = false;//重置插件加载状态
        if (bmApi == null) {
            bmApi = new BMApi();
        }
        return bmApi;
    }

    public void onDestroy() {

    }


    /**
     * Legacy login entry point. If storage and phone-state permissions are already granted, it
     * checks the plugin version and continues in oldLoginCallBack from that callback, whatever
     * result it gives. Otherwise it requests the permissions through an Activity. A context that
     * is not an Activity gets only a toast.
     */
    private void openBmLoginDialog(final CallbackListener listener, final Context context) {
        Log.i("com.torvenix.bm", "openBmLoginDialog()");
        if (XXPermissions.isHasPermission(context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
            PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                @Override
                public void onCallback(Integer result) {
                    oldLoginCallBack(listener, context);
                }
            });
            // Crash log reporting starts right after the version check is requested, without
            // waiting for that check's callback.
            PluginLoader.reportCrashLog(cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
        } else {
            Log.i("com.torvenix.bm", "申请权限");
            if (context instanceof Activity) {
                // The same three permissions are requested, and both the granted and denied
                // callbacks continue to login.
                XXPermissions.with((Activity) context).permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE").request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                oldLoginCallBack(listener, context);
                            }
                        });
                        PluginLoader.reportCrashLog(cpGameId);
                        Log.i("com.torvenix.bm", "得到权限");
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // Denied permissions do not stop login: the flow continues exactly as when
                        // they are granted, so later plugin code may run without them.
                        PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                oldLoginCallBack(listener, context);
                            }
                        });
                        PluginLoader.reportCrashLog(cpGameId);
                    }
                });
            } else {
                Toast.makeText(context, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses httpStartTime as a re-entry guard and records the context and listener for
     * mSpeedHandler. It then either goes straight to loginCallBack or asks PluginLoader to load
     * the plugin. The loadPlugin result picks the branch: 1 initialises and logs in, 0 moves to a
     * download, and anything else fails with a toast.
     */
    private void oldLoginCallBack(final CallbackListener oldcallbackListener,final Context context){
        // A second tap while an attempt is in progress is ignored silently; the caller's listener
        // for that tap is never called.
        if (httpStartTime != 0) {
            return;
        }
        httpStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + httpStartTime);
        // The context and listener are stored before any asynchronous step, because mSpeedHandler
        // reads these fields when it resumes a slow download.
        BMApi.context = context;
        BMApi.this.oldcallbackListener = oldcallbackListener;
        // If the plugin is already loaded, the loading steps are skipped and so is initBmPlugin.
        // This relies on a previous attempt having initialised the plugin after newInstance last
        // cleared the flag.
        if (PluginLoader.isPluginLoaded) {
            httpStartTime = 0;
            loginCallBack(oldcallbackListener, context);
            return;
        }
        PluginLoader pluginLoader = new PluginLoader();
        pluginLoader.loadPlugin(context, new Callback2<Integer>() {
            @Override
            public void onCallback(Integer result) {
                if (result == 1) {
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context, cpGameId,"");
                    loginCallBack(oldcallbackListener, context);
                } else if (result == 0) {
                    // updateMode 1 selects the forced-update dialog. Any other value downloads in
                    // the background with the speed monitor as a timeout fallback.
                    if (PluginUpdateInfo.getInstance().updateMode != 1) {
                        downloadAppStartTime = System.currentTimeMillis();
                        speedMonitor = new SpeedMonitor(mSpeedHandler);
                        // The counter is reset to 0 just before the monitor starts, so the limit
                        // of 2 is counted from this download only.
                        httpAndDownloadApkTime = 0;
                        speedMonitor.start();
                        Log.i("com.torvenix.bm", "downloadAppStartTime:" + downloadAppStartTime);
                        Log.i("com.torvenix.bm", "网络请求时间：" + (downloadAppStartTime - httpStartTime) + " ms");
                        // The final argument is false here and true in the forced-update branch
                        // below; each branch passes its flag unchanged to downloadPlugin.
                        pluginLoader.downloadPlugin(PluginUpdateInfo.getInstance().pluginUrl, context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                downloadAppEndTime = System.currentTimeMillis();
                                Log.i("com.torvenix.bm", "downloadAppEndTime:" + downloadAppEndTime);
                                Log.i("com.torvenix.bm", "网络请求时间+下载包的总时间：" + (downloadAppEndTime - httpStartTime) + "ms");
                                Log.i("com.torvenix.bm", "下载包的时间：" + (downloadAppEndTime - downloadAppStartTime) + "ms");
                                // Clearing the guard and setting the counter to -100 before
                                // stopping the monitor keeps a tick already posted from reaching
                                // the limit after the download has ended.
                                httpStartTime = 0;
                                httpAndDownloadApkTime = -100;
                                if (speedMonitor != null) {
                                    speedMonitor.stop();
                                }
                                // A successful download initialises the plugin with an empty URL.
                                // A failed one falls back to ensurePluginLoaded, which passes the
                                // update URL to initBmPlugin instead.
                                if (result == 1) {
                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                    initBmPlugin(context, cpGameId,"");
                                    loginCallBack(oldcallbackListener, context);
                                } else {
                                    // This is the same fallback mSpeedHandler uses. If the handler
                                    // has already triggered it, both paths can reach loginCallBack
                                    // for one attempt.
                                    pluginLoader.ensurePluginLoaded(context, new Callback2<Integer>() {
                                        @Override
                                        public void onCallback(Integer result) {
                                            if (result == 1) {
                                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                initBmPlugin(context, cpGameId, PluginUpdateInfo.getInstance().pluginUrl);
                                                loginCallBack(oldcallbackListener, context);
                                            } else {
                                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }, false);
                    } else {
                        // A dialog already showing means an earlier attempt is waiting on it.
                        // Nothing more happens here, and httpStartTime stays set until that dialog
                        // returns its choice.
                        if (hotDialog == null) {
                            hotDialog = new HotUpdateDialog(context, new Callback2<Boolean>() {
                                // 强更弹窗的选择结果
                                @Override
                                public void onCallback(Boolean result) {
                                    // Both fields are cleared before acting on the choice, so
                                    // further logins are accepted and can show a new dialog even
                                    // while the forced download is running.
                                    hotDialog = null;
                                    httpStartTime = 0;
                                    // True downloads with the forced flag, and a failure only
                                    // shows a toast. False skips the update and tries
                                    // ensurePluginLoaded, initialising with the update URL as on
                                    // the background path.
                                    if (result) {
                                        pluginLoader.downloadPlugin(PluginUpdateInfo.getInstance().pluginUrl, context, new Callback2<Integer>() {
                                            @Override
                                            public void onCallback(Integer result) {
                                                if (result == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context, cpGameId, "");
                                                    loginCallBack(oldcallbackListener, context);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, true);
                                    } else {
                                        pluginLoader.ensurePluginLoaded(context, new Callback2<Integer>() {
                                            @Override
                                            public void onCallback(Integer result) {
                                                if (result == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context, cpGameId, PluginUpdateInfo.getInstance().pluginUrl);
                                                    loginCallBack(oldcallbackListener, context);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            hotDialog.show();
                        }
                    }
                } else {
                    // Any loadPlugin result other than 0 or 1 ends the attempt with a toast, and
                    // the listener is not called.
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Clears the in-progress flag and logs the Activity class and app package. It opens the plugin
     * login only when the plugin manager holds pluginPkg; otherwise it shows a toast and returns
     * without calling the listener.
     */
    void loginCallBack(final CallbackListener listener, final Context context) {
        httpStartTime = 0;

        if (context != null) {
            // The cast throws ClassCastException for a context that is not an Activity. A null
            // context skips this logging block but is still passed to DLPluginManager.getInstance
            // below.
            Activity topActivity = (Activity) context;
            Application application = topActivity.getApplication();
            Log.i("com.torvenix.bm", topActivity.getClass() + "&&" + application.getPackageName());
        }


        DLPluginManager mPluginManager = DLPluginManager.getInstance(context); //获得插件管理器

        if (mPluginManager.getPackage(pluginPkg) == null) { //说明该插件没有加载
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        login(context, listener);
    }

    /**
     * Registers the login result callback on BmNews280Manange first, so it is in place before the
     * plugin login activity can report. Only status 256 with BmNewInfoEntity content reaches the
     * listener; any other status or content type is dropped without a call.
     */
    private void login(Context context, final CallbackListener listener) {
        //注册登录结果回调
        BmNews280Manange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null) {
                    BaseEntity entity = (BaseEntity) o;
                    if (entity != null) {
                        Log.i("com.torvenix.bm", "login:" + entity.getStatus());
                        if (entity.getStatus() == 256) {
                            Object mContent = entity.getContent();
                            if (mContent instanceof BmNewInfoEntity) {
                                BmNewInfoEntity bmNewInfoEntity = (BmNewInfoEntity) mContent;
                                String bmCode = bmNewInfoEntity.getBmCode();
                                int uuid = bmNewInfoEntity.getUuid();
                                boolean isAuth = bmNewInfoEntity.isAuth();
                                String birthday = bmNewInfoEntity.getBirthday();
                                if (listener != null) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + bmCode + "&&" + uuid + "&&" + isAuth + "&&" + birthday);
                                    // bmCode is stored under both the TOKEN key and the code key.
                                    // The 280 path writes only the code key, so a listener that
                                    // reads TOKEN gets a value only on this legacy path.
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("com.torvenix.sdk.TOKEN", bmCode);
                                    mBundle.putString("com.torvenix.sdk.code", bmCode);
                                    mBundle.putBoolean("isAuthenticated", isAuth);
                                    mBundle.putInt("com.torvenix.sdk.UID", uuid);
                                    mBundle.putString("birthday", birthday);
                                    listener.onLoginSuccess(mBundle);
                                }
                            }
                        }
                    }
                }
            }
        });

        // 打开插件内的登录页面
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        // The plugin login activity is always started with isAutoLogin set to true.
        intent.putExtra("isAutoLogin", true);
        DLPluginManager.getInstance(context).startPluginActivity(context, intent);

    }


    /**
     * Legacy payment. It needs a stored context and the loaded plugin, validates the Bundle
     * fields, and adds cpGameId and pay_env to it. It then registers the pay callback before
     * starting the plugin PayActivity with the Bundle under the key paysdk. A failed check shows a
     * toast and returns without calling the listener.
     */
    private static void openPayActivity(final Bundle bundle, final CallbackListener listener) {

        if (context == null) {
            Log.i("com.torvenix.bm", "openPayActivity:context==null");
            return;
        }

        DLPluginManager mPluginManager = DLPluginManager.getInstance(context); //获得插件管理器
        //说明该插件没有加载
        if (mPluginManager.getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "openPayActivity()");


        String productName = bundle.getString(PRODUCT_NAME);
        // The name must be non-empty and at most 64 characters. For example, a 65-character name
        // shows a toast and stops the payment.
        if (TextUtils.isEmpty(productName) || productName.length() > 64) {
            Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bundle.getLong returns 0 for a missing key, and also for a value stored with putInt, so
        // both pass this check; only a negative long is rejected.
        long totalAmount = bundle.getLong(TOTAL_AMOUNT);
        if (totalAmount < 0) {
            Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
            return;
        }
        String orderNo = bundle.getString(GAME_ORDER_NO);
        // The order number must be non-empty and at most 100 characters, and the role name at most
        // 80.
        if (TextUtils.isEmpty(orderNo) || orderNo.length() > 100) {
            Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        String roleName = bundle.getString(USER_ROLE_NAME);
        if (TextUtils.isEmpty(roleName) || roleName.length() > 80) {
            Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller's Bundle is modified in place: cpGameId is added, and pay_env is set to 2
        // when the hostmain preference neturl is true and to 1 otherwise.
        bundle.putInt("cpGameId", cpGameId);
        SharedPreferences mSharedPreferences = context.getSharedPreferences("hostmain", Activity.MODE_PRIVATE);
        boolean isnewurl = mSharedPreferences.getBoolean("neturl", false);
        bundle.putInt("pay_env", isnewurl ? 2 : 1);//-支付环境
        // Only status 512 with BmPayEntity content is handled. Pay code 0 calls onPaymentSuccess,
        // -1 calls onPaymentError and -400 calls onPayCancel. Any other code, including a null
        // listener, produces only the log line.
        BmNewsManange.payInit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null) {
                    BaseEntity entity = (BaseEntity) o;
                    if (entity != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + entity.getStatus());
                        if (entity.getStatus() == 512) {
                            Object mContent = entity.getContent();
                            if (mContent instanceof BmPayEntity) {
                                BmPayEntity mBmPayEntity = (BmPayEntity) mContent;
                                int payCode = mBmPayEntity.getCode();
                                String payOrderNum = mBmPayEntity.getOrderNum();
                                String payMsg = mBmPayEntity.getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + payCode + ":" + payOrderNum + ":" + payMsg);
                                if (listener != null) {
                                    if (payCode == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        listener.onPaymentSuccess(payCode, payMsg, payOrderNum);
                                    } else if (payCode == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        listener.onPaymentError(payCode, payMsg, payOrderNum);
                                    } else if (payCode == -400) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        listener.onPayCancel(payOrderNum);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        Log.i("com.torvenix.bm", "PayActivity()");
        // The Bundle travels to the plugin activity nested under the single extra paysdk.
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
        intent.putExtra("paysdk", bundle);
        DLPluginManager.getInstance(context).startPluginActivity(context, intent);
    }

    /**
     * Registers the library hook through initJiaLib, then creates the plugin's BmPluginInIt by
     * reflection and calls init with the game id, the URL and the neturl preference. After that it
     * tells the plugin manager the screen orientation. Any exception is logged and swallowed, so
     * callers go on to loginCallBack even when init failed.
     */
    static void initBmPlugin(final Context context,int mCpGameId,String pluginUrl) {

        initJiaLib();

        try {
            DLPluginManager pluginManager = DLPluginManager.getInstance(context);
            // A null class skips the init call but still records the orientation below.
            Class clazz = BmResourceUtils.getClass(pluginManager.getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences("hostmain", Activity.MODE_PRIVATE);
                boolean isnewurl = mSharedPreferences.getBoolean("neturl", false);
                // newInstance needs an accessible no-argument constructor. getMethod finds only a
                // public init whose parameters are exactly Context, int, String and boolean; the
                // int and boolean here are primitives.
                Object mObjectBmPluginInIt = clazz.newInstance();
                Method init = clazz.getMethod("init", Context.class, int.class,String.class,boolean.class);
                init.invoke(mObjectBmPluginInIt, context, mCpGameId,pluginUrl,isnewurl);
            }

            //根据屏幕宽高判断横竖屏
            Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point mPoint = new Point();
            mDisplay.getSize(mPoint);
            if (mPoint.x > mPoint.y) {
                DLPluginManager.getInstance(context).setVer(false);     //横屏游戏
            } else {
                DLPluginManager.getInstance(context).setVer(true);       //竖屏游戏
            }
            Log.i("com.torvenix.bm", "BmPluginInIt->" + "success");
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.e("com.torvenix.bm", "InstantiationException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }
    }

    public static void hideFloatView() {
    }

    public static void showFloatView() {
    }

    /**
     * Calls the plugin's reportServiceInfo(String) by reflection with a null receiver. It returns
     * early, with a log and for a missing plugin a toast, when the context is unset or the plugin
     * is not loaded.
     */
    public static void reportServiceInfo(String reportServiceInfo) {
        Log.i("com.torvenix.bm", "调用BmApi_ReportServiceInfo");
        if (context == null) {
            Log.i("com.torvenix.bm", "reportServiceInfo:context==null");
            return;
        }
        DLPluginManager mPluginManager = DLPluginManager.getInstance(context); //获得插件管理器
        //说明该插件没有加载
        if (mPluginManager.getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            Log.i("com.torvenix.bm", "reportServiceInfo:context，请先登录");
            return;
        }

        try {
            Class clazz = BmResourceUtils.getClass(mPluginManager.getPackage(pluginPkg), "com.torvenix.plugin.mvp.BmPluginInIt");
            if (clazz != null) {
                Method reportMethod = clazz.getMethod("reportServiceInfo", String.class);
                // A null receiver works only when reportServiceInfo is static. Invoking an
                // instance method this way throws a NullPointerException, which the final catch
                // logs.
                reportMethod.invoke(null, reportServiceInfo);
                Log.i("com.torvenix.bm", "reportServiceInfo clazz != null");
            } else {
                Log.i("com.torvenix.bm", "reportServiceInfo clazz == null");
            }
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "Exception--" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * 280 login entry point. It follows the same permission and version-check steps as
     * openBmLoginDialog, including continuing after a denial, but resumes through bmProxyLogin
     * with a BMLoginCallbackListener.
     */
    public void bmLogin280Dialog(final Context context, final BMLoginCallbackListener listener) {
        Log.i("com.torvenix.bm", "bmLogin280Dialog");
        if (XXPermissions.isHasPermission(context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
            PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                @Override
                public void onCallback(Integer result) {
                    bmProxyLogin(context, listener);
                }
            });
            // As on the legacy path, crash log reporting starts immediately rather than after the
            // version check returns.
            PluginLoader.reportCrashLog(cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
        } else {
            Log.i("com.torvenix.bm", "申请权限");
            if (context instanceof Activity) {
                XXPermissions.with((Activity) context).permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE").request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                bmProxyLogin(context, listener);
                            }
                        });
                        PluginLoader.reportCrashLog(cpGameId);
                        Log.i("com.torvenix.bm", "得到权限");
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        PluginLoader.checkPluginVersion(context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                bmProxyLogin(context, listener);
                            }
                        });
                        PluginLoader.reportCrashLog(cpGameId);
                    }
                });
            } else {
                Toast.makeText(context, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
            }
        }
    }


    // 加速加载SO
    private static void initJiaLib() {
        // This only registers a callback; the native library loads later, if the manager delivers
        // a BaseEntity with status 1. UnsatisfiedLinkError is an Error rather than an Exception,
        // so it is named in the multi-catch so that a missing library only logs.
        BmNewsLibManange.setJiaLibInIt(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null && o instanceof BaseEntity) {
                    BaseEntity entity = (BaseEntity) o;
                    if (entity.getStatus() == 1) {
                        try {
                            System.loadLibrary("time_hooker");
                        } catch (Exception | UnsatisfiedLinkError e) {
                            Log.i("com.torvenix.bm", "加速加载SO错误");
                        }
                    }
                }
            }
        });
    }


    /**
     * 280 version of oldLoginCallBack with the same branches and dialog handling, driving
     * login280ProxyCallBack. Unlike the legacy path, it logs when rejected as busy, and it stores
     * the context and listener after the guard but before setting httpStartTime.
     */
    private void bmProxyLogin(final Context context, final BMLoginCallbackListener newcallbackListener) {
        Log.i("com.torvenix.bm", "bmProxyLogin()");
        if (httpStartTime != 0) {
            Log.i("com.torvenix.bm", "正在调用登录中");
            return;
        }
        BMApi.context = context;
        BMApi.this.newcallbackListener = newcallbackListener;
        httpStartTime = System.currentTimeMillis();
        Log.i("com.torvenix.bm", "httpStartTime:" + httpStartTime);
        // The shortcut for a plugin that is already loaded skips both loading and initBmPlugin, as
        // on the legacy path.
        if (PluginLoader.isPluginLoaded) {
            httpStartTime = 0;
            login280ProxyCallBack(newcallbackListener, context);
            return;
        }
        PluginLoader pluginLoader = new PluginLoader();
        pluginLoader.loadPlugin(context, new Callback2<Integer>() {
            @Override
            public void onCallback(Integer result) {
                if (result == 1) {
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                    initBmPlugin(context, cpGameId,"");
                    login280ProxyCallBack(newcallbackListener, context);
                } else if (result == 0) {
                    // updateMode 1 shows this path's own forced-update dialog, and any other value
                    // starts a monitored background download.
                    if (PluginUpdateInfo.getInstance().updateMode != 1) {
                        downloadAppStartTime = System.currentTimeMillis();
                        speedMonitor = new SpeedMonitor(mSpeedHandler);
                        // The counter is reset before the monitor starts, so two ticks from this
                        // download trigger the mSpeedHandler fallback.
                        httpAndDownloadApkTime = 0;
                        speedMonitor.start();
                        Log.i("com.torvenix.bm", "downloadAppStartTime:" + downloadAppStartTime);
                        Log.i("com.torvenix.bm", "网络请求时间：" + (downloadAppStartTime - httpStartTime) + " ms");
                        pluginLoader.downloadPlugin(PluginUpdateInfo.getInstance().pluginUrl, context, new Callback2<Integer>() {
                            @Override
                            public void onCallback(Integer result) {
                                downloadAppEndTime = System.currentTimeMillis();
                                Log.i("com.torvenix.bm", "downloadAppEndTime:" + downloadAppEndTime);
                                Log.i("com.torvenix.bm", "网络请求时间+下载包的总时间：" + (downloadAppEndTime - httpStartTime) + "ms");
                                Log.i("com.torvenix.bm", "下载包的时间：" + (downloadAppEndTime - downloadAppStartTime) + "ms");
                                // Clearing the guard and setting the counter to -100 stops any
                                // tick still queued from triggering the fallback after this
                                // callback.
                                httpStartTime = 0;
                                httpAndDownloadApkTime = -100;
                                if (speedMonitor != null) {
                                    speedMonitor.stop();
                                }
                                if (result == 1) {
                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                    initBmPlugin(context, cpGameId,"");
                                    login280ProxyCallBack(newcallbackListener, context);
                                } else {
                                    // A failed download falls back to ensurePluginLoaded and
                                    // initialises with the update URL. mSpeedHandler may already
                                    // have run the same fallback for this attempt.
                                    pluginLoader.ensurePluginLoaded(context, new Callback2<Integer>() {
                                        @Override
                                        public void onCallback(Integer result) {
                                            if (result == 1) {
                                                Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                initBmPlugin(context, cpGameId,PluginUpdateInfo.getInstance().pluginUrl);
                                                login280ProxyCallBack(newcallbackListener, context);
                                            } else {
                                                Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }, false);
                    } else {
                        // hotDialogProxy280 is separate from hotDialog, so a legacy and a 280
                        // forced-update dialog can be open at the same time.
                        if (hotDialogProxy280 == null) {
                            hotDialogProxy280 = new HotUpdateDialog(context, new Callback2<Boolean>() {
                                // 强更弹窗的选择结果
                                @Override
                                public void onCallback(Boolean result) {
                                    // The guard and the dialog reference are cleared before the
                                    // choice is acted on, so new 280 logins are accepted while the
                                    // forced download runs.
                                    httpStartTime = 0;
                                    hotDialogProxy280 = null;
                                    if (result) {
                                        pluginLoader.downloadPlugin(PluginUpdateInfo.getInstance().pluginUrl, context, new Callback2<Integer>() {
                                            @Override
                                            public void onCallback(Integer result) {
                                                if (result == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context, cpGameId, "");
                                                    login280ProxyCallBack(newcallbackListener, context);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, true);
                                    } else {
                                        pluginLoader.ensurePluginLoaded(context, new Callback2<Integer>() {
                                            @Override
                                            public void onCallback(Integer result) {
                                                if (result == 1) {
                                                    Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                    initBmPlugin(context, cpGameId, PluginUpdateInfo.getInstance().pluginUrl);
                                                    login280ProxyCallBack(newcallbackListener, context);
                                                } else {
                                                    Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            hotDialogProxy280.show();
                        }
                    }
                } else {
                    // Any other load result ends the attempt with a toast, and the listener is not
                    // called.
                    httpStartTime = 0;
                    Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                    Toast.makeText(context, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Goes straight to login280Proxy. Unlike loginCallBack, it neither checks that the plugin
     * manager holds pluginPkg nor logs the activity, so the plugin activity is started regardless.
     */
    void login280ProxyCallBack(final BMLoginCallbackListener listener, final Context context) {
        login280Proxy(context, listener);
    }

    /**
     * Clears the in-progress flag, registers the 280 login callback on BmNews280Manange, and then
     * starts the plugin login activity with auto-login on.
     */
    private void login280Proxy(Context context, final BMLoginCallbackListener listener) {
        httpStartTime = 0;

        //注册登录结果回调
        BmNews280Manange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null) {
                    BaseEntity entity = (BaseEntity) o;
                    if (entity != null) {
                        Log.i("com.torvenix.bm", "login280:" + entity.getStatus());
                        // Only status 256 with BmNewInfoEntity content is forwarded; other results
                        // are logged and dropped.
                        if (entity.getStatus() == 256) {
                            Object mContent = entity.getContent();
                            if (mContent instanceof BmNewInfoEntity) {
                                BmNewInfoEntity bmNewInfoEntity = (BmNewInfoEntity) mContent;
                                String bmCode = bmNewInfoEntity.getBmCode();
                                int bmUserId = bmNewInfoEntity.getUuid();
                                boolean isAuth = bmNewInfoEntity.isAuth();
                                String birthday = bmNewInfoEntity.getBirthday();
                                if (listener != null) {
                                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + bmCode + "&&" + bmUserId + "&&" + isAuth + "&&" + birthday);
                                    // This Bundle has no TOKEN entry. bmCode appears only under
                                    // the code key, next to isAuthenticated, UID and birthday.
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("com.torvenix.sdk.code", bmCode);
                                    mBundle.putBoolean("isAuthenticated", isAuth);
                                    mBundle.putInt("com.torvenix.sdk.UID", bmUserId);
                                    mBundle.putString("birthday", birthday);
                                    listener.onLoginSuccess(mBundle);
                                }
                            }
                        }
                    }
                }
            }
        });

        // 打开插件内的登录页面
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.BmLoginActiivty");
        intent.putExtra("isAutoLogin", true);
        DLPluginManager.getInstance(context).startPluginActivity(context, intent);
    }

    /**
     * Public 280 payment entry point. Its checks, Bundle changes and callback handling match
     * openPayActivity, but results go to a BMPaymentCallbackListener. It must follow a login that
     * loaded the plugin, or it shows a toast and returns.
     */
    public static void bmPay280Activity(final Bundle bundle, final BMPaymentCallbackListener listener) {
        if (context == null) {
            Log.i("com.torvenix.bm", "bmPay280Activity:context==null");
            return;
        }
        DLPluginManager mPluginManager = DLPluginManager.getInstance(context); //获得插件管理器
        //说明该插件没有加载
        if (mPluginManager.getPackage(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("com.torvenix.bm", "bmPay280Activity()");
        String productName = bundle.getString(PRODUCT_NAME);
        // The same limits apply: name at most 64 characters, amount not negative (a missing key
        // reads as 0), order number at most 100 characters and role name at most 80, all non-empty
        // except the amount.
        if (TextUtils.isEmpty(productName) || productName.length() > 64) {
            Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        long totalAmount = bundle.getLong(TOTAL_AMOUNT);
        if (totalAmount < 0) {
            Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
            return;
        }
        String orderNo = bundle.getString(GAME_ORDER_NO);
        if (TextUtils.isEmpty(orderNo) || orderNo.length() > 100) {
            Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        String roleName = bundle.getString(USER_ROLE_NAME);
        if (TextUtils.isEmpty(roleName) || roleName.length() > 80) {
            Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller's Bundle gains cpGameId and pay_env, which is 2 when the neturl preference is
        // true and 1 otherwise, before it is handed to the plugin.
        bundle.putInt("cpGameId", cpGameId);
        SharedPreferences mSharedPreferences = context.getSharedPreferences("hostmain", Activity.MODE_PRIVATE);
        boolean isnewurl = mSharedPreferences.getBoolean("neturl", false);
        bundle.putInt("pay_env", isnewurl ? 2 : 1);//-支付环境

        // The callback is registered before PayActivity starts. Pay codes 0, -1 and -400 map to
        // success, error and cancel; any other code, or a status other than 512, calls nothing.
        BmNewsManange.payInit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object o) {
                if (o != null) {
                    BaseEntity entity = (BaseEntity) o;
                    if (entity != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + entity.getStatus());
                        if (entity.getStatus() == 512) {
                            Object mContent = entity.getContent();
                            if (mContent instanceof BmPayEntity) {
                                BmPayEntity mBmPayEntity = (BmPayEntity) mContent;
                                int payCode = mBmPayEntity.getCode();
                                String payOrderNum = mBmPayEntity.getOrderNum();
                                String payMsg = mBmPayEntity.getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + payCode + ":" + payOrderNum + ":" + payMsg);
                                if (listener != null) {
                                    if (payCode == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        listener.onPaymentSuccess(payCode, payMsg, payOrderNum);
                                    } else if (payCode == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        listener.onPaymentError(payCode, payMsg, payOrderNum);
                                    } else if (payCode == -400) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        listener.onPayCancel(payOrderNum);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        Log.i("com.torvenix.bm", "PayActivity()");
        // The plugin's PayActivity reads the validated Bundle from the paysdk extra.
        DLIntent intent = new DLIntent(pluginPkg, "com.torvenix.paysdk.PayActivity");
        intent.putExtra("paysdk", bundle);
        DLPluginManager.getInstance(context).startPluginActivity(context, intent);
    }

    /**
     * 切换账号回调接口
     */
    public static void bmAccountSwitch280(BMSwitchAccountCallBackListener onSwitchUserListener) {
        Log.i("com.torvenix.bm", "初始化切换账号bmAccountSwitch280");
        // The listener is handed to BmNews280Manange and is never called from this class; the
        // context and plugin state are not checked first.
        BmNews280Manange.switchAccountInit(onSwitchUserListener);
    }

    /**
     * Returns the id from the latest newInstance call, or 0, the static int default, before any
     * call.
     */
    public static int getCpGameId(){
        return cpGameId;
    }
}
