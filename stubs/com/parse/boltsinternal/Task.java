// Stand-in for the Parse SDK's bundled Bolts task (com.parse.boltsinternal.Task): the result of
// work running on a background thread, which callers can wait for and read.
package com.parse.boltsinternal;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task<TResult> {
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "parse-standin");
        t.setDaemon(true);
        return t;
    });

    private final CountDownLatch mDone = new CountDownLatch(1);
    private TResult mResult;
    private Exception mError;

    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        Task<TResult> task = new Task<>();
        BACKGROUND_EXECUTOR.execute(() -> {
            try {
                task.setResult(callable.call());
            } catch (Exception e) {
                task.setError(e);
            }
        });
        return task;
    }

    private void setResult(TResult result) {
        mResult = result;
        mDone.countDown();
    }

    private void setError(Exception error) {
        mError = error;
        mDone.countDown();
    }

    public TResult getResult() {
        return mResult;
    }

    public Exception getError() {
        return mError;
    }

    public void waitForCompletion() throws InterruptedException {
        mDone.await();
    }
}
