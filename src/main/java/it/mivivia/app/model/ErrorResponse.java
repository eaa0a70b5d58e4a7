package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One item of "errors", read only for the message in meta
 */
public class ErrorResponse {

    @SerializedName("meta")
    private String metaString;

    public String getMetaString() {
        return metaString;
    }
}
