// Stand-in for Glide (com.bumptech.glide.Glide, not served here). Loads by URL with okhttp, keeps
// each fetched file in a disk cache under the app's cache dir (keyed by model and signature),
// decodes it at the requested size and hands the result to its target on the main thread. Also
// loads android.resource://, file:// and content:// Uris, files and resource ids.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Glide {
    private static Glide sGlide;

    private final Context mContext;
    private final File mCacheDir;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "glide-standin");
        t.setDaemon(true);
        return t;
    });
    // The running load of each target (a Target or an ImageView), so a new load or clear cancels it.
    private final Map<Object, Job> mJobs = Collections.synchronizedMap(new WeakHashMap<>());
    private volatile OkHttpClient mClient = new OkHttpClient();

    private Glide(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCacheDir = new File(mContext.getCacheDir(), "image_manager_disk_cache");
    }

    public static synchronized Glide get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Glide keeps one instance for the whole process once it is built. This stub builds a new
        // one whenever the application context differs, and the new one starts with a default
        // OkHttpClient, dropping any client set through replaceHttpClient.
        if (sGlide == null || sGlide.mContext != app) {
            sGlide = new Glide(context);
        }
        return sGlide;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context));
    }

    public static RequestManager with(View view) {
        return with(view.getContext());
    }

    /**
     * Stands for replacing Glide's URL loader in its registry (what BigImageViewer's progress
     * support does): every later download goes through this client.
     */
    public void replaceHttpClient(OkHttpClient client) {
        mClient = client;
    }

    void start(Object key, Target<Object> target, ImageView view, Object model, RequestOptions options,
            boolean fileOnly) {
        clear(key);
        Job job = new Job(key, target, view, model, options, fileOnly);
        mJobs.put(key, job);
        if (target != null) {
            target.onLoadStarted(null);
        } else {
            view.setImageDrawable(null);
        }
        mExecutor.execute(job);
    }

    void clear(Object key) {
        Job job = mJobs.remove(key);
        if (job != null) {
            job.mCancelled = true;
            if (job.mTarget != null) {
                job.mTarget.onLoadCleared(null);
            }
        }
    }

    private void deliver(Job job, Object result) {
        if (job.mCancelled) {
            return;
        }
        synchronized (mJobs) {
            if (mJobs.get(job.mKey) == job) {
                mJobs.remove(job.mKey);
            }
        }
        if (job.mTarget == null) {
            if (result != null) {
                job.mView.setImageDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) result));
            }
        } else if (result == null) {
            job.mTarget.onLoadFailed(null);
        } else {
            job.mTarget.onResourceReady(job.mFileOnly ? result
                    : new BitmapDrawable(mContext.getResources(), (Bitmap) result), null);
        }
    }

    /** The model's bytes as a local file: fetched once into the disk cache, or the file itself. */
    private File fetch(Object model, RequestOptions options) throws IOException {
        if (model == null) {
            throw new IOException("No model to load");
        }
        if (model instanceof File) {
            return (File) model;
        }
        String source = model instanceof Integer
                ? "android.resource://" + mContext.getPackageName() + "/" + model : model.toString();
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new File(scheme == null ? source : uri.getPath());
        }
        File cached = new File(mCacheDir, cacheKey(source, options));
        if (cached.length() > 0) {
            return cached;
        }
        mCacheDir.mkdirs();
        File tmp = File.createTempFile("load", ".tmp", mCacheDir);
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                try (Response response = mClient.newCall(new Request.Builder().url(source).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + source);
                    }
                    copy(response.body().byteStream(), tmp);
                }
            } else if ("android.resource".equals(scheme)) {
                copy(mContext.getResources().openRawResource(resourceId(uri)), tmp);
            } else {
                InputStream in = mContext.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + source);
                }
                copy(in, tmp);
            }
            if (!tmp.renameTo(cached)) {
                throw new IOException("Cannot store " + cached);
            }
        } finally {
            tmp.delete();
        }
        return cached;
    }

    private int resourceId(Uri uri) throws IOException {
        List<String> segments = uri.getPathSegments();
        int id = 0;
        if (segments.size() == 1) {
            id = Integer.parseInt(segments.get(0));
        } else if (segments.size() == 2) {
            id = mContext.getResources().getIdentifier(segments.get(1), segments.get(0), uri.getAuthority());
        }
        if (id == 0) {
            throw new IOException("No resource for " + uri);
        }
        return id;
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static String cacheKey(String source, RequestOptions options) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((source + "#" + options.getSignature()).getBytes("UTF-8"));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes so the bitmap fills the override size (else the view's size, else the image's own),
     * keeping its aspect ratio, as Glide's default downsampling does.
     */
    private static Bitmap decode(File file, RequestOptions options, ImageView view) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + file);
        }
        int width = options.getOverrideWidth();
        int height = options.getOverrideHeight();
        // The view's size is read once, on the loading thread, and a view that is not laid out yet
        // (0 by 0) gives a full-size decode; Glide instead waits for the view's layout before it
        // starts the load.
        if ((width <= 0 || height <= 0) && view != null) {
            width = view.getWidth();
            height = view.getHeight();
        }
        float scale = width > 0 && height > 0
                ? Math.max((float) width / bounds.outWidth, (float) height / bounds.outHeight) : 1f;
        int targetWidth = Math.max(1, Math.round(bounds.outWidth * scale));
        int targetHeight = Math.max(1, Math.round(bounds.outHeight * scale));
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (bounds.outWidth / (decode.inSampleSize * 2) >= targetWidth
                && bounds.outHeight / (decode.inSampleSize * 2) >= targetHeight) {
            decode.inSampleSize *= 2;
        }
        // Only JPEGs get RGB_565 here; Glide gives it to any image its header parser finds has no
        // alpha, such as an opaque PNG.
        decode.inPreferredConfig = options.getFormat() == DecodeFormat.PREFER_RGB_565
                && "image/jpeg".equals(bounds.outMimeType) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private final class Job implements Runnable {
        final Object mKey;
        final Target<Object> mTarget;
        final ImageView mView;
        final Object mModel;
        final RequestOptions mOptions;
        final boolean mFileOnly;
        volatile boolean mCancelled;

        Job(Object key, Target<Object> target, ImageView view, Object model, RequestOptions options,
                boolean fileOnly) {
            mKey = key;
            mTarget = target;
            mView = view;
            mModel = model;
            mOptions = options;
            mFileOnly = fileOnly;
        }

        @Override
        public void run() {
            Object result = null;
            if (!mCancelled) {
                try {
                    // Every load, repeats included, reads and decodes the file again, because this
                    // stub has no in-memory cache of decoded bitmaps; Glide checks its memory
                    // cache before it goes to disk.
                    File file = fetch(mModel, mOptions);
                    result = mFileOnly ? file : decode(file, mOptions, mView);
                } catch (Exception e) {
                    Log.w("Glide", "Load failed for " + mModel + ": " + e);
                }
            }
            final Object finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> deliver(this, finalResult));
        }
    }
}
