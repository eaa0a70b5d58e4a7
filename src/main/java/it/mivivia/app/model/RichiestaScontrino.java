/*
 * Body sent by postRicaricaScontrino, serialized with the keys "codice" and "spesa". Both values
 * are plain strings passed through unformatted, so the caller must set spesa in the text form the
 * server expects.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class RichiestaScontrino {

    @SerializedName(value = "codice")
    private String codiceFidelity;

    @SerializedName(value = "spesa")
    private String spesa;

    public String getCodiceFidelity() {
        return codiceFidelity;
    }

    public String getSpesa() {
        return spesa;
    }

    public void setCodiceFidelity(String codiceFidelity) {
        this.codiceFidelity = codiceFidelity;
    }

    public void setSpesa(String spesa) {
        this.spesa = spesa;
    }
}
