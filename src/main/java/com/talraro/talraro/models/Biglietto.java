/*
 * Wraps a ticket JSON object and its projection JSON object and turns their fields into display
 * values. Lookups use the opt methods, so a missing key yields an empty string, or NaN for the
 * rating, instead of throwing. The seat field is split into row and seat number, and the UTC start
 * time is reformatted into local hours and minutes.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ticket model that pairs the ticket JSON with its projection JSON. It is parcelled by writing
 * each object as its JSON string.
 */
public class Biglietto implements Parcelable {

    /**
     * Either field comes back null when writeToParcel found it null, and every getter reads its
     * object without a null check.
     */
    JSONObject bigliettoJSON, projectionJSON;

    public Biglietto(JSONObject ticket, JSONObject projection) {
        this.bigliettoJSON = ticket;
        this.projectionJSON = projection;
    }

    /**
     * Reads in the same order writeToParcel writes: a presence byte and then the string, ticket
     * first, projection second. Changing either side alone corrupts the other field.
     */
    protected Biglietto(Parcel in) {
        // These empty objects stay if parsing throws. When the ticket string fails to parse, the
        // projection string is never read.
        bigliettoJSON = new JSONObject();
        projectionJSON = new JSONObject();
        try {
            bigliettoJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
            projectionJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Biglietto> CREATOR = new Creator<Biglietto>() {
        @Override
        public Biglietto createFromParcel(Parcel in) {
            return new Biglietto(in);
        }

        @Override
        public Biglietto[] newArray(int size) {
            return new Biglietto[size];
        }
    };

    public String getQRCodeURL() {
        return bigliettoJSON.optString("qrcode");
    }

    public String getInfo() {
        return bigliettoJSON.optString("info");
    }

    public String getSeat() {
        return bigliettoJSON.optString("seat");
    }

    /**
     * Splits on '-' and falls back to '/' only when no dash is found, then takes the first part:
     * 'F-12' and 'F/12' both give 'F', 'F12' gives 'F12', and an empty seat gives an empty string.
     */
    public String getFila() {
        String seat = bigliettoJSON.optString("seat");
        String[] seat_components = seat.split("-");
        if (seat_components.length == 1) {
            seat_components = seat.split("/");
        }
        return  (seat_components[0]);
    }

    public String getPosto() {
        String seat = bigliettoJSON.optString("seat");
        String[] seat_components = seat.split("-");
        if (seat_components.length == 1) {
            seat_components = seat.split("/");
        }
        // Uses the same split as getFila. With one part the seat number is empty, and 'A-1-2'
        // gives '1' because later parts are dropped.
        return (seat_components.length > 1 ? (seat_components[1]) : "");
    }

    public String getTheaterName() {
        return projectionJSON.optString("theater_name");
    }

    public String getTheaterAddress() {
        return projectionJSON.optString("theater_address");
    }

    public String getFilmName() {
        return projectionJSON.optString("movie_title");
    }

    public String getFilmPlaybill() {
        return projectionJSON.optString("movie_playbill");
    }

    /**
     * optDouble returns NaN for a missing or non-numeric value, and the cast keeps NaN.
     */
    public float getFilmRating() {
        return (float)projectionJSON.optDouble("movie_average_rating");
    }

    public String getSala() {
        return projectionJSON.optString("room_name");
    }

    public String getOrario() {
        String startAt = projectionJSON.optString("start_at");

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // The trailing Z is matched as literal text and sets no zone, so setting GMT here is what
        // makes the value read as UTC. For example, 18:30 in the string shows as 19:30 in a zone
        // one hour ahead of UTC.
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String orario = "";
        try {
            // On a parse failure the stack trace is printed and the empty string is returned.
            orario = outputFormat.format(inputFormat.parse(startAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return orario;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (bigliettoJSON == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(bigliettoJSON.toString());
        }

        if (projectionJSON == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(projectionJSON.toString());
        }
    }

    /**
     * Returns the held object itself, so a caller's changes show in every later getter and in
     * parcelling.
     */
    public JSONObject getBigliettoJSON() {
        return bigliettoJSON;
    }
}
