/*
 * Holds app-wide constants: the backend base URL and image path, shared preference keys, shop page
 * URLs and push topic names, plus two mutable static strings.
 */
package it.mivivia.app.util;

/**
 * Costanti dell'app
 */

public final class Const {

    /**
     * DownloadImageTask appends relative image paths that start with "uploads/" to this base.
     */
    public static final String BASE_URL = "http://api.shop-backend.example/";

    // Immagini della fidelity
    public static final String FIDELITY_IMAGE_PATH = "fidelity/image/";

    // Mivivia preference labels
    public static final String MIVIVIA_AGGIUNTA_SCONTRINO_TENTATIVI_LABEL = "numero_richieste_scontrino";
    public static final String MIVIVIA_AGGIUNTA_SCONTRINO_TIMESTAMP_LABEL = "timestamp_richiesta_scontrino";
    public static final String MIVIVIA_BUONI_FEDELTA_LIST_LABEL = "buonifedeltaList";
    public static final String MIVIVIA_KEY_LABEL = "mivivia_key";
    public static final String MIVIVIA_USER_ID = "user_id";
    public static final String MIVIVIA_NOME_LABEL = "mivivia_nome";
    public static final String MIVIVIA_COGNOME_LABEL = "mivivia_cognome";
    public static final String MIVIVIA_DATA_NASCITA_LABEL = "mivivia_nascita_fidelity";
    /**
     * OneSignalUtil reads this key from the default shared preferences and subscribes the user
     * only when a value is stored.
     */
    public static final String MIVIVIA_EMAIL_LABEL = "mivivia_email";
    public static final String MIVIVIA_PASSWORD_LABEL = "mivivia_password";
    public static final String MIVIVIA_PASSWORD_LOGIN_LABEL = "password_login_label";
    public static final String MIVIVIA_SESSO_LABEL = "mivivia_sesso";
    public static final String MIVIVIA_HAS_FIDELITY_LABEL = "mivivia_has_fidelity";
    public static final String MIVIVIA_CODICE_FIDELITY_LABEL = "mivivia_codice_fidelity";
    public static final String MIVIVIA_FIDELITY_PUNTI = "punti_fidelity";
    /**
     * OneSignalUtil reads this preference and sends its value as the "user" tag, and it deletes
     * the tag only when this value is present.
     */
    public static final String MIVIVIA_CLIENTI_ID = "clienti_id";
    public static final String AVVISO_FUNZIONI_LIMITATE = "avviso_funzioni_limitate";
    public static final String CODICE_INIZIALE_FIDELITY = "040000";

    // Url utili
    public static final String URL_MIVIVIA_SHOP = "https://www.shop.example";
    /**
     * Built from URL_MIVIVIA_SHOP, so changing that constant also moves the search page, while the
     * URLs below repeat the host literally.
     */
    public static final String URL_MIVIVIA_SEARCH_SHOP = URL_MIVIVIA_SHOP + "/prodotti";
    public static final String URL_PROFILO = "https://www.shop.example/clienti/profilo";
    public static final String URL_ACQUISTA_FIDELITY = "https://www.shop.example/fidelity-card/acquista/";
    public static final String URL_ARCHIVIO_ORDINI = "https://www.shop.example/account/orders";
    public static final String URL_RUBRICA = "https://www.shop.example/account/addresses";

    // Preferenze globali dell'utente
    public static final String HOME_CONTENT_KEY = "home_content";

    // Private prefs
    public static final String EXTRA_AVVENUTA_REGISTRAZIONE = "extraAvvenutaRegistrazione";
    public static final String MUST_SET_BADGE = "mustSetBadge";
    public static final String MUST_DELETE_TOKEN_PUSH = "mustDeleteTokenPush";
    /**
     * UtilsUI reads this key as an int from the default preferences, defaulting to 0, and shows
     * the count on the notifications menu item when it is above 0.
     */
    public static final String BADGE_USER = "badgeUser";

    // Push
    public static final String PLATFORM_PUSH = "GCM";
    public static final String ARN_TOPIC_USER = "arn_topic_user"; // indirizzo per il topic 1to1
    public static final String TOPIC_BROADCAST = "Mivivia"; // topic broadcast
    public static final String TOPIC_USER_1TO1 = "User_"; // topic 1to1


    /**
     * These are neither final nor initialised, so they stay null until other code assigns them.
     */
    public static String MIVIVIA_KEY_VALUE;
    public static String MIVIVIA_PASSWORD_VALUE;
}
