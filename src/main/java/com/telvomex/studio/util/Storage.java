/*
 * Keeps app data in one private SharedPreferences file behind static methods: a device token, a
 * client UUID, a notification counter, JSON lists of compressing, caching and uploading videos,
 * and the OAuth AuthState. init() must run first; it opens the file, creates UserDataStorage and
 * removes the older username and password keys. readString, writeString, getState and setState
 * throw IllegalStateException before init(). The AuthState is AES-encrypted with a key held in a
 * key store file in the app's files directory, and a lock serializes its reads and writes.
 */
package com.telvomex.studio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telvomex.studio.model.CachingVideo;
import com.telvomex.studio.model.CompressingVideo;
import com.telvomex.studio.model.UploadingVideo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.openid.appauth.AuthState;

import org.json.JSONException;

public class Storage {

    /**
     * Used to encode the plaintext before encryption.
     */
    private static final String CHARSET = "UTF-8";
    private static final String KEY_ALGORITHM = "AES";
    private static final int KEY_LENGTH = 256;
    private static final String ENC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Joins the Base64 IV and ciphertext. Because ']' is outside the Base64 alphabet, splitting on
     * it yields exactly those two parts.
     */
    private static final String ENC_VALUE_SEPARATOR = "]";
    private static final String KEYSTORE_FILE = "db.keystore";
    private static final String LOG_TAG = Storage.class.getName();
    private static final String SECRET_KEY_ALIAS = "key";
    private static final String USERNAME_PREF_ENC = "username_enc";
    private static final String PASSWORD_PREF_ENC = "password_enc";
    private static final String USERNAME_PREF_PLAIN = "username";
    private static final String PASSWORD_PREF_PLAIN = "password";
    private static final String STORE_FILENAME = "com.telvomex.studio.STORAGE";

    /**
     * Null until init() runs; checkState() uses it as the initialized flag.
     */
    private static SharedPreferences sharedPref;
    private static UserDataStorage userData;

    private Storage() {
        // prevent initialization from outside
    }

    public static void init(Context ctx) {
        // Only the first call has an effect; later calls, even with another Context, keep the
        // first preferences and key store path.
        if (sharedPref == null) {
            sharedPref = ctx.getSharedPreferences(STORE_FILENAME, Context.MODE_PRIVATE);
            // The key store file lives in the app's internal files directory.
            userData = new UserDataStorage(ctx.getFilesDir() + File.separator + KEYSTORE_FILE);

            // old unencrypted
            removeLegacySetting(sharedPref, USERNAME_PREF_PLAIN);
            removeLegacySetting(sharedPref, PASSWORD_PREF_PLAIN);

            // old encrypted
            removeLegacySetting(sharedPref, USERNAME_PREF_ENC);
            removeLegacySetting(sharedPref, PASSWORD_PREF_ENC);
        }
    }

    private static void checkState() {
        if (sharedPref == null) {
            throw new IllegalStateException("Storage not initialized");
        }
    }

    private static void writeString(String preference, String value) {
        checkState();

        writeStringValue(preference, value);
    }

    public static String readString(String preference) {
        checkState();

        return readStringValue(preference);
    }

    private static void writeStringValue(String preference, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(preference, value);
        // apply() writes asynchronously and reports no failure, unlike the commit() used for the
        // auth state.
        editor.apply();
    }

    private static String readStringValue(String preference) {
        return sharedPref.getString(preference, null);
    }

