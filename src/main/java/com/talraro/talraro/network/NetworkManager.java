/*
 * Talks to the backend over HTTP with JSON bodies and token authentication. A caller first passes
 * a delegate to the matching setter, then calls a do method, which copies that delegate into
 * callbacks and hands them to send. send runs a Request task, exchange does the blocking HTTP call
 * in the background, and Response.deliver then picks the success or error callback. Room downloads
 * use a separate DownloadRoom task that the caller executes. The backend is chosen for each
 * request from a preference read through setContext's context.
 */
package com.talraro.talraro.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.talraro.talraro.models.Pagamento;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Single shared client of the backend's REST API. Each request runs in an AsyncTask and goes to the
 * delegate set last before it, on the main thread: a 2xx answer to the success callback with the
 * body, any other to the error callback with the HTTP status and the body (code 0 and the exception
 * message when no answer came).
 */
public class NetworkManager {

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds. So 15000 gives 15 s
     * each, and a silent server can take about 30 s before code 0 is reported.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from creating two
     * instances.
     */
    private static NetworkManager instance;

    /**
     * Null until setContext is called; while it is null, every request goes to the production
     * base.
     */
    private Context context;

    /**
     * Login answers carry back the social name passed in, so one delegate can tell which login
     * path answered.
     */
    public interface LoginDelegate { void loginSuccess(String social, String content); void loginError(String social, int code, String response); }
    public interface RecuperaPasswordDelegate { void recuperaSuccess(String response); void recuperaError(int code, String response); }
    public interface RegistratiDelegate { void registratiSuccess(String content); void registratiError(int code, String content); }
    public interface RegisterFCMDelegate { void registerPushListSuccess(String content); void registerPushListError(int code, String content); }
    public interface ProfileDownloadDelegate { void onGetProfileSuccess(String response); void onGetProfileError(int code, String response); }
    public interface UpdateProfileDelegate { void updateProfileSuccess(String content); void updateProfileError(int code, String content); }
    public interface FullContentDelegate { void contentDownloadSucess(String content); void contentDownloadError(int code, String content); }
    /**
     * Rating callbacks receive the movie id and vote captured when the call was made, not values
     * taken from the server body.
     */
    public interface RateMovieDelegate { void ratMovieSuccess(int movieID, int rate, String content); void rateMovieError(int movieID, int code, String content); }
    public interface SetFavouriteMovieDelegate { void setFavouriteMovieSuccess(int movieID, String content); void setFavouriteMovieError(int movieID, int code, String content); }
    /**
     * Delete callbacks get their ids from the call; the movie delete success carries no body at
     * all.
     */
    public interface DeleteFavouriteMovieDelegate { void deleteFavouriteMovieSuccess(int movieID); void deleteFavouriteMovieError(int movieID, int favouriteID, int code, String content); }
    public interface SetFavouriteTheaterDelegate { void setFavouriteTheaterSuccess(int theaterID, String content); void setFavouriteTheaterError(int theaterID, int code, String content); }
    /**
     * Unlike the movie version, the theater delete error carries no body.
     */
    public interface DeleteFavouriteTheaterDelegate { void deleteFavouriteTheaterSuccess(int theaterID); void deleteFavouriteTheaterError(int theaterID, int favouriteID, int code); }
    public interface FavouriteMovieListDownloadDelegate { void favouriteMovieListSuccess(String content); void favouriteMovieListError(int code, String message); }
    public interface FavouriteTheaterListDownloadDelegate { void favouriteTheaterListSuccess(String content); void favouriteTheaterListError(int code, String message); }
    public interface RoomDownloaderDelegate { void roomDownloadSucess(String content); void roomDownloadError(int code, String content); }
    public interface CreateCartDelegate { void createCartSuccess(String content); void createCartError(int code, String content); }
    public interface DownloadCartDelegate { void downloadCartSuccess(String content); void downloadCartError(int code, String content); }
    public interface RemoveCartDelegate { void removeCartSuccess(String content); void removeCartError(int code, String content); }
    public interface GetBrainTreeTokenDelegate { void getBrainTreeTokenDelegateSuccess(String content); void getBrainTreeTokenDelegateError(int code, String content); }
    /**
     * Purchase failures are split over two callbacks; doPurchaseCart decides which one is called.
     */
    public interface PurchaseCartDelegate { void purchaseCartSuccess(String content); void purchaseCartServerError(int code, String content); void purchaseCartPaymentError(int code, String content); }
    public interface PurchaseCartPromoDelegate { void purchaseCartPromoSuccess(String content); void purchaseCartServerPromoError(int code, String content); void purchaseCartPaymentPromoError(int code, String content); }
    public interface BigliettiListDownloadDelegate { void bigliettiListSuccess(String result); void bigliettiListError(int code, String errorMessage); }
    public interface NotificheListDownloadDelegate { void notificheListSuccess(String content); void notificheListError(int code, String content); }
    public interface NotificheDeleteDelegate { void notificheDeleteSuccess(String content); void notificheDeleteError(int code, String content); }
    public interface PagamentiListDownloadDelegate { void pagamentiListSuccess(String content); void pagamentiListError(int code, String content); }
    public interface PagamentiDeleteDelegate { void pagamentiDeleteSuccess(String content, Pagamento pagamento); void pagamentiDeleteError(int code, String content); }

