/*
 * Robolectric tests for the seat-picking screen, run against a live backend reached through
 * TestSupport. open loads the content with a logged-in token, starts the screen on a random
 * purchasable showing, and waits for its room. The tests then tap seats through the real touch
 * path, have a second account reserve seats over HTTP, and watch the screen react. Each cart made
 * on the backend is recorded in carts as a token and id pair, and tearDown deletes them after
 * closing the screen and its WAMP client.
 */
package com.talraro.talraro;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talraro.talraro.graphic.ZoomableView;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.Seat;
import com.talraro.talraro.models.Theater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcquistaBigliettoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Random random = new Random();
    /**
     * Stays null until open runs, and is set back to null by a test that destroys the activity
     * itself, so tearDown skips the back-button shutdown.
     */
    private ActivityController<AcquistaBigliettoActivity> controller;
    /**
     * Each entry is {auth token, cart id}, the token that owns the cart first, as tearDown's
     * DELETE call reads them.
     */
    private final List<String[]> carts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Leaves the screen by its back button (which closes the WAMP client) and frees the carts made. */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            AcquistaBigliettoActivity activity = controller.get();
            activity.findViewById(R.id.acquistaBigliettoBackButton).performClick();
            // Blocks for at most ten seconds on the client's termination future, so a client that
            // never closes fails the test with a TimeoutException instead of hanging.
            activity.wampClient.getTerminationFuture().get(10, TimeUnit.SECONDS);
            controller.pause().stop().destroy();
        }
        // Runs after the activity is torn down, so every cart recorded by a helper or a test is
        // deleted with its owner's token, even when an assertion failed earlier.
        for (String[] cart : carts) TestSupport.http("DELETE", "api/carts/" + cart[1] + "/", cart[0], null);
    }

    /** The seat screen for a random coming showing of a purchasable cinema, as SelectSpettacoloActivity starts it. */
    private AcquistaBigliettoActivity open(String token) throws Exception {
        // The projection list below is read from this fresh content, so the chosen showing exists
        // for the current backend state.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        List<Projection> coming = new ArrayList<>();
        for (Projection p : TalraroApplication.getFullContent().getProjectionList()) {
            // Keeps only showings that pass isValidProjection and whose theater has PURCHASABLE
            // set. If none pass, nextInt(0) below throws IllegalArgumentException and the test
            // fails there.
            if (p.isValidProjection() && p.getTheater().getBoolean(Theater.THEATER_KEYS.PURCHASABLE)) coming.add(p);
        }
        Intent intent = new Intent(app, AcquistaBigliettoActivity.class)
                .putExtra("spettacolo", coming.get(random.nextInt(coming.size())));
        controller = Robolectric.buildActivity(AcquistaBigliettoActivity.class, intent).setup();
        AcquistaBigliettoActivity activity = controller.get();
        // The condition given to waitFor checks actualRoom, because the room arrives after setup
        // and the seat helpers below read it.
        TestSupport.waitFor("the room", () -> activity.actualRoom != null);
        return activity;
    }

    /**
     * Finds a seat by its name in the loaded room, failing the test with an AssertionError when no
     * seat has that name.
     */
    private static Seat seat(AcquistaBigliettoActivity activity, String name) {
        for (Seat s : activity.actualRoom.getListOfSeat()) {
            if (name.equals(s.getName())) return s;
        }
        throw new AssertionError("no seat " + name);
    }

    /** Two free neighbouring seats in a random row. */
    private List<String> freeSeats(AcquistaBigliettoActivity activity) {
        // Draws a row from A to F and a first seat from 1 to 7, so the pair reaches seat 8 at
        // most. It keeps drawing until both seats are FREE.
        while (true) {
            char row = (char) ('A' + random.nextInt(6));
            int first = 1 + random.nextInt(7);
            List<String> names = Arrays.asList(row + "-" + first, row + "-" + (first + 1));
            if (seat(activity, names.get(0)).getState() == Seat.STATE.FREE
                    && seat(activity, names.get(1)).getState() == Seat.STATE.FREE) return names;
        }
    }

    /** Another account takes the seats with a cart made on the backend directly. */
    private void takeByAnotherAccount(AcquistaBigliettoActivity activity, List<String> names) throws Exception {
        String mail = TestSupport.newAccount();
        String key = new JSONObject(TestSupport.http("POST", "api/auth/login/", null,
                new JSONObject().put("email", mail).put("password", "secret").toString())).getString("key");
        // Posts a cart for the screen's own projection id with the given seat names, so those
        // seats become taken for this screen's showing.
        JSONObject cart = new JSONObject(TestSupport.http("POST", "api/carts/", key, new JSONObject()
                .put("projection", activity.actualProjection.getInt(Projection.PROJECTION_KEYS.ID))
                .put("seats", new JSONArray(names)).toString()));
        // Recorded so tearDown frees the other account's cart with that account's own key.
        carts.add(new String[]{key, String.valueOf(cart.getInt("id"))});
    }

    /** A finger tap on the seat's centre, mapped from room to view coordinates the way the view draws it. */
    private static void tap(AcquistaBigliettoActivity activity, String name) {
        ZoomableView view = activity.selezionePosti;
        // relativizeX maps view x to room x, so scale is the inverse of its slope. For example,
        // relativizeX(0)=10 and relativizeX(1)=10.5 give scale 2, and a seat centre at room x 30
        // maps to (30−10)×2 = 40 view pixels.
        float origin = view.relativizeX(0), scale = 1 / (view.relativizeX(1) - origin);
        float originY = view.relativizeY(0);
        float x = (seat(activity, name).getRect().centerX() - origin) * scale;
        // Uses the x scale for y as well, so the mapping assumes the view scales both axes
        // equally.
        float y = (seat(activity, name).getRect().centerY() - originY) * scale;
        long now = SystemClock.uptimeMillis();
        // A DOWN then UP event at the same point, 80 ms apart, forms a short tap rather than a
        // drag or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The seats the screen's adapter currently lists as chosen, in the adapter's order.
     */
    private static List<String> selected(AcquistaBigliettoActivity activity) {
        List<String> names = new ArrayList<>();
        for (Seat s : activity.seatSelectedAdapter.getSeatList()) names.add(s.getName());
        return names;
    }

    private static boolean allReserved(AcquistaBigliettoActivity activity, List<String> names) {
        for (String n : names) {
            if (seat(activity, n).getState() != Seat.STATE.RESERVED) return false;
        }
        return true;
    }

    @Test
    public void roomShowsLiveTakenSeatsAndBuyingMakesTheCart() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        AcquistaBigliettoActivity activity = open(token);
        Projection projection = activity.actualProjection;
        // The first four visible texts must be the title, "theater - room", the readable date and
        // the time, in that order.
        assertEquals(Arrays.asList(projection.getMovie().getString(Movie.FILM_KEYS.TITLE),
                projection.getTheater().getString(Theater.THEATER_KEYS.NAME) + " - " + projection.getString(Projection.PROJECTION_KEYS.ROOM_NAME),
                projection.getReadableDate(), projection.getOrario()), TestSupport.visibleTexts(activity.getWindow().getDecorView()).subList(0, 4));
        assertEquals(49, activity.actualRoom.getListOfSeat().size());

        List<String> taken = freeSeats(activity);
        takeByAnotherAccount(activity, taken);
        // The condition given to waitFor is the other account's seats showing as RESERVED, a
        // change that reaches the screen through the live connection and not through any action by
        // the test.
        TestSupport.waitFor("the taken seats marked", () -> allReserved(activity, taken));
        tap(activity, taken.get(0));
        // Tapping a RESERVED seat must not change it or add it to the selection.
        assertEquals(Seat.STATE.RESERVED, seat(activity, taken.get(0)).getState());
        assertTrue(selected(activity).isEmpty());

        List<String> mine = freeSeats(activity);
        tap(activity, mine.get(0));
        tap(activity, mine.get(1));
        assertEquals(mine, selected(activity));
        // A seat the user picks is marked OCCUPIED, while the other account's seats are RESERVED.
        assertEquals(Seat.STATE.OCCUPIED, seat(activity, mine.get(1)).getState());
        RecyclerView chips = activity.findViewById(R.id.selectedSeatList);
        TestSupport.waitFor("the chosen seats listed", () -> TestSupport.visibleTexts(chips).equals(mine));

        activity.findViewById(R.id.relativeAcquistaBiglietto).performClick();
        Intent[] next = new Intent[1];
        // Keeps polling for a started activity and stores the intent it finds, since the cart is
        // created on the backend before the screen moves on.
        TestSupport.waitFor("the cart", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PagaBigliettoActivity.class.getName(), next[0].getComponent().getClassName());
        JSONObject cart = new JSONObject(next[0].getStringExtra("cart"));
        // Recorded before the remaining assertions, so tearDown deletes the cart even if one of
        // them fails.
        carts.add(new String[]{token, String.valueOf(cart.getInt("id"))});
        assertEquals(projection.getInt(Projection.PROJECTION_KEYS.ID), cart.getJSONObject("projection").getInt("id"));
        JSONObject stored = new JSONObject(TestSupport.http("GET", "api/carts/" + cart.getInt("id") + "/", token, null));
        // The backend cart must hold exactly the chosen seats, in the order they were tapped.
        assertEquals(new JSONArray(mine).toString(), stored.getJSONArray("seats").toString());
    }

    /** A screen destroyed without its back button (a rotation, say) closes its WAMP client too. */
    @Test
    public void destroyClosesTheClient() throws Exception {
        AcquistaBigliettoActivity activity = open(TestSupport.loginNewAccount(app));
        controller.pause().stop().destroy();
        controller = null;
        // The condition given to waitFor is only isDone, and not a timed get, because the activity
        // is already destroyed and no back button runs.
        TestSupport.waitFor("the client closed", () -> activity.wampClient.getTerminationFuture().isDone());
    }

    @Test
    public void emptySelectionAlertsAndASeatTakenMeanwhileLeavesTheSelection() throws Exception {
        AcquistaBigliettoActivity activity = open(TestSupport.loginNewAccount(app));

        activity.findViewById(R.id.relativeAcquistaBiglietto).performClick();
        // Pressing buy with nothing chosen must show an alert with this message and start no
        // activity.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nessun posto selezionato", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        List<String> mine = freeSeats(activity);
        tap(activity, mine.get(0));
        // A second tap on the same seat deselects it, so the selection is empty again and the seat
        // returns to FREE.
        tap(activity, mine.get(0));
        assertTrue(selected(activity).isEmpty());
        assertEquals(Seat.STATE.FREE, seat(activity, mine.get(0)).getState());
        tap(activity, mine.get(0));
        tap(activity, mine.get(1));
        assertEquals(mine, selected(activity));

        // Another account takes only the first of the two chosen seats.
        takeByAnotherAccount(activity, mine.subList(0, 1));
        TestSupport.waitFor("the seat taken meanwhile", () -> allReserved(activity, mine.subList(0, 1)));
        // The screen must drop that seat from the selection on its own and keep the second one.
        TestSupport.waitFor("the selection updated", () -> selected(activity).equals(mine.subList(1, 2)));
    }
}
