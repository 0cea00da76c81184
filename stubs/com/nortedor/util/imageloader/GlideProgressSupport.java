// Stand-in for BigImageViewer's GlideProgressSupport (its Glide image-loader module, which is not
// served; the served BigImageViewer 1.8.1 AAR has no such class). The code names it unqualified from
// this package. init() routes Glide's downloads through an okhttp client whose interceptor counts
// the bytes of each response; the listener that expects a URL hears start, percent and finish on
// the main thread.
package com.nortedor.util.imageloader;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class GlideProgressSupport {

    public interface ProgressListener {
        void onDownloadStart();

        void onProgress(int progress);

        void onDownloadFinish();
    }

    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();

    public static void init(Glide glide, OkHttpClient okHttpClient) {
        OkHttpClient.Builder builder = okHttpClient != null ? okHttpClient.newBuilder() : new OkHttpClient.Builder();
        builder.addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder()
                    .body(new ProgressBody(chain.request().url().toString(), response.body()))
                    .build();
        });
        glide.replaceHttpClient(builder.build());
    }

    public static void expect(String url, ProgressListener listener) {
        LISTENERS.put(url, listener);
    }

    public static void forget(String url) {
        LISTENERS.remove(url);
    }

    private static final class ProgressBody extends ResponseBody {
        private final String mUrl;
        private final ResponseBody mBody;
        private BufferedSource mSource;

        ProgressBody(String url, ResponseBody body) {
            mUrl = url;
            mBody = body;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mRead;
                    private int mLastPercent = -1;
                    private boolean mFinished;

                    private final Handler mMain = new Handler(Looper.getMainLooper());

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        ProgressListener listener = LISTENERS.get(mUrl);
                        if (listener == null || mFinished) {
                            return read;
                        }
                        if (mLastPercent < 0) {
                            mMain.post(listener::onDownloadStart);
                            mLastPercent = 0;
                        }
                        long total = contentLength();
                        if (read == -1) {
                            mFinished = true;
                            mMain.post(listener::onDownloadFinish);
                            return read;
                        }
                        mRead += read;
                        if (total > 0) {
                            final int percent = (int) (mRead * 100 / total);
                            if (percent != mLastPercent) {
                                mLastPercent = percent;
                                mMain.post(() -> listener.onProgress(percent));
                            }
                            if (mRead >= total) {
                                mFinished = true;
                                mMain.post(listener::onDownloadFinish);
                            }
                        }
                        return read;
                    }
                });
            }
            return mSource;
        }
    }
}
