/*
 * Default probe listener that writes either the HTTP status and elapsed milliseconds, or the
 * failure, to WebLog.
 */
package shell;

import java.io.IOException;

public class ProbeListener {

    public void onResult(long elapsedMillis, int code) {
        WebLog.log("PROBE->HTTP " + code + " in " + elapsedMillis + " ms");
    }

    public void onFailure(IOException e) {
        WebLog.log("PROBE->failed: " + e);
    }
}
