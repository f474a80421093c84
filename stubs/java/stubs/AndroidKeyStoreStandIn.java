// Stand-in for the Android keystore (a device service missing under Robolectric): JCA provider "AndroidKeyStore".
package stubs;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final String NAME = "AndroidKeyStore";

    // The device's state belongs to the current Robolectric application: each test is a fresh device
    private static Object device;
    private static final Map<String, StoredKey> keys = new HashMap<>();
    private static long confirmedAt = -1;

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android keystore");
        // Only an AES KeyGenerator and one AES cipher are registered here, whereas Android's
        // keystore provider also serves key pair generators for RSA and EC keys, HMAC key
        // generators and other AES transformations such as AES/GCM/NoPadding.
        service("KeyStore", NAME, KeyStoreImpl::new, null);
        service("KeyGenerator", "AES", KeyGeneratorImpl::new, null);
        // Only its own keys: other providers refuse them (no encoding), and it refuses theirs
        service("Cipher", "AES/CBC/PKCS7Padding", CipherImpl::new, Map.of("SupportedKeyClasses", StoredKey.class.getName()));
    }

    private void service(String type, String algorithm, Supplier<Object> spi, Map<String, String> attributes) {
        putService(new Service(this, type, algorithm, spi.get().getClass().getName(), null, attributes) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    /** Installs the provider once; again only when an earlier Robolectric sandbox installed its own copy. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn) return;
        Security.removeProvider(NAME);
        // First, so that providers which try any SecretKey (BouncyCastle) do not hide this one's exceptions
        Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
    }

    /** What the user confirming the lock-screen credential does: keys needing authentication work for their validity. */
    public static synchronized void confirmDeviceCredential() {
        onDevice();
        confirmedAt = SystemClock.elapsedRealtime();
    }

    private static synchronized Map<String, StoredKey> onDevice() {
        Object current = RuntimeEnvironment.getApplication();
        if (current != device) {
            device = current;
            keys.clear();
            confirmedAt = -1;
        }
        return keys;
    }

    private static synchronized void checkAuthenticated(StoredKey key) throws UserNotAuthenticatedException {
        onDevice();
        long since = SystemClock.elapsedRealtime() - confirmedAt;
        // A validity of -1 seconds makes the limit -1000 ms, so such a key always throws here,
        // whereas Android lets a key that needs authentication for every use work once the user
        // authenticates that one operation through a biometric prompt.
        if (key.authRequired && (confirmedAt < 0 || since > key.validitySeconds * 1000L)) {
            throw new UserNotAuthenticatedException("User not authenticated");
        }
    }

    /** A keystore key: its material never leaves the store, so getEncoded() and getFormat() are null. */
    static final class StoredKey implements SecretKey {
        final SecretKeySpec material;
        final boolean authRequired;
        final int validitySeconds;
        final Date created = new Date();

        StoredKey(SecretKeySpec material, boolean authRequired, int validitySeconds) {
            this.material = material;
            this.authRequired = authRequired;
            this.validitySeconds = validitySeconds;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return onDevice().get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) {
            StoredKey key = onDevice().get(alias);
            return key == null ? null : key.created;
        }
        /**
         * Importing a key always throws in this stub, while Android's keystore accepts a secret
         * key given through KeyStore.setEntry with a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("No certificates");
        }
        @Override public void engineDeleteEntry(String alias) { onDevice().remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new HashMap<>(onDevice()).keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return onDevice().containsKey(alias); }
        @Override public int engineSize() { return onDevice().size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore is not stored in a stream");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
    }

    public static final class KeyGeneratorImpl extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("Needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialised");
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(material);
            // Only the key size, alias and authentication settings of the spec are kept; its
            // purposes, block modes and paddings are ignored, so any use of the key is allowed,
            // where Android refuses uses that the spec did not authorise.
            StoredKey key = new StoredKey(new SecretKeySpec(material, "AES"),
                    spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds());
            onDevice().put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class CipherImpl extends CipherSpi {
        private final Cipher delegate;

        public CipherImpl() {
            try {
                delegate = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static SecretKeySpec material(Key key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
            checkAuthenticated((StoredKey) key);
            return ((StoredKey) key).material;
        }

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return delegate.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return delegate.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return delegate.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return delegate.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            delegate.init(opmode, material(key), random);
        }
        /**
         * A caller-given IV is passed on for encryption too, whereas Android refuses one when the
         * key requires randomized encryption, which is its default.
         */
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            delegate.init(opmode, material(key), params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            delegate.init(opmode, material(key), params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return delegate.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return delegate.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
