/*
 * One opening time slot. Its start and end arrive as "HH:mm" strings and are converted to
 * java.sql.Time on each getter call.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FasciaOraria {

    protected final String FORMAT_TIME = "HH:mm";
    @SerializedName("starHours")
    private String startTime;

    @SerializedName("endHours")
    private String endTime;

    public Time getStartTime() {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME);
        Time time = null;
        try {
            // "09:30" parses to 09:30 on the epoch day in the device time zone, and Time keeps
            // that instant. Malformed text prints the trace and returns null. A null startTime
            // makes parse throw NullPointerException, which is not caught.
            Date date = sdf.parse(startTime);
            time = new Time(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    public Time getEndTime() {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME);
        Time time = null;
        try {
            // Same conversion and failure handling as getStartTime, applied to the "endHours"
            // value.
            Date date = sdf.parse(endTime);
            time = new Time(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }
}
