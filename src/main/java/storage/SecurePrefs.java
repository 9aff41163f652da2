/*
 * Wraps the private secure_prefs SharedPreferences and stores values as Base64 of their UTF-8
 * bytes. Writers call encode and put the result themselves; getString decodes it on the way out.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecurePrefs {

    public SharedPreferences preferences;

    public SecurePrefs(Context context) {
        preferences = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
    }

    public String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getString(String key, String defaultValue) {
        // A missing key returns defaultValue without decoding. A stored value that is not valid
        // Base64 makes Base64.decode throw IllegalArgumentException.
        String value = preferences.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
