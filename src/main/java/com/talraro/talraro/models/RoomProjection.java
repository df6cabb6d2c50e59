/*
 * Groups the projections of one room under the room id, sorted by local start time when built. The
 * list is sorted in place, so the caller's list changes order too, and the getter hands back that
 * same list. Through a Parcel, the id, a null flag and the Projection list are written and read
 * back in that order.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RoomProjection implements Parcelable{

    private String roomID;
    private ArrayList<Projection> projectionArrayList;

    public RoomProjection(String roomID, ArrayList<Projection> projectionArrayList) {
        this.roomID = roomID;
        this.projectionArrayList = projectionArrayList;

        Comparator<Projection> cp = Projection.getComparator(Projection.SortParameter.ORARIO);
        // The ORARIO comparator uses only the time of day; Collections.sort is stable, so
        // projections at the same time keep their order.
        Collections.sort(this.projectionArrayList, cp);
    }

    public ArrayList<Projection> getProjectionArrayList() {
        return projectionArrayList;
    }

    public String getRoomID() {
        return roomID;
    }

    //PARCELABLE
    protected RoomProjection(Parcel in) {
        roomID = in.readString();
        if (in.readByte() == 0x01) {
            projectionArrayList = new ArrayList<>();
            // The Projection class loader lets readList find Projection's CREATOR for each
            // element.
            in.readList(projectionArrayList, Projection.class.getClassLoader());
        } else {
            projectionArrayList = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomID);
        if (projectionArrayList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(projectionArrayList);
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<RoomProjection> CREATOR = new Creator<RoomProjection>() {
        @Override
        public RoomProjection createFromParcel(Parcel in) {
            return new RoomProjection(in);
        }

        @Override
        public RoomProjection[] newArray(int size) {
            return new RoomProjection[size];
        }
    };
}
