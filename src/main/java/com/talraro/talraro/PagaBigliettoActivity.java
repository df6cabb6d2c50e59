/*
 * Shows a cinema ticket cart that arrives as a JSON string in the "cart" intent extra and takes
 * the user through paying for it. Tapping the purchase label chains three requests on the
 * NetworkManager singleton: download cart, then fetch a Braintree client token, then purchase.
 * Paid carts pass through the Braintree drop-in first, and onActivityResult sends the returned
 * nonce. A promo code can be applied first, which reloads the card from the server's reply.
 * Pressing back removes the cart on the server before leaving. Each request registers its delegate
 * just before the call, and a single non-cancelable progressWheel is shown per request and
 * dismissed in its callbacks.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PagaBigliettoActivity extends AppCompatActivity implements NetworkManager.RemoveCartDelegate, NetworkManager.DownloadCartDelegate, NetworkManager.GetBrainTreeTokenDelegate, NetworkManager.PurchaseCartDelegate, NetworkManager.PurchaseCartPromoDelegate {
    TextView cardFilmTitle;
    TextView cardCinemaName;
    TextView cardCinemaStreet;
    TextView cardOra;
    ImageView cardImagePreview;
    TextView textPostiSelcted;
    TextView costoTotale;
    TextView costoBiglietto;
    TextView codicePromo;
    /**
     * Parsed cart; assigned first in setCartInfo and replaced when a promo reply arrives. Its "id"
     * identifies the cart in every request and "price" decides the free versus paid path.
     */
    JSONObject cartObject;
    /**
     * Reused for each request: a new dialog is assigned before a call and dismissed by that call's
     * callbacks. A failure callback that runs after a newer dialog was assigned dismisses the
     * newer one.
     */
    ProgressDialog progressWheel;
    /**
     * Request code that marks the Braintree drop-in result in onActivityResult.
     */
    final int BRAIN_TREE_REQUEST = 99;
    /**
     * "projection" object of the cart, read for the card texts and again for the purchase
     * analytics event.
     */
    JSONObject actualProjection;
    ImageButton backButton;
    /**
     * Raw JSON array text of the seats, e.g. ["A1","A2"]. The seat helpers below reparse it on
     * each call.
     */
    String listOfSeat;
    /**
     * Guard so that only the first of the popup button and the delayed runnable opens
     * MainActivity.
     */
    Boolean alreadyGoBiglietti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paga_biglietto);
        cardFilmTitle = (TextView) findViewById(R.id.pagaBigliettoFilmTitle);
        cardCinemaName = (TextView) findViewById(R.id.pagaBigliettoCinemaName);
        cardCinemaStreet = (TextView) findViewById(R.id.pagaBigliettoCinemaStreet);
        cardOra = (TextView) findViewById(R.id.pagaBigliettoOrario);
        cardImagePreview = (ImageView) findViewById(R.id.pagaBigliettoImage);
        textPostiSelcted = (TextView) findViewById(R.id.textPagaBigliettoPosti);
        costoTotale = (TextView) findViewById(R.id.pagaBigliettoCostoTotale);
        costoBiglietto = (TextView) findViewById(R.id.pagaBigliettoCostoBiglietto);
        backButton = (ImageButton) findViewById(R.id.pagaBigliettoBackButton);
        codicePromo = (TextView) findViewById(R.id.pagaBigliettoCodicePromo);

        Intent intent = getIntent();
        String cart = intent.getStringExtra("cart");
        setCartInfo(cart);
        setAcquistaClick();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared when the screen comes back into view, so a later successful purchase can
        // navigate again.
        alreadyGoBiglietti = false;
    }

    /**
     * Called from onCreate and again with the promo reply, so that reply must have the same shape:
     * "projection", "seats" and "price". On a JSONException only the stack trace is printed, and
     * fields set before the failure keep their new values.
     */
    private void setCartInfo(String cart) {
        try {
            cartObject = new JSONObject(cart);
            actualProjection = cartObject.getJSONObject("projection");
            listOfSeat = cartObject.getString("seats");
            String postiString = getPostiString(listOfSeat);

            //setto tutte le informazioni all'interno della card
            cardFilmTitle.setText(actualProjection.optString("movie_title"));
            String cinemaName = actualProjection.optString("theater_name");
            String salaName = actualProjection.optString("room_name");
            cardCinemaName.setText(cinemaName + " - " + salaName);
            cardCinemaStreet.setText(actualProjection.optString("theater_address"));
            // getOrario returns an empty string on a parse failure, so the label then reads just
            // "ore ".
            cardOra.setText("ore " + getOrario(actualProjection.optString("start_at")));
            double price = cartObject.optDouble("price");
            // Plain double concatenation, so 15 is shown as "15.0". This text later becomes the
            // amount shown by the Braintree drop-in.
            costoTotale.setText("" + price);
            // Per-seat price uses the default locale: price 15.0 with 2 seats shows "7.50", or
            // "7,50" in an Italian locale. This is double division, so an empty seat array gives
            // Infinity or NaN rather than an exception.
            costoBiglietto.setText("" + String.format(Locale.getDefault(), "%.2f", (price / getPostiNumber(listOfSeat))));
            textPostiSelcted.setText(postiString);
            Picasso.with(this).load(actualProjection.optString("movie_playbill")).placeholder(R.drawable.splash).into(cardImagePreview);

            //registro ogni posto aggiunto al carrello
            JSONArray postiList = getPostiList(listOfSeat);
            // One AddToCart event per seat, each carrying the per-seat share of the price, with
            // the seat text as both name and id.
            for(int i = 0; i < postiList.length(); i++) {
                String posto = postiList.getString(i);
                Log.d("posti String", i +") " + posto);
                Answers.getInstance().logAddToCart(new AddToCartEvent()
                        .putItemPrice(BigDecimal.valueOf(price / getPostiNumber(listOfSeat)))
                        .putCurrency(Currency.getInstance("EUR"))
                        .putItemName(posto)
                        .putItemType("biglietto")
                        .putItemId(posto));
            }
            // new BigDecimal(double) keeps the exact binary value of the double, unlike
            // BigDecimal.valueOf used in the per-seat events.
            Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                    .putTotalPrice(new BigDecimal(cartObject.optDouble("price")))
                    .putCurrency(Currency.getInstance("EUR"))
                    .putItemCount(getPostiNumber(listOfSeat)));

            // Runs after parsing because it reads "coupon_text" from the new cartObject. After a
            // promo reply it shows the applied coupon.
            setPromoClick();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the label from the count and the joined seats: ["A1"] gives "1 posto: A1",
     * ["A1","A2"] gives "2 posti: A1, A2".
     */
    private String getPostiString(String listPosti) throws JSONException {
        String postiString = "";
        JSONArray seatArray = new JSONArray(listPosti);
        postiString += seatArray.length();
        if (seatArray.length() == 1) {
            postiString += " posto: ";
        } else {
            postiString += " posti: ";
        }
        List postiList = new ArrayList();
        for(int i = 0; i < seatArray.length(); i++) {
            postiList.add(seatArray.get(i));
        }
        postiString += TextUtils.join(", ", postiList);
        return postiString;
    }

    private int getPostiNumber(String listPosti) throws JSONException {
        return  new JSONArray(listPosti).length();
    }

    private JSONArray getPostiList(String listPosti) throws JSONException {
        return  new JSONArray(listPosti);
    }

    /**
     * Relies on setCartInfo having already assigned cartObject. A price of zero or less labels the
     * button as a subscription continuation. A missing price gives NaN, which fails the <= 0 test
     * and so shows "Acquista".
     */
    private void setAcquistaClick(){
        Double price = cartObject.optDouble("price");
        TextView acquista = (TextView) findViewById(R.id.pagaBigliettoTestoAcquista);
        if (price <= 0){
            acquista.setText("Prosegui in abbonamento");
        }else {
            acquista.setText("Acquista");
        }
        acquista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The non-cancelable dialog blocks repeated taps until a download callback
                // dismisses it or the token step replaces it.
                progressWheel = new ProgressDialog(PagaBigliettoActivity.this);
                progressWheel.setMessage("Loading");
                progressWheel.setCancelable(false);
                progressWheel.show();
                // The delegate is registered before the request because the singleton delivers the
                // reply to whichever delegate is set at that moment.
                NetworkManager.getInstance().setDownloadCartDelegate(PagaBigliettoActivity.this);
                NetworkManager.getInstance().doDownloadCart(User.getInstance(PagaBigliettoActivity.this).getToken(),cartObject.optInt("id"));
            }
        });
    }

    /**
     * Android's optString yields the text "null" for a JSON null, hence both checks. With a coupon
     * already applied, the field shows it and stops responding to clicks.
     */
    private void setPromoClick(){
        String coupon = cartObject.optString("coupon_text");
        if (coupon.equals("")||coupon.equals("null")) {
            codicePromo.setText("Inserisci un codice promozionale");
            // The promo delegate is registered here, before any dialog opens, so the dialog's OK
            // button only has to issue the request.
            NetworkManager.getInstance().setPurchaseCartPromoDelegate(this);
            codicePromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInsertPromoDialog();
                }
            });
        }else {
            codicePromo.setText(coupon);
            codicePromo.setClickable(false);
        }


    }

    private void showInsertPromoDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.addView(edittext);
        // Padding is in raw pixels, not dp, so the inset varies with screen density.
        ll.setPadding(56, 0, 56, 0);
        edittext.setLayoutParams(lp);
        alert.setMessage("Inserisci il codice promozionale");
        alert.setTitle("Talraro");
        alert.setView(ll);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The code is sent exactly as typed, including an empty string, and the server
                // decides whether it is valid.
                String promoCode = edittext.getText().toString();
                progressWheel = new ProgressDialog(PagaBigliettoActivity.this);
                progressWheel.setMessage("Loading...");
                progressWheel.setCancelable(false);
                progressWheel.show();
                // The reply lands in purchaseCartPromoSuccess or one of the promo error callbacks.
                NetworkManager.getInstance().doPurchaseCartPromo(User.getInstance(PagaBigliettoActivity.this).getToken(),
                        cartObject.optInt("id"),promoCode);
            }
        });
        alert.setNegativeButton("ANNULLA", null);
        alert.show();
    }

    /**
     * The input is parsed as GMT because the pattern matches 'Z' only as a literal, and the output
     * is formatted in the device zone. "…T18:30:00Z" gives "19:30" at UTC+1.
     */
    private String getOrario(String startAt) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());
        String orario = "";
        try {
            orario = outputFormat.format(inputFormat.parse(startAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return orario;
    }

    /**
     * Does not leave at once: the cart is first removed on the server, and the screen closes only
     * from removeCartSuccess, or from removeCartError when the error is not an authentication
     * error.
     */
    @Override
    public void onBackPressed() {
        progressWheel = new ProgressDialog(PagaBigliettoActivity.this);
        progressWheel.setMessage("Loading");
        progressWheel.setCancelable(false);
        progressWheel.show();
        NetworkManager.getInstance().setRemoveCartDelegate(this);
        NetworkManager.getInstance().doRemoveCart(User.getInstance(this).getToken(),cartObject.optInt("id"));
    }

    @Override
    public void removeCartSuccess(String content) {
        // Dismissed before finishing so the dialog is not left attached to a closing window.
        progressWheel.dismiss();
        super.onBackPressed();
    }

    @Override
    public void removeCartError(int code, String content) {
        // 401 and 403 are treated as an expired login: the user is cleared and saved, and
        // confirming the alert opens LoginActivity. The screen stays open in that case.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // Any other removal failure still leaves the screen.
            super.onBackPressed();
        }
        progressWheel.dismiss();
    }

    /**
     * The reply content is ignored. The progress dialog stays up across the token request and is
     * dismissed in getBrainTreeTokenDelegateSuccess or its error callback.
     */
    @Override
    public void downloadCartSuccess(String content) {
        NetworkManager.getInstance().setGetBrainTreeTokenDelegate(this);
        NetworkManager.getInstance().doGetBrainTreeToken(User.getInstance(this).getToken());
    }

    @Override
    public void downloadCartError(int code, String content) {
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            // Non-authentication failures show the server's content in a web dialog.
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }

    @Override
    public void getBrainTreeTokenDelegateSuccess(String content) {
        progressWheel.dismiss();

        Double price = cartObject.optDouble("price");
        // Free or subscription carts skip the drop-in and purchase directly, passing a fixed
        // literal as the nonce argument. The token fetched just before goes unused in this branch.
        if(price<=0) {
            progressWheel = new ProgressDialog(PagaBigliettoActivity.this);
            progressWheel.setMessage("Loading");
            progressWheel.setCancelable(false);
            progressWheel.show();
            NetworkManager.getInstance().setPurchaseCartDelegate(this);
            NetworkManager.getInstance().doPurchaseCart(User.getInstance(this).getToken(),cartObject.optInt("id"),"asdsa");
        }else{

        try {
            // Expects a reply of the form {"braintree":{"token":...}}.
            JSONObject replyObj = new JSONObject(content);
            JSONObject brainTree = replyObj.optJSONObject("braintree");
            String brainTreeeToken = brainTree.optString("token");

            PaymentRequest paymentRequest = new PaymentRequest()
                    .actionBarTitle(" Acquista il biglietto")
                    .clientToken(brainTreeeToken)
                    .primaryDescription("Talraro")
                    .secondaryDescription("Pagamento biglietto")
                    .amount(costoTotale.getText().toString() + " €");

            // The result comes back through onActivityResult with BRAIN_TREE_REQUEST.
            startActivityForResult(paymentRequest.getIntent(this), BRAIN_TREE_REQUEST);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Results for other request codes are ignored.
        if (requestCode == BRAIN_TREE_REQUEST) {
            switch (resultCode) {
                case RESULT_OK:
                    // The drop-in returns the payment method under this extra key. Only its nonce
                    // string is sent to the server.
                    PaymentMethodNonce paymentMethodNonce = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                    String nonce = paymentMethodNonce.getNonce();
                    progressWheel = new ProgressDialog(PagaBigliettoActivity.this);
                    progressWheel.setMessage("Loading");
                    progressWheel.setCancelable(false);
                    progressWheel.show();
                    NetworkManager.getInstance().setPurchaseCartDelegate(this);
                    NetworkManager.getInstance().doPurchaseCart(User.getInstance(this).getToken(),cartObject.optInt("id"),nonce);
                    break;
                case RESULT_CANCELED:
                    // Cancelling the drop-in does nothing, so the user stays on this screen with
                    // the cart still present.
                    break;
                // codici di errore restituiti dal drop-in di Braintree
                case 2:
                case 3:
                case 4:
                    Utility.createErrorAlertDialogDetail(this, "Error on payment " + data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR_MESSAGE"));
                    break;
                default:
                    // Any other code is shown as its number.
                    Utility.createErrorAlertDialogDetail(this, "Error on payment " + resultCode);
                    break;
            }
        }
    }

    @Override
    public void getBrainTreeTokenDelegateError(int code, String content) {
        // Same authentication handling as the other error callbacks. This one also dismisses the
        // dialog started by the purchase click.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }

    @Override
    public void purchaseCartSuccess(String content) {
        progressWheel.dismiss();
        // Logs the full cart price with the movie title as name and the theater name as type. The
        // item id is always "-1".
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemPrice(new BigDecimal(cartObject.optDouble("price")))
                .putCurrency(Currency.getInstance("EUR"))
                .putItemName(actualProjection.optString("movie_title"))
                .putItemType(actualProjection.optString("theater_name"))
                .putItemId("-1")
                .putSuccess(true));

        // Popup confirming the purchase. Its button and the 3000 ms delayed runnable both call
        // goAtMieiBiglietti, and the alreadyGoBiglietti flag makes only the first call start
        // MainActivity.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_biglietto_acquistato);
        RelativeLayout mieiBiglietti = (RelativeLayout) dialog.findViewById(R.id.pop_biglietto_button);
        mieiBiglietti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAtMieiBiglietti();
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Reset before showing so that either path can trigger the navigation.
        alreadyGoBiglietti = false;
        dialog.show();
        // Posted on the main looper, so the runnable touches the dialog on the UI thread even if
        // the user has already tapped the button.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goAtMieiBiglietti();
                dialog.dismiss();
            }
        }, 3000);
    }

    /**
     * Writes "mainFragment" = "bigliettiFragment" into the app preferences and then starts
     * MainActivity with CLEAR_TOP. commit() is synchronous, so the value is stored before
     * startActivity runs.
     */
    public void goAtMieiBiglietti() {
        if (alreadyGoBiglietti == false) {
            alreadyGoBiglietti = true;
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SharedPreferences sharedPref = getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("mainFragment", "bigliettiFragment");
            editor.commit();
            startActivity(i);

        }
    }

    @Override
    public void purchaseCartServerError(int code, String content) {
        // Server-side and payment-side purchase failures are handled the same way: an
        // authentication error clears the user and offers login, and anything else shows the
        // server content.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }

    @Override
    public void purchaseCartPaymentError(int code, String content) {
        // Reached from either the free or the paid purchase path. Both paths created a new
        // progressWheel, which is dismissed here.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom font settings apply to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void purchaseCartPromoSuccess(String content) {
        progressWheel.dismiss();
        // Logs a purchase event when a promo is applied, using the price of the cart as it was
        // before the promo.
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemPrice(new BigDecimal(cartObject.optDouble("price")))
                .putCurrency(Currency.getInstance("EUR"))
                .putItemName(actualProjection.optString("movie_title"))
                .putItemType(actualProjection.optString("theater_name"))
                .putItemId("-1")
                .putSuccess(true));
        // The reply is treated as the updated cart. The card, prices and per-seat analytics are
        // refreshed, and setPromoClick now shows the coupon. setAcquistaClick is not re-run, so
        // its label stays as set in onCreate, while its click handler reads the updated
        // cartObject.
        setCartInfo(content);
    }

    @Override
    public void purchaseCartServerPromoError(int code, String content) {
        // Authentication errors from the promo request clear the user and offer login. The cart
        // and its card stay as they were.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }

    @Override
    public void purchaseCartPaymentPromoError(int code, String content) {
        // Promo payment errors are handled like the server ones, and in every case the dialog
        // opened by the promo OK button is dismissed.
        if (code == 401 || code == 403) {
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(PagaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        progressWheel.dismiss();
    }
}
