/*
 * Request body that Gson serializes as a single "token" field.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class DeleteTokenGCMRequest {

    @SerializedName("token")
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
