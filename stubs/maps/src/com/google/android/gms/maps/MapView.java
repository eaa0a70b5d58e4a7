package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapView (no map renderer here): a plain view holding one GoogleMap,
 * which getMapAsync hands to its callback on the main thread.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Nothing to restore: the map keeps no saved state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Nothing is drawn, so there is nothing to resume.
     */
    public void onResume() {
    }

    /**
     * Nothing is drawn, so there is nothing to pause, release or trim.
     */
    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
