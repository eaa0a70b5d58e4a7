package it.mivivia.app.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Opening hours of each day of the week ("HH:mm-HH:mm"); null means closed that day.
 */
public class Week implements Serializable {

    @SerializedName("monday")
    private String monday;

    @SerializedName("tuesday")
    private String tuesday;

    @SerializedName("wednesday")
    private String wednesday;

    @SerializedName("thursday")
    private String thursday;

    @SerializedName("friday")
    private String friday;

    @SerializedName("saturday")
    private String saturday;

    @SerializedName("sunday")
    private String sunday;

    public String getSunday() {
        return sunday;
    }

    /**
     * Names of the days without opening hours, in the device's language, comma separated ("" if
     * the store is always open).
     */
    public String getClosingDays(Context context) {
        String[] nomi = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getWeekdays();
        String[] orari = {monday, tuesday, wednesday, thursday, friday, saturday, sunday};
        int[] giorni = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        StringBuilder chiusura = new StringBuilder();
        for (int i = 0; i < orari.length; i++) {
            if (orari[i] == null || orari[i].length() == 0) {
                if (chiusura.length() > 0)
                    chiusura.append(", ");
                chiusura.append(nomi[giorni[i]]);
            }
        }
        return chiusura.toString();
    }
}
