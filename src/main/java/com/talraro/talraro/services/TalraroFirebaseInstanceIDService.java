/*
 * Reacts to a Firebase Cloud Messaging token refresh by sending the new push token to the app's
 * server, but only when the stored user is logged in; otherwise nothing is sent. The user's
 * session token from User accompanies the push token in NetworkManager.doRegisterPush. This
 * service registers itself as the delegate for the result, and its success and error callbacks do
 * nothing.
 */
package com.talraro.talraro.services;

import android.util.Log;

import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Servizio che invia il token al server ogni volta che il token cambia
 */
public class TalraroFirebaseInstanceIDService extends FirebaseInstanceIdService implements NetworkManager.RegisterFCMDelegate{

    @Override
    public void onTokenRefresh() {
        Log.d("sendRegistrationToServe", "onTokenRefresh called");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("onTokenRefresh", "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        User user = User.getInstance(this);

        if (user.isLogged()) {
            Log.d("sendRegistrationToServe", "tryng to send new token for push");
            NetworkManager.getInstance().setRegisterFCMDelegate(this);
            NetworkManager.getInstance().doRegisterPush(user.getToken(), token,true);
        }
    }

    @Override
    public void registerPushListSuccess(String content) {

    }

    @Override
    public void registerPushListError(int statusCode, String content) {

    }
}
