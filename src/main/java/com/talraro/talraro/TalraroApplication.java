/*
 * Sets up process-wide state at startup: it gives the NetworkManager singleton the application
 * context and configures the default font for the Calligraphy-wrapped screens. It also keeps a
 * static FullContent instance for shared access and offers a static check that compares the
 * installed versionName with a minimum read from the "settings" object of the downloaded content.
 */
package com.talraro.talraro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.FullContent;
import com.talraro.talraro.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TalraroApplication extends MultiDexApplication{

    public static final int MAX_PREFERITI_POPUP_COUNTER = 5;

    /**
     * Taken from FullContent.getInstance() when this class is first loaded and returned unchanged
     * by getFullContent.
     */
    private static FullContent content = FullContent.getInstance();

    public static FullContent getFullContent(){
        return content;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the network singleton has its context
        // before screens use it.
        NetworkManager.getInstance().setContext(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/MONTSERRAT-REGULAR.OTF")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Uses the first array element that has a "settings" object; with none the check passes,
     * missing minimum keys count as 0, and any parse or version error makes it fail.
     */
    public static boolean isValidVersion(Context context, String fullContent){
        boolean valid = false;
        try {
            JSONArray contentArray = new JSONArray(fullContent);

            JSONObject settings = null;
            for(int i=0; i<contentArray.length(); i++){
                settings = contentArray.getJSONObject(i).optJSONObject("settings");
                if(settings!=null) break;
            }

            if(settings == null) {
                Utility.largeLog("settings", "noSettings");
                return true;
            }
            Utility.largeLog("settings", settings.toString());

            int settingsMajor = settings.optInt("android_min_major", 0);
            double settingsMinor = settings.optDouble("android_min_minor", 0);

           return isValidVersion(context, settingsMajor, settingsMinor);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    private static boolean isValidVersion(Context context, int settingsMajor, double settingsMinor) {
        boolean tmpValid = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            // Minor part may itself be "minor.patch", read as a decimal number
            String [] components = version.split("\\.");
            int major = Integer.parseInt(components[0]);
            double minor = 0;
            // A name such as "2.3.1" gives major 2 and minor 3.1; "2.3" gives 3.0 and "2" leaves
            // minor at 0.
            if(components.length == 2) minor = Double.parseDouble(components[1]);
            if(components.length > 2) minor = Double.parseDouble(components[1]+"."+components[2]);

            // The version passes unless its major is below the minimum, or the majors match and
            // the minor is lower; with a 2 / 3.5 minimum, "2.3.1" fails because 3.1 < 3.5.
            tmpValid = true;
            if(major<settingsMajor) tmpValid = false;
            if(major==settingsMajor && minor<settingsMinor) tmpValid = false;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info leaves the result false; a non-numeric version part throws
            // past this catch to the caller, which also returns false.
            e.printStackTrace();
        }
        return tmpValid;
    }
}
