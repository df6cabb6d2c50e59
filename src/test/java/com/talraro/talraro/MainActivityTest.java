/*
 * Drives the home screen, MainActivity, against backend content. startHome launches it through the
 * package's launcher intent with location permission granted and waits for the film list. sections
 * reads that list back as header lines, so orders, search and refresh can be compared as strings.
 * Other tests hand content straight to contentDownloadSucess, walk the toolbar menu logged out and
 * then logged in, or set the isDevel preference so the first download fails with a refused
 * connection. The shown fragment is always read from mainFragmentContainer.
 */
package com.talraro.talraro;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talraro.talraro.fragments.biglietti.BigliettiListFragment;
import com.talraro.talraro.fragments.home.FilmFragment;
import com.talraro.talraro.fragments.home.InSalaFragment;
import com.talraro.talraro.fragments.notifiche.NotificheListFragment;
import com.talraro.talraro.fragments.pagamenti.PagamentiListFragment;
import com.talraro.talraro.fragments.preferiti.CinemaPreferitiFragment;
import com.talraro.talraro.fragments.preferiti.FilmPreferitiFragment;
import com.talraro.talraro.models.Movie;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1600dp screen height lets more of the film list be laid out as child views, which sections
 * depends on because it reads only laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MainActivityTest {

    /**
     * The application context, used for the preferences, the package manager and the login helper.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Job 1: download at start, the films tab in its three orders, search, pull to refresh. */
    @Test
    public void homeShowsFilmsInThreeOrdersSearchesAndRefreshes() throws Exception {
        // The token is kept for the favourite added on the backend later in this test.
        String token = TestSupport.loginNewAccount(context);
        MainActivity activity = startHome();
        // Default order: the featured film leads, then the remaining titles in one section.
        assertEquals(Arrays.asList("IN EVIDENZA: Notte a Trastevere",
                "USCITE PRECEDENTI: Amici di Ostia, Il Faro del Nord, Zattere"), sections(activity));

        // Alphabetical buckets group titles by initial letter: "Amici" lands in A-D, "Il Faro" in
        // I-L, "Zattere" in U-Z. The featured section stays on top.
        activity.findViewById(R.id.layoutAlfabetico).performClick();
        assertEquals(Arrays.asList("IN EVIDENZA: Notte a Trastevere", "A-D: Amici di Ostia",
                "I-L: Il Faro del Nord", "U-Z: Zattere"), sections(activity));

        // The recommended sections after the first are compared as a set because their order is
        // not fixed by this test. Only the featured section must come first.
        activity.findViewById(R.id.layoutConsigliati).performClick();
        List<String> consigliati = sections(activity);
        assertEquals("IN EVIDENZA: Notte a Trastevere", consigliati.get(0));
        assertEquals(new HashSet<>(Arrays.asList("VERSIONE VIETATO MINORI 14: Amici di Ostia",
                "VERSIONE NORMALE: Il Faro del Nord", "VERSIONE ORIGINALE VIETATO MINORI 18: Zattere")),
                new HashSet<>(consigliati.subList(1, consigliati.size())));

        // Back to the default order before searching. "colombo" appears in no title shown, so the
        // filter must match some other field of Il Faro del Nord. The featured section drops out.
        activity.findViewById(R.id.layoutNovita).performClick();
        ((EditText) activity.findViewById(R.id.mainSearchText)).setText("colombo");
        assertEquals(Arrays.asList("USCITE PRECEDENTI: Il Faro del Nord"), sections(activity));
        ((EditText) activity.findViewById(R.id.mainSearchText)).setText("");

        // The favourite is added directly on the backend, so only the refresh can bring its id
        // into the app's content.
        int favourite = new JSONObject(TestSupport.http("POST", "api/favourites/movies/", token, "{\"movie\":3}")).getInt("id");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.mainSwipeRefresh);
        pullDown(swipe);
        TestSupport.waitFor("the refresh to end", () -> !swipe.isRefreshing());
        // Movie 3 in the refreshed content must carry the favourite id the backend returned.
        assertEquals(favourite, TalraroApplication.getFullContent().getMovie(3).getInt(Movie.FILM_KEYS.FAVOURITE_ID));
        // Two sections, the featured one and the rest, as in the default order once the search is
        // cleared.
        assertEquals(2, sections(activity).size());
    }

    /** Content asking for a newer app: update dialog, content not stored, the button opens the store. */
    @Test
    public void invalidVersionShowsUpdateDialogAndKeepsContent() throws Exception {
        MainActivity activity = startHome();
        // Content is passed straight to the download callback with a settings entry whose
        // android_min_major exceeds the app's major version.
        activity.contentDownloadSucess("[{\"movie\":[{\"id\":9,\"title\":\"Nuovo\"}]},{\"settings\":{\"android_min_major\":99}}]");
        TestSupport.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("non è più supportata"));
        // Movie 9 is absent and the list is still at the four movies from the start, so the
        // rejected content did not replace what was stored.
        assertNull(TalraroApplication.getFullContent().getMovie(9));
        assertEquals(4, TalraroApplication.getFullContent().getMovieList().size());

        ((Button) dialog.findViewById(android.R.id.button1)).performClick();
        // Idling the main looper runs whatever the click queued before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=com.talraro.talraro"));

        // the app's own version, 2.3.1, meets a minimum of 2 / 3.1
        assertTrue(TalraroApplication.isValidVersion(activity, "[{\"settings\":{\"android_min_major\":2,\"android_min_minor\":3.1}}]"));
    }

    /** Every menu screen: logged out it asks for login, logged in it shows the screen. */
    @Test
    public void menuScreensNeedLogin() throws Exception {
        MainActivity activity = startHome();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.mainToolbar);
        // The first five ids line up with the fragment classes below. The profile id is last and
        // is checked apart because it opens an activity.
        int[] ids = {R.id.menuFilmPreferiti, R.id.menuCinemaPreferiti, R.id.menuBiglietti, R.id.menuNotifiche,
                R.id.menuPagamenti, R.id.menuProfilo};
        for (int id : ids) {
            toolbar.getMenu().performIdentifierAction(id, 0);
            // Logged out, every item starts LoginActivity. getNextStartedActivity pops each start,
            // so every pass checks exactly the start its own item made.
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The login happens after the home screen is up, so the menu must read the login state
        // when an item is tapped.
        TestSupport.loginNewAccount(context);
        Class<?>[] screens = {FilmPreferitiFragment.class, CinemaPreferitiFragment.class, BigliettiListFragment.class,
                NotificheListFragment.class, PagamentiListFragment.class};
        for (int i = 0; i < screens.length; i++) {
            toolbar.getMenu().performIdentifierAction(ids[i], 0);
            Class<?> screen = screens[i];
            // The fragment must be of the expected class and resumed, so the wait does not end on
            // a fragment that is still being attached.
            TestSupport.waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)) && shown(activity).isResumed());
        }
        // The fragment items started no activity, so the next start seen below is the profile
        // screen's.
        assertNull(shadowOf(activity).getNextStartedActivity());
        toolbar.getMenu().performIdentifierAction(R.id.menuProfilo, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A backend that does not answer: the error dialog, no content, the spinner stopped. */
    @Test
    public void refusedConnectionShowsError() throws Exception {
        // commit writes the preference synchronously, before the activity that reads it is built.
        context.getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE).edit().putBoolean("isDevel", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        WebView web = TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("refused"));
        assertFalse(TalraroApplication.getFullContent().isSetted());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.mainSwipeRefresh)).isRefreshing());
        // No fragment is placed in the container when the first download fails.
        assertNull(shown(activity));
    }

    private MainActivity startHome() throws Exception {
        // Location permission is granted before launch, as NotificheTest also does before building
        // MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Launching through the launcher intent also asserts that MainActivity is the app's
        // launcher entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The wait needs, in turn, the nested film fragment, its view, and at least one row. A row
        // means content has arrived and been bound.
        TestSupport.waitFor("the film list", () -> filmFragment(activity) != null && filmFragment(activity).getView() != null
                && ((RecyclerView) filmFragment(activity).getView()).getChildCount() > 0);
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    /**
     * Returns null until an InSalaFragment is shown. The film list lives in its child fragment
     * tagged "film", whose root view is the RecyclerView.
     */
    private static FilmFragment filmFragment(MainActivity activity) {
        Fragment home = shown(activity);
        if (!(home instanceof InSalaFragment)) return null;
        return (FilmFragment) home.getChildFragmentManager().findFragmentByTag("film");
    }

    /** The film list as shown: "HEADER: title, title" per section. */
    private static List<String> sections(MainActivity activity) throws Exception {
        TestSupport.waitFor("the layout", () -> true);
        RecyclerView list = (RecyclerView) filmFragment(activity).getView();
        List<String> result = new ArrayList<>();
        // A header row starts a new entry ending in ":". Each film row appends to the last entry,
        // with a space after the colon and ", " after a title. For example, rows [A-D, Amici di
        // Ostia, I-L, Il Faro del Nord] give "A-D: Amici di Ostia" and "I-L: Il Faro del Nord".
        // The list must begin with a header, since a film row first would index -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.tvTitle);
            if (header != null) {
                result.add(header.getText() + ":");
            } else {
                String title = ((TextView) row.findViewById(R.id.itemFilmTitle)).getText().toString();
                int last = result.size() - 1;
                result.set(last, result.get(last) + (result.get(last).endsWith(":") ? " " : ", ") + title);
            }
        }
        return result;
    }

    /**
     * A finger dragging down the screen, as a user pulls to refresh. Robolectric does not draw, so the
     * spinner's end of animation, which calls the refresh listener, is played here.
     */
    private static void pullDown(ViewGroup view) throws Exception {
        long t = SystemClock.uptimeMillis();
        // One down event at (100,100), then moves every 20 px from 120 to 700 with event times
        // t+y, then an up event at 700: a 600 px drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 720, MotionEvent.ACTION_UP, 100, 700, 0));
        // The gesture alone must already have switched the layout into refreshing.
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        // Child 1 is taken as the spinner view. Its protected onAnimationEnd is reached by
        // reflection and must be made accessible first.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(view.getChildAt(1));
    }
}
