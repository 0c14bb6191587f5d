/*
 * Part of the backend stand-in (stands in for the app's backend servers): the self-signed key
 * store for wss:// (and the optional https listener), made with the JDK's keytool on first start.
 * The same PKCS12 store and its password are what the app downloads as its certificate
 * (CertProvider -> SZAPITool.certData/certKey -> GET /setting?get=ssl, POST /setting/s-pwd).
 */
package com.velrito.stub.backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
    /** Names the certificate covers: the socket host /sync gives and the https hosts the app names. */
    static final String SAN = "dns:localhost,ip:127.0.0.1,dns:api.example,dns:router.api.example,"
            + "dns:upload-router.app.example";

    final byte[] store;
    final String password;
    final SSLContext context;

    Tls(Path dir) throws Exception {
        Path file = dir.resolve("stub-tls.p12");
        Path pwd = dir.resolve("stub-tls.pwd");
        if (!Files.exists(file) || !Files.exists(pwd)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(file);
            String secret = Store.newId();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "witty-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=witty-stub", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", secret, "-keypass", secret)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            Files.writeString(pwd, secret);
        }
        store = Files.readAllBytes(file);
        password = Files.readString(pwd).trim();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(store), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }
}
