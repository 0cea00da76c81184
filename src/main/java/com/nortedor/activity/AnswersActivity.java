package com.nortedor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.nortedor.R;
import com.nortedor.adapter.AnswerPagerAdapter;
import com.nortedor.model.Copyright;
import com.nortedor.model.QuizItem;
import com.nortedor.util.Dialogs;
import com.nortedor.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the answered cards of a recap; returns the page shown last as "selected".
 */
public class AnswersActivity extends AppCompatActivity {

    /**
     * Intent extra keys; EXTRA_SELECTED is public so the caller can read the result.
     */
    private static final String EXTRA_QUIZ_ITEMS = "quizItems";
    private static final String EXTRA_POSITION = "position";
    public static final String EXTRA_SELECTED = "selected";

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades in on entry; the matching call in finish fades the exit, since it must follow
        // super.finish to apply.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        setContentView(R.layout.activity_answers);

        @SuppressWarnings("unchecked")
        ArrayList<QuizItem> items = (ArrayList<QuizItem>) getIntent().getSerializableExtra(EXTRA_QUIZ_ITEMS);

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new AnswerPagerAdapter(getSupportFragmentManager(), items));
        // Without a position the first page shows; false jumps there without a scroll animation.
        mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0), false);
    }

    @Override
    public void finish() {
        // Every way out tells the recap which card to return to.
        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED, mViewPager.getCurrentItem());
        setResult(Activity.RESULT_OK, data);
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Lists the credited photographer, company and licence; each opens its page when it has one.
     */
    public void showCopyright(Copyright copyright) {
        List<String> names = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        addCredit(names, urls, copyright.getPhotographerName(), copyright.getPhotographerUrl());
        addCredit(names, urls, copyright.getCompanyName(), copyright.getCompanyUrl());
        addCredit(names, urls, copyright.getLicenseName(), copyright.getLicenseUrl());
        // With no named credit there is no dialog at all.
        if (names.isEmpty()) return;

        Dialogs.show(Dialogs.createDefault(this)
                .setTitle(R.string.answer_copyright_title)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // The tapped index picks from urls because addCredit always adds to both lists
                    // together. Example: no photographer, company "A", licence "B" gives names [A,
                    // B] and urls [companyUrl, licenseUrl], so tapping 1 opens licenseUrl.
                    Intent intent = IntentUtil.getBrowserIntent(urls.get(which));
                    if (intent != null) {
                        startActivity(intent);
                    }
                })
                .setPositiveButton(R.string.close, null));
    }

    /**
     * The URL is added even when empty, so the two lists stay index-aligned.
     */
    private void addCredit(List<String> names, List<String> urls, String name, String url) {
        if (!TextUtils.isEmpty(name)) {
            names.add(name);
            urls.add(url);
        }
    }

    public static Intent getIntent(Context context, ArrayList<QuizItem> quizItems, int position) {
        Intent intent = new Intent(context, AnswersActivity.class);
        intent.putExtra(EXTRA_QUIZ_ITEMS, quizItems);
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }
}
