/*
 * Request body for a profile change, written to JSON by Gson under snake_case keys such as
 * first_name and birth_date. Every field is a String with a plain getter and setter and no checks,
 * so the caller fills in only what the request needs. With Gson's default settings, fields left
 * null are omitted from the output.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class UserRequestModifica {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    /**
     * Sent alongside password as a separate value; this class never checks that the two match.
     */
    @SerializedName("password_confirmation")
    private String password_confirmation;

    /**
     * Sent exactly as given, so the date format is whatever the caller sets; the same applies to
     * birth_date_fidelity.
     */
    @SerializedName("birth_date")
    private String birth_date;

    /**
     * The empty alternate applies only when reading, letting a JSON key named "" also fill this
     * field. Writing always uses fidelity_card.
     */
    @SerializedName(value="fidelity_card", alternate="")
    private String fidelity_card;

    @SerializedName("nome_fidelity")
    private String nome_fidelity;

    @SerializedName("cognome_fidelity")
    private String cognome_fidelity;

    /**
     * Independent of birth_date, so the two dates can differ and each must be set on its own.
     */
    @SerializedName("birth_date_fidelity")
    private String birth_date_fidelity;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public String getPassword_confirmation() {
        return password_confirmation;
    }

    public void setPassword_confirmation(String password_confirmation) {
        this.password_confirmation = password_confirmation;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getFidelity_card() {
        return fidelity_card;
    }

    public void setFidelity_card(String fidelity_card) {
        this.fidelity_card = fidelity_card;
    }

    public String getNome_fidelity() {
        return nome_fidelity;
    }

    public void setNome_fidelity(String nome_fidelity) {
        this.nome_fidelity = nome_fidelity;
    }

    public String getCognome_fidelity() {
        return cognome_fidelity;
    }

    public void setCognome_fidelity(String cognome_fidelity) {
        this.cognome_fidelity = cognome_fidelity;
    }

    public String getBirth_date_fidelity() {
        return birth_date_fidelity;
    }

    public void setBirth_date_fidelity(String birth_date_fidelity) {
        this.birth_date_fidelity = birth_date_fidelity;
    }
}
