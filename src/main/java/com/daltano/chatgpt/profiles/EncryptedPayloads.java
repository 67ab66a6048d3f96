/*
 * Seals and opens text payloads with AES-GCM, fetching the key from Keys on each call. seal
 * encodes the text as UTF-8, enforces a size cap, encrypts it and prefixes the magic and IV. open
 * checks the length and magic, decrypts, and strictly decodes UTF-8. Both methods bind the domain
 * plus the profile as associated data, so a payload opens only with the key, domain and profile
 * used to seal it.
 */
package com.daltano.chatgpt.profiles;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedPayloads {
    interface Keys {
        SecretKey get() throws Exception;
    }

    // Payload layout: 4-byte magic, 12-byte IV, then ciphertext with 16-byte GCM tag.
    private static final byte[] MAGIC = new byte[]{'H', 'P', '0', '1'};

    private final Keys keys;

    private final String domain;

    private final int maxPlain;

    EncryptedPayloads(Keys keys) {
        this(keys, "handoff-v1/");
    }

    EncryptedPayloads(Keys keys, String domain) {
        // Accepts domains such as "handoff-v1/": lowercase letters and hyphens, then "-v", digits
        // and a trailing slash.
        if (!domain.matches("[a-z-]+-v[0-9]+/")) {
            throw new IllegalArgumentException("Invalid encryption domain");
        }
        this.keys = keys;
        this.domain = domain;
        // Only "page-recovery-v1/" gets a 1 MiB cap; every other domain gets 512 KiB.
        this.maxPlain = domain.equals("page-recovery-v1/") ? 1024 * 1024 : 512 * 1024;
    }

    byte[] seal(String profile, String plaintext) throws Exception {
        WorkspaceState.profile(profile);
        byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
        if (plain.length > maxPlain) {
            throw new GeneralSecurityException("任务内容过大");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.get());
        // The provider picks the IV at init, and it must be 12 bytes because open reads it from
        // fixed offsets 4 to 16.
        byte[] iv = cipher.getIV();
        if (iv.length != 12) {
            throw new GeneralSecurityException("加密参数不可用");
        }
        // Bind the ciphertext to both the domain and the profile.
        cipher.updateAAD((domain + profile).getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(plain);
        return ByteBuffer.allocate(MAGIC.length + iv.length + encrypted.length)
                .put(MAGIC)
                .put(iv)
                .put(encrypted)
                .array();
    }

    String open(String profile, byte[] bytes) throws Exception {
        WorkspaceState.profile(profile);
        // The fixed overhead is 32 bytes (4 magic, 12 IV, 16 tag), so an empty plaintext gives
        // exactly 32 bytes.
        if (bytes.length < MAGIC.length + 12 + 16 || bytes.length > maxPlain + 32
                || bytes[0] != MAGIC[0] || bytes[1] != MAGIC[1] || bytes[2] != MAGIC[2] || bytes[3] != MAGIC[3]) {
            throw new GeneralSecurityException("加密任务格式无效");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 4, 16)));
        cipher.updateAAD((domain + profile).getBytes(StandardCharsets.UTF_8));
        // Fails the tag check if the key, domain, profile or any byte differs.
        byte[] plain = cipher.doFinal(bytes, 16, bytes.length - 16);
        // REPORT makes malformed UTF-8 throw instead of being replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain))
                .toString();
    }
}
