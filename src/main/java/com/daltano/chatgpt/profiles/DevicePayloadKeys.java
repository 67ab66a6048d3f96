/*
 * Creates EncryptedPayloads objects backed by AES keys in the Android keystore, with a separate
 * alias per purpose built from the package name. The key is fetched through a lambda, so the
 * keystore is touched only when the cipher asks for it, and the key is generated on first use.
 */
package com.daltano.chatgpt.profiles;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class DevicePayloadKeys {
    static EncryptedPayloads cipher(Context context) {
        String alias = context.getPackageName() + ".handoff-payloads-v1";
        return new EncryptedPayloads(() -> key(alias));
    }
    static EncryptedPayloads recoveryCipher(Context context) {
        String alias = context.getPackageName() + ".page-recovery-v1";
        return new EncryptedPayloads(() -> key(alias), "page-recovery-v1/");
    }

    /**
     * Synchronized so two first uses of the same alias cannot both generate a key.
     */
    private static synchronized SecretKey key(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            Key key = keyStore.getKey(alias, null);
            if (key instanceof SecretKey) return (SecretKey) key;
            // An alias holding something other than a secret key is reported as an error rather
            // than replaced.
            throw new GeneralSecurityException("本机加密密钥不可用");
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // 256-bit AES-GCM without padding; randomized encryption means the keystore generates each
        // IV instead of taking one from the caller.
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }
}
