package com.torvatro.util;

import java.io.File;

/**
 * Checks a file's last-modified time every interval, on a daemon thread, and tells its
 * FileUpdate when it changed. A null file is not watched.
 */
public class FilePoller implements Runnable {
    private File             file;
    private FileUpdate       update;
    private long             interval;
    private long             lastModified;
    private volatile boolean stopped = false;
    private Thread           thread;

    public FilePoller (File f, FileUpdate u, long intervalMs) {
        file = f;
        update = u;
        interval = intervalMs;
        if (file != null) {
            // The time at construction is the baseline, so only later changes call back.
            lastModified = file.lastModified();
            thread = new Thread(this, "FilePoller " + file);
            // A daemon thread, so pollers do not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // stop() wakes the thread
            }
            // A file that no longer exists reads 0, which counts as one change.
            long modified = file.lastModified();
            // stopped is checked again after the sleep so that a stop() during it sends no update.
            if (!stopped && modified != lastModified) {
                lastModified = modified;
                Debug.println(3, "FilePoller: changed: " + file);
                update.fileUpdated(file);
            }
        }
    }

    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
