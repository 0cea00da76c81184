/*
 * Runtime exception passed to BigImageView's failure callback; it carries the error drawable from
 * Glide's failed load, which may be null.
 */
package com.nortedor.util.imageloader;

import android.graphics.drawable.Drawable;

/**
 * Wrap Glide loading error drawable.
 */
public class GlideLoaderException extends RuntimeException {
    private final Drawable mErrorDrawable;

    public GlideLoaderException(Drawable errorDrawable) {
        mErrorDrawable = errorDrawable;
    }

    public Drawable getErrorDrawable() {
        return mErrorDrawable;
    }
}
