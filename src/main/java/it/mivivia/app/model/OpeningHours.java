package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Store opening hours: today's ("HH:mm-HH:mm", empty if closed) and the week's
 */
public class OpeningHours implements Serializable {

    @SerializedName("today")
    private String today;

    @SerializedName("this_week")
    private Week thisWeek;

    public String getToday() {
        return today;
    }

    public Week getThisWeek() {
        return thisWeek;
    }
}
