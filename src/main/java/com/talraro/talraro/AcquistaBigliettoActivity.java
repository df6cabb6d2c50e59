/*
 * Runs the seat-selection screen for one projection, received as the intent extra "spettacolo",
 * showing live seat occupancy and turning the chosen seats into a cart. onCreate fills the header
 * card, shows a loading dialog and builds and opens a WAMP client on a background task. The first
 * connected state starts the room download through the NetworkManager singleton, and its success
 * callback sizes the zoomable seat map, subscribes to the projection's topic and wires the
 * purchase button. Topic messages mark seats occupied and drop them from the selection. The
 * purchase click sends the selected seat names, and the cart callbacks open the payment screen or
 * show an error, sending the user to login on 401 or 403.
 */
package com.talraro.talraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.adapters.SeatSelectedAdapter;
import com.talraro.talraro.graphic.BounceView;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.graphic.ZoomableView;
import com.talraro.talraro.interfaces.OnClickSeatDelegate;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.Room;
import com.talraro.talraro.models.Seat;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

public class AcquistaBigliettoActivity extends AppCompatActivity implements NetworkManager.RoomDownloaderDelegate, OnClickSeatDelegate, NetworkManager.CreateCartDelegate {

    /**
     * Seat map that receives the room's seats and the occupied list and reports taps back through
     * onClickSeat.
     */
    ZoomableView selezionePosti;
    TextView cardFilmTitle;
    TextView cardCinema;
    TextView cardData;
    TextView cardOra;
    ImageView cardImagePreview;

    /**
     * Supplies the header text, the room id for the download, and the projection id used for both
     * the topic name and the cart request.
     */
    Projection actualProjection;
    /**
     * Stays null until the room download succeeds; a reconnection subscribes again only once it is
     * set.
     */
    Room actualRoom;

    NetworkManager netManager;
    /**
     * One field serves both the initial loading dialog and the booking dialog; every room and cart
     * callback dismisses whichever one it holds.
     */
    ProgressDialog createCartWheel;

    NetworkManager.DownloadRoom roomDownloader;

    SeatSelectedAdapter seatSelectedAdapter;

    ImageButton backButton;

    WampClient wampClient;
    Subscription projectionSubscription;

