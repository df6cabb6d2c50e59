/*
 * Tests the showing picker for one film at one cinema. open() loads the backend content, takes
 * cinema 1's aggregated entry for film 1 and starts SelectSpettacoloActivity with it.
 * expectedShowings() rebuilds, from the same content, the future showings grouped by day for
 * comparison. The first test checks the cinema heading, the day spinner and the rows of the first
 * and last days. It also checks that a row's buy button passes the chosen projection to
 * AcquistaBigliettoActivity. The second test checks the button's gates: without a login a login
 * prompt appears, and with an incomplete profile an alert leads to ProfileActivity.
 */
package com.talraro.talraro;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.TheaterProjection;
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

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The h1600dp qualifier gives a tall screen, so the ListView lays out every row of a day as a
 * child; timeRow and the visible-text checks only see rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SelectSpettacoloActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Cinema Aurora's programme of "Notte a Trastevere" (Sala 1), as TheaterDetailActivity puts it. */
    private SelectSpettacoloActivity open() throws Exception {
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", null, null));
        TheaterProjection spettacolo = null;
        // Cinema 1's aggregated list has an entry per film, and the loop keeps the one whose movie
        // id is 1.
        for (TheaterProjection tp : TalraroApplication.getFullContent().getAggregateProjectionListForTheater(1)) {
            if (tp.getMovie().getInt(Movie.FILM_KEYS.ID) == 1) spettacolo = tp;
        }
        Intent intent = new Intent(app, SelectSpettacoloActivity.class).putExtra("spettacolo", spettacolo);
        SelectSpettacoloActivity activity = Robolectric.buildActivity(SelectSpettacoloActivity.class, intent).setup().get();
        // The rows are built after setup, so the test waits until the list has more than one
        // child.
        TestSupport.waitFor("the showings", () -> listOf(activity).getChildCount() > 1);
        return activity;
    }

    private static ListView listOf(SelectSpettacoloActivity activity) {
        return activity.findViewById(R.id.selectSpettacoliListView);
    }

    /** The backend's coming showings of film 1 at cinema 1 as day text -> local times, days in date order. */
    private static TreeMap<Date, List<String>> expectedShowings() throws Exception {
        // The projections are read from the raw JSON at index 2 of the content array, not through
        // the app's own parsing.
        JSONArray projections = new JSONArray(TestSupport.http("GET", "api/content/", null, null))
                .getJSONObject(2).getJSONArray("projection");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        TreeMap<Date, List<String>> result = new TreeMap<>();
        for (int i = 0; i < projections.length(); i++) {
            JSONObject p = projections.getJSONObject(i);
            Date at = Date.from(Instant.parse(p.getString("start_at")));
            // Showings at other cinemas, of other films or already started are skipped, matching
            // what the screen lists.
            if (p.getInt("theater") != 1 || p.getInt("movie") != 1 || at.before(new Date())) continue;
            // Formatting and then parsing with yyyy-MM-dd truncates the instant to local midnight,
            // so showings at 20:30 and 22:45 on one local day share a key; the TreeMap keeps the
            // days in date order.
            Date key = day.parse(day.format(at));
            if (!result.containsKey(key)) result.put(key, new ArrayList<>());
            result.get(key).add(time.format(at));
        }
        return result;
    }

    /**
     * Returns the first laid-out row whose visible texts include the given time, and fails the
     * test if no row does.
     */
    private static View timeRow(SelectSpettacoloActivity activity, String time) {
        ListView list = listOf(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.visibleTexts(list.getChildAt(i)).contains(time)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + time);
    }

    @Test
    public void showsDaysRoomsAndTimesAndOpensSeats() throws Exception {
        TestSupport.loginNewAccount(app);
        SelectSpettacoloActivity activity = open();
        // The heading puts the word Cinema before the cinema's name, which here gives Cinema
        // Cinema Aurora.
        assertEquals("Cinema Cinema Aurora", ((TextView) activity.findViewById(R.id.selectSpettacoloNomeCinema)).getText().toString());

        TreeMap<Date, List<String>> expected = expectedShowings();
        // Spinner entries use the abbreviated weekday, a two-digit day, the standalone month name
        // and the year, in the default locale.
        SimpleDateFormat readable = new SimpleDateFormat("EEE dd LLLL yyyy", Locale.getDefault());
        Spinner days = activity.findViewById(R.id.spinnerDaysSelection);
        List<String> shownDays = new ArrayList<>();
        for (int i = 0; i < days.getCount(); i++) shownDays.add((String) days.getItemAtPosition(i));
        List<String> expectedDays = new ArrayList<>();
        for (Date d : expected.keySet()) expectedDays.add(readable.format(d));
        assertEquals(expectedDays, shownDays);

        // The first day's list shows the room name once, then each time followed by its Acquista
        // label; for example, two showings give Sala 1, t1, Acquista, t2, Acquista.
        List<String> firstDay = new ArrayList<>();
        firstDay.add("Sala 1");
        for (String t : expected.firstEntry().getValue()) {
            firstDay.add(t);
            firstDay.add("Acquista");
        }
        assertEquals(firstDay, TestSupport.visibleTexts(listOf(activity)));

        days.setSelection(days.getCount() - 1);
        List<String> lastTimes = expected.lastEntry().getValue();
        // Selecting the last day rebuilds the list; it is done once it has 1 + 2 × n texts and
        // shows the day's last time, so three times give seven texts.
        TestSupport.waitFor("the last day", () -> TestSupport.visibleTexts(listOf(activity)).size() == 1 + 2 * lastTimes.size()
                && TestSupport.visibleTexts(listOf(activity)).contains(lastTimes.get(lastTimes.size() - 1)));
        // The backend's content is expected to have exactly three showings on its last day.
        assertEquals(3, lastTimes.size());

        String time = lastTimes.get(1);
        timeRow(activity, time).findViewById(R.id.selectSpettacoloButtonAcquista).performClick();
        Intent seats = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcquistaBigliettoActivity.class.getName(), seats.getComponent().getClassName());
        // The projection passed as the spettacolo extra carries the chosen time, the readable form
        // of the selected day and the room name.
        Projection chosen = seats.getParcelableExtra("spettacolo");
        assertEquals(time, chosen.getOrario());
        assertEquals(readable.format(expected.lastKey()), chosen.getReadableDate());
        assertEquals("Sala 1", chosen.getString(Projection.PROJECTION_KEYS.ROOM_NAME));
    }

    @Test
    public void buyingNeedsLoginThenAFullProfile() throws Exception {
        SelectSpettacoloActivity activity = open();
        String time = expectedShowings().firstEntry().getValue().get(0);

        // Without a login, the button opens a login prompt dialog instead of the seat activity.
        timeRow(activity, time).findViewById(R.id.selectSpettacoloButtonAcquista).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Per acquistare il biglietto", ((TextView) prompt.findViewById(R.id.pop_login_text)).getText().toString());
        prompt.findViewById(R.id.popup_login_button_accedi).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A social login with a random access token creates a new account, whose profile the alert
        // below expects to be incomplete; User is then filled directly with its key, the logged
        // flag and the fetched profile.
        String key = new JSONObject(TestSupport.http("POST", "api/auth/social/facebook/", null,
                new JSONObject().put("access_token", "fb-" + UUID.randomUUID()).toString())).getString("key");
        User user = User.getInstance(activity);
        user.setToken(key);
        user.setLogged(true);
        user.setProfile(new JSONObject(TestSupport.http("GET", "api/profile/", key, null)));
        timeRow(activity, time).findViewById(R.id.selectSpettacoloButtonAcquista).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Completa i campi del profilo", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert's button listener arrives as a message on the main looper, so the looper is
        // drained before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only the profile screen is started; no seat activity follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
