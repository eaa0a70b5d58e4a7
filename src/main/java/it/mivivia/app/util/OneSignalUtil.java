/*
 * Tags and untags the logged-in user with OneSignal, reading the email and customer id from the
 * default shared preferences. subscribeSegment proceeds only when an email is stored, and it sets
 * the OneSignal email and a "user" tag holding the id. unsubscribeSegment deletes that tag only
 * when an id is stored.
 */
package it.mivivia.app.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility per l'uso del tag segment con OneSignal.
 */
public class OneSignalUtil {

    private static final String USER_KEY = "user";
    private static final String ONESIGNAL_KEY = "OneSignalUtil";

    /**
     * Tagga l'utente
     */
    public static void subscribeSegment(final Context ctx) {
        String loginValue = getEmailUserLogged(ctx);
        String idUser = getIdUserLogged(ctx);
        Log.d("onesignal", "onesignal id user tag=" + idUser);

        // Only the stored email is checked here, not the id.
        boolean isSinched = (loginValue != null);

        if (isSinched) {
            JSONObject tags = new JSONObject();
            try {
                tags.put(USER_KEY, idUser);
                OneSignal.setEmail(loginValue);
                OneSignal.sendTags(tags);
                // The same "user" tag is sent twice, once in the JSON batch and once on its own.
                OneSignal.sendTag(USER_KEY, idUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(ONESIGNAL_KEY, "MIVIVIA_EMAIL_LABEL not saved. User not logged???");
        }
    }

    /**
     * Elimina il tag utente
     */
    public static void unsubscribeSegment(final Context ctx) {
        String idUser = getIdUserLogged(ctx);

        boolean isNotSinched = (idUser == null);
        if (isNotSinched) {
            Log.w(ONESIGNAL_KEY, "MIVIVIA_EMAIL_LABEL not saved. User not logged???");
            return;
        }

        // deleteTags takes a collection, so the single key is wrapped in a list.
        Collection<String> keys = new ArrayList<>();
        keys.add(USER_KEY);
        OneSignal.deleteTags(keys);
    }

    protected static String getEmailUserLogged(final Context ctx) {
        // Returns null when the key is absent, and subscribeSegment takes that as "not logged in".
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(Const.MIVIVIA_EMAIL_LABEL, null);
    }

    protected static String getIdUserLogged(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(Const.MIVIVIA_CLIENTI_ID, null);
    }


}
