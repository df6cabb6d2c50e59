/*
 * Shows the logged-in user's favourite movies in a list, backed by the MoviePreritiContent
 * singleton and filled through NetworkManager callbacks. onAttach shows a blocking progress dialog
 * and starts the download. favouriteMovieListSuccess or favouriteMovieListError then rebuilds the
 * list or reports the failure, and dismisses the dialog. A heart tap either asks the user to log
 * in, or marks the movie with favourite id -2 and requests the delete. Delete success removes the
 * row, and delete error restores the old id. Swipe refresh repeats the download with a fresh
 * dialog.
 */
package com.talraro.talraro.fragments.preferiti;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talraro.talraro.TalraroApplication;
import com.talraro.talraro.LoginActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.FilmPreferitiRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.MoviePreritiContent;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FilmPreferitiFragment.OnPreferitiMovieInteractionListener}
 * interface.
 */
public class FilmPreferitiFragment extends BaseFragment implements NetworkManager.FavouriteMovieListDownloadDelegate, OnHeartFilmClickedListener, NetworkManager.DeleteFavouriteMovieDelegate {

    /**
     * Set in onAttach and cleared in onDetach, it is passed to every adapter built here, so
     * adapters built after detach get null.
     */
    private OnPreferitiMovieInteractionListener mListener;
    private FilmPreferitiRecyclerViewAdapter filmListAdapter;
    private RecyclerView recyclerView;
    private ImageView emptyImage;
    /**
     * Reused by onAttach when already present but replaced by swipeRefresh. It is dismissed by
     * either download callback or by the logged-out branch.
     */
    private ProgressDialog dialog;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FilmPreferitiFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mListener is set. The adapter starts from the
        // singleton's current list until a download replaces it.
        filmListAdapter = new FilmPreferitiRecyclerViewAdapter(getActivity(), MoviePreritiContent.getInstance().getMovieList(), mListener, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_preferiti_list, container, false);

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.preferitiListFilm);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(filmListAdapter);

        emptyImage = (ImageView) view.findViewById(R.id.preferitiListFilmEmptyImage);
        // With zero items the placeholder shows. Otherwise it is INVISIBLE, keeping its layout
        // space.
        if (filmListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPreferitiMovieInteractionListener) {
            // An existing dialog is reused across attaches, and its message is only set while it
            // is not showing.
            if (dialog == null) {
                dialog = new ProgressDialog(context);
            }
            if (!dialog.isShowing()) {
                dialog.setMessage("Download");
            }
            dialog.setCancelable(false);
            dialog.show();
            // The download starts before mListener is assigned. The success callback that reads it
            // also expects recyclerView and emptyImage from onCreateView.
            downloadFilmPreferitiList();
            mListener = (OnPreferitiMovieInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPreferitiMovieInteractionListener");
        }
    }


    /**
     * The favourites are requested only for a logged-in user. This fragment becomes the delegate
     * that receives favouriteMovieListSuccess or favouriteMovieListError. With no request, the
     * progress dialog is dismissed here.
     */
    public void downloadFilmPreferitiList () {
        User u = User.getInstance(getContext());
        if (u.isLogged()) {
            NetworkManager.getInstance().setFavouriteMovieListDownloadDelegate(this);
            String token = u.getToken();
            NetworkManager.getInstance().doFavouriteMovieDownload(token);

        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    @Override
    public void favouriteMovieListSuccess(String service_response) {
        MoviePreritiContent.getInstance().setContent(service_response);
        // A new adapter over the freshly parsed singleton list replaces the old one rather than
        // notifying it.
        filmListAdapter = new FilmPreferitiRecyclerViewAdapter(getActivity(), MoviePreritiContent.getInstance().getMovieList(), mListener, this);
        recyclerView.setAdapter(filmListAdapter);

        if (filmListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        dialog.dismiss();
    }

    @Override
    public void favouriteMovieListError(int errorCode, String message) {
        // 401 and 403 clear and save the stored user, and the alert's button opens LoginActivity.
        // Other codes show the server's message.
        if (errorCode == 401 || errorCode == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Utility.createErrorWebDialogDetail(getContext(), message);
        }
        // Dismissed on both branches so the non-cancellable dialog always closes.
        dialog.dismiss();
    }

    @Override
    public void heartMovieClicked(Movie m) {
        // Without a login no request is made. A popup offers LoginActivity and is dismissed on the
        // main looper after 3000 ms.
        if (!User.getInstance(getContext()).isLogged()) {

            final Dialog dialog = new Dialog(this.getContext());
            dialog.setContentView(R.layout.popup_login);


            RelativeLayout accedi = (RelativeLayout) dialog.findViewById(R.id.popup_login_button_accedi);

            accedi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    startActivity(i);

                }
            });


            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();


            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 3000);
        } else {
            // A positive favourite id is the server key, and -2 marks a pending delete. Example:
            // id 9 is kept as favoriteKey, the movie becomes -2, and doDeleteFavriteMovie gets the
            // movie id and 9. A repeat tap reads -2 and sends nothing.
            int actualFavorite = m.getInt(Movie.FILM_KEYS.FAVOURITE_ID);
            if (actualFavorite != 0 && actualFavorite > 0) {
                int favoriteKey = actualFavorite;
                m.changeFavoriteID(-2);
                NetworkManager.getInstance().setDeleteFavouriteMovieDelegate(this);
                NetworkManager.getInstance().doDeleteFavriteMovie(User.getInstance(getContext()).getToken(), m.getInt(Movie.FILM_KEYS.ID), favoriteKey);
            }

            // Redraws so the pending state shows. The row stays until deleteFavouriteMovieSuccess
            // removes it.
            filmListAdapter.notifyDataSetChanged();
            if (filmListAdapter.getItemCount() == 0) {
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.INVISIBLE);
            }

        }
    }


    @Override
    public void deleteFavouriteMovieSuccess(int movieID) {
        // The movie in the application-wide content gets favourite id 0, then the adapter removes
        // the row by movie id.
        Movie m = TalraroApplication.getFullContent().getMovie(movieID);
        m.changeFavoriteID(0);
        filmListAdapter.removeFilm(movieID);
        filmListAdapter.notifyDataSetChanged();
        if (filmListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void deleteFavouriteMovieError(int movieID, int favoriteID, int errorCode, String message) {
        // The same 401/403 handling applies as for the list download. Other codes show the
        // server's message. Either way the movie gets back its favourite id.
        MoviePreritiContent.getInstance().updateFilmFavorite(movieID, favoriteID);
        filmListAdapter.notifyDataSetChanged();
        if (errorCode == 401 || errorCode == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Utility.createErrorWebDialogDetail(getContext(), message);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPreferitiMovieInteractionListener {
        void onPreferitiMovieSelected(Movie item);
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        super.swipeRefresh(refreshLayout);
        // Each refresh creates a new dialog and overwrites the field, and the download callbacks
        // dismiss it.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Download");
        dialog.setCancelable(false);
        dialog.show();
        downloadFilmPreferitiList();
    }
}
