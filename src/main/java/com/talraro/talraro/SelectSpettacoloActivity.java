/*
 * Shows one theater's details for a chosen show and lets the user pick a day and a showtime to buy
 * a ticket. onCreate reads the TheaterProjection from the intent and fills the theater card with
 * tap actions that open the theater detail, the dialer and a map. It then builds a day spinner
 * from the distinct dates of the projections. Each day selected in the spinner groups that day's
 * valid projections by room into RoomProjection rows for the list. Row clicks and the adapter's
 * delegate callback both lead to projectionSelected, which checks login and profile fields before
 * opening the purchase screen.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talraro.talraro.adapters.SelectSpettacoliAdapter;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.RoomProjection;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;
import com.talraro.talraro.models.User;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the adapter's delegate so buy buttons inside list rows reach the same selection path
 * as row clicks.
 */
public class SelectSpettacoloActivity extends AppCompatActivity implements SelectSpettacoliAdapter.ButtonAcquistaClickDelegate {

    /**
     * Read from the "spettacolo" extra in onCreate; every later method reads it, so onCreate
     * expects the extra to be present.
     */
    TheaterProjection actualProjection;
    ImageButton backButton;
    /**
     * Distinct readable dates of the projections, sorted by getDays; setSpinner uses this list as
     * the adapter's data and maps spinner positions back to it.
     */
    ArrayList<String> daysList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_spettacolo);

        actualProjection = (TheaterProjection) getIntent().getParcelableExtra("spettacolo");
        // Must follow reading actualProjection, because getDays iterates its projection list.
        daysList = getDays();

        TextView cinemaName = (TextView) findViewById(R.id.selectSpettacoloNomeCinema);
        cinemaName.setText("Cinema " + actualProjection.getTheater().getString(Theater.THEATER_KEYS.NAME));
        cinemaName.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(SelectSpettacoloActivity.this, TheaterDetailActivity.class);
                    i.putExtra("theater",actualProjection.getTheater());
                    startActivity(i);
                }
            }
        );

        TextView cinemaVia = (TextView) findViewById(R.id.selectSpettacoloVia);
        cinemaVia.setText(actualProjection.getTheater().getString(Theater.THEATER_KEYS.ADDRESS));

        TextView cinemaTelefono = (TextView) findViewById(R.id.selectSpettacoloTelefono);
        cinemaTelefono.setText(actualProjection.getTheater().getString(Theater.THEATER_KEYS.PHONE));
        cinemaTelefono.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + actualProjection.getTheater().getString(Theater.THEATER_KEYS.PHONE)));
                    SelectSpettacoloActivity.this.startActivity(intent);
                }
            }
        );

        TextView cinemaDistanza = (TextView) findViewById(R.id.selectSpettacoloDistanza);
        // The location can be null, and then a placeholder distance is shown instead of computing
        // one.
        Location actLocation = LocationProvider.getInstance(this).getLocation();
        if (actLocation != null) {
            cinemaDistanza.setText(actualProjection.getTheater().getDistance(actLocation) + " km");
        } else {
            cinemaDistanza.setText("-.- km");
        }

        RelativeLayout theaterInfoCard = (RelativeLayout) findViewById(R.id.theaterDetailTheaterInfoCard);
        theaterInfoCard.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng position = actualProjection.getTheater().getMapsPoint();
                    // Builds a geo URI from the theater coordinates, with the theater name as the
                    // query so the map app labels the point.
                    Uri gmmIntentUri = Uri.parse("geo:" + position.latitude + ", " + position.longitude + "?q=" + actualProjection.getTheater().getString(Theater.THEATER_KEYS.NAME));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Starting an intent that no installed app handles would throw, so the tap
                    // does nothing in that case.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            }
        );

        backButton = (ImageButton) findViewById(R.id.selectSpettacoloBackButton);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );
        // Runs last, after daysList and the views are ready.
        setSpinner();
    }

    private void setSpinner () {
        Spinner daySelection = (Spinner) findViewById(R.id.spinnerDaysSelection);
        daySelection.setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, daysList)
        );
        daySelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no projections the list is empty, so no day is loaded and the list view
                // keeps no adapter.
                if (daysList.size() > 0) {
                    populateList(daysList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the first, earliest day so its projections are listed when the screen opens.
        daySelection.setSelection(0);
    }

    private ArrayList<String> getDays() {
        // The set drops repeated dates, so three projections on the same day give one entry; the
        // set loses order, so the list is sorted next.
        HashSet<String> result = new HashSet<>();
        for (Projection p : actualProjection.getProjectionArrayList()) {
            result.add(p.getReadableDate());
        }
        ArrayList<String> resList = new ArrayList<>(result);

        Collections.sort(resList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Dates are parsed back with the pattern in the default locale; if either string
                // fails to parse, compare returns 0 and that pair keeps no defined order.
                SimpleDateFormat format = new SimpleDateFormat("EEE dd LLLL yyyy", Locale.getDefault());
                int compareTo = 0;
                try {
                    compareTo = format.parse(lhs).compareTo(format.parse(rhs));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return compareTo;
            }
        });
        return resList;
    }

    /**
     * Rebuilds the list adapter on every day change, keeping only valid projections whose readable
     * date equals dateFilter.
     */
    private void populateList(String dateFilter) {
        HashMap<String, ArrayList<Projection>> projectionMap = new HashMap<>();
        for (Projection p : actualProjection.getProjectionArrayList()) {
            if (p.isValidProjection() && p.getReadableDate().equals(dateFilter)) {
                String actualRoom = p.getString(Projection.PROJECTION_KEYS.ROOM_NAME);
                ArrayList<Projection> actualList = projectionMap.get(actualRoom);

                // The first projection of a room creates its list; for later ones the put stores
                // the same list again with no effect.
                if (actualList == null)
                    actualList = new ArrayList<>();

                actualList.add(p);
                projectionMap.put(actualRoom,actualList);
            }
        }

        ArrayList<RoomProjection> roomProjectionsList = new ArrayList<>();
        // HashMap key order is undefined, so the room rows have no fixed order between days or
        // runs.
        for (String roomID: projectionMap.keySet()) {
            roomProjectionsList.add(new RoomProjection(roomID,projectionMap.get(roomID)));
        }

        ListView selectSpettacoli = (ListView) findViewById(R.id.selectSpettacoliListView);
        // Passes this twice: once as the context and once as the delegate that receives buy-button
        // taps.
        SelectSpettacoliAdapter adapter = new SelectSpettacoliAdapter(this, roomProjectionsList,this);
        selectSpettacoli.setAdapter(adapter);
        selectSpettacoli.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Object item = parent.getItemAtPosition(position);
                        // Only an item that is a Projection triggers selection; any other item
                        // type returned by the adapter does nothing.
                        if (item instanceof Projection) {
                            projectionSelected((Projection) item);
                        }
                    }
                }
        );
    }

    @Override
    public void selected(Projection projection) {
        projectionSelected(projection);
    }
    /**
     * Checks three cases in order: not logged in, logged in with an empty name, last name or
     * email, and otherwise ready to buy.
     */
    public void projectionSelected(final Projection projection) {
        User user;
        // The chosen projection is not stored, so after logging in the user must pick it again.
        if (!User.getInstance(this).isLogged()) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.popup_login);

            TextView textLogin = (TextView) dialog.findViewById(R.id.pop_login_text);
            textLogin.setText("Per acquistare il biglietto");

            RelativeLayout accedi = (RelativeLayout) dialog.findViewById(R.id.popup_login_button_accedi);
            accedi.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(SelectSpettacoloActivity.this, LoginActivity.class);
                            startActivity(i);
                        }
                    }
            );
            // A transparent ColorDrawable lets only the popup layout's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
            // Closes the popup after 3000 ms on the main thread, whether or not the user tapped
            // the login button.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
        }
        else if ((user = User.getInstance(this)).getName().equals("") || user.getLastName().equals("") || user.getEmail().equals("")) {
            Utility.createErrorAlertDialogDetail(this,
                    "Completa i campi del profilo",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(SelectSpettacoloActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        }
                    });
        } else {
            Intent i = new Intent(this, AcquistaBigliettoActivity.class);
            // Uses the same "spettacolo" key that this activity reads, but carries a single
            // Projection rather than a TheaterProjection.
            i.putExtra("spettacolo",projection);
            startActivity(i);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wrapping the base context with Calligraphy lets views inflated by this activity use its
        // custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
