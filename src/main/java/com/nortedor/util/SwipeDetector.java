/*
 * Classifies a fling, given its down event, up event and horizontal velocity, as LEFT, RIGHT or
 * NONE, using thresholds converted from dp with CommonUtil.dpToPx when the detector is created.
 */
package com.nortedor.util;

import android.view.MotionEvent;

public class SwipeDetector
{
    private float mSwipeMinDistance = CommonUtil.dpToPx(100.0F);
    private float mSwipeMaxOffPath = CommonUtil.dpToPx(200.0F);
    private float mFlingVelocityThreshold = CommonUtil.dpToPx(300.0F);

    public Direction getDirection(MotionEvent e1, MotionEvent e2, float velocityX)
    {
        if (!checkFling(e1, e2, velocityX))
        {
            return Direction.NONE;
        }

        if (e1.getX() > e2.getX())
        {
            return Direction.LEFT;
        }
        else if (e1.getX() < e2.getX())
        {
            return Direction.RIGHT;
        }
        return Direction.NONE;
    }

    private boolean checkFling(MotionEvent e1, MotionEvent e2, float velocityX)
    {
        // A vertical drift larger than the off-path limit rejects the gesture, whatever its
        // horizontal distance.
        if (Math.abs(e1.getY() - e2.getY()) > mSwipeMaxOffPath)
        {
            return false;
        }

        // Left:  (+, -)
        // Right: (-, +)
        float difference = e1.getX() - e2.getX();

        boolean velocityMet = Math.abs(velocityX) > mFlingVelocityThreshold;
        boolean distanceMet = Math.abs(difference) > mSwipeMinDistance;

        // Both limits are strict. Example: moving from x=500 to x=200 gives a difference of 300,
        // which is positive, so LEFT, provided 300 exceeds the distance limit and the absolute
        // velocity exceeds its threshold.
        return distanceMet && velocityMet;
    }

    public enum Direction
    {
        NONE,
        LEFT,
        RIGHT
    }
}
