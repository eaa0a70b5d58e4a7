package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One item of "errors": the error title in detail, the message in meta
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
