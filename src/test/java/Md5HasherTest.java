/*
 * Checks Md5Hasher.hash against the seven RFC 1321 test strings, then against the JDK's MD5 for
 * every string length from 0 to 130.
 */
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

import util.Md5Hasher;

/** util.Md5Hasher: MD5 as lowercase hex. */
public class Md5HasherTest {

    @Test
    public void matchesRfc1321AndEveryPaddingLength() throws Exception {
        Md5Hasher md5 = new Md5Hasher();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hash(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", md5.hash("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.hash("abc"));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5.hash("message digest"));
        assertEquals("c3fcd3d76192e4007dfb496cca67e13b", md5.hash("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("d174ab98d277d9f5a5611c2c9f419d9f",
                md5.hash("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", md5.hash(
                "12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
        // Lengths around the 55/56 and 64 byte block edges, against the JDK's MD5.
        StringBuffer s = new StringBuffer();
        // The string is hashed before each append, so n is also its length. The range 0..130
        // crosses the padding edges at 55/56, 64, 119/120 and 128.
        for (int n = 0; n <= 130; n++) {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.toString().getBytes("ISO-8859-1"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                // OR-ing in 0x100 forces three hex digits, and dropping the first leaves two
                // lowercase digits per byte, keeping a leading zero.
                hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            assertEquals("length " + n, hex.toString(), md5.hash(s.toString()));
            // The characters run from '0' to 'z', all ASCII, so ISO-8859-1 gives one byte each for
            // the JDK side.
            s.append((char) ('0' + n % 75));
        }
    }
}
