package com.lanmetra.util.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloader that runs its request on a background thread and delivers the callbacks on the main looper.
 */
public class AsyncHttpDownloader extends Downloader {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public AsyncHttpDownloader(FeedResponseCallback callback) {
        super(callback);
    }

    @Override
    public void download(final String url, Object tag, final HttpRequestOptions options) {
        EXECUTOR.execute(() -> fetch(url, options));
    }

    @Override
    protected void deliver(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
