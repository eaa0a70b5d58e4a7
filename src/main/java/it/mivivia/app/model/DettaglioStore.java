/*
 * Groups a store with its beauty-time events, special openings and weekly opening hours. Each part
 * is filled from the JSON key named on its field and can be replaced through its setter.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DettaglioStore {

    @SerializedName("store")
    private Store store;
    /**
     * beautyTime and specialsOpenings share the Event type, so both carry the same name,
     * description, date range and time fields.
     */
    @SerializedName("beautyTime")
    private List<Event> beautyTime;
    @SerializedName("specialsOpenings")
    private List<Event> specialsOpenings;
    /**
     * Read from the JSON key "hours". Each entry is one weekday with its list of time slots.
     */
    @SerializedName("hours")
    private List<OpenDayWeek> openingDaysWeek;

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public List<Event> getBeautyTime() {
        return beautyTime;
    }

    public void setBeautyTime(List<Event> beautyTime) {
        this.beautyTime = beautyTime;
    }

    public List<OpenDayWeek> getOpeningDaysWeek() {
        return openingDaysWeek;
    }

    public List<Event> getSpecialsOpenings() {
        return specialsOpenings;
    }

    public void setSpecialsOpenings(List<Event> specialsOpenings) {
        this.specialsOpenings = specialsOpenings;
    }

    public void setOpeningDaysWeek(List<OpenDayWeek> openingDaysWeek) {
        this.openingDaysWeek = openingDaysWeek;
    }
}
