/*
 * A grid of genre toggles backed by the current Parse user's "newEventGenres" list. Each genre
 * from PromotionManager becomes a GenreLayout, shown as on if its lowercase name is in the list.
 * Each toggle change updates the list and saves the user in the background.
 */
package com.nortedor.view;

import android.content.Context;
import android.util.AttributeSet;

import com.nortedor.api.PromotionManager;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class GenreSelectorView extends StringSelectorGridView<String> implements GenreLayout.StateChangedListener {

    protected List<String> mSelectedGenres;

    public GenreSelectorView(Context context) {
        this(context, null);
    }

    public GenreSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenreSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected List<String> getItems() {
        return PromotionManager.getAllAvailableGenres();
    }

    @Override protected void addView(String item) {
        addView(new GenreLayout(getContext(), item, mSelectedGenres.contains(item.toLowerCase()), this));
    }

    /**
     * The list must be in place before any toggle is built, since addView reads it. A missing list
     * starts out empty.
     */
    @Override protected void init() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        mSelectedGenres = currentUser.getList("newEventGenres");
        if (mSelectedGenres == null)
            mSelectedGenres = new ArrayList<>();

        super.init();
    }

    @Override public void onStateChanged(String genre, boolean on) {
        String lower = genre.toLowerCase();
        // Adding skips a name that is already present, and removing takes out one matching entry,
        // so the list keeps each lowercase genre at most once.
        if (on && !mSelectedGenres.contains(lower))
            mSelectedGenres.add(lower);
        else if (!on)
            mSelectedGenres.remove(lower);

        updateUser();
    }

    private void updateUser() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.put("newEventGenres", mSelectedGenres);
        currentUser.saveInBackground();
    }
}
