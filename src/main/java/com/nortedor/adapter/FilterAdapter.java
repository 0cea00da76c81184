/*
 * Shows genre and venue filters in one list and inserts a venue section label row just before the
 * first Venue, so each venue row's adapter position is one more than its index in the filter list.
 * Tapping a row makes it the selected filter, redraws the list so the highlight moves, and hands
 * the filter to the listener. setSelectedFilter sets the highlight from outside without redrawing.
 */
package com.nortedor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.R;
import com.nortedor.model.Filter;
import com.nortedor.model.event.Venue;
import com.nortedor.util.Size;
import com.nortedor.util.SoundFx;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    private static final int TYPE_GENRE = 0;
    private static final int TYPE_VENUE = 1;
    private static final int TYPE_VENUE_LABEL = 2;

    private List<Filter> mFilters;

    private Filter mSelectedFilter;

    private OnSelectListener mSelectListener;

    /**
     * List index of the first Venue, or -1 when there is none and no label row is shown.
     */
    private int mFirstVenueIndex = -1;

    public interface OnSelectListener {
        void onSelect(Filter filter);
    }

    static class Holder extends RecyclerView.ViewHolder {

        TextView title;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textView);
        }
    }

    public FilterAdapter(List<Filter> filters, OnSelectListener listener) {
        // A list given here gets its venue label row as one set later does.
        if (filters != null) {
            setFilters(filters);
        }
        mSelectListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_VENUE_LABEL) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_venue_section, parent, false));
        } else {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_genre, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with filters [G0, G1, V0, V1] the first venue index is 2, so positions 0 and 1
        // are genres, 2 is the label and 3 and 4 are venues, five rows in all.
        if (mFirstVenueIndex == -1 || position < mFirstVenueIndex) {
            return TYPE_GENRE;
        } else if (position == mFirstVenueIndex) {
            return TYPE_VENUE_LABEL;
        } else {
            return TYPE_VENUE;
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_VENUE_LABEL) {
            return;
        }

        // Venue positions sit after the label, so one is subtracted; position 3 in the example
        // gives filter index 2.
        final Filter filter = mFilters.get(viewType == TYPE_GENRE ? position : position - 1);

        // Selection is matched by parse id ignoring case, not by object identity.
        if (mSelectedFilter != null && mSelectedFilter.getParseId().equalsIgnoreCase(filter.getParseId())) {
            holder.itemView.setBackgroundResource(R.color.selected_genre);
        } else {
            holder.itemView.setBackgroundResource(R.color.primary);
        }

        holder.title.setText(filter.getAdapterTitle());

        holder.itemView.setOnClickListener(v -> {
            // A click that arrives after the holder's position has become unknown is ignored.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            SoundFx.getInstance().playTap();
            mSelectedFilter = filter;
            notifyDataSetChanged();
            mSelectListener.onSelect(filter);
        });
    }

    @Override
    public int getItemCount() {
        return mFirstVenueIndex == -1 ? Size.of(mFilters) : Size.of(mFilters) + 1;
    }

    public void setFilters(List<Filter> filters) {
        mFilters = filters;
        mFirstVenueIndex = -1;
        for (int i = 0; i < mFilters.size(); i++) {
            if (mFilters.get(i) instanceof Venue) {
                mFirstVenueIndex = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the list index (not the adapter position) of the first filter whose parse id matches
     * ignoring case, and stores the given filter as selected. With no list or no match it returns
     * 0 and keeps the previous selection. It does not notify, so the highlight appears on the next
     * bind.
     */
    public int setSelectedFilter(Filter selectedFilter) {
        if (mFilters != null) {
            for (int i = 0; i < mFilters.size(); i++) {
                if (mFilters.get(i).getParseId().equalsIgnoreCase(selectedFilter.getParseId())) {
                    mSelectedFilter = selectedFilter;
                    return i;
                }
            }
        }
        return 0;
    }
}
