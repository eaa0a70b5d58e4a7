/*
 * Shows one store's detail screen: address, phone, today's hours with an open or closed label,
 * closing days, a picture gallery, and a box driven by three tabs that switches between beauty
 * time events, Sunday openings and up to four special openings. The store arrives serialized in
 * the fragment arguments. If a beauty time list for that store id is cached in the default shared
 * preferences, onCreateView fills the screen at once; otherwise it leaves the white loading
 * overlay in front. GetBeautyTimeTask then fetches the beauty times in the background, puts them
 * on the store and in the cache, refills every view and redraws the tab recorded in tabClicked.
 * onResume turns the activity's toolbar into a back button and locks the drawer, and the options
 * menu opens a map intent at the store's coordinates.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.adapter.PagerGalleryStoreAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.BeautyTime;
import it.mivivia.app.model.BeautyTimeResponse;
import it.mivivia.app.model.SpecialOpening;
import it.mivivia.app.model.Store;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.model.Week;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.DownloadListImagesTask;

import java.lang.reflect.Type;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Response;

public class DettaglioStoreFragment extends Fragment {

    /**
     * Tab identifiers kept in tabClicked, so the background refresh knows which content to redraw
     * in the event boxes.
     */
    private static final int BEAUTY_TIME = 1;
    private static final int APERTURE_DOMENICALI = 2;
    private static final int APERTURE_SPECIALI = 3;
    /**
     * Full-screen overlay holding the spinner. It stays white while nothing is cached, becomes
     * transparent when data is shown, and is hidden at the end of GetBeautyTimeTask.onPostExecute.
     */
    RelativeLayout progressBar;
    /**
     * Pattern used both to format the current time and to parse each end of today's hours, so
     * setTextApertoChiuso compares hours and minutes only.
     */
    protected final String FORMAT_TIME = "HH:mm";
    private OnFragmentInteractionListener mListener;
    private AppCompatActivity activity;
    /**
     * Copied from the store in onCreate. It builds the preferences key "beautyTimes" + idStore,
     * the web service request and the analytics labels.
     */
    private Long idStore;
    private TextViewMivivia cittaPager;
    private TextViewMivivia secondoDescDettaglioStore;
    private TextViewMivivia indirizzoDettaglioStore;
    private TextViewMivivia capCittaDettaglioStore;
    private TextViewMivivia telefonoDettaglioStore;
    private TextViewMivivia textApertoChiuso;
    private TextViewMivivia giorniChiusura;
    private TextViewMivivia orariDettaglioStore;
    private PagerGalleryStoreAdapter mGalleryPagerAdapter;
    private ViewPager mViewPager;
    /**
     * The store on screen. onCreate reads it from the arguments, and GetBeautyTimeTask replaces
     * its beauty time list with the fetched one.
     */
    private Store dettaglioStore;
    private Toolbar toolbar;
    private ImageView logoMivivia;
    private ProgressBar circleBar;
    private View tabBeautyTime;
    private View tabApertureDomenicali;
    private View tabApertureSpeciali;
    /**
     * Currently selected tab. It starts at BEAUTY_TIME to match the icon tint that onCreateView
     * sets first.
     */
    private int tabClicked = BEAUTY_TIME;
    private LinearLayout boxTelefonoDettaglioStore;
    /**
     * Beauty time list shared by the cache read in onCreateView and the background task, which
     * overwrites it and writes it back as JSON.
     */
    private List<BeautyTime> beautyTimes;

    /**
     * Four sets of title, date and description views. Box 1 serves every tab, and boxes 2 to 4
     * serve only the special openings list, one box per entry index.
     */
    private TextViewMivivia descrizioneBoxEvento1;
    private TextViewMivivia titoloBoxEvento1;
    private TextViewMivivia dateBoxEvento1;
    private TextViewMivivia descrizioneBoxEvento2;
    private TextViewMivivia titoloBoxEvento2;
    private TextViewMivivia dateBoxEvento2;
    private TextViewMivivia descrizioneBoxEvento3;
    private TextViewMivivia titoloBoxEvento3;
    private TextViewMivivia dateBoxEvento3;
    private TextViewMivivia descrizioneBoxEvento4;
    private TextViewMivivia titoloBoxEvento4;
    private TextViewMivivia dateBoxEvento4;

    private Menu menu;


    public DettaglioStoreFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the store under the "store" key that onCreate reads back. Because putSerializable is
     * used, Store must be Serializable.
     */
    public static DettaglioStoreFragment newInstance(Store store) {
        DettaglioStoreFragment fragment = new DettaglioStoreFragment();
        Bundle args = new Bundle();
        args.putSerializable("store", store);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the navigation action does
        // not appear.
        setHasOptionsMenu(true);

        // When there are no arguments, both dettaglioStore and idStore stay null.
        if (getArguments() != null) {
            dettaglioStore = (Store) getArguments().getSerializable("store");
            idStore = dettaglioStore.getId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dettaglio_store, container, false);

        // The toolbar belongs to the host activity, not to this layout; onResume replaces its
        // navigation click handler.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();

        // Reads the cache written by GetBeautyTimeTask. If there is no entry for this id, the
        // stored string is null and Gson returns null; that null selects the loading branch below.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Type listType = new TypeToken<ArrayList<BeautyTime>>() {
        }.getType();
        beautyTimes = new Gson().fromJson(preferences.getString("beautyTimes" + idStore, null), listType);

        progressBar = (RelativeLayout) v.findViewById(R.id.layout_circle);
        // The white background covers the empty screen until data arrives. bringToFront keeps the
        // overlay and its spinner above the sibling views.
        progressBar.setBackgroundColor(Color.WHITE);
        progressBar.bringToFront();

        circleBar = (ProgressBar) v.findViewById(R.id.progressBar);
        circleBar.bringToFront();

        cittaPager = (TextViewMivivia) v.findViewById(R.id.text_city_store_image);
        secondoDescDettaglioStore = (TextViewMivivia) v.findViewById(R.id.second_description_dettaglio_store);
        indirizzoDettaglioStore = (TextViewMivivia) v.findViewById(R.id.indirizzo_dettaglio_store);
        capCittaDettaglioStore = (TextViewMivivia) v.findViewById(R.id.cap_citta_dettaglio_store);
        telefonoDettaglioStore = (TextViewMivivia) v.findViewById(R.id.telefono_dettaglio_store);
        boxTelefonoDettaglioStore = (LinearLayout) v.findViewById(R.id.box_telefono_dettaglio_store);
        textApertoChiuso = (TextViewMivivia) v.findViewById(R.id.text_aperto_chiuso);
        giorniChiusura = (TextViewMivivia) v.findViewById(R.id.giorno_chiusura_dettaglio_store);
        orariDettaglioStore = (TextViewMivivia) v.findViewById(R.id.orari_dettaglio_store);
        descrizioneBoxEvento1 = (TextViewMivivia) v.findViewById(R.id.descrizione_box_evento1);
        titoloBoxEvento1 = (TextViewMivivia) v.findViewById(R.id.titolo_box_evento1);
        dateBoxEvento1 = (TextViewMivivia) v.findViewById(R.id.date_box_evento1);
        descrizioneBoxEvento2 = (TextViewMivivia) v.findViewById(R.id.descrizione_box_evento2);
        titoloBoxEvento2 = (TextViewMivivia) v.findViewById(R.id.titolo_box_evento2);
        dateBoxEvento2 = (TextViewMivivia) v.findViewById(R.id.date_box_evento2);
        descrizioneBoxEvento3 = (TextViewMivivia) v.findViewById(R.id.descrizione_box_evento3);
        titoloBoxEvento3 = (TextViewMivivia) v.findViewById(R.id.titolo_box_evento3);
        dateBoxEvento3 = (TextViewMivivia) v.findViewById(R.id.date_box_evento3);
        descrizioneBoxEvento4 = (TextViewMivivia) v.findViewById(R.id.descrizione_box_evento4);
        titoloBoxEvento4 = (TextViewMivivia) v.findViewById(R.id.titolo_box_evento4);
        dateBoxEvento4 = (TextViewMivivia) v.findViewById(R.id.date_box_evento4);

        tabBeautyTime = v.findViewById(R.id.tab_beauty_time);
        tabApertureDomenicali = v.findViewById(R.id.tab_aperture_domenicali);
        tabApertureSpeciali = v.findViewById(R.id.tab_aperture_speciali);

        // Starts with only box 1 visible, which fits the default beauty time tab.
        hideOtherTV();

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so the phone row shows the standard touch
        // ripple or highlight.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        boxTelefonoDettaglioStore.setBackgroundResource(typedValue.resourceId);

        boxTelefonoDettaglioStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the tap, then opens the dialer with the shown number filled in. ACTION_DIAL
                // only prepares the call, and the user still confirms it.
                AnalyticsBuilder.sendEvent("select_content", "UX",
                        "Telefona store - " + String.valueOf(idStore),
                        "Telefona store - " + dettaglioStore.getName());

                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefonoDettaglioStore.getText()));
                activity.startActivity(i);
            }
        });

        // Cached data exists, so every view is filled now from the serialized store, and the fetch
        // below refreshes it afterwards.
        if (beautyTimes != null) {
            progressBar.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

            cittaPager.setText(dettaglioStore.getLocality().toUpperCase());
            secondoDescDettaglioStore.setVisibility(View.GONE);
            indirizzoDettaglioStore.setText(dettaglioStore.getStreet());
            capCittaDettaglioStore.setText(dettaglioStore.getCap() + ", " + dettaglioStore.getLocality());
            telefonoDettaglioStore.setText(dettaglioStore.getPhone());
            // Today's hours appear exactly as received, for example "09:00-19:30"; the same string
            // drives the open or closed label.
            orariDettaglioStore.setText(getOrariOggi());
            setTextApertoChiuso(textApertoChiuso);

            Week weekThis = dettaglioStore.getOpeningHours().getThisWeek();
            if (weekThis != null) {
                // Week builds the closing-days text and receives the activity, which it can use
                // for resources.
                String giorniChiusuraS = weekThis.getClosingDays(activity);
                giorniChiusura.setText(giorniChiusuraS);
            }

            //beauty time
            if (dettaglioStore.getBeautyTime() != null && dettaglioStore.getBeautyTime().size() > 0) {
                // Placeholder description; the block further down overwrites it with the first
                // beauty time's title.
                descrizioneBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getSubtitle());
            } else {
                descrizioneBoxEvento1.setText(activity.getString(R.string.nessun_beauty_time));
            }

            // If the store has no gallery, an empty list is passed, so the adapter and the
            // indicator still get a valid source with no pages.
            List<String> pics = dettaglioStore.getGallery() != null ? dettaglioStore.getGallery().getGalleryImages() : new ArrayList<String>();

            mGalleryPagerAdapter = new PagerGalleryStoreAdapter(pics, getActivity());
            mViewPager = (ViewPager) v.findViewById(R.id.pager_gallery_store);
            CircleIndicator indicator = (CircleIndicator) v.findViewById(R.id.shape_gallery_current);
            mViewPager.setAdapter(mGalleryPagerAdapter);
            indicator.setViewPager(mViewPager);
            // Registering the indicator's observer keeps its dots in step when the adapter's data
            // changes.
            mGalleryPagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

            progressBar.setBackgroundColor(Color.TRANSPARENT);
            if (dettaglioStore.getBeautyTime() != null && dettaglioStore.getBeautyTime().size() > 0) {
                // Box 1 takes the first beauty time's subtitle as its title, its date range in the
                // date row, and its title as the description.
                titoloBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getSubtitle().trim());
                setDateOreBoxBeautyTime(dateBoxEvento1);
                descrizioneBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getTitle().trim());
            }

            // The refresh runs only when a network is available; offline, the cached content stays
            // and only a toast appears.
            if (CheckNetwork.isInternetAvailable(activity)) {
                new GetBeautyTimeTask(v, idStore).execute();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            // No cache: the white overlay stays in front until GetBeautyTimeTask.onPostExecute
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        final ImageView imgBeautyTime = (ImageView) v.findViewById(R.id.img_beauty_time);
        final ImageView imgApertureDomenicali = (ImageView) v.findViewById(R.id.img_aperture_domenicali);
        final ImageView imgApertureSpeciali = (ImageView) v.findViewById(R.id.img_aperture_speciali);

        // The selected tab's icon is tinted colorPrimary and the others white; each click handler
        // below repeats this with its own tab.
        imgBeautyTime.setColorFilter(activity.getResources().getColor(R.color.colorPrimary));
        imgApertureSpeciali.setColorFilter(activity.getResources().getColor(R.color.white));
        imgApertureDomenicali.setColorFilter(activity.getResources().getColor(R.color.white));

        // Beauty time tab. It records the selection, resets box 1 to the placeholder and hides
        // boxes 2 to 4, gives this circle the circle_white background and the others
        // circle_white_clicked, then fills box 1 from the first beauty time if there is one.
        tabBeautyTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabClicked = BEAUTY_TIME;

                titoloBoxEvento1.setText("");
                dateBoxEvento1.setText("");
                descrizioneBoxEvento1.setText(getString(R.string.nessun_beauty_time));
                hideOtherTV();

                tabBeautyTime.setBackground(activity.getResources().getDrawable(R.drawable.circle_white));
                tabBeautyTime.setAlpha(1f);
                tabApertureDomenicali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));
                tabApertureSpeciali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));

                imgBeautyTime.setColorFilter(activity.getResources().getColor(R.color.colorPrimary));
                imgApertureDomenicali.setColorFilter(activity.getResources().getColor(R.color.white));
                imgApertureSpeciali.setColorFilter(activity.getResources().getColor(R.color.white));

                // The same fill as on first display. With an empty or null list, box 1 keeps only
                // the placeholder text.
                if (dettaglioStore != null && dettaglioStore.getBeautyTime() != null && dettaglioStore.getBeautyTime().size() > 0) {
                    titoloBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getSubtitle().trim());
                    setDateOreBoxBeautyTime(dateBoxEvento1);
                    descrizioneBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getTitle().trim());
                } else {
                    titoloBoxEvento1.setText("");
                    dateBoxEvento1.setText("");
                    descrizioneBoxEvento1.setText(getString(R.string.nessun_beauty_time));
                }
            }
        });

        // Sunday tab. Box 1's title reads open or closed depending on whether this week has a
        // Sunday value, and the date row shows that value as it is.
        tabApertureDomenicali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabClicked = APERTURE_DOMENICALI;
                titoloBoxEvento1.setText("");
                dateBoxEvento1.setText("");
                descrizioneBoxEvento1.setText(getString(R.string.nessun_beauty_time));
                hideOtherTV();

                tabBeautyTime.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));
                tabApertureDomenicali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white));
                tabApertureDomenicali.setAlpha(1f);
                tabApertureSpeciali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));

                imgBeautyTime.setColorFilter(activity.getResources().getColor(R.color.white));
                imgApertureSpeciali.setColorFilter(activity.getResources().getColor(R.color.white));
                imgApertureDomenicali.setColorFilter(activity.getResources().getColor(R.color.colorPrimary));

                // A non-null Sunday entry counts as open. In the closed branch the date row keeps
                // the empty text set a few lines above.
                if (dettaglioStore != null && dettaglioStore.getOpeningHours().getThisWeek() != null && dettaglioStore.getOpeningHours().getThisWeek().getSunday() != null) {
                    titoloBoxEvento1.setText(getString(R.string.domenica_aperto));
                    dateBoxEvento1.setText(dettaglioStore.getOpeningHours().getThisWeek().getSunday());
                    descrizioneBoxEvento1.setText("");
                } else {
                    descrizioneBoxEvento1.setText("");
                    titoloBoxEvento1.setText(getString(R.string.domenica_chiuso));
                }
            }
        });

        // Special openings tab. Unlike the other tabs it does not call hideOtherTV. Each entry
        // index from 0 to 3 fills and shows its own box, with the date row hidden.
        tabApertureSpeciali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabClicked = APERTURE_SPECIALI;
                titoloBoxEvento1.setText("");
                dateBoxEvento1.setText("");
                descrizioneBoxEvento1.setText(getString(R.string.nessun_beauty_time));

                tabBeautyTime.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));
                tabApertureDomenicali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white_clicked));
                tabApertureSpeciali.setBackground(activity.getResources().getDrawable(R.drawable.circle_white));
                tabApertureSpeciali.setAlpha(1f);

                imgBeautyTime.setColorFilter(activity.getResources().getColor(R.color.white));
                imgApertureSpeciali.setColorFilter(activity.getResources().getColor(R.color.colorPrimary));
                imgApertureDomenicali.setColorFilter(activity.getResources().getColor(R.color.white));

                if (dettaglioStore != null && dettaglioStore.getSpecialsOpenings().getSpecialOpenings() != null && dettaglioStore.getSpecialsOpenings().getSpecialOpenings().size() > 0) {
                    for (int i = 0; i < (dettaglioStore.getSpecialsOpenings().getSpecialOpenings().size()); i++) {
                        SpecialOpening specialOpening = dettaglioStore.getSpecialsOpenings().getSpecialOpenings().get(i);
                        // Example: with two entries, i=0 fills box 1 and i=1 fills box 2. Entries
                        // from the fifth on match no case and are not shown.
                        switch (i) {
                            case 0:
                                titoloBoxEvento1.setText(specialOpening.getPresent().trim());
                                titoloBoxEvento1.setVisibility(View.VISIBLE);
                                dateBoxEvento1.setVisibility(View.GONE);

                                // The description row is shown only for a non-empty note;
                                // otherwise it is set to GONE, so no blank line is left in the
                                // box.
                                if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                    descrizioneBoxEvento1.setText(specialOpening.getNote().trim());
                                    descrizioneBoxEvento1.setVisibility(View.VISIBLE);
                                } else {
                                    descrizioneBoxEvento1.setVisibility(View.GONE);
                                }
                                break;
                            case 1:
                                titoloBoxEvento2.setText(specialOpening.getPresent().trim());
                                titoloBoxEvento2.setVisibility(View.VISIBLE);
                                dateBoxEvento2.setVisibility(View.GONE);

                                if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                    descrizioneBoxEvento2.setText(specialOpening.getNote().trim());
                                    descrizioneBoxEvento2.setVisibility(View.VISIBLE);
                                } else {
                                    descrizioneBoxEvento2.setVisibility(View.GONE);
                                }
                                break;
                            case 2:
                                titoloBoxEvento3.setText(specialOpening.getPresent().trim());
                                titoloBoxEvento3.setVisibility(View.VISIBLE);
                                dateBoxEvento3.setVisibility(View.GONE);

                                if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                    descrizioneBoxEvento3.setText(specialOpening.getNote().trim());
                                    descrizioneBoxEvento3.setVisibility(View.VISIBLE);
                                } else {
                                    descrizioneBoxEvento3.setVisibility(View.GONE);
                                }
                                break;
                            case 3:
                                titoloBoxEvento4.setText(specialOpening.getPresent().trim());
                                titoloBoxEvento4.setVisibility(View.VISIBLE);
                                dateBoxEvento4.setVisibility(View.GONE);

                                if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                    descrizioneBoxEvento4.setText(specialOpening.getNote().trim());
                                    descrizioneBoxEvento4.setVisibility(View.VISIBLE);
                                } else {
                                    descrizioneBoxEvento4.setVisibility(View.GONE);
                                }
                                break;
                        }
                    }
                } else {
                    // With no special openings, box 1 shows the same placeholder text as the empty
                    // beauty time case.
                    titoloBoxEvento1.setText("");
                    dateBoxEvento1.setText("");
                    descrizioneBoxEvento1.setText(getString(R.string.nessun_beauty_time));
                }
            }
        });

        // Starts the background fetch. Offline, only a toast appears, and without a cache the
        // white overlay remains.
        if (CheckNetwork.isInternetAvailable(activity)) {
            new GetBeautyTimeTask(v, idStore).execute();
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    /**
     * Boxes 2 to 4 are used only by the special openings list, and other tabs show box 1 alone,
     * with the date and description rows that the special openings tab may have hidden.
     */
    private void hideOtherTV() {
        dateBoxEvento1.setVisibility(View.VISIBLE);
        descrizioneBoxEvento1.setVisibility(View.VISIBLE);
        titoloBoxEvento2.setVisibility(View.GONE);
        dateBoxEvento2.setVisibility(View.GONE);
        descrizioneBoxEvento2.setVisibility(View.GONE);
        titoloBoxEvento3.setVisibility(View.GONE);
        dateBoxEvento3.setVisibility(View.GONE);
        descrizioneBoxEvento3.setVisibility(View.GONE);
        titoloBoxEvento4.setVisibility(View.GONE);
        dateBoxEvento4.setVisibility(View.GONE);
        descrizioneBoxEvento4.setVisibility(View.GONE);
    }

    private void setDateOreBoxSpecialOpenings(TextViewMivivia text, SpecialOpening specialOpening) {
    }

    /**
     * Uses the first beauty time. When the start and end getValueD values are equal, it writes
     * "il" with the long start text; otherwise it writes "dal" start "al" end, using string
     * resources. The caller must make sure the store's beauty time list is not null.
     */
    private void setDateOreBoxBeautyTime(TextViewMivivia text) {
        if (dettaglioStore.getBeautyTime().size() > 0) {
            BeautyTime beautyTime = dettaglioStore.getBeautyTime().get(0);
            if (beautyTime.getStartsAt().getValueD().equals(beautyTime.getEndsAt().getValueD()))
                text.setText(getString(R.string.il) + " " + beautyTime.getStartsAt().getLongD());
            else
                text.setText(getString(R.string.dal) + " " + beautyTime.getStartsAt().getLongD() + " " + getString(R.string.al) + " " + beautyTime.getEndsAt().getLongD());
        }
    }

    /**
     * Sets the label from today's hours string. A null or empty string gives "closed". A string
     * that splits on "-" into anything other than two parts, such as "09:00-13:00-15:00-19:00"
     * with four parts, gives the generic hours text. Otherwise both ends are parsed and compared
     * with the current time.
     */
    private void setTextApertoChiuso(TextViewMivivia text) {
        Calendar c = Calendar.getInstance();
        Date d = new Date();

        if (dettaglioStore.getOpeningHours().getToday() != null && dettaglioStore.getOpeningHours().getToday().length() > 0) {
            String[] orari = dettaglioStore.getOpeningHours().getToday().split("-");
            if (orari.length == 2) {
                // compare only the time of day, as the opening hours carry no date
                Time timeNow = getTime(new SimpleDateFormat(FORMAT_TIME).format(d));
                Time timeOpen = getTime(orari[0]);
                Time timeClose = getTime(orari[1]);
                // Both ends are exclusive. For "09:00-19:30", the label says open at 12:15, but
                // closed at exactly 09:00 or 19:30. If any of the three times fails to parse, the
                // label says closed.
                if (timeNow != null && timeOpen != null && timeClose != null
                        && timeOpen.before(timeNow) && timeClose.after(timeNow)) {
                    text.setText(activity.getResources().getText(R.string.ora_aperto));
                } else {
                    text.setText(activity.getResources().getText(R.string.ora_chiuso));
                }
            } else {
                //orario non espresso in modo corretto!
                text.setText(activity.getResources().getText(R.string.orari_aperture));
            }
        } else {
            text.setText(activity.getResources().getText(R.string.ora_chiuso));
        }
    }

    /**
     * Parses an HH:mm string into java.sql.Time. SimpleDateFormat fills in 1 January 1970 as the
     * date, so any two results compare by time of day alone. A ParseException is reported to
     * Firebase Crash, and the method then returns null, which setTextApertoChiuso checks for.
     */
    @NonNull
    private Time getTime(String time) {
        Time parsedTime;
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_TIME);
        try {
            Date parsedDate = format.parse(time);
            parsedTime = new Time(parsedDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            parsedTime = null;
        }
        return parsedTime;
    }

    /**
     * Returns today's hours string unchanged; it can be null or empty.
     */
    private String getOrariOggi() {
        return dettaglioStore.getOpeningHours().getToday();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the screen view each time the fragment resumes, labelled with the store id.
        AnalyticsBuilder.sendScreen("Dettaglio store - " + idStore, activity);

        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);

        // Shows the up arrow and locks the drawer closed, so a swipe cannot open it while this
        // screen is up.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Back via the toolbar pops this fragment and removes the up arrow. It then installs a new
        // ActionBarDrawerToggle and calls syncState, so the previous screen gets back the drawer
        // icon and the toggle behaviour.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.setDrawerListener(toggle);
                toggle.syncState();
            }
        });
    }

    /**
     * Starts DownloadListImagesTask on the thread pool and blocks the calling thread on get()
     * until the downloads finish. Offline, after an interruption or after a failed execution, it
     * returns the empty list created first.
     */
    private List<Bitmap> getBitmaps(List<String> urlBitmaps) {

        List<Bitmap> bitmaps = new ArrayList<>();

        try {
            if (CheckNetwork.isInternetAvailable(activity)) {
                bitmaps = new DownloadListImagesTask(urlBitmaps).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

        return bitmaps;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the navigation menu and tints every icon colorPrimary. mutate() gives each
        // drawable its own state, so the tint does not spread to other uses of the same icon
        // resource.
        inflater.inflate(R.menu.menu_navigation_list, menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logs the navigation request, then opens a map app.
        if (item.getItemId() == R.id.action_navigation) {
            AnalyticsBuilder.sendEvent("select_content", "UX",
                    "Naviga store - " + idStore,
                    "Naviga store - " + dettaglioStore.getName());

            // Geo URIs put latitude first, so coordinate element 1 comes before element 0. With a
            // list holding 9.19 then 45.46, the URI reads geo:45.46,9.19?q=45.46,9.19, followed by
            // a label in parentheses that is the list's toString.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:" + dettaglioStore.getPosition().getDataPosition().getCoordinates().get(1) + "," + dettaglioStore.getPosition().getDataPosition().getCoordinates().get(0) + "?q=" + dettaglioStore.getPosition().getDataPosition().getCoordinates().get(1) + "," + dettaglioStore.getPosition().getDataPosition().getCoordinates().get(0) + "(" + dettaglioStore.getPosition().getDataPosition().getCoordinates() + ")"));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards to the host only while attached; between onDetach and the next onAttach the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity does not implement the listener, attaching fails at once, so the
        // mismatch shows up when the fragment is added rather than on the first interaction.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detaching avoids calling into an activity that no
        // longer holds this fragment.
        mListener = null;
    }

    /**
     * Must be implemented by the activity hosting this fragment to receive
     * its interaction events.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the store's beauty times in doInBackground, updates the shared list and the store,
     * and caches them as JSON. onPostExecute then refills every view from the fields and redraws
     * the tab in tabClicked. The Bitmap result carries nothing: every path of doInBackground
     * returns null.
     */
    private class GetBeautyTimeTask extends AsyncTask<Void, Void, List<Bitmap>> {

        /**
         * Root view of the fragment, used to find the gallery pager and its indicator again.
         */
        View v;
        /**
         * Shadows the fragment's idStore and receives the same value from onCreateView.
         */
        private final Long idStore;

        public GetBeautyTimeTask(View v, Long idStore) {
            this.v = v;
            this.idStore = idStore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Bitmap> doInBackground(Void... params) {

            MiviviaWSInterface client = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            {
                try {
                    // execute() runs the Retrofit call synchronously, which this background thread
                    // allows.
                    Response<BeautyTimeResponse> response = client.getBeautyTime(idStore).execute();
                    // If the body has null data, the previous list (cached or from the arguments)
                    // is kept. Any exception from the call or from reading the body ends the task
                    // before the cache write.
                    if (response.body().getData() != null) {
                        beautyTimes = response.body().getData();
                        dettaglioStore.setBeautyTime(beautyTimes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (dettaglioStore != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // Writes under the same key that onCreateView reads. commit() writes
                    // synchronously, which this background thread can afford.
                    preferences.edit().putString("beautyTimes" + idStore, new Gson().toJson(beautyTimes)).commit();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            // A null activity means the fragment was detached while the request ran, so no views
            // or resources are touched.
            if (DettaglioStoreFragment.this.getActivity() != null) {

                if (dettaglioStore != null) {

                    AnalyticsBuilder.sendEvent("view_item", "UX",
                            "Dettaglio store - " + idStore,
                            "Dettaglio store - " + dettaglioStore.getName());

                    // Made transparent first; the overlay is removed entirely at the end of this
                    // method.
                    progressBar.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

                    cittaPager.setText(dettaglioStore.getLocality().toUpperCase());
                    indirizzoDettaglioStore.setText(dettaglioStore.getStreet());
                    capCittaDettaglioStore.setText(dettaglioStore.getCap() + ", " + dettaglioStore.getLocality());
                    telefonoDettaglioStore.setText(dettaglioStore.getPhone());
                    orariDettaglioStore.setText(getOrariOggi());
                    setTextApertoChiuso(textApertoChiuso);
                    Week week = dettaglioStore.getOpeningHours().getThisWeek();
                    if (week != null) {
                        giorniChiusura.setText(week.getClosingDays(activity));
                    }

                    if (dettaglioStore.getBeautyTime() != null && dettaglioStore.getBeautyTime().size() > 0) {
                        // Placeholder description; the tab-specific branch below may replace it.
                        descrizioneBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getTitle());
                    } else {
                        descrizioneBoxEvento1.setText(activity.getString(R.string.nessun_beauty_time));
                    }

                    List<String> pics = dettaglioStore.getGallery() != null ? dettaglioStore.getGallery().getGalleryImages() : new ArrayList<String>();

                    // The gallery is rebuilt with a new adapter, even when the store's pictures
                    // did not change.
                    mGalleryPagerAdapter = new PagerGalleryStoreAdapter(pics, getActivity());
                    mViewPager = (ViewPager) v.findViewById(R.id.pager_gallery_store);
                    CircleIndicator indicator = (CircleIndicator) v.findViewById(R.id.shape_gallery_current);
                    mViewPager.setAdapter(mGalleryPagerAdapter);
                    indicator.setViewPager(mViewPager);
                    mGalleryPagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());

                    // Redraws the selected tab with the refreshed store. In the special openings
                    // branch the date rows are made visible, whereas the tab click hides them.
                    if (tabClicked == APERTURE_SPECIALI) {
                        if (dettaglioStore.getSpecialsOpenings() != null && dettaglioStore.getSpecialsOpenings().getSpecialOpenings().size() > 0) {
                            for (int i = 0; i < dettaglioStore.getSpecialsOpenings().getSpecialOpenings().size(); i++) {
                                SpecialOpening specialOpening = dettaglioStore.getSpecialsOpenings().getSpecialOpenings().get(i);
                                switch (i) {
                                    case 0:
                                        titoloBoxEvento1.setText(specialOpening.getPresent());
                                        titoloBoxEvento1.setVisibility(View.VISIBLE);

                                        setDateOreBoxSpecialOpenings(dateBoxEvento1, specialOpening);
                                        dateBoxEvento1.setVisibility(View.VISIBLE);

                                        if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                            descrizioneBoxEvento1.setText(specialOpening.getNote().trim());
                                            descrizioneBoxEvento1.setVisibility(View.VISIBLE);
                                        } else {
                                            descrizioneBoxEvento1.setVisibility(View.GONE);
                                        }
                                        break;
                                    case 1:
                                        titoloBoxEvento2.setText(specialOpening.getPresent().trim());
                                        titoloBoxEvento2.setVisibility(View.VISIBLE);

                                        setDateOreBoxSpecialOpenings(dateBoxEvento2, specialOpening);
                                        dateBoxEvento2.setVisibility(View.VISIBLE);

                                        if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                            descrizioneBoxEvento2.setText(specialOpening.getNote().trim());
                                            descrizioneBoxEvento2.setVisibility(View.VISIBLE);
                                        } else {
                                            descrizioneBoxEvento2.setVisibility(View.GONE);
                                        }
                                        break;
                                    case 2:
                                        titoloBoxEvento3.setText(specialOpening.getPresent().trim());
                                        titoloBoxEvento3.setVisibility(View.VISIBLE);

                                        setDateOreBoxSpecialOpenings(dateBoxEvento3, specialOpening);
                                        dateBoxEvento3.setVisibility(View.VISIBLE);

                                        if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                            descrizioneBoxEvento3.setText(specialOpening.getNote().trim());
                                            descrizioneBoxEvento3.setVisibility(View.VISIBLE);
                                        } else {
                                            descrizioneBoxEvento3.setVisibility(View.GONE);
                                        }
                                        break;
                                    case 3:
                                        titoloBoxEvento4.setText(specialOpening.getPresent().trim());
                                        titoloBoxEvento4.setVisibility(View.VISIBLE);

                                        setDateOreBoxSpecialOpenings(dateBoxEvento4, specialOpening);
                                        dateBoxEvento4.setVisibility(View.VISIBLE);

                                        if (specialOpening.getNote() != null && specialOpening.getNote().length() != 0) {
                                            descrizioneBoxEvento4.setText(specialOpening.getNote().trim());
                                            descrizioneBoxEvento4.setVisibility(View.VISIBLE);
                                        } else {
                                            descrizioneBoxEvento4.setVisibility(View.GONE);
                                        }
                                        break;
                                }
                            }
                        }
                    } else if (tabClicked == BEAUTY_TIME) {
                        // The beauty time and Sunday branches call hideOtherTV first, so only box
                        // 1 is left.
                        hideOtherTV();
                        if (dettaglioStore.getBeautyTime() != null && dettaglioStore.getBeautyTime().size() > 0) {
                            titoloBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getSubtitle().trim());
                            setDateOreBoxBeautyTime(dateBoxEvento1);
                            descrizioneBoxEvento1.setText(dettaglioStore.getBeautyTime().get(0).getTitle().trim());
                        }
                    } else if (tabClicked == APERTURE_DOMENICALI) {
                        hideOtherTV();
                        // Same rule as the Sunday tab click: a non-null Sunday entry shows open
                        // with its text, otherwise the title shows closed.
                        if (dettaglioStore != null && dettaglioStore.getOpeningHours().getThisWeek() != null && dettaglioStore.getOpeningHours().getThisWeek().getSunday() != null) {
                            titoloBoxEvento1.setText(getString(R.string.domenica_aperto));
                            dateBoxEvento1.setText(dettaglioStore.getOpeningHours().getThisWeek().getSunday());
                            descrizioneBoxEvento1.setText("");
                        } else {
                            titoloBoxEvento1.setText(getString(R.string.domenica_chiuso));
                        }
                    }
                }
                // Runs whenever the fragment is still attached, so the loading overlay is removed
                // even when the store is null.
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
