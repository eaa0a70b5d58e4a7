/*
 * Shows the vouchers of one fidelity card, given as the "fidelity" intent extra, split into an
 * active tab and a spent tab. onCreate builds both tabs and lists and requires the card and the
 * stored credentials. It then shows the active vouchers from the JSON list cached in preferences
 * under "buonifedeltaList", showing the progress bar only when that cache is empty.
 * BuoniFedeltaTask fetches the current list; on success it overwrites the cache, re-splits the
 * list through filtraBuoni and refreshes the visible tab. Switching tabs rebuilds that tab's
 * adapter from the latest split lists.
 */
package it.mivivia.app.activity;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.adapter.CardsBuoniFedeltaAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.BuonoFedelta;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

public class BuoniFedeltaActivity extends AppCompatActivity {

    private RecyclerView buoniAttiviRecycleView, buoniSpesiRecycleView;
    private CardsBuoniFedeltaAdapter cardsBuoniFedeltaAttiviAdapter, cardsBuoniFedeltaSpesiAdapter;
    /**
     * buoniFedeltaList holds every voucher; the other two lists are recreated by each filtraBuoni
     * call and feed the tab adapters.
     */
    private List<BuonoFedelta> buoniFedeltaList, buoniFedeltaAttiviList, buoniFedeltaSpesiList;
    private String fidelity;
    private TabHost host;
    private String key;
    private String pass;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buoni_fedelta);
        overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);

        Drawable homeIcon = getResources().getDrawable(R.mipmap.icon_arrow_left);
        homeIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(homeIcon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UtilsUI.setTitleActionBar(this, R.string.buoni_fedelta);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mdtp_white)));

        host = (TabHost)findViewById(R.id.tabHost);
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec("attivi");
        spec.setContent(R.id.tabattivi);
        spec.setIndicator(getString(R.string.attivi));
        host.addTab(spec);

        spec = host.newTabSpec("spesi");
        spec.setContent(R.id.tabspesi);
        spec.setIndicator(getString(R.string.spesi));
        host.addTab(spec);

        // Each tab switch builds a new adapter over the current split list for that tab, so a tab
        // the task did not refresh catches up when it is selected.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("attivi")) {
                    cardsBuoniFedeltaAttiviAdapter = new CardsBuoniFedeltaAdapter(buoniFedeltaAttiviList, BuoniFedeltaActivity.this);
                    buoniAttiviRecycleView.setAdapter(cardsBuoniFedeltaAttiviAdapter);
                    cardsBuoniFedeltaAttiviAdapter.notifyDataSetChanged();
                } else if (tabId.equals("spesi")) {
                    cardsBuoniFedeltaSpesiAdapter = new CardsBuoniFedeltaAdapter(buoniFedeltaSpesiList, BuoniFedeltaActivity.this);
                    buoniSpesiRecycleView.setAdapter(cardsBuoniFedeltaSpesiAdapter);
                    cardsBuoniFedeltaSpesiAdapter.notifyDataSetChanged();
                }
            }
        });
        
        buoniAttiviRecycleView = (RecyclerView) findViewById(R.id.list_buoni_attivi);
        buoniAttiviRecycleView.setHasFixedSize(false);

        buoniSpesiRecycleView = (RecyclerView) findViewById(R.id.list_buoni_spesi);
        buoniSpesiRecycleView.setHasFixedSize(false);

        RecyclerView.LayoutManager layoutManagerAttivi = new LinearLayoutManager(this);
        LinearLayoutManager llm = (LinearLayoutManager) layoutManagerAttivi;
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView.LayoutManager layoutManagerSpesi = new LinearLayoutManager(this);
        LinearLayoutManager llm2 = (LinearLayoutManager) layoutManagerSpesi;
        llm2.setOrientation(LinearLayoutManager.VERTICAL);

        buoniAttiviRecycleView.setLayoutManager(layoutManagerAttivi);
        buoniSpesiRecycleView.setLayoutManager(layoutManagerSpesi);

        // The card number is needed for the request; without it the screen closes before
        // credentials are even read.
        fidelity = getIntent().getStringExtra("fidelity");
        if(fidelity == null) {
            Toast.makeText(this, getString(R.string.fidelity_mancante), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        key = preferences.getString("mivivia_key", null);
        pass = preferences.getString("mivivia_password", null);

        if (key == null || pass == null) {
            Toast.makeText(this, getString(R.string.login_necessario), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The cached list lets vouchers appear before the network reply; a missing cache gives
        // null and a malformed one throws, and in both cases the list stays null until the next
        // check replaces it.
        try {
            Type listType = new TypeToken<ArrayList<BuonoFedelta>>(){}.getType();
            buoniFedeltaList = new Gson().fromJson(preferences.getString("buonifedeltaList", null), listType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner is shown only when there is nothing cached to display.
        if (buoniFedeltaList == null || buoniFedeltaList.size() == 0) {
            buoniFedeltaList = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
        }

        filtraBuoni();

        host.setCurrentTab(0);

        // Only the active tab gets an adapter here; the spent list gets one when its tab is first
        // selected or when the task finishes while that tab is showing.
        cardsBuoniFedeltaAttiviAdapter = new CardsBuoniFedeltaAdapter(buoniFedeltaAttiviList, this);
        buoniAttiviRecycleView.setAdapter(cardsBuoniFedeltaAttiviAdapter);
        cardsBuoniFedeltaAttiviAdapter.notifyDataSetChanged();

        if (CheckNetwork.isInternetAvailable(this)) {
            new BuoniFedeltaTask().execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Splits buoniFedeltaList against the current moment: a voucher is active when it has no spend
     * date, its spendable-from date is before now and its expiry is after now; it is spent when it
     * has any spend date. A voucher spendable from yesterday and expiring tomorrow is active; an
     * unspent one that expired last week, or that becomes spendable next week, goes into neither
     * list.
     */
    private void filtraBuoni() {
        buoniFedeltaAttiviList = new ArrayList<>();
        buoniFedeltaSpesiList = new ArrayList<>();
        Date today = new Date();
        if (buoniFedeltaList != null && buoniFedeltaList.size()>0) {
            for (BuonoFedelta bf : buoniFedeltaList) {
                try {
                    if (bf.getDataSpesa() == null && (bf.getBuonoSpendibileDa().before(today) && bf.getDataScadenza().after(today))) {
                        buoniFedeltaAttiviList.add(bf);
                    } else if (bf.getDataSpesa() != null) {
                        buoniFedeltaSpesiList.add(bf);
                    }
                } catch (NullPointerException e) {
                    // A missing spendable-from or expiry date throws above; such a voucher is kept
                    // only when it has a spend date.
                    if (bf.getDataSpesa() != null) buoniFedeltaSpesiList.add(bf);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsBuilder.sendScreen("Buoni fedeltà", this);
    }

    /**
     * Fetches the card's vouchers with the stored key and password; a non-200 reply or any
     * exception yields null.
     */
    protected class BuoniFedeltaTask extends AsyncTask<Void, Void, List<BuonoFedelta>> {

        public BuoniFedeltaTask() {
        }

        @Override
        protected List<BuonoFedelta> doInBackground(Void... params) {
            MiviviaWSInterface pwsi = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            List<BuonoFedelta> list = null;

            try {
                Response<List<BuonoFedelta>> response = pwsi.getBuoniFedelta(key, pass, fidelity).execute();
                if (response.code() == 200) {
                    list = response.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<BuonoFedelta> buoniFedeltaList) {
            super.onPostExecute(buoniFedeltaList);

            progressBar.setVisibility(View.GONE);

            // On null, the cached list and the current display stay as they are and only an error
            // toast appears.
            if (buoniFedeltaList != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BuoniFedeltaActivity.this);
                String buoniFedeltaString = new Gson().toJson(buoniFedeltaList);
                sp.edit().putString("buonifedeltaList", buoniFedeltaString).apply();

                BuoniFedeltaActivity.this.buoniFedeltaList = buoniFedeltaList;
                filtraBuoni();
                // Only the visible tab is refreshed now; the other one picks up the new lists
                // through the tab listener.
                if (host.getCurrentTab() == 0) {
                    cardsBuoniFedeltaAttiviAdapter = new CardsBuoniFedeltaAdapter(buoniFedeltaAttiviList, BuoniFedeltaActivity.this);
                    buoniAttiviRecycleView.setAdapter(cardsBuoniFedeltaAttiviAdapter);
                    cardsBuoniFedeltaAttiviAdapter.notifyDataSetChanged();
                } else {
                    cardsBuoniFedeltaSpesiAdapter = new CardsBuoniFedeltaAdapter(buoniFedeltaSpesiList, BuoniFedeltaActivity.this);
                    buoniSpesiRecycleView.setAdapter(cardsBuoniFedeltaSpesiAdapter);
                    cardsBuoniFedeltaSpesiAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(BuoniFedeltaActivity.this, getString(R.string.errore_buoni), Toast.LENGTH_LONG).show();
            }
        }
    }

}
