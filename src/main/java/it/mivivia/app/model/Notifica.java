/*
 * Gson model of a notification: each field reads the JSON key in its SerializedName, and the
 * getters only expose them, so nothing here sets or checks which of offer, link or plain text
 * applies.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Notification (list, beacon or push). It carries an offer's id in offer, or a link, or only
 * the text.
 */
public class Notifica {

    @SerializedName("_id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("offer")
    private String offer;

    @SerializedName("link")
    private String link;

    /**
     * An Integer rather than an int, so a missing "badge" key leaves null, while the primitive
     * fidelity reads as false.
     */
    @SerializedName("badge")
    private Integer badge;

    @SerializedName("fidelity")
    private boolean fidelity;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getOffer() {
        return offer;
    }

    public String getLink() {
        return link;
    }

    public Integer getBadge() {
        return badge;
    }

    public boolean isFidelity() {
        return fidelity;
    }
}
