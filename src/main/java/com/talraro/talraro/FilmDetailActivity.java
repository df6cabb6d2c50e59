/*
 * Shows the detail page for one film received as a parcelable intent extra, together with its list
 * of theater projections, a favourite heart, a personal star rating, a trailer link, a zoomable
 * playbill that can be shared and a right-swipe back to the main screen. Two copies of the film
 * are kept in step: actualMovie, unmarshalled from the intent, and the instance held by
 * TalraroApplication.getFullContent(); every favourite and rating change is written to both.
 * Favourite and rating requests go through the NetworkManager singleton, and the activity
 * registers itself as that request's delegate just before each call so the success and error
 * callbacks below land here. The favourite id acts as a small state machine: 0 means not a
 * favourite, -1 an add in flight, -2 a delete in flight, and a positive value the id returned by
 * the server.
 */
package com.talraro.talraro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.adapters.SpettacoliRecyclerViewAdapter;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.interfaces.OnListProjectionInteractionListener;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.github.ornolfr.ratingview.RatingView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Acts as the row-click listener for the projection adapter, as the heart listener, and as the
 * delegate for the favourite add, favourite delete and rating requests.
 */
public class FilmDetailActivity extends AppCompatActivity implements OnListProjectionInteractionListener, OnHeartFilmClickedListener, NetworkManager.DeleteFavouriteMovieDelegate, NetworkManager.SetFavouriteMovieDelegate, NetworkManager.RateMovieDelegate {

    /**
     * Separate object from the cached film with the same id, so any change to the cached film must
     * be repeated here for this screen to show it.
     */
    Movie actualMovie;
    ImageButton backButton;
    TextView titleToolbar;
    ImageButton preferitiButton;
    Location actualLocation;
    /**
     * The zoom animation now running, if any; it is kept so a new zoom in or zoom out can cancel
     * it first, and both listeners reset it to null when it ends or is cancelled.
     */
    private Animator mCurrentAnimator;
    /**
     * Whether the plot text is at its three-line size; it flips on each tap that starts an
     * animation.
     */
    boolean isCollapsed = true;
    /**
     * While true, the next rating-change callback is swallowed, so setRating calls made by the
     * code itself are not sent to the server as a user vote.
     */
    boolean initialSetVote = true;
    /**
     * Held in a field because the share click creates it and the AsyncTask's onPostExecute
     * dismisses it later.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_detail);

        // Runs right after setContentView because it looks up the header view to attach the touch
        // listener.
        setGesture();

        // Both extras are read before any view setup below, since setFilmInfo, loadHeartState and
        // the projection lookup all read actualMovie.
        actualMovie = getIntent().getParcelableExtra("movie");
        actualLocation = getIntent().getParcelableExtra("location");

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Removes the toolbar's default left inset so the custom back button and title sit flush
        // with the edge.
        toolbar.setContentInsetsAbsolute(0,0);

        backButton = (ImageButton)findViewById(R.id.filmDetailBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setFilmInfo();
        titleToolbar = (TextView)findViewById(R.id.titleToolbarTextMovie);
        preferitiButton = (ImageButton)findViewById(R.id.buttonPreferitiMovie);
        preferitiButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                heartMovieClicked(actualMovie);
            }
        });
        // Must run after preferitiButton is assigned on the line above, since it sets that
        // button's image.
        loadHeartState();

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        // A single space is set so the collapsing layout shows no title of its own; titleToolbar
        // shows the title instead.
        collapsingToolbar.setTitle(" ");

        final AppBarLayout appBar = (AppBarLayout)findViewById(R.id.appbarDetailFilm);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The title appears only when the bar is within one toolbar height of fully
                // collapsed; for example, with a scroll range of 500 px and a 150 px toolbar, it
                // shows once the offset reaches -350 or lower and clears again above that.
                if(Math.abs(verticalOffset)<appBarLayout.getTotalScrollRange()-toolbar.getHeight()){
                    if(titleToolbar.getText()!="")
                        titleToolbar.setText("");
                }
                else{
                    // The text is only set when it differs, since this listener fires on every
                    // scroll step.
                    if(!titleToolbar.getText().toString().equals(actualMovie.getString(Movie.FILM_KEYS.TITLE)))
                        titleToolbar.setText(actualMovie.getString(Movie.FILM_KEYS.TITLE));
                }
            }});

        loadBackdrop();

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.floatingShareFilm);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(FilmDetailActivity.this, CondividiFilmActivity.class);
                i.putExtra("movie", actualMovie);
                startActivity(i);
            }
        });
        // Raised above the collapsing header so the share button stays on top of the other views.
        fab.bringToFront();



        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listaSpettacoliRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Projections for this film are looked up by id in the app-wide content, not taken from
        // the intent, and the same list feeds the adapter and the empty check below.
        ArrayList<TheaterProjection> listOfProjection = TalraroApplication.getFullContent().getAggregateProjectionListForMovie(actualMovie.getInt(Movie.FILM_KEYS.ID));
        recyclerView.setAdapter(new SpettacoliRecyclerViewAdapter(this, listOfProjection, this));

        // With no projections, the list stays empty and the header text is replaced to say there
        // is no schedule.
        if(listOfProjection.size() == 0)
            ((TextView)(findViewById(R.id.filmDetailHeader))).setText("Nessuna programmazione");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-armed before setRating so the callback from this programmatic set is not taken as a
        // vote; the rating shown comes from actualMovie, which ratMovieSuccess updates.
        initialSetVote = true;
        RatingView ratingBar = (RatingView)findViewById(R.id.itemFilmMyRating);
        ratingBar.setRating(actualMovie.getInt(Movie.FILM_KEYS.MY_RATING));
    }

    /**
     * Maps the favourite id to the heart icon: 0 and -2 (not a favourite, or a delete in flight)
     * draw the plain heart, and -1 or any positive id (an add in flight, or confirmed) draw the
     * yellow one, so the icon changes as soon as a request starts rather than when it ends.
     */
    private void loadHeartState(){
        int favorite_id = actualMovie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);

