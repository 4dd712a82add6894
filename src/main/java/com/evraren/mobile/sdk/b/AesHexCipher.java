/*
 * Converts between text and hex using AES in CBC mode with PKCS5 padding, a fixed built-in key and
 * a fixed IV. encryptAndHash encrypts UTF-8 text and returns the ciphertext as upper-case hex, or
 * an empty string if a crypto exception occurs. decryptHex parses hex back into bytes, decrypts
 * them and decodes the result as UTF-8, throwing IllegalArgumentException if decryption fails.
 */
package com.evraren.mobile.sdk.b;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesHexCipher {

    /**
     * Sixteen bytes long, which selects AES-128.
     */
    private static final byte[] KEY = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '_'};

    public static String encryptAndHash(final String plainText) {
        // An empty result means the crypto step failed: even empty input pads to one 16-byte
        // block, which gives 32 hex characters.
        String result = "";
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]); // zero IV
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            result = getSha256Hash(encrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            // ignore
        }
        return result;
    }

    public static String decryptHex(final String hexString) {
        // Two characters make one byte, and an odd trailing character is ignored. "ff" parses to
        // 255, and the cast keeps the low byte, -1. A non-hex pair throws NumberFormatException
        // before any decryption starts.
        int len = hexString.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            final String byteString = hexString.substring(2 * i, 2 * i + 2);
            data[i] = (byte) (int) Integer.valueOf(byteString, 16);
        }

        String result = "";
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(KEY, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]); // zero IV
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            // A wrong key or corrupted data usually fails the padding check. Input that is not a
            // multiple of 16 bytes fails on block size. Both end up as IllegalArgumentException.
            byte[] decrypted = cipher.doFinal(data); // do the actual decryption
            result = new String(decrypted, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            throw new IllegalArgumentException("Cannot decrypt the hex string", ex);
        }
        return result;
    }

    // Encodes the bytes as an upper-case hex string
    private static String getSha256Hash(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        String hexDigits = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(2 * bytes.length);
        for (byte b : bytes) {
            // The high nibble comes first, and masking with 0x0f removes the sign extension of
            // negative bytes, so (byte)0xA5 gives 'A' then '5'.
            sb.append(hexDigits.charAt((b >> 4) & 0x0f)).append(hexDigits.charAt(b & 0x0f));
        }
        return sb.toString();
    }

}
