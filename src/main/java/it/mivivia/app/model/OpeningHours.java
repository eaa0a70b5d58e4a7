package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Orari del negozio: quelli di oggi ("HH:mm-HH:mm", vuoto se chiuso) e quelli della settimana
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
