package it.mivivia.app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Utility class per google analytics.
 */
public final class AnalyticsBuilder {

    public static final String TAG = "analytics";

    private static FirebaseAnalytics mFirebaseAnalytics = null;

    // necessaria per far funzionare la classe
    public static void initialize(final Application app) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
    }

    public static void setUser(final String userId) {
        Log.d(TAG, "setUser: userId=" + userId);
        mFirebaseAnalytics.setUserId(userId);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "UX");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Track whenever a screen is shown in a page of the activity (or fragment)
     *
     * @param sScreenName is the name of the screen you want to track, for an activity (or fragment) of the application
     * @param activity    current activity
     */
    public static void sendScreen(final String sScreenName, final Activity activity) {
        mFirebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), sScreenName);

        Log.d(TAG, "sendScreen: screenName=" + sScreenName);
    }


    /**
     * Tracka azioni specifiche quali un acquisto, una registrazione, un semplice login, logout. o una azione qualsiasi
     * tipo il click o una chiamata.
     *
     * @param category la tag da assegnare
     * @param action   la label dell'azione
     * @param label    un valore o una stringa
     */
    public static void sendEvent(final String eventName, final String category, final String action, final String label) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        mFirebaseAnalytics.logEvent(eventName, bundle);

        Log.d(TAG, "sendEvent: category=" + category + ", action=" + action + ", label=" + label);
    }

    /**
     * Utilizzato per tracciare il tempo di risposta.
     *
     * @param timingCategory  la tag per ragruppare le risposte in un unica categoria del tipo "assets"
     * @param timeMilliseconds  di solito dovrebbe andare con la risposta in ms
     * @param timingName      che identifica la risposta, non obbligatorio ma consigliatissimo
     */
    public static void sendTiming(final String timingCategory, final Long timeMilliseconds, final String timingName) {
        // Cattura le info di risposta e le invia come eventi
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, timingCategory);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, timeMilliseconds);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, timingName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        Log.d(TAG, "sendTiming: timingCategory=" + timingCategory + ", timeMilliseconds=" + timeMilliseconds + ", timingName=" + timingName);
    }

}
