package it.mivivia.app.util;

import android.content.Context;

/**
 * Classe utility che racchiude i setter ed i getter delle shared preference globali
 */

public class PreferencesUtil {

    private static final String PREFS_FILE_NAME = "preferenze";


    /**
     * @param ctx activity for shared preferences
     * @param keyValue key for permission
     * @return true if it was never asked
     */
    public static boolean isFirstTimeAskingPermission(Context ctx, String keyValue) {
        return ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getBoolean(keyValue, true);
    }

    /**
     * @param ctx activity for shared preferences
     * @param keyValue key for permission
     * @param isFirstTime set false after the first ask
     */
    public static void firstTimeAskingPermission(Context ctx, String keyValue, boolean isFirstTime){
        ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(keyValue, isFirstTime).apply();
    }

}
