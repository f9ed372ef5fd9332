/*
 * Produces the lowercase hex MD5 digest of a string's bytes in the platform default charset, 32
 * characters long, or an empty string if MD5 is not available.
 */
package unnamed;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static final String md5(final String toEncrypt) {

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff". Byte 10 gives
                // "a", which the loop below pads to "0a".
                String hex = Integer.toHexString(aByte & 0xFF);
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exception) {
            Log.e("ERROR MD5", exception.getMessage());
        }
        return "";
    }
}
