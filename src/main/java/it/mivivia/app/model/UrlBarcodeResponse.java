package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Indirizzo della pagina prodotto sullo shop, trovato dal codice a barre
 */
public class UrlBarcodeResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
