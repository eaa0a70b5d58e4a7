package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Address of the product page on the shop, found from the barcode
 */
public class UrlBarcodeResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
