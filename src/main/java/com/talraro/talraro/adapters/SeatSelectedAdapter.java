/*
 * Keeps the seats the user has picked and shows each seat's name as one row of a RecyclerView.
 * selectedSeat and removeListOfSeat change the list and then refresh the rows. getSeatList returns
 * the same list the rows are drawn from.
 */
package com.talraro.talraro.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.models.Seat;

import java.util.ArrayList;

import org.json.JSONArray;

public class SeatSelectedAdapter extends RecyclerView.Adapter<SeatSelectedAdapter.ViewHolder> {

    private final ArrayList<Seat> seatList;
    private Context mContext;
    public SeatSelectedAdapter(Context context) {
        super();
        mContext=context;
        seatList = new ArrayList<>();
    }

    /**
     * Returns the backing list itself, so changes made through it are not followed by a refresh of
     * the rows.
     */
    public ArrayList<Seat> getSeatList() {
        return seatList;
    }

    /**
     * Works as a toggle: a second call with an equal seat undoes the first. Which seat counts as
     * already chosen depends on Seat's equals.
     */
    public void selectedSeat(Seat seat) {
        if (seatList.contains(seat))
            seatList.remove(seat);
        else
            seatList.add(seat);
        notifyDataSetChanged();
    }

    /**
     * Each array entry marks the first seat whose name equals that entry's string form. A null
     * array removes nothing but still refreshes. Removal waits until after the loops because
     * changing seatList inside the for-each would break its iteration.
     */
    public void removeListOfSeat(JSONArray listOfSeat) {
        ArrayList<Seat> toRemove = new ArrayList<Seat>();
        if(listOfSeat != null) {
            for (int i = 0; i < listOfSeat.length(); i++) {
                for (Seat s : seatList) {
                    if (s.getName().equals(listOfSeat.opt(i).toString())){
                        toRemove.add(s);
                        break;
                    }
                }
            }
        }
            seatList.removeAll(toRemove);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });

    }
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.seat_selected_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SeatSelectedAdapter.ViewHolder holder, final int position) {
        holder.seatText.setText(seatList.get(position).getName());

    }

    @Override
    public int getItemCount() {
        return this.seatList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView seatText;

        public ViewHolder(View view) {
            super(view);
            seatText = (TextView) view.findViewById(R.id.seatSelectedText);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + " '";
        }
    }
}
