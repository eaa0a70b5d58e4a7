package it.mivivia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.model.CustomTypefaceSpan;
import it.mivivia.app.model.EditTextMivivia;
import it.mivivia.app.model.RoundedBackgroundSpan;

/**
 * Classe dedicata al nascondimento della tastiera
 * <p/>
 * Assegna inoltre il font ai menu con un ciclo sulle voci.
 */
public final class UtilsUI {

    private static final String PRIVATE_PREFS_KEY = "key_user";

    /**
     * Nasconde la softkeyboard del telefono
     *
     * @param activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void setupUI(View view, final Activity activity) {

        // Nasconde la tastiera al tocco fuori dai campi di testo
        if (!(view instanceof EditTextMivivia)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView,activity);
            }
        }
    }

    /**
     * Da associare alla navigation view prima di crearla.
     *
     * @param navigationView
     */
    public static void buildNavigationView(final NavigationView navigationView, final Context ctx) {

        Menu menu = navigationView.getMenu();
        // assegno il font a tutti gli item del menu
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            //for aapplying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, ctx);
                }
            }

            applyFontToMenuItem(mi, ctx);
        }
    }

    /**
     * Applico il font al menu richiesto con stile di
     *
     * @param mi  singolo item del menu
     * @param ctx activity di riferimento
     */
    private static void applyFontToMenuItem(MenuItem mi, final Context ctx) {
        if (mi.getItemId() == R.id.menu_notifiche) {

            //creo la grafica
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/Avenir-Book.ttf");
            // recupero il contatore delle notifiche
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            Integer contatoreNotifiche = sp.getInt(Const.BADGE_USER, 0);
            String contatoreNotificheText = Integer.toString(contatoreNotifiche);

            // Se c'è qualche numero lo faccio vedere
            if (contatoreNotifiche > 0) {
                String numeroNotificheStyle = "  " + contatoreNotificheText + "  ";
                String boxTesto = ctx.getString(R.string.menu_notifiche);
                String testoTotale = boxTesto + "   " + numeroNotificheStyle + " ";
                SpannableString span = new SpannableString(testoTotale);
                span.setSpan(new CustomTypefaceSpan("", font), 0, boxTesto.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                span.setSpan(new RoundedBackgroundSpan(ctx), testoTotale.length() - (numeroNotificheStyle.length() + 2), testoTotale.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mi.setTitle(span);
            } else {
                SpannableString span = new SpannableString(ctx.getString(R.string.menu_notifiche));
                span.setSpan(new CustomTypefaceSpan("", font), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mi.setTitle(span);

            }
        } else {
            Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/Avenir-Book.ttf");
            SpannableString span = new SpannableString(mi.getTitle());
            span.setSpan(new CustomTypefaceSpan("", font), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(span);
        }
    }

    /**
     * Cambia il titolo della actionBar con quello richiesto
     */
    public static void setTitleActionBar(AppCompatActivity activity, int textId) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Avenir-Book.ttf");
        SpannableString span;
        if (textId == 0) {
            span = new SpannableString("");
        } else {
            span = new SpannableString(activity.getString(textId));
        }
        span.setSpan(new CustomTypefaceSpan("", font), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activity.getSupportActionBar().setTitle(span);
    }

    /**
     * Metodo di supporto per la selezione di voci del menu
     *
     * @param ctx    attuale activity per aggiornare il menu
     * @param nv     navigation view
     * @param itemId id del menu
     */
    public static void selectItemMenu(final Context ctx, final NavigationView nv, final int itemId) {
        nv.setCheckedItem(itemId);
    }

    /**
     * @param ctx    activity per assegnare lo shared preference.
     * @param object struttura dati da salvare in canchè.
     */
    public static void saveUser(final Context ctx, Object object) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        final Gson gson = new Gson();
        String json = gson.toJson(object);
        editor.putString(object.getClass().getSimpleName(), json);
        editor.commit();
    }

    /**
     * Metodo generico per recuperare qualsiasi istanza
     *
     * @param ctx   dell'apps per recuperare le shared pref
     * @param clazz class dell'oggetto da ritornare
     * @param <T>   Generico che si adatta automaticamente al clazz
     * @return
     */
    public static <T> T getUser(final Context ctx, Class<T> clazz) {
        final T obj;
        final SharedPreferences prefs = ctx.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        final Gson gson = new Gson();
        String json = prefs.getString(clazz.getSimpleName(), "");
        boolean isEmptyShared = (json == null || json.equals(""));
        if (isEmptyShared) {
            obj = null;
        } else {
            try {
                obj = gson.fromJson(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return obj;
    }
}
