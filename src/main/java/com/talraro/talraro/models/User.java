/*
 * Keeps the signed-in user's state as one JSON object mirrored in a private SharedPreferences
 * file, so it is available without a network. getInstance hands out a single shared instance and
 * reloads the stored JSON on every call, replacing what is in memory. setProfile and setToken
 * write back immediately; setLogged and clearNotifications change only memory until something
 * calls save. Profile getters read fields from the stored profile object and from a nested object
 * also keyed profile, and they return defaults when either is absent.
 */
package com.talraro.talraro.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe needed to get the user also offline
 */
public class User {

    /**
     * Shared across the process; it holds the context passed on the first getInstance call.
     */
    private static User instance = null;
    private static String nameFILE = "com.talraro.preferences";
    private static String userTAG = "user";

    private JSONObject userJSON;
    private Context context;

    private User() {

    }

    /**
     * @return instance of User
     */
    public static User getInstance(Context context) {
        // Later calls ignore their context argument and keep the first one.
        if (instance == null) {
            instance = new User();
            instance.setContext(context);
        }

        // Runs on every call, so unsaved in-memory changes are overwritten by the stored copy.
        instance.load();

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Load the User from the SharedPrefrences
     */
    public void load() {

        SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);

        String userString = sharedPref.getString(userTAG, null);

        // With nothing stored, starts from an object whose only key is isLogged set to false. If
        // the stored text fails to parse, userJSON keeps its previous value, which is null on the
        // first load.
        if (userString == null) {
            try {
                userJSON = new JSONObject();
                userJSON.put("isLogged",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                userJSON = new JSONObject(userString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save User in the SharedPreferences
     */
    public void save() {
        SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(userTAG, userJSON.toString());
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * @brief clearAndSave Clear the User and remove it from the SharedPreferences
     */
    public void clearAndSave() {
        // Removes the stored key rather than writing the cleared object, so the next load starts
        // from isLogged false alone.
        userJSON = new JSONObject();
        try {
            userJSON.put("isLogged",false);
            userJSON.put("token","");
            SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(userTAG);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProfile(JSONObject profile) {
        try {
            userJSON.put("profile", profile);
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getProfile() {
        return userJSON.optJSONObject("profile");
    }

    public String getName() {
        String res = "";
        JSONObject profile = getProfile();

        if (profile != null)
            res = profile.optString("first_name","");
        return res;
    }

    public String getLastName() {
        String res = "";
        JSONObject profile = getProfile();

        if (profile != null)
            res = profile.optString("last_name","");
        return res;
    }

    public String getEmail() {
        String res = "";
        JSONObject profile = getProfile();

        if (profile != null)
            res = profile.optString("email","");
        return res;
    }

    /**
     * -1 marks a missing profile or a missing id.
     */
    public int getIdProfile() {
        int res = -1;
        JSONObject profile = getProfile();

        if (profile != null)
            res = profile.optInt("id", -1);
        return res;
    }

    public String getImageURL() {
        String res = "";
        JSONObject profile = getProfile();

        if (profile != null) {
            JSONObject innerProfile = profile.optJSONObject("profile");
            if (innerProfile != null)
                res = innerProfile.optString("avatar", "").replace("http://","https://");
        }
        return res;
    }

    public JSONObject getUserJSON() {
        return userJSON;
    }

    public boolean isLogged() {
        // optBoolean yields false when the key is missing.
        return userJSON.optBoolean("isLogged");
    }

    public void setLogged(boolean isLogged) {
        try {
            // Memory only; call save to persist it.
            userJSON.put("isLogged",isLogged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        // Both a missing token and the empty string set by clearAndSave come back as null, so
        // callers only need to test for null.
        String res = userJSON.optString("token","");
        if (res == null || res.equals(""))
            return null;
        else
            return userJSON.optString("token","");
    }

    public void setToken(String token) {
        try {
            userJSON.put("token", token);
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getNotifications() {
        int res = 0;
        JSONObject profile = getProfile();

        if (profile != null) {
            JSONObject innerProfile = profile.optJSONObject("profile");
            if (innerProfile != null)
                res = innerProfile.optInt("unread_notifications",0);
        }
        return res;
    }

    /**
     * Not saved, so the next getInstance reload restores the stored count.
     */
    public void clearNotifications() {
        try {
            JSONObject profile = getProfile();
            if (profile != null) {
                JSONObject innerProfile = profile.optJSONObject("profile");
                if (innerProfile != null)
                    innerProfile.put("unread_notifications", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 is returned when no profile, nested profile or cart value is present.
     */
    public int getCartID() {
        int res = 0;
        JSONObject profile = getProfile();

        if (profile != null) {
            JSONObject innerProfile = profile.optJSONObject("profile");
            if (innerProfile != null)
                res = innerProfile.optInt("cart",0);
        }
        return res;
    }
}
