package com.lanrolor.utils;

import com.lanrolor.logging.FLog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashes for offline login. A hash is stored as "iterations:hex", so it carries the
 * iteration count needed to check a password against it later.
 */
public class PBKDF2 {

    private static final String TAG = PBKDF2.class.getSimpleName();
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    public static String generateSalt() {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return toHex(salt);
    }

    public static String hash(String password, String salt) {
        return hash(password, salt, ITERATIONS);
    }

    /**
     * @return the hash, or null when it cannot be computed (for example 0 iterations)
     */
    public static String hash(String password, String salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), iterations, HASH_BITS);
            byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
            return iterations + ":" + toHex(hash);
        } catch (Exception e) {
            FLog.e(TAG, e);
            return null;
        }
    }

    /**
     * @return the iteration count stored in the hash, 0 when the hash has none
     */
    public static int getIterations(String hash) {
        try {
            return Integer.parseInt(hash.substring(0, hash.indexOf(':')));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
