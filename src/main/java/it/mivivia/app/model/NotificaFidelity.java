/*
 * Read-only notice with a title, a description and an accept flag. Because accept is a Boolean
 * object, a missing "accept" key leaves it null rather than false, and unboxing it directly would
 * throw.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class NotificaFidelity {

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "description")
    private String description;

    @SerializedName(value = "accept")
    private Boolean accept;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getAccept() {
        return accept;
    }
}
