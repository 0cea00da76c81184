/*
 * Shows a quiz recap as a grid of up to twenty question images, four rows of five, marking each as
 * correct, wrong (a pulsing flash) or timed out from a parallel answers list. Binding records
 * every holder in a row-and-column table, which the animation methods then walk directly instead
 * of going through the RecyclerView. Tapping a cell pushes the rows above it off to the left and
 * the rows below it off to the right, then zooms the tapped row so that cell fills the available
 * area and reports its position to the listener. animateBack restores the grid, and setSelected
 * jumps straight to the zoomed state with no animation and no callback.
 */
package com.nortedor.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.nortedor.R;
import com.nortedor.controller.NavbarController;
import com.nortedor.model.QuizItem;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Size;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.util.List;

public class RecapAdapter extends RecyclerView.Adapter<RecapAdapter.Holder> {

    private static final int SCALE_ANIM_DURATION = 350;
    private static final int TRANSLATION_ANIM_DURATION = 200;
    private static final int TRANSLATE_DELAY = 100;
    private static final int SEPARATOR_ANIM_DURATION = 200;
    /**
     * Each pass of the flash pulse runs this long; with reverse repeat a full fade in and out of
     * the flash takes twice this.
     */
    private static final int FLASH_ANIM_DURATION = 500;
    private List<QuizItem> mQuizItems;
    /**
     * Indexed [row][column], four rows by five columns; filled as items are bound. Cells past the
     * last item of a shorter quiz stay null, and the animations skip them.
     */
    private Holder[][] mHolders;
    private OnClickListener mListener;
    /**
     * Entry i is whether question i was answered correctly; a list shorter than the quiz means the
     * remaining questions timed out, and null hides all markers.
     */
    private List<Boolean> mAnswers;
    private int mAvailableWidth;
    private int mAvailableHeight;
    /**
     * Set when a cell is tapped and cleared only after a non-immediate animateBack, so taps while
     * zoomed or mid-animation are ignored.
     */
    private boolean mExpanded;
    private NavbarController mNavbarController;

