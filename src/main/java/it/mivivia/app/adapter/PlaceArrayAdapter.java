/*
 * Feeds an autocomplete field with place suggestions. The Filter from getFilter runs
 * getPredictions on its worker thread. That method asks Places for predictions inside bounds, then
 * fetches the coordinates of each one. publishResults swaps resultList for the new list. getCount
 * and getItem read resultList directly, so what the view sees changes only when a non-empty result
 * is published. A Places failure is logged and yields only the suggestions gathered before it.
 */
package it.mivivia.app.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Place suggestions for the store locator's AutoCompleteTextView, limited to the given bounds.
 * Each suggestion also carries the place's coordinates, fetched separately.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> {

    private static final String TAG = "PlaceArrayAdapter";
    private final PlacesClient placesClient;
    private final RectangularBounds bounds;
    /**
     * Replaced whole by publishResults, never edited in place. It starts empty, so getCount is 0
     * before the first search.
     */
    private ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    public PlaceArrayAdapter(Context context, int resource, RectangularBounds bounds) {
        super(context, resource);
        this.placesClient = Places.createClient(context);
        this.bounds = bounds;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint skips the search and leaves count at 0, which makes
                // publishResults invalidate the view instead of replacing the list.
                if (constraint != null) {
                    // Runs on a filter thread, so the calls may wait.
                    ArrayList<PlaceAutocomplete> list = getPredictions(constraint);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the previous resultList is kept and the view is only told the
                // data is invalid. The unchecked cast holds because performFiltering only ever
                // stores an ArrayList of PlaceAutocomplete.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        ArrayList<PlaceAutocomplete> list = new ArrayList<>();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(bounds)
                .setQuery(constraint.toString())
                .build();
        try {
            // Every call waits through attendi, one after another. Five predictions therefore cost
            // six Places requests: one search plus five fetchPlace calls.
            FindAutocompletePredictionsResponse response = attendi(placesClient.findAutocompletePredictions(request));
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // Suggestions have no coordinates, so they are fetched for each place.
                FetchPlaceRequest placeRequest = FetchPlaceRequest.newInstance(prediction.getPlaceId(), Arrays.asList(Place.Field.LAT_LNG));
                Place place = attendi(placesClient.fetchPlace(placeRequest)).getPlace();
                list.add(new PlaceAutocomplete(prediction.getFullText(null), place.getLatLng()));
            }
        } catch (Exception e) {
            // Because the whole loop is inside the try, a failure partway returns the places
            // already added. For example, three of five are returned if the fourth fetch fails.
            Log.e(TAG, "Errore nella ricerca dei luoghi", e);
        }
        return list;
    }

    /**
     * Result of a Places call. It waits only if the result has not arrived yet (Tasks.await cannot
     * be used on the main thread, where some filters run).
     */
    private static <T> T attendi(Task<T> task) throws Exception {
        // A finished task's result is read at once without blocking. Otherwise Tasks.await blocks
        // the calling thread until the task completes, or throws if the task fails.
        return task.isComplete() ? task.getResult() : Tasks.await(task);
    }

    /**
     * Row item: the display text paired with the place's coordinates, so whoever gets the chosen
     * item needs no further lookup.
     */
    public static class PlaceAutocomplete {
        public CharSequence name;
        public LatLng latLng;

        PlaceAutocomplete(CharSequence name, LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }

        // Text of the row, and of the field once the place is chosen.
        @Override
        public String toString() {
            // name is the full prediction text obtained with getFullText(null), so it carries no
            // highlight styling.
            return name.toString();
        }
    }
}
