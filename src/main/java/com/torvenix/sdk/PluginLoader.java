/*
 * Keeps a payment plugin APK in the app's files directory and loads it through DLPluginManager,
 * first seeding it from the bundled asset and reconciling it with newer copies from the asset, a
 * leftover download and a shared copy on external storage. loadPlugin reads the local plugin's
 * version and asks the server for an update; almost every outcome ends in loadPluginFile. On
 * failure, loadPluginFile deletes all cached copies, re-copies the asset, retries once, then
 * reports 1 or -1 through the callback. downloadPlugin fetches a package to hostTemp.apk and
 * checks its MD5 against PluginUpdateInfo before loading it. baseUrl and isPluginLoaded are static
 * and shared across instances, while loadingDialog belongs to one instance and doubles as an
 * in-flight marker.
 */
package com.torvenix.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.http.ApkDownloader.ApkDownloadTask;
import com.torvenix.sdk.http.ApkDownloader.ResponseCallback;
import com.torvenix.sdk.http.HttpClient;
import com.torvenix.sdk.http.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付插件加载
 */
public final class PluginLoader {

    /**
     * Chosen once at class load from BMUser.BMID; setServerEnv can replace it later, and every
     * request built afterwards reads the current value.
     */
    private static String baseUrl = BMUser.BMID == 1 ? "https://api.alpha-games.example/" : "https://api.beta-games.example/";
    /**
     * Both permissions must be granted before checkPluginVersion reads or writes the
     * external-storage copy; hasStoragePermissions stops at the first one that is missing.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set true by a successful load or retry in loadPluginFile and false when loadApk returns
     * null; checkPluginVersion returns 1 at once while it is true and skips all file work.
     */
    public static boolean isPluginLoaded;
    /**
     * Non-null only while a dialog is up; checkPluginUpdate treats a non-null value as a check
     * still waiting for its response and returns early.
     */
    protected AlertDialog loadingDialog;

    /**
     * Both branches pass the files-directory path to the update check, so on a first run
     * BmPlugin.apk is seeded from the bundled asset before its version is read.
     */
    public final void loadPlugin(Context context, Callback<Integer> callback) {

        String path = context.getFilesDir() + "/BmPlugin.apk";

        File apk = new File(path);

        if (apk.exists()) { //判断文件是否存在
            //检查插件版本
            checkPluginUpdate(context, path, apk, callback);
            // Logged as soon as checkPluginUpdate returns, which is before the network response,
            // so it does not mean the plugin is loaded.
            Log.i("com.torvenix.bm", "插件加载成功_1");
        } else {
            //没有插件.首次加载
            copyAssets(context, "pluginpaysdk.apk", path);//插件复制
            Log.i("com.torvenix.bm", path);
            // If the asset copy failed, the file is absent, getPackageArchiveInfo yields null, and
            // the check falls straight through to loadPluginFile.
            checkPluginUpdate(context, path, new File(path), callback);
            Log.i("com.torvenix.bm", "插件加载成功_4");

        }
    }

    /**
     * Only 1 and 2 change baseUrl, and any other value leaves it as it was; case 2 repeats the
     * initializer's choice by BMUser.BMID.
     */
    public static void setServerEnv(int env) {
        switch (env) {
            case 1:
                //测试环境
                baseUrl = "http://api.test.beta-games.example/";
                break;
            case 2:
                //正式环境
                baseUrl = BMUser.BMID == 1 ? "https://api.alpha-games.example/" : "https://api.beta-games.example/";
                break;
        }
    }

