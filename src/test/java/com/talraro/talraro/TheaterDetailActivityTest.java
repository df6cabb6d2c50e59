/*
 * Robolectric tests of the cinema detail screen and the favourite cinemas list, run against the
 * backend at TestSupport.BACKEND. Each test starts from TestSupport.reset. It then loads the
 * content that backend serves into the FullContent singleton and opens the screen with a Theater
 * taken from that content. Favourite state is checked two ways: in the backend's
 * api/favourites/theaters/ list, and in the FAVOURITE_ID of the cached Theater. There the tests
 * expect 0 for not favourite and the backend's record id once saved. Asynchronous replies are
 * awaited with TestSupport.waitFor, which runs the main looper between checks.
 */
package com.talraro.talraro;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;
import com.talraro.talraro.models.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen matters because RecyclerView attaches only the rows that fit, and rowWith and
 * visibleTexts see only attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TheaterDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Content must be set before getTheater is called, since the extra is looked up in
     * FullContent; a null token fetches it with no Authorization header, and setup() drives the
     * activity through create, start and resume.
     */
    private TheaterDetailActivity open(String token, int theaterId) throws Exception {
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        Intent intent = new Intent(app, TheaterDetailActivity.class)
                .putExtra("theater", TalraroApplication.getFullContent().getTheater(theaterId));
        TheaterDetailActivity activity = Robolectric.buildActivity(TheaterDetailActivity.class, intent).setup().get();
        // The condition is already true, so this only idles the main looper once, for 50 ms of
        // clock, letting work posted during creation run before the assertions.
        TestSupport.waitFor("the screen", () -> true);
        return activity;
    }

    /**
     * Only attached rows are searched, and a TextView's whole text must match; the AssertionError
     * names the missing text.
     */
    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Reads which drawable resource the button's current image was loaded from, via Robolectric's
     * shadow, so heart versus heart_yellow tells the state shown.
     */
    private static int heartOf(ImageButton heart) {
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks the Theater up in FullContent on every call, so polling it inside waitFor picks up
     * later changes to the cached object.
     */
    private static int favouriteId(int theaterId) {
        return TalraroApplication.getFullContent().getTheater(theaterId).getInt(Theater.THEATER_KEYS.FAVOURITE_ID);
    }

    @Test
    public void showsCinemaMapProgrammeAndCalls() throws Exception {
        TheaterDetailActivity activity = open(null, 1);
        List<String> texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        // texts.toString() is the failure message, so a miss prints everything that was on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cinema Aurora", "Via Flaminia 520, Roma",
                "06 5550101", "-.- km", "ACQUISTA", "Notte a Trastevere", "Amici di Ostia", "Zattere")));
        assertFalse(texts.contains("Il Faro del Nord"));

        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapTest);
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback, so it is caught in a one-element array that the
        // lambda can write and waitFor can poll.
        mapFragment.getMapAsync(m -> map[0] = m);
        TestSupport.waitFor("the map", () -> map[0] != null);
        assertEquals(1, map[0].getMarkers().size());
        LatLng marker = map[0].getMarkers().get(0).getPosition();
        assertEquals(41.9437, marker.latitude, 1e-9);
        assertEquals(12.4722, marker.longitude, 1e-9);

        // The dial intent must carry the number exactly as displayed, spaces included, in a tel:
        // URI.
        activity.findViewById(R.id.detailCinemaNumber).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:06 5550101", dial.getData().toString());

        // The film's row states in how many halls it plays; its buy button must open
        // SelectSpettacoloActivity with a TheaterProjection pairing that film with cinema 1.
        View row = rowWith((RecyclerView) activity.findViewById(R.id.listaTheaterRecycler), "Notte a Trastevere");
        assertTrue(TestSupport.visibleTexts(row).contains("In 1 sala"));
        row.findViewById(R.id.movieProgramAcquistaButton2).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSpettacoloActivity.class.getName(), select.getComponent().getClassName());
        TheaterProjection programme = select.getParcelableExtra("spettacolo");
        assertEquals("Notte a Trastevere", programme.getMovie().getString(Movie.FILM_KEYS.TITLE));
        assertEquals(1, programme.getTheater().getInt(Theater.THEATER_KEYS.ID));
    }

    @Test
    public void favouriteCinemaAddsAndRemoves() throws Exception {
        // A fresh account guarantees an empty favourites list, so the later count of exactly 1
        // holds.
        String token = TestSupport.loginNewAccount(app);
        TheaterDetailActivity activity = open(token, 2);
        ImageButton heart = activity.findViewById(R.id.buttonPreferitiTheater);
        assertEquals(R.drawable.heart, heartOf(heart));

        heart.performClick();
        // Saving is asynchronous; the poll ends once the cached theater carries a positive id.
        TestSupport.waitFor("the favourite saved", () -> favouriteId(2) > 0);
        JSONArray saved = new JSONArray(TestSupport.http("GET", "api/favourites/theaters/", token, null));
        assertEquals(1, saved.length());
        assertEquals(2, saved.getJSONObject(0).getJSONObject("theater").getInt("id"));
        // The cached id must be the id of the backend's favourite record, not the theater id.
        assertEquals(favouriteId(2), saved.getJSONObject(0).getInt("id"));
        assertEquals(R.drawable.heart_yellow, heartOf(heart));
        // Adding also shows a dialog naming the cinema, theater 2 being "Multisala Tevere".
        assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Multisala Tevere"));

        // A second tap on the same button removes it: the cached id returns to 0 and the backend
        // list empties.
        heart.performClick();
        TestSupport.waitFor("the favourite removed", () -> favouriteId(2) == 0);
        // trim() allows for whitespace around the empty JSON array in the body.
        assertEquals("[]", TestSupport.http("GET", "api/favourites/theaters/", token, null).trim());
        assertEquals(R.drawable.heart, heartOf(heart));
    }

    @Test
    public void favouriteNeedsLoginAndRollsBackOnBadSession() throws Exception {
        // No token and no logged flag: the tap must show the login prompt and leave favourite id
        // 0.
        TheaterDetailActivity activity = open(null, 1);
        ImageButton heart = activity.findViewById(R.id.buttonPreferitiTheater);
        heart.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Per inserire un cinema nei preferiti", ((TextView) prompt.findViewById(R.id.pop_login_text)).getText().toString());
        assertEquals(0, favouriteId(1));
        prompt.findViewById(R.id.popup_login_button_accedi).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Fakes a logged-in session with a token the backend is expected to reject, to reach the
        // authentication error path.
        User user = User.getInstance(activity);
        user.setLogged(true);
        user.setToken("expired-session");
        heart.performClick();
        // Waiting for an AlertDialog tells the error apart from the earlier login prompt, which
        // stays the latest dialog until then.
        TestSupport.waitFor("the session error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Errore nell'autenticazione. Rieffettua il login",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // After the failed save, the id, the heart icon and the logged flag must all be back to
        // the not-favourite, logged-out state.
        assertEquals(0, favouriteId(1));
        assertEquals(R.drawable.heart, heartOf(heart));
        assertFalse(User.getInstance(activity).isLogged());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the button click queued on the main looper before reading the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteCinemasScreenListsAndRemoves() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        // The favourite is made on the backend before the content is fetched, so the app's cached
        // content is fetched after it exists.
        TestSupport.http("POST", "api/favourites/theaters/", token, "{\"theater\":2}");
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list view may not exist until the screen is built, hence the null check before
        // counting children.
        shadowOf(main).clickMenuItem(R.id.menuCinemaPreferiti);
        TestSupport.waitFor("the favourite cinemas", () -> main.findViewById(R.id.preferitiListCinema) != null
                && ((RecyclerView) main.findViewById(R.id.preferitiListCinema)).getChildCount() == 1);
        RecyclerView list = main.findViewById(R.id.preferitiListCinema);
        List<String> texts = TestSupport.visibleTexts(list.getChildAt(0));
        // A row shows exactly name, address and phone, in layout order.
        assertEquals(Arrays.asList("Multisala Tevere", "Viale Marconi 120, Roma", "06 5550202"), texts);
        // With a row present, the empty-list image is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.preferitiListCinemaEmptyImage).getVisibility());

        list.getChildAt(0).findViewById(R.id.preferitiCinemaHeartButton).performClick();
        // Both counts are awaited because the adapter's data can reach zero before the
        // RecyclerView lays out again and detaches the row.
        TestSupport.waitFor("the cinema removed", () -> list.getAdapter().getItemCount() == 0 && list.getChildCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.preferitiListCinemaEmptyImage).getVisibility());
        assertEquals("[]", TestSupport.http("GET", "api/favourites/theaters/", token, null).trim());
        // Removal from this screen must also clear the cached favourite id of theater 2.
        assertEquals(0, favouriteId(2));
    }
}
