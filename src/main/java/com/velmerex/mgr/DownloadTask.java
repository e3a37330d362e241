/*
 * Holds the fixed settings of one download. DownloadTaskManager reads the fields directly and uses
 * the object itself as a map key. With no equals or hashCode here, two tasks with equal fields
 * stay separate keys.
 */
package com.velmerex.mgr;

/**
 * One file to download: its URL, where it goes (a null path means the default download folder,
 * a null name the last part of the URL), and what the notification and listeners show of it.
 */
public class DownloadTask {

    /**
     * Also hashed into the notification id by DownloadNotificationListener.
     */
    final String mUrl;
    final String mFilePath;
    final String mFileName;
    final String mTitle;
    final String mThumbnail;
    final String mPackageName;

    public DownloadTask(String url, String filePath, String fileName, String title,
                        String thumbnail, String packageName) {
        mUrl = url;
        mFilePath = filePath;
        mFileName = fileName;
        mTitle = title;
        mThumbnail = thumbnail;
        mPackageName = packageName;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
