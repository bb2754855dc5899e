/*
 * Checks SystemTrustSocketFactory sockets against a one-shot TLS echo server that uses the
 * localhost.jks key pair. The handshake succeeds only while the javax.net.ssl.trustStore property
 * names that file, and the property is cleared after each test. A further test calls the factory's
 * compare method.
 */
package com.elverel.certificates;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.*;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;

class SystemTrustSocketFactoryTest {

  @AfterEach
  void clearTrustStore() {
    // Clearing the property keeps a trust set by one test from leaking into the next.
    System.clearProperty("javax.net.ssl.trustStore");
  }

  /** Sends 41 through a socket of the factory to a TLS server on 127.0.0.1 that answers one more. */
  private static int echo() throws Exception {
    try (ServerSocket server = SSLUtilsTest.serverContext().getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The server thread accepts one connection; its read completes the handshake and then echoes
      // the byte plus one.
      new Thread(() -> {
        try (Socket accepted = server.accept()) {
          accepted.getOutputStream().write(accepted.getInputStream().read() + 1);
        } catch (IOException e) {
          // the client refused the handshake
        }
      }).start();
      // The name "localhost" must resolve to the loopback address the server listens on.
      try (Socket socket = SystemTrustSocketFactory.getDefault().createSocket("localhost", server.getLocalPort())) {
        socket.getOutputStream().write(41);
        return socket.getInputStream().read();
      }
    }
  }

  @Test
  void trustsTheDefaultTrustedStore() throws Exception {
    System.setProperty("javax.net.ssl.trustStore", SSLUtilsTest.LOCALHOST.toString());
    // The client sends 41 and the server answers 41 + 1.
    assertEquals(42, echo());
  }

  @Test
  void refusesACertificateInNoTrustedStore() {
    // With no property set, the default trusted store is expected to lack this certificate.
    assertThrows(SSLHandshakeException.class, SystemTrustSocketFactoryTest::echo);
  }

  @Test
  void comparesFactoryNamesLexically() {
    // The instance getDefault returns is cast here to call compare, which orders the names as
    // strings.
    SystemTrustSocketFactory comparator = (SystemTrustSocketFactory) SystemTrustSocketFactory.getDefault();
    assertTrue(comparator.compare("a.Factory", "b.Factory") < 0);
    assertEquals(0, comparator.compare("a.Factory", "a.Factory"));
  }
}
