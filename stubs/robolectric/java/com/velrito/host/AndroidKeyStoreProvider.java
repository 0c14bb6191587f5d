/*
 * Stand-in for the device's Android key store ("AndroidKeyStore" provider), which no JVM has: the keys that
 * KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") makes are kept under their alias in a file of the app's
 * data folder, so they outlive a restart as on a phone. Only what the app calls: KeyStore load, containsAlias,
 * getCertificate, getKey; KeyPairGenerator RSA initialised with a KeyGenParameterSpec or KeyPairGeneratorSpec.
 */
package com.velrito.host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a KeyStore and an RSA KeyPairGenerator under the provider name "AndroidKeyStore". Both
 * share one alias-to-KeyPair map, cached in a static field and written by Java serialization to a
 * file in the app's data folder. Each read goes through stored(), which hands out a copy.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /**
     * The keys of this process: a phone's key store outlives the app's objects, and the app keeps the
     * store it opened first for as long as it runs (an app of a later test in this JVM included).
     */
    private static Map<String, KeyPair> keys;

    private static File file() {
        return new File(RuntimeEnvironment.getApplication().getDataDir(), "android_keystore");
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, KeyPair> stored() {
        if (keys != null) {
            return new HashMap<>(keys);
        }
        File file = file();
        if (!file.isFile()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            keys = (Map<String, KeyPair>) in.readObject();
            return new HashMap<>(keys);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void save(Map<String, KeyPair> all) {
        keys = new HashMap<>(all);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(new HashMap<>(all));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate of a key pair: carries its public key. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Gives the public key's encoding rather than a DER X.509 certificate, which is what the
         * Android key store's self-signed certificate gives. The verify methods below accept any
         * key without checking.
         */
        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate " + key.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a key spec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported spec " + params);
            }
        }

        /**
         * Always makes a 2048-bit RSA pair with SunRsaSign and ignores the spec's key size and
         * purposes, which the Android key store honours.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                Map<String, KeyPair> keys = stored();
                keys.put(alias, pair);
                save(keys);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        private Map<String, KeyPair> keys = Collections.emptyMap();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            keys = stored();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return stored().containsKey(alias);
        }

        /**
         * Returns the JDK private key itself, so its encoded bytes are readable, unlike Android
         * key store private keys, whose getEncoded gives null.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = stored().get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = stored().get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            Map<String, KeyPair> all = stored();
            all.remove(alias);
            save(all);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(stored().keySet());
        }

        @Override
        public int engineSize() {
            return stored().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