    private static void removeLegacySetting(SharedPreferences preferences, String key) {
        // Skips opening an editor when the key is already absent, which is the usual case after
        // the first cleanup.
        if (!preferences.contains(key)) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static AuthState getState() {
        checkState();

        // Returns a new, unauthorized AuthState when nothing is stored or the stored value can't
        // be parsed.
        return userData.readState(sharedPref);
    }

    public static void setState(AuthState state) {
        checkState();

        // Null removes the stored state. The write is committed synchronously and throws
        // IllegalStateException if it fails.
        userData.writeState(state, sharedPref);
    }

    public static String readDeviceToken() {
        return readString("deviceToken");
    }

    public static void writeDeviceToken(String value) {
        writeString("deviceToken", value);
    }


    public static void saveCompressing(List<CompressingVideo> videos) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(videos);
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as IllegalArgumentException, so the stored list is
            // left unchanged.
            throw new IllegalArgumentException("Cannot serialize compressingVideos", e);
        }
        writeString("compressingVideos", jsonInString);
    }

    public static List<CompressingVideo> getCompressing() {
        ObjectMapper mapper = new ObjectMapper();
        // A missing key reads as an empty JSON list, so an empty list is returned before anything
        // has been saved.
        String jsonInString = sharedPref.getString("compressingVideos", "[]");

        List<CompressingVideo> result = null;
        try {
            result = (mapper.readValue(jsonInString, new TypeReference<List<CompressingVideo>>() {
            }));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize compressingVideos", e);
        }

        // Copied into a CopyOnWriteArrayList, so callers can iterate over it while other threads
        // change it.
        return new CopyOnWriteArrayList<>(result);
    }

    public static void deleteCompressedVideoIfExists(Context ctx, String path) {
        File file = new File(path);
        if (file.exists()) {
            String parent = file.getParent();
            // Deletes only files whose direct parent is the compressed directory. For example,
            // <external files>/compressed/a.mp4 is deleted, while <external files>/cached/a.mp4 or
            // a file in a nested subfolder is left alone.
            String expectedParent = ctx.getExternalFilesDir(null) + "/compressed";

            if (expectedParent.equals(parent)) {
                file.delete();
            }
        }
    }

    public static void deleteAllCompressedVideos(Context ctx) {
        File compressedDirectory = new File(ctx.getExternalFilesDir(null), "compressed");
        if (!compressedDirectory.exists()) {
            return;
        }
        // Deletes entries one level deep; each delete result is ignored.
        for (File file : compressedDirectory.listFiles()) {
            file.delete();
        }
    }


    public static void saveCaching(List<CachingVideo> videos) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(videos);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize cachingVideos", e);
        }
        writeString("cachingVideos", jsonInString);
    }

    public static List<CachingVideo> getCaching() {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = sharedPref.getString("cachingVideos", "[]");

        List<CachingVideo> result = null;
        try {
            result = (mapper.readValue(jsonInString, new TypeReference<List<CachingVideo>>() {
            }));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize cachingVideos", e);
        }

        return new CopyOnWriteArrayList<>(result);
    }

    public static void deleteCachedVideoIfExists(Context ctx, String path) {
        File file = new File(path);
        if (file.exists()) {
            String parent = file.getParent();
            // Same direct-parent check as for compressed files, against the cached directory.
            String expectedParent = ctx.getExternalFilesDir(null) + "/cached";

            if (expectedParent.equals(parent)) {
                file.delete();
            }
        }
    }

    public static void deleteAllCachedVideos(Context ctx) {
        File cachedDirectory = new File(ctx.getExternalFilesDir(null), "cached");
        if (!cachedDirectory.exists()) {
            return;
        }
        // Same one-level deletion as deleteAllCompressedVideos, for the cached directory.
        for (File file : cachedDirectory.listFiles()) {
            file.delete();
        }
    }


    public static void saveUploads(List<UploadingVideo> videos) {
        ObjectMapper mapper = new ObjectMapper();
        String jsonInString = null;
        try {
            jsonInString = mapper.writeValueAsString(videos);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize uploadingVideos", e);
        }
        writeString("uploadingVideos", jsonInString);
    }

    public static List<UploadingVideo> getUploads() {
        ObjectMapper mapper = new ObjectMapper();
        // Same JSON list scheme as the compressing and caching lists, under the uploadingVideos
        // key.
        String jsonInString = sharedPref.getString("uploadingVideos", "[]");

        List<UploadingVideo> result = null;
        try {
            result = (mapper.readValue(jsonInString, new TypeReference<List<UploadingVideo>>() {
            }));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot deserialize uploadingVideos", e);
        }

        return new CopyOnWriteArrayList<>(result);
    }

    public static String getClientUuid() {
        // Created lazily: the first call generates and stores a random UUID, and later calls
        // return it until removeClientUuid() runs.
        String uuid = readString("client_uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            writeString("client_uuid", uuid);
        }
        return uuid;
    }

    public static void removeClientUuid() {
        // Storing null removes the key in SharedPreferences, so the next getClientUuid() generates
        // a new UUID.
        writeString("client_uuid", null);
    }

    public static int getNotificationCounter() {
        String counter = readString("notification_counter");
        // A missing value counts as zero. The counter is stored as a decimal string, so saving 3
        // writes "3" and reads back as 3.
        return Integer.parseInt(counter == null ? "0" : counter);
    }

    public static void saveNotificationCounter(int count) {
        writeString("notification_counter", "" + count);
    }

    /**
     * Keeps the encryption key in memory after first use and guards every AuthState read and write
     * with one lock.
     */
    private static class UserDataStorage {
        private static final String STATE_PREF = "state";
        private String keyStoreFilePath;
        /**
         * Loaded or created on the first getSecretKey() call and reused afterwards. It stays null
         * if that fails, so the next call tries again.
         */
        private SecretKey storedKey = null;
        private final ReentrantLock mPrefsLock;


        UserDataStorage(String keyStoreFilePath) {
            this.keyStoreFilePath = keyStoreFilePath;

            mPrefsLock = new ReentrantLock();
        }

        private AuthState readState(SharedPreferences sharedPref) {
            mPrefsLock.lock();
            try {
                String currentState = sharedPref.getString(STATE_PREF, null);
                if (currentState == null) {
                    // No stored state yields a new, unauthorized AuthState rather than null.
                    return new AuthState();
                }
                try {
                    // decryptString returns its input unchanged when it can't decrypt. Such
                    // ciphertext then usually fails to parse as JSON and ends in the catch below
                    // as a discarded state.
                    return AuthState.jsonDeserialize(decryptString(currentState));
                } catch (JSONException ex) {
                    DbLog.w("Storage", "Failed to deserialize stored auth state - discarding");
                    return new AuthState();
                }
            } finally {
                mPrefsLock.unlock();
            }
        }

        private void writeState(AuthState state, SharedPreferences sharedPref) {
            mPrefsLock.lock();
            try {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (state == null) {
                    editor.remove(STATE_PREF);
                } else {
                    // If encryption fails, encryptString returns null, and putString with null
                    // removes the key, so the stored state is dropped.
                    editor.putString(STATE_PREF, encryptString(state.jsonSerializeString()));
                }
                // commit() writes synchronously and returns false on failure, which is turned into
                // an exception here.
                if (!editor.commit()) {
                    throw new IllegalStateException("Failed to write state to shared prefs");
                }
            } finally {
                mPrefsLock.unlock();
            }
        }


        private SecretKey getSecretKey() {
            // Loads the key from the key store file, or creates the file with a new key on first
            // use. Any failure is logged and leaves storedKey null.
            if (storedKey == null) {
                try {
                    File keyStoreFile = new File(keyStoreFilePath);
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                    // Empty password protection for the key entry.
                    KeyStore.PasswordProtection emptyProtection =
                            new KeyStore.PasswordProtection("".toCharArray());

                    // An existing file is loaded; otherwise an empty in-memory store is created
                    // and written out below once the key is added.
                    if (keyStoreFile.exists()) {
                        FileInputStream fis = new FileInputStream(keyStoreFile);
                        keyStore.load(fis, null);
                        fis.close();
                    } else {
                        //create new empty store
                        keyStore.load(null);
                    }

                    // A missing alias, for example on first run, generates a key and rewrites the
                    // whole key store file with it.
                    if (!keyStore.containsAlias(SECRET_KEY_ALIAS)) {
                        // Open the key store file for writing.
                        FileOutputStream fos = new FileOutputStream(keyStoreFile);

                        // Generate the key.
                        storedKey = generateRandomKey();

                        // Put it into the key store.
                        KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(storedKey);
                        keyStore.setEntry(SECRET_KEY_ALIAS, secret, emptyProtection);

                        // Commit to disk.
                        keyStore.store(fos, null);
                        fos.close();

                    } else {
                        // Reuses the key saved earlier, so values encrypted in previous runs can
                        // still be decrypted.
                        KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry) keyStore.getEntry(
                                SECRET_KEY_ALIAS, emptyProtection);
                        storedKey = secret.getSecretKey();
                    }
                } catch (Exception ex) {
                    DbLog.e(LOG_TAG,"Failed to get secret key from key store: " + ex.toString());
                }
            }

            return storedKey;
        }


        /**
         * Produces a 256-bit AES key from a fresh SecureRandom, or null if AES is unavailable.
         */
        private static SecretKey generateRandomKey() {
            SecretKey sKey;
            SecureRandom rand = new SecureRandom();

            try {
                KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
                generator.init(KEY_LENGTH, rand);
                sKey = generator.generateKey();
            } catch (NoSuchAlgorithmException ex) {
                DbLog.e(LOG_TAG,"Failed to create random key: " + ex.toString());
                sKey = null;
            }
            return sKey;
        }


        /**
         * The output is Base64(IV) + ']' + Base64(ciphertext) with a new random IV on each call,
         * so encrypting the same value twice gives different strings. Returns null for a null
         * value, a missing key or any cipher error.
         */
        private String encryptString(String value) {
            SecretKey key = getSecretKey();
            String encData = null;
            boolean encrypted = false;

            if (value != null && key != null) {
                try {
                    // Create the cipher to use the key.
                    Cipher cipher = Cipher.getInstance(ENC_TRANSFORMATION);
                    SecureRandom rand = new SecureRandom();

                    // Create a randomized IV vector to strengthen the encryption.
                    byte[] iv = new byte[cipher.getBlockSize()];
                    rand.nextBytes(iv);

                    // Encrypt with the given key and vector.
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                    byte[] encBytes = cipher.doFinal(value.getBytes(CHARSET));

                    // Convert the encrypted data and iv to Base64 encoding, and
                    // return them in a single String.
                    encData = Base64.encodeToString(iv, Base64.DEFAULT)
                            + ENC_VALUE_SEPARATOR + Base64.encodeToString(encBytes, Base64.DEFAULT);
                    encrypted = true;

                } catch (Exception ex) {
                    DbLog.e(LOG_TAG,"Error when encrypting string: " + ex.toString());
                }
            }
            if (encrypted) {
                return encData;
            } else {
                return null;
            }
        }

        private String decryptString(String value) {

            if (value != null) {
                // Exactly two parts are expected; anything else, such as text without ']', is
                // returned as given.
                String[] values = value.split(ENC_VALUE_SEPARATOR);
                SecretKey key = getSecretKey();

                if (key != null && values.length == 2) {
                    // Get the IV and encrypted data in separate byte arrays.
                    IvParameterSpec iv = new IvParameterSpec(Base64.decode(values[0], Base64.DEFAULT));
                    byte[] encBytes = Base64.decode(values[1], Base64.DEFAULT);

                    try {
                        // Create the cipher with the given key and vector.
                        Cipher cipher = Cipher.getInstance(ENC_TRANSFORMATION);
                        cipher.init(Cipher.DECRYPT_MODE, key, iv);
                        byte[] decBytes = cipher.doFinal(encBytes);
                        value = new String(decBytes);

                    } catch (Exception ex) {
                        DbLog.e(LOG_TAG,"Error when decrypting string: " + ex.toString());
                    }
                }
            }
            // Returns the decrypted text on success, and otherwise the unchanged input, including
            // when the key is unavailable or the cipher throws.
            return value;
        }
    }
}
