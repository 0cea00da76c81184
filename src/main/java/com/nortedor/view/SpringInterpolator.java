package com.nortedor.view;

import android.view.animation.Interpolator;

/**
 * Spring-like curve: starts at 0 and oscillates around 1 with decaying amplitude.
 */
public class SpringInterpolator implements Interpolator {
    private float damping;
    private float velocity;

    public SpringInterpolator(float damping, float velocity) {
        this.damping = damping;
        this.velocity = velocity;
    }

    //damped cosine oscillation
    private float normalizeValue(float value, float damping, float velocity){
        // e^(-10*damping*t) * cos(10*velocity*t); at t=0 this is 1, so the interpolation starts at
        // 0.
        return (float) (  Math.pow(StrictMath.E, -damping * value  * 10) * Math.cos(velocity * value *10) );
    }

    @Override
    public float getInterpolation(float input) {
        return getSpringValues(input, 0.0f, 1.0f);
    }

//max in this case is always 1
    private float getSpringValues(float input, float start, float max){
        // Result is 1 minus the damped cosine, so it overshoots 1 whenever the cosine is negative.
        float inputVel = normalizeValue(input, this.damping, this.velocity);
        //returns the animation start to a bouncy/springy value state
        return  max -  (max - start) * inputVel;
    }

}
