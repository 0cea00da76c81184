/*
 * Shows one date's winners as a two-column grid of tiles under a date heading. onCreate reads the
 * serialized WinnerData and the tile height, and onCreateView sets the heading and then waits for
 * the first layout pass. Tile width is half the container's measured width, so it is only known at
 * that point. Tiles are then placed by absolute X/Y offsets instead of the container's own layout
 * rules, and the current player's tile is tinted.
 */
package com.nortedor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.nortedor.model.Player;
import com.nortedor.model.WinnerData;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.PlayerCache;
import com.nortedor.util.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EventWinnerItemFragment extends Fragment {

    private static final String ARG_WINNER = "winner";

    /**
     * Formats as a month abbreviation, a two-digit day and a four-digit year, with US month names
     * whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    private WinnerData mWinnerData;
    private LayoutInflater mInflater;
    private ViewGroup mWinnerLayout;
    private int mItemWidth;
    private int mItemHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWinnerData = (WinnerData) getArguments().getSerializable(ARG_WINNER);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.winner_item_height);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_winner_item, container, false);
        mWinnerLayout = view.findViewById(R.id.layoutWinners);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(getString(R.string.winners_date, DATE_FORMAT.format(mWinnerData.getDate())));
        // getWidth() is 0 until the container has been laid out, so building the tiles waits for
        // the first layout pass. The listener removes itself first, so the tiles are built only
        // once.
        mWinnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWinnerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mItemWidth = mWinnerLayout.getWidth() / 2;
                mWinnerLayout.removeAllViews();
                addWinners();
            }
        });

        return view;
    }

    private void addWinners() {
        ArrayList<WinnerData.Player> winners = mWinnerData.getWinners();
        // Reserves one tile height per row of two, rounding up: 5 winners give ceil(2.5) = 3 rows.
        mWinnerLayout.setMinimumHeight(mItemHeight * (int) Math.ceil(winners.size() / 2d));
        int i = 0;
        for(WinnerData.Player p : winners) {
            // Index i maps to column i % 2 and row i / 2, so winner 3 lands in column 1, row 1.
            mWinnerLayout.addView(inflateWinnerLayout(i % 2, i / 2, p));
            i++;
        }
    }

    private View inflateWinnerLayout(int inRowIndex, int rowIndex, WinnerData.Player player) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mItemWidth, mItemHeight);

        View view = mInflater.inflate(R.layout.item_winner, mWinnerLayout, false);
        // The offset is absolute from the container's origin: for column 1 in a container 600 px
        // wide, X is 300.
        view.setX(inRowIndex * mItemWidth);
        view.setY(rowIndex * mItemHeight);
        view.setLayoutParams(layoutParams);
        ImageView imageView = view.findViewById(R.id.imageView);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(player.getUsername());

        String imageName = player.getImageName();
        // The image name is compared, ignoring case, with the signed-in player's id. A match marks
        // the player's own tile, whose image is loaded directly and whose background is tinted.
        if (imageName.equalsIgnoreCase(Settings.getPlayer().getParseId())) {
            ImageManager.loadParseImage(imageName, imageView);
            view.setBackgroundColor(CommonUtil.getColor(R.color.winner_me));
        } else {
            // Other players' images come only from the player cache; a cache miss shows the
            // placeholder and nothing is fetched.
            Player savedPlayer = PlayerCache.getInstance().getPlayer(imageName);
            if (savedPlayer != null) {
                savedPlayer.loadSafeImage(imageView);
            } else {
                ImageManager.loadPlaceholder(imageView);
            }
        }

        return view;
    }

    /**
     * Passes the winner data through the fragment arguments, which onCreate reads back.
     */
    public static EventWinnerItemFragment newInstance(WinnerData winnerData) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_WINNER, winnerData);
        EventWinnerItemFragment fragment = new EventWinnerItemFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
