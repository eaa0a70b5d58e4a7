/*
 * Parses the login reply, which carries a "data" array of users, an "errors" array and a "meta"
 * value.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponse {

    @SerializedName(value = "data")
    private List<User> data;
    @SerializedName (value = "errors")
    private List<ErrorLoginResponse> errors;
    /**
     * meta is read as a plain string, so a JSON object under that key makes Gson deserialization
     * fail.
     */
    @SerializedName (value = "meta")
    private String meta;

    /**
     * Returns only the first user, or null when data is missing or empty.
     */
    public User getData() {

        if (data != null && data.size() > 0)
            return data.get(0);
        else
            return null;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void setData(List<User> data) {
        this.data = data;
    }

    public List<ErrorLoginResponse> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorLoginResponse> errors) {
        this.errors = errors;
    }
}
