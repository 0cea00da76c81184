/*
 * Fixed pairing of a button title with the dialog click listener to run for it, both set only at
 * construction.
 */
package com.nortedor.model;

import android.content.DialogInterface;

public class FeaturedAction {
    private String mTitle;
    private DialogInterface.OnClickListener mOnClickListener;

    public FeaturedAction(String title, DialogInterface.OnClickListener listener) {
        mTitle = title;
        mOnClickListener = listener;
    }

    public String getTitle() {
        return mTitle;
    }

    public DialogInterface.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}
