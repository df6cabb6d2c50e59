/*
 * Represents one seat as a rectangle with a state, a name and a remote id, read from a topology
 * JSON entry or built directly. switchState flips between free and occupied, and contains tests a
 * touch point against the rectangle. The state enum and the seat itself travel through Parcels in
 * a fixed field order.
 */
package com.talraro.talraro.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Seat implements Parcelable{
    /**
     * Package-private so that Screen can set these fields in its own constructor.
     */
    RectF rect;
    STATE state;
    String name;
    String remote_id;

    public Seat() {
        this.rect = null;
        this.state = STATE.FREE;
        this.name = null;
        this.remote_id = null;
    }

    public Seat(JSONObject seatJSON) {
        // Missing or non-numeric values give NaN from optDouble, and that NaN carries into the
        // rectangle.
        float x = (float) seatJSON.optDouble("x");
        float y = (float) seatJSON.optDouble("y");
        float w = (float) seatJSON.optDouble("width");
        float h = (float) seatJSON.optDouble("height");

        // x and y are the top-left corner and the size is added to them: x 10 with width 30 gives
        // left 10 and right 40.
        rect = new RectF(x, y, x+w, y+h);
        state = STATE.FREE;
        name = seatJSON.optString("name");
        remote_id = seatJSON.optString("remote_id");
    }

    /**
     * name and remote_id stay null with this constructor.
     */
    public Seat(RectF rect, STATE state) {
        this.rect = rect;
        this.state = state;
    }

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public boolean contains(float x, float y) {
        return rect.contains(x, y);
    }

    public void switchState(){
        // RESERVED is left unchanged, so a reserved seat cannot be toggled.
        if (state.equals(STATE.FREE)) state = STATE.OCCUPIED;
        else if (state.equals(STATE.OCCUPIED)) state = STATE.FREE;
    }

    public String getName() {
        return name;
    }

    public String getRemote_id() {
        return remote_id;
    }

    //ENUM
    public enum STATE implements Parcelable
    {
        FREE,
        RESERVED,
        OCCUPIED
        ;

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public STATE createFromParcel(Parcel in) {
                // The ordinal written by writeToParcel is used as an index into values(), so
                // reordering or inserting constants changes how existing parcels decode.
                return STATE.values()[in.readInt()];
            }

            public STATE[] newArray(int size) {
                return new STATE[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(ordinal());
        }
    }

    //PARCELABLE
    protected Seat(Parcel in) {
        rect = (android.graphics.RectF) in.readValue(android.graphics.RectF.class.getClassLoader());
        state = (STATE) in.readValue(STATE.class.getClassLoader());
        name = in.readString();
        remote_id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them; writeValue records each value's
        // type so readValue can rebuild the RectF and the STATE.
        dest.writeValue(rect);
        dest.writeValue(state);
        dest.writeString(name);
        dest.writeString(remote_id);
    }

    @SuppressWarnings("unused")
    public static final Creator<Seat> CREATOR = new Creator<Seat>() {
        @Override
        public Seat createFromParcel(Parcel in) {
            return new Seat(in);
        }

        @Override
        public Seat[] newArray(int size) {
            return new Seat[size];
        }
    };
}
