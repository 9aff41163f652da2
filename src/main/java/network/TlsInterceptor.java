/*
 * OkHttp interceptor that passes each request on unchanged and logs the negotiated TLS version and
 * cipher suite from the response's handshake.
 */
package network;

import java.io.IOException;

import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;
import shell.WebLog;

public class TlsInterceptor implements Interceptor {

    public InterceptorFactory.Builder builder;

    public TlsInterceptor(InterceptorFactory.Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Handshake handshake = response.handshake();
        // handshake is null for plain HTTP responses, so only TLS connections are logged.
        if (handshake != null) {
            WebLog.log("TLS->" + handshake.tlsVersion() + " " + handshake.cipherSuite());
        }
        return response;
    }
}
