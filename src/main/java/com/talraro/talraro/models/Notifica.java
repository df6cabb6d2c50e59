/*
 * Wraps one notification's JSON object. Its getters fall back to defaults when a key is missing,
 * and it passes through Parcels as a presence byte followed by the JSON text.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifica implements Parcelable{

    JSONObject notificaJSON;

    public Notifica(JSONObject notificaJSON) {
        this.notificaJSON = notificaJSON;
    }

    public Notifica() {
        this.notificaJSON = new JSONObject();
    }

    public String getID() {
        return notificaJSON.optString("id", "-1");
    }

    public String getImageURL() {
        return notificaJSON.optString("image", "");
    }

    public String getText() {
        return notificaJSON.optString("text", "");
    }

    public String getTitle() {
        return notificaJSON.optString("title", "");
    }

    public String getReadMore() {
        return notificaJSON.optString("read_more", "");
    }

    public String getHtml() {
        return notificaJSON.optString("html", "");
    }

    public boolean getIsRead () {
        // A missing or non-boolean is_read reads as false.
        return notificaJSON.optBoolean("is_read");
    }

    /**
     * Parses created_on as a GMT timestamp ending in a literal Z and reformats it in the device
     * zone with the full month name, so near midnight the day shown can differ from the GMT day.
     * Returns an empty string when the value is missing or doesn't match the pattern.
     */
    public String getData () {
        String createdOn = notificaJSON.optString("created_on");
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String data = "";
        try {
            Date d = inputFormat.parse(createdOn);

            data  = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    protected Notifica(Parcel in) {
        // If the flag is 0, the field becomes null. If the JSON text fails to parse, the
        // assignment is skipped and this empty object remains, so the getters return their
        // defaults.
        notificaJSON = new JSONObject();
        try {
            notificaJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Notifica> CREATOR = new Creator<Notifica>() {
        @Override
        public Notifica createFromParcel(Parcel in) {
            return new Notifica(in);
        }

        @Override
        public Notifica[] newArray(int size) {
            return new Notifica[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read this byte first.
        if (notificaJSON == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(notificaJSON.toString());
        }
    }
}
