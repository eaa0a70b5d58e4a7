/*
 * Reads a barcode with the camera and opens the matching product page. decodeSingle delivers one
 * code to barcodeResult, which, when online, starts GetUrlProdottoTask to ask the web service for
 * the address. With an address the task replaces this fragment with ShopOnlineLightFragment on the
 * back stack; otherwise it shows a toast and calls decodeSingle again. The camera preview follows
 * the lifecycle, resumed in onResume and paused in onPause, and onResume also restores the drawer,
 * menu selection and title.
 */
package it.mivivia.app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.UrlBarcodeResponse;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.util.List;

/**
 * Barcode scanner. The web service turns the code read by the camera into the product's address,
 * which opens in ShopOnlineLightFragment.
 */
public class ScanFragment extends Fragment implements BarcodeCallback {

    private AppCompatActivity activity;
    private DecoratedBarcodeView barcodeView;
    private ProgressBar progressBar;

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        activity = (AppCompatActivity) getActivity();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.bringToFront();

        barcodeView = (DecoratedBarcodeView) view.findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.scan_istruzioni));
        // One code at a time. After an unknown code, scanning starts again.
        barcodeView.decodeSingle(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Scanner", activity);
        // Started here and paused in onPause, so the preview runs only while the fragment is
        // resumed.
        barcodeView.resume();

        ImageView logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_scanner);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_scanner);

        // Coming back from the product page, the side menu is put back.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Code read by the camera.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        if (CheckNetwork.isInternetAvailable(activity)) {
            progressBar.setVisibility(View.VISIBLE);
            // Scanning stays stopped while the request runs, so a second code cannot start a
            // second task.
            new GetUrlProdottoTask(result.getText()).execute();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            // Re-armed at once when offline, so the user can scan again after reconnecting.
            barcodeView.decodeSingle(this);
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Asks the web service for the address of the product with that barcode; null if unknown.
     */
    private class GetUrlProdottoTask extends AsyncTask<Void, Void, String> {

        private final String barcode;

        public GetUrlProdottoTask(String barcode) {
            this.barcode = barcode;
        }

        @Override
        protected String doInBackground(Void... voids) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            try {
                UrlBarcodeResponse response = pwsi.getProductUrlFromBarcode(barcode).execute().body();
                // A null body and a caught exception both end as null, which onPostExecute shows
                // as an unknown product.
                if (response != null) {
                    return response.getUrl();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            progressBar.setVisibility(View.GONE);
            if (url != null) {
                // Product page, shown even without login, like the search.
                ShopOnlineLightFragment shopOnlineLightFragment = new ShopOnlineLightFragment(url, true);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, shopOnlineLightFragment);
                // On the back stack, so Back recreates this view, and onCreateView calls
                // decodeSingle again.
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Toast.makeText(activity, getString(R.string.prodotto_non_trovato), Toast.LENGTH_SHORT).show();
                // ScanFragment.this is needed because, inside the task, this refers to the task,
                // not the callback.
                barcodeView.decodeSingle(ScanFragment.this);
            }
        }
    }
}
