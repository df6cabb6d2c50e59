/*
 * Checks the film share screen against the backend's own data. setUp fetches api/content/ and
 * loads the same string into the app's full content. The test opens CondividiFilmActivity for
 * movie 1 and chooses the second cinema in the spinner. It then compares the day list with days
 * computed straight from the JSON, checks that the selected day's patch matches its chip, shares,
 * and inspects the sent intent and the cached image. days reads the content string stored by
 * setUp, so setUp must have run first.
 */
package com.talraro.talraro;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.talraro.talraro.adapters.DaysListAdapter;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CondividiFilmActivityTest {

    /**
     * Raw backend JSON kept so days can compute expectations from exactly what the app was given.
     */
    private String content;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        content = TestSupport.http("GET", "api/content/", null, null);
        TalraroApplication.getFullContent().setContent(content);
    }

    /** The days (MM-dd, device zone) on which the cinema shows the film, from the backend's showings. */
    private TreeSet<String> days(int movieId, int theaterId) throws Exception {
        // Timestamps end in a literal 'Z', so the parser's zone is set to GMT explicitly rather
        // than read from the text.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat out = new SimpleDateFormat("MM-dd", Locale.US);
        // Days are formatted in the device zone, as the app shows them, so a showing late in the
        // UTC day can count toward the next local day.
        out.setTimeZone(TimeZone.getDefault());
        // The TreeSet merges several showings on one day and sorts the "MM-dd" strings, so first()
        // is the earliest day within a year.
        TreeSet<String> days = new TreeSet<>();
        // Showings are the "projection" array of the third top-level element of the content.
        JSONArray showings = new JSONArray(content).getJSONObject(2).getJSONArray("projection");
        for (int i = 0; i < showings.length(); i++) {
            JSONObject s = showings.getJSONObject(i);
            // Only showings matching both the movie id and the cinema id count toward the expected
            // days.
            if (s.getInt("movie") == movieId && s.getInt("theater") == theaterId) days.add(out.format(in.parse(s.getString("start_at"))));
        }
        return days;
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void cinemaChoiceFillsDaysAndShares() throws Exception {
        Movie movie = TalraroApplication.getFullContent().getMovie(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CondividiFilmActivity.class).putExtra("movie", movie);
        final CondividiFilmActivity activity = Robolectric.buildActivity(CondividiFilmActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup, so the spinner and day list
        // are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner cinemas = (Spinner) activity.findViewById(R.id.condividiFilm2ListaCinema);
        final RecyclerView dayList = (RecyclerView) activity.findViewById(R.id.condividiFilm2ListaGiorni);
        // Movie 1 is shown at two cinemas, so the spinner has two entries.
        assertEquals(2, cinemas.getCount());
        // The first adapter is kept so the wait below can tell when the day list gets a new
        // adapter, not merely more rows.
        final RecyclerView.Adapter firstDays = dayList.getAdapter();

        cinemas.setSelection(1);
        TestSupport.waitFor("the days of the chosen cinema", () -> dayList.getAdapter() != firstDays && dayList.getChildCount() > 0);
        // Spinner position 1 matches entry 1 of the activity's projection list, which supplies the
        // cinema whose name and id are checked.
        Theater chosen = activity.listOfProjection.get(1).getTheater();
        assertEquals(chosen.getString(Theater.THEATER_KEYS.NAME),
                ((TextView) cinemas.getSelectedView().findViewById(R.id.condividiFilmCinemaName)).getText().toString());
        TreeSet<String> expected = days(1, chosen.getInt(Theater.THEATER_KEYS.ID));
        assertEquals(expected.size(), dayList.getAdapter().getItemCount());
        // substring(3) drops the "MM-" prefix, e.g. "03-14" gives "14", the day the first row
        // shows.
        assertEquals(expected.first().substring(3),
                ((TextView) dayList.getChildAt(0).findViewById(R.id.dayShareDayMonth)).getText().toString());
        // the chosen day (the first) shows black on a white patch the size of its chip
        View chip = dayList.getChildAt(0).findViewById(R.id.dayShareChip), patch = dayList.getChildAt(0).findViewById(R.id.dayShareSelectedBackground);
        assertEquals(View.VISIBLE, patch.getVisibility());
        assertTrue(chip.getWidth() > 0 && chip.getHeight() > 0);
        // Comparing "widthxheight" strings reports both sizes in one failure message.
        assertEquals(chip.getWidth() + "x" + chip.getHeight(), patch.getWidth() + "x" + patch.getHeight());

        activity.findViewById(R.id.condividiFilm2LayoutButton).performClick();
        // TestSupport.sharedImage returns the intent the share sent, checked for its text and
        // content URI.
        Intent send = TestSupport.sharedImage(activity);
        assertEquals("Andiamo al Cinema con Talraro?", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.talraro.talraro.provider/images/film-share.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The shared URI must point to a non-empty file under the activity's cache directory.
        assertTrue(new File(activity.getCacheDir(), "images/film-share.png").length() > 0);

        // the chosen day's row, bound again to another day as a scroll does, loses the patch
        DaysListAdapter daysAdapter = (DaysListAdapter) dayList.getAdapter();
        // Binding position 1 into the first row's holder mimics a recycled row, so the patch must
        // be cleared on rebind.
        daysAdapter.onBindViewHolder((DaysListAdapter.ViewHolder) dayList.getChildViewHolder(dayList.getChildAt(0)), 1);
        // The patch becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, patch.getVisibility());
    }
}
