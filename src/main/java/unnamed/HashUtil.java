/*
 * Hashes a string's UTF-8 bytes with the named MessageDigest algorithm and returns the digest as
 * lowercase hex, two characters per byte.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public final class HashUtil
{
    static String hashString(final String algorithm, final String input) {
        String result;
        // A null input returns null rather than a hash.
        if (input == null) {
            result = null;
        }
        else {
            String hex = "";
            try {
                final MessageDigest digest = MessageDigest.getInstance(algorithm);
                digest.reset();
                digest.update(input.getBytes("UTF-8"));
                hex = toHex(digest.digest());
                result = hex;
            }
            catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                result = hex;
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                result = hex;
            }
        }
        return result;
    }
    
    private static String toHex(final byte[] bytes) {
        final Formatter formatter = new Formatter();
        try {
            for (final byte b : bytes) {
                // Formatter prints a byte with %x as unsigned, so 0xAB gives "ab", and %02 pads
                // 0x05 to "05".
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
        finally {
            formatter.close();
        }
    }
}
