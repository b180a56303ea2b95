/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as lowercase hex; the salted
 * form hashes str followed by salt.
 */
package qsbk.app.ye.util;

import java.security.MessageDigest;

/**
 * MD5 摘要，结果为32位小写十六进制
 */
public class Md5Utils {

    public static String encryptMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two hex digits, high nibble first. Masking after the shift
                // drops the sign bits, so byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are always present
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加盐: md5(str + salt)
     */
    public static String encryptMD5(String str, String salt) {
        // Example: ("a", "b") hashes "ab"; a null salt is appended as the text "null".
        return encryptMD5(str + salt);
    }
}
