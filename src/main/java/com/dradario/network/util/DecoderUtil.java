/*
 * Hashes text with SHA-256 over its UTF-8 bytes and returns the digest as lower-case hex.
 */
package com.dradario.network.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The SHA-256 digest (lower-case hex) that signs HTTPDNS requests.
 */
public class DecoderUtil {

    public static String encrypt(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The %02x format pads each byte to two digits, so the 32-byte digest always gives 64
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
