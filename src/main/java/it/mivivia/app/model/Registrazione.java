/*
 * Holds the sign-up form without a card: the setters fill it field by field, and Gson writes each
 * field under the snake_case key of its SerializedName, so the Italian field names never reach the
 * JSON. RegistrazioneCompleta extends it and adds the card fields to the same body.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Registration without a card. Serializable because it goes to Registration2Activity as an extra.
 */
public class Registrazione implements Serializable {

    @SerializedName("first_name")
    private String nome;

    @SerializedName("last_name")
    private String cognome;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    /**
     * Sent as its own key next to password; the class keeps both strings as given and does not
     * compare them.
     */
    @SerializedName("password_confirmation")
    private String confermaPassword;

    /**
     * Has a setter but no getter, like privacyConsent: the value goes out in the JSON but is not
     * read back through this class.
     */
    @SerializedName("gender")
    private Sesso sesso;

    @SerializedName("privacy_consent")
    private boolean privacyConsent;

    @SerializedName("newsletter")
    private boolean newsletter;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfermaPassword() {
        return confermaPassword;
    }

    public void setConfermaPassword(String confermaPassword) {
        this.confermaPassword = confermaPassword;
    }

    public void setSesso(Sesso sesso) {
        this.sesso = sesso;
    }

    public void setPrivacyConsent(boolean privacyConsent) {
        this.privacyConsent = privacyConsent;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }
}
