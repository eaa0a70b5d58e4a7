package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Date as the server sends it: valueD "yyyy-MM-dd", longD written out (e.g. "12 marzo 1985")
 */
public class BirthDate implements Serializable {

    @SerializedName("value_d")
    private String valueD;

    @SerializedName("long_d")
    private String longD;

    public String getValueD() {
        return valueD;
    }

    public String getLongD() {
        return longD;
    }
}
