/*
 * Looks up the AES key under a fixed alias in AndroidKeyStore and generates it there only when the
 * caller allows; callers receive a keystore handle usable for GCM encryption and decryption.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** The vault's AES-256/GCM key, kept in AndroidKeyStore; it is created only when asked. */
public final class KeyStoreKeyProvider {
    private static final String ALIAS = "vault-v1";

    public SecretKey getOrCreateKey(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);
        Key key = keyStore.getKey(ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        // With create false, a missing key is an error rather than a fresh key that could not open
        // data sealed with an earlier one.
        if (!create) throw new Exception("SECURE_STORAGE_UNAVAILABLE");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
