/*
 * Shows a list of promotions as one flat RecyclerView list that mixes section headers with
 * promotion cards, and gives that list to the sticky header library through getAdapterData.
 * setPromotions copies the input and sorts it by event date. addHeaders then puts each promotion
 * into one of four section lists and builds mObjects, and initWinners loads winners from the
 * database into a map keyed by parse id. notifyDataSetChanged then redraws the list. Binding picks
 * the holder from each entry's class, reads the winners map, and loads the image; the image's
 * brightness then decides between dark and light date styling.
 */
package com.nortedor.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.nortedor.db.DatabaseHelper;
import com.nortedor.model.WinnerData;
import com.nortedor.model.event.Promotion;
import com.nortedor.util.Brightness;
import com.nortedor.util.CommonUtil;
import com.nortedor.util.Size;
import com.nortedor.util.SoundFx;
import com.nortedor.view.AnimatingBadgeTextView;
import com.brandongogetap.stickyheaders.exposed.StickyHeader;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderHandler {
    public static final String CONTENT_DESCRIPTION_HEADER = "header";

    /**
     * getItemViewType returns only these two values, and onCreateViewHolder treats any type other
     * than TYPE_HEADER as a promotion card.
     */
    private static final int TYPE_PROMO = 1;
    private static final int TYPE_HEADER = 0;

    /**
     * Holds Header and Promotion objects in display order. Each setPromotions replaces it with a
     * new list instead of clearing it, and getAdapterData returns it as is.
     */
    private List<Object> mObjects;
    private int mItemWidth;
    private int mItemHeight;

    private OnClickListener mClickListener;
    /**
     * Rebuilt by initWinners on every setPromotions call. bindPromotion treats a null entry, or
     * one with a null or empty winners list, as having no winners.
     */
    private HashMap<String, WinnerData> mWinners;
    private List<Promotion> mClosedPromotions;
    private List<Promotion> mOpenPromotions;
    private List<Promotion> mFuturePromotions;
    private List<Promotion> mTbaPromotions;
    /**
     * 32 dp converted to pixels, passed with the image name to both Brightness calls in
     * bindPromotion.
     */
    private int mBrightnessCheckHeight;

    public interface OnClickListener {
        void onPromotionClicked(Promotion promotion);
    }

    public PromotionAdapter(OnClickListener listener) {
        mObjects = new ArrayList<>();
        mClosedPromotions = new ArrayList<>();
        mOpenPromotions = new ArrayList<>();
        mFuturePromotions = new ArrayList<>();
        mTbaPromotions = new ArrayList<>();

        mClickListener = listener;
        mWinners = new HashMap<>();
        // Read once, and used as the requested size for every image load.
        mItemWidth = BlinkApplication.get().getResources().getDimensionPixelSize(R.dimen.promotion_item_width);
        mItemHeight = BlinkApplication.get().getResources().getDimensionPixelSize(R.dimen.promotion_item_height);
        mBrightnessCheckHeight = (int) CommonUtil.dpToPx(32);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
                return new HeaderHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promotion, parent, false);
                return new PromotionHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The Promotion branch checks the item, while the header branch checks the holder. Both
        // depend on getItemViewType giving Header entries a HeaderHolder and everything else a
        // PromotionHolder.
        Object object = mObjects.get(position);

        if (object instanceof Promotion) {
            bindPromotion((PromotionHolder) holder, (Promotion) object);
        } else if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder, (Header) object);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // The animation is stopped only for visible badges. Both paths in bindPromotion that hide
        // a badge end its animation first.
        if (holder instanceof PromotionHolder) {
            PromotionHolder promotionHolder = (PromotionHolder) holder;
            if (promotionHolder.badge.getVisibility() == View.VISIBLE) {
                promotionHolder.badge.endAnimating();
            }
        }
    }

    @Override
    public int getItemCount() {
        return Size.of(mObjects);
    }

    @Override
    public int getItemViewType(int position) {
        // Only Header instances count as headers, so any other object, including every Promotion,
        // gets TYPE_PROMO.
        return (mObjects.get(position) instanceof Header) ? TYPE_HEADER : TYPE_PROMO;
    }

    @Override
    public List<?> getAdapterData() {
        return mObjects;
    }

    /**
     * These getters return the live section lists. setPromotions clears and refills them in place,
     * so a caller that keeps a reference sees later updates.
     */
    public List<Promotion> getOpenPromotions() {
        return mOpenPromotions;
    }

    public List<Promotion> getFuturePromotions() {
        return mFuturePromotions;
    }

    public List<Promotion> getClosedPromotions() {
        return mClosedPromotions;
    }

    private void bindHeader(HeaderHolder holder, Header header) {
        holder.title.setText(header.title);
    }

    private void bindPromotion(final PromotionHolder holder, final Promotion promotion) {
        // The winners lookup uses the parse id, which is the same key initWinners stored it under.
        WinnerData winnerData = mWinners.get(promotion.getParseId());
        holder.promotion = promotion;

        // If a brightness result is cached, the text colours are set at once. Otherwise the image
        // is cleared first so a recycled holder does not show the previous promotion's picture,
        // and the colours are set when the image arrives, unless the holder shows another
        // promotion by then.
        if (Brightness.isCached(mBrightnessCheckHeight, promotion.getImageName())) {
                ImageManager.loadImageByName(promotion.getImageName(), holder.image, mItemWidth, mItemHeight);
                refreshTexts(holder, Brightness.checkBrightness(holder.image, mBrightnessCheckHeight, promotion.getImageName()));
        } else {
            holder.image.setImageDrawable(null);
            ImageManager.loadImageByName(promotion.getImageName(), holder.image,
                    new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // A recycled holder gets a new promotion at the start of
                            // bindPromotion, so this reference check drops an image that arrives
                            // late for the promotion the holder showed before.
                            if (holder.promotion != promotion) {
                                return;
                            }
                            holder.image.setImageDrawable(resource);
                            refreshTexts(holder, Brightness.checkBrightness(holder.image, mBrightnessCheckHeight, promotion.getImageName()));
                        }
                    }, mItemWidth, mItemHeight);
        }

        holder.day.setText(promotion.getEvent().getStartDayString());
        holder.month.setText(promotion.getEvent().getStartMonthString());
        // TBA promotions hide the day and month block completely.
        holder.textLayout.setVisibility(promotion.isTba() ? View.GONE : View.VISIBLE);

        // The overlay appears only for a closed promotion with no discount. It reads "winners"
        // when at least one winner exists and "closed" otherwise.
        if (promotion.isClosed() && !promotion.isDiscountAvailable()) {
            holder.restrictionLayout.setVisibility(View.VISIBLE);

            if (winnerData != null && winnerData.getWinners() != null && winnerData.getWinners().size() > 0) {
                holder.restrictionText.setText(R.string.promotion_winners);
            } else {
                holder.restrictionText.setText(R.string.promotion_closed);
            }
        } else {
            holder.restrictionLayout.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(view -> {
            SoundFx.getInstance().playTap();
            mClickListener.onPromotionClicked(promotion);
        });

        // Badge precedence works like this: an open contest shows its promotion string as is, even
        // when empty. Otherwise an available discount shows the discount text. Otherwise a
        // non-empty promotion string is shown, and if none of these apply the badge is hidden. For
        // example, a promotion with a discount but no open contest shows the discount text.
        if (!promotion.canBePlayed() && !promotion.isDiscountAvailable()) {
            holder.badge.endAnimating();
            holder.badge.setVisibility(View.GONE);
        } else {
            String promoAvailable = promotion.getPromotionString();
            if (promotion.isContestOpen()) {
                setUpBadge(holder, promoAvailable);
            } else if (promotion.isDiscountAvailable()){
                setUpBadge(holder, CommonUtil.getString(R.string.promotion_discount));
            } else if (!TextUtils.isEmpty((promoAvailable))) {
                setUpBadge(holder, promoAvailable);
            } else {
                holder.badge.endAnimating();
                holder.badge.setVisibility(View.GONE);
            }
        }
    }

    private void refreshTexts(final PromotionHolder holder, boolean isDark) {
        // A dark image gets white text on the dark background, and a light image gets black text
        // on the light background.
        if(isDark) {
            holder.textLayout.setBackgroundResource(R.drawable.black_stroke_dark_background);
            holder.day.setTextColor(Color.WHITE);
            holder.month.setTextColor(Color.WHITE);
        } else {
            holder.textLayout.setBackgroundResource(R.drawable.black_stroke_light_background);
            holder.day.setTextColor(Color.BLACK);
            holder.month.setTextColor(Color.BLACK);
        }
    }

    /**
     * Synchronized on the adapter, so only one call at a time rebuilds the section lists. The
     * input is copied before sorting, so the caller's list keeps its order.
     */
    public synchronized void setPromotions(final List<Promotion> promotions) {
        List<Promotion> list = null;

        if (!CommonUtil.isEmpty(promotions)) {
            list = new ArrayList<>(promotions);
            // Sorts ascending by the event date's compareTo, so earlier events come first within
            // every section that addHeaders builds.
            Collections.sort(list, (o1, o2) ->
                    o1.getEvent().getEventDate().compareTo(o2.getEvent().getEventDate()));

            // addHeaders clears the section lists only when the input is non-empty, which is why
            // the else branch clears them itself.
            addHeaders(list);
        } else {
            // For empty input the display list and the section lists are emptied.
            mObjects = new ArrayList<>();
            mClosedPromotions.clear();
            mOpenPromotions.clear();
            mFuturePromotions.clear();
            mTbaPromotions.clear();
        }

        // For empty input list is still null here, so initWinners only clears the map.
        initWinners(list);
        notifyDataSetChanged();
    }

    private void initWinners(List<Promotion> promotions) {
        mWinners.clear();

        if (promotions != null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // Makes one database lookup per promotion. A repeated parse id overwrites the earlier
            // entry, and the helper is closed after the loop.
            for (Promotion promo : promotions) {
                mWinners.put(promo.getParseId(), databaseHelper.getFirstWinnersByPromotion(promo.getParseId()));
            }

            databaseHelper.close();
        }
    }

    /**
     * Every badge shown through this method uses the on-site background with white text and starts
     * animating.
     */
    private void setUpBadge(final PromotionHolder holder, final String promoAvailable) {
        holder.badge.setBackgroundResource(R.drawable.on_site_promo_badge);
        holder.badge.setText(promoAvailable);
        holder.badge.setTextColor(Color.WHITE);
        holder.badge.setVisibility(View.VISIBLE);
        holder.badge.startAnimating();
    }

    private void setUpForDiscount(AnimatingBadgeTextView badge) {
        badge.setBackgroundResource(R.drawable.open_promotion_badge);
        badge.setText(R.string.promotion_discount);
        badge.setTextColor(Color.BLACK);
    }

    /**
     * The classification checks run in a fixed order: TBA first, then closed, then playable, and
     * everything else is future. A promotion that is both TBA and closed therefore lands in the
     * TBA section. Within each section the sorted input order is kept.
     */
    private void addHeaders(List<Promotion> promotions) {
        mObjects = new ArrayList<>();

        if (!CommonUtil.isEmpty(promotions)) {
            mClosedPromotions.clear();
            mOpenPromotions.clear();
            mFuturePromotions.clear();
            mTbaPromotions.clear();

            for (Promotion item : promotions) {
                if (item.isTba()) {
                    mTbaPromotions.add(item);
                } else if (item.isClosed()) {
                    mClosedPromotions.add(item);
                } else if (item.canBePlayed()) {
                    mOpenPromotions.add(item);
                } else {
                    mFuturePromotions.add(item);
                }
            }

            // Closed promotions go at the top with no header above them. The other sections get a
            // header only when they are non-empty.
            if (!mClosedPromotions.isEmpty()) {
                mObjects.addAll(mClosedPromotions);
            }

            if (!mOpenPromotions.isEmpty()) {
                mObjects.add(new Header(CommonUtil.getString(R.string.home_play_now)));
                mObjects.addAll(mOpenPromotions);
            }

            if (!mFuturePromotions.isEmpty()) {
                mObjects.add(new Header(CommonUtil.getString(R.string.home_open_soon)));
                mObjects.addAll(mFuturePromotions);
            }

            if (!mTbaPromotions.isEmpty()) {
                mObjects.add(new Header(CommonUtil.getString(R.string.home_date_tba)));
                mObjects.addAll(mTbaPromotions);
            }
        }
    }

    /**
     * The promotion field records the promotion this holder was last bound to, and the image
     * callback in bindPromotion compares against it.
     */
    static class PromotionHolder extends RecyclerView.ViewHolder {
        Promotion promotion;
        ImageView image;
        TextView day;
        TextView month;
        AnimatingBadgeTextView badge;
        View restrictionLayout;
        TextView restrictionText;
        View textLayout;

        public PromotionHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
            day = itemView.findViewById(R.id.textDay);
            month = itemView.findViewById(R.id.textMonth);
            restrictionLayout = itemView.findViewById(R.id.layoutRestriction);
            restrictionText = itemView.findViewById(R.id.textRestriction);
            badge = itemView.findViewById(R.id.textBadge);
            textLayout = itemView.findViewById(R.id.layoutTexts);
        }
    }

    /**
     * Every header view gets the content description CONTENT_DESCRIPTION_HEADER, which is public
     * on the adapter.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView topArrow;
        ImageView bottomArrow;

        public HeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textHeaderTitle);
            topArrow = itemView.findViewById(R.id.imageArrowTop);
            bottomArrow = itemView.findViewById(R.id.imageArrowBottom);
            itemView.setContentDescription(CONTENT_DESCRIPTION_HEADER);
        }
    }

    /**
     * Holds only the title text. Its StickyHeader type is what marks it as a header in
     * getAdapterData's list.
     */
    static class Header implements StickyHeader {
        String title;

        public Header(String title) {
            this.title = title;
        }
    }
}
