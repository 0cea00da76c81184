/*
 * Adapts Glide to BigImageView's ImageLoader interface. loadImage downloads a uri to a file in
 * Glide's cache and relays start, progress, finish, success and failure to BigImageView's
 * callback. Each request id has at most one live download target in a concurrent map: a new load
 * under an id first clears the previous target, and cancel and cancelAll clear targets by id. Each
 * construction calls GlideProgressSupport.init with the Glide instance and an optional OkHttp
 * client before the request manager is taken. Thumbnails are loaded directly into an inflated
 * ImageView, and two prefetch methods warm the cache, one of them sending a local broadcast per
 * uri when that uri finishes.
 */
package com.nortedor.util.imageloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.metadata.ImageInfoExtractor;
import com.github.piasy.biv.view.BigImageView;
import com.github.piasy.biv.view.ImageViewFactory;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

/**
 * Uses Glide to perform image loading and downloading.
 */

public final class GlideImageLoader implements ImageLoader {

    // BigImageView makes a new image view for each image it shows, so pan and zoom are turned off
    // where the view is made.
    public static final ImageViewFactory FIXED_IMAGE_FACTORY = new ImageViewFactory() {
        @Override
        protected SubsamplingScaleImageView createStillImageView(Context context) {
            SubsamplingScaleImageView view = super.createStillImageView(context);
            view.setPanEnabled(false);
            view.setZoomEnabled(false);
            return view;
        }
    };

    // Download targets by request id, so a previous request with the same id can be cleared.
    private final ConcurrentHashMap<Integer, ImageDownloadTarget> mRequestTargetMap =
            new ConcurrentHashMap<>();
    private final RequestManager mRequestManager;

    /**
     * Private, so instances come only from the with() factories; GlideProgressSupport.init runs
     * again for every loader created.
     */
    private GlideImageLoader(Context context, OkHttpClient okHttpClient) {
        GlideProgressSupport.init(Glide.get(context), okHttpClient);

        mRequestManager = Glide.with(context);
    }

    public static GlideImageLoader with(Context context) {
        // Delegates with no OkHttp client, leaving GlideProgressSupport.init to handle a null
        // client.
        return with(context, null);
    }

    public static GlideImageLoader with(Context context, OkHttpClient okHttpClient) {
        return new GlideImageLoader(context, okHttpClient);
    }

    @Override
    public void loadImage(final int requestId, Uri uri, final Callback callback) {
        // The anonymous target forwards each Glide and progress event to BigImageView's callback.
        // Every override that the base class also defines calls super first, so the base class can
        // drop the URL's progress registration.
        ImageDownloadTarget target = new ImageDownloadTarget(uri.toString()) {
            @Override
            public void onResourceReady(File resource,
                    Transition<? super File> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                // Reports onCacheHit with the detected image type and then onSuccess, in that
                // order, after every successful download, whether or not the file was already
                // cached.
                callback.onCacheHit(ImageInfoExtractor.getImageType(resource), resource);
                callback.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // The exception carries Glide's error drawable, which may be null.
                callback.onFail(new GlideLoaderException(errorDrawable));
            }

            @Override
            public void onDownloadStart() {
                callback.onStart();
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onDownloadFinish() {
                callback.onFinish();
            }
        };

        // Clearing comes before saving, so an earlier download under the same id is cleared in
        // Glide rather than left running beside the new one, and the map entry is then replaced.
        clearTarget(requestId);
        saveTarget(requestId, target);

        // downloadOnly yields a File in Glide's disk cache rather than a decoded image; the
        // request options come from ImageManager and are keyed by the uri string.
        mRequestManager.downloadOnly()
                .load(uri)
                .apply(ImageManager.getRequestOptions(uri.toString()))
                .into(target);
    }

    private void saveTarget(final int requestId, ImageDownloadTarget target) {
        mRequestTargetMap.put(requestId, target);
    }

    /**
     * Removing the entry before clearing makes a second call for the same id do nothing. Glide's
     * clear invokes the target's onLoadCleared, which drops its progress registration.
     */
    private void clearTarget(final int requestId) {
        ImageDownloadTarget preTarget = mRequestTargetMap.remove(requestId);
        if (preTarget != null) {
            mRequestManager.clear(preTarget);
        }
    }

    public View showThumbnail(BigImageView parent, Uri thumbnail, int scaleType) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.glide_thumbnail, parent, false);
        // Codes 1, 2 and 4 select a scale type. Any other value, for example 3, keeps the scale
        // type from the inflated layout.
        switch (scaleType) {
            case 1:
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            case 2:
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            case 4:
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
        }
        // Unlike the full image, the thumbnail is a normal Glide load decoded straight into the
        // ImageView.
        mRequestManager.load(thumbnail).into(imageView);
        return imageView;
    }

    @Override
    public void prefetch(Uri uri) {
        // The target ignores the result and is not stored in the map, so cancel and cancelAll
        // cannot stop this download.
        mRequestManager.downloadOnly()
                .load(uri)
                .apply(ImageManager.getRequestOptions(uri.toString()))
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource,
                            Transition<? super File> transition) { }
                });
    }

    @Override
    public void cancel(int requestId) {
        clearTarget(requestId);
    }

    @Override
    public void cancelAll() {
        // ConcurrentHashMap's key set is weakly consistent, so clearTarget can remove entries
        // during this loop without a ConcurrentModificationException.
        for (Integer requestId : mRequestTargetMap.keySet()) {
            clearTarget(requestId);
        }
    }

    /**
     * A null or empty list returns without any broadcast. Otherwise each uri gets its own download
     * and exactly one broadcast of broadcastAction, sent on success or on failure, so three uris
     * lead to three broadcasts.
     */
    public void prefetch(Context context, List<Uri> uris, final String broadcastAction) {
        if (uris == null || uris.isEmpty()) {
            return;
        }

        // The weak reference keeps pending downloads from holding the context alive; if the
        // context has been collected, the broadcast is skipped.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        // One timestamp is shared by every uri in the batch.
        final long now = System.currentTimeMillis();

        for (Uri uri : uris) {
            String urlString = uri.toString();
            // The "http" prefix matches both http and https URLs; cache expiration is set up
            // before the download is requested.
            if (urlString.startsWith("http")) {
                ImageManager.getCacheExpiration().initForUrl(urlString, now);
            }

            mRequestManager.downloadOnly()
                    .load(uri)
                    .apply(ImageManager.getRequestOptions(uri.toString()))
                    .into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(File resource,
                                Transition<? super File> transition) {
                            broadcast();
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            broadcast();
                        }

                        void broadcast() {
                            if (contextRef.get() != null) {
                                Intent intent = new Intent(broadcastAction);
                                LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(intent);
                            }
                        }
                    });
        }
    }
}
