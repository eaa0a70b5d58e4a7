package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Customer data inside User. The fidelity code is "" when there is no card.
 */
public class Customer {

    @SerializedName("id")
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("fidelity_card")
    private String codiceFidelity;

    @SerializedName("birth_date")
    private BirthDate birthDate;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getCodiceFidelity() {
        return codiceFidelity;
    }

    public BirthDate getBirthDate() {
        return birthDate;
    }
}
