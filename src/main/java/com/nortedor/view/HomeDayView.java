/*
 * Renders one weekday tile for a home screen, inflating its layout into itself and styling it by
 * where the given Calendar day number falls against the device's current day of week. The
 * constructor runs init once, which picks background and text colours, fills the day name and sets
 * the default text and alignment of the score line. setScore may then be called to replace the
 * score text. Comparisons use Calendar's day numbers as they are, SUNDAY being 1 and SATURDAY 7,
 * so "after today" means a higher number in the same Sunday-first week.
 */
package com.nortedor.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortedor.R;

import java.util.Calendar;

public class HomeDayView extends RelativeLayout {
    /**
     * Calendar day-of-week constant given to the constructor, from Calendar.SUNDAY to
     * Calendar.SATURDAY.
     */
    private int mDay;
    private TextView mDayView;
    private TextView mAnswerView;
    private TextView mScoreView;
    /**
     * Set only in init, when mDay equals today's day of week; getTextColor and setScore rely on it
     * later.
     */
    private boolean mToday;

    public HomeDayView(Context context, int day) {
        super(context);

        mDay = day;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.home_day, this, true);

        mDayView = findViewById(R.id.textDay);
        mScoreView = findViewById(R.id.textScore);
        mAnswerView = findViewById(R.id.textAnswers);

        // Three cases: today gets the menu colour, later days the unavailable colour and earlier
        // days white. The first two take white text and the last black. E.g. on a Tuesday (3),
        // Monday (2) is white with black text and Friday (6) uses the unavailable colour.
        if (mDay == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            mToday = true;

            setBackgroundResource(R.color.menu);
            setTheme(false);
        } else if (isAfterToday()) {
            setBackgroundResource(R.color.day_not_available);
            setTheme(false);
        } else {
            setBackgroundResource(R.color.white);
            setTheme(true);
        }

        setDayName();
        setScoreView();
    }

    private void setTheme(boolean light) {
        if (light) {
            mDayView.setTextColor(Color.BLACK);
            mAnswerView.setTextColor(Color.BLACK);
        } else {
            mDayView.setTextColor(Color.WHITE);
            mAnswerView.setTextColor(Color.WHITE);
        }
    }

    private void setDayName() {
        int text = 0;
        switch (mDay) {
            case Calendar.SUNDAY:
                text = R.string.home_sun;
                break;
            case Calendar.MONDAY:
                text = R.string.home_mon;
                break;
            case Calendar.TUESDAY:
                text = R.string.home_tue;
                break;
            case Calendar.WEDNESDAY:
                text = R.string.home_wed;
                break;
            case Calendar.THURSDAY:
                text = R.string.home_thu;
                break;
            case Calendar.FRIDAY:
                text = R.string.home_fri;
                break;
            case Calendar.SATURDAY:
                text = R.string.home_sat;
                break;
        }

        mDayView.setText(text);
    }

    private void setScoreView() {
        if (mToday) {
            mScoreView.setText(R.string.home_play_now);
            alignCenter();
        } else {
            alignEnd();
        }

        // The score text follows the same split as setTheme, white for today and later days and
        // black for earlier ones; it is set here because setTheme leaves mScoreView alone.
        mScoreView.setTextColor(getTextColor());
    }

    private int getTextColor() {
        return mToday || isAfterToday() ? Color.WHITE : Color.BLACK;
    }

    private void alignEnd() {
        mScoreView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    private void alignCenter() {
        mScoreView.setGravity(Gravity.CENTER);
    }

    private boolean isAfterToday() {
        return mDay > Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public void setScore(int score) {
        // A positive score shows the points and the answers line, right-aligned. Otherwise the
        // answers line is hidden; a later day gets empty text, an earlier day a centred dash, and
        // today keeps the play-now text set in init.
        if (score > 0) {
            mScoreView.setText(getContext().getString(R.string.home_points, score));
            mAnswerView.setVisibility(VISIBLE);
            alignEnd();
        } else {
            mAnswerView.setVisibility(GONE);

            if (isAfterToday()) {
                mScoreView.setText("");
            } else {
                if (!mToday) {
                    mScoreView.setText("-");
                    alignCenter();
                }
            }
        }
    }

}
