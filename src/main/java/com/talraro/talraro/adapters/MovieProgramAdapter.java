/*
 * Lists TheaterProjection rows showing the movie title, options tag, number of rooms, show times
 * and poster. The theater's PURCHASABLE flag decides what a row tap does. Purchasable rows and
 * their buy button pass the projection to OnListMovieProgrammedListener. Other rows open a popup
 * that leads to FilmDetailActivity, and the popup closes itself after three seconds. Tapping the
 * poster logs a PlayTrailer event with Answers, then starts the trailer from the movie's TRAILER
 * value, either in PlayTrailerActivity or through an ACTION_VIEW intent.
 */
package com.talraro.talraro.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.FilmDetailActivity;
import com.talraro.talraro.PlayTrailerActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.interfaces.OnListMovieProgrammedListener;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MovieProgramAdapter extends RecyclerView.Adapter<MovieProgramAdapter.ViewHolder> {

    /**
     * Kept as given; the adapter only reads it, by position and for its size.
     */
    private final ArrayList<TheaterProjection> moviesList;
    private final OnListMovieProgrammedListener selectFilmDelegate;
    private final Context mContext;

    public MovieProgramAdapter(Context context, ArrayList<TheaterProjection> items, OnListMovieProgrammedListener projectionDelegate) {
        moviesList = items;
        mContext = context;
        selectFilmDelegate = projectionDelegate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.movie_programmed_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.projection = moviesList.get(position);
        // The flag is compared with == Boolean.TRUE below, so a null value takes the
        // non-purchasable branch.
        Boolean purchasable = holder.projection.getTheater().getBoolean(Theater.THEATER_KEYS.PURCHASABLE);

        if(holder.projection != null){
            Movie film = holder.projection.getMovie();
            // A projection with no movie skips all of the binding below.
            if(film != null){
                holder.movieProjectionText.setText(film.getString(Movie.FILM_KEYS.TITLE));

                // One room gives "In 1 sala", and any other count, including 0, gives the plural
                // form, for example "In 3 sale".
                int numSale = holder.projection.getListOfRooms().size();

                String optionsText = film.getOptions();

                // A null options text hides the label with INVISIBLE, which keeps its space. Text
                // containing "v.m." gets the red background, and anything else gets the yellow
                // one.
                if(optionsText != null){
                    holder.optionsProjectionText.setVisibility(View.VISIBLE);
                    holder.optionsProjectionText.setText(optionsText);

                    if(optionsText.contains("v.m.")){
                        holder.optionsProjectionText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_red));
                    } else {
                        holder.optionsProjectionText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_yellow));
                    }

                } else {
                    holder.optionsProjectionText.setVisibility(View.INVISIBLE);
                }

                if (numSale == 1){
                    holder.saleProjectionText.setText("In " + holder.projection.getListOfRooms().size() + " sala");
                } else {
                    holder.saleProjectionText.setText("In " + holder.projection.getListOfRooms().size() + " sale");
                }
                holder.oarariProjectionText.setText(holder.projection.getOrariString());

                // The row and the buy button call the same delegate, so either tap selects this
                // projection.
                if(purchasable == Boolean.TRUE) {

                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectFilmDelegate != null) {
                                selectFilmDelegate.onMovieProgrammedSelected(holder.projection);
                            }
                        }
                    });

                    holder.buttonAcquista.setVisibility(View.VISIBLE);

                    holder.buttonAcquista.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectFilmDelegate != null) {
                                selectFilmDelegate.onMovieProgrammedSelected(holder.projection);
                            }
                        }
                    });


                } else {

                    // Each tap builds a new Dialog from the popup_cinema_non_biglietto layout.
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Dialog dialog = new Dialog(mContext);
                            dialog.setContentView(R.layout.popup_cinema_non_biglietto);

                            // The popup's button opens FilmDetailActivity with the movie under the
                            // "movie" extra, then closes the popup.
                            RelativeLayout programmazione = (RelativeLayout) dialog.findViewById(R.id.pop_biglietto_button);

                            programmazione.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(mContext, FilmDetailActivity.class);
                                    i.putExtra("movie", holder.projection.getMovie());
                                    mContext.startActivity(i);

                                    dialog.dismiss();
                                }
                            });

                            // Transparent dialog background
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // The popup is shown before the delayed dismiss is posted, so the 3000
                            // ms count starts once it is on screen.
                            dialog.show();

                            // Hide after some seconds
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs on the main looper, the thread that owns the
                                    // dialog. A dialog the user has already closed is simply
                                    // dismissed again.
                                    dialog.dismiss();
                                }
                            }, 3000);
                        }
                    });

                    // GONE removes the button from the layout. Clearing its listener means a
                    // recycled row that last showed a purchasable theater cannot still select a
                    // projection.
                    holder.buttonAcquista.setVisibility(View.GONE);
                    holder.buttonAcquista.setOnClickListener(null);
                }

                // No placeholder is set, so the previous image stays until the new poster loads.
                Picasso.with(mContext)
                        .load(film.getString(Movie.FILM_KEYS.PLAYBILL))
                        .into(holder.previewMovieImage);

                holder.previewMovieImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The movie is read when tapped, from the projection this holder currently
                        // shows.
                        Movie actualMovie = holder.projection.getMovie();

                        Answers.getInstance().logCustom(new CustomEvent("PlayTrailer")
                                .putCustomAttribute("Film", actualMovie.getString(Movie.FILM_KEYS.TITLE)));

                        //                PLAY TRAILER
                        String url = actualMovie.getString(Movie.FILM_KEYS.TRAILER);

                        // A value without an "http" prefix, such as "abc123", goes to
                        // PlayTrailerActivity unchanged. A youtu.be link is split on "/" and its
                        // last segment is passed on; split drops trailing empty strings, so a
                        // trailing slash still yields "abc123". Any other http or https link is
                        // handed to the system through ACTION_VIEW.
                        if (url != null && !url.equals("")) {
                            // This is a url or a video id
                            if (!url.startsWith("http")) {
                                // The url is a video id
                                Intent i = new Intent(mContext, PlayTrailerActivity.class);
                                i.putExtra("trailer_url", url);
                                mContext.startActivity(i);
                            } else {

                                // The url is not a video id
                                if (url.contains("youtu.be")) {

                                    // This should be a youtube video link
                                    String[] url_components = url.split("/");
                                    Intent i = new Intent(mContext, PlayTrailerActivity.class);
                                    i.putExtra("trailer_url", url_components[url_components.length - 1]);
                                    mContext.startActivity(i);

                                } else {
                                    // This is a real url, let's let Android handle the rest
                                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }

                            }
                        }
                        // A film with no trailer ignores the tap.
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return moviesList.size();
    }

    /**
     * Looks up the row's views once, so each bind only fills them in and sets their listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView movieProjectionText;
        private final TextView saleProjectionText;
        private final TextView oarariProjectionText;
        private final ImageView previewMovieImage;
        private final Button buttonAcquista;
        private final TextView optionsProjectionText;

        public TheaterProjection projection;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            movieProjectionText = (TextView) view.findViewById(R.id.movieProgramTitle2);
            saleProjectionText = (TextView) view.findViewById(R.id.movieProgramSale2);
            oarariProjectionText = (TextView) view.findViewById(R.id.movieProgramOrari2);
            previewMovieImage = (ImageView) view.findViewById(R.id.bigliettiListImagePreview2);
            buttonAcquista = (Button) view.findViewById(R.id.movieProgramAcquistaButton2);
            optionsProjectionText = (TextView) view.findViewById(R.id.movieProgramOptions2);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + " '";
        }
    }
}
