/*
 * Wraps one payment method's JSON object, with getters for its displayed card fields and token
 * that fall back to an empty string. It passes through Parcels as a presence byte followed by the
 * JSON text, which is read back in the same order.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Pagamento implements Parcelable{

    JSONObject pagamentoJSON;

    public Pagamento(JSONObject pagamentoJSON) {
        this.pagamentoJSON = pagamentoJSON;
    }

    public Pagamento() {
        this.pagamentoJSON = new JSONObject();
    }

    public String getImageURL () {
        return pagamentoJSON.optString("image_url", "");
    }

    public String getType () {
        return pagamentoJSON.optString("type", "");
    }

    public String getExpiration () {
        return pagamentoJSON.optString("expiration", "");
    }

    public String getLastDigit () {
        // Reads the last_4 key and returns it as text.
        return pagamentoJSON.optString("last_4", "");
    }

    public String getToken () {
        return pagamentoJSON.optString("token", "");
    }

    @Override
    public String toString() {
        return pagamentoJSON.toString();
    }

    protected Pagamento(Parcel in) {
        // The line below overwrites this object. It survives only when the JSON text fails to
        // parse, and then every getter returns an empty string.
        pagamentoJSON = new JSONObject();
        try {
            pagamentoJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Pagamento> CREATOR = new Creator<Pagamento>() {
        @Override
        public Pagamento createFromParcel(Parcel in) {
            return new Pagamento(in);
        }

        @Override
        public Pagamento[] newArray(int size) {
            return new Pagamento[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the presence byte first lets a null object come back as null.
        if (pagamentoJSON == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(pagamentoJSON.toString());
        }
    }
}
