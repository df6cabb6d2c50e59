/*
 * Drives the saved-card screen against the backend reached through TestSupport. Each test first
 * pays a one-item cart with a nonce, so the backend keeps one card ending in 4321. It then opens
 * MainActivity, picks the payments menu item and waits for that single row. listAndDelete checks
 * the row's texts and that its delete button empties both the list and the backend.
 * refusedDeleteKeepsRow deletes the card on the backend first, so the app's own delete is refused,
 * and also checks how a rebound row treats its image.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.adapters.PagamentiRecyclerViewAdapter;
import com.talraro.talraro.fragments.pagamenti.PagamentiListFragment;
import com.talraro.talraro.models.Pagamento;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagamentiTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the one-row and empty-list waits don't depend on what an
        // earlier test left behind through TestSupport.
        TestSupport.reset();
    }

    /** Job 13: the card saved by a paid purchase is listed; its delete button removes it here and on the backend. */
    @Test
    public void listAndDelete() throws Exception {
        // The token is the session key of the new account that owns the saved card.
        String token = paidPurchase();
        RecyclerView list = openPagamenti(token);
        // The number shows twelve masked positions followed by the last four digits of the paid
        // card, 4321.
        assertEquals("**** **** ****4321", ((TextView) list.getChildAt(0).findViewById(R.id.pagamentoItemCreditCardNumber)).getText().toString());
        assertEquals("12/2030", ((TextView) list.getChildAt(0).findViewById(R.id.pagamentoItemCreditCardData)).getText().toString());

        list.getChildAt(0).findViewById(R.id.pagamentoBigliettoEliminaButton).performClick();
        // The click works asynchronously, so the test polls until the row has left the list
        // instead of checking straight away.
        TestSupport.waitFor("the row to go", () -> list.getChildCount() == 0);
        // The same account's list on the backend must be empty too, which proves the click sent a
        // delete and didn't only drop the row locally.
        assertEquals("[]", TestSupport.http("GET", "api/payment-methods/", token, null));
    }

    /** A delete the backend refuses keeps the row and shows the error. */
    @Test
    public void refusedDeleteKeepsRow() throws Exception {
        String token = paidPurchase();
        RecyclerView list = openPagamenti(token);
        // Deleting the card on the backend first makes the app's later delete of the same id fail,
        // which is how the refusal is produced.
        TestSupport.http("DELETE", "api/payment-methods/fake-valid-nonce-4321/", token, null);

        list.getChildAt(0).findViewById(R.id.pagamentoBigliettoEliminaButton).performClick();
        // The error comes as an AlertDialog whose body is a WebView, so its text is read from the
        // HTML last loaded into that WebView.
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(shadowOf(TestSupport.find(error.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("Non trovato"));
        // After the refused delete, the single row is still there.
        assertEquals(1, list.getChildCount());

        // the row bound again to a card with no image drops the old card's image
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.pagamentoItemCreditCardImage);
        // Waits for the first card's image, so a null drawable later can only come from the rebind
        // and not from an image that never loaded.
        TestSupport.waitFor("the card image", () -> image.getDrawable() != null);
        ArrayList<Pagamento> cards = new ArrayList<>();
        // This card has an empty image_url, last_4 1111 and expiration 01/2031; the adapter reuses
        // the same row view, so the ImageView held above is the one checked.
        cards.add(new Pagamento(new JSONObject("{\"image_url\":\"\",\"last_4\":\"1111\",\"expiration\":\"01/2031\"}")));
        ((PagamentiRecyclerViewAdapter) list.getAdapter()).setPagamentiList(cards);
        // The number ending in 1111 shows that the row has been bound to the new card.
        TestSupport.waitFor("the new card", () -> ((TextView) list.getChildAt(0).findViewById(R.id.pagamentoItemCreditCardNumber)).getText().toString().endsWith("1111"));
        assertNull(image.getDrawable());
    }

    /**
     * Creates an account, makes a one-item cart and pays it with the nonce fake-valid-nonce-4321,
     * which is also the saved card's id deleted in refusedDeleteKeepsRow; returns the account's
     * key.
     */
    private String paidPurchase() throws Exception {
        String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        int cart = new JSONObject(TestSupport.makeCart(token, 1)).getInt("id");
        TestSupport.http("POST", "api/carts/" + cart + "/purchase/", token, "{\"nonce\":\"fake-valid-nonce-4321\"}");
        return token;
    }

    private RecyclerView openPagamenti(String token) throws Exception {
        // MainActivity reads the application-wide content holder, so the content is fetched from
        // the backend before the activity is built.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuPagamenti);
        TestSupport.waitFor("the fragment", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFragmentContainer) instanceof PagamentiListFragment);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.pagamentiList);
        // Exactly one row is expected, the card from paidPurchase.
        TestSupport.waitFor("the card row", () -> list.getChildCount() == 1);
        return list;
    }
}
