/*
 * Holds an OkHttp client with five-second connect and read timeouts, plus the start time from
 * which a probe's elapsed time is measured.
 */
package network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Prober {

    public OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();
    public long startTime;
}
