/*
 * Shows one theater passed in the launching intent: its name, address, phone, distance, a
 * non-interactive map marker and the list of its projections, and lets the user mark or unmark it
 * as a favourite. Favourite state lives in the FAVOURITE_ID value of both actualTheater and the
 * entry returned by TalraroApplication.getFullContent() for the same id: 0 means not a favourite,
 * -1 an add is in flight, -2 a removal is in flight, and a positive value is the server's
 * favourite id. heartTheaterClicked sets the in-flight value at once and calls NetworkManager. Its
 * success and error callbacks then settle both copies and call loadHeartState to redraw the heart.
 */
package com.talraro.talraro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.adapters.MovieProgramAdapter;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnHeartTheaterClickedListener;
import com.talraro.talraro.interfaces.OnListMovieProgrammedListener;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TheaterDetailActivity extends AppCompatActivity implements OnMapReadyCallback,
							 OnListMovieProgrammedListener, OnHeartTheaterClickedListener,
							 NetworkManager.SetFavouriteTheaterDelegate,
							 NetworkManager.DeleteFavouriteTheaterDelegate {

	/**
	 * Theater read from the intent; every favourite change is written to this object and to the
	 * shared content entry so both stay in step.
	 */
	Theater actualTheater;
	/**
	 * Assigned only in onMapReady, so it stays null until the asynchronous map load completes.
	 */
	GoogleMap map;
	ImageButton preferitiButton;
	ImageButton backButton;
	TextView titleToolbar;
	TextView cinemaTitleDetail;
	TextView cinemaStreetDetail;
	TextView cinemaNumberDetail;
	TextView cinemaDistanceDetail;
	RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_theater_detail);

		// The launching intent must carry a "theater" extra; almost every later step dereferences
		// actualTheater.
		actualTheater = getIntent().getParcelableExtra("theater");

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapTest);
		// The map loads asynchronously; the marker and camera are set later in onMapReady.
		mapFragment.getMapAsync(this);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarTheaterDeteail);
		toolbar.setContentInsetsAbsolute(0, 0);

		backButton = (ImageButton)findViewById(R.id.theaterDetailBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		preferitiButton = (ImageButton)findViewById(R.id.buttonPreferitiTheater);
		preferitiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				heartTheaterClicked(actualTheater);
			}
		});

		// Must run after preferitiButton is assigned, since loadHeartState sets its image.
		loadHeartState();

		titleToolbar = (TextView) findViewById(R.id.titleToolbarText);
		AppBarLayout appBar = (AppBarLayout)findViewById(R.id.app_barTheaterDetail);
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// Shows the title only when the bar has scrolled to within one toolbar height of
				// fully collapsed. For example, with a scroll range of 500 and a toolbar 150 high,
				// offsets below 350 clear the title and 350 or more show "Cinema <name>". The
				// checks before each setText avoid resetting the text on every offset event.
				if (Math.abs(verticalOffset)<appBarLayout.getTotalScrollRange()-toolbar.getHeight()){
					if (titleToolbar.getText()!=""){
						titleToolbar.setText("");
					}
				} else {
					if (!titleToolbar.getText().toString().equals("Cinema " + actualTheater.getString(Theater.THEATER_KEYS.NAME))){
						titleToolbar.setText("Cinema " + actualTheater.getString(Theater.THEATER_KEYS.NAME));
					}
				}
			}
		});

		cinemaTitleDetail = (TextView)findViewById(R.id.detailCinemaName);
		cinemaStreetDetail = (TextView)findViewById(R.id.detailCinemaStreet);
		cinemaNumberDetail = (TextView)findViewById(R.id.detailCinemaNumber);
		cinemaDistanceDetail = (TextView)findViewById(R.id.detailCinemaDistanza);

		cinemaTitleDetail.setText(actualTheater.getString(Theater.THEATER_KEYS.NAME));
		cinemaStreetDetail.setText(actualTheater.getString(Theater.THEATER_KEYS.ADDRESS));
		cinemaNumberDetail.setText(actualTheater.getString(Theater.THEATER_KEYS.PHONE));
		cinemaNumberDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + actualTheater.getString(Theater.THEATER_KEYS.PHONE)));
				startActivity(intent);
			}
		});
		// The location may be null; it is logged only when present but is passed to getDistance
		// either way.
		Location actLocation = LocationProvider.getInstance(this).getLocation();
		if (actLocation != null){
			Log.d("location", "" + actLocation.getLongitude());
		}
		cinemaDistanceDetail.setText(actualTheater.getDistance(actLocation) + " km");
		cinemaDistanceDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng position = actualTheater.getMapsPoint();
				// Builds a geo URI centred on the theater with its name as the query, and starts
				// it only if some installed app can handle it; onMapClick builds the same intent.
				Uri gmmIntentUri = Uri.parse("geo:" + position.latitude + ", " + position.longitude + "?q=" + actualTheater.getString(Theater.THEATER_KEYS.NAME));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				if (mapIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(mapIntent);
				}
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.listaTheaterRecycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Projections are looked up by theater id; an empty list switches the header to the
		// no-programme message.
		ArrayList<TheaterProjection> listOfProjections = TalraroApplication.getFullContent()
													   .getAggregateProjectionListForTheater(actualTheater.getInt(Theater.THEATER_KEYS.ID));

		TextView header = (TextView)findViewById(R.id.theaterDetailHeader);
		if (listOfProjections.size() == 0){
			header.setText("Nessun film in programmazione");
		} else {
			header.setText("ACQUISTA");
		}

		recyclerView.setAdapter(new MovieProgramAdapter(this, listOfProjections, this));
	}

	/**
	 * Picks the icon from FAVOURITE_ID: 0 and -2 give the outline heart, and -1 and every other
	 * value, including positive ids, give the yellow heart. A pending add therefore looks filled
	 * at once, and a pending removal looks empty at once.
	 */
	private void loadHeartState(){
		int favorite_id = actualTheater.getInt(Theater.THEATER_KEYS.FAVOURITE_ID);
		if (favorite_id == 0){
			preferitiButton.setImageResource(R.drawable.heart);
		} else if (favorite_id == -1){
			preferitiButton.setImageResource(R.drawable.heart_yellow);
		} else if (favorite_id  == -2){
			preferitiButton.setImageResource(R.drawable.heart);
		} else   {
			preferitiButton.setImageResource(R.drawable.heart_yellow);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.addMarker(new MarkerOptions().position(actualTheater.getMapsPoint())
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
		// Zoom 17 with all gestures disabled keeps the map static; any tap hands off to an
		// external maps app instead.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(actualTheater.getMapsPoint(), 17));
		map.getUiSettings().setAllGesturesEnabled(false);
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				LatLng position = actualTheater.getMapsPoint();
				Uri gmmIntentUri = Uri.parse("geo:" + position.latitude + ", " + position.longitude + "?q=" + actualTheater.getString(Theater.THEATER_KEYS.NAME));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				if (mapIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(mapIntent);
				}
			}
		});
	}

	@Override
	public void onMovieProgrammedSelected(TheaterProjection item) {
		// Opens SelectSpettacoloActivity with the chosen projection under the "spettacolo" extra.
		Intent i = new Intent(this, SelectSpettacoloActivity.class);
		i.putExtra("spettacolo", item);
		startActivity(i);
	}

	@Override
	public void heartTheaterClicked(Theater theaterClicked) {
		// State is read from the shared content entry for the clicked theater's id rather than
		// from the passed object.
		final Theater theater = TalraroApplication.getFullContent().getTheater(theaterClicked.getInt(Theater.THEATER_KEYS.ID));
		if (!User.getInstance(this).isLogged()){
			// Without a login only a prompt is shown, with a button that opens LoginActivity; the
			// main-looper handler dismisses it after 3000 ms.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.popup_heart);

			TextView text = (TextView)dialog.findViewById(R.id.pop_login_text);
			text.setText("Per inserire un cinema nei preferiti");

			RelativeLayout accedi = (RelativeLayout)dialog.findViewById(R.id.popup_login_button_accedi);
			accedi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(TheaterDetailActivity.this, LoginActivity.class);
					startActivity(i);
				}
			});

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.show();
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 3000);
		} else {
			// Only 0 and positive values start a request. While -1 or -2 is set a request is
			// already in flight, so further taps send nothing and only redraw the heart.
			int actualFavorite = theater.getInt(Theater.THEATER_KEYS.FAVOURITE_ID);
			if (actualFavorite == 0){
				theater.changeFavoriteID(-1);
				actualTheater.changeFavoriteID(-1);
				// The delegate is registered before the request is issued so the callback reaches
				// this activity.
				NetworkManager.getInstance().setSetFavouriteTheaterDelegate(this);
				NetworkManager.getInstance().doSetFavouriteTheater(User.getInstance(this).getToken(), theater.getInt(Theater.THEATER_KEYS.ID));
			} else if (actualFavorite > 0) {
				// The current positive id is passed to the delete request;
				// deleteFavouriteTheaterError receives it back to restore the state.
				final int favoriteKey = actualFavorite;
				theater.changeFavoriteID(-2);
				actualTheater.changeFavoriteID(-2);
				NetworkManager.getInstance().setDeleteFavouriteTheaterDelegate(this);
				NetworkManager.getInstance().doDeleteFavouriteTheater(User.getInstance(this).getToken(), theater.getInt(Theater.THEATER_KEYS.ID), favoriteKey);
			}
			loadHeartState();
		}
	}

	@Override
	public void setFavouriteTheaterSuccess(int theaterID, String content) {
		try {
			JSONObject obj = new JSONObject(content);
			int favouriteID = obj.getInt("id");
			final Theater theater = TalraroApplication.getFullContent().getTheater(theaterID);
			if (theater.getInt(Theater.THEATER_KEYS.FAVOURITE_ID) == -1) {
				actualTheater.changeFavoriteID(favouriteID);
				theater.changeFavoriteID(favouriteID);
			}
			SharedPreferences sharedPref = this.getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE);
			// The confirmation popup is shown while the stored counter is at or below
			// MAX_PREFERITI_POPUP_COUNTER. With a limit of 3, counts 0 through 3 show it, four
			// times in all. After that the method returns here, skipping the popup, the analytics
			// event and the loadHeartState call below.
			int preferiti_popup_counter = sharedPref.getInt("preferiti_popup_counter", 0);
			if (preferiti_popup_counter > TalraroApplication.MAX_PREFERITI_POPUP_COUNTER) return;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("preferiti_popup_counter", preferiti_popup_counter + 1);
			editor.apply();
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.preferiti_popup);

			TextView text = (TextView)dialog.findViewById(R.id.filmPreferitiPopupName);
			text.setText(theater.getString(Theater.THEATER_KEYS.NAME));

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.show();
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 3000);
			Answers.getInstance().logCustom(new CustomEvent("Favourite").putCustomAttribute("Cinema", theater.getString(Theater.THEATER_KEYS.NAME)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loadHeartState();
	}

	@Override
	public void setFavouriteTheaterError(int theaterID, int code, String content) {
		// Reverts both copies to not-favourite. A 401 or 403 clears the stored user and offers a
		// login; any other code shows the server content in an error dialog.
		final Theater theater = TalraroApplication.getFullContent().getTheater(theaterID);
		actualTheater.changeFavoriteID(0);
		theater.changeFavoriteID(0);
		loadHeartState();
		if (code == 401 || code == 403){
			User.getInstance(this).clearAndSave();
			Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(TheaterDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			});
		} else {
			Utility.createErrorWebDialogDetail(this, content);
		}
	}

	@Override
	public void deleteFavouriteTheaterSuccess(int theaterID) {
		final Theater theater = TalraroApplication.getFullContent().getTheater(theaterID);
		// Resets to 0 only if the entry is still -2, leaving any newer state untouched.
		if (theater.getInt(Theater.THEATER_KEYS.FAVOURITE_ID) == -2) {
			theater.changeFavoriteID(0);
			actualTheater.changeFavoriteID(0);
		}
		loadHeartState();
	}

	@Override
	public void deleteFavouriteTheaterError(int theaterID, int actualFavorite, int code) {
		final Theater theater = TalraroApplication.getFullContent().getTheater(theaterID);
		theater.changeFavoriteID(actualFavorite);
		actualTheater.changeFavoriteID(actualFavorite);
		loadHeartState();
		if (code == 401 || code == 403){
			User.getInstance(this).clearAndSave();
			Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(TheaterDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
