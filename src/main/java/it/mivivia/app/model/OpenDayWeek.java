/*
 * One weekday's opening hours: a day number read from "dayOfWeek" and its list of FasciaOraria
 * time slots.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OpenDayWeek {

    @SerializedName("dayOfWeek")
    private Integer day;
    @SerializedName("list")
    private List<FasciaOraria> fasceOrarie;

    public Integer getDay() {
        return day;
    }

    public List<FasciaOraria> getFasceOrarie() {
        return fasceOrarie;
    }
}
