/*
 * Gson model of a response whose single integer "badge" is null when absent.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class BadgeResponse {

    @SerializedName("badge")
    private Integer badge;

    public Integer getBadge() {
        return badge;
    }
}
