package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Places SDK's PlacesClient (the Places server can't be had). It answers from
 * PLACES, a small list of Italian places: a prediction for each place whose full text contains
 * the query (ignoring case) and which lies inside the request's bounds. The tasks it
 * returns are already complete.
 */
public class PlacesClient {

    /**
     * Place id, full text, latitude, longitude.
     */
    private static final Object[][] PLACES = {
            {"it-milano", "Milano, MI, Italia", 45.4642, 9.1900},
            {"it-monza", "Monza, MB, Italia", 45.5845, 9.2744},
            {"it-bergamo", "Bergamo, BG, Italia", 45.6983, 9.6773},
            {"it-brescia", "Brescia, BS, Italia", 45.5416, 10.2118},
            {"it-torino", "Torino, TO, Italia", 45.0703, 7.6869},
            {"it-genova", "Genova, GE, Italia", 44.4056, 8.9463},
            {"it-verona", "Verona, VR, Italia", 45.4384, 10.9916},
            {"it-venezia", "Venezia, VE, Italia", 45.4408, 12.3155},
            {"it-bologna", "Bologna, BO, Italia", 44.4949, 11.3426},
            {"it-firenze", "Firenze, FI, Italia", 43.7696, 11.2558},
            {"it-roma", "Roma, RM, Italia", 41.9028, 12.4964},
            {"it-napoli", "Napoli, NA, Italia", 40.8518, 14.2681},
            {"it-bari", "Bari, BA, Italia", 41.1171, 16.8719},
            {"it-palermo", "Palermo, PA, Italia", 38.1157, 13.3615},
            {"it-cagliari", "Cagliari, CA, Italia", 39.2238, 9.1217}
    };

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String query = request.getQuery().toLowerCase(Locale.ROOT);
        // A request with no location restriction makes inside throw NullPointerException here,
        // while the Places SDK treats the restriction as optional.
        RectangularBounds bounds = (RectangularBounds) request.getLocationRestriction();
        for (Object[] place : PLACES) {
            String fullText = (String) place[1];
            if (fullText.toLowerCase(Locale.ROOT).contains(query) && inside(bounds, (Double) place[2], (Double) place[3])) {
                predictions.add(new AutocompletePrediction((String) place[0], fullText));
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Object[] place : PLACES) {
            if (place[0].equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(new Place(new LatLng((Double) place[2], (Double) place[3]))));
            }
        }
        // An unknown id fails the task with IllegalArgumentException, where the Places SDK fails
        // it with an ApiException.
        return Tasks.forException(new IllegalArgumentException("Unknown place id: " + request.getPlaceId()));
    }

    private static boolean inside(RectangularBounds bounds, double latitude, double longitude) {
        return latitude >= bounds.getSouthwest().latitude && latitude <= bounds.getNortheast().latitude
                && longitude >= bounds.getSouthwest().longitude && longitude <= bounds.getNortheast().longitude;
    }
}
