/*
 * Base Glide target for file downloads. When loading starts, it registers itself with
 * GlideProgressSupport as the progress listener for its URL, and it removes that registration on
 * success, failure or clear. Subclasses that override these callbacks must call super, or the
 * registration stays in place.
 */
package com.nortedor.util.imageloader;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

/**
 * A simple image download target, subclasses only need to receive the downloaded image
 * file.
 */
public abstract class ImageDownloadTarget
        extends SimpleTarget<File>
        implements GlideProgressSupport.ProgressListener {
    private final String mUrl;

    protected ImageDownloadTarget(String url) {
        mUrl = url;
    }

    @Override
    public void onResourceReady(File resource,
            Transition<? super File> transition) {
        GlideProgressSupport.forget(mUrl);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
        GlideProgressSupport.forget(mUrl);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
        // The same URL string is the key for both expect and forget.
        GlideProgressSupport.expect(mUrl, this);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        GlideProgressSupport.forget(mUrl);
    }
}
