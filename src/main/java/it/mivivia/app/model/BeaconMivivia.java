/*
 * Holds one beacon as read from JSON: the server id, the uuid/major/minor identifiers, a label and
 * the linked Store, all read through getters only.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class BeaconMivivia {

    /**
     * Mapped from "_id", which differs from the field name.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("uuid")
    private String uuId;
    /**
     * major and minor are kept as strings, while getBeaconDetailNotifiche takes them as Integer,
     * so callers convert between the two.
     */
    @SerializedName("major")
    private String major;
    @SerializedName("minor")
    private String minor;
    @SerializedName("label")
    private String label;
    @SerializedName("store")
    private Store store;

    public String getId () { return this.id;}

    public String getUuId(){
        return uuId;
    }

    public Store getStore() {
        return store;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getLabel() {
        return label;
    }
}
