/*
 * encrypt() and decrypt() share one key that is loaded on first use: the first call of either
 * method reads the Base64 key file, or creates 32 random bytes and writes them when the file is
 * absent. Each encryption uses a fresh random 12-byte IV stored in front of the ciphertext. GCM
 * adds a 128-bit tag that decrypt() checks, so a changed value or the wrong key throws instead of
 * returning garbage.
 */
package com.telsanix.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

/**
 * AES-256-GCM for the secret fields of config.json. The key is made once per install and kept in
 * config/telsanix/secret.key beside the config. Encrypted values read "enc:" + Base64(iv ‖ data);
 * decrypt passes null and plaintext (older files) through unchanged.
 */
public final class SecretsCodec {
    private static final String PREFIX = "enc:";
    /**
     * 12 bytes is the standard GCM nonce length, and decrypt reads exactly this many bytes from
     * the front.
     */
    private static final int IV_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;

    private SecretsCodec() {}

    public static String encrypt(String plain) {
        // Null, empty and already prefixed values are returned unchanged, so encrypting twice
        // still leaves only one layer.
        if (plain == null || plain.isEmpty() || plain.startsWith(PREFIX)) return plain;
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A new IV on every call means the same secret encrypts to a different string each
            // time. GCM must never reuse an IV with the same key.
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] data = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The IV comes first, then the ciphertext with its tag. For example, a 5-byte secret
            // gives 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[IV_LEN + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(data, 0, out, IV_LEN, data.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo cifrar un secreto", e);
        }
    }

    /** A value that cannot be decrypted (other install's key, damaged) comes back empty. */
    public static String decrypt(String stored) {
        // A value without the enc: prefix is treated as plaintext and returned as it is.
        if (stored == null || !stored.startsWith(PREFIX)) return stored;
        try {
            byte[] in = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from bytes 0 to 11, and the rest, tag included, is decrypted. A
            // failed tag check throws and lands in the catch below.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LEN));
            return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ModLogger.warn("[Config] Un secreto no se pudo descifrar: {}", e.getMessage());
            // Returns empty instead of the stored text, so the ciphertext is never handed on as if
            // it were the secret.
            return "";
        }
    }

    /**
     * Synchronized so that two first calls at the same moment create and write only one key. Later
     * calls return the cached spec.
     */
    private static synchronized SecretKeySpec key() throws Exception {
        if (key == null) {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("telsanix").resolve("secret.key");
            byte[] raw;
            // An existing key file is reused so that earlier values still decrypt. If the file is
            // replaced, every stored secret decrypts to empty.
            if (Files.exists(file)) {
                raw = Base64.getDecoder().decode(Files.readString(file).trim());
            } else {
                raw = new byte[32];
                RANDOM.nextBytes(raw);
                Files.createDirectories(file.getParent());
                Files.writeString(file, Base64.getEncoder().encodeToString(raw));
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