    /**
     * One slot per request kind; each do method reads its slot once, when it is called.
     */
    private LoginDelegate loginDelegate;
    private RecuperaPasswordDelegate recuperaPasswordDelegate;
    private RegistratiDelegate registratiDelegate;
    private RegisterFCMDelegate registerFCMDelegate;
    private ProfileDownloadDelegate profileDownloadDelegate;
    private UpdateProfileDelegate updateProfileDelegate;
    private FullContentDelegate fullContentDelegate;
    private RateMovieDelegate rateMovieDelegate;
    private SetFavouriteMovieDelegate setFavouriteMovieDelegate;
    private DeleteFavouriteMovieDelegate deleteFavouriteMovieDelegate;
    private SetFavouriteTheaterDelegate setFavouriteTheaterDelegate;
    private DeleteFavouriteTheaterDelegate deleteFavouriteTheaterDelegate;
    private FavouriteMovieListDownloadDelegate favouriteMovieListDownloadDelegate;
    private FavouriteTheaterListDownloadDelegate favouriteTheaterListDownloadDelegate;
    private RoomDownloaderDelegate roomDownloaderDelegate;
    private CreateCartDelegate createCartDelegate;
    private DownloadCartDelegate downloadCartDelegate;
    private RemoveCartDelegate removeCartDelegate;
    private GetBrainTreeTokenDelegate getBrainTreeTokenDelegate;
    private PurchaseCartDelegate purchaseCartDelegate;
    private PurchaseCartPromoDelegate purchaseCartPromoDelegate;
    private BigliettiListDownloadDelegate bigliettiListDownloadDelegate;
    private NotificheListDownloadDelegate notificheListDownloadDelegate;
    private NotificheDeleteDelegate notificheDeleteDelegate;
    private PagamentiListDownloadDelegate pagamentiListDownloadDelegate;
    private PagamentiDeleteDelegate pagamentiDeleteDelegate;

