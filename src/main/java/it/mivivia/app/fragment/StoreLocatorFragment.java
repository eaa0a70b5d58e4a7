/*
 * Shows a list of stores fetched page by page from the web service, with a place search that
 * reorders the loaded stores by distance from the chosen place. onCreate prepares the Places SDK,
 * the API client and the device's last known location, and onCreateView builds the list, the
 * adapter, the toolbar behaviour and the autocomplete box. onViewCreated then starts loadMoreItems
 * when a network is available. Each full page returned to storesNextFetchCallback adds a footer
 * and requests the next page, until a short page or an HTTP 400 ends paging and the list is saved
 * as JSON in the default shared preferences. The adapter, the distance sort and the map screen
 * opened from the menu all work on storeList.
 */
package it.mivivia.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.gson.Gson;

import it.mivivia.app.R;
import it.mivivia.app.adapter.CardsStoresAdapter;
import it.mivivia.app.adapter.PlaceArrayAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.Store;
import it.mivivia.app.model.StoreResponse;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.LocationUtil;
import it.mivivia.app.util.UtilsUI;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreLocatorFragment extends Fragment {
    private static final String TAG = "StoreLocatorFragment";

    /**
     * A page holding at least this many stores counts as full, so the callback requests the next
     * page at once; a shorter page ends paging.
     */
    public static final int PAGE_SIZE = 15;

    AutoCompleteTextView autocomplete;
    private NavigationView navigationView;
    private AppCompatActivity activity;
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    private RecyclerView storesRecycleView;
    private LinearLayoutManager layoutManager;
    private List<Store> storeList;
    /**
     * Set in onViewCreated from the network check and decides whether the first page request is
     * made.
     */
    public static boolean connection;

    private OnFragmentInteractionListener mListener;

    /**
     * Rectangle given to PlaceArrayAdapter in onCreateView to restrict the autocomplete
     * suggestions.
     */
    private RectangularBounds boundsPlacePerimeter;

    private AutocompleteSessionToken tokenAutocompleteSession;
    /**
     * Name of the last suggestion the user picked, written to the saved state under "name".
     */
    private String name;
    private ProgressBar loadingProgressBar;
    /**
     * Set by the callback after a short page or an HTTP 400; onViewCreated skips loading once it
     * is true.
     */
    private boolean isLastPage = false;
    /**
     * Starts at 1 and is increased right after each request is built, so it always holds the
     * number of the next page to ask for.
     */
    private int currentPage = 1;
    /**
     * True from the moment a request is enqueued until its response or failure arrives.
     */
    private boolean isLoading = false;
    private CardsStoresAdapter cardsStoreAdapter;
    /**
     * Created on first use; every enqueued page call is appended here.
     */
    private ArrayList<Call<StoreResponse>> calls;
    /**
     * Read once in onCreate; when null, pages are requested without coordinates.
     */
    private Location lastLocation;
    private Menu menu;
    private MiviviaWSInterface apiService;
    /**
     * Non-null only while the exit dialog is on screen, so repeated back presses do not stack
     * dialogs.
     */
    private AlertDialog alertDialog;
    private ImageView logoMivivia;

    public StoreLocatorFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the fragment gets an empty arguments bundle.
     */
    public static StoreLocatorFragment newInstance(String param1, String param2) {
        StoreLocatorFragment fragment = new StoreLocatorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();

        // Initialises the Places SDK with the API key string resource before onCreateView builds
        // the autocomplete adapter.
        Places.initialize(activity, activity.getResources().getString(R.string.google_api_key));


        apiService =
                MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
        // Taken once, so every page request during this fragment's life uses the same coordinates.
        lastLocation = LocationUtil.getMyLastKnownLocation(getActivity());
        tokenAutocompleteSession = AutocompleteSessionToken.newInstance();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activity);

        if (storeList == null) {
            storeList = new ArrayList<>();
        }

        // Checked on every view creation, so coming back to this screen offline shows the toast
        // instead of loading.
        connection = CheckNetwork.isInternetAvailable(activity);

        // Runs after onCreateView, so the progress bar and adapter that loadMoreItems and its
        // callback use already exist. Back on this screen once the last page is in, no page past
        // it is asked for.
        if (connection) {
            if (!isLastPage) {
                loadMoreItems();
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }


        getArguments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_locator, container, false);

        storesRecycleView = null;

        storesRecycleView = (RecyclerView) view.findViewById(R.id.list_stores);

        // The list grows as pages arrive, so its size is not fixed.
        storesRecycleView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        storesRecycleView.setLayoutManager(layoutManager);

        // The navigation view, toolbar and drawer belong to the host activity's layout, not to
        // this fragment's view.
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_store_locator);

        activity = (AppCompatActivity) getActivity();
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Tapping the toolbar's navigation icon first hides the keyboard and then opens the drawer
        // from the start edge.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                // Show drawer
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
            }
        });


        loadingProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Keeps the spinner drawn above the list while pages load.
        loadingProgressBar.bringToFront();

        // A list that already holds stores, as when the view is rebuilt after returning from the
        // back stack, is kept and the spinner is not shown; an empty one is replaced and the
        // spinner appears.
        if (storeList == null || storeList.size() == 0) {
            storeList = new ArrayList<>();
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        // Built on storeList, the same list that ordina reorders and that the map screen receives.
        cardsStoreAdapter = new CardsStoresAdapter(storeList,
                getFragmentManager(), activity);

        storesRecycleView.setItemAnimator(new SlideInUpAnimator());
        storesRecycleView.setAdapter(cardsStoreAdapter);


        autocomplete = view.findViewById(R.id.autocomplete);

        // define the rectangular bounds to restrict autocomplete search

        boundsPlacePerimeter = RectangularBounds.newInstance(new LatLng(36.619987291, 6.7499552751), new LatLng(47.1153931748, 18.4802470232));

        // The adapter receives the bounds so suggestions stay inside the rectangle.
        PlaceArrayAdapter adapter = new PlaceArrayAdapter(activity, R.layout.store_locator_view, boundsPlacePerimeter);
        autocomplete.setAdapter(adapter);
        ordina(autocomplete);

        return view;
    }

    /**
     * Attaches the suggestion click handler, which sorts the loaded stores by straight-line
     * distance from the picked place. It is a selection sort: for each position i it finds the
     * nearest store from i onward and swaps it into i. Example with distances 5 km, 2 km, no
     * position, 1 km: i=0 swaps in the 1 km store, giving 1, 2, none, 5; i=1 keeps 2 km; i=2 finds
     * 5 km nearer than the positionless store and swaps, giving 1, 2, 5, none.
     */
    public void ordina(AutoCompleteTextView autocompleteTextView) {
        autocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PlaceArrayAdapter.PlaceAutocomplete item = (PlaceArrayAdapter.PlaceAutocomplete) parent.getItemAtPosition(position);
                name = item.name.toString();

                LatLng latLng = item.latLng;
                double latitudePlace = latLng.latitude;
                double longitudePlace = latLng.longitude;

                // Built from the suggestion's coordinates so Location.distanceTo can measure each
                // store against it.
                Location locationPlace = new Location("");
                locationPlace.setLatitude(latitudePlace);
                locationPlace.setLongitude(longitudePlace);


                // Reused for every store and overwritten each time instead of allocating a
                // Location per comparison.
                Location loc = new Location("loc");
                Location loc2 = new Location("loc2");

                //Guarda in la lista dei store trova quello più vicino al posto scelto
                // mette in prima posizione e ritorna la lista ordinata dal più vicino
                // in ordine di distanza.
                if (storeList != null && !storeList.isEmpty()) {
                    int minIndex = 0;
                    int i = 0;
                    int j;
                    // Stops one short of the end, because once all earlier positions hold their
                    // minimum the last store is already in place.
                    while (i < storeList.size() - 1) {
                        Store currStoreOne = storeList.get(i);
                        // Distance in metres, as returned by Location.distanceTo. A store without
                        // a position sorts last.
                        float currMin = Float.MAX_VALUE;
                        if (currStoreOne.getPosition() != null) {
                            if (currStoreOne.getPosition().getDataPosition() != null) {
                                // Index 1 of the coordinates list is read as latitude and index 0
                                // as longitude.
                                loc.setLatitude(currStoreOne.getPosition().getDataPosition().getCoordinates().get(1));
                                loc.setLongitude(currStoreOne.getPosition().getDataPosition().getCoordinates().get(0));
                                currMin = locationPlace.distanceTo(loc);
                            }
                        }

                        minIndex = i;
                        j = i + 1;
                        while (j < storeList.size()) {
                            Store currStoreTwo = storeList.get(j);
                            float tempMin = Float.MAX_VALUE;
                            if (currStoreTwo.getPosition() != null) {
                                if (currStoreTwo.getPosition().getDataPosition() != null) {
                                    loc2.setLatitude(currStoreTwo.getPosition().getDataPosition().getCoordinates().get(1));
                                    loc2.setLongitude(currStoreTwo.getPosition().getDataPosition().getCoordinates().get(0));
                                    tempMin = locationPlace.distanceTo(loc2);
                                }
                            }

                            // The comparison is strict, so a store at the same distance as the
                            // current minimum does not replace it.
                            if (tempMin < currMin) {
                                currMin = tempMin;
                                minIndex = j;
                            }
                            j++;
                        }

                        // When no nearer store was found minIndex equals i and the swap changes
                        // nothing.
                        Collections.swap(storeList, i, minIndex);
                        i++;
                    }
                }

                // The field keeps the adapter the list shows, so pages still loading reach it.
                cardsStoreAdapter = (CardsStoresAdapter) storesRecycleView.getAdapter();
                // The list was reordered in place, so a full refresh is needed for the visible
                // cards to show the new order.
                storesRecycleView.getAdapter().notifyDataSetChanged();
                cardsStoreAdapter.notifyDataSetChanged();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flips the soft keyboard's visibility after the pick.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, not only the first time it is shown.
        AnalyticsBuilder.sendScreen("Stores", activity);
        // The activity's logo stays hidden while this screen is in front.
        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_store_locator);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_store_locator);

        // The view must be focusable and focused for its key listener to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener((v, keyCode, event) -> {
            // The back key is always consumed, so it never pops this fragment; it only opens the
            // exit dialog when none is showing.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (alertDialog == null) {
                    // Both buttons dismiss the dialog and clear the field so the next back press
                    // can build a new one; only the positive button finishes the activity.
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                alertDialog.dismiss();
                                alertDialog = null;
                                activity.finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                alertDialog.dismiss();
                                alertDialog = null;
                                break;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    alertDialog = builder.setMessage(getString(R.string.vuoi_uscire))
                            .setPositiveButton(getString(R.string.si), listener)
                            .setNegativeButton(getString(R.string.no), listener)
                            .create();

                    // Outside taps and back cannot cancel the dialog, so it closes only through
                    // the two buttons that reset alertDialog.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);

                    alertDialog.show();
                }
                return true;
            }
            // Keys other than back go on to normal handling.
            return false;
        });

        // The up arrow is turned off so the drawer toggle below supplies the navigation icon.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // A new toggle is made on every resume and set as the drawer listener in place of any
        // earlier one.
        toggle = new ActionBarDrawerToggle(
                activity,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawerLayout.setDrawerListener(toggle);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);

        // Matches the toggle's icon to whether the drawer is currently open.
        toggle.syncState();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menuScreen, MenuInflater inflater) {
        // Removes items already in the menu so only this screen's items appear.
        menuScreen.clear();

        inflater.inflate(R.menu.menu_map_icon, menuScreen); // inflate the menu

        for (int i = 0; i < menuScreen.size(); i++) { //cycle to change colors one by one
            Drawable drawable = menuScreen.getItem(i).getIcon();
            if (drawable != null) {
                // Mutating first gives this icon its own state, so the tint does not reach other
                // users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP); //change colors here
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_mappa) {
            // The map screen gets storeList as it stands at the tap, with however many pages have
            // arrived; the transaction goes on the back stack.
            MappaStoreFragment fragmentStoreMappa = new MappaStoreFragment(storeList);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragmentStoreMappa);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the URI to the host activity only while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails with a
        // RuntimeException.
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
        mListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Requests the page in currentPage and enqueues it with storesNextFetchCallback, showing the
     * spinner until the answer arrives. With a known location the call sends its latitude and
     * longitude and asks for "special_openings,gallery"; without one it asks for
     * "special_openings" only. Example: the first call sends page "1" and leaves currentPage at 2.
     */
    private void loadMoreItems() {
        Log.d("loadMoreItems", "" + currentPage);
        isLoading = true;
        loadingProgressBar.setVisibility(View.VISIBLE);

        Call<StoreResponse> call;
        if (calls == null) {
            calls = new ArrayList<>();
        }

        if (lastLocation == null) {
            call = apiService.getStoreList("special_openings", String.valueOf(currentPage));
        } else {
            call = apiService.getStoreListWithLocation(String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()), "special_openings,gallery", String.valueOf(currentPage));
        }
        currentPage++;
        calls.add(call);
        call.enqueue(storesNextFetchCallback);
    }

    private Callback<StoreResponse> storesNextFetchCallback = new Callback<StoreResponse>() {
        @Override
        public void onResponse(@NonNull Call<StoreResponse> call, Response<StoreResponse> response) {
            // The footer, loading flag and spinner are reset first, whatever the outcome.
            cardsStoreAdapter.removeFooter();
            isLoading = false;
            loadingProgressBar.setVisibility(View.GONE);

            if (!response.isSuccessful()) {
                // A 400 is taken as the end of the pages; other error codes return without
                // changing isLastPage.
                if (response.code() == 400)
                    isLastPage = true;

                return;
            }

            StoreResponse storeHttpResponse = response.body();
            if (storeHttpResponse != null) {

                // A null body or null data list adds nothing and leaves paging as it was.
                List<Store> pageStores = storeHttpResponse.getData();
                if (pageStores != null) {

                    cardsStoreAdapter.addAll(pageStores);

                    cardsStoreAdapter.notifyDataSetChanged();

                    // Example: a page of 15 stores shows the footer and fetches the next page
                    // straight away, so all pages load one after another without scrolling; a page
                    // of 9 marks the last page.
                    if (pageStores.size() >= PAGE_SIZE){
                        cardsStoreAdapter.addFooter();
                        loadMoreItems();
                    } else {
                        isLastPage = true;

                        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(activity);
                        // commit writes synchronously; the whole storeList goes under the key
                        // "storeList" as JSON.
                        pre.edit().putString("storeList", new Gson().toJson(storeList)).commit();
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<StoreResponse> call, Throwable t) {
            // As on a response: the loading footer, flag and spinner are cleared.
            cardsStoreAdapter.removeFooter();
            isLoading = false;
            loadingProgressBar.setVisibility(View.GONE);

            // Canceled calls and refused connections are passed over; a failure never sets
            // isLastPage, so the next onViewCreated starts another request with the already
            // increased currentPage.
            if (!call.isCanceled() && !(t instanceof ConnectException)) {
                if (t instanceof UnknownHostException) {
                }
            }
        }
    };

}
