// Stand-in for a class that SystemTrustSocketFactory imports and no registry serves.
package com.tableau.certificates;

import java.io.File;
import java.security.KeyStore;

public class CertManager {

  /**
   * The store that javax.net.ssl.trustStore names, else the JDK's cacerts; read anew each call.
   */
  public static KeyStore getDefaultTrustedKeyStore() throws Exception {
    String path = System.getProperty("javax.net.ssl.trustStore",
        System.getProperty("java.home") + "/lib/security/cacerts");
    String password = System.getProperty("javax.net.ssl.trustStorePassword");
    return KeyStore.getInstance(new File(path), password == null ? null : password.toCharArray());
  }
}
