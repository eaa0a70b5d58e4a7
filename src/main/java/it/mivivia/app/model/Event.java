/*
 * Describes a store event by name and description, with a date range and start and end times, all
 * read-only. The four Date fields are parsed by Gson from the "from", "to", "startTime" and
 * "endTime" keys. Which text formats are accepted depends on how the Gson instance is configured.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Event {

    @SerializedName("event")
    private String event;
    @SerializedName("description")
    private String description;
    @SerializedName("from")
    private Date dateFrom;
    @SerializedName("to")
    private Date dateTo;
    @SerializedName("startTime")
    private Date startTime;
    @SerializedName("endTime")
    private Date endTime;

    public String getEvent() {
        return event;
    }

    public String getDescription() {
        return description;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
