/*
 * Request body built through the two setters and serialized by Gson. A field never set stays null,
 * which Gson leaves out by default.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login request
 */
public class LoginRequest {

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
