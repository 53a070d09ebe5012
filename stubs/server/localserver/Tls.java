// Part of the local replacement of the app's server (stubs/server; see LocalServer), not app code.
package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server's own certificate for the fixed https hosts of the app, made at start with the JDK's
 * keytool, and the trust store the app's JVM is pointed at (-Djavax.net.ssl.trustStore).
 */
final class Tls {

    static final String PASSWORD = "localserver";

    private Tls() {
    }

    /**
     * Makes dir/server.p12 and dir/truststore.jks for the host names, unless both are there from an
     * earlier start (a JVM that has read the trust store keeps trusting that certificate), and
     * returns the server context.
     */
    static SSLContext create(File dir, String... hosts) throws Exception {
        dir.mkdirs();
        File keyStoreFile = new File(dir, "server.p12");
        File trustFile = new File(dir, "truststore.jks");
        if (!keyStoreFile.exists() || !trustFile.exists()) {
            keyStoreFile.delete();
            makeCertificate(keyStoreFile, trustFile, hosts);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // Conscrypt, which Robolectric puts first (also when the server starts before that, in
        // @BeforeClass): the JDK's SunJSSE fails in its static set-up once Conscrypt is registered
        // (Conscrypt's EC parameters reject the binary curves SunJSSE lists).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void makeCertificate(File keyStoreFile, File trustFile, String... hosts) throws Exception {
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localserver", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        Certificate cert = keyStore.getCertificate("localserver");
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("localserver", cert);
        File tmp = new File(trustFile.getPath() + ".tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            trustStore.store(o, PASSWORD.toCharArray());
        }
        if (!tmp.renameTo(trustFile)) throw new IllegalStateException("cannot write " + trustFile);
    }
}
