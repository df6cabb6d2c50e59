// Stand-in for the Facebook SDK's LoginManager (outside service): starts the login screen for a result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    /**
     * The permissions are ignored here; the SDK requests them from the user.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.REQUEST_CODE);
    }
}
