/*
 * Builds Apache HttpClient instances whose HTTPS connections check server certificates against a
 * caller-supplied key store or trust manager. The path overload reads a JKS file, and the
 * key-store overload turns it into trust managers from the platform's default factory algorithm.
 * Every public builder ends in the private array overload, which sets up a TLSv1.2 context and a
 * socket factory limited to the listed protocols and cipher suites. No key managers are supplied,
 * so the clients present no certificate of their own.
 */
package com.elverel.certificates;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLUtils {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(SSLUtils.class);
    public static final String SSL_PROTOCOL = "TLSv1.2";
    public static final String[] SUPPORTED_PROTOCOLS = {"TLSv1.2"};
    public static final String[] SUPPORTED_CIPHER_SUITES = {
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
    public static final String KEYSTORE_TYPE_JKS = "JKS";
    public static final String KEYSTORE_TYPE_PKCS = "PKCS12";
    public static final int PASSWORD_LENGTH_IN_BITS = 128;
    public static final boolean SSL_ENABLED = true;

    /**
     * Passes an interceptor that ignores every response, so callers who have only a key store need
     * not supply one.
     */
    public static HttpClient constructHttpsClient(KeyStore keyStore) throws Exception {
        return constructHttpsClient(getTrustManagers(keyStore), (response, context) -> {
        });  // no-op response interceptor
    }

    public static HttpClient constructHttpsClient(TrustManager trustManager, HttpResponseInterceptor responseInterceptor) throws Exception {
        return constructHttpsClient(new TrustManager[] {trustManager}, responseInterceptor);
    }

    private static HttpClient constructHttpsClient(TrustManager[] trustManagerArray, HttpResponseInterceptor responseInterceptor) throws Exception {
        final HttpClientBuilder httpBuilder = HttpClientBuilder.create();

        SSLContext sslcontext = SSLContext.getInstance(SSL_PROTOCOL);
        // Null key managers mean no client certificate is offered, and the null random source lets
        // the platform pick its default.
        sslcontext.init(null, trustManagerArray, null);
        httpBuilder.addInterceptorFirst(responseInterceptor);
        httpBuilder.setSSLContext(sslcontext);
        // Limits handshakes to TLSv1.2 and the three listed suites, and checks the server hostname
        // with the library's default verifier. A server that supports none of these suites fails
        // the handshake.
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslcontext, SUPPORTED_PROTOCOLS, SUPPORTED_CIPHER_SUITES, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        httpBuilder.setSSLSocketFactory(sslSocketFactory);
        return httpBuilder.build();
    }

    private static TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        return tmf.getTrustManagers();
    }

    /**
     * Always parses the stream as JKS, whatever format the bytes are in.
     */
    public static KeyStore loadKeystore(InputStream keyStoreStream, char[] storePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
        keyStore.load(keyStoreStream, storePassword);
        return keyStore;
    }

    public static HttpClient constructHttpsClient(Path keyStorePath, String passwordString) throws Exception {
        KeyStore keyStore;
        // Try-with-resources closes the stream once loading finishes, before the client is built.
        try (InputStream keyStoreStream = Files.newInputStream(keyStorePath)) {
            keyStore = SSLUtils.loadKeystore(
                    keyStoreStream,
                    passwordString.toCharArray()
            );
        }
        return SSLUtils.constructHttpsClient(keyStore);
    }

    public static String getScheme() {
        return "https";
    }
}
