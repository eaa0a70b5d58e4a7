/*
 * Serializable Gson model of one gallery image, holding only its source string.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GalleryImage implements Serializable {

    @SerializedName("source")
    private String source;

    public String getSource() {
        return source;
    }
}
