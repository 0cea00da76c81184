/*
 * Shows leaderboard rows, some of them separator rows with their own layout, colours the current
 * player's row apart from the others, and expands one row at a time to show its score breakdown
 * and best duration. The expanded row starts at the player's index from the row result, or at row
 * 0 when there is only one row. A tap on another row moves the expansion and rebinds both rows.
 * Each bound row fills eight per-game score cells through setScoreText, indexed by GameType
 * ordinal, and bindUsername adds the referral friend label when referrals are enabled.
 */
package com.nortedor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.model.LeaderboardRow;
import com.nortedor.model.LeaderboardRowResult;
import com.nortedor.model.Player;
import com.nortedor.model.event.GameType;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Settings;
import com.nortedor.util.Size;
import com.nortedor.util.ViewUtil;

import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ROW = 0;
    private static final int SEPARATOR = 1;

    private List<LeaderboardRow> mLeaderboardRows;
    private LeaderboardRow mPlayerRow;
    /**
     * Adapter position of the row shown expanded.
     */
    private int mSelectedIndex;
    /**
     * Position of the last row bound as expanded, kept so that a tap can rebind that row
     * collapsed.
     */
    private int mPreviousSelectedIndex;
    /**
     * Pixel heights read from dimensions and applied to the order and score columns of collapsed
     * and expanded rows.
     */
    private int mCollapsedSize;
    private int mExpandedSize;
    private int mPlayerIndex;
    /**
     * Parse id of the player from Settings, or an empty string when Settings has no player; each
     * row is compared with it to pick player colours and the referral highlight.
     */
    private String mPlayerParseId;
    private boolean mShowReferral;

    static class Holder extends RecyclerView.ViewHolder {
        FrameLayout orderLayout;
        FrameLayout scoreLayout;
        View scoreDetailLayout;
        View happy1Layout;
        View happy2Layout;
        View warmUpLayout;
        View game1Layout;
        View game2Layout;
        View game3Layout;
        View bonus1Layout;
        View bonus2Layout;
        View usernameLayout;
        TextView order;
        TextView score;
        TextView scoreLabel;
        TextView duration;
        TextView username;
        TextView with;
        TextView friend;
        TextView happy1Score;
        TextView happy2Score;
        TextView game1Score;
        TextView game2Score;
        TextView game3Score;
        TextView bonus1Score;
        TextView bonus2Score;
        TextView warmUpScore;
        TextView happy1Label;
        TextView happy2Label;
        TextView game1Label;
        TextView game2Label;
        TextView game3Label;
        TextView bonus1Label;
        TextView bonus2Label;
        TextView warmUpLabel;
        /**
         * Nine column dividers, all recoloured on each bind.
         */
        View[] separators;
        View usernameSeparator;

        Holder(View itemView) {
            super(itemView);
            orderLayout = itemView.findViewById(R.id.layoutOrder);
            scoreLayout = itemView.findViewById(R.id.layoutScore);
            happy1Layout = itemView.findViewById(R.id.layoutHappy1);
            happy2Layout = itemView.findViewById(R.id.layoutHappy2);
            warmUpLayout = itemView.findViewById(R.id.layoutWarmUp);
            game1Layout = itemView.findViewById(R.id.layoutGame1);
            game2Layout = itemView.findViewById(R.id.layoutGame2);
            game3Layout = itemView.findViewById(R.id.layoutGame3);
            bonus1Layout = itemView.findViewById(R.id.layoutBonus1);
            bonus2Layout = itemView.findViewById(R.id.layoutBonus2);
            usernameLayout = itemView.findViewById(R.id.layoutUsername);
            order = itemView.findViewById(R.id.textOrder);
            score = itemView.findViewById(R.id.textScore);
            duration = itemView.findViewById(R.id.textDuration);
            username = itemView.findViewById(R.id.textUsername);
            with = itemView.findViewById(R.id.textWith);
            friend = itemView.findViewById(R.id.textFriend);
            happy1Score = itemView.findViewById(R.id.textScoreHappy1);
            happy2Score = itemView.findViewById(R.id.textScoreHappy2);
            warmUpScore = itemView.findViewById(R.id.textScoreWarmUp);
            game1Score = itemView.findViewById(R.id.textScoreGame1);
            game2Score = itemView.findViewById(R.id.textScoreGame2);
            game3Score = itemView.findViewById(R.id.textScoreGame3);
            bonus1Score = itemView.findViewById(R.id.textScoreBonus1);
            bonus2Score = itemView.findViewById(R.id.textScoreBonus2);
            happy1Label = itemView.findViewById(R.id.textLabelHappy1);
            happy2Label = itemView.findViewById(R.id.textLabelHappy2);
            warmUpLabel = itemView.findViewById(R.id.textLabelWarmUp);
            game1Label = itemView.findViewById(R.id.textLabelGame1);
            game2Label = itemView.findViewById(R.id.textLabelGame2);
            game3Label = itemView.findViewById(R.id.textLabelGame3);
            bonus1Label = itemView.findViewById(R.id.textLabelBonus1);
            bonus2Label = itemView.findViewById(R.id.textLabelBonus2);
            scoreLabel = itemView.findViewById(R.id.textLabelScore);
            scoreDetailLayout = itemView.findViewById(R.id.layoutScoreDetail);
            separators = new View[9];
            separators[0] = itemView.findViewById(R.id.viewSeparator1);
            separators[1] = itemView.findViewById(R.id.viewSeparator2);
            separators[2] = itemView.findViewById(R.id.viewSeparator3);
            separators[3] = itemView.findViewById(R.id.viewSeparator4);
            separators[4] = itemView.findViewById(R.id.viewSeparator5);
            separators[5] = itemView.findViewById(R.id.viewSeparator6);
            separators[6] = itemView.findViewById(R.id.viewSeparator7);
            separators[7] = itemView.findViewById(R.id.viewSeparator8);
            separators[8] = itemView.findViewById(R.id.viewSeparator9);
            usernameSeparator = itemView.findViewById(R.id.viewSeparatorUsername);
        }
    }

    /**
     * Holder for separator rows; nothing is bound into it.
     */
    static class SeparatorHolder extends RecyclerView.ViewHolder {
        public SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    public LeaderboardAdapter(LeaderboardRowResult rowResult, boolean showReferral) {
        // Separators are entries of this list, so list indexes and adapter positions are the same
        // throughout.
        mLeaderboardRows = rowResult.getRows();
        mPlayerRow = rowResult.getPlayerRow();
        mCollapsedSize = BlinkApplication.get().getResources().getDimensionPixelSize(R.dimen.leaderboard_collapsed_height);
        mExpandedSize = BlinkApplication.get().getResources().getDimensionPixelSize(R.dimen.leaderboard_expanded_height);
        mPlayerParseId = Settings.getPlayer() != null ? Settings.getPlayer().getParseId() : "";
        mShowReferral = showReferral;
        mPlayerIndex = rowResult.getPlayerIndex();
        // The selected index is an adapter position; the player's index already counts the
        // separators ahead of the player's row. With a single row, that row is always the one
        // expanded.
        mSelectedIndex = mPlayerIndex;
        if (mLeaderboardRows != null && mLeaderboardRows.size() == 1) {
            mSelectedIndex = 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SEPARATOR) {
            return new SeparatorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_separator, parent, false));
        }
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Separator rows need no binding.
        if (!(viewHolder instanceof Holder)) {
            return;
        }

        final Holder holder = (Holder) viewHolder;
        Context context = holder.username.getContext();

        LeaderboardRow item = mLeaderboardRows.get(position);
        // A row counts as the player's only when it has a player whose parse id equals the stored
        // one.
        boolean isPlayer = item.getPlayer() != null && mPlayerParseId.equals(item.getPlayer().getParseId());
        int playerColor = ContextCompat.getColor(context, R.color.leaderboard_player);
        // Non-player rows alternate by position: odd positions take leaderboard_non_player_even
        // and even ones leaderboard_non_player, so position 3 takes the former. Separators count
        // toward the parity.
        int bg = isPlayer ? playerColor : position % 2 == 1 ? ContextCompat.getColor(context, R.color.leaderboard_non_player_even) : ContextCompat.getColor(context, R.color.leaderboard_non_player);
        int textColor = ContextCompat.getColor(context, isPlayer ? R.color.leaderboard_player_text : R.color.leaderboard_non_player_text);
        int separatorColor = ContextCompat.getColor(context, R.color.leaderboard_separator);

        // Each bind sets every part of the expanded or collapsed state, because a recycled holder
        // may still show the other state.
        if (position == mSelectedIndex) {
            ViewUtil.setHeight(holder.scoreLayout, mExpandedSize);
            ViewUtil.setHeight(holder.orderLayout, mExpandedSize);
            holder.scoreDetailLayout.setVisibility(View.VISIBLE);
            holder.scoreLabel.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);
            // Records which position is drawn expanded, for the click handler.
            mPreviousSelectedIndex = position;
        } else {
            ViewUtil.setHeight(holder.scoreLayout, mCollapsedSize);
            ViewUtil.setHeight(holder.orderLayout, mCollapsedSize);
            holder.scoreDetailLayout.setVisibility(View.GONE);
            holder.scoreLabel.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
        }

        bindUsername(holder, item, textColor, isPlayer);

        holder.order.setText(item.getPosition() + "");
        holder.score.setText(CommonUtil.getScoreSpannable(item.getTotalScore(), textColor));
        holder.duration.setText(CommonUtil.getDurationSpannable(item.getBestDuration(), textColor));
        // Each call passes a GameType ordinal as the index into the row's score array, so each
        // cell shows the array entry at that enum's position.
        setScoreText(item, GameType.PRACTICE.ordinal(), holder.warmUpScore, holder.warmUpLabel, holder.warmUpLayout, isPlayer);
        setScoreText(item, GameType.GAME_1.ordinal(), holder.game1Score, holder.game1Label, holder.game1Layout, isPlayer);
        setScoreText(item, GameType.GAME_2.ordinal(), holder.game2Score, holder.game2Label, holder.game2Layout, isPlayer);
        setScoreText(item, GameType.GAME_3.ordinal(), holder.game3Score, holder.game3Label, holder.game3Layout, isPlayer);
        setScoreText(item, GameType.HAPPY_HOUR_1.ordinal(), holder.happy1Score, holder.happy1Label, holder.happy1Layout, isPlayer);
        setScoreText(item, GameType.HAPPY_HOUR_2.ordinal(), holder.happy2Score, holder.happy2Label, holder.happy2Layout, isPlayer);
        setScoreText(item, GameType.BONUS_1.ordinal(), holder.bonus1Score, holder.bonus1Label, holder.bonus1Layout, isPlayer);
        setScoreText(item, GameType.BONUS_2.ordinal(), holder.bonus2Score, holder.bonus2Label, holder.bonus2Layout, isPlayer);

        // Colours are set on every bind instead of in the layout, so that all dividers use the
        // same resolved colour.
        holder.usernameSeparator.setBackgroundColor(separatorColor);
        for (View v : holder.separators) {
            v.setBackgroundColor(separatorColor);
        }

        holder.score.setTextColor(textColor);
        holder.scoreLabel.setTextColor(textColor);
        holder.duration.setTextColor(textColor);
        holder.order.setTextColor(textColor);
        holder.orderLayout.setBackgroundColor(bg);
        holder.scoreLayout.setBackgroundColor(bg);
        holder.usernameLayout.setBackgroundColor(bg);

        holder.itemView.setOnClickListener(v -> {
            // Taps do nothing when there is a single row or when the tapped row is already
            // expanded. Otherwise the new and the old row are both rebound; mPreviousSelectedIndex
            // still holds the old position here, because it is only updated when the new row is
            // bound.
            if (mLeaderboardRows.size() > 1 && mSelectedIndex != holder.getAdapterPosition()) {
                mSelectedIndex = holder.getAdapterPosition();
                notifyItemChanged(mSelectedIndex);
                notifyItemChanged(mPreviousSelectedIndex);
            }
        });
    }

    private void bindUsername(Holder holder, LeaderboardRow item, int textColor, boolean isPlayer) {
        Player player = item.getPlayer();
        holder.username.setText(player != null ? player.getUsername() : "");
        holder.username.setTextColor(textColor);
        // The "with" and friend labels appear only when referrals are shown, the row is not the
        // player's, and the row's player has a referral player.
        if (mShowReferral && !isPlayer && player != null && player.getReferralPlayer() != null) {

            // The friend name is highlighted with the referral background, white text and full
            // opacity when that referral player is the signed-in player; otherwise it takes the
            // row text colour at half opacity.
            boolean isReferral = mPlayerParseId.equals(player.getReferralPlayer().getParseId());
            holder.with.setVisibility(View.VISIBLE);
            holder.with.setTextColor(textColor);
            holder.friend.setVisibility(View.VISIBLE);
            holder.friend.setText(player.getReferralPlayer().getUsername());
            holder.friend.setBackgroundResource(isReferral ? R.drawable.leaderboard_referral_background : 0);
            holder.friend.setTextColor(isReferral ? Color.WHITE : textColor);
            holder.friend.setAlpha(isReferral ? 1f : 0.5f);
        } else {
            // Hidden explicitly so that a recycled holder does not keep a previous row's friend
            // label.
            holder.with.setVisibility(View.GONE);
            holder.friend.setVisibility(View.GONE);
        }
    }

    /**
     * Colours one score cell for a player or non-player row, then shows the entry at index
     * gameType of the row's score array.
     */
    private void setScoreText(LeaderboardRow row, int gameType, TextView scoreTextView, TextView label, View layout, boolean isPlayer) {
        int bgColor = ContextCompat.getColor(scoreTextView.getContext(), isPlayer ? R.color.leaderboard_player : R.color.leaderboard_non_player);
        int textColor = ContextCompat.getColor(scoreTextView.getContext(), isPlayer ? R.color.leaderboard_player_text : R.color.leaderboard_non_player_text);

        layout.setBackgroundColor(bgColor);
        scoreTextView.setTextColor(textColor);
        label.setTextColor(textColor);

        if (isPlayer) {
            layout.setBackgroundResource(R.color.leaderboard_player);
            scoreTextView.setTextColor(ContextCompat.getColor(scoreTextView.getContext(), R.color.leaderboard_player_text));
        }

        // A missing score array, or one too short for the index, dims the cell to half opacity and
        // clears its text; for example, an array of length 3 and index 5 gives 2 < 5.
        if (row.getScores() == null || row.getScores().length - 1 < gameType) {
            layout.setAlpha(0.5f);
            scoreTextView.setText("");
            return;
        }

        // Opacity is reset to full because a recycled cell may have been dimmed; a score of 0 is
        // then dimmed the same way as a missing one.
        layout.setAlpha(1f);
        int score = row.getScores()[gameType];
        if (score == 0) {
            layout.setAlpha(0.5f);
            scoreTextView.setText("");
        } else {
            scoreTextView.setText(score + "");
        }
    }

    @Override
    public int getItemCount() {
        // A null row list counts as empty through Size.of, so no row is bound in that case.
        return Size.of(mLeaderboardRows);
    }

    @Override
    public int getItemViewType(int position) {
        // Separator status comes from the row itself, so separators can sit at any position in the
        // list.
        if (mLeaderboardRows.get(position).isSeparator()) {
            return SEPARATOR;
        }
        return ROW;
    }

    private int countSeparatorsBeforeMe() {
        int count = 0;
        if (mLeaderboardRows != null) {
            for (int i = 0, size = Math.min(mLeaderboardRows.size(), mPlayerIndex); i < size; i++) {
                if (mLeaderboardRows.get(i).isSeparator()) {
                    count++;
                }
            }
        }
        return count;
    }

    private void calculatePlayerIndex() {
        mPlayerIndex = Integer.MAX_VALUE;
        if (!CommonUtil.isEmpty(mLeaderboardRows) && mPlayerRow != null) {
            // Get index of player row if any
            final int size = mLeaderboardRows.size();
            for (int i = 0; i < size; i++) {
                final LeaderboardRow row = mLeaderboardRows.get(i);
                if (!row.isSeparator() && row.getPlayer() != null && row.getPlayer().getParseId().equals(mPlayerParseId)) {
                    mPlayerIndex = i;
                    break;
                }
            }
        }
    }
}
