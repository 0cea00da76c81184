// Stand-in for Glide's com.bumptech.glide.RequestBuilder (Glide is not served here).
package com.bumptech.glide;

import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/** One load being described: its model (URL, Uri, file, resource id) and options, then its target. */
public class RequestBuilder<T> {
    private final Glide mGlide;
    private final boolean mFileOnly;
    private Object mModel;
    private RequestOptions mOptions = new RequestOptions();

    RequestBuilder(Glide glide, boolean fileOnly) {
        mGlide = glide;
        mFileOnly = fileOnly;
    }

    public RequestBuilder<T> load(Object model) {
        mModel = model;
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        // This replaces earlier options; Glide merges them.
        mOptions = options;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <Y extends Target<T>> Y into(Y target) {
        mGlide.start(target, (Target<Object>) target, null, mModel, mOptions, mFileOnly);
        return target;
    }

    /** Shows the decoded image in the view, replacing the view's earlier load. */
    public void into(ImageView view) {
        mGlide.start(view, null, view, mModel, mOptions, false);
    }
}
