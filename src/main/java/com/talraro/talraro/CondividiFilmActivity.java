/*
 * Builds a shareable card for the movie passed in the launching intent, showing its title,
 * director, poster, a blurred copy of the poster as a backdrop, a spinner of the theaters showing
 * it and a horizontal strip of the days each theater screens it. Choosing a theater rebuilds the
 * day strip from that theater's projections. Tapping the share button first renders the card
 * layout to a bitmap on the UI thread. A background task then writes it as a PNG into the app
 * cache and opens a system chooser with a send intent for its content URI.
 */
package com.talraro.talraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talraro.talraro.adapters.DaysListAdapter;
import com.talraro.talraro.adapters.FilmShareCinemaListAdapter;
import com.talraro.talraro.models.Day;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.TheaterProjection;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CondividiFilmActivity extends AppCompatActivity {

    TextView backButton;
    Movie actualMovie;
    ArrayList<TheaterProjection> listaProjection;
    /**
     * Backs the cinema spinner, so a spinner position is also an index into this list.
     */
    ArrayList<TheaterProjection> listOfProjection;
    RelativeLayout layoutToShare;
    /**
     * Created anew on every share tap; the background task dismisses whichever dialog this field
     * holds when it finishes.
     */
    ProgressDialog progressDialog;

    RelativeLayout condividiButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condividi_film);

        // The intent must carry a parcelable movie under "movie", since it is dereferenced right
        // away and again by setFilminfo.
        actualMovie = getIntent().getParcelableExtra("movie");
        listaProjection = TalraroApplication.getFullContent().getAggregateProjectionListForMovie(actualMovie.getInt(Movie.FILM_KEYS.ID));

        backButton = (TextView) findViewById(R.id.condividiFilm2BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        layoutToShare = (RelativeLayout) findViewById(R.id.condividiFilm2LayoutToShare);

        // Must run after actualMovie is set, because every view it fills reads from that movie.
        setFilminfo();

        condividiButton = (RelativeLayout) findViewById(R.id.condividiFilm2LayoutButton);
        condividiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(CondividiFilmActivity.this);
                progressDialog.setMessage("Loading");
                progressDialog.show();

                // The drawing cache is enabled only long enough to copy it into a new bitmap. The
                // capture therefore happens here on the UI thread before the background work
                // starts.
                layoutToShare.setDrawingCacheEnabled(true);
                layoutToShare.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                final Bitmap screenshot = Bitmap.createBitmap(layoutToShare.getDrawingCache());
                layoutToShare.setDrawingCacheEnabled(false);

                new AsyncTask<Void, Void, Void>() {
                    Intent intent;
                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {
                            // The file name is fixed, so each share overwrites the image written
                            // by the previous one.
                            File cachePath = new File(getCacheDir(), "images");
                            cachePath.mkdirs(); // don't forget to make the directory
                            FileOutputStream fileOutPutStream = new FileOutputStream(cachePath + "/film-share.png");
                            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutPutStream);
                            fileOutPutStream.flush();
                            fileOutPutStream.close();

                            File newFile = new File(cachePath, "film-share.png");
                            // The authority string must match the FileProvider registered for the
                            // app, or the URI cannot be built; the content URI lets the receiving
                            // app read a file in the private cache.
                            Uri contentUri = FileProvider.getUriForFile(CondividiFilmActivity.this, "com.talraro.talraro.provider", newFile);

                            if (contentUri != null) {
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                // FileProvider infers the MIME type from the file extension, so
                                // the ".png" name gives an image type here.
                                intent.setType(getContentResolver().getType(contentUri));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Talraro");
                                intent.putExtra(Intent.EXTRA_TEXT, "Andiamo al Cinema con Talraro?");
                                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            } else {
                                intent = null;
                            }
                        }
                        catch (IOException e){
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        // Runs on the UI thread, which is why the dialog is dismissed and the
                        // chooser is started here rather than in doInBackground.
                        progressDialog.dismiss();
                        if (intent != null) {
                            startActivity(Intent.createChooser(intent, "Talraro share"));
                        }

                    }
                }.execute();

                // Runs right after execute() without waiting for the file write. The share is
                // therefore logged on every tap, whether or not a chooser later appears.
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("")
                        .putContentName(actualMovie.getString(Movie.FILM_KEYS.TITLE))
                        .putContentType("film"));
            }
        });
    }

    private void setFilminfo(){

        TextView cardTitleFilm = (TextView) findViewById(R.id.condividiFilm2Title);
        cardTitleFilm.setText(actualMovie.getString(Movie.FILM_KEYS.TITLE));

        // The span is built once and used for the bold prefix of the director line.
        CalligraphyTypefaceSpan mTypeFace = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets() , "fonts/MONTSERRAT-SEMIBOLD.OTF"));

        TextView cardDirectorFilm = (TextView) findViewById(R.id.condividiFilm2Director);
        SpannableStringBuilder strDirector = new SpannableStringBuilder("REGIA: "+actualMovie.getString(Movie.FILM_KEYS.DIRECTOR));
        // Characters 0 to 6 cover exactly "REGIA:", so the font applies to the label but not to
        // the following space or the director's name.
        strDirector.setSpan(mTypeFace, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardDirectorFilm.setText(strDirector);

        Picasso.with(this).load(actualMovie.getString(Movie.FILM_KEYS.PLAYBILL)).placeholder(R.drawable.splash).into((ImageView) findViewById(R.id.condividiFilm2PlaybillImage));
        // The same poster URL is loaded a second time with a blur transformation of 15 to fill the
        // background view; the sharp copy above uses the splash drawable as a placeholder while it
        // loads.
        Picasso.with(this).load(actualMovie.getString(Movie.FILM_KEYS.PLAYBILL)).transform(new BlurTransformation(this, 15)).into((ImageView) findViewById(R.id.condividiFilmBackgroundImage));


        Spinner selectCinema = (Spinner) findViewById(R.id.condividiFilm2ListaCinema);
        listOfProjection = TalraroApplication.getFullContent().getAggregateProjectionListForMovie(actualMovie.getInt(Movie.FILM_KEYS.ID));
        selectCinema.setAdapter(new FilmShareCinemaListAdapter(this, R.layout.condividi_film_cinema_item, listOfProjection));
        selectCinema.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Each selection builds a fresh day list and a fresh adapter for the strip instead
                // of updating the current one.
                ArrayList<Day> days = getListOfDaysFor(listOfProjection.get(position));

                //set Adapter for recyclerViews
                DaysListAdapter daysAdapter = new DaysListAdapter(CondividiFilmActivity.this, days);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.condividiFilm2ListaGiorni);

                recyclerView.setAdapter(daysAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // With no theaters the spinner stays empty and the strip gets neither a layout manager nor
        // an adapter.
        if (listOfProjection.size()>0) {
            // The spinner's listener may also fire for this first position once it is laid out,
            // replacing the adapter set below; the layout manager set here is what lets either
            // adapter display horizontally.
            selectCinema.setSelection(0);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.condividiFilm2ListaGiorni);
            recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
            recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
            ArrayList<Day> days = getListOfDaysFor(listOfProjection.get(0));

            //set Adapter for recyclerViews
            DaysListAdapter daysAdapter = new DaysListAdapter(this, days);
            recyclerView.setAdapter(daysAdapter);
        }
    }


    /**
     * Collects the distinct non-null days of the given theater's projections, wraps each in a Day
     * and returns them in ascending date order. For example, projections on days 3, 1, 3 and one
     * with no day give two Days: day 1, then day 3. Duplicates are dropped by Date equality, which
     * compares exact millisecond values.
     */
    ArrayList<Day> getListOfDaysFor(final TheaterProjection projection){
        ArrayList<Day> listOfDays = new ArrayList<>();

        HashSet<Date> listOfDate = new HashSet<>();

        for (Projection p : projection.getProjectionArrayList()) {
            Date d = p.getActualDay();
            if (d!=null) {
                listOfDate.add(p.getActualDay());
            }
        }

        for (Date d : listOfDate) {
            listOfDays.add(new Day(d));
        }

        // Sorting is required because a HashSet iterates in no defined order.
        Collections.sort(listOfDays, new Comparator<Day>() {
            @Override
            public int compare(Day day, Day otherDay) {
                return day.getActualDate().compareTo(otherDay.getActualDate());
            }
        });

        return listOfDays;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
