/*
 * Reads the single message string the server returns under the "WS_MESSAGE" key.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class RegistrazioneResponse {

    @SerializedName(value = "WS_MESSAGE")
    private String message;

    public String getMessage() {
        return message;
    }
}
