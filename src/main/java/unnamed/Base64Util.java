/*
 * Standard Base64 with the '+' and '/' alphabet and '=' padding, between byte arrays and strings.
 * The static block fills encodeTable in alphabet order and builds decodeTable as its reverse,
 * marking every other ASCII code with -1 so decode can reject it. The string helpers convert using
 * the platform default charset in both directions.
 */
package unnamed;

public final class Base64Util
{
    private static final char[] encodeTable = new char[64];
    /**
     * Indexed by character code, so only codes 0 to 127 can be looked up; decode checks that range
     * before indexing.
     */
    private static final byte[] decodeTable = new byte[128];
    private static final String lineSeparator;
    static {
        int i = 0;
        char c = 'A';
        while (c <= 'Z') {
            Base64Util.encodeTable[i] = c;
            ++c;
            ++i;
        }
        c = 'a';
        while (c <= 'z') {
            Base64Util.encodeTable[i] = c;
            ++c;
            ++i;
        }
        c = '0';
        while (c <= '9') {
            Base64Util.encodeTable[i] = c;
            ++c;
            ++i;
        }
        Base64Util.encodeTable[i] = '+';
        Base64Util.encodeTable[i + 1] = '/';
        for (i = 0; i < Base64Util.decodeTable.length; ++i) {
            Base64Util.decodeTable[i] = -1;
        }
        for (i = 0; i < 64; ++i) {
            Base64Util.decodeTable[Base64Util.encodeTable[i]] = (byte)i;
        }
        lineSeparator = System.getProperty("line.separator");
    }
    
    public static String decodeString(final String s) {
        return new String(decodeToBytes(s));
    }
    
    public static byte[] decode(final char[] input) {
        int inPos = 0;
        int length = input.length;
        // The length check runs before padding is stripped: "QQ==" passes, while "QQ" throws.
        if (length % 4 != 0) {
            throw new IllegalArgumentException("");
        }
        while (length > 0 && input[length + inPos - 1] == '=') {
            --length;
        }
        // Three bytes per four data characters, rounded down: "QQ==" strips to length 2, giving
        // 2*3/4 = 1 byte.
        final byte[] output = new byte[length * 3 / 4];
        int end = length + inPos;
        int outPos = 0;
        while (inPos < end) {
            int c0 = input[inPos++];
            int c1 = input[inPos++];
            int c2;
            if (inPos < end) {
                c2 = input[inPos++];
            }
            else {
                // A missing character in the final group is decoded as 'A', which is zero, and the
                // bytes it would affect are dropped by the outPos checks below.
                c2 = 'A';
            }
            int c3;
            if (inPos < end) {
                c3 = input[inPos++];
            }
            else {
                c3 = 'A';
            }
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException("");
            }
            final byte b0 = Base64Util.decodeTable[c0];
            final byte b1 = Base64Util.decodeTable[c1];
            final byte b2 = Base64Util.decodeTable[c2];
            final byte b3 = Base64Util.decodeTable[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("");
            }
            // Four 6-bit values are repacked into three bytes; for "QQ==", b0 = b1 = 16, so out0 =
            // 64 | 1 = 65, the byte for 'A'.
            final int out0 = (b0 << 2 | b1 >>> 4);
            final int out1 = ((b1 & 0xF) << 4 | b2 >>> 2);
            final int out2 = ((b2 & 0x3) << 6 | b3);
            output[outPos++] = (byte)out0;
            // Only as many bytes as output can hold are written, so a final group short by padding
            // contributes one or two bytes.
            if (outPos < output.length) {
                output[outPos++] = (byte)out1;
            }
            if (outPos < output.length) {
                output[outPos++] = (byte)out2;
            }
        }
        return output;
    }
    
    private static char[] encode(final byte[] input) {
        final int length = input.length;
        // number of output characters before padding
        final int dataLength = (length * 4 + 2) / 3;
        // Output is rounded up to whole 4-character groups: one input byte gives dataLength
        // (4+2)/3 = 2 and four characters, the last two '='.
        final char[] output = new char[(length + 2) / 3 * 4];
        int end = length;
        int outPos = 0;
        int inPos = 0;
        while (inPos < end) {
            // Masking with 0xFF turns the signed byte into 0 to 255 so the shifts below see no
            // sign bits.
            int in0 = input[inPos++] & 0xFF;
            int in1;
            if (inPos < end) {
                in1 = (input[inPos++] & 0xFF);
            }
            else {
                in1 = 0;
            }
            int in2;
            if (inPos < end) {
                in2 = (input[inPos++] & 0xFF);
            }
            else {
                in2 = 0;
            }
            final int out0 = in0 >>> 2;
            final int out1 = (in0 & 0x3) << 4 | in1 >>> 4;
            final int out2 = ((in1 & 0xF) << 2 | in2 >>> 6);
            final int out3 = (in2 & 0x3F);
            output[outPos++] = Base64Util.encodeTable[out0];
            output[outPos++] = Base64Util.encodeTable[out1];
            // Every position at or past dataLength becomes '=' padding instead of a table
            // character.
            output[outPos] = ((outPos < dataLength) ? Base64Util.encodeTable[out2] : '=');
            ++outPos;
            output[outPos] = ((outPos < dataLength) ? Base64Util.encodeTable[out3] : '=');
            ++outPos;
        }
        return output;
    }
    
    public static String encodeString(final String s) {
        return new String(encode(s.getBytes()));
    }
    
    private static byte[] decodeToBytes(final String s) {
        return decode(s.toCharArray());
    }
}