        if(favorite_id == 0)
            preferitiButton.setImageResource(R.drawable.heart);
        else if(favorite_id == -1)
            preferitiButton.setImageResource(R.drawable.heart_yellow);
        else if(favorite_id == -2 )
            preferitiButton.setImageResource(R.drawable.heart);
        else
            preferitiButton.setImageResource(R.drawable.heart_yellow);
    }


    /**
     * Loads the header image and makes a tap on it open the trailer, logging a PlayTrailer event
     * first.
     */
    private void loadBackdrop() {
        final ImageView imageView = (ImageView) findViewById(R.id.backdrop);
        String trailerUrl = actualMovie.getString(Movie.FILM_KEYS.TRAILER_IMAGE);
        // When there is no trailer still, shown either as an empty string or as the literal text
        // "null", the playbill image is used instead.
        if(trailerUrl.equals("") || trailerUrl.equals("null"))
            trailerUrl = actualMovie.getString(Movie.FILM_KEYS.PLAYBILL);

        Picasso.with(this).load(trailerUrl).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                CustomEvent customEvent = new CustomEvent("PlayTrailer");
                customEvent.putCustomAttribute("Film", actualMovie.getString(Movie.FILM_KEYS.TITLE));
                Answers.getInstance().logCustom(customEvent);

                String url = actualMovie.getString(Movie.FILM_KEYS.TRAILER);
                if(url != null && !url.equals("")) {
                    // A value without an http prefix goes to PlayTrailerActivity as it is.
                    if (!url.startsWith("http") ) {
                        Intent i = new Intent(FilmDetailActivity.this, PlayTrailerActivity.class);
                        i.putExtra("trailer_url", url);
                        startActivity(i);
                    } else {
                        if (url.contains("youtu.be")) {
                            String url_components[] = url.split("/");
                            Intent i = new Intent(FilmDetailActivity.this, PlayTrailerActivity.class);
                            i.putExtra("trailer_url", url_components[url_components.length - 1]);
                            startActivity(i);
                        }
                        else{
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }

                    }
                }
                // A film with no trailer ignores the tap.
            }
        });

    }
    /**
     * Grows the playbill thumbnail into a full-screen layer using an animation from the
     * thumbnail's on-screen box to the main content's box, and sets up a tap on the large image to
     * shrink it back and a share button that saves the shown image and offers it to other apps.
     */
    private void zoomImageFromThumb(final View thumbView, Bitmap bitmap) {
        TimeInterpolator animationInterpolator=new OvershootInterpolator();

        // A zoom still running from an earlier tap is cancelled so two animator sets never drive
        // the same layer at once.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        final RelativeLayout expandedLayout = (RelativeLayout)findViewById(R.id.filmDetailExpandedImageConteiner);
        final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
        final FloatingActionButton shareButton = (FloatingActionButton) findViewById(R.id.filmDetailExpandedImageShareButton);
        expandedImageView.setImageBitmap(bitmap);


        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        final float startScale;

        // Both boxes are read in window coordinates and then shifted by the container's offset, so
        // X and Y below are relative to the main content view.
        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.main_content).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // The start box is widened or heightened to the final box's aspect ratio so scaling stays
        // uniform. For example, with a 200x300 thumb and a 1080x1920 target, 0.5625 is not greater
        // than 0.667, so the else branch gives startScale = 200/1080 ≈ 0.185, startHeight ≈ 355.6
        // and deltaHeight ≈ 27.8, and the start box grows by 27.8 px at top and bottom.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden while the enlarged copy is on screen, which makes it look as if
        // the thumbnail itself moves; the zoom-out listeners restore it.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);
        expandedLayout.setVisibility(View.VISIBLE);

        // Pivot at the top-left corner so that scaling and the X/Y moves both measure from the
        // same corner of the start box.
        expandedLayout.setPivotX(0f);
        expandedLayout.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expandedLayout, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedLayout, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedLayout, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedLayout,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(400);
        set.setInterpolator(animationInterpolator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored after start so the next zoom in, or the zoom out below, can cancel it.
        mCurrentAnimator = set;

        // A final copy is needed because the anonymous listener below reads it, and startScale is
        // assigned in two branches.
        final float startScaleFinal = startScale;
        // The zoom out animates back to the same corrected start box and scale from whatever state
        // the layer is in, and both end and cancel put the thumbnail back and hide the layer, so
        // an interrupted zoom out still leaves the screen consistent.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                        .ofFloat(expandedLayout, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedLayout,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedLayout,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expandedLayout,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(400);
                set.setInterpolator(new AnticipateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        expandedLayout.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        expandedLayout.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(FilmDetailActivity.this, R.style.AppTheme_Dialog);
                progressDialog.setMessage("Loading");
                progressDialog.show();
                // The drawing cache is turned on only long enough to grab a high-quality snapshot
                // of the enlarged image; createBitmap copies it so the bitmap stays usable after
                // the cache is switched off.
                expandedImageView.setDrawingCacheEnabled(true);
                expandedImageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                final Bitmap screenshot = Bitmap.createBitmap(expandedImageView.getDrawingCache());
                expandedImageView.setDrawingCacheEnabled(false);

                // Writing the PNG runs off the main thread; the intent field is filled in the
                // background and read in onPostExecute, which runs on the main thread.
                new AsyncTask<Void, Void, Void>() {

                    Intent intent;
                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // The file goes to an "images" folder in the app cache under one fixed
                            // name, so each share overwrites the last one; FileProvider needs that
                            // path and the authority string to match the provider declared for the
                            // app.
                            File path = new File(getCacheDir(), "images");
                            path.mkdirs();
                            FileOutputStream fileOutPutStream;
                            fileOutPutStream = new FileOutputStream(path + "/film-locandina-share.png");
                            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutPutStream);
                            fileOutPutStream.flush();
                            fileOutPutStream.close();
                            File imageFile = new File(path, "film-locandina-share.png");
                            Uri uri = FileProvider.getUriForFile(FilmDetailActivity.this, "com.talraro.talraro.provider", imageFile);
                            if (uri != null) {
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // Grants the receiving app read access to the content URI, since
                                // the file itself is private to this app.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType(getContentResolver().getType(uri));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Talraro");
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                            } else {
                                intent = null;
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        // The progress dialog is closed whether or not a share intent was built.
                        progressDialog.dismiss();

                        if(intent != null)
                            startActivity(Intent.createChooser(intent, "Talraro share"));

                    }

                }.execute();

            }
        });
    }

    /**
     * Fills the static film fields, styles the labels, and wires the plot expander, the playbill
     * zoom and the personal rating control.
     */
    private void setFilmInfo() {
        TextView cardTitleFilm = (TextView) findViewById(R.id.textViewFilmTitle);
        cardTitleFilm.setText(actualMovie.getString(Movie.FILM_KEYS.TITLE));

        TextView cardDurataFilm = (TextView) findViewById(R.id.itemDetailFilmDurata);
        cardDurataFilm.setText(actualMovie.getString(Movie.FILM_KEYS.LENGHT)+" min");

        // One bold span object is applied to two strings below; only the label prefix gets the
        // font.
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(),"fonts/MONTSERRAT-SEMIBOLD.OTF"));

        TextView cardDirectorFilm = (TextView) findViewById(R.id.textDetailDirector);
        SpannableStringBuilder strDirector = new SpannableStringBuilder("REGIA: "+actualMovie.getString(Movie.FILM_KEYS.DIRECTOR));
        // Covers characters 0 to 6 of "REGIA: ...", the label and its colon; the cast span stops
        // at 5, the length of "CAST:".
        strDirector.setSpan(typefaceSpan,0,6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardDirectorFilm.setText(strDirector);

        TextView cardCastFilm = (TextView) findViewById(R.id.textDetailCast);
        SpannableStringBuilder strCast = new SpannableStringBuilder("CAST: "+actualMovie.getString(Movie.FILM_KEYS.CAST));
        strCast.setSpan(typefaceSpan,0,5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardCastFilm.setText(strCast);

        final TextView cardPlotFilm = (TextView) findViewById(R.id.textDetailPlot);
        cardPlotFilm.setText(actualMovie.getString(Movie.FILM_KEYS.PLOT));
        // Re-armed so the setRating on the personal rating bar further down is not taken as a user
        // vote.
        initialSetVote = true;

        RatingView cardRateFilm = (RatingView)findViewById(R.id.itemFilmDeatailRating);
        // The average is cut to a whole number of stars, so an average of 3.8 shows as 3.
        cardRateFilm.setRating((int)actualMovie.getDouble(Movie.FILM_KEYS.AVARAGE_RATING));


        final TextView optionsText = (TextView)findViewById(R.id.filmDetailOptions);
        // A null options string hides the badge but keeps its space; a string containing "v.m."
        // gets the red background and any other string gets the yellow one.
        String optionsStr = actualMovie.getOptions();
        if( optionsStr != null){
            optionsText.setVisibility(View.VISIBLE);
            optionsText.setText(optionsStr);
            if(optionsStr.contains("v.m.")) {
                optionsText.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_red));
            }

            else {
                optionsText.setBackground(ContextCompat.getDrawable(this, R.drawable.corner_yellow));

            }
        }
        else
            optionsText.setVisibility(View.INVISIBLE);

        cardPlotFilm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TextView cardPlotFilm = (TextView)v;

                int total_line = cardPlotFilm.getLineCount();
                // Only plots of three or more lines toggle. Duration grows 25 ms per extra line,
                // so an 11-line plot animates over (11-3)*25 = 200 ms, and a plot of exactly 3
                // lines takes 0 ms.
                if(total_line >= 3){
                    if(isCollapsed){
                        // Animates the TextView's maxLines property by name, moving between 3
                        // lines and the full line count read at tap time.
                        ObjectAnimator anim =   ObjectAnimator.ofInt(cardPlotFilm, "maxLines", 3, total_line);
                        anim.setDuration((total_line-3)*25);
                        anim.start();
                        isCollapsed = false;
                    }
                    else
                    {
                        ObjectAnimator anim =   ObjectAnimator.ofInt(cardPlotFilm, "maxLines", total_line, 3);
                        anim.setDuration((total_line-3)*25);
                        anim.start();
                        isCollapsed = true;
                    }
                }
            }
        });

        final ImageView cardPreviewImage = (ImageView) findViewById(R.id.imagePreviewImage);
        Picasso.with(this).load(actualMovie.getString(Movie.FILM_KEYS.PLAYBILL)).placeholder(R.drawable.splash).into(cardPreviewImage);
        cardPreviewImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                CustomEvent customEvent = new CustomEvent("ShowPlaybill");
                customEvent.putCustomAttribute("Film", actualMovie.getString(Movie.FILM_KEYS.TITLE));
                Answers.getInstance().logCustom(customEvent);
                // The image is cast to BitmapDrawable so its bitmap can be handed to the zoom
                // view; the click logs a ShowPlaybill event first.
                zoomImageFromThumb(cardPreviewImage, ((BitmapDrawable) cardPreviewImage.getDrawable()).getBitmap());
            }
        });

        final RatingView ratingBar = (RatingView)findViewById(R.id.itemFilmMyRating);
        ratingBar.setRating(actualMovie.getInt(Movie.FILM_KEYS.MY_RATING));
        // Each user change is sent as a vote only when the old and new ratings differ and
        // initialSetVote is false; the first callback after re-arming only clears the flag.
        ratingBar.setOnRatingChangedListener(new RatingView.OnRatingChangedListener(){
            @Override
            public void onRatingChange(float oldRating, float newRating) {
                if(initialSetVote){
                    initialSetVote = false;
                }
                else if(oldRating != newRating){
                    // A guest cannot vote: the stars are reset to 0 after 20 ms with the flag
                    // re-armed so the reset itself is not sent, and a login popup opens that
                    // closes itself after 3 seconds.
                    if (!User.getInstance(FilmDetailActivity.this).isLogged()) {

                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        initialSetVote = true;
                                        ratingBar.setRating(0f);
                                    }}, 20);
                        final Dialog dialog = new Dialog(FilmDetailActivity.this);
                        dialog.setContentView(R.layout.popup_star);
                        TextView text = (TextView) dialog.findViewById(R.id.pop_login_text);
                        text.setText("Per votare un film");
                        RelativeLayout accedi = (RelativeLayout) dialog.findViewById(R.id.popup_login_button_accedi);
                        accedi.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(FilmDetailActivity.this, LoginActivity.class);
                                startActivity(i);
                            }});
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.show();
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }}, 3000);

                    } else {

                        // The star value is cut to an int before sending; the stored rating only
                        // changes once ratMovieSuccess runs.
                        int vote = (int)newRating;
                        NetworkManager.getInstance().setRateMovieDelegate(FilmDetailActivity.this);
                        String token = User.getInstance(FilmDetailActivity.this).getToken();
                        NetworkManager.getInstance().doRateMovie(token, actualMovie.getInt(Movie.FILM_KEYS.ID), vote);

                    }
                }

            }
        });
    }

    /**
     * Reads the plot's line count once the window gains focus, when layout has produced it; the
     * branch for fewer than three lines has no statements.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            TextView cardPlotFilm = (TextView) findViewById(R.id.textDetailPlot);
            int total_line = cardPlotFilm.getLineCount();
            if (total_line < 3) {
            }
        }
    }

    /**
     * Opens the theater's own detail screen; used from the non-purchasable popup.
     */
    private void goAtProgrammazione(Theater item){
        Intent i = new Intent(this, TheaterDetailActivity.class);
        i.putExtra("theater", item);
        startActivity(i);
    }
    @Override
    public void onListProjectionFragmentInteraction(final TheaterProjection item) {

        // For a theater whose tickets cannot be bought in the app, a popup offers its schedule
        // instead and closes itself after 3 seconds; otherwise the chosen projection opens the
        // show selection screen.
        if(item.getTheater().getBoolean(Theater.THEATER_KEYS.PURCHASABLE) == Boolean.FALSE) {
            final Dialog dialog = new Dialog(this);

            dialog.setContentView(R.layout.popup_cinema_non_acquistabile);
            RelativeLayout programmazione = (RelativeLayout) dialog.findViewById(R.id.pop_biglietto_button);
            programmazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goAtProgrammazione(item.getTheater());
                    dialog.dismiss();

                }});
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }}, 3000);
        }

        else{

            Intent i = new Intent(this, SelectSpettacoloActivity.class);
            i.putExtra("spettacolo", item);
            startActivity(i);
        }
    }

    /**
     * Adds or removes the favourite, changing the cached film and actualMovie at once so the heart
     * updates before the server replies. The current state is read from the cached copy, so a film
     * at -1 or -2 (a request already in flight) falls through both branches and only has its heart
     * redrawn.
     */
    @Override
    public void heartMovieClicked(Movie movieClicked) {

        Movie movie = TalraroApplication.getFullContent().getMovie(movieClicked.getInt(Movie.FILM_KEYS.ID));
        // A guest gets a login popup instead, which closes itself after 3 seconds.
        if (!User.getInstance(this).isLogged()) {

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.popup_heart);
            TextView text = (TextView) dialog.findViewById(R.id.pop_login_text);
            text.setText("Per inserire un film nei preferiti");
            RelativeLayout accedi = (RelativeLayout) dialog.findViewById(R.id.popup_login_button_accedi);
            accedi.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(FilmDetailActivity.this, LoginActivity.class);
                    startActivity(i);


                }});
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }}, 3000);
        } else {

            int actualFavorite = movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);
            if (actualFavorite == 0) {

                movie.changeFavoriteID(-1);
                actualMovie.changeFavoriteID(-1);
                NetworkManager.getInstance().setSetFavouriteMovieDelegate(this);
                NetworkManager.getInstance().doSetFavriteMovie(User.getInstance(this).getToken(), movie.getInt(Movie.FILM_KEYS.ID));
            } else if (actualFavorite > 0) {
                // The server favourite id is kept before the state is overwritten with -2, since
                // the delete request needs it.
                int favoriteKey = actualFavorite;
                movie.changeFavoriteID(-2);
                actualMovie.changeFavoriteID(-2);
                NetworkManager.getInstance().setDeleteFavouriteMovieDelegate(this);
                NetworkManager.getInstance().doDeleteFavriteMovie(User.getInstance(this).getToken(), movie.getInt(Movie.FILM_KEYS.ID), favoriteKey);
            }

            loadHeartState();
        }
    }

    /**
     * Parses the new favourite id from the response's "id" field and stores it only if the cached
     * film is still at -1, so a reply arriving after the state changed does not overwrite it.
     */
    @Override
    public void setFavouriteMovieSuccess(int movieID, String content) {
        try {
            JSONObject obj = new JSONObject(content);
            int favouriteID = obj.getInt("id");

            Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
            if(movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID) == -1) {
                actualMovie.changeFavoriteID(favouriteID);
                movie.changeFavoriteID(favouriteID);
            }

            SharedPreferences sharedPref = getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE);
            int preferiti_popup_counter = sharedPref.getInt("preferiti_popup_counter", 0);

            // The confirmation popup shows while the stored counter is at most
            // MAX_PREFERITI_POPUP_COUNTER; with the counter starting at 0, it appears MAX+1 times
            // in all. Returning here also skips the loadHeartState call at the end, which changes
            // nothing on screen because -1 and a positive id both draw the yellow heart.
            if(preferiti_popup_counter > TalraroApplication.MAX_PREFERITI_POPUP_COUNTER) {
                Log.d("FilmDetail", "preferiti_popup_counter: "+preferiti_popup_counter);
                return;
            }
            else{

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("preferiti_popup_counter", preferiti_popup_counter+1);
                // apply writes the new count in the background and does not wait for it.
                editor.apply();

                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.preferiti_popup);

                TextView text = (TextView) dialog.findViewById(R.id.filmPreferitiPopupName);
                text.setText(actualMovie.getString(Movie.FILM_KEYS.TITLE));

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }}, 3000);

                CustomEvent customEvent = new CustomEvent("Favourite");
                customEvent.putCustomAttribute("Film", movie.getString(Movie.FILM_KEYS.TITLE));
                Answers.getInstance().logCustom(customEvent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadHeartState();
    }

    @Override
    public void setFavouriteMovieError(int movieID, int code, String content) {
        if(code == 401 || code ==403){
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(FilmDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            Utility.createErrorWebDialogDetail(this, content);

        Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
        actualMovie.changeFavoriteID(0);
        movie.changeFavoriteID(0);
        loadHeartState();

    }

    @Override
    public void deleteFavouriteMovieSuccess(int movieID) {


        Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
        if(movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID) == -2){
            movie.changeFavoriteID(0);
            actualMovie.changeFavoriteID(0);
        }

        loadHeartState();
    }

    @Override
    public void deleteFavouriteMovieError(int movieID, int actualFavorite, int code, String content) {
        if(code == 401 || code ==403){
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(FilmDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            Utility.createErrorWebDialogDetail(this, content);

        Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
        movie.changeFavoriteID(actualFavorite);
        actualMovie.changeFavoriteID(actualFavorite);
        loadHeartState();
    }

    @Override
    public void ratMovieSuccess(int movieID, int rate, String content) {
        Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
        movie.changeMyRating(rate);
        actualMovie.changeMyRating(rate);
        Utility.createSnackBar(getCurrentFocus(), this, "Il tuo voto \u00e8 stato recepito");

        RatingEvent event = new RatingEvent()
                .putRating(rate)
                .putContentName(actualMovie.getString(Movie.FILM_KEYS.TITLE))
                .putContentType("film")
                .putContentId(""+movieID);
        Answers.getInstance().logRating(event);

    }

    @Override
    public void rateMovieError(int movieID, int code, String content) {
        if(code == 401 || code ==403){
            User.getInstance(this).clearAndSave();
            Utility.createErrorAlertDialogDetail(this, "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(FilmDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            Utility.createErrorWebDialogDetail(this, content);
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * Fling detection is attached only to the projections header; it needs long-clicks enabled,
     * and the touch listener returns false so the header's normal touch handling still runs after
     * the detector sees each event.
     */
    private void setGesture() {
        // Gesture detection
        final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureDetector());
        findViewById(R.id.headerSpettacoli).setLongClickable(true);
        findViewById(R.id.headerSpettacoli).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Turns a rightward, mostly horizontal fling into a jump back to MainActivity.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // The fling angle comes from the slope between the two events; a swipe counts only
                // if it moves more than 20 px to the right, its horizontal speed is over 20 and
                // its angle is within ±45°. For example, a move of 200 px right and 50 px up gives
                // atan(-0.25) ≈ -14°, which passes.
                float slope = (e1.getY() - e2.getY()) / (e1.getX() - e2.getX());
                float angle = (float) Math.atan(slope);
                float angleInDegree = (float) Math.toDegrees(angle);

                if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 20 && angleInDegree < 45 && angleInDegree > -45) {
                    // MainActivity is started with slide-in-left animations and this screen is
                    // finished, rather than going back through the stack.
                    startActivity(new Intent(FilmDetailActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
                    finish();
                }

                return true;
            } catch (Exception e) {
            }
            // Any exception while reading the events is swallowed, and the fling is then reported
            // as not handled.
            return false;
        }
    }
}
