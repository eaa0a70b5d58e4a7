package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the store list
 */
public class StoreResponse {

    @SerializedName("data")
    private List<Store> data;

    public List<Store> getData() {
        return data;
    }
}
