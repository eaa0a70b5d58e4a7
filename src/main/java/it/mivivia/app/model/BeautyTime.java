package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Beauty time event of a store, from the day startsAt to the day endsAt
 */
public class BeautyTime implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("starts_at")
    private BirthDate startsAt;

    @SerializedName("ends_at")
    private BirthDate endsAt;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public BirthDate getStartsAt() {
        return startsAt;
    }

    public BirthDate getEndsAt() {
        return endsAt;
    }
}
