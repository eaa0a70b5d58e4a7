package com.google.android.libraries.places.api.model;

/**
 * Stand-in for the Places SDK's AutocompleteSessionToken: groups the requests of one search.
 */
public class AutocompleteSessionToken {

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
