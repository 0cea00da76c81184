/*
 * Draws one endlessly scrolling strip of randomly chosen intro images, loaded through Picasso, and
 * runs its own scroll, fade-in and fade-out. The first size change derives the tile width from the
 * height, loads the tiles and starts one ValueAnimator. Each frame shifts the strip and fades in
 * newly loaded bitmaps; after 4 s it fades tiles out two at a time in random order, and tiles
 * leaving one edge are rotated to the other. When every tile has faded, or the 11 s run ends, the
 * Listener hears onAnimationEnd. The Listener must be set before layout, since the frame callback
 * calls onFadeStart on it.
 */
package com.nortedor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.nortedor.R;
import com.nortedor.util.Brand;
import com.nortedor.util.CommonUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class IntroRowView extends View {
    public static final int ROW_COUNT = 6;
    /**
     * Milliseconds for a tile's alpha to climb from 0 to 1 or fall from 1 to 0; per frame the
     * change is the frame time divided by these, e.g. a 16 ms frame adds 0.016 on fade-in and
     * takes 0.032 on fade-out.
     */
    public static final float FADE_IN_TIME = 1000f;
    public static final float FADE_OUT_TIME = 500f;

    private ValueAnimator mAnimator;
    /**
     * From the offset XML attribute: true rows start a tile and a half to the left, scroll right
     * and keep one extra tile; false rows scroll left.
     */
    private boolean mOffset;
    private int mCount;
    private Image[] mImages;
    private int mImageWidth;
    private int mAllImageCount;
    private Paint mPaint;

    private float mAnimationOffset;
    private float mInitialOffset;
    private Listener mListener;
    /**
     * Number of whole tile widths scrolled so far; removing them from the animated value keeps
     * mAnimationOffset within one tile width.
     */
    private int mRepeats;
    private boolean mHasFadeInImages;

    private List<Image> mFadeOutImages;
    /**
     * Holds the last frame's wall-clock time between frames and, during a frame, the milliseconds
     * since it; the fade steps read that elapsed value.
     */
    private long mDeltaTime;
    private TextPaint mDebugPaint;

    public IntroRowView(Context context) {
        super(context);
        init(null);
    }

    public IntroRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IntroRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Count of intro_image_N drawables to pick from; random indices run from 0 to this count
        // minus one.
        mAllImageCount = Brand.get() == Brand.LN ? 64 : 61;

        if (attrs != null) {
            TypedArray t = getContext().obtainStyledAttributes(attrs, R.styleable.IntroRowView);
            if (t != null) {
                mOffset = t.getBoolean(R.styleable.IntroRowView_offset, false);
                t.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the row to a fifth of the screen height whatever the parent asks, e.g. 400 px on
        // a 2000 px tall screen.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (getResources().getDisplayMetrics().heightPixels * 0.2f), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Builds tiles only while there are none, so later size changes keep the tiles, animator
        // and width; after release a new size change builds a fresh set.
        if (mImages != null) {
            return;
        }

        // Tiles have a 16:9 shape; a 400 px tall row gives 711 px tiles.
        mImageWidth = Math.round((float) h * 16f / 9f);
        mInitialOffset = mOffset ? -mImageWidth * 1.5f : 0f;
        // Enough tiles to cover the width plus spares for the scroll, e.g. a 1080 px row with 711
        // px tiles gives ceil(1.52) = 2 plus 2, so 4, or 5 for offset rows.
        mCount = (int) (Math.ceil((double) w / (double) mImageWidth) + (mOffset ? 3 : 2));
        mImages = new Image[mCount];

        Random random = new Random();
        Resources res = getResources();
        String packageName = getContext().getPackageName();
        for (int i = 0; i < mCount; i++) {
            mImages[i] = new Image();
            mImages[i].tag = i;
            mImages[i].target = new ImageTarget(i);

            // Each tile asks for a random image, resized to one tile and decoded as RGB_565; the
            // ImageTarget stored in the Image keeps the callback reachable, since Picasso holds
            // targets weakly.
            Picasso.get()
                    .load(CommonUtil.getDrawableRes(res, "intro_image_" + random.nextInt(mAllImageCount), packageName))
                    .config(Bitmap.Config.RGB_565)
                    .resize(mImageWidth, h)
                    .into(mImages[i].target);
        }

        mPaint = new Paint();

        mDebugPaint = new TextPaint();
        mDebugPaint.setColor(0xffff0000);
        mDebugPaint.setTextSize(70);
        mDebugPaint.setStrokeWidth(5);
        mDebugPaint.setStyle(Paint.Style.STROKE);

        initAnimator();
        startAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mImages != null) {
            // Tiles are laid edge to edge from the current offset; unloaded tiles and those at
            // alpha 0 leave a gap but still advance x.
            float x = mInitialOffset + mAnimationOffset;
            for (Image image : mImages) {
                if (image.bitmap != null && image.alpha != 0f && !image.bitmap.isRecycled()) {
                    mPaint.setAlpha((int) (image.alpha * 255));
                    canvas.drawBitmap(image.bitmap, x, 0f, mPaint);
                }

                x += (float) mImageWidth;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mAnimator != null) {
            mAnimator.cancel();
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
        }
    }

    private void initAnimator() {
        int offset = mOffset ? mImageWidth : -mImageWidth;
        Random random = new Random();
        // The scroll runs 60 to 109 tile widths over 11 s, right for offset rows and left for the
        // rest, with a random acceleration factor from 0.8 to about 1.13.
        mAnimator = ValueAnimator.ofFloat(0f, offset * (60 + random.nextInt(50))).setDuration(11000);
        mAnimator.setInterpolator(new AccelerateInterpolator(0.8f+(random.nextFloat()/3f)));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimationOffset = 0f;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also reached when the frame callback cancels the animator after the last
                // fade-out, as cancel notifies end listeners before they are removed.
                mListener.onAnimationEnd(IntroRowView.this);
            }
        });

        mAnimator.addUpdateListener(animation -> {
            mAnimationOffset = (float) animation.getAnimatedValue();

            long currentTime = System.currentTimeMillis();
            mDeltaTime = currentTime - mDeltaTime;

            // After 4 s of play the tiles are queued once in random order for fading, and the
            // Listener is told.
            if (animation.getCurrentPlayTime() >= 4000 && mFadeOutImages == null) {
                mFadeOutImages = new ArrayList<>();
                Collections.addAll(mFadeOutImages, mImages);
                Collections.shuffle(mFadeOutImages);

                mListener.onFadeStart();
            }

            // E.g. 711 px tiles and mRepeats 2 on a left-scrolling row: an animated value of -1430
            // becomes -1430 + 1422 = -8.
            if (mOffset) {
                mAnimationOffset -= (mImageWidth * mRepeats);
            } else {
                mAnimationOffset += (mImageWidth * mRepeats);
            }

            // Fade-in wins: while any loaded tile is below full alpha, fade-out waits; an empty
            // fade-out queue ends the animation.
            if (mHasFadeInImages) {
                handleFadeIn();
            } else if (mFadeOutImages != null) {
                if (!mFadeOutImages.isEmpty()) {
                    handleFadeOut();
                } else {
                    animation.cancel();
                    mAnimator.removeAllUpdateListeners();
                    mAnimator.removeAllListeners();
                }
            }

            invalidate();

            // Once a full tile width has scrolled, the tiles shift one slot and the offset
            // restarts at 0, so the strip looks unmoved while the tile that left one edge
            // reappears at the other.
            if (Math.abs(mAnimationOffset) >= (float) mImageWidth) {
                mRepeats++;
                mAnimationOffset = 0f;
                if (mOffset) {
                    rotate(1);
                } else {
                    rotate(mCount - 1);
                }
            }

            mDeltaTime = currentTime;
        });
    }

    private void handleFadeIn() {
        // The flag clears only when no loaded tile is still below 1; a later onBitmapLoaded sets
        // it again.
        boolean hasFadeInImages = false;
        for (Image image : mImages) {
            if (image.bitmap != null) {
                if (image.alpha < 1f) {
                    image.alpha += (float) mDeltaTime / FADE_IN_TIME;
                    hasFadeInImages = true;
                } else {
                    image.alpha = 1f;
                }

                if (image.alpha > 1f) {
                    image.alpha = 1f;
                }
            }
        }

        mHasFadeInImages = hasFadeInImages;
    }

    private void handleFadeOut() {
        // The two head tiles of the queue fade together; each leaves the queue on the frame after
        // it reaches 0.
        Image image0 = mFadeOutImages.get(0);
        Image image1 = null;
        if(mFadeOutImages.size() > 1) {
            image1 = mFadeOutImages.get(1);
        }

        fadeOut(image0);
        if(image1 != null) {
            fadeOut(image1);
        }
    }

    private void fadeOut(Image image) {
        // A tile whose bitmap failed or has not loaded has nothing to fade and leaves the list at
        // once, so the list can empty.
        if (image.bitmap != null) {
            if (image.alpha > 0f) {
                image.alpha -= (float) mDeltaTime / FADE_OUT_TIME;
            } else {
                image.alpha = 0f;
                mFadeOutImages.remove(image);
            }

            if (image.alpha < 0f) {
                image.alpha = 0f;
            }
        } else {
            mFadeOutImages.remove(image);
        }
    }

    private void startAnimation() {
        mDeltaTime = System.currentTimeMillis();
        mAnimator.start();
    }

    // Rotates the images in place by k positions using cyclic replacements
    private void rotate(int k) {
        // Element i moves to (i + k) mod length; each cycle is followed from its start index until
        // it returns, and count ends the outer loop once every slot is moved. E.g. length 4, k 3:
        // [a,b,c,d] becomes [b,c,d,a].
        k %= mImages.length;
        int count = 0;
        for (int start = 0; count < mImages.length; start++) {
            int current = start;
            Image prev = mImages[start];
            do {
                int next = (current + k) % mImages.length;
                Image temp = mImages[next];
                mImages[next] = prev;
                prev = temp;
                current = next;
                count++;
            } while (start != current);
        }
    }

    /**
     * onDraw and both ImageTarget callbacks check for a null array, so they do nothing after this.
     */
    public void release() {
        if (mImages != null && mImages.length != 0) {
            int i = 0;
            int length = mImages.length;
            while (i < length) {
                Image image = mImages[i];
                if (image != null) {
                    image.bitmap = null;
                }

                mImages[i] = null;
                i++;
            }
        }

        mImages = null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private class ImageTarget implements Target {
        private int tag;

        ImageTarget(int tag) {
            this.tag = tag;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if(mImages == null) {
                return;
            }

            for(Image image : mImages) {
                if(image.tag == tag) {
                    // Alpha is still 0 here, so the tile appears through fade-in from the next
                    // frame; clearing target ends the hold on the callback.
                    image.bitmap = bitmap;
                    image.target = null;
                    mHasFadeInImages = true;
                    break;
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            if(mImages == null) {
                return;
            }

            // Matches by tag, as onBitmapLoaded does, because rotate moves Image objects around
            // the array.
            for (Image image : mImages) {
                if (image.tag == tag) {
                    image.target = null;
                    break;
                }
            }
        }
    }

    private static class Image {
        /**
         * Index the tile had when created; it stays with the object through rotations and matches
         * the ImageTarget with the same tag.
         */
        int tag;
        Bitmap bitmap;
        /**
         * Runs from 0 to 1, starting at 0; onDraw scales it to a Paint alpha of 0 to 255.
         */
        float alpha;
        ImageTarget target;
    }

    public interface Listener {
        void onFadeStart();
        void onAnimationEnd(IntroRowView rowView);
    }
}
