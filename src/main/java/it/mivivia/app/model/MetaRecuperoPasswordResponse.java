package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response of app/reminder: the message (HTML) is in meta
 */
public class MetaRecuperoPasswordResponse {

    @SerializedName("meta")
    private String message;

    public String getMessage() {
        return message;
    }
}
