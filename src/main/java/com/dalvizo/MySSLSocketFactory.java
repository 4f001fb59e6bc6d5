/*
 * Socket factory for the Apache HTTP client that makes TLS sockets from its own SSLContext. The
 * constructor looks up the platform's default X509 trust manager and wraps it. A server chain
 * passes only if its first certificate is inside its validity period and the platform manager
 * accepts the whole chain. Both createSocket overrides build sockets from this context rather than
 * the parent's, and the layered one also runs the parent's hostname verifier.
 */
package com.dalvizo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * The field initialiser runs before the constructor body, so the context exists but stays
     * uninitialised until init is called at the end of the constructor.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");


    public MySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {

        // The truststore goes to the parent. Sockets made by the overrides below use sslContext
        // instead, whose trust manager is built from the platform default store.
        super(truststore);

        // system trust store used to verify server certificate chains
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager systemTrustManager = null;
        // Keeps the first X509TrustManager found; if there is none, the variable stays null.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) manager;
                break;
            }
        }
        final X509TrustManager defaultTrustManager = systemTrustManager;

        TrustManager tm = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try
                {
                    // checkValidity rejects a leaf certificate outside its notBefore/notAfter
                    // dates, and the platform manager then checks the chain. Any exception,
                    // including one from an empty chain or a null manager, becomes a
                    // CertificateException with one fixed message and no cause attached.
                    chain[0].checkValidity();
                    defaultTrustManager.checkServerTrusted(chain, authType);

                } catch (Exception e)
                { throw new CertificateException("Certificate not valid or trusted."); }

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        // No key managers and the default SecureRandom are used; only the wrapping trust manager
        // is installed.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException, UnknownHostException {
        // Both overrides go through sslContext so the trust manager above applies to every socket.
        // A layered socket is checked against the host name here, as the parent does.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                port, autoClose);
        // The verifier throws an IOException if the host name does not match the certificate, and
        // the socket is then not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context, so a later connect still goes
        // through the wrapping trust manager.
        return sslContext.getSocketFactory().createSocket();
    }

}
