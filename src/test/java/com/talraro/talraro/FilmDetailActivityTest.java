/*
 * Opens FilmDetailActivity on backend content and checks what it shows and where its taps lead. It
 * covers the film's texts and its showings grouped per cinema, and a showing row that either opens
 * a popup leading to TheaterDetailActivity or starts SelectSpettacoloActivity. It also covers the
 * backdrop opening the trailer, a horizontal swipe on the header going back to MainActivity, the
 * playbill zoom and share, and star ratings logged in and out. open is the shared entry point,
 * also used by FavouritesTest: it loads api/content/ with the given token into the app's full
 * content, then builds the activity for one movie and idles the main looper.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ornolfr.ratingview.RatingView;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilmDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Loads the content as the app does and opens the detail of one film. */
    static FilmDetailActivity open(String token, int movieId) throws Exception {
        // Fetching with the token makes the content carry that account's own fields, such as
        // favourites and ratings, as later assertions rely on.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        Movie movie = TalraroApplication.getFullContent().getMovie(movieId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailActivity.class).putExtra("movie", movie);
        FilmDetailActivity activity = Robolectric.buildActivity(FilmDetailActivity.class, intent).setup().get();
        // Runs the work posted during setup so lists and popups are ready when the caller inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds a showing row by cinema name among the attached rows, and fails with that name when
     * none matches.
     */
    private static View showingRow(FilmDetailActivity activity, String cinema) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listaSpettacoliRecycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (cinema.equals(((TextView) row.findViewById(R.id.cinemaSpettacoliItem2)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + cinema);
    }

    @Test
    public void showsFilmAndShowingsByCinema() throws Exception {
        FilmDetailActivity activity = open(null, 1);
        List<String> texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Notte a Trastevere", "104 min",
                "REGIA: Franca Moretti", "CAST: Giulia Neri, Paolo Conti")));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listaSpettacoliRecycler);
        // Movie 1 is shown at two cinemas, so the showings list has two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        // the five days of showings of a cinema make one row with its three times
        assertEquals(3, ((TextView) showingRow(activity, "Cinema Aurora").findViewById(R.id.orariSpettacoliItem2))
                .getText().toString().split(" - ").length);

        showingRow(activity, "Cinema Pineta").performClick();
        // A tap on Pineta starts nothing directly; it opens a popup whose button leads to the
        // cinema's page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.pop_biglietto_button).performClick();
        Intent theater = shadowOf(activity).getNextStartedActivity();
        assertEquals(TheaterDetailActivity.class.getName(), theater.getComponent().getClassName());
        assertEquals("Cinema Pineta", ((Theater) theater.getParcelableExtra("theater")).getString(Theater.THEATER_KEYS.NAME));

        showingRow(activity, "Cinema Aurora").performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSpettacoloActivity.class.getName(), select.getComponent().getClassName());
        // The started intent carries the tapped showing under "spettacolo", whose cinema is
        // checked.
        TheaterProjection showing = select.getParcelableExtra("spettacolo");
        assertEquals("Cinema Aurora", showing.getTheater().getString(Theater.THEATER_KEYS.NAME));
    }

    @Test
    public void backdropOpensTrailerAndSwipeGoesBack() throws Exception {
        FilmDetailActivity activity = open(null, 2);
        activity.findViewById(R.id.backdrop).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayTrailerActivity.class.getName(), trailer.getComponent().getClassName());
        // a youtu.be address gives its last part, the video id
        assertEquals("Kq2LmN0pXy9", trailer.getStringExtra("trailer_url"));

        View header = activity.findViewById(R.id.headerSpettacoli);
        long t = SystemClock.uptimeMillis();
        // A drag from x 10 to x 200 over 40 ms, with only 4 px of vertical drift, all sharing one
        // down time, reads as a horizontal swipe.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 12, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 14, 0));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Going back also finishes the detail screen rather than leaving it on the stack.
        assertTrue(activity.isFinishing());

        // a film whose trailer is empty in the data: the tap does nothing
        JSONArray content = new JSONArray(TestSupport.http("GET", "api/content/", null, null));
        // Empties the trailer of the first movie in the content's first element, then reloads the
        // app's content from the edited JSON.
        content.getJSONObject(0).getJSONArray("movie").getJSONObject(0).put("trailer", "");
        TalraroApplication.getFullContent().setContent(content.toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailActivity.class).putExtra("movie", TalraroApplication.getFullContent().getMovieList().get(0));
        FilmDetailActivity noTrailer = Robolectric.buildActivity(FilmDetailActivity.class, intent).setup().get();
        noTrailer.findViewById(R.id.backdrop).performClick();
        // No activity is started for a film with an empty trailer.
        assertNull(shadowOf(noTrailer).getNextStartedActivity());
    }

    @Test
    public void playbillZoomAndShare() throws Exception {
        final FilmDetailActivity activity = open(null, 1);
        final ImageView playbill = (ImageView) activity.findViewById(R.id.imagePreviewImage);
        // Waits for the playbill bitmap to load before tapping, so the zoom has an image to
        // enlarge.
        TestSupport.waitFor("the playbill", () -> playbill.getDrawable() instanceof BitmapDrawable);
        playbill.performClick();
        // Idling runs the posted zoom work before the expanded container's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filmDetailExpandedImageConteiner).getVisibility());

        activity.findViewById(R.id.filmDetailExpandedImageShareButton).performClick();
        Intent send = TestSupport.sharedImage(activity);
        assertEquals("content://com.talraro.talraro.provider/images/film-locandina-share.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private static void touchStar(RatingView stars, int star) {
        // Targets the middle of a star, assuming five equal-width stars: with a width of 500 px,
        // star 4 gives 3.5 * 100 = 350 px.
        float x = (star - 0.5f) * stars.getWidth() / 5;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static int myRating(String token, int movieId) throws Exception {
        // The content is fetched with the token so each movie carries this account's "my_rating".
        JSONArray movies = new JSONArray(TestSupport.http("GET", "api/content/", token, null)).getJSONObject(0).getJSONArray("movie");
        for (int i = 0; i < movies.length(); i++) {
            if (movies.getJSONObject(i).getInt("id") == movieId) return movies.getJSONObject(i).getInt("my_rating");
        }
        throw new AssertionError("no movie " + movieId);
    }

    @Test
    public void ratingReachesBackend() throws Exception {
        final String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        FilmDetailActivity activity = open(token, 3);
        touchStar((RatingView) activity.findViewById(R.id.itemFilmMyRating), 4);
        // First waits for the backend to store the vote, then for the app's content to show it.
        TestSupport.waitFor("the vote", () -> myRating(token, 3) == 4);
        TestSupport.waitFor("the answer", () -> TalraroApplication.getFullContent().getMovie(3).getInt(Movie.FILM_KEYS.MY_RATING) == 4);
    }

    @Test
    public void ratingLoggedOutAsksLogin() throws Exception {
        FilmDetailActivity activity = open(null, 3);
        RatingView stars = (RatingView) activity.findViewById(R.id.itemFilmMyRating);
        // Touching star 2 logged out must open the login popup instead of voting.
        touchStar(stars, 2);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Per votare un film", ((TextView) popup.findViewById(R.id.pop_login_text)).getText().toString());
        // After 50 ms of main-looper time the stars must read 0 again, so the touch does not keep
        // a rating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0f, stars.getRating(), 0f);
        popup.findViewById(R.id.popup_login_button_accedi).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
