package com.talraro.talraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talraro.talraro.models.FullContent;
import com.talraro.talraro.models.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: a clean app state, accounts on the backend stand-in, waiting for answers. */
public final class TestSupport {

    public static final String BACKEND = "http://backend.example:8000/";

    private TestSupport() {
    }

    /** The app keeps its state in static singletons, which outlive one Robolectric test: start each test clean. */
    public static void reset() throws Exception {
        setStatic(User.class, "instance", null);
        setStatic(Class.forName("com.talraro.talraro.models.LocationProvider"), "ourInstance", null);
        setStatic(Class.forName("com.talraro.talraro.models.MoviePreritiContent"), "instance", null);
        setStatic(Class.forName("com.talraro.talraro.models.TheaterPreritiContent"), "instance", null);
        Method reset = FullContent.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(FullContent.getInstance());
        // FileProvider keeps the folders of the first test that shared; each test has folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, the clock going on with it, until the condition holds (background requests deliver there). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Calls the backend stand-in directly; answers the body, fails on a status other than 2xx. */
    public static String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8");
        if (code / 100 != 2) fail(method + " " + path + " -> " + code + " " + text);
        return text;
    }

    /** Registers a new account on the backend stand-in and answers its mail; the password is "secret". */
    public static String newAccount() throws Exception {
        String mail = "test-" + UUID.randomUUID() + "@example.com";
        http("POST", "api/auth/registration/", null, new JSONObject().put("first_name", "Anna")
                .put("last_name", "Bianchi").put("email", mail).put("password", "secret").toString());
        return mail;
    }

    /** A cart of n free seats in a row of a purchasable showing, made on the backend; answers its JSON text. */
    public static String makeCart(String token, int n) throws Exception {
        JSONArray content = new JSONArray(http("GET", "api/content/", token, null));
        JSONArray theaters = content.getJSONObject(1).getJSONArray("theater");
        JSONArray projections = content.getJSONObject(2).getJSONArray("projection");
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            JSONObject p = projections.getJSONObject(random.nextInt(projections.length()));
            boolean purchasable = false;
            for (int i = 0; i < theaters.length(); i++) {
                if (theaters.getJSONObject(i).getInt("id") == p.getInt("theater")) purchasable = theaters.getJSONObject(i).getBoolean("purchasable");
            }
            if (!purchasable) continue;
            char row = (char) ('A' + random.nextInt(6));
            int first = 1 + random.nextInt(9 - n);
            JSONArray seats = new JSONArray();
            for (int i = 0; i < n; i++) seats.put(row + "-" + (first + i));
            try {
                return http("POST", "api/carts/", token,
                        new JSONObject().put("projection", p.getInt("id")).put("seats", seats).toString());
            } catch (AssertionError taken) {
                if (attempt > 30) throw taken;
            }
        }
    }

    /** A new account, logged in the way LoginActivity leaves it: token, profile, logged flag. */
    public static String loginNewAccount(Context context) throws Exception {
        String mail = newAccount();
        String key = new JSONObject(http("POST", "api/auth/login/", null,
                new JSONObject().put("email", mail).put("password", "secret").toString())).getString("key");
        User user = User.getInstance(context);
        user.setToken(key);
        user.setLogged(true);
        user.setProfile(new JSONObject(http("GET", "api/profile/", key, null)));
        return key;
    }

    /** Waits for the chooser the activity starts and checks it shares a PNG; answers the ACTION_SEND inside it. */
    public static Intent sharedImage(Activity activity) throws Exception {
        final Intent[] chooser = new Intent[1];
        waitFor("the share", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        return send;
    }

    /** The first view of the type under a view (itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
