/*
 * Runs the main screen. It keeps the content download, the typed search text and the device
 * location in fields, and hands them to whichever BaseFragment is shown. onCreate wires the search
 * field and pull-to-refresh, reads the stored location and starts location updates. It then either
 * shows the film tab or downloads the content first; contentDownloadSucess later shows that tab or
 * refreshes the current one. onResume consumes a one-shot "mainFragment" preference to jump to
 * tickets or notifications. Menu entries other than the film tab need a login, and back returns to
 * the film tab before leaving.
 */
package com.talraro.talraro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.fragments.biglietti.BigliettiListFragment;
import com.talraro.talraro.fragments.home.CinemaFragment;
import com.talraro.talraro.fragments.home.FilmFragment;
import com.talraro.talraro.fragments.home.InSalaFragment;
import com.talraro.talraro.fragments.notifiche.NotificheListFragment;
import com.talraro.talraro.fragments.pagamenti.PagamentiListFragment;
import com.talraro.talraro.fragments.preferiti.CinemaPreferitiFragment;
import com.talraro.talraro.fragments.preferiti.FilmPreferitiFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnLocationChangeDelegate;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts one BaseFragment screen at a time under a toolbar with the search field and the menu,
 * inside a SwipeRefreshLayout. Downloads the full content when it is not set yet.
 */
