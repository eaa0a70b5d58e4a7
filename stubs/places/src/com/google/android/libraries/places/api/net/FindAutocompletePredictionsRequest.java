package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.LocationRestriction;

/**
 * Stand-in for the Places SDK's FindAutocompletePredictionsRequest: the typed text and the area
 * the predictions must lie in.
 */
public class FindAutocompletePredictionsRequest {

    private final String query;
    private final LocationRestriction locationRestriction;

    private FindAutocompletePredictionsRequest(String query, LocationRestriction locationRestriction) {
        this.query = query;
        this.locationRestriction = locationRestriction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public LocationRestriction getLocationRestriction() {
        return locationRestriction;
    }

    /**
     * Keeps only the query and the location restriction; the Places SDK's builder also takes a
     * session token, countries and a type filter.
     */
    public static class Builder {

        private String query;
        private LocationRestriction locationRestriction;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationRestriction(LocationRestriction locationRestriction) {
            this.locationRestriction = locationRestriction;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(query, locationRestriction);
        }
    }
}
