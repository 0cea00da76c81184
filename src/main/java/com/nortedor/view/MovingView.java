/*
 * Holds a view's start and end placement for a two-way move built with ViewPropertyObjectAnimator.
 * The factory methods take the view's current x and y as the end and the given values as the
 * start, so they belong after the view sits at its final place. withScale and withDelay return the
 * same object for chaining. animateStart moves to the start at the chosen scale and animateEnd
 * back to the end at scale 1, both with the same start delay.
 */
package com.nortedor.view;

import android.view.View;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;

    public class MovingView {
        public View view;
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public int delay;
        public float scaleX = 1f;
        public float scaleY = 1f;

        public static MovingView create(View view, float startX, float startY) {
            MovingView moving = new MovingView();
            moving.view = view;
            moving.startX = startX;
            moving.endX = view.getX();
            moving.startY = startY;
            moving.endY = view.getY();
            return moving;
        }

        /**
         * createForX keeps y fixed and createForY keeps x fixed, by copying the current value into
         * both start and end.
         */
        public static MovingView createForX(View view, float startX) {
            MovingView moving = new MovingView();
            moving.view = view;
            moving.startX = startX;
            moving.endX = view.getX();
            moving.startY = view.getY();
            moving.endY = view.getY();
            return moving;
        }

        public static MovingView createForY(View view, float startY) {
            MovingView moving = new MovingView();
            moving.view = view;
            moving.startX = view.getX();
            moving.endX = view.getX();
            moving.startY = startY;
            moving.endY = view.getY();
            return moving;
        }

        public MovingView withScale(float x, float y) {
            scaleX = x;
            scaleY = y;
            return this;
        }

        public MovingView withDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public ViewPropertyObjectAnimator animateStart() {
            // Each call builds a new animator from the stored values; nothing here starts it, so
            // the caller must.
            return ViewPropertyObjectAnimator.animate(view)
                    .x(startX)
                    .y(startY)
                    .scaleX(scaleX)
                    .scaleY(scaleY)
                    .setStartDelay(delay);
        }

        public ViewPropertyObjectAnimator animateEnd() {
            return ViewPropertyObjectAnimator.animate(view)
                    .x(endX)
                    .y(endY)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(delay);
        }
    }