    /**
     * Read and set only inside the client's status callback, so the room download starts once
     * however many times the client reconnects.
     */
    boolean alreadyConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acquista_biglietto);

        this.actualProjection = getIntent().getParcelableExtra("spettacolo");

        this.selezionePosti = (ZoomableView)findViewById(R.id.selectSeatView);
        this.selezionePosti.setDelegate(this);

        this.cardFilmTitle = (TextView)findViewById(R.id.acquistaBigliettoFilmTitle);
        this.cardCinema    = (TextView)findViewById(R.id.acquistaBigliettoFilmCinema);
        this.cardData      = (TextView)findViewById(R.id.acquistaBigliettoFilmData);
        this.cardOra       = (TextView)findViewById(R.id.acquistaBigliettoFilmOrario);
        this.cardImagePreview = (ImageView)findViewById(R.id.acquistaBigliettoImage);
        this.backButton = (ImageButton)findViewById(R.id.acquistaBigliettoBackButton);

        netManager = NetworkManager.getInstance();
        // Registered before the client is opened, so the room download callbacks started from the
        // status stream reach this activity.
        netManager.setRoomDownloaderDelegate(this);
        alreadyConnected = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardFilmTitle.setText( actualProjection.getMovie().getString(Movie.FILM_KEYS.TITLE) );
                String cinemaName = actualProjection.getTheater().getString(Theater.THEATER_KEYS.NAME);
                String salaName = actualProjection.getString(Projection.PROJECTION_KEYS.ROOM_NAME);
                cardCinema.setText( cinemaName + " - " + salaName );
                cardData.setText( actualProjection.getReadableDate() );
                cardOra.setText( actualProjection.getOrario() );

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                Picasso.with(AcquistaBigliettoActivity.this).load( actualProjection.getMovie().getString(Movie.FILM_KEYS.PLAYBILL) ).placeholder(R.drawable.splash).into(cardImagePreview);

                seatSelectedAdapter = new SeatSelectedAdapter(AcquistaBigliettoActivity.this);

                RecyclerView seatSelectedList = (RecyclerView) findViewById(R.id.selectedSeatList);
                seatSelectedList.setLayoutManager(new LinearLayoutManager(AcquistaBigliettoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                seatSelectedList.setAdapter(seatSelectedAdapter);

                createCartWheel = new ProgressDialog(AcquistaBigliettoActivity.this);
                createCartWheel.setMessage("Loading");
                createCartWheel.setCancelable(false);
                // Stays up until roomDownloadSucess or roomDownloadError dismisses it; it cannot
                // be cancelled by the user.
                createCartWheel.show();

                // Building and opening the client happens off the UI thread; nothing else here
                // waits for it, since the room download starts from the client's status stream.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        setWampClient();
                        return null;
                    }
                };
                task.execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The projection subscription is dropped before the client it belongs to is closed.
        makeUnsubscription();
        wampClient.close();
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // A screen destroyed any other way (a rotation, say) closes its client too.
        makeUnsubscription();
        if (wampClient != null) wampClient.close();
        super.onDestroy();
    }

    private void setBounce(){
        // Plays a one-second bounce on the seat map, started once the room is loaded.
        YoYo.with(new BounceView(1.8f,0)).duration(1000).playOn(selezionePosti);
    }

    public void setWampClient(){
        String url = "ws://backend.example:8080/ws";
        // The shared preference "isDevel" defaults to false, so the development endpoint is used
        // only when it was explicitly stored as true.
        boolean isDevel = getSharedPreferences("com.talraro.preferences", MODE_PRIVATE).getBoolean("isDevel",false);
        if(isDevel) url = "ws://backend-devel.example:8081/ws";

        WampClientBuilder builder = new WampClientBuilder();

        try {
            builder.withUri(url)
                    .withRealm("talraro")
                    .withInfiniteReconnects() // Wait and reconnect forever if a connection couldn't be established or was closed
                    .withCloseOnErrors(true)
                    .withReconnectInterval(5, TimeUnit.SECONDS)
                    .withConnectorProvider(new NettyWampClientConnectorProvider());
            wampClient = builder.build();

            // The first ConnectedState starts the room download, and a later one (a reconnection)
            // subscribes again once the room is there. Every DisconnectedState drops the projection
            // subscription.
            wampClient.statusChanged().subscribe(new Subscriber<WampClient.State>() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(final WampClient.State state){
                    if (state instanceof WampClient.ConnectedState) {
                        // Download the room only on the first connection
                        if(!alreadyConnected){
                            alreadyConnected = true;
                            roomDownloader = netManager.getRoomDownloader();
                            // The room id from the projection is sent as its decimal string.
                            roomDownloader.execute( String.valueOf(actualProjection.getInt(Projection.PROJECTION_KEYS.ROOM)) );
                        } else if (actualRoom != null) {
                            makeSubscription();
                        }
                    }
                    else if (state instanceof WampClient.DisconnectedState) {
                        makeUnsubscription();
                    }
                }
            });
            // Starts connecting; every state change from now on goes to the subscriber above.
            wampClient.open();

        } catch (Exception e) {
            // If building or opening fails, the trace is only printed; no room download starts and
            // the loading dialog stays up.
            e.printStackTrace();
        }
    }

    private void makeSubscription(){
        // The topic is "projection:" followed by the projection id, so projection 42 listens on
        // "projection:42".
        projectionSubscription = wampClient.makeSubscription("projection:"+ actualProjection.getInt(Projection.PROJECTION_KEYS.ID), String.class)
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(final String msg) {
                                   // Messages arrive on the client's thread; the views change on the UI thread.
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           try {
                                               // Each message must be a JSON object; optJSONArray
                                               // yields null when its "occupied" key is missing,
                                               // and a message that is not valid JSON is only
                                               // logged.
                                               JSONArray occupiedArray = new JSONObject(msg).optJSONArray("occupied");
                                               selezionePosti.setOccupied(occupiedArray);
                                               // Seats that became occupied are also taken out of
                                               // the user's current selection, so they are not sent
                                               // in the cart request.
                                               seatSelectedAdapter.removeListOfSeat(occupiedArray);

                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   });
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable e) {
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {

                            }
                        });
    }

    /**
     * Null until the first subscription, so disconnecting, going back or being destroyed before
     * the room loads does nothing here.
     */
    private void makeUnsubscription(){
        if(projectionSubscription != null)
            projectionSubscription.unsubscribe();
    }

    /**
     * Called only after a successful room download, so the purchase button gets its listener only
     * once the seat map is filled.
     */
    private void setAcquistaClick(){
        RelativeLayout acquista = (RelativeLayout)findViewById(R.id.relativeAcquistaBiglietto);
        acquista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection shows the "Nessun posto selezionato" alert and sends no
                // request.
                if(seatSelectedAdapter.getSeatList().size()<=0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(AcquistaBigliettoActivity.this);
                    builder.setTitle("Talraro")
                            .setMessage("Nessun posto selezionato")
                            .setPositiveButton("Ok", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                else{
                    // FARE CONTROLLO SE BIGLIETTO VALIDO
                    JSONArray seats = new JSONArray();
                    // Each selected seat contributes its name, so two selected seats give a
                    // two-element JSON array, sent as a string.
                    for(Seat s : seatSelectedAdapter.getSeatList()){
                        seats.put(s.getName());
                    }

                    createCartWheel = new ProgressDialog(AcquistaBigliettoActivity.this);
                    createCartWheel.setMessage("Prenotazione biglietto in corso");
                    createCartWheel.setCancelable(false);
                    createCartWheel.show();

                    String token = User.getInstance(AcquistaBigliettoActivity.this).getToken();
                    int projectionID = actualProjection.getInt(Projection.PROJECTION_KEYS.ID);
                    // The delegate is set before the request so that createCartSuccess or
                    // createCartError is called on this activity.
                    NetworkManager.getInstance().setCreateCartDelegate(AcquistaBigliettoActivity.this);
                    NetworkManager.getInstance().doCrateCart(token, projectionID, seats.toString());
                }

            }
        });
    }

    @Override
    public void roomDownloadSucess(String content) {
        try {
            actualRoom = new Room(new JSONObject(content));
            // The smaller of the two ratios is used so the whole room fits the view; a 1080x720
            // view and a 540x480 room give 2.0 and 1.5, so the initial scale is 1.5.
            float ratioWidth = (float)selezionePosti.getWidth()/ actualRoom.getWidth();
            float ratioHeight = (float)selezionePosti.getHeight()/ actualRoom.getHeight();

            selezionePosti.setInitialScaleFactor(Math.min(ratioWidth,ratioHeight));

            selezionePosti.setMaxWidth(actualRoom.getWidth());
            selezionePosti.setMaxHeight(actualRoom.getHeight());

            // Seats are placed before the subscription below, so the first occupancy message can
            // be applied to a filled map.
            selezionePosti.setListOfSeat( actualRoom.getListOfSeat() );

            setBounce();

            makeSubscription();
            setAcquistaClick();

        } catch (JSONException e) {
            e.printStackTrace();
            // A response that is not valid room JSON leaves actualRoom null, so later
            // reconnections do not subscribe.
            Utility.createErrorAlertDialogDetail(this, "Errore nel download!");
        }

        // The loading dialog closes on both parse success and parse failure.
        if(createCartWheel!=null) createCartWheel.dismiss();
    }

    @Override
    public void roomDownloadError(int code,String content) {
        // Authentication failures clear the stored user and open the login screen when the alert
        // is confirmed; any other code shows the server's content in a web dialog.
        if(code == 401 || code == 403){
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(AcquistaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(this, content);
        }
        if(createCartWheel!=null) createCartWheel.dismiss();
    }

    @Override
    public void onClickSeat(Seat item) {
        // Reserved seats ignore taps; any other seat is passed to the selection adapter and then
        // has its state toggled.
        if(item.getState() != Seat.STATE.RESERVED) {
            seatSelectedAdapter.selectedSeat(item);

            item.switchState();

            // The map redraws on the UI thread to show the toggled state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selezionePosti.invalidate();
                }
            });
        }
    }

    @Override
    public void createCartSuccess(String content) {
        if(createCartWheel!=null) createCartWheel.dismiss();
        // The raw cart response is handed on unparsed as the "cart" extra.
        Intent i = new Intent(this, PagaBigliettoActivity.class);
        i.putExtra("cart",content);
        startActivity(i);
    }

    @Override
    public void createCartError(final int code, String content) {
        // The booking dialog closes before either error dialog appears; the error handling matches
        // roomDownloadError.
        if(createCartWheel!=null) createCartWheel.dismiss();
        if(code == 401 || code == 403){
            User.getInstance(AcquistaBigliettoActivity.this).clearAndSave();
            Utility.createErrorAlertDialogDetail(AcquistaBigliettoActivity.this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(AcquistaBigliettoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }else{
            Utility.createErrorWebDialogDetail(AcquistaBigliettoActivity.this, content);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the default font configured in TalraroApplication.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
