/*
 * Wraps one booking's JSON, splits out its nested projection object and turns each entry of its
 * tickets array into a Biglietto that also receives that projection. Getters read film, theater,
 * room and time details from the projection and convert its GMT start_at into local date and time
 * strings. When parcelled, the booking JSON, the projection JSON and the ticket list are written
 * as three flagged sections in a fixed order, and the Parcel constructor reads them back in that
 * same order.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prenotazione implements Parcelable {

    JSONObject prenotazioneJSON;
    JSONObject projectionJSON;
    ArrayList<Biglietto> listaBiglietti;

    public Prenotazione(JSONObject prenotazioneJSON) {
        super();
        this.prenotazioneJSON = prenotazioneJSON;
        // A missing projection becomes an empty object, so the getters return empty strings
        // instead of failing.
        projectionJSON = prenotazioneJSON.optJSONObject("projection");
        if (projectionJSON == null) {
            projectionJSON = new JSONObject();
        }
        listaBiglietti = new ArrayList<>();
        JSONArray tickets = prenotazioneJSON.optJSONArray("tickets");
        // A missing tickets array leaves the ticket list empty.
        if (tickets == null) {
            tickets = new JSONArray();
        }
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // Each ticket is built from its own JSON together with the booking's projection
            // object.
            listaBiglietti.add(new Biglietto(ticket, projectionJSON));
        }
    }

    public String getFilmName () {
        return projectionJSON.optString("movie_title");
    }

    public String getStatus () {
        return prenotazioneJSON.optString("status");
    }

    public String getCinemaName () {
        return projectionJSON.optString("theater_name");
    }

    public String getDirector () {
        return projectionJSON.optString("director");
    }

    public String getOrario () {
        // Parses start_at on every call. An empty or malformed value gives an empty string.
        return getOrarioFromStartAt(projectionJSON.optString("start_at"));
    }

    public String getData () {
        return getDataFromStartAt(projectionJSON.optString("start_at"));
    }

    public float getRating () {
        // Truncates the average toward zero before widening to float, so 3.7 gives 3.0. A missing
        // value reads as NaN, which the int cast turns into 0.
        return (int) (projectionJSON.optDouble("movie_average_rating"));
    }

    public String getSala () {
        return projectionJSON.optString("room_name");
    }

    public String getPlaybill () {
        return projectionJSON.optString("movie_playbill");
    }

    public String getTicketsListName () {

        ArrayList<String> listOfSeats = new ArrayList<>();
        for (Biglietto biglietto : listaBiglietti) {
            listOfSeats.add(biglietto.getSeat());
        }
        // Joins each ticket's seat with ", ", so seats a and b give "a, b". With no tickets the
        // result is an empty string.
        return TextUtils.join(", ", listOfSeats);
    }

    public ArrayList<Biglietto> getListaBiglietti () {
        return listaBiglietti;
    }

    public int getListaBigliettiCount () {
        return listaBiglietti.size();
    }

    private String getOrarioFromStartAt (String startAt) {
        // Reads start_at as GMT and prints hours and minutes in the device zone, so 18:30 GMT
        // shows as 19:30 on a device one hour ahead.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String orario = "";
        try {
            Date d = inputFormat.parse(startAt);

            orario  = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return orario;
    }

    private String getDataFromStartAt (String startAt) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // Uses the same GMT parse as getOrarioFromStartAt but prints day/month/year in the device
        // zone, so a late-evening GMT time can show as the next day.
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String data = "";
        try {
            Date d = inputFormat.parse(startAt);

            data  = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    public JSONObject getProjectionJSON () {
        return projectionJSON;
    }

    /* -------------------------------------------------------------------- */
    /* --------------- PARCELABLE IMPLEMENTATION START -------------------- */
    protected Prenotazione(Parcel in) {

        // The reads below overwrite these placeholders. They remain only when a JSON string fails
        // to parse.
        prenotazioneJSON = new JSONObject();
        projectionJSON = new JSONObject();
        try {
            prenotazioneJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
            // Must be read after the booking section, in the order writeToParcel uses.
            projectionJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The ticket list is restored from the parcel rather than rebuilt from the tickets JSON. A
        // 0 flag leaves it null.
        if (in.readByte() == 0x01) {
            listaBiglietti = new ArrayList<Biglietto>();
            in.readList(listaBiglietti, Biglietto.class.getClassLoader());
        } else {
            listaBiglietti = null;
        }
    }

    public static final Creator<Prenotazione> CREATOR = new Creator<Prenotazione>() {
        @Override
        public Prenotazione createFromParcel(Parcel in) {
            return new Prenotazione(in);
        }

        @Override
        public Prenotazione[] newArray(int size) {
            return new Prenotazione[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (prenotazioneJSON == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(prenotazioneJSON.toString());
        }
        if (projectionJSON == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(projectionJSON.toString());
        }

        // The flag byte lets the constructor tell an empty list from a null one.
        if (listaBiglietti == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(listaBiglietti);
        }
    }
}
