/*
 * Adds a Glide request option that rounds image corners. It converts a radius given in dp to
 * pixels from the screen's horizontal dpi, then applies a RoundedCorners transform.
 */
package it.mivivia.app.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.bumptech.glide.annotation.GlideExtension;
import com.bumptech.glide.annotation.GlideOption;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Metodo di supporto "corner" per Glide.
 */

@GlideExtension
public class MyGlideExtension {
    private MyGlideExtension(){}

    @NonNull
    @GlideOption
    public static RequestOptions roundedCorners(RequestOptions options, @NonNull Context context, int dp) {
        // densityDp = dpi / 160 (scale factor)
        float densityDp = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        // Rounds to the nearest pixel. For example, 8 dp at 320 xdpi gives a scale of 2.0 and a 16
        // px radius.
        int px = Math.round(dp * densityDp);

        return options
                .transforms(new RoundedCorners(px));
    }
}
