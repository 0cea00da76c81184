// Stand-in for Glide's com.bumptech.glide.request.RequestOptions (Glide is not served here).
package com.bumptech.glide.request;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.signature.ObjectKey;

/** Options of one load: cache signature, decode format, target size, hardware bitmaps. */
public class RequestOptions {
    private ObjectKey mSignature;
    private DecodeFormat mFormat = DecodeFormat.PREFER_ARGB_8888;
    private int mWidth;
    private int mHeight;
    /** Recorded only: this stand-in never decodes into hardware bitmaps, so canvases can always read them. */
    private boolean mHardwareDisallowed;

    public RequestOptions signature(ObjectKey signature) {
        mSignature = signature;
        return this;
    }

    public RequestOptions format(DecodeFormat format) {
        mFormat = format;
        return this;
    }

    public RequestOptions override(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    public RequestOptions disallowHardwareConfig() {
        mHardwareDisallowed = true;
        return this;
    }

    public ObjectKey getSignature() {
        return mSignature;
    }

    public DecodeFormat getFormat() {
        return mFormat;
    }

    public int getOverrideWidth() {
        return mWidth;
    }

    public int getOverrideHeight() {
        return mHeight;
    }
}
