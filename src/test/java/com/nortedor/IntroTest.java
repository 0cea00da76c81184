/*
 * Drives the splash intro with synthetic touch events. The test waits for the logo to hide, lets
 * the slides advance by themselves, then swipes back and forth and taps. The page shown is read
 * from the first text line's words and the second line's alpha. Only a tap on the last page, after
 * autoplay has ended, opens the tutorial.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nortedor.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the intro slides on the splash play through three pages, then swipes move between them and a tap on the last opens the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void slidesThenTapOpensTutorial() {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppRun.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        View logo = splash.findViewById(R.id.layoutLogo);
        View gestures = splash.findViewById(R.id.viewGesture);
        View lines1 = splash.findViewById(R.id.textLines1);
        View lines2 = splash.findViewById(R.id.textLines2);
        assertTrue(AppRun.pumpUntil(20000, () -> logo.getVisibility() == View.GONE));
        AppRun.pump(1000);
        assertTrue(AppRun.texts(lines1).contains("Music trivia"));

        // A tap on the first page, while the slides still play by themselves, opens nothing.
        tap(gestures);
        // Five seconds after the tap nothing has started and the second line is still opaque. Five
        // seconds more reach the last page, which reads "Ready?" and has the second line at alpha
        // 0.
        AppRun.pump(5000);
        assertNull(AppRun.nextStarted(splash));
        assertEquals(1f, lines2.getAlpha(), 0.01f);
        AppRun.pump(5000);
        assertTrue(AppRun.texts(lines1).contains("Ready?"));
        assertEquals(0f, lines2.getAlpha(), 0.01f);

        // A positive dx moves the finger rightward, which goes back a page: the second line
        // returns to alpha 1, and a tap there opens nothing.
        swipe(gestures, 400);
        AppRun.pump(1000);
        assertEquals(1f, lines2.getAlpha(), 0.01f);
        tap(gestures);
        AppRun.pump(500);
        assertNull(AppRun.nextStarted(splash));

        // Swiping leftward by the same amount returns to the last page, where a tap starts
        // WelcomeActivity with the onboarding flag and finishes the splash.
        swipe(gestures, -400);
        AppRun.pump(1000);
        assertEquals(0f, lines2.getAlpha(), 0.01f);
        tap(gestures);
        AppRun.pump(500);
        Intent next = AppRun.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("onboarding", false));
        assertTrue(splash.isFinishing());
    }

    static void tap(View view) {
        // Down and up share one down time so they form a single gesture. They are 40 ms apart at x
        // = 320, halfway down the view.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, 320);
        touch(view, MotionEvent.ACTION_UP, t, t + 40, 320);
    }

    /** A fast horizontal fling of dx pixels across the middle of the view. */
    static void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Centres the stroke on the view. For a width of 1080 and dx = 400, the finger starts at
        // 540 - 200 = 340, moves through 440, 540 and 640, and lifts at 740, with 10 ms between
        // events, so it is a 40 ms fling.
        float x = view.getWidth() / 2f - dx / 2;
        touch(view, MotionEvent.ACTION_DOWN, t, t, x);
        for (int i = 1; i <= 4; i++) {
            touch(view, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, t, t + 10 * i, x + dx * i / 4);
        }
    }

    private static void touch(View view, int action, long down, long time, float x) {
        // Meta state is 0. The event is recycled after dispatch to return it to MotionEvent's
        // pool.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
