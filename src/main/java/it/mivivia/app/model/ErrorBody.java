/*
 * Gson model of an error response body, with its items under "errors".
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of an error response: {"errors":[...]}
 */
public class ErrorBody {

    @SerializedName("errors")
    private List<ErrorResponse> errors;

    /**
     * Null when the body has no "errors" key, so callers must check before iterating.
     */
    public List<ErrorResponse> getErrors() {
        return errors;
    }
}
