package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Un elemento di "errors": titolo dell'errore in detail, messaggio in meta
 */
public class ErrorLoginResponse {

    @SerializedName("detail")
    private String detail;

    @SerializedName("meta")
    private String metaString;

    public String getDetail() {
        return detail;
    }

    public String getMetaString() {
        return metaString;
    }
}
