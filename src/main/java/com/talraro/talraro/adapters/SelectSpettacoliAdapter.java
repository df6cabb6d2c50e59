/*
 * Flattens a list of rooms, each with its projections, into one ListView row sequence: a header
 * row for each room, followed by one row per projection. getCount, getItem and getView all count
 * size plus one per room. getItem and getView use the same walk to turn a flat position into a
 * room and an offset. getView wires each projection row's button to the delegate given to the
 * constructor.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.models.Projection;
import com.talraro.talraro.models.RoomProjection;

import java.util.ArrayList;

public class SelectSpettacoliAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<RoomProjection> roomProjections;
    ButtonAcquistaClickDelegate delegate;

    /*ROOM1
	  17:30 Button
	  20:30 Button
	ROOM2
	   16:45 button
	   19:45 button*/



    public SelectSpettacoliAdapter(Context context, ArrayList<RoomProjection> roomProjections, ButtonAcquistaClickDelegate delegate) {
        super();
        this.mContext = context;
        this.roomProjections = roomProjections;
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        int count = 0;
        for(RoomProjection rp : this.roomProjections){
            // one header row per room plus one row per projection
            count += rp.getProjectionArrayList().size()+1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Adds size plus one per room until the running last position reaches position, keeping
        // the previous total in precount. Example with rooms A and B of two projections each:
        // position 3 passes A (index 2) and stops at B with precount 2. That gives offset 3-2-1 =
        // 0, so B itself is returned. Position 4 gives offset 1, the first projection of B.
        int index = -1, precount = 0;
        RoomProjection room = null;
        for(RoomProjection rp : roomProjections){
            room = rp;
            precount = index;
            index+= rp.getProjectionArrayList().size()+1;
            if(index >= position) break;
        }
        index = position-precount-1;
        return ((index==0) ? room : room.getProjectionArrayList().get(index-1));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li;
        View row = null;
        li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView sala;

        // Repeats the walk from getItem. Offset 0 picks the header layout showing the room ID; a
        // larger offset picks an item row for the projection at offset minus one.
        int index = -1, precount = 0;
        RoomProjection selectedRoom = null;
        for(RoomProjection rp : roomProjections){
            selectedRoom = rp;
            precount = index;
            index+= rp.getProjectionArrayList().size()+1;
            if(index >= position) break;
        }
        index = position-precount-1;
        if(index==0) {
            row = li.inflate(R.layout.select_spettacolo_list_header, null);
            sala = (TextView) row.findViewById(R.id.selectSpettacoloListHeader);
            sala.setText(selectedRoom.getRoomID());
        } else{
            row = li.inflate(R.layout.select_spettacolo_list_item, null);
            sala = (TextView) row.findViewById(R.id.selectSpettacoloOrario);

            final Projection actualProjection = selectedRoom.getProjectionArrayList().get(index-1);
            Button acquista = (Button) row.findViewById(R.id.selectSpettacoloButtonAcquista);
            // actualProjection is final and captured, so each button reports the projection of the
            // row it was built for.
            acquista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.selected(actualProjection);
                }
            });

            String orario = "";

            orario += actualProjection.getOrario();

            sala.setText(orario);
        }
        return row;


    }

    /**
     * Receives the projection whose buy button was tapped.
     */
    public interface ButtonAcquistaClickDelegate{
        void selected(Projection p);
    }
}
