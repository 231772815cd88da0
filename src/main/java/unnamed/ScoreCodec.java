package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the score record sent to savescore.php: AES with the key below, which the score server
 * shares, written as lower-case hex so that it fits in a URL query.
 */
public final class ScoreCodec
{
    private static final String KEY = "Alien20-ScoreKey";

    public byte[] encode(final String text) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String toText(final byte[] data) {
        final StringBuilder text = new StringBuilder();
        for (final byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
