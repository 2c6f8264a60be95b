// Stand-in for the phone's AndroidKeyStore: a JCA provider keeping AES keys by alias, as a TEE without StrongBox does.
package cm.drivo.device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class HardwareKeyStore extends Provider {
    /** The keys the phone holds, by alias. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public HardwareKeyStore() {
        super("AndroidKeyStore", "1.0", "Drivo device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    /** Puts the provider in place, once, as the phone has it. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new HardwareKeyStore());
    }

    /** The keys kept by an earlier run: one line per key, alias, key, purposes, paddings and block modes. */
    static void load(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split(" ", -1);
            KEYS.put(f[0], key(f[0], Base64.getDecoder().decode(f[1]), Integer.parseInt(f[2]), list(f[3]), list(f[4])));
        }
    }

    static void save(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Key> e : KEYS.entrySet()) {
            KeyInfo info = e.getValue().info;
            lines.add(String.join(" ", e.getKey(), Base64.getEncoder().encodeToString(e.getValue().getEncoded()),
                    String.valueOf(info.getPurposes()), String.join(",", info.getEncryptionPaddings()),
                    String.join(",", info.getBlockModes())));
        }
        Files.write(file, lines);
    }

    private static String[] list(String s) {
        return s.isEmpty() ? new String[0] : s.split(",");
    }

    static Key key(String alias, byte[] bytes, int purposes, String[] paddings, String[] blockModes) {
        // Every key gets the same fixed values for all but alias, size, purposes, paddings and
        // block modes, including secure hardware at the trusted-environment level, whatever its
        // spec asked. The real AndroidKeyStore reports each key's own properties.
        KeyInfo info = new KeyInfo(alias, true, KeyProperties.ORIGIN_GENERATED, bytes.length * 8,
                null, null, null, purposes, paddings, new String[0], new String[0],
                blockModes, false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1);
        return new Key(bytes, info);
    }

    /**
     * The key material is readable through getEncoded and is written to a file by save; keys from
     * the real AndroidKeyStore give no encoded form.
     */
    static final class Key extends SecretKeySpec {
        final transient KeyInfo info;

        Key(byte[] bytes, KeyInfo info) {
            super(bytes, "AES");
            this.info = info;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public java.security.Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always null here; the real store gives each entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key is refused here, including through setEntry, which falls back to this
         * method; the real AndroidKeyStore accepts secret keys given with KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override
        public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter p) {
            Key key = KEYS.get(alias);
            return key == null ? null : new java.security.KeyStore.SecretKeyEntry(key);
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox on this phone");
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            // Only purposes, paddings and block modes of the spec are kept; its
            // user-authentication and validity settings are not enforced when the key is used, as
            // the real key store enforces them.
            Key key = key(spec.getKeystoreAlias(), bytes, spec.getPurposes(), spec.getEncryptionPaddings(), spec.getBlockModes());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> spec) throws InvalidKeySpecException {
            if (key instanceof Key && spec == KeyInfo.class) return ((Key) key).info;
            throw new InvalidKeySpecException("only KeyInfo of this store's keys");
        }

        @Override protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException { throw new InvalidKeySpecException("keys are generated in the store"); }
        @Override protected SecretKey engineTranslateKey(SecretKey key) { throw new UnsupportedOperationException(); }
    }
}
