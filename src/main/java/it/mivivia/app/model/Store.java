/*
 * Gson model of one store in StoreResponse's data list, with nested objects for position, hours,
 * beauty times, gallery and special openings. It is Serializable so the whole tree can travel in a
 * Bundle; OpeningHours and Week implement Serializable too.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Store. Serializable because it goes in Bundles (DettaglioStoreFragment), with all its fields.
 */
public class Store implements Serializable {

    /**
     * A boxed Long, so a store without "id" keeps null, and unboxing it would throw
     * NullPointerException.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("name")
    private String name;

    @SerializedName("present")
    private String present;

    @SerializedName("locality")
    private String locality;

    @SerializedName("street")
    private String street;

    /**
     * Kept as a String, so a postal code with leading zeros keeps them.
     */
    @SerializedName("cap")
    private String cap;

    @SerializedName("region")
    private String region;

    @SerializedName("phone")
    private String phone;

    @SerializedName("position")
    private Position position;

    @SerializedName("opening_hours")
    private OpeningHours openingHours;

    @SerializedName("beauty_time")
    private List<BeautyTime> beautyTime;

    @SerializedName("gallery")
    private GalleryStore gallery;

    /**
     * The getter follows the field's name, getSpecialsOpenings, not the JSON key.
     */
    @SerializedName("special_openings")
    private SpecialOpeningResponse specialsOpenings;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPresent() {
        return present;
    }

    public String getLocality() {
        return locality;
    }

    public String getStreet() {
        return street;
    }

    public String getCap() {
        return cap;
    }

    public String getRegion() {
        return region;
    }

    public String getPhone() {
        return phone;
    }

    public Position getPosition() {
        return position;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public List<BeautyTime> getBeautyTime() {
        return beautyTime;
    }

    /**
     * The only setter: the beauty time list can be swapped after parsing, while every other field
     * keeps what Gson read.
     */
    public void setBeautyTime(List<BeautyTime> beautyTime) {
        this.beautyTime = beautyTime;
    }

    public GalleryStore getGallery() {
        return gallery;
    }

    public SpecialOpeningResponse getSpecialsOpenings() {
        return specialsOpenings;
    }
}
