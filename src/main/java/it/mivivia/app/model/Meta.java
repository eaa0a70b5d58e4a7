/*
 * Holds validation messages under the keys "password" and "email". Each is a list so one field can
 * report several messages at once. A list stays null when the server omits its key, rather than
 * being empty, so callers must null-check before iterating.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Classe con i messaggi di errore per email e password
 */

public class Meta {

    @SerializedName("password")
    private List<String> passwordMessage;

    @SerializedName("email")
    private List<String> emailMessage;

    public List<String> getPasswordMessage() {
        return passwordMessage;
    }

    public void setPasswordMessage(List<String> passwordMessage) {
        this.passwordMessage = passwordMessage;
    }

    public List<String> getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(List<String> emailMessage) {
        this.emailMessage = emailMessage;
    }
}
