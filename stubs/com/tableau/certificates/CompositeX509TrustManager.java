// Stand-in for a class that SystemTrustSocketFactory imports and no registry serves.
package com.tableau.certificates;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeX509TrustManager implements X509TrustManager {

  private interface Check {
    void check(X509TrustManager trustManager) throws CertificateException;
  }

  private final List<X509TrustManager> m_trustManagers = new ArrayList<>();

  /** One composite over the JVM's built-in trust managers (a null store) and keyStore's. */
  public static TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
    CompositeX509TrustManager composite = new CompositeX509TrustManager();
    for (KeyStore store : new KeyStore[] {null, keyStore}) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(store);
      for (TrustManager trustManager : tmf.getTrustManagers()) {
        composite.m_trustManagers.add((X509TrustManager) trustManager);
      }
    }
    return new TrustManager[] {composite};
  }

  /** Trusted when any manager trusts the chain; else the last refusal is thrown. */
  private void checkAny(Check check) throws CertificateException {
    CertificateException last = null;
    for (X509TrustManager trustManager : m_trustManagers) {
      try {
        check.check(trustManager);
        return;
      } catch (CertificateException e) {
        last = e;
      }
    }
    throw last;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkAny(trustManager -> trustManager.checkClientTrusted(chain, authType));
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkAny(trustManager -> trustManager.checkServerTrusted(chain, authType));
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return m_trustManagers.stream().flatMap(trustManager -> Arrays.stream(trustManager.getAcceptedIssuers()))
        .toArray(X509Certificate[]::new);
  }
}
