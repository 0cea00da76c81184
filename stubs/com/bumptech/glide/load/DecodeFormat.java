// Stand-in for Glide's com.bumptech.glide.load.DecodeFormat (Glide is not served here).
package com.bumptech.glide.load;

/** The bitmap config a decode should prefer. */
public enum DecodeFormat {
    PREFER_ARGB_8888,
    /** RGB_565 for opaque images (JPEG); images that may carry alpha keep ARGB_8888. */
    PREFER_RGB_565
}
