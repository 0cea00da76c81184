/*
 * Supplies a fixed tutorial card for the home featured area through the Featured interface.
 * newRandom picks one of three bundled drawables at random and reads both titles from string
 * resources. The Featured members that describe real content return null, empty arrays or false,
 * while the card reports itself as live and not beta-only.
 */
package com.nortedor.model;

import android.net.Uri;

import com.nortedor.BlinkApplication;
import com.nortedor.R;
import com.nortedor.api.ImageManager;
import com.nortedor.util.CommonUtil;

import java.util.Random;

public class TutorialAd implements Featured {
    private static final int[] IMAGE_IDS = new int[] {
            R.drawable.team_up_1,
            R.drawable.team_up_2,
            R.drawable.team_up_3};

    private Uri mImage;
    private String mLeftTitle;
    private String mRightTitle;

    public static TutorialAd newRandom() {
        TutorialAd ad = new TutorialAd();
        // nextInt(IMAGE_IDS.length) gives an index from 0 to 2, so each drawable is equally
        // likely.
        ad.mImage = ImageManager.getDrawableUri(BlinkApplication.get(), IMAGE_IDS[new Random().nextInt(IMAGE_IDS.length)]);
        ad.mLeftTitle = CommonUtil.getString(R.string.home_featured_team_up_left_title);
        ad.mRightTitle = CommonUtil.getString(R.string.home_featured_team_up_right_title);
        return ad;
    }

    /**
     * A tutorial ad has no Parse record, genres, image name or video, so these return null or
     * empty values.
     */
    @Override
    public String getParseId() {
        return null;
    }

    @Override
    public String[] getGenres() {
        return new String[0];
    }

    @Override
    public String[] getGenreIds() {
        return new String[0];
    }

    @Override
    public String getGenreId(String genre) {
        return null;
    }

    @Override
    public String getImageName() {
        return null;
    }

    public Uri getImage() {
        return mImage;
    }

    @Override
    public boolean hasVideo() {
        return false;
    }

    @Override
    public String getVideoName() {
        return null;
    }

    public String getLeftTitle() {
        return mLeftTitle;
    }

    public String getRightTitle() {
        return mRightTitle;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public boolean isBetaOnly() {
        return false;
    }
}
