/*
 * Checks the string-array store round trip: an unused store name reads as null, and a second save
 * replaces the first array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import util.RecordStoreUtil;

/** util.RecordStoreUtil: a string array kept as record 1 of a named store. */
public class RecordStoreUtilTest {

    @Test
    public void savesReadsBackAndOverwrites() {
        Headless.ensure();
        assertNull(RecordStoreUtil.loadStrings("rsutest_empty"));
        // Includes an empty string and non-ASCII text, which must read back unchanged.
        RecordStoreUtil.saveStrings("rsutest", new String[] {"12", "", "铁剑"});
        assertArrayEquals(new String[] {"12", "", "铁剑"}, RecordStoreUtil.loadStrings("rsutest"));
        RecordStoreUtil.saveStrings("rsutest", new String[] {"7"});
        assertArrayEquals(new String[] {"7"}, RecordStoreUtil.loadStrings("rsutest"));
    }
}
