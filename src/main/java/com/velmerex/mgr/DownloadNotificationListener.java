/*
 * Mirrors one task's download in a notification whose id is the hash of the task's URL, so every
 * callback replaces the same notification. Each callback only picks a state text and whether the
 * notification is ongoing. show then rebuilds the whole RemoteViews layout from the icon, the
 * title, that state and the last stored percentage.
 */
package com.velmerex.mgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.velmerex.downloadmgr.R;

/**
 * Shows a task's download in a notification of its own: icon, title, state with speed, progress.
 */
public class DownloadNotificationListener implements DownloadListener {

    private final Context mContext;
    private final DownloadTask mTask;
    private final Bitmap mIcon;
    private final int mNotifyId;
    /**
     * Last percentage shown, from 0 to 100. It is kept between callbacks because only progress and
     * finish change it.
     */
    private int mProgress = 0;

    public DownloadNotificationListener(Context c, DownloadTask task, Bitmap icon) {
        mContext = c.getApplicationContext();
        mTask = task;
        mIcon = icon;
        // Two tasks with the same URL share one notification id and overwrite each other's
        // notification.
        mNotifyId = task.mUrl.hashCode();
    }

    @Override
    public void onDownloadStart(String strPName) {
        show(mContext.getString(R.string.download_downloading), true);
    }

    @Override
    public void onDownloadProgress(int finishedSize, int totalSize, int speed) {
        // getContentLength gives -1 when the size is unknown. The bar then keeps its old value
        // while the text still shows the speed.
        if (totalSize > 0) {
            // The long product avoids int overflow. For example, 5,000,000 of 20,000,000 bytes
            // gives 500,000,000 / 20,000,000 = 25, while 100 * 30,000,000 as an int would already
            // exceed its range.
            mProgress = (int) (100L * finishedSize / totalSize);
        }
        show(mContext.getString(R.string.download_downloading) + " "
                + mContext.getString(R.string.download_speed, speed), true);
    }

    @Override
    public void onDownloadPause(String strPName) {
        show(mContext.getString(R.string.download_paused), false);
    }

    @Override
    public void onDownloadStop(String strPName) {
        show(mContext.getString(R.string.download_stopped), false);
    }

    @Override
    public void onDownloadFail(String strPName) {
        show(mContext.getString(R.string.download_failed), false);
    }

    @Override
    public void onDownloadFinish(String filepath, String strPName) {
        // Set to 100 even when the size was unknown, so a finished download always shows a full
        // bar.
        mProgress = 100;
        show(mContext.getString(R.string.download_finished), false);
    }

    private void show(String state, boolean ongoing) {
        RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.download_notify);
        contentViews.setImageViewBitmap(R.id.noitfy_icon, mIcon);
        contentViews.setTextViewText(R.id.notify_text,
                mContext.getString(R.string.download_title_pre) + mTask.mTitle);
        contentViews.setTextViewText(R.id.notify_state, state);
        contentViews.setProgressBar(R.id.notify_processbar, 100, mProgress, false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_download_ing);
        builder.setContent(contentViews);
        // Ongoing while downloading, so it can't be swiped away. Pause, stop, fail and finish
        // clear that flag and set auto-cancel instead.
        builder.setOngoing(ongoing);
        builder.setAutoCancel(!ongoing);
        Notification notification = builder.build();

        NotificationManager manager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(mNotifyId, notification);
    }
}
