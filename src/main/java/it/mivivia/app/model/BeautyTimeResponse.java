/*
 * Gson wrapper for a response whose "data" array holds BeautyTime events.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BeautyTimeResponse {

    @SerializedName("data")
    private List<BeautyTime> data;

    public List<BeautyTime> getData() {
        return data;
    }
}