public class MainActivity extends AppCompatActivity implements
        NetworkManager.FullContentDelegate,
        LocationListener,
        InSalaFragment.OnFragmentInteractionListener,
        FilmFragment.OnListFilmFragmentInteractionListener,
        CinemaFragment.OnListCinemaFragmentInteractionListener,
        FilmPreferitiFragment.OnPreferitiMovieInteractionListener,
        CinemaPreferitiFragment.OnCinemaPreferitiFragmentListener
{

    /**
     * Passed to requestPermissions in startLocation and matched in onRequestPermissionsResult to
     * tell this request from any other.
     */
    private static int LOCATION_REQUEST_CODE = 97;

    /**
     * Turned on by downloadContent and off by both download callbacks; it is also handed to a
     * fragment's swipeRefresh so the fragment can stop it itself.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the first showFragment. While null, a pull starts a full download, and a search
     * edit only updates searchQuery.
     */
    private BaseFragment currentFragment;
    /**
     * Follows every edit of the search field, so a fragment created later can still read the typed
     * text through getSearchQuery.
     */
    private String searchQuery = "";
    /**
     * Seeded from LocationProvider in onCreate and replaced on every onLocationChanged. When it is
     * null, doFullContentDownload sends no coordinates.
     */
    private Location actualLocation;
    /**
     * Holds at most one listener, and showFragment clears it, so a replaced fragment stops
     * receiving location changes.
     */
    private OnLocationChangeDelegate locationDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        EditText searchText = (EditText) findViewById(R.id.mainSearchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored before the fragment is told, so the query is kept even when no screen
                // exists yet.
                searchQuery = s.toString();
                if (currentFragment != null) {
                    currentFragment.onSearch(searchQuery);
                }
            }
        });

        // Declared final so the scroll callback below can walk it.
        final View container = findViewById(R.id.mainFragmentContainer);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mainSwipeRefresh);
        // The lists sit deeper than the container, so they are asked whether they can still scroll up.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, View child) {
                // Returning true blocks the pull gesture, so a refresh can only start when every
                // visible list is at its top.
                return canScrollUp(container);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no screen there is nothing to refresh locally, so the whole content is
                // fetched. Otherwise the fragment owns the refresh and the spinner.
                if (currentFragment == null) {
                    downloadContent();
                } else {
                    currentFragment.swipeRefresh(swipeRefreshLayout);
                }
            }
        });

        // Read before startLocation, because the last-known fixes found there may replace it at
        // once through onLocationChanged.
        actualLocation = LocationProvider.getInstance(this).getLocation();
        startLocation();

        // If the application already holds the content, the film tab is shown without a download.
        if (TalraroApplication.getFullContent().isSetted()) {
            showFragment(InSalaFragment.newInstance("film"));
        } else {
            downloadContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onPrepareOptionsMenu run again, so the profile entry matches a login or logout
        // done in another activity.
        invalidateOptionsMenu();
        // PagaBigliettoActivity (after a purchase) and PushActivity name the screen to show; it is shown once.
        SharedPreferences sharedPref = getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE);
        String mainFragment = sharedPref.getString("mainFragment", null);
        if (mainFragment != null) {
            // commit writes at once, so the key is already gone when any later resume reads the
            // preferences.
            sharedPref.edit().remove("mainFragment").commit();
        }
        if ("bigliettiFragment".equals(mainFragment)) {
            showFragment(BigliettiListFragment.newInstance());
        } else if ("notificheFragment".equals(mainFragment)) {
            showFragment(NotificheListFragment.newInstance());
        } else if (currentFragment == null && TalraroApplication.getFullContent().isSetted()) {
            // Reached when no screen is shown yet but the content is held by now, for example
            // after onCreate's download failed and the content was loaded elsewhere.
            showFragment(InSalaFragment.newInstance("film"));
        } else if (currentFragment != null) {
            // The content may have been reloaded elsewhere (LoginActivity) or changed (favourites);
            // each tab's refresh rebuilds its list with the typed search.
            currentFragment.refresh();
        }
    }

    /**
     * Depth-first check. It returns true as soon as the view itself, or any visible descendant,
     * can scroll toward the top (direction -1). Hidden children are skipped, so an invisible list
     * cannot block the pull. Example: for container > FrameLayout > RecyclerView scrolled down,
     * the recursion returns true even though the container itself cannot scroll.
     */
    private boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE && canScrollUp(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * commitAllowingStateLoss lets a network callback or onResume switch screens even after the
     * activity state was saved. The cost is that this switch is not kept in the saved state.
     */
    private void showFragment(BaseFragment fragment) {
        currentFragment = fragment;
        // Cleared before the new fragment can register, so only the new screen receives location
        // changes.
        locationDelegate = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Registers this activity right before the request, because the manager copies the delegate
     * when the request is made.
     */
    private void downloadContent() {
        swipeRefreshLayout.setRefreshing(true);
        NetworkManager.getInstance().setFullContentDelegate(this);
        NetworkManager.getInstance().doFullContentDownload(User.getInstance(this).getToken(), actualLocation);
    }

    @Override
    public void contentDownloadSucess(String content) {
        // Stopped before the version check so the spinner does not stay on when the content is
        // rejected.
        swipeRefreshLayout.setRefreshing(false);
        // If the version is invalid, the content is not stored.
        if (!TalraroApplication.isValidVersion(this, content)) {
            Utility.showInvalidVesion(this);
            return;
        }
        TalraroApplication.getFullContent().setContent(content);
        // On the first load the film tab is created. Later loads keep the current screen and let
        // it rebuild from the new content.
        if (currentFragment == null) {
            showFragment(InSalaFragment.newInstance("film"));
        } else {
            currentFragment.refresh();
        }
    }

    @Override
    public void contentDownloadError(int code, String content) {
        // The error body may be HTML from the server, so it goes to the WebView dialog rather than
        // a plain alert.
        swipeRefreshLayout.setRefreshing(false);
        Utility.createErrorWebDialogDetail(this, content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu, so the label follows the login state.
        menu.findItem(R.id.menuProfilo).setTitle(User.getInstance(this).isLogged() ? "Profilo" : "Accedi");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The film tab is the only entry open to a user who is not logged in.
        if (id == R.id.menuInSala) {
            showFragment(InSalaFragment.newInstance("film"));
            return true;
        }
        // Every other entry needs a logged user.
        if (!User.getInstance(this).isLogged()) {
            // Returns true so the tap counts as handled even though the chosen screen is not
            // opened. After logging in, the user has to pick the entry again.
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        }
        if (id == R.id.menuProfilo) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.menuFilmPreferiti) {
            showFragment(new FilmPreferitiFragment());
        } else if (id == R.id.menuCinemaPreferiti) {
            showFragment(new CinemaPreferitiFragment());
        } else if (id == R.id.menuBiglietti) {
            showFragment(BigliettiListFragment.newInstance());
        } else if (id == R.id.menuNotifiche) {
            showFragment(NotificheListFragment.newInstance());
        } else if (id == R.id.menuPagamenti) {
            showFragment(PagamentiListFragment.newInstance());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // From any other screen, back leads to the film tab first. The activity closes only from
        // the film tab, or when no screen exists yet.
        if (currentFragment != null && !(currentFragment instanceof InSalaFragment)) {
            showFragment(InSalaFragment.newInstance("film"));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the text currently in the search field, which is empty before any edit.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Replaces any earlier delegate rather than adding to it, and showFragment resets it to null.
     */
    public void setLocationDelegate(OnLocationChangeDelegate delegate) {
        locationDelegate = delegate;
    }

    /**
     * Returns the latest fix from onLocationChanged, or else the value LocationProvider held at
     * onCreate.
     */
    public Location getActualLocation() {
        return actualLocation;
    }

    /**
     * Without the fine-location permission it only asks for it and returns;
     * onRequestPermissionsResult calls this method again once it is granted. With the permission,
     * each enabled provider first reports its last known fix and is then subscribed for updates.
     */
    private void startLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only the providers that are enabled at this moment.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                // Passed through onLocationChanged, so the stored location and any delegate see it
                // exactly like a live update.
                onLocationChanged(last);
            }
            // minTime is in milliseconds and minDistance in metres, so 60000 and 100 mean updates
            // at most once a minute and once every 100 metres.
            locationManager.requestLocationUpdates(provider, 60000, 100, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the fine-location one, is checked. On denial nothing more
        // happens, and downloads carry whatever location was already stored.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Also saved to LocationProvider so the next onCreate starts from this fix.
        actualLocation = location;
        LocationProvider.getInstance(this).setLocation(location);
        if (locationDelegate != null) {
            locationDelegate.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Removes the listener registered in startLocation, so location updates stop reaching this
     * activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onListFilmFragmentInteraction(Movie item) {
        // The film list and the favourites list both open the same detail screen.
        onPreferitiMovieSelected(item);
    }

    @Override
    public void isPullRefreshedFilmFragment() {
        // A pull inside the film list reloads the whole content, not just that list.
        downloadContent();
    }

    @Override
    public void onListCinemaFragmentInteraction(Theater item) {
        onCinemaPreferitiSelected(item);
    }

    @Override
    public void isPullRefreshedCinemaFragment() {
        downloadContent();
    }

    @Override
    public void onPreferitiMovieSelected(Movie item) {
        Intent i = new Intent(this, FilmDetailActivity.class);
        // putExtra only accepts Movie here if it is Serializable or Parcelable, and the detail
        // screen reads it back under the "movie" key.
        i.putExtra("movie", item);
        startActivity(i);
    }

    @Override
    public void onCinemaPreferitiSelected(Theater item) {
        Intent i = new Intent(this, TheaterDetailActivity.class);
        i.putExtra("theater", item);
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
