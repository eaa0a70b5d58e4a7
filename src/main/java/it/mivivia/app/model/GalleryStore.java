/*
 * Serializable holder of gallery images read from the "data" array. The images are exposed as
 * their source strings.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GalleryStore implements Serializable{

    @SerializedName(value = "data")
    private List<GalleryImage> galleryImages;

    /**
     * Builds a new list on each call, in array order. A missing data array makes the loop throw
     * NullPointerException.
     */
    public List<String> getGalleryImages() {

        List<String> images = new ArrayList<>();
        for (GalleryImage i : galleryImages)
            images.add(i.getSource());
        return images;
    }

    public void setGalleryImages(List<GalleryImage> galleryImages) {
        this.galleryImages = galleryImages;
    }
}
