/*
 * Exercises the notifications screen. A free purchase on the backend creates one notification.
 * openNotifiche loads the content, builds MainActivity and opens the notifications fragment from
 * the menu. The tests then read, tap, swipe and rebind rows of its RecyclerView. One test plants a
 * bad session key instead, to see the authentication alert and the route to login.
 */
package com.talraro.talraro;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.adapters.NotificheRecyclerViewAdapter;
import com.talraro.talraro.fragments.notifiche.NotificheListFragment;
import com.talraro.talraro.models.Notifica;
import com.talraro.talraro.models.User;

import org.json.JSONArray;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificheTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Job 12: the list shows the purchase's notification (unread), a tap opens it, a swipe deletes it. */
    @Test
    public void listOpenDelete() throws Exception {
        String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        // The purchase is what produces the single notification the list waits for.
        freePurchase(token);
        MainActivity activity = openNotifiche(token);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.notificheList);
        TestSupport.waitFor("the notification row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        String text = ((TextView) row.findViewById(R.id.notificheItemDescrizione)).getText().toString();
        assertTrue(text, text.startsWith("Acquisto completato"));
        // Unread rows carry the accent colour as a ColorDrawable background; the cast expects
        // exactly that drawable type.
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccentNotifica), ((ColorDrawable) row.getBackground()).getColor());

        row.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        // The detail dialog renders the notification as HTML, with the title in an h3.
        assertTrue(shadowOf(TestSupport.find(detail.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("<h3>Acquisto completato</h3>"));
        detail.dismiss();

        // After the swipe the row leaves the list and the empty image shows. The deletion must
        // also reach the backend, checked by listing notifications until none remain.
        swipeLeft(list, row);
        TestSupport.waitFor("the row to go", () -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificheListEmptyImage).getVisibility());
        TestSupport.waitFor("the backend delete", () -> new JSONArray(TestSupport.http("GET", "api/notifications/", token, null)).length() == 0);
    }

    /** A row bound again to a read notification with no image loses the accent and the old image. */
    @Test
    public void reboundRowShowsTheNewNotification() throws Exception {
        String token = TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        freePurchase(token);
        MainActivity activity = openNotifiche(token);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.notificheList);
        TestSupport.waitFor("the notification row", () -> list.getChildCount() == 1);
        // The same row and image views are kept, so the checks below see this view rebound in
        // place. If the adapter gave the data another view, these references would never change
        // and the waits would fail.
        final View row = list.getChildAt(0);
        final ImageView image = (ImageView) row.findViewById(R.id.notificheItemImagePreview);
        assertNotNull(image.getDrawable());

        ArrayList<Notifica> read = new ArrayList<>();
        // A read notification with an empty image field, so binding must clear the preview left by
        // the first notification.
        read.add(new Notifica(new JSONObject("{\"id\":1,\"text\":\"Letta\",\"image\":\"\",\"is_read\":true}")));
        ((NotificheRecyclerViewAdapter) list.getAdapter()).setNotificheList(read);
        TestSupport.waitFor("the read row", () -> "Letta".equals(((TextView) row.findViewById(R.id.notificheItemDescrizione)).getText().toString()));
        // Read rows fall back to a white background.
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
        assertNull(image.getDrawable());
    }

    /** A refused session key clears the user and offers the login. */
    @Test
    public void unauthorisedDownloadAsksLogin() throws Exception {
        TestSupport.loginNewAccount(RuntimeEnvironment.getApplication());
        // Overwriting the token after a real login leaves the user logged in locally, holding a
        // key the backend refuses.
        User.getInstance(RuntimeEnvironment.getApplication()).setToken("not-a-key");
        // No token is given for the content fetch, so the bad key is used only by the screen's own
        // download.
        MainActivity activity = openNotifiche(null);
        // The failed download clears the user; the alert is read once that has happened.
        TestSupport.waitFor("the error", () -> !User.getInstance(activity).isLogged());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Errore nell'autenticazione. Rieffettua il login", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity openNotifiche(String token) throws Exception {
        // The content is put into the app before the activity is built, fetched with the given
        // token.
        TalraroApplication.getFullContent().setContent(TestSupport.http("GET", "api/content/", token, null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuNotifiche);
        TestSupport.waitFor("the fragment", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFragmentContainer) instanceof NotificheListFragment);
        return activity;
    }

    /** A one-seat cart on a purchasable showing, made free by the promo GRATIS and bought. */
    static void freePurchase(String token) throws Exception {
        // makeCart with one seat returns the cart JSON, whose id addresses the promo and purchase
        // calls. The promo is applied first, so the cart is free when bought.
        int cart = new JSONObject(TestSupport.makeCart(token, 1)).getInt("id");
        TestSupport.http("POST", "api/carts/" + cart + "/promo/", token, "{\"code\":\"GRATIS\"}");
        TestSupport.http("POST", "api/carts/" + cart + "/purchase/", token, "{\"nonce\":\"\"}");
    }

    /** A finger drag from the row's right side to the list's left edge. */
    private static void swipeLeft(RecyclerView list, View row) throws Exception {
        // Starts 10 px inside the right edge at the row's vertical middle. It then moves left in
        // ten 10 ms steps of x/10 each, ending at x = 0. For a 500 px row, x is 490 and each step
        // moves 49 px.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
    }
}
