package it.mivivia.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;

/**
 * Classe di utility per le animazioni
 */

public final class AnimUtils extends AsyncTask<Void, Void, Void> {

    /**
     * Bounce something on the screen
     *
     * @param animation
     * @param object
     */
    public static void bounceView(final Animation animation, final View object, final Context context) {
        /* It causes the objects to bob back and forth like we see quite often
        * when we are waiting for something.
        */
        object.startAnimation(animation);
        final BounceInterpolator bounceInterpolator = new BounceInterpolator(0.15, 20);
        animation.setInterpolator(bounceInterpolator);
        object.startAnimation(animation);
    }

    /**
     * Bounce something on the screen
     *
     * @param animation
     * @param object
     */
    public static void bounceViewLite(final Animation animation, final View object, final Context context) {
        /* It causes the objects to bob back and forth like we see quite often
        * when we are waiting for something.
        */
        object.startAnimation(animation);
        final BounceInterpolator bounceInterpolator = new BounceInterpolator(0.2, 0);
        animation.setInterpolator(bounceInterpolator);
        object.startAnimation(animation);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
