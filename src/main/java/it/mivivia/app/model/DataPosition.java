/*
 * Gson model of a GeoJSON point; its coordinate list comes longitude first.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * GeoJSON point: coordinates = [longitude, latitude]
 */
public class DataPosition implements Serializable {

    @SerializedName("coordinates")
    private List<Double> coordinates;

    /**
     * Index 0 is longitude and index 1 latitude, so [12.5, 41.9] means latitude 41.9, longitude
     * 12.5.
     */
    public List<Double> getCoordinates() {
        return coordinates;
    }
}
