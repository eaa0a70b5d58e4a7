/*
 * Serializable wrapper whose only content is the DataPosition found under the JSON "data" key.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class Position implements java.io.Serializable {
    @SerializedName(value = "data")
    private DataPosition dataPosition;

    public DataPosition getDataPosition() {
        return dataPosition;
    }

    public void setDataPosition(DataPosition dataPosition) {
        this.dataPosition = dataPosition;
    }
}
