// Stand-in for Firebase's FirebaseInstanceIdService (outside service): a plain Service; onTokenRefresh is called by the push side.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
