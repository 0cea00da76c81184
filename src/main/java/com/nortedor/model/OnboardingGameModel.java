/*
 * Fills the inherited mQuizItems with a fixed 20-question onboarding quiz, taking each answer flag
 * from a built-in table and each text and image from Android resources looked up by name.
 */
package com.nortedor.model;

import android.content.Context;
import android.content.res.Resources;

import com.nortedor.util.CommonUtil;

public class OnboardingGameModel extends GameModel {
	
	public OnboardingGameModel(Context context) {
		super();
		
		// One flag per question; the table length must match the 20 loop passes.
		boolean[] isCorrectAnswers = {
				true, false, false, false, true,
				true, true, false, true, false,
				false, true, false, true, true, 
				false, true, false, true, false };
		
		String packageName = context.getPackageName();
		Resources r = context.getResources();
		
		// Items are appended in order, so item i takes flag i.
		for (int i=0; i<20; i++) {
			
			QuizItem quizItem = new QuizItem();
			
			quizItem.setCorrect(isCorrectAnswers[i]);
			// texts are numbered from 1, drawables from 0
			quizItem.setText(context.getString(CommonUtil.getStringRes(r, "onboarding_" + (i+1), packageName)));
			quizItem.setImage(CommonUtil.getResourcePath(context, CommonUtil.getDrawableRes(r, "onboarding_" + i, packageName)));

			mQuizItems.add(quizItem);
		}
	}
	
	
}
