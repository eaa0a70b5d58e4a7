/*
 * Body of a password reminder request: Gson writes the one field under the key "email".
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class RequestRecuperoPassword {

    @SerializedName("email")
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
