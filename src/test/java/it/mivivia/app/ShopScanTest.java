/*
 * Checks the barcode scanner and the online shop inside HomeActivity, reusing HomeTest's static
 * helpers to open Home and to read the shown fragment, the title and the WebView URL. Scan results
 * go straight into ScanFragment's barcodeResult callback, so no camera is involved. Camera
 * permission is granted or withheld through the application shadow to test the gate in front of
 * the scanner. The shop tests read the WebView's cookie, the loaded URL and the POST body sent
 * with shop links, for a logged-in user and for a guest.
 */
package it.mivivia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.mivivia.app.activity.HomeActivity;
import it.mivivia.app.activity.LoginActivity;
import it.mivivia.app.fragment.ScanFragment;
import it.mivivia.app.fragment.ShopOnlineLightFragment;

import static it.mivivia.app.HomeTest.drawer;
import static it.mivivia.app.HomeTest.loadedUrl;
import static it.mivivia.app.HomeTest.openHome;
import static it.mivivia.app.HomeTest.shown;
import static it.mivivia.app.HomeTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Barcode scan to the product page, shop online with the session. */
public class ShopScanTest extends AppTestBase {

    /**
     * Builds an EAN-13 result with no raw bytes, points or source data, as the scanner library
     * would deliver it. The cast fails unless the scanner is the shown fragment.
     */
    static void scan(HomeActivity home, String code) {
        ((ScanFragment) shown(home)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
    }

    @Test
    public void scannedCodeOpensProductPage() {
        // The permission is granted up front so the drawer item goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = openHome(null);
        drawer(home, R.id.menu_scanner);
        assertTrue(shown(home) instanceof ScanFragment);
        assertEquals("Scanner", title(home));

        // An unknown code shows a toast and keeps the scanner on screen.
        scan(home, "0000000000000");
        waitUntil(() -> "Prodotto non trovato".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(home) instanceof ScanFragment);

        // A known code resolves to a product page that opens in the light shop fragment.
        scan(home, "8001234567890");
        waitUntil(() -> shown(home) instanceof ShopOnlineLightFragment);
        assertEquals("https://www.shop.example/prodotti/crema-viso-idratante", loadedUrl(home));

        // recreated by the system (rotation, process restore): the same page, still free for a guest
        FragmentManager fm = home.getSupportFragmentManager();
        // Moving the saved state into a new instance mirrors a system re-creation: the page must
        // come back from that state alone, with no login dialog for a guest.
        ShopOnlineLightFragment recreated = new ShopOnlineLightFragment();
        recreated.setInitialSavedState(fm.saveFragmentInstanceState(shown(home)));
        fm.beginTransaction().replace(R.id.fragment_container, recreated).commitNow();
        assertEquals("https://www.shop.example/prodotti/crema-viso-idratante", loadedUrl(home));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scannerOpensOnceAndOnlyWithTheCamera() {
        HomeActivity home = openHome(null);
        // The count sits in an array so the anonymous callback can change it.
        int[] opened = {0};
        // Each ScanFragment creation is counted; false limits the callback to this manager's own
        // fragments, not child ones.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof ScanFragment) {
                    opened[0]++;
                }
            }
        }, false);
        // Without the permission, the drawer item asks for the camera instead of opening the
        // scanner.
        drawer(home, R.id.menu_scanner);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        tap(home.findViewById(R.id.scan_search));
        // A tap on the scan button asks again, this time with the activity's own request code, and
        // still creates no scanner.
        assertEquals(69, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(0, opened[0]);

        // Once the permission is granted, one tap creates exactly one ScanFragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(home.findViewById(R.id.scan_search));
        assertTrue(shown(home) instanceof ScanFragment);
        assertEquals(1, opened[0]);
    }

    @Test
    public void shopOnlineCarriesTheSession() {
        // A logged-in user reaches the shop with no dialog.
        HomeActivity home = openHome(logIn(EMAIL, PASSWORD));
        drawer(home, R.id.menu_online_shop);
        assertTrue(shown(home) instanceof ShopOnlineLightFragment);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://www.shop.example", loadedUrl(home));
        String key = prefs().getString("mivivia_key", null);
        // The shop domain's cookie holds the part of mivivia_key before its first semicolon.
        assertTrue(CookieManager.getInstance().getCookie("https://www.shop.example").contains(key.split(";")[0]));

        // shop links get the user's pid/ppwd in a POST body, not in the url; other links stay as they are
        WebView web = shown(home).getView().findViewById(R.id.webview_shop_mivivia);
        // A shop URL keeps its query string and gets the credentials in the POST body.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.shop.example/prodotti/x?colore=rosso");
        assertEquals("https://www.shop.example/prodotti/x?colore=rosso", loadedUrl(home));
        assertEquals("pid=" + Uri.encode(key) + "&ppwd=" + Uri.encode(key), postData(web));
        // A link to another host loads as given.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other.example/");
        assertEquals("https://www.other.example/", loadedUrl(home));

        // a volume key asks nothing; back still asks before leaving
        onlyBackAsksToLeave(home);
    }

    @Test
    public void shopOnlineAsksAGuestToLogIn() {
        HomeActivity home = openHome(null);
        // A guest reaching the shop from the tab bar still gets the page, but under a dialog
        // asking to log in; its positive button starts login and finishes Home.
        tap(home.findViewById(R.id.tabbar_catalogo));
        assertTrue(shown(home) instanceof ShopOnlineLightFragment);
        assertEquals("https://www.shop.example", loadedUrl(home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.attenzione_non_loggato_webview), shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        nextStarted(LoginActivity.class);
        assertTrue(home.isFinishing());
    }
}
