// Stand-in for AsyncJob (com.arasthel.asyncjob, not served here): runs a job on a background
// thread, or posts one to the main thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJob {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "asyncjob");
        t.setDaemon(true);
        return t;
    });

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(OnBackgroundJob job) {
        BACKGROUND.execute(job::doOnBackground);
    }

    public static void doOnMainThread(OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(job::doInUIThread);
    }
}
