/*
 * Encrypts and decrypts strings with a 256-bit AES key kept in the Android Keystore under one
 * fixed alias, and checks that the user has recently confirmed their device credentials before the
 * key can be used. Encryption and the authentication check create the key on first use, but
 * decryption never does. The try-wrappers log every failure and return empty strings instead of
 * throwing. userAuthenticated tests the key with a throwaway encryption; when the authentication
 * window has lapsed, it launches the confirm-credentials screen, whose result comes back to the
 * activity under one of the two request codes. Each ciphertext must be stored with the Base64 IV
 * returned beside it, because decryption needs both.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyExpiredException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyNotYetValidException;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class EncryptUtil
    {
    private static final String TAG = "MHealth";

    /**
     * 24*60*60 = 86400 seconds, one day: after the user confirms their device credentials, the key
     * can be used without asking again for this long.
     */
    private static final int AUTHENTICATION_DURATION_SECONDS = 24*60*60;
    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private static final String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
    private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * Resolves to AES/CBC/PKCS7Padding, which must match the block mode and padding the key is
     * restricted to in createKey.
     */
    private static final String TRANSFORMATION = KEY_ALGORITHM +
            "/" + BLOCK_MODE + "/" + ENCRYPTION_PADDING;
    /**
     * Plaintext becomes bytes in this charset before encryption and is rebuilt with it after
     * decryption, so both directions must use the same one.
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Alias of the single keystore entry that every method here reads, creates or deletes;
     * changing it leaves the existing key, and everything encrypted with it, unreachable.
     */
    private static final String keyName = "MHealthKey";

    /**
     * Set to true just before the confirm-credentials screen is launched; while it is true,
     * userAuthenticated launches no further screen. This class only ever sets it to true.
     */
    static boolean currentlyConfirmingDeviceCredentials = false;

    /**
     * The confirm-credentials screen's request codes, which come back in the activity's
     * onActivityResult.
     */
    static final int RC_AUTH_TO_SAVE = 2;
    static final int RC_AUTH_TO_USE = 3;

    /**
     * Creates the key and logs any failure instead of throwing; callers find out whether it worked
     * by looking the key up again.
     */
    private static void tryToCreateKey()
        {
        try
            {
            createKey();
            Log.i(TAG, "Key created");
            }

        catch (NoSuchAlgorithmException e)
            {
            Log.e(TAG, "Algorithm not supported", e);
            }

        catch (InvalidAlgorithmParameterException e)
            {
            Log.e(TAG, "Invalid Algorithm Parameter Exception");
            }

        catch (NoSuchProviderException e)
            {
            Log.e(TAG, "No such provider: " + KEYSTORE_PROVIDER_ANDROID_KEYSTORE, e);
            }

        catch (UserNotAuthenticatedException e)
            {
            Log.i(TAG, "User not authenticated exception", e);
            }
        }

    /**
     * Returns (ciphertext, IV), both in Base64, or two empty strings on any failure, such as a key
     * that can't be created or a lapsed authentication window. Encrypting even an empty string
     * yields one padded 16-byte block, so an empty ciphertext here always means failure.
     */
    static Pair<String, String> tryToEncryptData(String text)
        {
        String encryptedText = "";
        String initVector = "";

        try
            {
            Pair<String, String> both = encryptData(text);
            encryptedText = both.first;
            initVector = both.second;
            }
        catch (KeyStoreException e)
            {
            Log.e(TAG, "KeyStore not Initialized", e);
            }
        catch (UnrecoverableEntryException e)
            {
            Log.e(TAG, "Key not recovered", e);
            }
        catch (NoSuchAlgorithmException e)
            {
            Log.e(TAG, "Algorithm not supported", e);
            }
        catch (UserNotAuthenticatedException e)
            {
            Log.e(TAG, "UserNotAuthenticatedException", e);
            }
        catch (InvalidKeyException e)
            {
            Log.e(TAG, "Invalid Key", e);
            }
        catch (IOException e)
            {
            Log.e(TAG, "IO Exception", e);
            }
        catch (CertificateException e)
            {
            Log.e(TAG, "Error occurred while loading certificates", e);
            }
        catch (NullPointerException e)
            {
            Log.e(TAG, "NullPointerException", e);
            }
        catch (Exception e)
            {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            }

        return new Pair<>(encryptedText, initVector);
        }

    /**
     * Returns the plaintext, or an empty string when the key is missing, the window has lapsed or
     * decryption throws; a real empty plaintext also comes back as an empty string.
     */
    static String tryToDecryptData(String text, String initVector)
        {
        String decryptedData = "";
        try
            {
            decryptedData = decryptData(text, initVector);
            }

        catch (KeyStoreException e)
            {
            Log.e(TAG, "KeyStore not Initialized", e);
            }
        catch (UnrecoverableEntryException e)
            {
            Log.e(TAG, "KeyPair not recovered", e);
            }
        catch (NoSuchAlgorithmException e)
            {
            Log.e(TAG, "RSA not supported", e);
            }
        catch (UserNotAuthenticatedException e)
            {
            Log.e(TAG, "UserNotAuthenticatedException", e);
            }
        catch (InvalidKeyException e)
            {
            Log.e(TAG, "Invalid Key", e);
            }
        catch (SignatureException e)
            {
            Log.e(TAG, "Invalid Signature", e);
            }
        catch (IOException e)
            {
            Log.e(TAG, "IO Exception", e);
            }
        catch (CertificateException e)
            {
            Log.e(TAG, "Error occurred while loading certificates", e);
            }
        catch (NullPointerException e)
            {
            Log.e(TAG, "NullPointerException", e);
            }
        catch (Exception e)
            {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            }

        return decryptedData;
        }


    /**
     * Generates the AES key inside the keystore for both encryption and decryption, usable only
     * within AUTHENTICATION_DURATION_SECONDS of the user last confirming their device credentials.
     */
    private static void createKey() throws NoSuchProviderException, NoSuchAlgorithmException,
        InvalidAlgorithmParameterException, UserNotAuthenticatedException
        {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

        // set the parameters for the key that we want to create
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(BLOCK_MODE)
                .setKeySize(256)
                .setEncryptionPaddings(ENCRYPTION_PADDING)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_DURATION_SECONDS)
                .build();

        keyGenerator.init(keyGenParameterSpec, new SecureRandom());
        keyGenerator.generateKey();
        }

    private static Pair<String, String> encryptData(String data) throws
            KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException,
            InvalidKeyException, IOException, CertificateException
        {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        // The Android Keystore is opened by loading it with null; there is no file or password to
        // supply.
        keyStore.load(null);
        // Keystore entries here have no password, hence null; a null result means no key exists
        // yet under the alias.
        SecretKey secretKey = (SecretKey) keyStore.getKey(keyName, null);
        if (secretKey == null)
            {
            Log.i(TAG, "No key found under key name: " + keyName);
            // The key is created lazily on first use; if creation fails, the second lookup is
            // still null and empty strings are returned.
            tryToCreateKey();
            secretKey = (SecretKey) keyStore.getKey(keyName, null);
            if (secretKey == null)
                {
                Log.w(TAG, "Still no key found under key name: " + keyName);
                return new Pair<>("", ""); //todo: what is expected as return in this case?
                }
            }

        String encData = "";
        String initializationVector = "";

        try
            {
            Cipher inCipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider makes a fresh random one for this encryption; it is
            // read back with getIV and must be stored with the ciphertext.
            inCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] iv = inCipher.getIV();
            byte[] encText = inCipher.doFinal(data.getBytes(CHARSET_NAME));


            // Base64.DEFAULT output can contain line breaks; Base64.decode in decryptData accepts
            // them, so the pair round-trips.
            encData = Base64.encodeToString(encText, Base64.DEFAULT);
            initializationVector = Base64.encodeToString(iv, Base64.DEFAULT);
            }
        catch (Exception e)
            {
            // Failures from cipher setup or encryption, including an authentication exception
            // thrown by init, end up here and leave both values empty, so the wrapper's own
            // catches never see them.
            Log.e(TAG, "encryptData exception: " + e);
            }

        return new Pair<>(encData, initializationVector);
        }


    /**
     * Encrypts a throwaway buffer to test whether the key can be used right now, and returns true
     * only if that succeeds. When the window has lapsed, it launches the confirm-credentials
     * screen unless the static flag shows one is already open, then returns false; the user's
     * answer arrives later in the activity's onActivityResult.
     */
    static boolean userAuthenticated(Activity activity, String requestCode)
        {
        byte[] someByte = {1,2,3,4,5,6};
        try
            {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(keyName, null);
            if (secretKey == null)
                {
                Log.i(TAG, "No key found under key name: " + keyName);
                tryToCreateKey();
                secretKey = (SecretKey) keyStore.getKey(keyName, null);
                if (secretKey == null)
                    {
                    Log.w(TAG, "Still no key found under key name: " + keyName);
                    return false;
                    }
                }

            Cipher inCipher = Cipher.getInstance(EncryptUtil.TRANSFORMATION);
            inCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // just to test the authentication. Since data is not yet available to encrypt will simply use dummy data
            inCipher.doFinal(someByte);

            // at this point user is already authenticated
            return true;
            }

        catch (UserNotAuthenticatedException userNotAuthenticatedException)
            {
            if (!currentlyConfirmingDeviceCredentials)
                {
                // user is currently NOT authenticated
                currentlyConfirmingDeviceCredentials = true;
                showAuthenticationScreen(activity, requestCode);
                }
            }

        catch (KeyPermanentlyInvalidatedException keyPermanentlyInvalidatedException)
            {
            Log.i(TAG, "checkUserAuthenticated KeyPermanentlyInvalidatedException: " + keyPermanentlyInvalidatedException);
            // The key can no longer be used at all, so it is deleted and the check runs again,
            // which creates a new key; anything encrypted under the old key can no longer be
            // decrypted.
            deleteKey();
            return userAuthenticated(activity, requestCode);
            }

        catch (UnrecoverableKeyException unrecoverableKeyException)
            {
            Log.e(TAG, "checkUserAuthenticated UnrecoverableKeyException: " + unrecoverableKeyException);
            // A key that can't be loaded is handled the same way: it is deleted, recreated and
            // tested again.
            deleteKey();
            return userAuthenticated(activity, requestCode);
            }
        catch (Exception e)
            {
            // Any other failure returns false without showing the confirm-credentials screen.
            Log.e(TAG, "checkUserAuthenticated Exception: " + e);
            }

        return false;
        }


    /**
     * Removes the key entry; if that throws, it tries to create a key instead, so the retry in
     * userAuthenticated still finds one.
     */
    private static void deleteKey()
        {
        try
            {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            keyStore.deleteEntry(keyName);
            }
        catch (Exception e)
            {
            Log.e(TAG, "deleteKey Exception: " + e);
            EncryptUtil.tryToCreateKey();
            }
        }

    static void showAuthenticationScreen(Activity activity, String requestCode)
        {
        // Create the Confirm Credentials screen
        final String title = activity.getString(R.string.user_auth_confirm_title);
        final String description = activity.getString(R.string.user_auth_confirm_desc);

        // Use the appropriate request code - the user might want to save or use their credentials
        int code = -1;
        // Only "SaveCreds" and "UseCreds" map to a request code, and any other value leaves -1, so
        // no screen is launched. For example, "UseCreds" gives 3, so the result reaches
        // onActivityResult with requestCode 3.
        switch(requestCode)
            {
            case "SaveCreds":
                code = RC_AUTH_TO_SAVE;
                break;
            case "UseCreds":
                code = RC_AUTH_TO_USE;
                break;
            default:
                break;
            }

        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null)
            {
            final Intent authIntent = km.createConfirmDeviceCredentialIntent(title, description);
            // createConfirmDeviceCredentialIntent returns null when the device has no secure lock
            // screen, and then nothing is launched.
            if (authIntent != null)
                {
                if (code != -1)
                    {
                    authIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivityForResult(authIntent, code);
                    }
                }
            }
        }

    /**
     * Never creates the key: with no key under the alias the data can't be decrypted, so it
     * returns an empty string.
     */
    private static String decryptData(String encryptedData, String encryptionIv) throws
            KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException,
            SignatureException, IOException, CertificateException, UserNotAuthenticatedException,
            KeyExpiredException, KeyNotYetValidException, KeyPermanentlyInvalidatedException
        {
        byte[] encr = Base64.decode(encryptedData, Base64.DEFAULT);

        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        keyStore.load(null);

        byte[] initializationVector = Base64.decode(encryptionIv, Base64.DEFAULT);
        SecretKey secretKey = (SecretKey) keyStore.getKey(keyName, null);
        if (secretKey == null)
            {
            Log.w(TAG, "No key found under key name: " + keyName);
            return "";
            }

        String decryptedString = "";

        try
            {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            // CBC decryption needs the exact IV that encryptData returned alongside this
            // ciphertext.
            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initializationVector));
            byte[] decryptedData = c.doFinal(encr);

            decryptedString = new String(decryptedData, CHARSET_NAME);
            }
        catch (Exception e)
            {
            // Cipher failures, such as a lapsed authentication window or bad padding, are logged
            // here and give an empty string.
            Log.e(TAG, "decryptData exception: " + e);
            }

        return decryptedString;
        }


    }
