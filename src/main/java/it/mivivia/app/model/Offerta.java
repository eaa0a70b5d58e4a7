/*
 * Gson model of an offer, read-only through its getters, with each JSON key mapped by
 * SerializedName.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Offerta {

    @SerializedName("_id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("banner")
    private String banner;

    @SerializedName("link")
    private String link;

    /**
     * Gson turns start_date and end_date into Date objects using the pattern set in
     * MiviviaWSClient, "yyyy-MM-dd'T'HH:mm:ssZ", so the offset in the string decides the instant.
     */
    @SerializedName("start_date")
    private Date startDate;

    @SerializedName("end_date")
    private Date endDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBanner() {
        return banner;
    }

    public String getLink() {
        return link;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
