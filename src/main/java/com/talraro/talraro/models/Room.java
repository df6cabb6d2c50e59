/*
 * Builds a room's seat map from its JSON topology: the screen and every seat become Seat objects
 * in one list, with the screen first. The topology's width and height are kept beside them. Other
 * fields are read from the JSON by the keys in ROOM_KEYS. Through a Parcel only the JSON text
 * travels, and the list and size are built again on arrival.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room implements Parcelable{
    private JSONObject roomJSON;
    /**
     * Once built, index 0 holds the Screen, and the seats follow in the order of the JSON array.
     */
    private ArrayList<Seat> listOfSeat;
    private int width;
    private int height;

    public Room(JSONObject roomJSON) {
        this.roomJSON = roomJSON;
        listOfSeat = new ArrayList<>();

        // The JSON must hold a topology object with a screen object and a seats array; width and
        // height default to 0 when absent.
        JSONObject topologyJSON = roomJSON.optJSONObject("topology");
        width = topologyJSON.optInt("width");
        height = topologyJSON.optInt("height");
        Screen screen = new Screen(topologyJSON.optJSONObject("screen"));
        // Added before the seats so code walking the list meets the screen first; Screen ignores
        // touches and state switches.
        listOfSeat.add(screen);

        JSONArray seatsArray = topologyJSON.optJSONArray("seats");
        for (int i=0; i<seatsArray.length(); i++) {
            Seat s = new Seat(seatsArray.optJSONObject(i));
            listOfSeat.add(s);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    //LOGIC
    @Override
    public String toString() {
        return super.toString();
    }

    public String getString( ROOM_KEYS key ) {
        return roomJSON.optString(key.toString(), "");
    }

    public int getInt( ROOM_KEYS key ) {
        return roomJSON.optInt(key.toString(), -1);
    }

    public double getDouble( ROOM_KEYS key ) {
        // Missing or non-numeric values give -1, as in getInt.
        return roomJSON.optDouble(key.toString(), -1);
    }

    public ArrayList<Seat> getListOfSeat() {
        return listOfSeat;
    }

    //INTERFACE ENUM
    public enum ROOM_KEYS {
        ID("id"),
        NAME("name"),
        TOPOLOGY("topology");

        private final String text;

        private ROOM_KEYS(final String t) {
            text = t;
        }

        @Override
        public String toString() {
            return text;
        }
    }



    //PARCELABLE
    protected Room(Parcel in) {
        try {
            // The flag byte comes before the string, in the same order as writeToParcel. The seats
            // and size are built again from the JSON, as in the JSON constructor.
            roomJSON = in.readByte() == 0x00 ? null : new JSONObject(in.readString());
            // When the flag was 0 the JSON is null, so the list stays null and the size stays 0 by
            // 0.
            if (roomJSON != null) {
                Room parsed = new Room(roomJSON);
                listOfSeat = parsed.listOfSeat;
                width = parsed.width;
                height = parsed.height;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (roomJSON == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Only the JSON is written, not the parsed list, so seat states changed in memory come
            // back as FREE after the rebuild.
            dest.writeString(roomJSON.toString());
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}