    public RecapAdapter( List<QuizItem> quizItems,
                         List<Boolean> answers,
                         OnClickListener listener,
                         int availableWidth,
                         int availableHeight,
                         NavbarController navbarController) {
        mQuizItems = quizItems;
        mAnswers = answers;
        mListener = listener;
        // Fixed size, so the grid can hold positions 0 to 19 only.
        mHolders = new Holder[4][5];
        mAvailableWidth = availableWidth;
        mAvailableHeight = availableHeight;
        mNavbarController = navbarController;
    }

    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new Holder(
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recap, viewGroup, false),
                mAvailableWidth,
                mAvailableHeight);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        QuizItem item = mQuizItems.get(position);
        holder.imageView.showImage(Uri.parse(item.getImage()));
        holder.imageView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);

        // Position 7, for example, lands at row 1, column 2.
        final int row = position / 5;
        final int column = position % 5;

        mHolders[row][column] = holder;

        // no answers given: hide both the flash and the timeout marker
        if (mAnswers == null) {
            holder.flash.setVisibility(View.GONE);
            holder.timeout.setVisibility(View.GONE);
        } else {
            // True when the answers list has no entry for this position: with six answers,
            // positions 6 and up show the timeout marker.
            if (mAnswers.size() - 1 < position) {
                // timed out
                holder.timeout.setVisibility(View.VISIBLE);
                holder.flash.setVisibility(View.GONE);
            } else {
                holder.timeout.setVisibility(View.GONE);
                // set flash
                if (mAnswers.size() >= position && mAnswers.get(position)) {
                    // question  was correct
                    holder.flash.setVisibility(View.GONE);
                } else {
                    // Wrong answer: the flash pulses its alpha between 0 and 0.3 forever, and the
                    // animator is kept in the view tag so the zoom can pause it, animateBack can
                    // restart it and detaching can cancel it.
                    holder.flash.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(holder.flash, "alpha", 0, 0.3f);
                    animator.setRepeatCount(ObjectAnimator.INFINITE);
                    animator.setRepeatMode(ObjectAnimator.REVERSE);
                    animator.setDuration(FLASH_ANIM_DURATION);
                    animator.start();
                    holder.flash.setTag(animator);
                }
            }
        }

        // The row and column captured here are the tapped cell's; the side rows move out and the
        // row zooms in.
        holder.itemView.setOnClickListener(v -> {
            if (mExpanded) return;
            mExpanded = true;

            translateLeft(row, false);
            translateRight(row, false);
            scaleIn(row, column, false);
        });

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull Holder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops the endless pulse once the cell leaves the window, since nothing else ends it.
        if (holder.flash.getTag() != null) {
            ObjectAnimator animator = (ObjectAnimator)holder.flash.getTag();
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }

    @Override
    public int getItemCount() {
        return Size.of(mQuizItems);
    }

    private void scaleIn(final int row, final int column, boolean immediate) {

        // Moves the row down to the bottom row's place: row 1 shifts by two cell heights, row 3
        // not at all.
        final float translationY = (3 - row) * Holder.itemHeight;
        for (int i = 0; i < 5; ++i) {
            Holder holder = mHolders[row][i];
            if (holder == null) continue;

            // Scaling about the bottom-left corner keeps each cell's left edge at the x given
            // below and grows it upward and rightward.
            holder.itemView.setPivotX(0);
            holder.itemView.setPivotY(Holder.itemHeight);
            float translationX = 0;


            // Each neighbour sits a whole scaled width away from the tapped cell, so the scaled
            // row lines up edge to edge with the tapped cell at x 0; with column 2, cell 0 goes to
            // minus two widths and cell 4 to plus two.
            if (i < column) {
                translationX = -(column - i) * Holder.scaledWidth;
            } else if (i > column){
                translationX = (i - column) * Holder.scaledWidth;
            }

            scale(row, i, translationX, translationY, i==column, immediate);
        }

    }

    /**
     * Zooms one cell of the row to the shared final scale at the given x and vertical shift;
     * showAnswers marks the tapped cell, and immediate skips the delay, the flash fade, the navbar
     * and the callback.
     */
    private void scale(final int row, final int column, float translationX, float translationY, boolean showAnswers, boolean immediate) {
        final Holder holder = mHolders[row][column];

        if (!immediate) {
            if (holder.flash.getTag() != null) {
                ((ObjectAnimator)holder.flash.getTag()).pause();
                ViewPropertyObjectAnimator.animate(holder.flash).alpha(0).setDuration(SEPARATOR_ANIM_DURATION).start();
            }
        }

        ViewPropertyObjectAnimator.animate(holder.bottomSeparator).alpha(0).setDuration(immediate ? 0 : SEPARATOR_ANIM_DURATION).start();
        ViewPropertyObjectAnimator.animate(holder.endSeparator).alpha(0).setDuration(immediate ? 0 : SEPARATOR_ANIM_DURATION).start();

        // The 600 ms delay matches the latest end of the side-row moves: a row with a 200 ms
        // stagger waits 200 ms more for its separators, then moves for 200 ms.
        ViewPropertyObjectAnimator
                .animate(holder.itemView)
                .x(translationX)
                .translationY(translationY)
                .scales(Holder.finalScale)
                .setStartDelay(immediate ? 0 : 600)
                .setDuration(SCALE_ANIM_DURATION)
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!immediate)  mNavbarController.hide();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the tapped cell reports, and only after it has finished growing, as
                        // position row times five plus column.
                        if (showAnswers && !immediate) {
                            mListener.showAnswers(row * 5 + column);
                        }
                    }
                })
                .start();
    }

    /**
     * Rows above the tapped row; translateRight takes the rows below it, so the tapped row itself
     * never slides.
     */
    private void translateLeft(int row, boolean immediate) {
        for (int i = 0; i < row; ++i) {
            for (int j = 0; j < 5; ++j) {
                translate(row, i, j, true, immediate);
            }
        }
    }

    private void translateRight(int row, boolean immediate) {
        for (int i = row + 1; i < 4; ++i) {
            for (int j = 0; j < 5; ++j) {
                translate(row, i, j, false, immediate);
            }
        }
    }


    private void translate(int expanded, int row, int column, boolean toLeft, boolean immediate) {
        final Holder holder = mHolders[row][column];
        if (holder == null) return;

        // Five cells plus one dp each, so every cell moves at least a full row width sideways.
        float distance = (Holder.itemWidth + CommonUtil.dpToPx(1)) * 5;

        if (toLeft) {
            distance *= -1;
        }

        // Left rows stagger by their own index, right rows by their distance past the tapped row:
        // with row 1 tapped, row 0 and row 2 start at once and row 3 after 100 ms.
        int delay = toLeft ? row * 100 : (row - (expanded + 1)) * 100;

        if (!immediate) {
            if (holder.flash.getTag() != null) {
                ((ObjectAnimator)holder.flash.getTag()).pause();
                ViewPropertyObjectAnimator.animate(holder.flash).alpha(0).setDuration(SEPARATOR_ANIM_DURATION).start();
            }
        }


        ViewPropertyObjectAnimator.animate(holder.bottomSeparator).alpha(0).setStartDelay(delay).setDuration(immediate ? 0 : TRANSLATION_ANIM_DURATION).start();
        ViewPropertyObjectAnimator.animate(holder.endSeparator).alpha(0).setStartDelay(delay).setDuration(immediate ? 0 : TRANSLATION_ANIM_DURATION).start();

        ViewPropertyObjectAnimator
                .animate(holder.itemView)
                .translationX(distance)
                .setStartDelay(immediate ?0 : delay + TRANSLATION_ANIM_DURATION)
                .setDuration(TRANSLATION_ANIM_DURATION)
                .start();
    }

    /**
     * Returns every recorded cell to its grid slot at scale 1; when immediate, the separators are
     * left hidden because the caller re-zooms straight away.
     */
    public void animateBack(boolean immediate){
        for(Holder[] holders : mHolders) {
            for(int column = 0; column < holders.length; ++column) {
                Holder holder = holders[column];
                if (holder == null) continue;
                ViewPropertyObjectAnimator.animate(holder.bottomSeparator).alpha(immediate ? 0 : 1).setStartDelay(SCALE_ANIM_DURATION).setDuration(immediate ? 0 : TRANSLATION_ANIM_DURATION).start();
                ViewPropertyObjectAnimator.animate(holder.endSeparator).alpha(immediate ? 0 : 1).setStartDelay(SCALE_ANIM_DURATION).setDuration(immediate ? 0 : TRANSLATION_ANIM_DURATION).start();

                // Restarts the pulse from its beginning, since scale and translate left it paused
                // with the flash faded out.
                if (!immediate && holder.flash.getTag() != null) {
                    ((ObjectAnimator)holder.flash.getTag()).start();
                }

                ViewPropertyObjectAnimator
                        .animate(holder.itemView)
                        .translationX(0)
                        .translationY(0)
                        .scales(1)
                        .x(Holder.itemWidth * column)
                        .setDuration(immediate ? 0 : SCALE_ANIM_DURATION)
                        .start();
            }
        }
        // Taps stay blocked for 550 ms, the scale duration plus the separator fade, and this
        // relies on position 0 having been bound.
        if (!immediate) mHolders[0][0].itemView.postDelayed(() -> mExpanded = false, SCALE_ANIM_DURATION + TRANSLATION_ANIM_DURATION);
    }

    /**
     * Resets the grid then applies the zoomed layout for the position at once, e.g. position 12
     * zooms row 2, column 2.
     */
    public void setSelected(int position) {
        final int row = position / 5;
        final int column = position % 5;

        animateBack(true);
        translateLeft(row, true);
        translateRight(row, true);
        scaleIn(row, column, true);
    }

    /**
     * Cell sizes are static fields shared by all holders and read by the animation methods, so
     * every cell and every zoom uses the same dimensions.
     */
    static class Holder extends RecyclerView.ViewHolder{
        static float finalScale;
        BigImageView imageView;
        View timeout;
        View flash;
        View bottomSeparator;
        View endSeparator;
        static int itemWidth;
        static int itemHeight;
        static int scaledWidth;

        public Holder(@NonNull View itemView, int availableWidth, int availableHeight) {
            super(itemView);
            // Sizes are static and set again by the first holder of an adapter whose available
            // width or height differs, so each adapter lays out for its own space.
            if (scaledWidth != availableWidth || itemHeight != availableHeight / 4) {
                itemWidth = availableWidth / 5;
                itemHeight = availableHeight / 4;
                // The ratio uses the rounded-down cell width, so a zoomed cell still spans the
                // full width: 1003 pixels gives cells of 200 and a scale of 5.015.
                finalScale = ((float)availableWidth / (float)itemWidth);
                scaledWidth = availableWidth;
            }
            // The inflated layout size is replaced so five cells fill the width and four fill the
            // height.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;

            itemView.setLayoutParams(params);
            timeout = itemView.findViewById(R.id.viewTimeout);
            flash = itemView.findViewById(R.id.viewFlash);
            imageView = itemView.findViewById(R.id.imageView);
            bottomSeparator = itemView.findViewById(R.id.viewSeparatorBottom);
            endSeparator = itemView.findViewById(R.id.viewSeparatorEnd);
        }
    }

    /**
     * Receives the tapped position once its zoom animation has ended.
     */
    public interface OnClickListener {
        void showAnswers(int position);
    }

}
