/*
 * Checks movie and cinema favourites end to end against the backend. Every test logs in an account
 * from TestSupport.loginNewAccount and taps a heart on the film detail screen, a home-list row or
 * a favourites screen. It then checks both the heart's drawable and the backend's list, fetched
 * directly over HTTP. Several cases change the backend behind the app, deleting a favourite or
 * using an unknown token, to check that a refused removal restores the heart and the stored
 * favourite id, and that a 401 logs the user out. The helpers read the latest dialog from
 * ShadowDialog and search the decor view tree for a row by its title text.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talraro.talraro.fragments.preferiti.CinemaPreferitiFragment;
import com.talraro.talraro.fragments.preferiti.FilmPreferitiFragment;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.MoviePreritiContent;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterPreritiContent;
import com.talraro.talraro.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FavouritesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The movie ids of the account's favourites on the backend. */
    private static String favourites(String token) throws Exception {
        // Each entry nests the film under "movie", so the id is read from that inner object.
        JSONArray list = new JSONArray(TestSupport.http("GET", "api/favourites/movies/", token, null));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) ids.append(list.getJSONObject(i).getJSONObject("movie").getInt("id")).append(' ');
        // Ids are joined with spaces and trimmed: a single favourite for movie 2 gives "2", and an
        // empty list gives "".
        return ids.toString().trim();
    }

    private static int heart(View button) {
        // Returns the resource id the button's drawable was created from, compared with
        // R.drawable.heart or R.drawable.heart_yellow.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /** Checks that the login popup is shown and that its button opens LoginActivity. */
    private static void assertLoginPopup(android.app.Activity activity) {
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Per inserire un film nei preferiti", ((TextView) popup.findViewById(R.id.pop_login_text)).getText().toString());
        // Tapping the popup's button must start LoginActivity as the next activity.
        popup.findViewById(R.id.popup_login_button_accedi).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the app's confirmation popup, shown when the backend's answer to an add arrives. */
    private static void waitForAddedPopup(String title) throws Exception {
        // Polls because the popup appears only once the backend answers. The null checks cover the
        // time before any dialog exists, and a latest dialog that is some other popup without the
        // name view.
        TestSupport.waitFor("the added popup", () -> {
            Dialog popup = ShadowDialog.getLatestDialog();
            TextView name = popup == null ? null : (TextView) popup.findViewById(R.id.filmPreferitiPopupName);
            return name != null && popup.isShowing() && title.equals(name.getText().toString());
        });
    }

    /** The list row (a RecyclerView child) whose title view shows the title, or null. */
    private static View row(View root, int titleId, String title) {
        // Only a RecyclerView's direct children are treated as rows, and the first match is
        // returned. Other view groups are searched depth first, and a RecyclerView with no match
        // ends that branch with null.
        if (root instanceof RecyclerView) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView text = (TextView) ((ViewGroup) root).getChildAt(i).findViewById(titleId);
                if (text != null && title.equals(text.getText().toString())) return ((ViewGroup) root).getChildAt(i);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), titleId, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void detailHeartAddsAndRemoves() throws Exception {
        // Opens movie 2 logged out, so the first tap must ask for a login instead of adding.
        FilmDetailActivity activity = FilmDetailActivityTest.open(null, 2);
        View heart = activity.findViewById(R.id.buttonPreferitiMovie);
        heart.performClick();
        assertLoginPopup(activity);

        final String token = TestSupport.loginNewAccount(activity);
        // After the login, the same tap sends the add to the backend.
        heart.performClick();
        waitForAddedPopup("Amici di Ostia");
        // The backend now holds only movie 2 for this account.
        assertEquals("2", favourites(token));
        assertEquals(R.drawable.heart_yellow, heart(heart));

        heart.performClick();
        // The heart turns plain right away, before the backend confirms the removal; the wait
        // below waits for the stored favourite id to reach 0.
        assertEquals(R.drawable.heart, heart(heart));
        TestSupport.waitFor("the removal", () -> TalraroApplication.getFullContent().getMovie(2).getInt(Movie.FILM_KEYS.FAVOURITE_ID) == 0);
        assertEquals("", favourites(token));
        assertEquals(R.drawable.heart, heart(heart));
    }

    @Test
    public void detailErrorsRollBack() throws Exception {
        final String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        // The favourite is created directly on the backend before the screen opens, so the loaded
        // content marks movie 3 and the heart starts yellow.
        int favourite = new JSONObject(TestSupport.http("POST", "api/favourites/movies/", token, "{\"movie\":3}")).getInt("id");
        final FilmDetailActivity activity = FilmDetailActivityTest.open(token, 3);
        final View heart = activity.findViewById(R.id.buttonPreferitiMovie);
        assertEquals(R.drawable.heart_yellow, heart(heart));

        // removed behind the app's back: its removal gets 404 and the heart comes back
        TestSupport.http("DELETE", "api/favourites/movies/" + favourite + "/", token, null);
        heart.performClick();
        // The heart drops at once on the tap and is restored only after the refused removal comes
        // back.
        assertEquals(R.drawable.heart, heart(heart));
        TestSupport.waitFor("the roll back", () -> heart(heart) == R.drawable.heart_yellow);
        // The roll back also restores the stored favourite id to the one the backend issued.
        assertEquals(favourite, TalraroApplication.getFullContent().getMovie(3).getInt(Movie.FILM_KEYS.FAVOURITE_ID));

        // a key the backend does not know: 401 clears the user and the dialog's OK opens the login
        User.getInstance(activity).setToken("unknown-key");
        heart.performClick();
        TestSupport.waitFor("the logout", () -> !User.getInstance(activity).isLogged());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Errore nell'autenticazione. Rieffettua il login", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the OK button before checking which activity started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the 401 the heart is still yellow, since that removal never happened on the
        // backend.
        assertEquals(R.drawable.heart_yellow, heart(heart));
    }

    @Test
    public void listHeartAndFavouritesScreen() throws Exception {
        // The content is loaded logged out before the activity is built, so the home list shows
        // the films without favourite marks.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", null, null));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        View film = row(decor, R.id.itemFilmTitle, "Il Faro del Nord");
        film.findViewById(R.id.buttonPreferitiMovieRecycler).performClick();
        assertLoginPopup(activity);

        final String token = TestSupport.loginNewAccount(activity);
        film.findViewById(R.id.buttonPreferitiMovieRecycler).performClick();
        waitForAddedPopup("Il Faro del Nord");
        assertEquals("3", favourites(token));
        // Idling lets the list rebind. The row is looked up again because the earlier view may now
        // be bound to another film.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.heart_yellow, heart(row(decor, R.id.itemFilmTitle, "Il Faro del Nord").findViewById(R.id.buttonPreferitiMovieRecycler)));

        // Opens the favourites screen from the options menu; its rows use their own title and
        // heart ids.
        shadowOf(activity).clickMenuItem(R.id.menuFilmPreferiti);
        TestSupport.waitFor("the favourites screen", () -> row(decor, R.id.movieTitlePreferiti, "Il Faro del Nord") != null);
        row(decor, R.id.movieTitlePreferiti, "Il Faro del Nord").findViewById(R.id.heartMoviePreferiti).performClick();
        TestSupport.waitFor("the empty list", () -> row(decor, R.id.movieTitlePreferiti, "Il Faro del Nord") == null);
        assertEquals("", favourites(token));
        // Removing the last favourite must show the empty-list image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preferitiListFilmEmptyImage).getVisibility());
    }

    /** The answer to a heart tapped just before leaving the home screen still stores the favourite. */
    @Test
    public void listHeartAnsweredAfterLeavingTheScreen() throws Exception {
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", null, null));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final String token = TestSupport.loginNewAccount(activity);
        // The heart is tapped and the screen is left at once, so the backend's answer arrives
        // after the list is gone.
        row(activity.getWindow().getDecorView(), R.id.itemFilmTitle, "Zattere").findViewById(R.id.buttonPreferitiMovieRecycler).performClick();
        shadowOf(activity).clickMenuItem(R.id.menuNotifiche);
        // Polls the shared content until movie 4 holds a positive favourite id.
        TestSupport.waitFor("the favourite", () -> TalraroApplication.getFullContent().getMovie(4).getInt(Movie.FILM_KEYS.FAVOURITE_ID) > 0);
        assertEquals("4", favourites(token));
    }

    /** Logged out, the favourites screens wait for no download; a removal the backend refuses keeps the favourite. */
    @Test
    public void favouritesScreensLoggedOutAndRefusedRemoval() throws Exception {
        // No content is loaded and nobody is logged in when this activity is built.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment screen : new Fragment[]{new FilmPreferitiFragment(), new CinemaPreferitiFragment()}) {
            // commitNow creates each screen synchronously, so the dialog check below sees any
            // dialog that screen opened on start.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentContainer, screen).commitNow();
            // The latest dialog must exist and must not be showing, so neither screen leaves one
            // up while logged out.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        final String token = TestSupport.loginNewAccount(activity);
        // Both favourites are created directly on the backend, and their ids are kept to check the
        // roll back.
        final int film = new JSONObject(TestSupport.http("POST", "api/favourites/movies/", token, "{\"movie\":3}")).getInt("id");
        final int cinema = new JSONObject(TestSupport.http("POST", "api/favourites/theaters/", token, "{\"theater\":2}")).getInt("id");
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).clickMenuItem(R.id.menuFilmPreferiti);
        TestSupport.waitFor("the favourite films", () -> row(decor, R.id.movieTitlePreferiti, "Il Faro del Nord") != null);
        // Deleted behind the app's back, so the screen's removal is refused.
        TestSupport.http("DELETE", "api/favourites/movies/" + film + "/", token, null);
        row(decor, R.id.movieTitlePreferiti, "Il Faro del Nord").findViewById(R.id.heartMoviePreferiti).performClick();
        // After the refusal, the favourites content still holds the original id for movie 3.
        TestSupport.waitFor("the film's refusal", () -> MoviePreritiContent.getInstance().getMovie(3).getInt(Movie.FILM_KEYS.FAVOURITE_ID) == film);

        shadowOf(activity).clickMenuItem(R.id.menuCinemaPreferiti);
        // Waits for the list view to exist and to show exactly the one favourite cinema.
        TestSupport.waitFor("the favourite cinemas", () -> activity.findViewById(R.id.preferitiListCinema) != null
                && ((RecyclerView) activity.findViewById(R.id.preferitiListCinema)).getChildCount() == 1);
        TestSupport.http("DELETE", "api/favourites/theaters/" + cinema + "/", token, null);
        ((RecyclerView) activity.findViewById(R.id.preferitiListCinema)).getChildAt(0).findViewById(R.id.preferitiCinemaHeartButton).performClick();
        // The same roll back holds for cinemas: cinema 2 keeps the favourite id the backend first
        // issued.
        TestSupport.waitFor("the cinema's refusal", () -> TheaterPreritiContent.getInstance().getTheater(2).getInt(Theater.THEATER_KEYS.FAVOURITE_ID) == cinema);
    }
}
