/*
 * Shows stores as pins on a Google Map and slides up a bottom card with the tapped store's
 * details. onCreateView first reads a JSON store list cached under "storeList" in the default
 * SharedPreferences. If there is no cached list and the device is online, GetStoreListTask fetches
 * the list, caches it and then draws the map; otherwise a toast is shown. The highlighted marker
 * is kept in the static previousMarker, so the next tap or a close can restore its plain pin. The
 * fragment's lifecycle callbacks are forwarded to the MapView, and the options menu swaps in
 * StoreLocatorFragment.
 */
package it.mivivia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.Store;
import it.mivivia.app.model.TextViewMivivia;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.LocationUtil;
import it.mivivia.app.util.UtilsUI;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MappaStoreFragment extends Fragment {

  private OnFragmentInteractionListener mListener;
  /**
   * Any list passed to the constructor is overwritten in onCreateView, either from the preferences
   * cache or, on the fetch path, by GetStoreListTask.
   */
  private List<Store> storeList;
  /**
   * Both pins are decoded and scaled in onCreate. pin_deselect marks unselected stores and
   * pin_select marks the tapped one.
   */
  private Bitmap pin_deselect;
  private Bitmap pin_select;
  /**
   * Static, so the value is shared by every instance of the fragment. It is null when no marker is
   * highlighted, and the marker click and close handlers read it to reset the old pin.
   */
  private static Marker previousMarker = null;

  private ImageView logoMivivia;
  private Toolbar toolbar;
  private AppCompatActivity activity;
  private NavigationView navigationView;
  private MapView mapView;
  private Menu menu;

  /**
   * Stays null until one of the onMapReady callbacks assigns it.
   */
  public GoogleMap googleMap;

  public MappaStoreFragment(List<Store> storeList) {
    this.storeList = storeList;
  }

  public MappaStoreFragment() {
    // Required empty public constructor
  }

  public static MappaStoreFragment newInstance(List<Store> storeList) {
    MappaStoreFragment fragment = new MappaStoreFragment(null);
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The cast holds only for bitmap-backed resources. Each pin is then scaled to 120×120 pixels
    // with filtering off.
    pin_deselect = ((BitmapDrawable) getActivity().getResources().getDrawable(R.mipmap.pin_deselect)).getBitmap();
    pin_deselect = Bitmap.createScaledBitmap(pin_deselect, 120, 120, false);
    pin_select = ((BitmapDrawable) getActivity().getResources().getDrawable(R.mipmap.pin_select)).getBitmap();
    pin_select = Bitmap.createScaledBitmap(pin_select, 120, 120, false);
    if (getArguments() != null) {

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mappa_store, container, false);
    toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    this.activity = (AppCompatActivity) getActivity();
    mapView = (MapView) view.findViewById(R.id.map);
    navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
    UtilsUI.selectItemMenu(activity, navigationView, R.id.nav_view);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    Type type = new TypeToken<ArrayList<Store>>() {}.getType();
    // The TypeToken keeps the generic element type for Gson. A missing key gives a null string,
    // which fromJson turns into null, and that sends control to the fetch branch below.
    storeList = new Gson().fromJson(prefs.getString("storeList", null), type);


    if (storeList == null) {
      if (CheckNetwork.isInternetAvailable(activity))
        new GetStoreListTask(savedInstanceState).execute();
      else{
        Toast.makeText(activity, activity.getResources().getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
      }
    } else {
      // The callback runs after the map is ready, and mapView.onCreate is called just after this
      // registration.
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMapLocale) {
          googleMap = googleMapLocale;
            for (Store store : storeList) {
              // Index 0 is used as longitude and index 1 as latitude, as the LatLng below shows. A
              // pin is added only when both values are above zero: (9.19, 45.46) gets one, while a
              // store at 0 or with a negative value on either axis gets none.
              if (store.getPosition().getDataPosition().getCoordinates().get(0) > 0 && store.getPosition().getDataPosition().getCoordinates().get(1) > 0) {
                MarkerOptions currentMark = new MarkerOptions();
                currentMark.position(new LatLng(store.getPosition().getDataPosition().getCoordinates().get(1), store.getPosition().getDataPosition().getCoordinates().get(0)));
                currentMark.title(store.getName());
                currentMark.icon(BitmapDescriptorFactory.fromBitmap(pin_deselect));
                // The Store is attached as the marker's tag so slideToTop can read its fields when
                // the marker is tapped.
                googleMapLocale.addMarker(currentMark).setTag(store);
              }
            }
          if (storeList != null && storeList.size() > 0) {

            // The camera centers on the first store in the list, even if that store got no pin, at
            // zoom 10 over a 500 ms animation. The minimum zoom of 6 stops the user from zooming
            // out further.
            LatLng center = new LatLng(Double.valueOf(storeList.get(0).getPosition().getDataPosition().getCoordinates().get(1)), Double.valueOf(storeList.get(0).getPosition().getDataPosition().getCoordinates().get(0)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 10), 500, null);
            googleMapLocale.setMinZoomPreference(6);
            // The map is resumed once markers are in place; the fragment's onResume resumes it
            // after each pause.
            mapView.onResume();
            // The card is looked up in the activity's layout, not in this fragment's view.
            final CardView modal = (CardView) getActivity().findViewById(R.id.modal_bottom);
            ImageView iconClose = (ImageView) modal.findViewById(R.id.icon_close);

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
              @Override
              public boolean onMarkerClick(Marker marker) {
                // The previous pin goes back to z-index 0, and the new one gets 5 so it draws
                // above overlapping pins.
                if (previousMarker != null) {
                  previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pin_deselect));
                  previousMarker.setZIndex(0);
                }
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pin_select));
                marker.setZIndex(5);
                previousMarker = marker;
                // A hidden card simply slides up. A visible card first slides down and then back
                // up with the new store's data.
                if (modal.getVisibility() == View.INVISIBLE)
                  slideToTop(modal, marker);
                else {
                  slideBottomTop(modal, marker);
                }

                // Returning false keeps the map's default handling, which centers the camera on
                // the marker and opens its title info window.
                return false;
              }
            });

            iconClose.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                hideToBottom(modal);
                // Clearing previousMarker means the next tap does not try to reset a marker that
                // was already restored here.
                if (previousMarker != null) {
                  previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pin_deselect));
                  previousMarker.setZIndex(0);
                  previousMarker.hideInfoWindow();
                  previousMarker = null;
                }
              }
            });

          }
        }
      });
      mapView.onCreate(savedInstanceState);
    }

    setHasOptionsMenu(true);
    return view;
  }

  /**
   * Fills the card from the marker's Store tag and rewires its three click targets to that store.
   * It then slides the card up from one card-height below its place to its resting position, for
   * example from 300 px down to 0 over 300 ms. The listeners are reassigned on each call, so they
   * always act on the store shown last.
   */
  public void slideToTop(final View view, final Marker marker) {
    final Store store = (Store) marker.getTag();
    ImageView closeIcon = (ImageView) view.findViewById(R.id.icon_close);
    TextViewMivivia cittaText = (TextViewMivivia) view.findViewById(R.id.citta_text_view);
    final TextViewMivivia indirizzoText = (TextViewMivivia) view.findViewById(R.id.indirizzo_text_view);
    TextViewMivivia regioneText = (TextViewMivivia) view.findViewById(R.id.regione_text_view);
    final TextViewMivivia telefono = (TextViewMivivia) view.findViewById(R.id.telefono_text_view);
    final ImageView callIcon = (ImageView) view.findViewById(R.id.call_store);
    ImageView navIcon = (ImageView) view.findViewById(R.id.nav_store);

    cittaText.setText(store.getLocality());
    indirizzoText.setText(store.getStreet());
    regioneText.setText(store.getRegion());
    telefono.setText(store.getPhone());

    callIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsBuilder.sendEvent("select_content", "UX", "Telefona store - " + store.getId(), "Telefona store - " + store.getName());
        // ACTION_DIAL opens the dialer with the number the card displays; it does not place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.getText()));
        activity.startActivity(intent);
      }
    });

    navIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsBuilder.sendEvent("select_content", "UX", "Naviga store - " + store.getId(), "Naviga store - " + store.getName());
        // The directions URL takes the destination as latitude,longitude, so index 1 comes first
        // here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + store.getPosition().getDataPosition().getCoordinates().get(1) + "," + store.getPosition().getDataPosition().getCoordinates().get(0)));
        startActivity(intent);
      }
    });

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The detail screen opens only for a tagged store with an id. The transaction goes onto
        // the back stack, so Back returns to the map.
        if(marker.getTag() != null && ((Store)marker.getTag()).getId() != null){
          DettaglioStoreFragment dettaglioStoreFragment = DettaglioStoreFragment.newInstance(((Store) marker.getTag()));
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          // The four animations are, in order, enter, exit, pop-enter and pop-exit.
          transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
          transaction.replace(R.id.fragment_container, dettaglioStoreFragment);
          transaction.addToBackStack(null);
          transaction.commit();
        }
      }
    });

    TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);

    animate.setDuration(300);
    // Fill-after keeps the view at the animation's final offset once it ends.
    animate.setFillAfter(true);
    view.startAnimation(animate);

    // The view becomes visible at once, so the slide is seen from its first frame.
    view.setVisibility(View.VISIBLE);
  }

  public void slideToBottom(View view) {
    // Moves the view from its place down by its own height, and the view stays visible.
    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());

    animate.setDuration(300);
    animate.setFillAfter(true);
    view.startAnimation(animate);

    view.setVisibility(View.VISIBLE);
  }

  /**
   * Slides the card down by its height, and when that animation ends, slideToTop refills the card
   * with the new marker's store and slides it back up.
   */
  public void slideBottomTop(final View v, final Marker marker) {
    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, v.getHeight());

    animate.setDuration(300);
    animate.setFillAfter(true);
    v.startAnimation(animate);

    v.setVisibility(View.VISIBLE);
    animate.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        slideToTop(v, marker);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  public void closeModal(View view) {

  }

  /**
   * Marks the view INVISIBLE, which the marker click handler checks to choose a plain slide-up the
   * next time.
   */
  public void hideToBottom(View view) {
    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());

    animate.setDuration(300);
    animate.setFillAfter(true);
    view.startAnimation(animate);

    view.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reports the screen, hides the logo, sets the drawer selection and title, and unlocks the
    // drawer that other screens may have locked closed.
    AnalyticsBuilder.sendScreen("Mappa stores", this.activity);

    logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
    logoMivivia.setVisibility(View.GONE);
    UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_store_locator);
    UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_store_locator);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    // Paired with mapView.onPause in onPause.
    mapView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mapView.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_store_list, menu);
    for (int i = 0; i < menu.size(); i++) {
      Drawable drawable = menu.getItem(i).getIcon();
      if (drawable != null) {
        // Mutating first keeps the color filter off other users of the same drawable resource.
        drawable.mutate();
        drawable.setColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
      }
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_store_list:

        // Swaps in the list view and adds it to the back stack, so Back returns to the map.
        StoreLocatorFragment storeLocatorFragment = new StoreLocatorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, storeLocatorFragment);
        transaction.addToBackStack(null);

        transaction.commit();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
    // with a RuntimeException.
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

  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

  /**
   * Fetches the store list off the main thread, caches it as JSON and then builds the map. The
   * background step assigns the outer storeList directly, and onPostExecute reads that field
   * rather than its result parameter.
   */
  private class GetStoreListTask extends AsyncTask<Void, Void, List<Store>> {

    Bundle savedInstanceState;

    public GetStoreListTask(Bundle savedInstanceState) {
      this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected List<Store> doInBackground(Void... params) {
      // With no last known location, the call without coordinates is used.
      Location myLocation = LocationUtil.getMyLastKnownLocation(getActivity());
      MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

      // Any exception in the request or in reading its body ends the background work with null,
      // leaving storeList as it was.
      try {
        if (myLocation == null) {
          storeList = miviviaWSInterface.getStoreList("special_openings,gallery", null).execute().body().getData();
        } else {
          storeList = miviviaWSInterface.getStoreListWithLocation(String.valueOf(myLocation.getLatitude()), String.valueOf(myLocation.getLongitude()), "special_openings,gallery", null).execute().body().getData();
        }
      } catch (Exception e) {
        e.printStackTrace();
        Log.e("error", String.valueOf(e.getMessage()));
        return null;
      }

      if(storeList != null) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        // commit writes synchronously, so the next onCreateView finds the cache and skips the
        // network.
        editor.putString("storeList", gson.toJson(storeList)).commit();
      }
      return storeList;
    }

    @Override
    protected void onPostExecute(List<Store> result) {
      super.onPostExecute(result);
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap googleMapLocale) {
          googleMap = googleMapLocale;
          // With no list, the map is shown without markers or a camera move.
          if (storeList != null) {
            for (Store store : storeList) {
              if (store.getPosition().getDataPosition().getCoordinates().get(0) > 0 && store.getPosition().getDataPosition().getCoordinates().get(1) > 0) {
                MarkerOptions currentMark = new MarkerOptions();
                currentMark.position(new LatLng(store.getPosition().getDataPosition().getCoordinates().get(1), store.getPosition().getDataPosition().getCoordinates().get(0)));
                currentMark.title(store.getName());
                currentMark.icon(BitmapDescriptorFactory.fromBitmap(pin_deselect));
                googleMapLocale.addMarker(currentMark);

              }
            }
            LatLng center = new LatLng(Double.valueOf(storeList.get(0).getPosition().getDataPosition().getCoordinates().get(1)), Double.valueOf(storeList.get(0).getPosition().getDataPosition().getCoordinates().get(0)));
            googleMap.setMinZoomPreference(6);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 10), 500, null);
            mapView.onResume();

            // Markers on this path carry no Store tag, and a tap here only swaps the pin icons; no
            // card is shown.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
              @Override
              public boolean onMarkerClick(Marker marker) {
                if (previousMarker != null) {
                  previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pin_deselect));
                }
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pin_select));
                previousMarker = marker;
                return false;
              }
            });
          }
        }

      });
      // On this path the MapView is created only after the fetch finishes.
      mapView.onCreate(savedInstanceState);
    }
  }

}
