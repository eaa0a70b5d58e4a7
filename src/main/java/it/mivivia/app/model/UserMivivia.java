/*
 * Holds a user account record mapped by Gson from Clienti_ keys, along with fidelity-card details,
 * confirmation copies of email and password, and an error text. Unlike the reply-only types, every
 * field has a setter, so the app can also build and fill one itself. getDataNascita trims the
 * stored date at its first space while setDataNascita stores its argument unchanged, so a set
 * followed by a get can return a shorter value.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class UserMivivia {


    @SerializedName("Clienti_Id")
    private String clientId;

    @SerializedName("Clienti_Chiave")
    private String key;

    @SerializedName("Clienti_Password")
    private String password;

    @SerializedName("Clienti_Email")
    private String email;

    @SerializedName("Clienti_Nome")
    private String nome;

    @SerializedName("Clienti_Cognome")
    private String cognome;

    /**
     * Boxed Boolean, so it is null when the key is absent, and code that unboxes it must check
     * first.
     */
    @SerializedName("Clienti_Is_Fidelity")
    private Boolean hasFidelity;

    @SerializedName("Clienti_Codice_Fidelity")
    private String codiceFidelity;

    /**
     * Holds the full birth date text as received or set. Read it through getDataNascita, which
     * keeps only the part before the first space.
     */
    @SerializedName("Clienti_Data_Nascita")
    private String dataNascita;

    /**
     * The three Nascita Fidelity fields are independent strings. Nothing in this class combines
     * them or checks that together they form a valid date.
     */
    @SerializedName("Clienti_Mese_Nascita_Fidelity")
    private String meseNascitaFidelity;

    @SerializedName("Clienti_Giorno_Nascita_Fidelity")
    private String giornoNascitaFidelity;

    @SerializedName("Clienti_Anno_Nascita_Fidelity")
    private String annoNascitaFidelity;

    @SerializedName("Clienti_Sesso")
    private String sesso;

    @SerializedName("Clienti_Azienda")
    private String azienda;

    @SerializedName("Clienti_Cognome_Fidelity")
    private String cognomeFidelity;

    @SerializedName("Clienti_Username")
    private String username;

    /**
     * The confirmation copies are stored separately from email and password, and this class never
     * compares the two pairs.
     */
    @SerializedName("Clienti_Email_Conferma")
    private String emailConferma;

    @SerializedName("Clienti_Password_Conferma")
    private String passwordConferma;

    /**
     * Bound to the JSON key "error" but exposed as getMessage and setMessage. Gson reads and
     * writes it under "error", never "message".
     */
    @SerializedName("error")
    private String message;

    public String getMessage() {
        return message;
    }

    public String getClientId() {
        return clientId;
    }

    public String getKey() {
        return key;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public Boolean getHasFidelity() {
        return hasFidelity;
    }

    public String getCodiceFidelity() {
        return codiceFidelity;
    }

    public String getDataNascita() {

        // Requires dataNascita to be non-null, since length() is called on it directly. A
        // non-empty value is split on spaces and only the first piece is returned, so "x y" gives
        // "x". An empty string gives null.
        String data_nascita = null;
        if(dataNascita.length() > 0){
            String[] arr = dataNascita.split(" ");
            data_nascita = arr[0];
        }
        return data_nascita;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public void setCodiceFidelity(String codiceFidelity) {
        this.codiceFidelity = codiceFidelity;
    }

    /**
     * The argument is stored untrimmed, so after setDataNascita("x y"), getDataNascita returns
     * "x".
     */
    public void setDataNascita(String dataNascita) {
        this.dataNascita = dataNascita;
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

    public String getSesso() {
        return sesso;
    }

    public void setSesso(String sesso) {
        this.sesso = sesso;
    }

    public String getAzienda() {
        return azienda;
    }

    public void setAzienda(String azienda) {
        this.azienda = azienda;
    }

    public String getCognomeFidelity() {
        return cognomeFidelity;
    }

    public void setCognomeFidelity(String cognomeFidelity) {
        this.cognomeFidelity = cognomeFidelity;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmailConferma() {
        return emailConferma;
    }

    public void setEmailConferma(String emailConferma) {
        this.emailConferma = emailConferma;
    }

    public String getPasswordConferma() {
        return passwordConferma;
    }

    public void setPasswordConferma(String passwordConferma) {
        this.passwordConferma = passwordConferma;
    }

    public void setHasFidelity(Boolean hasFidelity) {
        this.hasFidelity = hasFidelity;
    }

    /**
     * Sets the value Gson writes under the "error" key.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
