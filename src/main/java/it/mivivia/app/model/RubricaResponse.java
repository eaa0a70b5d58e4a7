/*
 * Holds one address-book entry as Gson reads it from JSON, with each field bound to a Rubrica_ key
 * through @SerializedName. The fields have only getters, so Gson fills them by reflection and
 * callers read them afterwards. A key missing from the JSON leaves its getter returning null.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class RubricaResponse {
    @SerializedName("Rubrica_Telefono")
    private String telefono;

    @SerializedName("Rubrica_Email")
    private String email;

    @SerializedName("Rubrica_Nazione")
    private String nazione;

    @SerializedName("Rubrica_Provincia")
    private String provincia;

    /**
     * Every value here is a String, including this one, so no number parsing happens when the JSON
     * is read.
     */
    @SerializedName("Rubrica_Cap")
    private String cap;

    @SerializedName("Rubrica_Localita")
    private String localita;

    @SerializedName("Rubrica_Indirizzo")
    private String indirizzo;

    @SerializedName("Rubrica_Cognome")
    private String cognome;

    @SerializedName("Rubrica_Nome")
    private String nome;

    @SerializedName("Rubrica_Mobile")
    private String mobile;

    /**
     * Kept as the raw JSON text rather than a boolean, so callers must compare the string
     * themselves.
     */
    @SerializedName("Rubrica_Default")
    private String isDefault;

    @SerializedName("Rubrica_Etichetta")
    private String etichetta;


    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public String getLocalita() {
        return localita;
    }

    public String getCap() {
        return cap;
    }

    public String getProvincia() {
        return provincia;
    }

    public String getNazione() {
        return nazione;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public String getEtichetta() {
        return etichetta;
    }
}
