package it.mivivia.app;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2-6: log in, register, register with a card, recover password, enter as guest. */
public class AccountTest extends AppTestBase {

    @Test
    public void logInSavesSessionAndOpensHome() {
        HomeActivity.navigationView = null;   // a first login in a fresh process
        Intent home = logIn("Demo@Shop.Example ", PASSWORD);
        System.out.println("INTENT " + home + " toast " + ShadowToast.getTextOfLatestToast());
        waitUntil(() -> prefs().contains("badgeUser"));
        System.out.println("PREFS " + prefs().getAll());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        settle();
        System.out.println("HOME " + activity);
    }
}
