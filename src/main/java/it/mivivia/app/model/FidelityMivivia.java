/*
 * Carries a loyalty card code, the holder's surname and birth date split into separate day, month
 * and year strings, plus an error text. Every field is a plain string with a getter and setter, so
 * no validation or date parsing happens here. Combining the three birth parts into a date is left
 * to the caller.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Classe con i dati relativi alla tessera fedelta'
 */
public class FidelityMivivia {

    /**
     * All keys use the Clienti_..._Fidelity form, so a field can be renamed freely as long as its
     * annotation string stays the same.
     */
    @SerializedName("Clienti_Codice_Fidelity")
    private String codiceFidelity;

    /**
     * Month, day and year are kept exactly as received, so leading zeros or textual forms pass
     * through unchanged.
     */
    @SerializedName("Clienti_Mese_Nascita_Fidelity")
    private String meseNascitaFidelity;

    @SerializedName("Clienti_Giorno_Nascita_Fidelity")
    private String giornoNascitaFidelity;

    @SerializedName("Clienti_Anno_Nascita_Fidelity")
    private String annoNascitaFidelity;

    @SerializedName("Clienti_Cognome_Fidelity")
    private String cognomeFidelity;

    /**
     * Set only when the JSON carries an "error" key and null otherwise. Callers can check it to
     * tell a failed reply from a card record.
     */
    @SerializedName(value = "error")
    private String message;

    public String getCodiceFidelity() {
        return codiceFidelity;
    }

    public void setCodiceFidelity(String codiceFidelity) {
        this.codiceFidelity = codiceFidelity;
    }

    public String getMeseNascitaFidelity() {
        return meseNascitaFidelity;
    }

    public void setMeseNascitaFidelity(String meseNascitaFidelity) {
        this.meseNascitaFidelity = meseNascitaFidelity;
    }

    public String getGiornoNascitaFidelity() {
        return giornoNascitaFidelity;
    }

    public void setGiornoNascitaFidelity(String giornoNascitaFidelity) {
        this.giornoNascitaFidelity = giornoNascitaFidelity;
    }

    public String getAnnoNascitaFidelity() {
        return annoNascitaFidelity;
    }

    public void setAnnoNascitaFidelity(String annoNascitaFidelity) {
        this.annoNascitaFidelity = annoNascitaFidelity;
    }

    public String getCognomeFidelity() {
        return cognomeFidelity;
    }

    public void setCognomeFidelity(String cognomeFidelity) {
        this.cognomeFidelity = cognomeFidelity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
