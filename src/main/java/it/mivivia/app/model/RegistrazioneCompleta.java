package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registrazione con tessera fedelta': i dati dell'account piu' il codice della tessera e la data
 * di nascita del titolare ("yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
public class RegistrazioneCompleta {

    @SerializedName("first_name")
    private String nome;

    @SerializedName("last_name")
    private String cognome;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("password_confirmation")
    private String confermaPassword;

    @SerializedName("newsletter")
    private boolean newsletter;

    @SerializedName("fidelity_card")
    private String codiceFidelity;

    @SerializedName("birth_date")
    private String dataNascita;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfermaPassword(String confermaPassword) {
        this.confermaPassword = confermaPassword;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setCodiceFidelity(String codiceFidelity) {
        this.codiceFidelity = codiceFidelity;
    }

    public void setDataNascita(String dataNascita) {
        this.dataNascita = dataNascita;
    }
}
