/*
 * The Application object creates the shared SecurePrefs once at startup. The static token getters
 * read decoded values from it and return an empty string when a key is unset.
 */
package my.gov.norlenix.smbips;

import android.app.Application;

import storage.SecurePrefs;

public class SYSTEM_Global extends Application {

    public static SecurePrefs prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new SecurePrefs(this);
    }

    public static String getAuthToken() {
        return prefs.getString("auth_token", "");
    }

    public static String getNotificationToken() {
        return prefs.getString("notification_token", "");
    }
}
