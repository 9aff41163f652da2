package shell;

import android.util.Log;

public class WebLog {

    // Hosts whose load errors must not open the offline page
    public static final String[] hosts = {"appassets.androidplatform.net"};

    /**
     * A single shared instance. log is static, so the instance holds no state.
     */
    private static final WebLog CURRENT = new WebLog();

    public static WebLog current() {
        return CURRENT;
    }

    public static void log(String message) {
        Log.d("WebLog", message);
    }
}
