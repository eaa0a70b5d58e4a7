/*
 * Holds the two Offerta objects returned by offer/home: "offerta_home" and
 * "promozione_cadeau_home". Each stays null when its key is missing from the reply, so callers
 * must check both before use.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

public class HomeContent {

    @SerializedName("offerta_home")
    private Offerta offertaHome;

    @SerializedName("promozione_cadeau_home")
    private Offerta promozioneCadeauHome;

    public Offerta getOffertaHome() {
        return offertaHome;
    }

    public void setOffertaHome(Offerta offertaHome) {
        this.offertaHome = offertaHome;
    }

    public Offerta getPromozioneCadeauHome() {
        return promozioneCadeauHome;
    }

    public void setPromozioneCadeauHome(Offerta promozioneCadeauHome) {
        this.promozioneCadeauHome = promozioneCadeauHome;
    }
}
