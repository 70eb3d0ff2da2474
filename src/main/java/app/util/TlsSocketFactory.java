/*
 * An httpclient SSL socket factory whose sockets come from the platform's default SSLContext.
 */
package app.util;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import javax.net.ssl.SSLContext;

/**
 * The shared client's socket factory, on the platform's default TLS context.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    public TlsSocketFactory() throws Exception {
        super(SSLContext.getDefault());
    }
}
