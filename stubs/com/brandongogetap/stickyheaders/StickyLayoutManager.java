// Stand-in for StickyHeaders' com.brandongogetap.stickyheaders.StickyLayoutManager (not served
// here): a LinearLayoutManager that keeps the current section's header (the last StickyHeader item
// at or before the first visible item) pinned at the start while its section scrolls; the next
// header pushes it out. The pinned copy is a view bound by the adapter and drawn over the list.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyHeaderHandler mHandler;
    private RecyclerView.ViewHolder mHeaderHolder;
    private Object mBoundHeader;

    private final RecyclerView.ItemDecoration mPinner = new RecyclerView.ItemDecoration() {
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            drawPinnedHeader(canvas, parent);
        }
    };

    public StickyLayoutManager(Context context, int orientation, boolean reverseLayout,
            StickyHeaderHandler handler) {
        super(context, orientation, reverseLayout);
        mHandler = handler;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(mPinner);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(mPinner);
    }

    private void drawPinnedHeader(Canvas canvas, RecyclerView parent) {
        List<?> data = mHandler.getAdapterData();
        RecyclerView.Adapter adapter = parent.getAdapter();
        int first = findFirstVisibleItemPosition();
        if (adapter == null || data == null || first == RecyclerView.NO_POSITION || first >= data.size()) {
            return;
        }
        int header = first;
        while (header >= 0 && !(data.get(header) instanceof StickyHeader)) {
            header--;
        }
        if (header < 0) {
            return;
        }
        boolean horizontal = getOrientation() == HORIZONTAL;
        int origin = horizontal ? parent.getPaddingLeft() : parent.getPaddingTop();
        View inPlace = findViewByPosition(header);
        if (inPlace != null && (horizontal ? inPlace.getLeft() : inPlace.getTop()) >= origin) {
            return;
        }
        View view = bindHeader(parent, adapter, header);
        // The next section's header pushes the pinned one out as it arrives.
        int offset = 0;
        for (int next = header + 1; next < data.size() && next <= findLastVisibleItemPosition(); next++) {
            if (data.get(next) instanceof StickyHeader) {
                View nextView = findViewByPosition(next);
                if (nextView != null) {
                    int size = horizontal ? view.getWidth() : view.getHeight();
                    int start = horizontal ? nextView.getLeft() : nextView.getTop();
                    offset = Math.min(0, start - origin - size);
                }
                break;
            }
        }
        int save = canvas.save();
        canvas.translate(horizontal ? parent.getPaddingLeft() + offset : parent.getPaddingLeft(),
                horizontal ? parent.getPaddingTop() : parent.getPaddingTop() + offset);
        // The header is only drawn over the list and never added as a view, so it takes no
        // touches, and clicks fall through to the items under it; the library instead adds the
        // header view to the RecyclerView's parent.
        view.draw(canvas);
        canvas.restoreToCount(save);
    }

    @SuppressWarnings("unchecked")
    private View bindHeader(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        if (mHeaderHolder == null || mHeaderHolder.getItemViewType() != type) {
            mHeaderHolder = adapter.createViewHolder(parent, type);
            mBoundHeader = null;
        }
        Object item = mHandler.getAdapterData().get(position);
        View view = mHeaderHolder.itemView;
        if (item != mBoundHeader || view.isLayoutRequested()) {
            adapter.onBindViewHolder(mHeaderHolder, position);
            mBoundHeader = item;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int widthSpec;
            int heightSpec;
            if (getOrientation() == HORIZONTAL) {
                widthSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        0, lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT);
                heightSpec = View.MeasureSpec.makeMeasureSpec(
                        parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom(), View.MeasureSpec.EXACTLY);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(
                        parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
                heightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        0, lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }
}
