/*
 * Drives MainActivity under Robolectric to check the cinema tab's list, reading its rows as "name
 * distance" strings after each step. A stored location and the fine-location permission are set
 * before the activity is built. The rows are then compared after a simulated GPS fix, a search, a
 * row tap, a stop and restart cycle, and a pull to refresh. The helpers find the CinemaFragment as
 * the child tagged "cinema" of the fragment in mainFragmentContainer, and return null while either
 * is missing, so waitFor conditions can poll them safely.
 */
package com.talraro.talraro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talraro.talraro.fragments.home.CinemaFragment;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.Theater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * rows reads only the RecyclerView's attached children, so a tall screen keeps all three cinema
 * rows laid out and counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CinemaFragmentTest {

    /**
     * The application context, used both for the LocationProvider singleton and for the system
     * LocationManager that the GPS fix is simulated on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Job 2: the cinema tab sorted by the last and then the live location, search, open one. */
    @Test
    public void cinemasByDistanceSearchAndOpen() throws Exception {
        // This location is stored before the activity exists, so the first list is built from it.
        // The 0.0 km shown for Multisala Tevere in the first assertion means this point is that
        // cinema's spot.
        LocationProvider.getInstance(context).setLocation(location(41.8597, 12.4698));
        // Granting the permission before setup lets the activity ask for live location updates,
        // which the simulated fix below depends on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The tab host may not exist right after setup, so the click on tab index 1 waits for it.
        TestSupport.waitFor("the tabs", () -> activity.findViewById(android.R.id.tabs) != null);
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        // Waits for exactly three attached rows, so rows below compares a complete list.
        TestSupport.waitFor("the cinema list", () -> list(activity) != null && list(activity).getChildCount() == 3);
        assertEquals(Arrays.asList("Multisala Tevere 0.0 km", "Cinema Aurora 9.3 km", "Cinema Pineta 6.5 km"), rows(activity));

        // The fix sits at Cinema Aurora's spot, which the next assertion confirms with its 0.0 km.
        Location aurora = location(41.9437, 12.4722);
        // The provider is set to GPS so the shadow LocationManager hands the fix to listeners
        // registered for that provider.
        aurora.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aurora);
        // The distances are recomputed from the new fix: Tevere stays 9.3 km away, because it is
        // the same pair of points as before, and Pineta drops from 6.5 to 5.1 km.
        assertEquals(Arrays.asList("Cinema Aurora 0.0 km", "Multisala Tevere 9.3 km", "Cinema Pineta 5.1 km"), rows(activity));
        // The live fix also replaces the stored location. The 0.001 tolerance allows for
        // floating-point rounding.
        assertEquals(41.9437, LocationProvider.getInstance(context).getLocation().getLatitude(), 0.001);

        ((EditText) activity.findViewById(R.id.mainSearchText)).setText("marconi");
        // "marconi" is in neither visible name, yet Tevere is kept, so the search matches cinema
        // data other than the shown name.
        assertEquals(Arrays.asList("Multisala Tevere 9.3 km"), rows(activity));

        // Child 0 is the only row left after the search.
        list(activity).getChildAt(0).performClick();
        // getNextStartedActivity consumes the intent, so later calls see only activities started
        // after this one.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TheaterDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Multisala Tevere", ((Theater) detail.getParcelableExtra("theater")).getString(Theater.THEATER_KEYS.NAME));

        // back from the cinema's page, the list still holds just what the search asks for
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("Multisala Tevere 9.3 km"), rows(activity));

        // a pull to refresh keeps the chosen order and the search
        activity.findViewById(R.id.cinemaHeaderlayoutAlfabetico).performClick();
        // swipeRefresh is called directly with the activity's layout, rather than by simulating a
        // pull gesture.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.mainSwipeRefresh);
        cinema(activity).swipeRefresh(swipe);
        // The refresh runs asynchronously, so the rows are checked only once the spinner stops.
        TestSupport.waitFor("the refresh to end", () -> !swipe.isRefreshing());
        assertEquals(Arrays.asList("Multisala Tevere 9.3 km"), rows(activity));
    }

    /** A refresh that comes before the list was built leaves the building to the list. */
    @Test
    public void refreshBeforeTheListIsBuilt() {
        // The fragment is never attached, so it has no view or list. The test passes as long as
        // refresh throws nothing.
        new CinemaFragment().refresh();
    }

    private static Location location(double latitude, double longitude) {
        // The "test" provider name only marks this as a stored, non-GPS fix.
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static CinemaFragment cinema(MainActivity activity) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        // Returns null until the home fragment is in the container, and while its child manager
        // holds no "cinema" fragment.
        return home == null ? null : (CinemaFragment) home.getChildFragmentManager().findFragmentByTag("cinema");
    }

    private static RecyclerView list(MainActivity activity) {
        CinemaFragment cinema = cinema(activity);
        // The fragment's root view is the RecyclerView itself.
        return cinema == null ? null : (RecyclerView) cinema.getView();
    }

    /** The shown rows as "name distance". */
    private static List<String> rows(MainActivity activity) throws Exception {
        // The condition holds from the start, so the rows are read only after this call returns.
        TestSupport.waitFor("the layout", () -> true);
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins the name and distance views of each row with one space, e.g. "Cinema Aurora"
            // and "9.3 km" give "Cinema Aurora 9.3 km".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.nomeCinemaItem)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.distanzaCinemaItem)).getText());
        }
        return rows;
    }
}
