/*
 * Robolectric tests for the bookings list and the ticket detail screen, run against a live
 * backend. buy sets up each case by making a cart for a new account, applying a promo code and
 * purchasing it. The tests then follow one booking from pending, with a progress spinner and a
 * wait dialog, to issued tickets. On the detail screen they check the ticket pages, the card flip,
 * the PDF viewer intent and image sharing. One test feeds the list fragment a hand-made pending
 * reply after the screen has been left.
 */
package com.talraro.talraro;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ornolfr.ratingview.RatingView;
import com.talraro.talraro.fragments.biglietti.BigliettiListFragment;
import com.talraro.talraro.models.Prenotazione;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BigliettiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Buys n seats for free on the backend (promo GRATIS); answers the cart. */
    private static JSONObject buy(String token, int n) throws Exception {
        JSONObject cart = new JSONObject(TestSupport.makeCart(token, n));
        String path = "api/carts/" + cart.getInt("id") + "/";
        // The promo is applied before the purchase call, and that call sends the fixed nonce
        // "free" in place of a payment nonce.
        TestSupport.http("POST", path + "promo/", token, new JSONObject().put("code", "GRATIS").toString());
        TestSupport.http("POST", path + "purchase/", token, new JSONObject().put("nonce", "free").toString());
        return cart;
    }

    /**
     * Returns the text of the TextView with the given id inside view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void bookingListPollsWhilePendingAndOpensTheTickets() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test clicks the bookings menu only after the app content is loaded.
        TestSupport.waitFor("the content", () -> TalraroApplication.getFullContent().isSetted());
        JSONObject cart = buy(token, 2);

        shadowOf(main).clickMenuItem(R.id.menuBiglietti);
        TestSupport.waitFor("the booking", () -> {
            RecyclerView list = (RecyclerView) main.findViewById(R.id.bigliettiList);
            return list != null && list.getChildCount() == 1;
        });
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bigliettiList);
        View row = list.getChildAt(0);
        List<String> texts = TestSupport.visibleTexts(row);
        JSONObject p = cart.getJSONObject("projection");
        assertTrue(texts.toString(), texts.contains(p.getString("movie_title")));
        assertTrue(texts.toString(), texts.contains(p.getString("theater_name")));
        // While the booking is still pending, the row shows the QR progress indicator and hides
        // the QR image.
        assertEquals(View.VISIBLE, row.findViewById(R.id.bigliettiListQRProgress).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.bigliettiListQRCode).getVisibility());
        // Clears any activity started earlier, so the assertNull below only reflects the row
        // click.
        shadowOf(main).clearNextStartedActivities();
        row.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Clicking a pending booking shows this wait message and opens nothing.
        assertEquals("Il tuo biglietto sarà disponibile a breve", ((TextView) wait.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        wait.dismiss();

        // The condition given to waitFor is the QR image becoming visible, which marks the booking
        // as ready. The list is re-polled, so the test only waits and never refreshes the list
        // itself.
        TestSupport.waitFor("the tickets", () -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.bigliettiListQRCode).getVisibility() == View.VISIBLE);
        assertEquals("2 biglietti", text(list.getChildAt(0), R.id.bigliettiListTickets));
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BigliettoDetailActivity.class.getName(), detail.getComponent().getClassName());
        Prenotazione prenotazione = detail.getParcelableExtra("prenotazione");
        // The passed booking has status "te", the same value ticketPagesFlipShowQrOpenPdfAndShare
        // waits for before building its detail screen.
        assertEquals("te", prenotazione.getStatus());
        JSONArray seats = cart.getJSONArray("seats");
        // The ticket names are the cart's seats in order, joined with ", ".
        assertEquals(seats.getString(0) + ", " + seats.getString(1), prenotazione.getTicketsListName());
    }

    /** A reply that comes after the bookings screen was left starts no new poll and shows no dialog. */
    @Test
    public void leavingTheBookingsStopsThePolling() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the content", () -> TalraroApplication.getFullContent().isSetted());
        buy(token, 1);
        shadowOf(main).clickMenuItem(R.id.menuBiglietti);
        TestSupport.waitFor("the booking", () -> {
            RecyclerView list = (RecyclerView) main.findViewById(R.id.bigliettiList);
            return list != null && list.getChildCount() == 1;
        });
        // The fragment is kept so its success callback can be called directly after the user has
        // moved away.
        BigliettiListFragment bookings = (BigliettiListFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        // The latest dialog at this point is taken as the list's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();

        shadowOf(main).clickMenuItem(R.id.menuNotifiche);
        // Runs the main looper so the fragment switch completes before the late reply arrives.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray pending = new JSONArray(TestSupport.http("GET", "api/bookings/", token, null));
        // Rewrites the real reply so the booking looks pending again, the case that would
        // otherwise lead to another poll.
        pending.getJSONObject(0).put("status", "pe");
        bookings.bigliettiListSuccess(pending.toString());
        // Advances the looper by six seconds of simulated time, enough for any delayed re-poll or
        // dialog to have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(progress.isShowing());
    }

    @Test
    public void ticketPagesFlipShowQrOpenPdfAndShare() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        JSONArray seats = buy(token, 2).getJSONArray("seats");
        JSONObject[] booking = new JSONObject[1];
        // The condition given to waitFor refetches the bookings and keeps the first one, until its
        // status reads "te".
        TestSupport.waitFor("the tickets", () -> (booking[0] = new JSONArray(TestSupport.http("GET", "api/bookings/", token, null))
                .getJSONObject(0)).getString("status").equals("te"));
        // The rating is added to the JSON before the Prenotazione is built, so the detail page
        // must show exactly 3.5.
        booking[0].getJSONObject("projection").put("movie_average_rating", 3.5);
        Intent intent = new Intent(app, BigliettoDetailActivity.class).putExtra("prenotazione", new Prenotazione(booking[0]));
        BigliettoDetailActivity activity = Robolectric.buildActivity(BigliettoDetailActivity.class, intent).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.bigliettiViewpager);
        assertEquals(2, pager.getAdapter().getCount());
        View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView();
        View second = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).getView();
        // A seat name such as "C-4" splits into the row "C" and the seat number "4" for the two
        // fields.
        String[] seat = seats.getString(0).split("-");
        assertEquals(seat[0], text(page, R.id.bigliettoDetailFila));
        assertEquals(seat[1], text(page, R.id.bigliettoDetailPosto));
        assertEquals(seats.getString(1).split("-")[1], text(second, R.id.bigliettoDetailPosto));
        assertEquals(booking[0].getJSONObject("projection").getString("movie_title"), text(page, R.id.bigliettoDetailFilmTitle));
        // The delta is zero because 3.5 is exact in float.
        assertEquals(3.5f, ((RatingView) page.findViewById(R.id.bigliettoDetailFilmRating)).getRating(), 0f);
        ImageView qr = (ImageView) page.findViewById(R.id.bigliettoDetailQrCode);
        TestSupport.waitFor("the QR code", () -> qr.getDrawable() != null);

        View front = page.findViewById(R.id.bigliettoCardFlipFront);
        View back = page.findViewById(R.id.bigliettoCardFlipBack);
        WebView info = (WebView) page.findViewById(R.id.webInfoSIAE);
        // The info page's HTML must name the first seat as "Posto <seat>".
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Posto " + seats.getString(0)));
        page.findViewById(R.id.bigliettoInfoButton).performClick();
        TestSupport.waitFor("the back face", () -> front.getVisibility() == View.GONE && back.getVisibility() == View.VISIBLE);
        long now = SystemClock.uptimeMillis();
        // A touch-up on the info WebView must flip the card back to its front.
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.waitFor("the front face", () -> front.getVisibility() == View.VISIBLE && back.getVisibility() == View.GONE);

        qr.performClick();
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("text/html", pdf.getType());
        String pdfUrl = booking[0].getJSONArray("tickets").getJSONObject(0).getString("pdf_ticket");
        // The QR click opens the ticket's PDF through a document-viewer URL with the PDF address
        // percent-encoded by Uri.encode.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdfUrl), pdf.getData().toString());

        page.findViewById(R.id.bigliettoDetailCondividi).performClick();
        Intent send = TestSupport.sharedImage(activity);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image goes out through the app's content provider, backed by a file in the
        // cache directory that must not be empty.
        assertEquals("content://com.talraro.talraro.provider/images/ticket-share.png", image.toString());
        assertTrue(new File(app.getCacheDir(), "images/ticket-share.png").length() > 0);
        // The share button is visible again after sharing.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bigliettoDetailCondividi).getVisibility());
    }
}
