/*
 * Lists the user's bookings and downloads them again every five seconds while any of them is still
 * pending. The first download is posted to the main-thread handler on attach, and results return
 * through the network manager's delegate callbacks. These fill the adapter, switch the empty image
 * and repost the same runnable. Detaching cancels pending posts and closes the progress dialog. A
 * 401 or 403 reply clears the stored user and offers the login screen.
 */
package com.talraro.talraro.fragments.biglietti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.talraro.talraro.LoginActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.BigliettiRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.Prenotazione;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigliettiListFragment extends BaseFragment implements NetworkManager.BigliettiListDownloadDelegate {

    /**
     * Delay between polls in milliseconds: 5000 is five seconds.
     */
    private static int RESCHEDULE_TIME = 5000;
    ProgressDialog dialog;
    ImageView emptyImage;
    private BigliettiRecyclerViewAdapter prenotazioniListAdapter;
    private RecyclerView recyclerView;

    /**
     * One shared runnable instance lets removeCallbacks in onDetach cancel exactly the posts made
     * with it.
     */
    private Runnable runnableDownloadBiglietti = new Runnable() {
        @Override
        public void run() {
            scaricaListaBiglietti();
        }
    };
    Handler handler = new Handler(Looper.getMainLooper());

    public BigliettiListFragment() {
    }

    public static BigliettiListFragment newInstance() {
        return new BigliettiListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made in onCreate, not in onCreateView, so it outlives a recreated view
        // and a returning list shows its last rows at once.
        prenotazioniListAdapter = new BigliettiRecyclerViewAdapter(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biglietti_list, container, false);

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.bigliettiList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(prenotazioniListAdapter);

        emptyImage = (ImageView) view.findViewById(R.id.bigliettiListEmptyImage);

        // Reflects whatever the adapter already holds; before the first download finishes that is
        // 0, so the empty image shows.
        if (prenotazioniListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Posting instead of calling defers the first download to a later pass of the main loop.
        handler.post(runnableDownloadBiglietti);
    }

    private void scaricaListaBiglietti() {
        // One dialog is made and reused across polls; each call shows it again with the same
        // message.
        if(dialog==null){
            dialog = new ProgressDialog(getContext());

        }
        if (dialog != null) {
            dialog.setMessage("Download");
            dialog.setCancelable(false);
            dialog.show();
        }
        // The delegate is set before every request, so this fragment receives the reply to the
        // download it starts.
        NetworkManager.getInstance().setBigliettiListDownloadDelegate(BigliettiListFragment.this);
        // The request carries the stored user's token; a rejected token comes back as a 401 or 403
        // in bigliettiListError.
        NetworkManager.getInstance().doBigliettiDownload(User.getInstance(getContext()).getToken());
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the callback stops any further scheduled polls once the fragment is detached,
        // and the progress dialog goes with the screen.
        handler.removeCallbacks(runnableDownloadBiglietti);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void bigliettiListSuccess(String result) {
        boolean someTicketInWaiting = false;
        ArrayList<Prenotazione> listPrenotazione = new ArrayList<>();
        try {
            // If the reply isn't a JSON array, the catch leaves the list empty and the empty image
            // shows.
            JSONArray arrayBiglietti = new JSONArray(result);

            for (int i = 0; i < arrayBiglietti.length(); i++) {
                JSONObject obj = arrayBiglietti.optJSONObject(i);
                Prenotazione prenotazione = new Prenotazione(obj);
                listPrenotazione.add(prenotazione);
                // Only status "te" counts as settled; statuses "te", "te" and "x" set the flag and
                // cause another poll.
                if (!prenotazione.getStatus().equals("te")) {
                    someTicketInWaiting = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole adapter list is replaced, even by an empty list.
        prenotazioniListAdapter.setPrenotazioniList(listPrenotazione);
        if (dialog != null) {
            dialog.dismiss();
        }

        if (prenotazioniListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);

        }
        // Poll again while some ticket is still being processed and the fragment is attached
        if (someTicketInWaiting && isAdded()) {
            // Each repost runs scaricaListaBiglietti again, so the dialog shows again on every
            // poll.
            handler.postDelayed(runnableDownloadBiglietti, RESCHEDULE_TIME);

        }
    }

    @Override
    public void bigliettiListError(int serverCode, String errorMessage) {
        // Both codes clear the stored user; the alert's button opens LoginActivity.
        if (serverCode == 401 || serverCode == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            });

        } else {
            // Any other code shows a plain alert with the server's message.
            Utility.createErrorAlertDialogDetail(getContext(), "Error downloading tickets" + errorMessage);
        }
        // No repost happens after an error, so polling stops until a swipe or a new attach starts
        // it again.
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        // The parent stops the swipe spinner immediately; progress is then shown by the dialog
        // instead.
        super.swipeRefresh(swipeRefreshLayout);
        scaricaListaBiglietti();
    }
}
