package com.nortedor.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nortedor.R;
import com.nortedor.activity.AnswersActivity;
import com.nortedor.model.QuizItem;
import com.nortedor.util.Analytics;
import com.nortedor.util.IntentUtil;
import com.nortedor.view.Animations;
import com.nortedor.util.imageloader.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;

public class AnswerFragment extends BaseReceiverFragment {

    private static final String ARG_QUIZ_ITEM = "quiz_item";

    private QuizItem mQuizItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuizItem = (QuizItem) getArguments().getSerializable(ARG_QUIZ_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer, container, false);

        initBackground(view);
        initReadMore(view);
        initText(view);

        return view;
    }

    private void initBackground(View view) {
        BigImageView bigImageView = view.findViewById(R.id.imageView);
        bigImageView.setImageViewFactory(GlideImageLoader.FIXED_IMAGE_FACTORY);

        bigImageView.showImage(Uri.parse(mQuizItem.getImage()));
    }

    private void initReadMore(View view) {
        Button readMoreButton = view.findViewById(R.id.buttonReadMore);

        // With no band name the button keeps the label given in the layout.
        if (!TextUtils.isEmpty(mQuizItem.getBandName())) {
            readMoreButton.setText(getString(R.string.answer_more_about, mQuizItem.getBandName()));
        }

        // A tap opens the item's more-info URL and then records the recapShowMore analytics event.
        Animations.setDecreasingAnimatedClickListener(readMoreButton, () -> {
            startActivity(IntentUtil.getBrowserIntent(mQuizItem.getMoreUrl()));
            Analytics.logEvent("recapShowMore");
        });
    }

    private void initText(View view){
        TextView copyrightTextView = view.findViewById(R.id.textCopyright);
        if(mQuizItem.getCopyright() == null){
            copyrightTextView.setVisibility(View.GONE);
            return;
        }

        copyrightTextView.setVisibility(View.VISIBLE);

        // The credit is the photographer name, then the license name on a new line when both
        // exist; with neither, the view stays visible but empty.
        String copyrightText = "";
        String licenseText;
        
        if(!TextUtils.isEmpty(mQuizItem.getCopyright().getPhotographerName())){
            copyrightText = mQuizItem.getCopyright().getPhotographerName();
        }

        if(!TextUtils.isEmpty(mQuizItem.getCopyright().getLicenseName())){
            licenseText = mQuizItem.getCopyright().getLicenseName();
            copyrightText += !TextUtils.isEmpty(copyrightText) ? "\n" + licenseText : licenseText;
        }
        
        copyrightTextView.setText(copyrightText);
        if(mQuizItem.getCopyright() != null){

            copyrightTextView.setOnClickListener(clicked -> {
                ((AnswersActivity)getActivity()).showCopyright(mQuizItem.getCopyright());
            });
        }
    }

    public static AnswerFragment newInstance(QuizItem quizItem) {
        Bundle arguments = new Bundle();

        arguments.putSerializable(ARG_QUIZ_ITEM, quizItem);

        AnswerFragment answerFragment = new AnswerFragment();
        answerFragment.setArguments(arguments);

        return answerFragment;
    }
}
