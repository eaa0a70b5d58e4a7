package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Risposta di app/subscribe: errors e' null quando la registrazione e' andata a buon fine
 */
public class RegistrationResponse {

    @SerializedName("errors")
    private List<ErrorResponse> errors;

    public List<ErrorResponse> getErrors() {
        return errors;
    }
}
