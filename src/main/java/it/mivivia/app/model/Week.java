package it.mivivia.app.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Orari di ogni giorno della settimana ("HH:mm-HH:mm"); null vuol dire chiuso quel giorno.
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
     * Nomi dei giorni senza orario, nella lingua del dispositivo, separati da virgola ("" se
     * il negozio e' sempre aperto).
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
