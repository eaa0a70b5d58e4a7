package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FidelityResponse {

    @SerializedName(value = "data")
    private List<Fidelity> data;
    @SerializedName (value = "errors")
    private List<ErrorLoginResponse> errors;

    /**
     * Returns only the first Fidelity and ignores any later entries. It gives null when data is
     * missing or empty, so callers must null-check it.
     */
    public Fidelity getData() {

        if (data != null && data.size() > 0)
            return data.get(0);
        else
            return null;
    }

    public void setData(List<Fidelity> data) {
        this.data = data;
    }

    public List<ErrorLoginResponse> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorLoginResponse> errors) {
        this.errors = errors;
    }
}
