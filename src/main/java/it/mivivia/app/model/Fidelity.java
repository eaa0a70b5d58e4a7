package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Tessera fedelta' dell'utente: codice (present) e saldo punti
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
