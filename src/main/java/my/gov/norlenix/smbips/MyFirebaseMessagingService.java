/*
 * Stores each new Firebase push token. onNewToken saves it in PushTokenProvider, and registerToken
 * writes it Base64-encoded under notification_token in the app's preferences, then logs it.
 */
package my.gov.norlenix.smbips;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import shell.PushTokenProvider;
import shell.WebLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushTokenProvider.token = token;
        registerToken(PushTokenProvider.current(), WebLog.current());
    }

    public static void registerToken(String token, WebLog log) {
        // SYSTEM_Global.prefs is created in the Application's onCreate, so this must not run
        // before the application exists.
        SharedPreferences.Editor editor = SYSTEM_Global.prefs.preferences.edit();
        editor.putString("notification_token", SYSTEM_Global.prefs.encode(token));
        editor.commit();
        log.log("NOTIFICATION_TOKEN->" + token);
    }
}
