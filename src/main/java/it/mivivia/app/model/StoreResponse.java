package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Una pagina della lista negozi
 */
public class StoreResponse {

    @SerializedName("data")
    private List<Store> data;

    public List<Store> getData() {
        return data;
    }
}
