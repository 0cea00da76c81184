/*
 * Collects a worker class, one tag and input data so one description can both yield a WorkManager
 * one-time request and be recorded in WorkerStorage through getTag and getData.
 */
package com.nortedor.job;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

public class WorkerBuilder {
    private Data mData;
    private Class<? extends ListenableWorker> mWorkerClass;
    private String mTag;

    public WorkerBuilder(Class<? extends ListenableWorker> workerClass) {
        mWorkerClass = workerClass;
    }

    public WorkerBuilder setInputData(Data data) {
        mData = data;
        return this;
    }

    /**
     * Despite the name, each call replaces the earlier tag, so only one tag is kept.
     */
    public WorkerBuilder addTag(String tag) {
        mTag = tag;
        return this;
    }

    public Data getData() {
        return mData;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Each call makes a fresh request builder and passes the stored data through unchanged, so set
     * it beforehand.
     */
    public WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder() {
        return new OneTimeWorkRequest.Builder(mWorkerClass).addTag(mTag).setInputData(mData);
    }
}
