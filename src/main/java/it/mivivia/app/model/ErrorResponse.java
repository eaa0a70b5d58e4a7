package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Un elemento di "errors", letto per il solo messaggio in meta
 */
public class ErrorResponse {

    @SerializedName("meta")
    private String metaString;

    public String getMetaString() {
        return metaString;
    }
}
