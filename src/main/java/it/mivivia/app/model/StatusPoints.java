/*
 * Reads the Punti_Totali value from JSON and exposes it only as a string.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class StatusPoints {

    @SerializedName("Punti_Totali")
    private String puntiFidelity;

    public String getPuntiFidelity() {
        return puntiFidelity;
    }
}