    /**
     * 把assets目录下的APK文件复制到应用程序目录下
     */
    private void copyAssets(Context mContext, String apkName, String storageFilePath) {

        // Copies an asset to storageFilePath. A name that lists children is treated as a
        // directory, created at the target path, and recursed child by child. A single file lists
        // as empty, so "pluginpaysdk.apk" takes the stream-copy branch. Every exception is
        // reported and swallowed, so callers only notice a failure through a missing or short
        // target file.
        try {
            String[] files = mContext.getAssets().list(apkName);
            if (files.length > 0) {
                File mWorkingPath = new File(storageFilePath);
                mWorkingPath.mkdirs();
                for (String fileName : files) {
                    copyAssets(mContext, apkName + "/" + fileName, storageFilePath + "/" + fileName);
                }
            } else {
                InputStream is = mContext.getAssets().open(apkName);
                // FileOutputStream truncates an existing file, so re-copying replaces an older
                // BmPlugin.apk in place.
                FileOutputStream fos = new FileOutputStream(new File(storageFilePath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
                Log.i("com.torvenix.bm", "copyAssets_成功");
            }
        } catch (Exception e) {
            // reportError posts in the background and the caller carries on as if the copy had
            // run.
            reportError(BMApi.getCpGameId(), "插件assets复制失败_" + e.toString());
            Log.i("com.torvenix.bm", "copyAssets_失败:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Scans the running processes for a matching pid and returns its name; it returns null both
     * when the system gives no list and when no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * 检查插件版本
     */
    private void checkPluginUpdate(final Context context, final String path, final File apk, final Callback<Integer> callback) {

        // Reads the local plugin's versionCode and sends it as packageVersionCode to the
        // update-check endpoint. Only a response with status 1 and content holding packageUrl
        // fills PluginUpdateInfo and calls back with 0 without loading anything. Every other
        // outcome (no package info, network error, empty body, bad JSON, other status, no content,
        // no packageUrl) goes to loadPluginFile.
        PackageManager pm = context.getPackageManager();

        // A null result means the file is missing or not a readable package, and that case is
        // handled by the final else.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(
                path, PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {

            String versionName = packageInfo.versionName;

            int versionCode = packageInfo.versionCode;

            Log.i("com.torvenix.bm", "versionName:" + versionName
                    + "&&versionCode:" + versionCode);

            Map<String, String> params = new HashMap<>();

            // Each of these ids takes its first value when BMUser.BMID is 1 and its second
            // otherwise.
            params.put("platformId", BMUser.BMID == 1 ? "4" : "1");
            params.put("productId", BMUser.BMID == 1 ? "15" : "4");
            params.put("appId", String.valueOf(BMApi.getCpGameId()));
            params.put("versionType", "1");//版本类型
            params.put("statisticsNo", BMUser.BMID == 1 ? "400" : "35");


            params.put("terminal", "android");
            // The fixed SDK version string is sent apart from packageVersionCode, which is the
            // plugin's integer; a plugin at versionCode 7 sends "7".
            params.put("versionCode", "2.9.2");
            params.put("packageVersionCode", String.valueOf(versionCode));

            // A dialog still set means an earlier check has not answered yet, so this call returns
            // before the request and its callback is never invoked.
            if (loadingDialog != null) {
                return;
            }
            showLoadingDialog(context, "加载中...请稍候");
            //检测更新
            HttpClient.get(baseUrl +
                    "api/platform/v1/sdk-version/check-update-package", params, new ResponseCallback() {

                @Override
                public void onSuccess(Object response) {

                    String result = (String) response;

                    // The dialog is dismissed before any parsing, so it closes on every branch
                    // below, including parse errors.
                    dismissLoadingDialog();

                    Log.i("com.torvenix.bm", result);

                    // An empty body is handled like a failed request: the local plugin is loaded.
                    if (!TextUtils.isEmpty(result)) {

                        try {

                            JSONObject jsonObject = new JSONObject(result);

                            if (jsonObject.has("status")) {
                                int status = jsonObject
                                        .getInt("status");

                                if (status == 1) {

                                    if (jsonObject.has("content")) {
                                        String content = jsonObject
                                                .getString("content");
                                        // content arrives as a string holding JSON, so it is
                                        // parsed a second time.
                                        JSONObject contentJson = new JSONObject(content);

                                        Log.i("com.torvenix.bm", contentJson.toString());

                                        // The singleton is shared with hasUpdateMd5 and
                                        // downloadPlugin, so the md5 stored here is what a later
                                        // download is checked against.
                                        PluginUpdateInfo pui = PluginUpdateInfo.getInstance();
                                        // A response without packageUrl is taken to mean there is
                                        // no update to fetch.
                                        if (contentJson.has("packageUrl")) {

                                            pui.pluginUrl = contentJson
                                                    .getString("packageUrl");
                                        } else {

                                            Log.i("com.torvenix.bm", "插件加载9");
                                            loadPluginFile(context, apk, callback);
                                            return;
                                        }

                                        // An optional field missing from the response leaves that
                                        // field of the shared singleton as it was, so for example
                                        // an absent mD5 keeps the md5 from an earlier response.
                                        if (contentJson.has("mD5")) {
                                            pui.md5 = contentJson
                                                    .getString("mD5");
                                        }

                                        if (contentJson
                                                .has("packageSize")) {
                                            pui.packageSize = contentJson.getInt("packageSize");
                                        }
                                        if (contentJson
                                                .has("updateContent")) {
                                            pui.updateContent = contentJson.getString("updateContent");
                                        }
                                        if (contentJson
                                                .has("updateType")) {
                                            pui.updateMode = contentJson.getInt("updateType");
                                        }
                                        if (contentJson
                                                .has("packageVersionName")) {
                                            pui.versionName = contentJson.getString("packageVersionName");
                                        }

                                        if (callback != null) {
                                            // 0 means an update is described in PluginUpdateInfo;
                                            // no plugin was loaded and isPluginLoaded is
                                            // unchanged, so the caller must download or load it.
                                            callback.onResult(0);
                                        }

                                        Log.i("com.torvenix.bm", pui.toString());

                                    } else {

                                        Log.i("com.torvenix.bm", "插件加载7");
                                        loadPluginFile(context, apk, callback);
                                    }

                                } else {
                                    Log.i("com.torvenix.bm", "插件加载6");
                                    loadPluginFile(context, apk, callback);
                                }
                            } else {
                                Log.i("com.torvenix.bm", "插件加载5");
                                loadPluginFile(context, apk, callback);
                            }
                        } catch (Exception e) {
                            Log.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                            // Any JSON error, such as a non-integer status, falls back to loading
                            // the local file.
                            loadPluginFile(context, apk, callback);
                        }

                    } else {
                        Log.i("com.torvenix.bm", "插件加载3");
                        loadPluginFile(context, apk, callback);
                    }
                }

                @Override
                public void onFailure(int code, String errorMsg) {

                    dismissLoadingDialog();
                    Log.i("com.torvenix.bm", "插件加载2:" + code + "->" + errorMsg);

                    // A network failure loads whatever plugin is already on disk.
                    loadPluginFile(context, apk, callback);

                }

            });

        } else {
            Log.i("com.torvenix.bm", "插件加载1");
            loadPluginFile(context, apk, callback);
        }
    }

    /**
     * 加载插件文件
     */
    private void loadPluginFile(final Context context, final File apk, Callback<Integer> callback) {

        // Loads apk through DLPluginManager and treats a null result or any exception as a
        // failure. On failure it deletes every cached copy in the files directory and on external
        // storage, so checkPluginVersion cannot bring a bad package back, and then retryLoadPlugin
        // re-seeds from the asset. The callback gets 1 when either attempt succeeds and -1 when
        // both fail, on the calling thread.
        boolean isSuccess = false;

        try {
            // apk may be hostTemp.apk from a download; a success loads it from there without
            // copying it over BmPlugin.apk.
            if (null == DLPluginManager.getInstance(context).loadApk(apk.getAbsolutePath())) {
                isPluginLoaded = false;
                Log.i("com.torvenix.bm", "用户插件加载失败^_^ loadPlugin_pkg == nul");
                //上报错误日志
                reportError(BMApi.getCpGameId(), "插件加载失败_loadPlugin_pkg == null");

            } else {
                isSuccess = true;
                isPluginLoaded = true;

                Log.i("com.torvenix.bm", "插件加载成功_5");
                Log.i("com.torvenix.bm", "用户插件加载成功^_^");
            }
        } catch (Exception exp) {
            reportError(BMApi.getCpGameId(), "插件加载失败_exception = "
                    + exp.getMessage() + "::" + exp.toString());
            Log.i("com.torvenix.bm", "插件加载失败_6：" + exp.getMessage() + ":::"
                    + exp.toString());

        }
        if (!isSuccess) {
            try {
                // This also removes the file that just failed to load; retryLoadPlugin recreates
                // BmPlugin.apk from the asset.
                deletePluginFile(new File(context.getFilesDir() + "/BmPlugin.apk"));
                deletePluginFile(new File(context.getFilesDir() + "/bmtemp.apk"));
                deletePluginFile(new File(context.getFilesDir() + "/hostTemp.apk"));

                //重置插件、重新copy插件过去
                String sdFile = getPluginPath();
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sdFile;
                File file = new File(dirPath);
                deletePluginFile(file);

            } catch (Exception e) {
                Log.i("com.torvenix.bm", "插件加载失败_resetPlugin = "
                        + e.getMessage() + "::" + e.toString());
                //上报错误日志
                reportError(BMApi.getCpGameId(), "插件加载失败_resetPlugin =  " + e.toString());
            }
            // The retry runs even when the cleanup above threw.
            isSuccess = retryLoadPlugin(context);
            if (isSuccess) {
                isPluginLoaded = true;
            }
        }
        if (callback != null) {
            // For example, a null first load and a successful retry give 1, while two failed
            // attempts give -1.
            callback.onResult(!isSuccess ? -1 : 1);
        }
    }

    /**
     * 重试加载插件
     *
     * @param context
     * @return true 加载成功, false 加载失败
     */
    private boolean retryLoadPlugin(Context context) {

        // Calls removeLoadApk before loading again, re-copies the bundled asset over BmPlugin.apk,
        // and returns true only when loadApk returns non-null. Exceptions here are logged and
        // turned into false, without a report.
        Log.i("com.torvenix.bm", "用户插件加载失败_重试");

        try {
            DLPluginManager.getInstance(context).removeLoadApk();
            String path = context.getFilesDir()
                    + "/BmPlugin.apk";
            // copyAssets swallows its own errors, so a failed copy shows up as a null result or an
            // exception from loadApk.
            copyAssets(context, "pluginpaysdk.apk", path);
            File apk = new File(path);

            if (null == DLPluginManager.getInstance(context).loadApk(apk.getAbsolutePath())) {
                Log.i("com.torvenix.bm", "用户插件加载失败_重试失败 dlPkg = null");
                return false;
            } else {

                Log.i("com.torvenix.bm", "用户插件加载失败_重试成功");
                return true;
            }
        } catch (Exception exp) {
            Log.i("com.torvenix.bm",
                    "用户插件加载失败_重试失败 exp = "
                            + exp.toString());
            return false;
        }
    }

    /**
     * 删除插件文件
     */
    private static void deletePluginFile(File file) {

        // A missing file is only logged, and the delete result is logged rather than returned, so
        // callers cannot tell whether anything was removed.
        try {
            Log.i("com.torvenix.bm",
                    "deletePluginFile file = " + file.getAbsolutePath());
            if (file.exists()) {

                boolean result = file.delete();
                Log.i("com.torvenix.bm",
                        "deletePluginFile file result = " + result);
            } else {

                Log.i("com.torvenix.bm", "deletePluginFile file not exists");
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "插件加载失败_deletePlugin = "
                    + e.getMessage() + "::" + e.toString());
            //上报错误日志
            reportError(BMApi.getCpGameId(), "插件加载失败_deletePlugin =  " + e.toString());
        }
    }

    /**
     * 加载插件
     */
    public final void ensurePluginLoaded(Context context, Callback<Integer> callback) {
        // Same as loadPlugin without the server check: seeds BmPlugin.apk from the asset if it is
        // absent, then loads it. The callback fires synchronously with 1 or -1 from
        // loadPluginFile.
        String path = context.getFilesDir() + "/BmPlugin.apk";
        File apk = new File(path);
        if (apk.exists()) {
            Log.i("com.torvenix.bm", "插件加载9");
            loadPluginFile(context, apk, callback);
        } else {
            Log.i("com.torvenix.bm", "插件加载10");
            copyAssets(context, "pluginpaysdk.apk", path);
            loadPluginFile(context, apk, callback);
        }
    }

    /**
     * 下载插件
     */
    public final void downloadPlugin(String downloadUrl,
                               final Context context, final Callback<Integer> callback, final boolean showDialog) {

        // The dialog is shown and dismissed only when showDialog is true; both the success and
        // failure handlers follow that flag.
        if (showDialog) {
            showLoadingDialog(context, "正在下载中...，请耐心等待1-3分钟时间...");
        }

        // The download lands in the files directory as hostTemp.apk; if it is left there,
        // checkPluginVersion may later promote it into BmPlugin.apk when its versionCode is higher
        // than the installed one.
        ApkDownloadTask task = new ApkDownloadTask(context.getFilesDir()
                .getAbsolutePath(), "hostTemp.apk") {
            @Override
            public void onSuccess(Object result) {
                File file = (File) result;
                // String.equalsIgnoreCase(null) is false, so a download is loaded only when
                // PluginUpdateInfo holds an md5 that matches the file; otherwise the file is
                // deleted and the local plugin is used.
                if (file != null && !hasUpdateMd5(file)) {
                    //MD5与更新信息不符的包不加载
                    Log.i("com.torvenix.bm", "md5校验失败");
                    file.delete();
                    file = null;
                }
                if (showDialog) {
                    dismissLoadingDialog();
                }
                Log.i("com.torvenix.bm", "下载成功：" + BMApi.httpAndDownloadApkTime + "&&" + showDialog);
                // Without a dialog, a result that arrives once BMApi.httpAndDownloadApkTime has
                // reached maxHttpAndDownloadApkTime is dropped and the callback never fires;
                // downloads with a dialog always continue.
                if (showDialog || BMApi.httpAndDownloadApkTime < BMApi.maxHttpAndDownloadApkTime) {
                    if (file != null) {
                        Log.i("com.torvenix.bm", "下载成功..." + file.length());
                        // If loading fails, loadPluginFile's cleanup deletes hostTemp.apk together
                        // with the other cached copies.
                        loadPluginFile(context, file, callback);
                    } else {
                        Log.i("com.torvenix.bm", "下载失败...");
                        //加载本地插件包试试
                        String path = context.getFilesDir() + "/BmPlugin.apk";
                        File apk = new File(path);
                        if (apk.exists()) {
                            loadPluginFile(context, apk, callback);
                        } else {
                            copyAssets(context, "pluginpaysdk.apk", path);
                            loadPluginFile(context, apk, callback);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                if (showDialog) {
                    dismissLoadingDialog();
                }
                Log.i("com.torvenix.bm", "下载失败：" + BMApi.httpAndDownloadApkTime + "&&" + showDialog);
                // Same gate as in onSuccess: a silent download that is past its time limit ends
                // here without calling back.
                if (BMApi.httpAndDownloadApkTime >= BMApi.maxHttpAndDownloadApkTime && !showDialog) {
                    return;
                }
                Log.i("com.torvenix.bm", "下载失败：" + code + "&&" + errorMsg);
                //加载本地插件包试试
                String path = context.getFilesDir() + "/BmPlugin.apk";
                File apk = new File(path);
                if (apk.exists()) {
                    loadPluginFile(context, apk, callback);
                } else {
                    copyAssets(context, "pluginpaysdk.apk", path);
                    loadPluginFile(context, apk, callback);
                }
            }
        };
        HttpManager.getInstance();
        // No query parameters are sent; the task's onSuccess receives the saved File as its
        // result.
        HttpClient.get(downloadUrl, null, task);
    }

    /**
     * A new dialog is created only when none is held, so a second call keeps the first dialog and
     * its message. It cannot be cancelled by the user, so only dismissLoadingDialog closes it.
     */
    private void showLoadingDialog(Context activity, String msg) {

        if (TextUtils.isEmpty(msg)) {
            msg = "载入中，请稍候...";
        }

        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.create(activity, msg);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * The field is cleared even when the dialog was not showing, which lets the next
     * checkPluginUpdate proceed.
     */
    protected final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * 以最新的版本为准
     */
    public static void checkPluginVersion(final Context context, Callback<Integer> callback) {

        // Reconciles the bundled asset, a leftover hostTemp.apk, BmPlugin.apk and the external
        // copy so that the highest versionCode wins. Copies coming in from external storage are
        // accepted only when their signatures match a reference package. The callback always
        // receives 1 unless the plugin is already loaded, in which case it gets 1 at once; it
        // signals that the work is done, not that it succeeded.
        if (isPluginLoaded) {
            callback.onResult(1);
            return;
        }
        String path = context.getFilesDir() + "/BmPlugin.apk";
        final File apk = new File(path);
        if (apk.exists()) {
            try {
                PackageManager pm = context.getPackageManager();
                // A null result for a corrupt file skips the version comparison but still reaches
                // the external-storage step.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                Log.i("com.torvenix.bm", "获取中");
                final File dlFileTemp = new File(context.getFilesDir() + "/bmtemp.apk");

                File tempDownloadFile = new File(context.getFilesDir() + "/hostTemp.apk");

                // The asset is extracted to bmtemp.apk because getPackageArchiveInfo needs a file
                // path, not a stream.
                InputStream is = context.getAssets().open("pluginpaysdk.apk");
                FileOutputStream fos = new FileOutputStream(dlFileTemp);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();

                PackageInfo pkgInfoAssets = pm.getPackageArchiveInfo(dlFileTemp.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                if (pkgInfo != null) {
                    int versionCode = pkgInfo.versionCode;
                    int assetsVersionCode = pkgInfoAssets.versionCode;
                    Log.i("com.torvenix.bm", "assets:" + assetsVersionCode + ":::versionCode:" + versionCode);

                    // For example, installed 5 and asset 6: the asset overwrites BmPlugin.apk;
                    // with asset 5 or lower the leftover download is checked instead.
                    if (assetsVersionCode > versionCode) {
                        //更新
                        boolean result = copyFile(dlFileTemp.getAbsolutePath(), apk.getAbsolutePath());
                        dlFileTemp.delete();
                        Log.i("com.torvenix.bm", "copy:" + result);
                    } else {
                        //检测宿主残留的插件包版本
                        if (tempDownloadFile.exists()) {
                            PackageInfo hostPackageInfo = pm.getPackageArchiveInfo(tempDownloadFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            // A leftover download replaces the installed plugin only when its
                            // versionCode is strictly higher, for example 8 over 6; it is then
                            // deleted.
                            if (hostPackageInfo != null && hostPackageInfo.versionCode > versionCode) {
                                //更新
                                boolean result = copyFile(tempDownloadFile.getAbsolutePath(), apk.getAbsolutePath());
                                tempDownloadFile.delete();
                                Log.i("com.torvenix.bm", "Hostcopy:" + result);
                            }
                        }
                    }
                }

                //查写权限
                boolean hasPermission = hasStoragePermissions(context, REQUIRED_PERMISSIONS);
                if (hasPermission) {
                    Log.i("com.torvenix.bm", "权限检测sdk");
                    // Parsed again because BmPlugin.apk may have just been replaced above.
                    PackageInfo pluginPackageInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    if (pluginPackageInfo != null) {
                        final String sdFile = getPluginPath();
                        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sdFile;
                        File file = new File(dirPath);
                        // With no external copy yet, the directory is created and the internal
                        // plugin is exported there.
                        if (!file.exists()) {
                            String sdDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bmsdk" + File.separator + ".bmsdk";
                            File dir = new File(sdDirPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            boolean isOk = copyFile(apk.getAbsolutePath(), dirPath);
                            Log.i("com.torvenix.bm", "sdcopy:" + isOk);
                        } else {
                            PackageInfo sdPluginPackageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (sdPluginPackageInfo != null) {
                                // The internal copy is newer, so it overwrites the external one.
                                if (pluginPackageInfo.versionCode > sdPluginPackageInfo.versionCode) {
                                    boolean isOK = copyFile(apk.getAbsolutePath(), file.getAbsolutePath());
                                    Log.i("com.torvenix.bm", "缓存->本地1:" + isOK);
                                } else if (sdPluginPackageInfo.versionCode > pluginPackageInfo.versionCode) {
                                    // The external copy is newer: it is staged in bmtemp.apk, its
                                    // signatures are compared with the current internal plugin,
                                    // and only then is it copied over BmPlugin.apk. The && chain
                                    // stops at the first false, so a copy error or signature
                                    // mismatch leaves BmPlugin.apk untouched.
                                    boolean isOK = copyFile(file.getAbsolutePath(), dlFileTemp.getAbsolutePath())
                                            && hasSameSignatures(pm, dlFileTemp.getAbsolutePath(), apk.getAbsolutePath())
                                            && copyFile(dlFileTemp.getAbsolutePath(), apk.getAbsolutePath());
                                    dlFileTemp.delete();
                                    Log.i("com.torvenix.bm", "本地->缓存1:" + isOK);
                                } else {
                                    Log.i("com.torvenix.bm", "目标文件 == sd卡目录文件");
                                }
                            } else {
                                Log.i("com.torvenix.bm", "sd卡插件包PackageInfo == null");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.i("com.torvenix.bm", "检测版本失败..." + e.getMessage());
            }
        } else {
            //查写权限
            boolean hasPermission = hasStoragePermissions(context, REQUIRED_PERMISSIONS);
            if (hasPermission) {
                Log.i("com.torvenix.bm", "权限检测sdk");
                final String sdFile = getPluginPath();
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + sdFile;
                File file = new File(dirPath);
                if (file.exists()) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pkgInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Log.i("com.torvenix.bm", "获取中");
                        final File dlFileTemp = new File(context.getFilesDir() + "/bmtemp.apk");

                        InputStream is = context.getAssets().open("pluginpaysdk.apk");
                        FileOutputStream fos = new FileOutputStream(dlFileTemp);
                        byte[] buffer = new byte[1024];
                        int byteCount = 0;
                        while ((byteCount = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteCount);
                        }
                        fos.flush();
                        is.close();
                        fos.close();

                        PackageInfo pkgInfoAssets = pm.getPackageArchiveInfo(dlFileTemp.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                        // If either package fails to parse, nothing is copied; an equal
                        // versionCode also copies nothing.
                        if (pkgInfo != null && pkgInfoAssets != null) {
                            int sdVersionCode = pkgInfo.versionCode;
                            int assetsVersionCode = pkgInfoAssets.versionCode;

                            if (sdVersionCode > assetsVersionCode) {
                                String targetPath = context.getFilesDir() + "/BmPlugin.apk";
                                // For example, external 9 and asset 7: the external package is
                                // copied in, then its signatures are compared with the asset, and
                                // on a copy failure or mismatch the target is deleted so the asset
                                // is seeded instead on the next load.
                                boolean isOk = copyFile(file.getAbsolutePath(), targetPath)
                                        && hasSameSignatures(pm, targetPath, dlFileTemp.getAbsolutePath());
                                if (!isOk) {
                                    new File(targetPath).delete();
                                }
                                Log.i("com.torvenix.bm", "sd卡->data/data:" + isOk);
                            } else if (sdVersionCode < assetsVersionCode) {
                                // The asset is newer, so it refreshes the external copy for later
                                // runs.
                                boolean isOk = copyFile(dlFileTemp.getAbsolutePath(), file.getAbsolutePath());
                                Log.i("com.torvenix.bm", "assets->sd卡:" + isOk);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
        // Reached after every branch, including the ones that caught an exception.
        callback.onResult(1);
    }

    /**
     * medthod that copy file from oldfile to newfile
     **/
    private static boolean copyFile(String oldPath, String newPath) {
        // Returns false when the source is missing, is not a regular file, cannot be read, or any
        // I/O step throws. The target is created or truncated, so its parent directory must
        // already exist.
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (!oldfile.exists()) { //文件不存在时
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            }
            if (!oldfile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            }
            if (!oldfile.canRead()) { //文件不可读
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            FileInputStream fis = new FileInputStream(oldfile);
            FileOutputStream fos = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            while ((byteread = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteread);
            }
            fis.close();
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 下载的插件包的MD5是否与更新信息中的mD5一致
     */
    private static boolean hasUpdateMd5(File file) {
        // Hashes the file in 8 KB chunks. %032x pads the hex to 32 digits, so a digest whose first
        // byte is 0x0a prints as "0a…" instead of dropping the zero. The hex is compared
        // case-insensitively with PluginUpdateInfo.md5, and any read error gives false.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()))
                    .equalsIgnoreCase(PluginUpdateInfo.getInstance().md5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 比较两个安装包的签名是否一致
     */
    private static boolean hasSameSignatures(PackageManager pm, String apkPath, String referencePath) {
        // Compares the signer lists as sets, so order and duplicates do not matter. It returns
        // false when either package fails to parse or has no signatures.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo reference = pm.getPackageArchiveInfo(referencePath, PackageManager.GET_SIGNATURES);
        if (info == null || reference == null || info.signatures == null || reference.signatures == null
                || info.signatures.length == 0 || reference.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(info.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(reference.signatures)));
    }

    /**
     * 检查app权限
     */
    private static boolean hasStoragePermissions(Context activity, String... permissions) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {  //基于权限组的运行时权限
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 上报崩溃日志
     */
    public static void reportCrashLog(int gameId) {
        // Reads the crash record stored by MyCrashHandler and posts it only when a record exists
        // with a non-zero gameId. The source is "sdk" when the log mentions the SDK package prefix
        // or the error code is 1 or 2, and "game" otherwise. Read errors are printed; HTTP results
        // are only logged.
        try {
            MyCrashHandler myCrashHandler = MyCrashHandler.getInstance(gameId);
            CarshReportEntity reportEntity = myCrashHandler.deSerialization();
            if (reportEntity != null && reportEntity.getGameId() != 0) {
                Map<String, String> params = new HashMap<>();
                if (reportEntity.getLogInfo().contains("com.torvenix") || reportEntity.getErrorCode() == 1
                        || reportEntity.getErrorCode() == 2) {
                    //sdk错误
                    params.put("source", "sdk");
                } else {
                    //游戏错误
                    params.put("source", "game");
                }
                params.put("deviceModel", reportEntity.getDeviceModel());
                params.put("deviceSystem", reportEntity.getDeviceSystem());
                params.put("terminalType", String.valueOf(reportEntity.getTerminalType()));
                params.put("userId", String.valueOf(reportEntity.getUserId()));
                params.put("gameId", String.valueOf(reportEntity.getGameId()));
                params.put("version", reportEntity.getVersion());
                params.put("versionCode", reportEntity.getVersionCode());
                params.put("edition", String.valueOf(reportEntity.getEdition()));
                params.put("errorCode", String.valueOf(reportEntity.getErrorCode()));//错误码
                params.put("logInfo", reportEntity.getLogInfo());//日志
                // When BMUser.BMID is 1, fixed ids replace the platform, product and statistics
                // values stored in the record.
                params.put("platformId", BMUser.BMID == 1 ? "4" : String.valueOf(reportEntity.getPlatformId()));//平台
                params.put("productId", BMUser.BMID == 1 ? "15" : String.valueOf(reportEntity.getProductId()));//产品
                params.put("statisticsNo", BMUser.BMID == 1 ? "400" : reportEntity.getStatisticsNo());//统计号

                params.put("terminal", reportEntity.getTerminal());
                HttpClient.post(baseUrl + "api/temporary/v1/exception/report",
                        params, new ResponseCallback() {

                            @Override
                            public void onSuccess(Object response) {

                                Log.i("com.torvenix.bm", "异常日志上传成功");

                            }

                            @Override
                            public void onFailure(int code, String errorMsg) {
                                Log.i("com.torvenix.bm", "code:" + code + ":::" + errorMsg);
                            }

                        });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a report with fixed version fields, userId -1 and errorCode 1, always marked as
     * source "sdk", and posts it without waiting; the outcome is only logged.
     */
    private static void reportError(int gameId, String msg) {
        Map<String, String> params = new HashMap<>();
        if (msg.contains("com.torvenix")) {
            //sdk错误

        }
        params.put("source", "sdk");
        params.put("deviceModel", Build.BRAND + "_" + Build.MODEL);
        params.put("deviceSystem", Build.VERSION.RELEASE);
        params.put("terminalType", "1");
        params.put("userId", "-1");
        params.put("gameId", String.valueOf(gameId));
        params.put("version", "2.9.0");
        params.put("versionCode", "290000");//版本号
        params.put("edition", "0");
        params.put("errorCode", "1");//错误码
        params.put("logInfo", msg);//日志
        params.put("platformId", BMUser.BMID == 1 ? "4" : "1");//平台
        params.put("productId", BMUser.BMID == 1 ? "15" : "4");//产品
        params.put("statisticsNo", BMUser.BMID == 1 ? "400" : "35");//统计号
        params.put("terminal", "android");
        HttpClient.post(baseUrl + "api/temporary/v1/exception/report",
                params, new ResponseCallback() {

                    @Override
                    public void onSuccess(Object response) {

                        Log.i("com.torvenix.bm", "parent异常日志上传成功");

                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        Log.i("com.torvenix.bm", "parent->code:" + code + ":::" + errorMsg);
                    }

                });
    }

    /**
     * Returns a path relative to the external-storage root, picked by BMUser.BMID; every choice
     * lies in the /bmsdk/.bmsdk directory that checkPluginVersion creates before exporting.
     */
    private static String getPluginPath() {
        String sdFile;
        if ("2.9.0".equals("2.9.2")) {
            if (BMUser.BMID == 1) {
                sdFile = "/bmsdk/.bmsdk/YY290BmPlugin.apk";
            } else {
                sdFile = "/bmsdk/.bmsdk/Bm290Plugin.apk";
            }
        } else {
            if (BMUser.BMID == 1) {
                sdFile = "/bmsdk/.bmsdk/Hg292BmPlugin.apk";
            } else {
                sdFile = "/bmsdk/.bmsdk/Bm292Plugin.apk";
            }
        }
        return sdFile;
    }
}
