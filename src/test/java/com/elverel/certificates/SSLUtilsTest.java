/*
 * Tests SSLUtils' HTTPS client builders against a local HttpsServer that answers "hello" using the
 * key pair in localhost.jks. Each test starts a server on a free port through serve, builds a
 * client from a key store, a store file, or a trust manager, and then checks either the status and
 * body or the exception the handshake throws. After every test, stop shuts down whichever server
 * the field holds. Stores are read through SSLUtils.loadKeystore with the password "changeit", so
 * most tests also depend on that method.
 */
package com.elverel.certificates;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.*;

class SSLUtilsTest {
    static final Path LOCALHOST = Path.of("src/test/resources/localhost.jks");
    private HttpsServer server;

    static KeyStore load(String file) throws Exception {
        // resolveSibling looks up the name in the folder of localhost.jks, a path relative to the
        // working directory.
        try (InputStream in = Files.newInputStream(LOCALHOST.resolveSibling(file))) {
            return SSLUtils.loadKeystore(in, "changeit".toCharArray());
        }
    }

    static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(load("localhost.jks"), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The null trust managers and null random let the provider choose its defaults, so only
        // the key managers shape this server.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Serves "hello" at the URL it returns; params limit the protocols and suites. */
    private String serve(String host, SSLParameters params) throws Exception {
        // Port 0 picks a free port, and backlog 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()) {
            public void configure(HttpsParameters p) {
                // A default SSLParameters has null suites and protocols, which leaves the engine's
                // own defaults in place.
                p.setSSLParameters(params);
            }
        });
        server.createContext("/", exchange -> {
            // The length 5 must equal the byte count of "hello", or the body would be cut short or
            // left waiting.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        return "https://" + host + ":" + server.getAddress().getPort() + "/";
    }

    private String serve() throws Exception {
        return serve("localhost", new SSLParameters());
    }

    @AfterEach
    void stop() {
        // The field stays null when a test never calls serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private static String get(HttpClient client, String url) throws IOException {
        HttpResponse response = client.execute(new HttpGet(url));
        // Returns, for example, "200 hello".
        return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    }

    @Test
    void keyStoreClientTrustsOnlyItsStore() throws Exception {
        String url = serve();
        assertEquals("200 hello", get(SSLUtils.constructHttpsClient(load("localhost.jks")), url));
        // This expects other.jks not to hold the server's certificate, so trust fails during the
        // handshake.
        assertThrows(SSLHandshakeException.class, () -> get(SSLUtils.constructHttpsClient(load("other.jks")), url));
        // With the empty store from loadKeystore(null, null), the test asserts only the broader
        // SSLException.
        assertThrows(SSLException.class, () -> get(SSLUtils.constructHttpsClient(SSLUtils.loadKeystore(null, null)), url));
    }

    @Test
    void keyStoreFileClientNeedsItsPassword() throws Exception {
        String url = serve();
        // A wrong password fails while the store file is read, before any request is sent.
        assertThrows(IOException.class, () -> SSLUtils.constructHttpsClient(LOCALHOST, "wrong"));
        assertEquals("200 hello", get(SSLUtils.constructHttpsClient(LOCALHOST, "changeit"), url));
    }

    @Test
    void callersTrustManagerAndInterceptorServeEachRequest() throws Exception {
        String url = serve();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(load("localhost.jks"));
        AtomicInteger responses = new AtomicInteger();
        HttpClient client = SSLUtils.constructHttpsClient(tmf.getTrustManagers()[0], (response, context) -> responses.incrementAndGet());
        get(client, url);
        assertEquals("200 hello", get(client, url));
        assertEquals(2, responses.get());
    }

    @Test
    void loadKeystoreReadsEntries() throws Exception {
        assertTrue(load("localhost.jks").isKeyEntry("localhost"));
        // A null stream gives an empty store rather than an error.
        assertEquals(0, SSLUtils.loadKeystore(null, null).size());
    }

    @Test
    void clientsKeepTheTlsPolicy() throws Exception {
        HttpClient client = SSLUtils.constructHttpsClient(load("localhost.jks"));
        // This server allows only TLSv1.3, so the expected failure shows the client does not offer
        // it.
        String url = serve("localhost", new SSLParameters(null, new String[] {"TLSv1.3"}));
        assertThrows(SSLHandshakeException.class, () -> get(client, url));
        // The next serve call overwrites the field, and the AfterEach method would stop only the
        // last server, so this one is stopped first.
        stop();
        String[] cbc = {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"};
        // This server allows only a CBC suite on TLSv1.2, which the client is expected to refuse.
        String cbcUrl = serve("localhost", new SSLParameters(cbc, new String[] {"TLSv1.2"}));
        assertThrows(SSLHandshakeException.class, () -> get(client, cbcUrl));
        stop();
        String byAddress = serve("127.0.0.1", new SSLParameters());
        // The certificate is trusted, so this failure comes from hostname checking, because the
        // URL names an address instead of localhost.
        assertThrows(SSLPeerUnverifiedException.class, () -> get(client, byAddress));
    }
}
