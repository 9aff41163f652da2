/*
 * Reads intent extras with defaults. A missing string extra gives defaultValue instead of null,
 * and the boolean and int lookups return the default when the key is absent.
 */
package params;

import android.content.Intent;

public class IntentParamReader {

    public String getString(Intent intent, String key, String defaultValue) {
        String value = intent.getStringExtra(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(Intent intent, String key, boolean defaultValue) {
        return intent.getBooleanExtra(key, defaultValue);
    }

    public int getInt(Intent intent, String key, int defaultValue) {
        return intent.getIntExtra(key, defaultValue);
    }
}
