/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters. hash gets padded 16-word
 * blocks from toWordBlocks and runs each block through 64 steps in four rounds of 16, using
 * md5Step and addUnsigned. It then adds the block result into the four running words and formats
 * them with hexString. Characters below 256 are packed one byte each.
 */
package util;

/*
 * MD5 digest of a string's characters, returned as a lowercase hex string.
 */
public final class Md5Hasher {
    String hexChars = "0123456789abcdef";

    /**
     * Writes the four bytes of value lowest byte first, each as high nibble then low nibble, which
     * is MD5's little-endian output order; for example 0x01020304 becomes "04030201".
     */
    private String hexString(int value) {
        String s = "";
        for (int i = 0; i <= 3; i++) {
            s = (new StringBuffer()).append(s).append(hexChars.charAt((value >> i * 8 + 4) & 0xf)).append(hexChars.charAt((value >> i * 8) & 0xf)).toString();
        }

        return s;
    }

    /**
     * The word count is a whole number of 16-word (64-byte) blocks with room for the text, one
     * 0x80 marker byte and an 8-byte bit length. For 55 characters, (63 >> 6) + 1 = 1 block, since
     * 55 + 1 + 8 = 64 fits. For 56 characters, (64 >> 6) + 1 = 2 blocks.
     */
    private int[] toWordBlocks(String s) {
        int length = ((s.length() + 8 >> 6) + 1) * 16;
        int words[] = new int[length];
        for (int n = 0; n < length; n++) {
            words[n] = 0;
        }

        int idx;
        for (idx = 0; idx < s.length(); idx++) {
            // Character idx goes into word idx / 4 at byte lane idx % 4, so bytes are packed
            // little-endian; "abc" gives word 0 = 0x636261.
            words[idx >> 2] |= s.charAt(idx) << (idx % 4) * 8;
        }

        // idx now equals the string length, so the 0x80 marker lands in the byte just after the
        // last character.
        words[idx >> 2] |= 128 << (idx % 4) * 8;
        // The message length in bits fills the low half of the 64-bit length field; the last word,
        // its high half, stays 0.
        words[length - 2] = s.length() * 8;
        return words;
    }

    // Adds modulo 2^32 by summing the low 31 bits and combining the sign bits separately.
    private int addUnsigned(int x, int y) {
        return ((x & 0x7fffffff) + (y & 0x7fffffff)) ^ (x & 0x80000000) ^ (y & 0x80000000);
    }

    /**
     * The unsigned shift fills vacated high bits with zeros; every shift used by hash is between 4
     * and 23, so y stays inside 1..31.
     */
    private int rotateLeft(int value, int y) {
        return value << y | value >>> 32 - y;
    }

    /**
     * One MD5 step: b + rotateLeft(a + f + x + t, s), every sum taken modulo 2^32; the four round
     * helpers differ only in the mixing value f they pass.
     */
    private int md5Step(int f, int a, int b, int x, int s, int t) {
        return addUnsigned(rotateLeft(addUnsigned(addUnsigned(a, f), addUnsigned(x, t)), s), b);
    }

    /**
     * For each bit, takes c where b is 1 and d where b is 0.
     */
    private int md5RoundF(int a, int b, int c, int d, int x, int s, int t) {
        return md5Step(b & c | ~b & d, a, b, x, s, t);
    }

    /**
     * For each bit, takes b where d is 1 and c where d is 0.
     */
    private int md5RoundG(int a, int b, int c, int d, int x, int s, int t) {
        return md5Step(b & d | c & ~d, a, b, x, s, t);
    }

    /**
     * Bitwise parity of the three words.
     */
    private int md5RoundH(int a, int b, int c, int d, int x, int s, int t) {
        return md5Step(b ^ c ^ d, a, b, x, s, t);
    }

    private int md5RoundI(int a, int b, int c, int d, int x, int s, int t) {
        return md5Step(c ^ (b | ~d), a, b, x, s, t);
    }

