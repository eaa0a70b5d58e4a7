/*
 * Models one loyalty coupon from JSON keys written in capitalized underscore form. Every date is
 * kept as the raw string received and is parsed again on each getter call. The four date getters
 * share one rule: a null or empty string yields null, and otherwise the text is parsed with the
 * pattern dd/MM/yyyy 00:00:00. A parse failure prints the stack trace and also returns null, so a
 * caller cannot tell a missing date from a malformed one.
 */
package it.mivivia.app.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BuonoFedelta {

    @SerializedName(value = "Codice_Cliente")
    private String codiceCliente;

    @SerializedName(value = "Descrizione")
    private String descrizione;

    @SerializedName(value = "Descrizione_Aggiuntiva")
    private String descrizioneAggiuntiva;

    /**
     * Stored as text and exposed as a Date only through getBuonoSpendibileDa.
     */
    @SerializedName(value = "Buono_Spendibile_Da")
    private String buonoSpendibileDa;

    @SerializedName(value = "Data_Richiesta")
    private String dataRichiesta;

    @SerializedName(value = "Data_Scadenza")
    private String dataScadenza;

    @SerializedName(value = "Data_Spesa")
    private String dataSpesa;

    @SerializedName(value = "Numero_Scontrino_Speso")
    private String numeroScontrinoSpeso;

    @SerializedName(value = "Negozio_Speso")
    private String negozioSpeso;

    @SerializedName(value = "Valore")
    private String valore;

    @SerializedName(value = "Percentuale")
    private String percentuale;

    public String getCodiceCliente() {
        return codiceCliente;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizioneAggiuntiva() {
        return descrizioneAggiuntiva;
    }

    public String getValore() {
        return valore;
    }

    public String getPercentuale() {
        return percentuale;
    }

    public Date getDataRichiesta() {

        try {
            // The digits in "00:00:00" are literal pattern text, so input ending in 10:30:00
            // throws ParseException. Parsing is lenient by default, so day 31 of month 02 rolls
            // forward into March rather than failing.
            if (dataRichiesta != null && !dataRichiesta.equals(""))
                return new SimpleDateFormat("dd/MM/yyyy 00:00:00").parse(dataRichiesta);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Date getDataScadenza() {

        try {
            // Same null and empty handling and same pattern as getDataRichiesta.
            if (dataScadenza != null && !dataScadenza.equals(""))
                return new SimpleDateFormat("dd/MM/yyyy 00:00:00").parse(dataScadenza);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;

    }

    public Date getDataSpesa (){

        try {
            // Same rule as the other date getters. An empty string short-circuits before parsing,
            // so it never reaches the catch.
            if (dataSpesa != null && !dataSpesa.equals("")) {
                return new SimpleDateFormat("dd/MM/yyyy 00:00:00").parse(dataSpesa);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getNumeroScontrinoSpeso() {
        return numeroScontrinoSpeso;
    }

    public String getNegozioSpeso() {
        return negozioSpeso;
    }

    public Date getBuonoSpendibileDa() {

        try {
            // The result is a midnight Date in the device default time zone, because the pattern
            // carries no zone.
            if (buonoSpendibileDa != null && !buonoSpendibileDa.equals(""))
                return new SimpleDateFormat("dd/MM/yyyy 00:00:00").parse(buonoSpendibileDa);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
