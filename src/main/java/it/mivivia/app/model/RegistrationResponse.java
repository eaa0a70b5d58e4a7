package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of app/subscribe: errors is null when the registration succeeded
 */
public class RegistrationResponse {

    @SerializedName("errors")
    private List<ErrorResponse> errors;

    public List<ErrorResponse> getErrors() {
        return errors;
    }
}
