// Stand-in for Glide's com.bumptech.glide.request.target.SimpleTarget (Glide is not served here).
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

/** A target that only has to take the resource; the other events do nothing by default. */
public abstract class SimpleTarget<Z> implements Target<Z> {

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
