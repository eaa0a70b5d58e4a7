/*
 * Holds one special-opening entry as Gson reads it, with present, note, is_opening, and from/to
 * bounds held as BirthDate objects. It is Serializable, so writing it succeeds only if any
 * non-null BirthDate values are Serializable as well.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class SpecialOpening implements java.io.Serializable {
    @SerializedName("present")
     private String present;
    @SerializedName("note")
     private String note;
     /**
      * Boxed Boolean, so it is null when the JSON lacks is_opening.
      */
     @SerializedName("is_opening")
     private Boolean is_opening;
     @SerializedName("from")
     private BirthDate from;
     @SerializedName("to")
     private BirthDate to;

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getIs_opening() {
        return is_opening;
    }

    public void setIs_opening(Boolean is_opening) {
        this.is_opening = is_opening;
    }

    public BirthDate getFrom() {
        return from;
    }

    public void setFrom(BirthDate from) {
        this.from = from;
    }

    public BirthDate getTo() {
        return to;
    }

    public void setTo(BirthDate to) {
        this.to = to;
    }
}
