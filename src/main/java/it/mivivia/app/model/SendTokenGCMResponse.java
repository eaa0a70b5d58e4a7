/*
 * Carries the reply Gson builds from a token-sending call: a WS_MESSAGE text, a client's record
 * under Clienti_ keys, and an _id. Only Gson sets the fields. Each getter returns its field as
 * parsed, except getDataNascita, which cuts the stored date at its first space.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class SendTokenGCMResponse {
    @SerializedName("WS_MESSAGE")
    private String message;

    @SerializedName("Clienti_Id")
    private String clientId;

    /**
     * Boxed Long, so a missing _id reads back as null, not 0.
     */
    @SerializedName(value="_id")
    private Long id;

    @SerializedName(value="Clienti_Sesso")
    private String sesso;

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
     * Boxed Boolean, so it is null when the key is absent, and unboxing it without a check throws.
     */
    @SerializedName("Clienti_Is_Fidelity")
    private Boolean hasFidelity;

    @SerializedName("Clienti_Codice_Fidelity")
    private String codiceFidelity;

    @SerializedName("Clienti_Data_Nascita")
    private String dataNascita;

    public Long getId() {
        return id;
    }

    public String getSesso() {
        return sesso;
    }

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

    /**
     * Requires dataNascita to be non-null, since length() is called on it directly. It returns the
     * text before the first space, so "x y" gives "x", and an empty string gives null.
     */
    public String getDataNascita() {
        String data_nascita = null;
        if(dataNascita.length() > 0){
            String[] arr = dataNascita.split(" ");
            data_nascita = arr[0];
        }
        return data_nascita;
    }
}
