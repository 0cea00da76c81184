// Stand-in for Glide's com.bumptech.glide.RequestManager (Glide is not served here).
package com.bumptech.glide;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;

import java.io.File;

/** Starts loads: decoded drawables with load(), the cached file alone with downloadOnly(). */
public class RequestManager {
    private final Glide mGlide;

    RequestManager(Glide glide) {
        mGlide = glide;
    }

    public RequestBuilder<Drawable> load(Object model) {
        return new RequestBuilder<Drawable>(mGlide, false).load(model);
    }

    public RequestBuilder<File> downloadOnly() {
        return new RequestBuilder<>(mGlide, true);
    }

    /** Cancels the target's load, if one is running, and tells the target it was cleared. */
    public void clear(Target<?> target) {
        mGlide.clear(target);
    }
}
