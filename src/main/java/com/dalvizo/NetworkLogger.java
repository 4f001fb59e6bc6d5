/*
 * Process-wide hook that passes HTTP request and response pairs to one optional listener. Callers
 * invoke beforeWrite and afterWrite around a request. Each passes the data on only when a listener
 * is set and debug is true, so nothing is forwarded by default.
 */
package com.dalvizo;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class NetworkLogger {

    private static NetworkLogger networkLogger;
    private NetworkLoggerListener networkLoggerListener;
    private boolean debug = false;

    private NetworkLogger() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static NetworkLogger getInstance() {
        if (networkLogger == null)
            networkLogger = new NetworkLogger();
        return networkLogger;
    }

    public void beforeWrite(String url, HttpRequest rq) {
        if (this.networkLoggerListener != null && this.isDebug()) {
            this.networkLoggerListener.beforeSend(url, rq);
        }
    }

    public void afterWrite(HttpRequest rq, HttpResponse rs) {

        if (this.networkLoggerListener != null && this.isDebug()) {
            this.networkLoggerListener.afterSend(rq, rs);
        }
    }

    public NetworkLoggerListener getNetworkLoggerListener() {
        return networkLoggerListener;
    }

    public void setNetworkLoggerListener(
            NetworkLoggerListener trafficLoggerListener) {
        // Replaces any earlier listener; setting null stops forwarding whatever the debug flag
        // says.
        this.networkLoggerListener = trafficLoggerListener;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Package-private, so only classes in com.dalvizo can implement it.
     */
    interface NetworkLoggerListener {
        /**
         * Receives the URL that beforeWrite was given as its first argument.
         */
        void beforeSend(String data, HttpRequest rq);

        void afterSend(HttpRequest rq, HttpResponse rs);
    }
}