    /**
     * The four starting words are the fixed MD5 initial values.
     */
    public final String hash(String string) {
        int words[] = toWordBlocks(string);
        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;
        // words.length is a multiple of 16, so each pass handles exactly one 64-byte block.
        for (int i = 0; i < words.length; i += 16) {
            // The state before this block is kept so it can be added back after the 64 steps.
            int savedA = a;
            int savedB = b;
            int savedC = c;
            int savedD = d;
            // Each step overwrites one register in the rotating order a, d, c, b and feeds on
            // values just written, so the steps must run in exactly this sequence.
            a = md5RoundF(a, b, c, d, words[i + 0], 7, 0xd76aa478);
            d = md5RoundF(d, a, b, c, words[i + 1], 12, 0xe8c7b756);
            c = md5RoundF(c, d, a, b, words[i + 2], 17, 0x242070db);
            b = md5RoundF(b, c, d, a, words[i + 3], 22, 0xc1bdceee);
            a = md5RoundF(a, b, c, d, words[i + 4], 7, 0xf57c0faf);
            d = md5RoundF(d, a, b, c, words[i + 5], 12, 0x4787c62a);
            c = md5RoundF(c, d, a, b, words[i + 6], 17, 0xa8304613);
            b = md5RoundF(b, c, d, a, words[i + 7], 22, 0xfd469501);
            a = md5RoundF(a, b, c, d, words[i + 8], 7, 0x698098d8);
            d = md5RoundF(d, a, b, c, words[i + 9], 12, 0x8b44f7af);
            c = md5RoundF(c, d, a, b, words[i + 10], 17, 0xffff5bb1);
            b = md5RoundF(b, c, d, a, words[i + 11], 22, 0x895cd7be);
            a = md5RoundF(a, b, c, d, words[i + 12], 7, 0x6b901122);
            d = md5RoundF(d, a, b, c, words[i + 13], 12, 0xfd987193);
            c = md5RoundF(c, d, a, b, words[i + 14], 17, 0xa679438e);
            b = md5RoundF(b, c, d, a, words[i + 15], 22, 0x49b40821);
            // Second round: word index advances by 5 modulo 16, starting at 1.
            a = md5RoundG(a, b, c, d, words[i + 1], 5, 0xf61e2562);
            d = md5RoundG(d, a, b, c, words[i + 6], 9, 0xc040b340);
            c = md5RoundG(c, d, a, b, words[i + 11], 14, 0x265e5a51);
            b = md5RoundG(b, c, d, a, words[i + 0], 20, 0xe9b6c7aa);
            a = md5RoundG(a, b, c, d, words[i + 5], 5, 0xd62f105d);
            d = md5RoundG(d, a, b, c, words[i + 10], 9, 0x2441453);
            c = md5RoundG(c, d, a, b, words[i + 15], 14, 0xd8a1e681);
            b = md5RoundG(b, c, d, a, words[i + 4], 20, 0xe7d3fbc8);
            a = md5RoundG(a, b, c, d, words[i + 9], 5, 0x21e1cde6);
            d = md5RoundG(d, a, b, c, words[i + 14], 9, 0xc33707d6);
            c = md5RoundG(c, d, a, b, words[i + 3], 14, 0xf4d50d87);
            b = md5RoundG(b, c, d, a, words[i + 8], 20, 0x455a14ed);
            a = md5RoundG(a, b, c, d, words[i + 13], 5, 0xa9e3e905);
            d = md5RoundG(d, a, b, c, words[i + 2], 9, 0xfcefa3f8);
            c = md5RoundG(c, d, a, b, words[i + 7], 14, 0x676f02d9);
            b = md5RoundG(b, c, d, a, words[i + 12], 20, 0x8d2a4c8a);
            // Third round: word index advances by 3 modulo 16, starting at 5.
            a = md5RoundH(a, b, c, d, words[i + 5], 4, 0xfffa3942);
            d = md5RoundH(d, a, b, c, words[i + 8], 11, 0x8771f681);
            c = md5RoundH(c, d, a, b, words[i + 11], 16, 0x6d9d6122);
            b = md5RoundH(b, c, d, a, words[i + 14], 23, 0xfde5380c);
            a = md5RoundH(a, b, c, d, words[i + 1], 4, 0xa4beea44);
            d = md5RoundH(d, a, b, c, words[i + 4], 11, 0x4bdecfa9);
            c = md5RoundH(c, d, a, b, words[i + 7], 16, 0xf6bb4b60);
            b = md5RoundH(b, c, d, a, words[i + 10], 23, 0xbebfbc70);
            a = md5RoundH(a, b, c, d, words[i + 13], 4, 0x289b7ec6);
            d = md5RoundH(d, a, b, c, words[i + 0], 11, 0xeaa127fa);
            c = md5RoundH(c, d, a, b, words[i + 3], 16, 0xd4ef3085);
            b = md5RoundH(b, c, d, a, words[i + 6], 23, 0x4881d05);
            a = md5RoundH(a, b, c, d, words[i + 9], 4, 0xd9d4d039);
            d = md5RoundH(d, a, b, c, words[i + 12], 11, 0xe6db99e5);
            c = md5RoundH(c, d, a, b, words[i + 15], 16, 0x1fa27cf8);
            b = md5RoundH(b, c, d, a, words[i + 2], 23, 0xc4ac5665);
            // Fourth round: word index advances by 7 modulo 16, starting at 0.
            a = md5RoundI(a, b, c, d, words[i + 0], 6, 0xf4292244);
            d = md5RoundI(d, a, b, c, words[i + 7], 10, 0x432aff97);
            c = md5RoundI(c, d, a, b, words[i + 14], 15, 0xab9423a7);
            b = md5RoundI(b, c, d, a, words[i + 5], 21, 0xfc93a039);
            a = md5RoundI(a, b, c, d, words[i + 12], 6, 0x655b59c3);
            d = md5RoundI(d, a, b, c, words[i + 3], 10, 0x8f0ccc92);
            c = md5RoundI(c, d, a, b, words[i + 10], 15, 0xffeff47d);
            b = md5RoundI(b, c, d, a, words[i + 1], 21, 0x85845dd1);
            a = md5RoundI(a, b, c, d, words[i + 8], 6, 0x6fa87e4f);
            d = md5RoundI(d, a, b, c, words[i + 15], 10, 0xfe2ce6e0);
            c = md5RoundI(c, d, a, b, words[i + 6], 15, 0xa3014314);
            b = md5RoundI(b, c, d, a, words[i + 13], 21, 0x4e0811a1);
            a = md5RoundI(a, b, c, d, words[i + 4], 6, 0xf7537e82);
            d = md5RoundI(d, a, b, c, words[i + 11], 10, 0xbd3af235);
            c = md5RoundI(c, d, a, b, words[i + 2], 15, 0x2ad7d2bb);
            b = md5RoundI(b, c, d, a, words[i + 9], 21, 0xeb86d391);
            a = addUnsigned(a, savedA);
            b = addUnsigned(b, savedB);
            c = addUnsigned(c, savedC);
            d = addUnsigned(d, savedD);
        }

        // Concatenates a, b, c and d in that order, eight hex characters each.
        return (new StringBuffer()).append(hexString(a)).append(hexString(b)).append(hexString(c)).append(hexString(d)).toString();
    }
}
