/*
 * Turns a start intent into a download. It reads the URL, package name, title, icon and image URL
 * from extras, builds a DownloadTask, and registers two listeners on the shared
 * DownloadTaskManager before starting it. One listener keeps a progress notification. The other
 * opens the package installer on the saved file when the download finishes. Registration has to
 * come before startDownload, because the worker thread takes the task's listener list only once,
 * when it begins.
 */
package com.velmerex.mgr;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

/**
 * Started from a push notification or the alarm download: downloads the app that its extras name
 * with a progress notification, then opens the package installer on the file.
 */
public class DownloadFromNotifyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a missing or empty URL, starts nothing.
        String strUrl = intent != null ? intent.getStringExtra("downurl") : null;
        if (strUrl != null && strUrl.length() > 0) {
            String strPName = intent.getStringExtra("pname");
            Bitmap bmpIcon = intent.getParcelableExtra("image");
            // The package name is passed as both file name and package name, so the file is saved
            // under that name. The null path picks the default download folder.
            DownloadTask task = new DownloadTask(strUrl, null, strPName,
                    intent.getStringExtra("name"), intent.getStringExtra("imageurl"), strPName);

            DownloadTaskManager manager = DownloadTaskManager.getInstance(this);
            // Registered first, and listeners are called in list order, so the notification
            // already reads finished when the installer opens.
            manager.registerListener(task, new DownloadNotificationListener(this, task, bmpIcon));
            manager.registerListener(task, new DownloadListener() {
                public void onDownloadStart(String strPName) {
                }

                public void onDownloadProgress(int finishedSize, int totalSize, int speed) {
                }

                public void onDownloadPause(String strPName) {
                }

                public void onDownloadStop(String strPName) {
                }

                public void onDownloadFail(String strPName) {
                }

                public void onDownloadFinish(String filepath, String strPName) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // This runs on the download thread with a Service context, which has no task
                    // of its own, so the activity needs a new task.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(Uri.fromFile(new File(filepath)),
                            "application/vnd.android.package-archive");
                    startActivity(install);
                }
            });
            manager.startDownload(task);
        }
        return START_NOT_STICKY;
    }
}
