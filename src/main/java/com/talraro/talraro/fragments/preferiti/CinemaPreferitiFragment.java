/*
 * Shows the logged-in user's favourite theaters in a list, backed by the TheaterPreritiContent
 * singleton and filled through NetworkManager callbacks. onAttach shows a blocking progress dialog
 * and starts the download. favouriteTheaterListSuccess or favouriteTheaterListError then rebuilds
 * the list or reports the failure, and dismisses the dialog. A heart tap either asks the user to
 * log in, or marks the theater with favourite id -2 and requests the delete. Delete success
 * removes the row, and delete error restores the old id. Swipe refresh repeats the download with a
 * fresh dialog.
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
import com.talraro.talraro.adapters.TheaterPreferitiRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnHeartTheaterClickedListener;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterPreritiContent;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link CinemaPreferitiFragment.OnCinemaPreferitiFragmentListener}
 * interface.
 */
public class CinemaPreferitiFragment extends BaseFragment implements  OnHeartTheaterClickedListener, NetworkManager.FavouriteTheaterListDownloadDelegate, NetworkManager.DeleteFavouriteTheaterDelegate{

    /**
     * Set in onAttach and cleared in onDetach, it is handed to every adapter built here, so
     * adapters built after detach get null.
     */
    private OnCinemaPreferitiFragmentListener mListener;
    private TheaterPreferitiRecyclerViewAdapter theaterListAdapter;
    private RecyclerView recyclerView;
    private ImageView emptyImage;
    /**
     * Replaced on each onAttach and swipeRefresh, it is dismissed by either download callback, or
     * at once when no user is logged in.
     */
    private ProgressDialog dialog;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CinemaPreferitiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mListener is already set. The adapter starts from
        // whatever list the singleton holds, and a successful download replaces it.
        theaterListAdapter = new TheaterPreferitiRecyclerViewAdapter(TheaterPreritiContent.getInstance().getTheaterList(), mListener, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cinema_preferiti_list, container, false);

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.preferitiListCinema);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(theaterListAdapter);


        emptyImage = (ImageView) view.findViewById(R.id.preferitiListCinemaEmptyImage);
        // With zero items the placeholder image shows. Otherwise it becomes INVISIBLE, which keeps
        // its layout space rather than removing it.
        if (theaterListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCinemaPreferitiFragmentListener) {
            // Not cancellable, so the user waits until a download callback or the logged-out
            // branch of downloadTheaterPreferitiList dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setMessage("Download");
            dialog.setCancelable(false);
            dialog.show();
            // The download starts before mListener is assigned. The listener is only read when the
            // success callback builds a new adapter, and that callback also relies on recyclerView
            // and emptyImage from onCreateView.
            downloadTheaterPreferitiList();
            mListener = (OnCinemaPreferitiFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCinemaPreferitiFragmentListener");
        }
    }

    /**
     * The favourites are requested only for a logged-in user. Registering this fragment as
     * delegate routes the result to favouriteTheaterListSuccess or favouriteTheaterListError. With
     * no request, the progress dialog is dismissed here.
     */
    public void downloadTheaterPreferitiList () {
        User u = User.getInstance(getContext());
        if (u.isLogged()) {
            NetworkManager.getInstance().setFavouriteTheaterListDownloadDelegate(this);
            String token = u.getToken();
            NetworkManager.getInstance().doFavouriteTheaterDownload(token);

        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCinemaPreferitiFragmentListener {
        void onCinemaPreferitiSelected(Theater item);
    }

    @Override
    public void heartTheaterClicked(Theater t) {
        // Without a login no request is made. A popup offers LoginActivity and closes itself after
        // 3000 ms.
        if (!User.getInstance(getContext()).isLogged()) {

            final Dialog dialog = new Dialog(this.getContext());
            dialog.setContentView(R.layout.popup_login);


            RelativeLayout accedi = (RelativeLayout) dialog.findViewById(R.id.popup_login_button_accedi);

            accedi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    // Opening LoginActivity does not dismiss the popup; only the delayed runnable
                    // below does.
                    startActivity(i);

                }
            });


            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();


            // Posted on the main looper, so the dismiss runs on the UI thread 3 seconds after
            // show, whatever the user did.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 3000);
        } else {
            // A positive favourite id is the server key of the favourite, and -2 marks a delete in
            // flight. Example: id 17 is kept as favoriteKey, the theater is set to -2, and the
            // delete is sent with the theater id and 17. A second tap then reads -2 and sends
            // nothing.
            int actualFavorite = t.getInt(Theater.THEATER_KEYS.FAVOURITE_ID);
            if (actualFavorite != 0 && actualFavorite > 0) {
                int favoriteKey = actualFavorite;
                t.changeFavoriteID(-2);
                NetworkManager.getInstance().setDeleteFavouriteTheaterDelegate(this);
                NetworkManager.getInstance().doDeleteFavouriteTheater(User.getInstance(getContext()).getToken(), t.getInt(Theater.THEATER_KEYS.ID), favoriteKey);
            }

            // Redraws the rows so the -2 state shows. The row itself stays until
            // deleteFavouriteTheaterSuccess removes it.
            theaterListAdapter.notifyDataSetChanged();
            if (theaterListAdapter.getItemCount() == 0) {
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.INVISIBLE);
            }

        }
    }


    @Override
    public void favouriteTheaterListSuccess(String servicr_response) {
        // The raw response is parsed into the singleton. A new adapter is built over the resulting
        // list instead of notifying the old one.
        TheaterPreritiContent.getInstance().setContent(servicr_response);
        theaterListAdapter = new TheaterPreferitiRecyclerViewAdapter(TheaterPreritiContent.getInstance().getTheaterList(), mListener, this);
        recyclerView.setAdapter(theaterListAdapter);

        if (theaterListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        dialog.dismiss();
    }

    @Override
    public void favouriteTheaterListError(int errorCode, String message) {

        // 401 and 403 count as a failed login. The stored user is cleared and saved, and the
        // alert's button opens LoginActivity.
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
        // Dismissed on every error path, so the blocking dialog never outlives the request.
        dialog.dismiss();
    }

    @Override
    public void deleteFavouriteTheaterSuccess(int theaterID) {
        // The theater in the application-wide content gets favourite id 0, and the adapter drops
        // the row by theater id.
        Theater t = TalraroApplication.getFullContent().getTheater(theaterID);
        t.changeFavoriteID(0);
        theaterListAdapter.removeTheater(theaterID);
        theaterListAdapter.notifyDataSetChanged();
        if (theaterListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void deleteFavouriteTheaterError(int theaterID, int favoriteID, int errorCode) {
        // The same 401/403 handling applies as for the list download. Other codes show a fixed
        // text instead of a server message. Either way the theater gets back its favourite id.
        TheaterPreritiContent.getInstance().updateTheaterFavorite(theaterID, favoriteID);
        theaterListAdapter.notifyDataSetChanged();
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
            Utility.createErrorWebDialogDetail(getContext(), "Error on server");
        }
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        super.swipeRefresh(refreshLayout);
        // Each refresh creates a new dialog and overwrites the field, which the download callbacks
        // then dismiss.
        dialog = new ProgressDialog(getContext());
        dialog.setMessage("Download");
        dialog.setCancelable(false);
        dialog.show();
        downloadTheaterPreferitiList();
    }
}