    /**
     * Private so that getInstance is the only way to get the manager.
     */
    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) instance = new NetworkManager();
        return instance;
    }

    /**
     * Gives access to the "isDevel" preference, which picks the devel backend.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Setters only replace the slot; they never start or cancel a request.
     */
    public void setLoginDelegate(LoginDelegate d) { loginDelegate = d; }
    public void setRecuperaPasswordDelegate(RecuperaPasswordDelegate d) { recuperaPasswordDelegate = d; }
    public void setRegistratiDelegate(RegistratiDelegate d) { registratiDelegate = d; }
    public void setRegisterFCMDelegate(RegisterFCMDelegate d) { registerFCMDelegate = d; }
    public void setProfileDownloadDelegate(ProfileDownloadDelegate d) { profileDownloadDelegate = d; }
    public void setUpdateProfileDelegate(UpdateProfileDelegate d) { updateProfileDelegate = d; }
    public void setFullContentDelegate(FullContentDelegate d) { fullContentDelegate = d; }
    public void setRateMovieDelegate(RateMovieDelegate d) { rateMovieDelegate = d; }
    public void setSetFavouriteMovieDelegate(SetFavouriteMovieDelegate d) { setFavouriteMovieDelegate = d; }
    public void setDeleteFavouriteMovieDelegate(DeleteFavouriteMovieDelegate d) { deleteFavouriteMovieDelegate = d; }
    public void setSetFavouriteTheaterDelegate(SetFavouriteTheaterDelegate d) { setFavouriteTheaterDelegate = d; }
    public void setDeleteFavouriteTheaterDelegate(DeleteFavouriteTheaterDelegate d) { deleteFavouriteTheaterDelegate = d; }
    public void setFavouriteMovieListDownloadDelegate(FavouriteMovieListDownloadDelegate d) { favouriteMovieListDownloadDelegate = d; }
    public void setFavouriteTheaterListDownloadDelegate(FavouriteTheaterListDownloadDelegate d) { favouriteTheaterListDownloadDelegate = d; }
    public void setRoomDownloaderDelegate(RoomDownloaderDelegate d) { roomDownloaderDelegate = d; }
    public void setCreateCartDelegate(CreateCartDelegate d) { createCartDelegate = d; }
    public void setDownloadCartDelegate(DownloadCartDelegate d) { downloadCartDelegate = d; }
    public void setRemoveCartDelegate(RemoveCartDelegate d) { removeCartDelegate = d; }
    public void setGetBrainTreeTokenDelegate(GetBrainTreeTokenDelegate d) { getBrainTreeTokenDelegate = d; }
    public void setPurchaseCartDelegate(PurchaseCartDelegate d) { purchaseCartDelegate = d; }
    public void setPurchaseCartPromoDelegate(PurchaseCartPromoDelegate d) { purchaseCartPromoDelegate = d; }
    public void setBigliettiListDownloadDelegate(BigliettiListDownloadDelegate d) { bigliettiListDownloadDelegate = d; }
    public void setNotificheListDownloadDelegate(NotificheListDownloadDelegate d) { notificheListDownloadDelegate = d; }
    public void setNotificheDeleteDelegate(NotificheDeleteDelegate d) { notificheDeleteDelegate = d; }
    public void setPagamentiListDownloadDelegate(PagamentiListDownloadDelegate d) { pagamentiListDownloadDelegate = d; }
    public void setPagamentiDeleteDelegate(PagamentiDeleteDelegate d) { pagamentiDeleteDelegate = d; }

    public void doLogin(String social, String user, String password) {
        // Copied into a local, so a later setLoginDelegate does not redirect the answer to this
        // request.
        LoginDelegate d = loginDelegate;
        // social travels only to the callbacks; the body always holds just "email" and "password".
        send("POST", "api/auth/login/", null, json("email", user, "password", password),
                c -> d.loginSuccess(social, c), (code, c) -> d.loginError(social, code, c));
    }

    public void doSocialLogin(String social, String paramsJson) {
        LoginDelegate d = loginDelegate;
        // social becomes a path segment and paramsJson is sent unchanged, so the caller builds the
        // provider-specific body.
        send("POST", "api/auth/social/" + social + "/", null, paramsJson,
                c -> d.loginSuccess(social, c), (code, c) -> d.loginError(social, code, c));
    }

    public void doRecuperaPassword(String mail) {
        RecuperaPasswordDelegate d = recuperaPasswordDelegate;
        // No token is passed, so exchange sends this request without an Authorization header.
        send("POST", "api/auth/password/reset/", null, json("email", mail), d::recuperaSuccess, d::recuperaError);
    }

    public void doRegistrati(String firstName, String lastName, String email, String password) {
        RegistratiDelegate d = registratiDelegate;
        // Keys use the server's snake_case names.
        send("POST", "api/auth/registration/", null, json("first_name", firstName, "last_name", lastName, "email", email, "password", password),
                d::registratiSuccess, d::registratiError);
    }

    public void doRegisterPush(String authToken, String fcmToken, boolean active) {
        RegisterFCMDelegate d = registerFCMDelegate;
        // active is stored as a Boolean, so it goes out as JSON true or false, not as a string.
        send("POST", "api/devices/", authToken, json("registration_id", fcmToken, "active", active, "type", "android"),
                d::registerPushListSuccess, d::registerPushListError);
    }

    public void downloadProfile(String token) {
        ProfileDownloadDelegate d = profileDownloadDelegate;
        // A null body makes exchange skip the output stream, so the GET is sent with no body.
        send("GET", "api/profile/", token, null, d::onGetProfileSuccess, d::onGetProfileError);
    }

    public void doUpdateProfile(String token, String firstName, String lastName, String email) {
        UpdateProfileDelegate d = updateProfileDelegate;
        // The three fields are sent with PUT to the same path that downloadProfile reads.
        send("PUT", "api/profile/", token, json("first_name", firstName, "last_name", lastName, "email", email),
                d::updateProfileSuccess, d::updateProfileError);
    }

    public void doFullContentDownload(String token, Location location) {
        FullContentDelegate d = fullContentDelegate;
        // Coordinates go into the query string only when a location exists. For example, lat 45.07
        // and lon 7.68 give api/content/?lat=45.07&lon=7.68, while a null location leaves just
        // api/content/.
        String query = location == null ? "" : "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
        send("GET", "api/content/" + query, token, null, d::contentDownloadSucess, d::contentDownloadError);
    }

    public void doRateMovie(String token, int movieID, int vote) {
        RateMovieDelegate d = rateMovieDelegate;
        // The movie id and vote captured here are handed back with the result, so the callbacks
        // know what was rated.
        send("POST", "api/movies/" + movieID + "/rating/", token, json("vote", vote),
                c -> d.ratMovieSuccess(movieID, vote, c), (code, c) -> d.rateMovieError(movieID, code, c));
    }

    public void doSetFavriteMovie(String token, int movieID) {
        SetFavouriteMovieDelegate d = setFavouriteMovieDelegate;
        // Adding a favourite posts the movie id, but deleting one uses the favourite's own id in
        // the path, so a caller needs both ids to delete.
        send("POST", "api/favourites/movies/", token, json("movie", movieID),
                c -> d.setFavouriteMovieSuccess(movieID, c), (code, c) -> d.setFavouriteMovieError(movieID, code, c));
    }

    public void doDeleteFavriteMovie(String token, int movieID, int favouriteID) {
        DeleteFavouriteMovieDelegate d = deleteFavouriteMovieDelegate;
        // Success ignores the body and reports only the movie id.
        send("DELETE", "api/favourites/movies/" + favouriteID + "/", token, null,
                c -> d.deleteFavouriteMovieSuccess(movieID), (code, c) -> d.deleteFavouriteMovieError(movieID, favouriteID, code, c));
    }

    public void doFavouriteMovieDownload(String token) {
        FavouriteMovieListDownloadDelegate d = favouriteMovieListDownloadDelegate;
        send("GET", "api/favourites/movies/", token, null, d::favouriteMovieListSuccess, d::favouriteMovieListError);
    }

    public void doSetFavouriteTheater(String token, int theaterID) {
        SetFavouriteTheaterDelegate d = setFavouriteTheaterDelegate;
        send("POST", "api/favourites/theaters/", token, json("theater", theaterID),
                c -> d.setFavouriteTheaterSuccess(theaterID, c), (code, c) -> d.setFavouriteTheaterError(theaterID, code, c));
    }

    public void doDeleteFavouriteTheater(String token, int theaterID, int favouriteID) {
        DeleteFavouriteTheaterDelegate d = deleteFavouriteTheaterDelegate;
        // The error callback drops the body and passes only the ids and the status.
        send("DELETE", "api/favourites/theaters/" + favouriteID + "/", token, null,
                c -> d.deleteFavouriteTheaterSuccess(theaterID), (code, c) -> d.deleteFavouriteTheaterError(theaterID, favouriteID, code));
    }

    public void doFavouriteTheaterDownload(String token) {
        FavouriteTheaterListDownloadDelegate d = favouriteTheaterListDownloadDelegate;
        send("GET", "api/favourites/theaters/", token, null, d::favouriteTheaterListSuccess, d::favouriteTheaterListError);
    }

    /**
     * A task runs only once, so every call gives a new downloader, bound to the delegate set now.
     */
    public DownloadRoom getRoomDownloader() {
        return new DownloadRoom(roomDownloaderDelegate);
    }

    /**
     * seatsJsonArray is sent as it is, e.g. ["F-12","F-13"].
     */
    public void doCrateCart(String token, int projectionID, String seatsJsonArray) {
        CreateCartDelegate d = createCartDelegate;
        // Built by concatenation, so seatsJsonArray must already be valid JSON. Projection 7 with
        // ["A-1"] gives {"projection":7,"seats":["A-1"]}.
        send("POST", "api/carts/", token, "{\"projection\":" + projectionID + ",\"seats\":" + seatsJsonArray + "}",
                d::createCartSuccess, d::createCartError);
    }

    public void doDownloadCart(String token, int cartID) {
        DownloadCartDelegate d = downloadCartDelegate;
        send("GET", "api/carts/" + cartID + "/", token, null, d::downloadCartSuccess, d::downloadCartError);
    }

    public void doRemoveCart(String token, int cartID) {
        RemoveCartDelegate d = removeCartDelegate;
        send("DELETE", "api/carts/" + cartID + "/", token, null, d::removeCartSuccess, d::removeCartError);
    }

    public void doGetBrainTreeToken(String token) {
        GetBrainTreeTokenDelegate d = getBrainTreeTokenDelegate;
        send("GET", "api/braintree/token/", token, null, d::getBrainTreeTokenDelegateSuccess, d::getBrainTreeTokenDelegateError);
    }

    /**
     * 402 is a refused payment; any other failure is a server error.
     */
    public void doPurchaseCart(String token, int cartID, String nonce) {
        PurchaseCartDelegate d = purchaseCartDelegate;
        // The branch runs inside deliver for any status outside 2xx. Code 0, meaning no answer,
        // therefore counts as a server error.
        send("POST", "api/carts/" + cartID + "/purchase/", token, json("nonce", nonce), d::purchaseCartSuccess,
                (code, c) -> { if (code == 402) d.purchaseCartPaymentError(code, c); else d.purchaseCartServerError(code, c); });
    }

    /**
     * 402 is a refused promo code; any other failure is a server error.
     */
    public void doPurchaseCartPromo(String token, int cartID, String promoCode) {
        PurchaseCartPromoDelegate d = purchaseCartPromoDelegate;
        send("POST", "api/carts/" + cartID + "/promo/", token, json("code", promoCode), d::purchaseCartPromoSuccess,
                (code, c) -> { if (code == 402) d.purchaseCartPaymentPromoError(code, c); else d.purchaseCartServerPromoError(code, c); });
    }

    public void doBigliettiDownload(String token) {
        BigliettiListDownloadDelegate d = bigliettiListDownloadDelegate;
        send("GET", "api/bookings/", token, null, d::bigliettiListSuccess, d::bigliettiListError);
    }

    public void doNotificheDownload(String token) {
        NotificheListDownloadDelegate d = notificheListDownloadDelegate;
        send("GET", "api/notifications/", token, null, d::notificheListSuccess, d::notificheListError);
    }

    public void doNotificheDelete(String token, String notificaID) {
        NotificheDeleteDelegate d = notificheDeleteDelegate;
        // notificaID is a string and goes into the path unchanged.
        send("DELETE", "api/notifications/" + notificaID + "/", token, null, d::notificheDeleteSuccess, d::notificheDeleteError);
    }

    public void doPagamentiDownload(String token) {
        PagamentiListDownloadDelegate d = pagamentiListDownloadDelegate;
        send("GET", "api/payment-methods/", token, null, d::pagamentiListSuccess, d::pagamentiListError);
    }

    public void doPagamentiDelete(String token, Pagamento pagamento) {
        PagamentiDeleteDelegate d = pagamentiDeleteDelegate;
        // The payment method's own token, not the auth token, names it in the path. The same
        // Pagamento is handed back with the success body.
        send("DELETE", "api/payment-methods/" + pagamento.getToken() + "/", token, null,
                c -> d.pagamentiDeleteSuccess(c, pagamento), d::pagamentiDeleteError);
    }

    /**
     * Downloads a room's topology; run with execute(roomId), from any thread. Needs no token.
     */
    public class DownloadRoom extends AsyncTask<String, Void, Response> {
        /**
         * Fixed at creation, so a later setRoomDownloaderDelegate does not affect this task.
         */
        private final RoomDownloaderDelegate delegate;

        DownloadRoom(RoomDownloaderDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Response doInBackground(String... roomId) {
            // Only the first argument is used, and the null token means no Authorization header is
            // sent.
            return exchange("GET", "api/rooms/" + roomId[0] + "/", null, null);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread after doInBackground returns.
            response.deliver(delegate::roomDownloadSucess, delegate::roomDownloadError);
        }
    }

    /**
     * Small callback types, so requests can take lambdas and method references to the delegate
     * methods.
     */
    private interface Success { void success(String content); }
    private interface Failure { void error(int code, String content); }

    /**
     * Holds either an HTTP status with its body, or code 0 with an exception message.
     */
    private static class Response {
        final int code;
        final String content;

        Response(int code, String content) {
            this.code = code;
            this.content = content;
        }

        /**
         * Only 200 through 299 count as success. For example, 204 calls success with its body, 404
         * calls failure, and 0 always calls failure.
         */
        void deliver(Success success, Failure failure) {
            if (code >= 200 && code < 300) success.success(content);
            else failure.error(code, content);
        }
    }

    /**
     * One task per call, because an AsyncTask can run only once; send always builds a new one.
     */
    private class Request extends AsyncTask<Void, Void, Response> {
        private final String method, path, token, body;
        private final Success success;
        private final Failure failure;

        Request(String method, String path, String token, String body, Success success, Failure failure) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
            this.success = success;
            this.failure = failure;
        }

        @Override
        protected Response doInBackground(Void... params) {
            // The blocking HTTP call runs here, off the main thread.
            return exchange(method, path, token, body);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread, so the callbacks may touch views.
            response.deliver(success, failure);
        }
    }

    private void send(String method, String path, String token, String body, Success success, Failure failure) {
        // execute uses AsyncTask's default serial executor, so requests run one after another
        // rather than in parallel.
        new Request(method, path, token, body, success, failure).execute();
    }

    /**
     * Arguments alternate key, value: json("email", e, "password", p) gives
     * {"email":e,"password":p}. Keys must be Strings. A null value becomes JSON null instead of
     * dropping the key, as JSONObject.put would with plain null. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            return object.toString();
        } catch (JSONException e) {
            // Turns the checked exception, which JSONObject.put throws for NaN or infinite
            // numbers, into an unchecked one, so callers need no try.
            throw new IllegalArgumentException(e);
        }
    }

    private String baseUrl() {
        // Read on every request, so a change to the preference takes effect on the next call.
        boolean isDevel = context != null && context.getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE).getBoolean("isDevel", false);
        return isDevel ? "http://backend-devel.example:8001/" : "http://backend.example:8000/";
    }

    /**
     * Runs off the main thread. No answer gives code 0 and the exception message.
     */
    private Response exchange(String method, String path, String token, String body) {
        HttpURLConnection connection = null;
        try {
            // path is appended directly to the base, so it must not start with a slash.
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The header takes the form "Token " followed by the token. A null token sends no
            // header, as the auth calls and the room download do.
            if (token != null) connection.setRequestProperty("Authorization", "Token " + token);
            if (body != null) {
                // Only requests with a body enable output; the GET and DELETE calls here all pass
                // null.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // Encoded as UTF-8 to match the charset declared in Content-Type.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Sends the request if it has not been sent and waits for the status; a timeout throws
            // and ends up as code 0.
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, where getInputStream
            // would throw instead. So 201 reads getInputStream and 404 reads getErrorStream.
            return new Response(code, read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
        } catch (IOException e) {
            // Covers timeouts, unknown hosts and refused connections; the message may be null.
            return new Response(0, e.getMessage());
        } finally {
            // Runs on every path, including both returns above, after the body has been read.
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body; that case becomes an empty
        // string.
        if (in == null) return "";
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[4096];
        // Reads in blocks of 4096 chars until read returns -1 at the end of the stream.
        for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
        reader.close();
        return text.toString();
    }
}
