/*
 * DownloadTaskManager calls onDownloadStart, then onDownloadProgress zero or more times, then
 * exactly one of onDownloadFinish or onDownloadFail; it never calls pause or stop.
 */
package com.velmerex.mgr;

/**
 * Told by DownloadTaskManager how a task goes; called on the download's own thread.
 * Sizes are in bytes, the speed in KB/s.
 */
public interface DownloadListener {

    void onDownloadStart(String strPName);

    void onDownloadProgress(int finishedSize, int totalSize, int speed);

    void onDownloadPause(String strPName);

    void onDownloadStop(String strPName);

    void onDownloadFail(String strPName);

    void onDownloadFinish(String filepath, String strPName);
}
