package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Risposta di app/reminder: il messaggio (HTML) sta in meta
 */
public class MetaRecuperoPasswordResponse {

    @SerializedName("meta")
    private String message;

    public String getMessage() {
        return message;
    }
}
