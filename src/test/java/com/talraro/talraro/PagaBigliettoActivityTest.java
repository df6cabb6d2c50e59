/*
 * Tests the ticket payment screen, opened with a backend cart's JSON in its "cart" extra. Helpers
 * read the texts it shows, enter a promo code through its dialog, press buy and capture the
 * Braintree drop-in intent. They then answer that intent with a payment nonce through
 * receiveResult. The backend is checked directly over HTTP: status returns only the response code,
 * so a 404 on the cart shows the cart is gone. A successful buy is recognised by a popup holding
 * pop_biglietto_button, an error by a WebView in the latest alert dialog.
 */
package com.talraro.talraro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.BraintreePaymentActivity;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.talraro.talraro.fragments.biglietti.BigliettiListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagaBigliettoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Sends the request with the given method and token header and returns only the status code;
     * getResponseCode is what sends it, and no body is read.
     */
    static int status(String method, String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BACKEND + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        return c.getResponseCode();
    }

    private static PagaBigliettoActivity open(String cart) {
        // The cart travels as its JSON string in the "cart" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagaBigliettoActivity.class).putExtra("cart", cart);
        return Robolectric.buildActivity(PagaBigliettoActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the web error dialog on top, or null. */
    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a showing AlertDialog holding a WebView, so a
        // success popup reads as no error.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        WebView web = TestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
        return web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void enterPromo(PagaBigliettoActivity activity, String code) {
        activity.findViewById(R.id.pagaBigliettoCodicePromo).performClick();
        // Right after the click the promo dialog is the latest one, and the first EditText found
        // in it takes the code.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Dialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pop_biglietto_button) != null ? dialog : null;
    }

    private static Intent dropIn(PagaBigliettoActivity activity) throws Exception {
        activity.findViewById(R.id.pagaBigliettoTestoAcquista).performClick();
        // A one-slot array lets the lambda keep the intent it pops. Every check pops one start, so
        // the wait ends on the first activity started after the click.
        Intent[] started = new Intent[1];
        TestSupport.waitFor("the drop-in", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BraintreePaymentActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static void pay(PagaBigliettoActivity activity, Intent dropIn, String nonce) {
        // The nonce goes in under the drop-in's result key, wrapped in a PaymentMethodNonce.
        Intent data = new Intent().putExtra(BraintreePaymentActivity.EXTRA_PAYMENT_METHOD_NONCE, new PaymentMethodNonce(nonce));
        // receiveResult routes this result to the screen as the answer to the drop-in intent it
        // started.
        shadowOf(activity).receiveResult(dropIn, Activity.RESULT_OK, data);
    }

    @Test
    public void promoGratisBuysWithoutDropInAndPopupOpensTickets() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        JSONObject cart = new JSONObject(TestSupport.makeCart(token, 2));
        JSONObject p = cart.getJSONObject("projection");
        JSONArray seats = cart.getJSONArray("seats");
        PagaBigliettoActivity activity = open(cart.toString());

        List<String> texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(p.getString("movie_title")));
        assertTrue(texts.toString(), texts.contains(p.getString("theater_name") + " - " + p.getString("room_name")));
        assertTrue(texts.toString(), texts.contains(p.getString("theater_address")));
        // The start time is shown as HH:mm in the device's zone. For example, 18:30 UTC in a UTC
        // zone gives "ore 18:30".
        String ora = DateTimeFormatter.ofPattern("HH:mm").format(Instant.parse(p.getString("start_at")).atZone(ZoneId.systemDefault()));
        assertEquals("ore " + ora, text(activity, R.id.pagaBigliettoOrario));
        // The seat count comes first, then the seats in the cart's order.
        assertEquals("2 posti: " + seats.getString(0) + ", " + seats.getString(1), text(activity, R.id.textPagaBigliettoPosti));
        double price = cart.getDouble("price");
        // The total is the double as Java prints it, and the per-seat price has two decimals in
        // the default locale. A total of 15.0 shows "15.0" and "7.50", or "7,50" where the locale
        // uses a comma.
        assertEquals("" + price, text(activity, R.id.pagaBigliettoCostoTotale));
        assertEquals(String.format(Locale.getDefault(), "%.2f", price / 2), text(activity, R.id.pagaBigliettoCostoBiglietto));
        assertEquals("Acquista", text(activity, R.id.pagaBigliettoTestoAcquista));

        enterPromo(activity, "GRATIS");
        // After GRATIS the total reads "0.0", which is zero printed as a double.
        TestSupport.waitFor("the free price", () -> text(activity, R.id.pagaBigliettoCostoTotale).equals("0.0"));
        assertTrue(text(activity, R.id.pagaBigliettoCodicePromo).startsWith("GRATIS"));
        // The promo field stops taking clicks once a code is applied.
        assertFalse(activity.findViewById(R.id.pagaBigliettoCodicePromo).isClickable());

        activity.findViewById(R.id.pagaBigliettoTestoAcquista).performClick();
        TestSupport.waitFor("the success popup", () -> popup() != null);
        // With a zero total the buy goes straight to the backend; no drop-in was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        popup().findViewById(R.id.pop_biglietto_button).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP is required on the intent back to MainActivity.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity tickets = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSupport.waitFor("the booking list", () -> {
            Fragment shown = tickets.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            return shown instanceof BigliettiListFragment && shown.getView() != null
                    && ((RecyclerView) shown.getView().findViewById(R.id.bigliettiList)).getAdapter().getItemCount() == 1;
        });
        // No mainFragment preference is left stored once the ticket list is shown.
        assertNull(app.getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE).getString("mainFragment", null));
    }

    @Test
    public void pricedPurchaseGoesThroughDropInAndARefusedPaymentCanBeRetried() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        JSONObject cart = new JSONObject(TestSupport.makeCart(token, 1));
        PagaBigliettoActivity activity = open(cart.toString());

        Intent dropIn = dropIn(activity);
        // The amount extra is the total followed by " €", so 12.0 becomes "12.0 €".
        assertEquals(cart.getDouble("price") + " €", dropIn.getStringExtra("amount"));
        pay(activity, dropIn, "refused-nonce");
        TestSupport.waitFor("the payment error", () -> errorShown() != null);
        assertTrue(errorShown(), errorShown().contains("Pagamento rifiutato"));
        assertNull(popup());

        // A second drop-in can be started after the refusal, so the same cart can still be paid.
        dropIn = dropIn(activity);
        pay(activity, dropIn, "fake-valid-nonce-1234");
        TestSupport.waitFor("the success popup", () -> popup() != null);
        // Once paid, the cart no longer exists on the backend.
        assertEquals(404, status("GET", "api/carts/" + cart.getInt("id") + "/", token));
    }

    @Test
    public void unknownPromoShowsItsErrorAndBackRemovesTheCart() throws Exception {
        String token = TestSupport.loginNewAccount(app);
        JSONObject cart = new JSONObject(TestSupport.makeCart(token, 2));
        PagaBigliettoActivity activity = open(cart.toString());

        enterPromo(activity, "NONESISTE");
        TestSupport.waitFor("the promo error", () -> errorShown() != null);
        assertTrue(errorShown(), errorShown().contains("Codice promozionale non valido"));
        // A rejected code leaves the total and the promo placeholder unchanged.
        assertEquals("" + cart.getDouble("price"), text(activity, R.id.pagaBigliettoCostoTotale));
        assertEquals("Inserisci un codice promozionale", text(activity, R.id.pagaBigliettoCodicePromo));

        activity.findViewById(R.id.pagaBigliettoBackButton).performClick();
        TestSupport.waitFor("the screen to close", activity::isFinishing);
        // Going back deletes the cart on the backend.
        assertEquals(404, status("GET", "api/carts/" + cart.getInt("id") + "/", token));
        // The same seats can be put in a new cart, showing that the back button released them. The
        // new cart is deleted afterwards.
        JSONObject again = new JSONObject(TestSupport.http("POST", "api/carts/", token, new JSONObject()
                .put("projection", cart.getJSONObject("projection").getInt("id")).put("seats", cart.getJSONArray("seats")).toString()));
        TestSupport.http("DELETE", "api/carts/" + again.getInt("id") + "/", token, null);
    }
}
