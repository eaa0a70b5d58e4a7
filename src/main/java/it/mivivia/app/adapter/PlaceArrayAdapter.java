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
 * Suggerimenti di luoghi per l'AutoCompleteTextView dello store locator, limitati ai bounds dati.
 * Ogni suggerimento porta anche le coordinate del luogo, chieste a parte.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> {

    private static final String TAG = "PlaceArrayAdapter";
    private final PlacesClient placesClient;
    private final RectangularBounds bounds;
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
                if (constraint != null) {
                    // Gira su un thread del filtro: le chiamate possono attendere
                    ArrayList<PlaceAutocomplete> list = getPredictions(constraint);
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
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
            FindAutocompletePredictionsResponse response = attendi(placesClient.findAutocompletePredictions(request));
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // I suggerimenti non hanno coordinate: le chiedo per ogni luogo
                FetchPlaceRequest placeRequest = FetchPlaceRequest.newInstance(prediction.getPlaceId(), Arrays.asList(Place.Field.LAT_LNG));
                Place place = attendi(placesClient.fetchPlace(placeRequest)).getPlace();
                list.add(new PlaceAutocomplete(prediction.getFullText(null), place.getLatLng()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Errore nella ricerca dei luoghi", e);
        }
        return list;
    }

    /**
     * Risultato di una chiamata Places: attende solo se non e' ancora arrivato (Tasks.await non si
     * puo' usare sul thread principale, dove alcuni filtri girano).
     */
    private static <T> T attendi(Task<T> task) throws Exception {
        return task.isComplete() ? task.getResult() : Tasks.await(task);
    }

    public static class PlaceAutocomplete {
        public CharSequence name;
        public LatLng latLng;

        PlaceAutocomplete(CharSequence name, LatLng latLng) {
            this.name = name;
            this.latLng = latLng;
        }

        // Testo della riga e del campo dopo la scelta
        @Override
        public String toString() {
            return name.toString();
        }
    }
}
