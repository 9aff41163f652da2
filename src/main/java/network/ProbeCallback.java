/*
 * OkHttp callback for a probe request. It reports to the ProbeListener the time elapsed since
 * prober.startTime together with the HTTP status, or passes the IOException on failure.
 */
package network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import shell.ProbeListener;

public class ProbeCallback implements Callback {

    public Prober prober;
    public ProbeListener listener;

    public ProbeCallback(Prober prober, ProbeListener listener) {
        this.prober = prober;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        listener.onResult(System.currentTimeMillis() - prober.startTime, response.code());
        // Closing the response releases its connection; the body is never read.
        response.close();
    }
}
