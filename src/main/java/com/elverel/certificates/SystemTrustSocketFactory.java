/*
 * Hands out sockets whose TLS trust comes from the trust managers CompositeX509TrustManager builds
 * over CertManager's default trusted key store. The constructor sets up the SSL context once, and
 * each createSocket overload delegates to the resulting SSL socket factory.
 */
package com.elverel.certificates;

import com.tableau.certificates.CertManager;
import com.tableau.certificates.CompositeX509TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Comparator;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SystemTrustSocketFactory extends SocketFactory implements Comparator<String> {

  /**
   * Assigned only in the constructor, so it is non-null on any instance that finished
   * construction.
   */
  private SocketFactory m_sslFactory;

  /**
   * Each call builds a new factory, and with it a new SSL context, instead of sharing one.
   */
  public static SocketFactory getDefault() {
    return new SystemTrustSocketFactory();
  }

  public SystemTrustSocketFactory() {
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      TrustManager[] trustManagers = CompositeX509TrustManager.getTrustManagers(CertManager.getDefaultTrustedKeyStore());
      sslContext.init(null, trustManagers, null);
      m_sslFactory = sslContext.getSocketFactory();
    } catch (Exception e) {
      // Wraps any setup failure in an unchecked exception, so no half-initialised factory is
      // returned.
      throw new IllegalStateException("Failed to initialize SSL Context", e);
    }
  }
  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return m_sslFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return m_sslFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    return m_sslFactory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return m_sslFactory.createSocket(address, port, localAddress, localPort);
  }

  @Override
  public int compare(String o1, String o2) {
    return o1.compareTo(o2);
  }
}
