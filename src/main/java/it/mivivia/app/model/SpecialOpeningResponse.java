/*
 * Wraps the JSON "data" array as a list of SpecialOpening items, and is Serializable like its
 * elements. The list is null when "data" is absent.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecialOpeningResponse implements java.io.Serializable {
    @SerializedName("data")
    private List<SpecialOpening> specialOpenings;

    public List<SpecialOpening> getSpecialOpenings() {
        return specialOpenings;
    }

    public void setSpecialOpenings(List<SpecialOpening> specialOpenings) {
        this.specialOpenings = specialOpenings;
    }
}
