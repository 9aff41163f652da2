/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
 * It holds only the member that the app calls (onNewToken) and talks to no server: a push token
 * reaches the app only when a caller hands one to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Abstract here; in Firebase it has an empty default body.
     */
    public abstract void onNewToken(String token);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
