/*
 * Bridges a WebView page to app downloading and installing. The page calls the annotated methods,
 * and downloadApp parses a JSON description on a new thread, fetches the app's icon, registers a
 * notification listener and a status listener with DownloadTaskManager, then starts the download.
 * Status changes are reported back by running updateAppDownloadProgress in the page on the
 * activity's UI thread. When a download finishes, the package installer is opened and the file
 * path is kept in mStrFilePath, which launchApp later uses for an app that is not installed yet.
 */
package com.velmerex.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObject {

    Context		mContext 	= null;
    String		mStrJson	= null;
    WebView		mWebView	= null;
    Activity    mCurActivity= null;
    /**
     * Path of the most recently finished download; it stays null until some download finishes.
     */
    String      mStrFilePath= null;

    public JsObject(Context c, WebView webView, Activity curActivity)
    {
        mContext	= c;
        mWebView	= webView;
        mCurActivity= curActivity;
    }

    /**
     * Null or empty input records only the analytics event. Parsing, the network icon fetch and
     * starting the download all run on a new thread, so the calling thread is not blocked.
     */
    @JavascriptInterface
    public void downloadApp(final String str)
    {
        MobclickAgent.onEvent(mContext, "web_download_app");

        mStrJson = str;

        if(mStrJson != null && mStrJson.length() > 0){
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    DownloadTask task = analyticJson(str);
                    if(task != null)
                        DownLoadAndInstApk(task);
                }
            });
            thread.start();
        }
    }

    /**
     * If the package is missing, this installs the last finished download, whichever package that
     * was; with no finished download, InstallApkFile does nothing.
     */
    @JavascriptInterface
    public void launchApp(String packageName) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = mContext.getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }

        if(packageInfo == null){
            InstallApkFile(mStrFilePath);

        }else{
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            mContext.startActivity(intent);
        }

    }

    /**
     * Returns JSON array text of package names, such as ["com.a","com.b"].
     */
    @JavascriptInterface
    public String getInstalledApp(){
        JSONArray names = new JSONArray();
        for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0)) {
            names.put(info.packageName);
        }
        return names.toString();
    }


    /**
     * Both listeners are registered before startDownload, so they are in place when the download
     * begins.
     */
    private void DownLoadAndInstApk(DownloadTask task)
    {
        Bitmap bmpIcon = getImageBitmap(task.getThumbnail());

        DownloadTaskManager.getInstance(mContext).registerListener(
                task, new DownloadNotificationListener(mContext, task, bmpIcon));

        DownloadTaskManager.getInstance(mContext).registerListener(task,new DownloadListener(){
            @Override
            public void onDownloadStart(final String strPName) {
                // Each callback posts to the UI thread because WebView calls such as loadUrl must
                // run there.
                mCurActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // The page gets 192 on start, 201 on pause, stop or fail, and 200 after a
                        // finish.
                        callJsFun(strPName, 192);
                    }
                });
            }

            @Override
            public void onDownloadProgress(int finishedSize, int totalSize, int speed) {
            }

            @Override
            public void onDownloadPause(final String strPName) {
                mCurActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        callJsFun(strPName, 201);
                    }
                });
            }

            @Override
            public void onDownloadStop(final String strPName) {
                mCurActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        callJsFun(strPName, 201);
                    }
                });
            }

            @Override
            public void onDownloadFail(final String strPName) {
                mCurActivity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        callJsFun(strPName, 201);
                    }
                });
            }

            @Override
            public void onDownloadFinish(final String filepath, final String strPName) {
                // whether should be in the UI thread?
                mCurActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InstallApkFile(filepath);
                        callJsFun(strPName, 200);
                    }
                });

                MobclickAgent.onEvent(mContext, "web_suc_download_app");
                // This is set only after the install is posted, so launchApp sees the new path
                // only once this line has run.
                mStrFilePath = filepath;
            }
        });

        DownloadTaskManager.getInstance(mContext).startDownload(task);
    }

    private DownloadTask analyticJson(String strJson) {
        String		strName		= null;
        String		strThumbUrl	= null;
        String		strUrl		= null;
        String      strApkPName = null;

        // getString throws on a missing key, and fields read before the throw keep their values.
        // For example, JSON lacking "apkid" still yields a task with a null package name, while
        // JSON lacking "down_url" yields none.
        try {
            JSONObject obj = new JSONObject(strJson);
            strName 	= obj.getString("name");
            strThumbUrl = obj.getString("logo_url");
            strUrl 		= obj.getString("down_url");
            strApkPName = obj.getString("apkid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DownloadTask task = null;

        // A task is built only when down_url is non-empty; otherwise null is returned and
        // downloadApp stops.
        if(strUrl != null && strUrl.length() > 0)
            task = new DownloadTask(strUrl, null, strName, strName, strThumbUrl, strApkPName);

        return task;
    }

    /**
     * Returns null if the URL cannot be opened or read, or if decodeStream cannot decode the data;
     * the notification listener then receives a null icon.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            Log.v("jsObject", "Error getting bitmap", e);
        }
        return bm;
    }

    /**
     * For package "com.a" and code 200, this loads javascript:updateAppDownloadProgress({ "com.a"
     * : 200 }).
     */
    private void callJsFun(String strPName, int nCode)
    {
        String strInfo = "javascript:updateAppDownloadProgress" +
                "({ " + toJsStringLiteral(strPName) + " : " + nCode + " })";

        mWebView.loadUrl(strInfo);
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * A null path or a missing file does nothing. NEW_TASK is required when mContext is not an
     * Activity.
     */
    private void InstallApkFile(String filepath){
        if(filepath != null && fileIsExists(filepath)){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(filepath));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    /**
     * Any exception while checking is treated as the file not existing.
     */
    private boolean fileIsExists(String strFile)
    {
        boolean bExist = true;
        try{
            File f=new File(strFile);
            if(!f.exists()){
                bExist = false;
            }
        }catch (Exception e) {
            bExist = false;
        }
        return bExist;
    }
}
