/*
 * Fills the inherited quiz item list with five fixed tutorial cards built from resources named
 * tutorial_1 to tutorial_5, and moves forward only on a right answer.
 */
package com.nortedor.model;

import android.content.Context;
import android.content.res.Resources;

import com.nortedor.util.CommonUtil;

public class TutorialGameModel extends GameModel {

    public TutorialGameModel(Context context) {
        // Expected answers by card: cards 1 and 3 are correct, the rest are not.
        boolean[] answer = {true, false, true, false, false};
        String packageName = context.getPackageName();
        Resources res = context.getResources();
        for (int i = 0; i < 5; i++) {
            QuizItem quizItem = new QuizItem();
            quizItem.setCorrect(answer[i]);
            quizItem.setText(context.getString(CommonUtil.getStringRes(res, "tutorial_" + (i + 1), packageName)));
            quizItem.setImage(CommonUtil.getResourcePath(context, CommonUtil.getDrawableRes(res, "tutorial_" + (i + 1), packageName)));
            quizItem.setTutorial(true);
            mQuizItems.add(quizItem);
        }
    }

    @Override
    public void answer(boolean answer) {
        // A wrong answer leaves mPosition unchanged, so the player repeats the same card until it
        // is answered correctly.
        if (getCurrentQuizItem().isCorrect() == answer) {
            mPosition++;
        }
    }
}
