package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registrazione con tessera fedelta': i dati dell'account piu' il codice della tessera e la data
 * di nascita del titolare ("yyyy-MM-dd'T'HH:mm:ss'Z'").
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
