/*
 * Wraps the platform's default X509 trust manager and installs it as the default for
 * HttpsURLConnection. All three checks delegate to one trust manager found lazily in the default
 * TrustManagerFactory built on the system key store, so certificate checks follow the platform's
 * rules. installSystemTrustManager builds a TLS context around a shared SslTrustManager and sets
 * its socket factory process-wide, so HTTPS connections made after the call use it.
 */
package com.syviria.dreambook.bus;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认证书校验的方法
 */
public class SslTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // If the platform trust manager cannot be loaded, this reports no accepted issuers
            // instead of throwing, since the method cannot throw checked exceptions.
            return acceptedIssuers;
        }
    }


    private static final X509Certificate[] acceptedIssuers = new X509Certificate[]{};

    private static TrustManager[] trustManagers;

    private static X509TrustManager platformTrustManager;

    /**
     * Looks up the manager once and caches it; a failure is not cached, so the next call tries
     * again. Initialising with a null KeyStore makes the factory use the system's default CA
     * store.
     */
    private static synchronized X509TrustManager platformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The first X509TrustManager the factory returns is used.
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return platformTrustManager;
    }

    public static void installSystemTrustManager() {
        // The trust manager array is made once and reused, but each call builds a new SSLContext.
        if (null == trustManagers) {
            trustManagers = new TrustManager[]{
                    new SslTrustManager()
            };
        }

        // Install the trust manager
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Install the trust manager
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
