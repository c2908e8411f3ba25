/*
 * Connects the BMApi login and payment SDK to the proxy's listener interfaces through one lazily
 * created singleton. sdkInit must run first: it stores the context, copies the channel values into
 * GameConfig and reports success. sdkLogin then checks permissions, creates BMApi once and opens
 * its login dialog. The returned login code is sent over HTTP by loadGame, which parses the reply
 * into an AuthEntity for the caller. sdkReport must store a RoleEntity before sdkPayPrice reads
 * role and server fields from it.
 */
package com.renribex.sdkproxy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.renribex.sdkproxy.config.GameConfig;
import com.renribex.sdkproxy.entity.AuthEntity;
import com.renribex.sdkproxy.entity.ChanelConfig;
import com.renribex.sdkproxy.entity.RoleEntity;
import com.renribex.sdkproxy.listener.SdkControllorListener;
import com.renribex.sdkproxy.listener.SdkExitListener;
import com.renribex.sdkproxy.listener.SdkInitListener;
import com.renribex.sdkproxy.listener.SdkLoginListener;
import com.renribex.sdkproxy.listener.SdkPayListener;
import com.renribex.sdkproxy.listener.SdkRealNameListener;
import com.google.gson.Gson;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMLoginCallbackListener;
import com.torvenix.sdk.BMPaymentCallbackListener;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GameApi implements SdkControllorListener{
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private Activity mActivity;
    private Context mContext;
    private SdkLoginListener mSdkLoginListener;
    private SdkExitListener mSdkExitListener;
    private SdkPayListener mSdkPayListener;
    private SdkInitListener mSdkInitListener;
    private RoleEntity mRoleEntity;
    private AlertDialog.Builder builder;
    /**
     * Declared volatile so the double-checked lock in getInstance hands other threads a fully
     * built instance.
     */
    private volatile static GameApi mInstance;
    private String costPoint;
    private BMApi bmApi;
    private boolean screen_landscape;
    private boolean assist_show;
    private String accessToken;
    private static final int REQUEST_CODE = 1;
    private static final int RNA_REQUEST = 0x00000002;
    private Gson gson;
    private int currentType;
    /**
     * Stays true until BMApi is created. Both sdkLogin and onPermissionsGranted check it, so
     * BMApi.newInstance runs at most once along either path.
     */
    private boolean isFirstActInit = true;
    private GameApi() {
    }
    /**
     * 通过单例模式建立SDK入口
     * @return  返回实例化后的SDK
     */
    public static GameApi getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two instances.
        if (mInstance == null) {
            synchronized (GameApi.class) {
                if (mInstance == null) {
                    mInstance = new GameApi();
                }
            }
        }
        return mInstance;
    }
    /**
     * Success is reported synchronously once the config is loaded; this method has no failure
     * path.
     */
    public void sdkInit(Context mContext, ChanelConfig mChannelConfig, SdkInitListener mSdkInitListener) {
        this.mSdkInitListener = mSdkInitListener;
        this.mContext = mContext;
        gson = new Gson();
        loadChanelConfig(mChannelConfig);
        this.mSdkInitListener.onSucceed(mContext);
    }
    /**
     * The channel values are written to static GameConfig fields that the whole process shares. An
     * orientation of 0 sets screen_landscape and any other value clears it. An assit_showing value
     * of 2 sets assist_show and any other value clears it.
     */
    private void loadChanelConfig(ChanelConfig mChannelConfig) {
        GameConfig.APPID = mChannelConfig.getAppid();
        GameConfig.APPKEY = mChannelConfig.getAppkey() ;
        GameConfig.GAMEID = mChannelConfig.getGameid();
        GameConfig.CPID = mChannelConfig.getCpid();
        GameConfig.CHANNEL_ID = mChannelConfig.getChannelid();
        GameConfig.CHANNEL_GAMEID = mChannelConfig.getChannelGameid();
        GameConfig.CHANNEL_GAMENAME = mChannelConfig.getChannelGameName();
        if(mChannelConfig.getSdkConfig().getScrren_oritentation()==0){
            screen_landscape=true;
        }else{
            screen_landscape=false;
        }
        if(mChannelConfig.getSdkConfig().getAssit_showing()==2){
            assist_show=true;
        }else{
            assist_show=false;
        }
    }
    String PERMISSION_STORAGE_MSG = "请授予权限，否则影响部分使用功能";
    int PERMISSION_STORAGE_CODE = 10001;
    //sd卡读取权限
    String[] PERMS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    public void sdkLogin(Activity mActivity, SdkLoginListener mSdkLoginListener, boolean isFirst) {
        this.mActivity = mActivity;
        this.mSdkLoginListener = mSdkLoginListener;
        // Login goes ahead only if all three PERMS are held, checked against the context stored by
        // sdkInit. Otherwise the permissions are requested with PERMISSION_STORAGE_CODE.
        // GameConfig.APPID must parse as an int, or Integer.parseInt throws NumberFormatException.
        if(EasyPermissions.hasPermissions(mContext,PERMS)){
            if (isFirstActInit) {
                bmApi = BMApi.newInstance(mContext, Integer.parseInt(GameConfig.APPID), mActivity.getPackageName());
                isFirstActInit = false;
                loginReal(true);
            }else {
                loginReal(false);
            }
        }else{
            // 如果权限不足
            // 请求权限
            EasyPermissions.requestPermissions(mActivity,PERMISSION_STORAGE_MSG,PERMISSION_STORAGE_CODE,PERMS);
        }
    }
    /**
     * Each call registers the switch callback again and then opens the login dialog, so bmApi must
     * already have been created.
     */
    private void loginReal(boolean isFirstLogin) {
        //账号切换监听
        BMApi.bmAccountSwitch280(sdkSwitchCallBack);
        bmApi.bmLogin280Dialog(mContext, sdkLoginCallBack);
    }
    /**
     * The login code under the bundle key is passed to loadGame together with the listener saved
     * by the latest sdkLogin call.
     */
    private BMLoginCallbackListener sdkLoginCallBack = new BMLoginCallbackListener() {
        @Override
        public void onLoginSuccess(Bundle bundle) {
            // 获取登录code
            String code = bundle.getString("com.torvenix.sdk.code");
            //显示悬浮框
            BMApi.showFloatView();
            //调用登录
            loadGame(code,mSdkLoginListener);
        }
    };
    /**
     * Each payment outcome goes to the listener saved by the most recent sdkPayPrice call.
     * payError receives only the order number.
     */
    private BMPaymentCallbackListener sdkPayCallBack = new BMPaymentCallbackListener() {
        /**
         * 充值成功
         */
        public void onPaymentSuccess(int currency, final String message, String orderNo) {
            mSdkPayListener.paySucess();
        }
        /**
         * 充值失败
         */
        public void onPaymentError(int code, String message, String orderNo) {
            mSdkPayListener.payError(orderNo);
        }
        /**
         * 取消充值
         */
        public void onPayCancel(String orderNo) {
            mSdkPayListener.payCancel();
        }
    };
    /**
     * On a switch, the float view is hidden, the SDK is told the switch is done (if it supplied a
     * listener), and then the game is told through accoutSwitch.
     */
    private BMSwitchAccountCallBackListener sdkSwitchCallBack = new BMSwitchAccountCallBackListener() {
        @Override
        public void onBmSwitchAccount(BMSwitchResultListener listener) {
            BMApi.hideFloatView();
            // 通知SDK切换完成
            if (listener != null) {
                listener.onSwitchSuccess();
            }
            mSdkLoginListener.accoutSwitch();
        }
    };
    String openContent;
    boolean isOpen=true;
    int  orientation=1;
    /**
     * enqueue runs the request asynchronously, so onFailure and onResponse, and every listener
     * call made from them, run on an OkHttp worker thread rather than the UI thread.
     */
    private  void loadGame(String token, final SdkLoginListener sdkLoginCallback){
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://login-api.example/c/login/" + GameConfig.CHANNEL_ID + ".php?" + GameConfig.GAMEID + "?code="+ token)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sdkLoginCallback.onError(-1);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // Escaped slashes are turned back into "/" and every double quote is removed, so a
                // quoted body "x?uid=5" becomes x?uid=5 before it is split.
                String data = json.replace("\\/","/").replace("\"","");
                // Only the text after the first '?' is parsed, as '&'-separated key=value pairs.
                // For example, x?uid=5&gameid=9&channel=3 gives uid 5, gameid 9 and channel 3. An
                // error status or a body without '?' is reported as onError(-1).
                String[] parts = data.split("\\?");
                if (!response.isSuccessful() || parts.length < 2) {
                    sdkLoginCallback.onError(-1);
                    return;
                }
                String[] pairs = parts[1].split("&");
                String channel = "";
                String gameid = "";
                String uid = "";
                isOpen = true;
                for(String s : pairs){
                    // The key is the text before the first '=' and the value is the element right
                    // after it, so a pair such as accesstoken=ab=c yields ab.
                    String key = s.split("=")[0];
                    if(key.equals("uid")){
                        uid = s.split("=")[1];
                        // The uid is also kept in the static GameConfig.UID.
                        GameConfig.UID=uid;
                    }else if(key.equals("gameid")){
                        gameid = s.split("=")[1];
                    }else if(key.equals("channel")){
                        channel = s.split("=")[1];
                    }
                    if(key.equals("accesstoken")){
                        // If a key appears more than once, the last pair wins, because each match
                        // overwrites the earlier value.
                        accessToken = s.split("=")[1];
                    }
                    // isOpen starts each response true; this branch sets it to false.
                    if (key.equals("GankClosesuitCement")){
                        isOpen=false;
                        openContent=s.split("=")[1];
                    }
                }
                // Any field missing from the reply stays an empty string in the entity.
                AuthEntity mAuthEntity = new AuthEntity();
                mAuthEntity.setGameUid(uid);
                mAuthEntity.setGameid(gameid);
                mAuthEntity.setChannel(channel);

                if(isOpen==false){
                    mAuthEntity.setOpen(false);
                    mAuthEntity.setOpenContent(openContent);
                }else{
                    mAuthEntity.setOpen(true);
                }
                sdkSideShow(mActivity);
                // The caller receives both the parsed entity and the raw, unmodified response
                // body.
                sdkLoginCallback.onLoginSuccess(mAuthEntity,json);
            }
        });
    }
    private void sdkSideShow(Activity activity){
    }
    public void sdkExit(final SdkExitListener sdkExitListener, final Activity activity) {
        this.mSdkExitListener = sdkExitListener;
        // The dialog has an empty title. Confirming dismisses it and calls onExit with the
        // activity; cancelling calls cancelExit.
        builder = new AlertDialog.Builder(activity).setTitle("").setMessage("你确定要离开吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sdkExitListener.onExit(activity);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        sdkExitListener.cancelExit();
                    }
                });
        builder.create().show();
    }
    /**
     * The price must be whole-number text: "600" becomes a totalAmount of 600, while "6.00" throws
     * NumberFormatException. mRoleEntity must already have been set by sdkReport.
     */
    public void sdkPayPrice(CommonPay mCommonPay, final  SdkPayListener sdkPayListener, Activity mActivity) {
        this.mSdkPayListener = sdkPayListener;
        Bundle bundle = new Bundle();
        bundle.putString("productName", mCommonPay.getSubject());
        bundle.putLong("totalAmount", Long.parseLong(mCommonPay.getPrice()));
        bundle.putString("gameOrderNo", mCommonPay.getTxid());
        bundle.putString("roleName", mRoleEntity.getRolename());
        bundle.putString("serviceName", mRoleEntity.getServername());
        bundle.putString("serviceId", mRoleEntity.getServerid());
        BMApi.bmPay280Activity(bundle, sdkPayCallBack);
    }
    public void sdkRealName(Activity mActivity, SdkRealNameListener sdkRealNameListener) {
    }
    /**
     * Stores the role for later payments and maps the report type to currentType: 0 gives 1, 2
     * gives 2 and 1 gives 3. Any other value leaves currentType unchanged.
     */
    public void sdkReport(Context mContext, RoleEntity mRoleEntity, int typeE , int gameLevel) {
        this.mRoleEntity = mRoleEntity;
        if(typeE==0){
            currentType=1;
        }else if(typeE==2){
            currentType=2;
        }else if(typeE==1){
            currentType=3;
        }
    }
    @Override
    public void onActivityResult(Activity mActivity, int requestCode, int resultCode, Intent data) {}
    @Override
    public void onNewItent(Activity mActivity, Intent data) {}
    @Override
    public void onPause(Activity mActivity) {}
    @Override
    public void onStop(Activity mActivity) {}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {}
    @Override
    public void onDestroy(Activity mActivity) {
        // bmApi is null until login creates it, so destroying before any login does nothing.
        if(bmApi!=null){
            bmApi.onDestroy();
        }
    }
    @Override
    public void onStart(Activity mActivity) {}
    @Override
    public void onResume(Activity mActivity) {}
    @Override
    public void onRestart(Activity mActivity) {}
    @Override
    public void onCreate(Activity mActivity) {}
    @Override
    public void onConfigurationChanged() {}



    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // Results are handed to EasyPermissions with mActivity as the object it reports back to.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,mActivity);
    }

    public void onPermissionsGranted(int requestCode, List<String> list) {
        // BMApi is created only on the first grant, and only when every entry in PERMS was
        // granted. Later grants call loginReal(false), which reuses the existing bmApi; a partial
        // grant before BMApi exists waits for the next request.
        if (isFirstActInit && list.size() == PERMS.length) {
            bmApi = BMApi.newInstance(mContext, Integer.parseInt(GameConfig.APPID), mActivity.getPackageName());
            isFirstActInit = false;
            loginReal(true);
        }else if (bmApi != null) {
            loginReal(false);
        }
    }

    /**
     * A denial that is not permanent does nothing here, so login stays unstarted until permissions
     * are granted later.
     */
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // 是否有永久拒绝权限
        if (EasyPermissions.somePermissionPermanentlyDenied(mActivity,list)) {
            //供用户设置
            new AppSettingsDialog.Builder(mActivity).build().show();
        }
    }
}
