package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registration with a fidelity card: the account data plus the card code and the holder's birth
 * date ("yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
public class RegistrazioneCompleta extends Registrazione {

    @SerializedName("fidelity_card")
    private String codiceFidelity;

    @SerializedName("birth_date")
    private String dataNascita;

    public void setCodiceFidelity(String codiceFidelity) {
        this.codiceFidelity = codiceFidelity;
    }

    public void setDataNascita(String dataNascita) {
        this.dataNascita = dataNascita;
    }
}
