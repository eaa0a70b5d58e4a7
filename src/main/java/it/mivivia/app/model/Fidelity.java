package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's fidelity card: code (present) and points balance
 */
public class Fidelity {

    @SerializedName("present")
    private String present;

    @SerializedName("points")
    private Float points;

    public String getPresent() {
        return present;
    }

    public Float getPoints() {
        return points;
    }
}
