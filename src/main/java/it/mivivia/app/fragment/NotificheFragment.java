/*
 * Shows the user's notifications as a list of cards. It first fills the list from a JSON copy
 * cached in the default SharedPreferences under "notificheList", then fetches a fresh list from
 * the web service on a background task, reverses it, caches it again and rebuilds the adapter. A
 * swipe gesture repeats that fetch. On every resume it sets up the toolbar and drawer, turns the
 * back key into an exit confirmation, and starts a second task that resets the user's badge count
 * on the server and locally, then restyles and rebuilds the drawer menu.
 */
package it.mivivia.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.mivivia.app.R;
import it.mivivia.app.adapter.CardsNotificheAdapter;
import it.mivivia.app.interfaces.MiviviaWSInterface;
import it.mivivia.app.model.CustomTypefaceSpan;
import it.mivivia.app.model.Notifica;
import it.mivivia.app.model.Offerta;
import it.mivivia.app.service.MiviviaWSClient;
import it.mivivia.app.util.AnalyticsBuilder;
import it.mivivia.app.util.CheckNetwork;
import it.mivivia.app.util.UtilsUI;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NotificheFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class NotificheFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle and under which
     * onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate when one was supplied; they stay null
     * otherwise.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed only
     * forwards while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private Toolbar toolbar;

    private ActionBarDrawerToggle toggle;

    private AppCompatActivity activity;

    /**
     * Non-null exactly while the exit confirmation is open; the back-key handler checks it so
     * repeated presses never stack a second dialog.
     */
    private AlertDialog alertDialog;

    private ImageView logoMivivia;

    private NavigationView navigationView;

    private RecyclerView notificheRecycleView;
    private CardsNotificheAdapter cardsNotificheAdapter;
    /**
     * Shared between the cached load in onCreateView and GetNotificheListTask, which replaces it
     * with the server's list; onPostExecute builds the new adapter from this field.
     */
    private List<Notifica> notificheList;

    private ProgressBar progressBar;

    private SwipeRefreshLayout swipeContainer;

    public NotificheFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NotificheFragment.
     */
    public static NotificheFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments bundle, which the framework keeps and restores with
        // the fragment.
        NotificheFragment fragment = new NotificheFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this flag onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, so this screen shows no options entries.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifiche, container, false);

        //IMPOSTO LA TOOLBAR
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        activity = ((AppCompatActivity) getActivity());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
            }
        });

        //IMPOSTO IL DRAWER MENU
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);
        notificheRecycleView = (RecyclerView) view
                .findViewById(R.id.list_notifiche);
        // The list's size does not depend on its content, letting the RecyclerView skip relayout
        // of its own bounds.
        notificheRecycleView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(
                getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        notificheRecycleView.setLayoutManager(mLayoutManager);

        activity = ((AppCompatActivity) getActivity());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raises the spinner and its circle container above the list so they draw on top of the
        // cards while loading.
        progressBar.bringToFront();
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_circle);
        layout.bringToFront();

        //IMPOSTO LA TOOLBAR
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
            }
        });

        //IMPOSTO IL DRAWER MENU
        navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String notificheString = prefs.getString("notificheList", null);
        Type type = new TypeToken<ArrayList<Notifica>>() {}.getType();
        // Gson returns null for a null string, so with no cache the field is null; a cached "[]"
        // gives an empty list instead, and both cases lead to the fresh empty list and visible
        // spinner below.
        notificheList = new Gson().fromJson(notificheString, type);
        if(notificheList == null || notificheList.size() == 0){
            notificheList   = new ArrayList<Notifica>();
            progressBar.setVisibility(View.VISIBLE);
        }

        // The adapter is built over the cached or empty list now, so cards appear before the
        // network fetch finishes.
        cardsNotificheAdapter = new CardsNotificheAdapter(notificheList, getFragmentManager(), activity);
        notificheRecycleView.setAdapter(cardsNotificheAdapter);

        // The fetch starts only with a connection; otherwise a toast is shown and the cached list
        // stays on screen.
        if(CheckNetwork.isInternetAvailable(activity))
            new GetNotificheListTask().execute();
        else
            Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();

        // A pull-to-refresh reruns the same fetch, and without a connection it shows a toast and
        // stops the spinner.
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_request);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(CheckNetwork.isInternetAvailable(activity))
                    new GetNotificheListTask().execute();
                else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                    // No task runs in this branch, so the refresh spinner has to be stopped here;
                    // otherwise it would keep turning.
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        // Colours the pull-to-refresh spinner.
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                R.color.light_primaryColor);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen name "Notifiche" to analytics each time the fragment becomes visible.
        AnalyticsBuilder.sendScreen("Notifiche", activity);
        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        // The logo view belongs to the activity and is hidden while this screen is shown.
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.selectItemMenu(activity, navigationView, R.id.menu_notifiche);
        logoMivivia = (ImageView) getActivity().findViewById(R.id.logo_mivivia);
        logoMivivia.setVisibility(View.GONE);
        UtilsUI.setTitleActionBar(activity, R.string.title_toolbar_notifiche);

        // The root view must be focusable in touch mode and hold focus to receive key events,
        // which the listener below needs to catch the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // onKey is called for both the press and the release of back; the first creates
                // the dialog, the second finds alertDialog set and only consumes the event, so one
                // dialog appears per press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(alertDialog == null){
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    // Yes closes the dialog, clears the field and finishes the
                                    // hosting activity.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        activity.finish();
                                        break;

                                    // No closes the dialog and clears the field, so the next back
                                    // press can open a new one.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        alertDialog = builder.setMessage(getString(R.string.vuoi_uscire))
                                .setPositiveButton(getString(R.string.si), listener)
                                .setNegativeButton(getString(R.string.no), listener)
                                .create();

                        // Without these, a touch outside or a back press could close the dialog
                        // without either button, leaving alertDialog non-null and blocking every
                        // later confirmation.
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                    }

                    return true;
                }

                // Any other key is left to normal handling.
                return false;
            }
        });

        // Replaces the up arrow with a drawer toggle bound to the shared toolbar, clears
        // fullscreen mode and unlocks the drawer so it can be swiped open on this screen.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toggle.setDrawerIndicatorEnabled(true);
        // Matches the toggle icon to whether the drawer is currently open.
        toggle.syncState();
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // The badge is reset every time the screen resumes, since opening the notifications counts
        // as reading them.
        new UpdateUserBadge().execute();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attachment fail with a
        // RuntimeException naming that host.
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

    /**
     * Runs the network fetch off the main thread; its result reaches the UI through the shared
     * notificheList field and onPostExecute.
     */
    private class GetNotificheListTask extends AsyncTask<Void, Void, List<Notifica>> {

        public GetNotificheListTask(){
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Notifica> doInBackground(Void... voids) {
            MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The user id stored under "mivivia_key"; it is null if no key has been saved.
            String userId = prefs.getString("mivivia_key", null);
            try {
                // The call runs synchronously with execute(), which is allowed because
                // doInBackground is on a worker thread.
                Response<List<Notifica>> response = miviviaWSInterface.getNotificheList(true, userId , null, true).execute();
                Log.d("notifiche", response.body().toString());
                notificheList = response.body();
                // Reverses the server's order in place, so a response [A, B, C] is shown and
                // cached as [C, B, A].
                Collections.reverse(notificheList);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }

            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(activity);
            Type type = new TypeToken<ArrayList<Offerta>>() {}.getType();
            // commit() writes synchronously on this worker thread, so the next onCreateView finds
            // the reversed list already cached.
            prefs2.edit().putString("notificheList", new Gson().toJson(notificheList)).commit();

            return notificheList;
        }

        @Override
        protected void onPostExecute(List<Notifica> notifiche) {
            super.onPostExecute(notifiche);
            // Runs on the main thread: hides the first-load spinner, swaps in a new adapter and
            // ends any pull-to-refresh animation.
            progressBar.setVisibility(View.GONE);

            cardsNotificheAdapter = new CardsNotificheAdapter(notificheList, getFragmentManager(), activity);
            notificheRecycleView.setAdapter(cardsNotificheAdapter);
            notificheRecycleView.getAdapter().notifyDataSetChanged();
            cardsNotificheAdapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the given URI while a listener is attached.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Resets the user's unread badge on the server and locally, then restores the plain title of
     * the notifications entry in the drawer.
     */
    public class UpdateUserBadge extends AsyncTask<String, Void, Boolean> {

        private Menu menu;

        private MenuItem notificheItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The menu item is looked up on the main thread before the background work starts, so
            // onPostExecute can retitle it.
            menu = navigationView.getMenu();
            notificheItem = menu.findItem(R.id.menu_notifiche);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            MiviviaWSInterface miviviaWSInterface = MiviviaWSClient.getClient().create(MiviviaWSInterface.class);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            try {
                String miviviaKey = prefs.getString("mivivia_key", null);
                String miviviaPassword = prefs.getString("mivivia_password", null);
                // Without a saved key nothing is sent and false is returned; the password may
                // still be null when the key exists.
                if(miviviaKey != null) {
                    miviviaWSInterface.updateBadgeUser(miviviaKey, miviviaPassword, 0).execute();
                    // The local "badgeUser" count is zeroed only after the server call returned
                    // without throwing.
                    prefs.edit().putInt("badgeUser", 0).apply();
                    return true;
                }else{
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Loaded from the app's assets on each run and applied to the title through
            // CustomTypefaceSpan.
            Typeface avenir = Typeface.createFromAsset(activity.getAssets(), "fonts/Avenir-Book.ttf");

            // The title is reloaded from the string resource, so any count shown in it is dropped.
            // The font span then covers the whole text, from 0 to its length. The string comes from
            // the activity: the fragment may be gone by now (a list passed through on a push).
            notificheItem.setTitle(activity.getString(R.string.menu_notifiche));
            SpannableString notificheTitle = new SpannableString(notificheItem.getTitle());
            notificheTitle.setSpan(new CustomTypefaceSpan("", avenir), 0, notificheTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            notificheItem.setTitle(notificheTitle);

            // Queues the drawer redraw and rebuild on the main thread after the restyled title is
            // set.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navigationView.invalidate();
                    UtilsUI.buildNavigationView(navigationView, activity);
                }
            });
        }
    }
}
