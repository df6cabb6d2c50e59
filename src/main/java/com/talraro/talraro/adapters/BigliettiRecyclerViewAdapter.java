/*
 * Shows a list of Prenotazione bookings as rows with film, cinema, date, rating, room, time,
 * poster and ticket count. A tap opens BigliettoDetailActivity for a booking whose status is "te".
 * The list starts empty and is replaced as a whole through setPrenotazioniList, which redraws
 * every row. Each bind stores the booking in its ViewHolder, so the click listener reads the
 * booking that row shows now rather than one from an earlier bind. Posters are loaded through
 * Picasso using the adapter's Context.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talraro.talraro.BigliettoDetailActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.Prenotazione;
import com.github.ornolfr.ratingview.RatingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BigliettiRecyclerViewAdapter extends RecyclerView.Adapter<BigliettiRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 before any data is set.
     * setPrenotazioniList swaps this reference for the caller's list and does not copy it.
     */
    private ArrayList<Prenotazione> prenotazioniList = new ArrayList<>();
    /**
     * Used for Picasso loads, the error dialog and starting the detail activity.
     */
    private Context mContext;

    public BigliettiRecyclerViewAdapter(Context context) {
        mContext = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params, while RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.biglietti_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.prenotazione = prenotazioniList.get(position);
        // A null entry leaves the row's views as they were last bound, without a click listener.
        if(holder.prenotazione != null) {    //Controllo che il biglietto sia differente da null
            holder.nomeFilmText.setText(holder.prenotazione.getFilmName());
            holder.nomeCinemaText.setText(holder.prenotazione.getCinemaName());
            holder.dataText.setText(holder.prenotazione.getData());
            holder.ratingFilm.setRating(holder.prenotazione.getRating());
            holder.salaCinemaText.setText(holder.prenotazione.getSala());
            holder.orarioText.setText(holder.prenotazione.getOrario());
            // The playbill is loaded only when it is neither null nor empty, and the splash
            // placeholder shows while the download runs.
            if(holder.prenotazione.getPlaybill() != null && !holder.prenotazione.getPlaybill().equals("")) {
                Picasso.with(mContext).load(holder.prenotazione.getPlaybill()).placeholder(R.drawable.splash).into(holder.imagePreview);            //Scarico l'immagine del poster
            } else {
                // Cancelling the pending request matters for recycled rows: a load started for the
                // row's previous booking could otherwise still land in this ImageView after it was
                // cleared.
                Picasso.with(mContext).cancelRequest(holder.imagePreview);
                holder.imagePreview.setImageDrawable(null);
            }
            // Singular only for exactly one ticket, so 1 reads "1 biglietto" while 0 and 3 read "0
            // biglietti" and "3 biglietti".
            int bigliettiCount = holder.prenotazione.getListaBigliettiCount();
            if(bigliettiCount == 1){
                holder.ticketsListText.setText(bigliettiCount + " biglietto");
            } else {
                holder.ticketsListText.setText(bigliettiCount + " biglietti");
            }

            // Any status other than "te" hides the QR image and shows the progress spinner.
            // INVISIBLE keeps the hidden view's space, so the row layout does not shift between
            // the two states.
            if(!holder.prenotazione.getStatus().equals("te")){
                holder.qrCodeImage.setVisibility(View.INVISIBLE);
                holder.qrProgress.setVisibility(View.VISIBLE);

            } else {
                holder.qrCodeImage.setVisibility(View.VISIBLE);
                holder.qrProgress.setVisibility(View.INVISIBLE);
            }
            // A new listener on every bind replaces the one set for the row's previous booking. It
            // reads holder.prenotazione at click time.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This is the same status test as above: until the status is "te", a tap shows
                    // a message instead of opening the detail screen.
                    if(!holder.prenotazione.getStatus().equals("te")) {
                        Utility.createErrorAlertDialogDetail(mContext, "Il tuo biglietto sarà disponibile a breve");
                    }else{
                        Intent i = new Intent(mContext, BigliettoDetailActivity.class);
                        // The booking travels as an intent extra, so Prenotazione has to be
                        // Serializable or Parcelable for this putExtra call to compile.
                        i.putExtra("prenotazione", holder.prenotazione);
                        mContext.startActivity(i);
                    }
                }
            });
        } else {
            // Clearing the listener keeps a recycled row from opening the booking it showed
            // before.
            holder.mView.setOnClickListener(null);
        }
    }

    public void setPrenotazioniList(ArrayList<Prenotazione> prenotazioniList){
        this.prenotazioniList = prenotazioniList;
        // Every row is rebound, because the new list may differ from the old one in both size and
        // content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return prenotazioniList.size();
    }

    /**
     * Looks up the row's child views once, when the row is created, so each bind skips
     * findViewById. prenotazione is the booking last bound to the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ImageView imagePreview;
        private final TextView nomeFilmText;
        private final TextView nomeCinemaText;
        private final TextView dataText;
        private final RatingView ratingFilm;
        private final TextView salaCinemaText;
        private final TextView orarioText;
        private final ImageView qrCodeImage;
        private final ProgressBar qrProgress;
        private final TextView ticketsListText;
        public Prenotazione prenotazione;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imagePreview = (ImageView) view.findViewById(R.id.bigliettiListImagePreview);
            nomeFilmText = (TextView) view.findViewById(R.id.bigliettiListFilmTitle);
            nomeCinemaText = (TextView) view.findViewById(R.id.bigliettiListCinemaName);
            dataText = (TextView) view.findViewById(R.id.bigliettiListData);
            ratingFilm = (RatingView) view.findViewById(R.id.bigliettiListDeatailRating);
            salaCinemaText = (TextView) view.findViewById(R.id.bigliettiListCinemaSala);
            orarioText = (TextView) view.findViewById(R.id.bigliettiListOrario);
            qrCodeImage = (ImageView) view.findViewById(R.id.bigliettiListQRCode);
            qrProgress = (ProgressBar) view.findViewById(R.id.bigliettiListQRProgress);
            ticketsListText = (TextView) view.findViewById(R.id.bigliettiListTickets);

        }

        @Override
        public String toString() {
            return super.toString() + "' '";
        }
    }
}
