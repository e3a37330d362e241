/*
 * Runs each download on a new thread. The listeners registered for a task are taken out of the
 * shared map when the thread starts. They are told of the start, fed progress while bytes stream
 * to a file, and finally told of finish or failure. The map is guarded by the instance lock, and a
 * taken list is used only by its own thread. One instance is shared through getInstance.
 */
package com.velmerex.mgr;

import android.content.Context;
import android.os.Environment;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads each started task over HTTP on a thread of its own and tells the task's listeners.
 */
public class DownloadTaskManager {

    private static final long PROGRESS_INTERVAL = 1000;

    private static DownloadTaskManager sInstance;

    /**
     * Maps each task to the listeners waiting for its start. An entry leaves the map when that
     * task's thread takes it.
     */
    private final Map<DownloadTask, List<DownloadListener>> mListeners =
            new HashMap<DownloadTask, List<DownloadListener>>();

    public static synchronized DownloadTaskManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new DownloadTaskManager();
        }
        return sInstance;
    }

    /**
     * Must run before startDownload's thread calls takeListeners. A listener added later lands in
     * a fresh list that nothing reads.
     */
    public synchronized void registerListener(DownloadTask task, DownloadListener listener) {
        List<DownloadListener> listeners = mListeners.get(task);
        if (listeners == null) {
            listeners = new ArrayList<DownloadListener>();
            mListeners.put(task, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Returns at once. A second call with the same task starts another thread, which finds no
     * listeners.
     */
    public void startDownload(final DownloadTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DownloadListener> listeners = takeListeners(task);
                for (DownloadListener l : listeners) {
                    l.onDownloadStart(task.mPackageName);
                }
                File file = null;
                try {
                    // A non-200 response and an IOException both leave file null, which becomes
                    // onDownloadFail for every listener.
                    file = download(task, listeners);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (DownloadListener l : listeners) {
                    if (file != null) {
                        l.onDownloadFinish(file.getAbsolutePath(), task.mPackageName);
                    } else {
                        l.onDownloadFail(task.mPackageName);
                    }
                }
            }
        }).start();
    }

    private synchronized List<DownloadListener> takeListeners(DownloadTask task) {
        // Removing instead of reading drops the task from the map, so a task's listeners are
        // called for one download only.
        List<DownloadListener> listeners = mListeners.remove(task);
        return listeners != null ? listeners : new ArrayList<DownloadListener>();
    }

    private File download(DownloadTask task, List<DownloadListener> listeners) throws IOException {
        // A null path picks the public Downloads folder, and a null name the URL's last path
        // segment; a URL ending in /files/notes.apk gives notes.apk.
        File dir = task.mFilePath != null ? new File(task.mFilePath)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String name = task.mFileName != null ? task.mFileName : Uri.parse(task.mUrl).getLastPathSegment();
        dir.mkdirs();
        File file = new File(dir, name);

        HttpURLConnection connection = (HttpURLConnection) new URL(task.mUrl).openConnection();
        try {
            // Returns before the output stream is opened, so a refused request creates no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int finished = 0;
                int sinceLast = 0;
                long last = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    finished += n;
                    sinceLast += n;
                    long now = System.currentTimeMillis();
                    // Reports at most about once a second, plus once when the byte count reaches
                    // the content length. With an unknown length of -1, the second test never
                    // matches.
                    if (now - last >= PROGRESS_INTERVAL || finished == total) {
                        // Bytes per millisecond, which is thousands of bytes per second: 204,800
                        // bytes over 1,000 ms gives 204. The max keeps the divisor at least 1 when
                        // a report falls in the same millisecond.
                        int speed = (int) (sinceLast / Math.max(1, now - last));
                        for (DownloadListener l : listeners) {
                            l.onDownloadProgress(finished, total, speed);
                        }
                        sinceLast = 0;
                        last = now;
                    }
                }
            } finally {
                // Both streams are closed and the connection dropped even when a read or write
                // throws; the exception still reaches startDownload.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
