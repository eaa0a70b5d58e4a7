/*
 * Turns animation progress into a damped oscillation that overshoots and settles at 1.
 */
package it.mivivia.app.util;

import android.view.animation.Interpolator;

public class BounceInterpolator implements android.view.animation.Interpolator {
    /**
     * Damped oscillation: 1 - e^(-t / amplitude) * cos(frequency * t)
     **/
    double mAmplitude = 1;
    double mFrequency = 10;

    public BounceInterpolator(double amplitude, double frequency) {
        this.mAmplitude = amplitude;
        this.mFrequency = frequency;
    }

    public float getInterpolation(float time) {
        // Starts at 0 because e^0·cos 0 is 1, and the fading exponential then leaves 1.
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
