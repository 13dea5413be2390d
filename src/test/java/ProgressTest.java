import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress.record keeps one record per kind, map and name, in the place of the first. */
public class ProgressTest {
    @Test
    public void recordReplacesTheRecordOfTheSameKindMapAndName() {
        // switchRecords is static and shared, so it is cleared before and after the test.
        Progress.switchRecords.removeAllElements();
        try {
            Progress.record(new String[] {"0", "3", "sw", "oning"});
            Progress.record(new String[] {"1", "3", "sw", "off"});      // a gate of that name
            Progress.record(new String[] {"0", "4", "sw", "on"});       // another map
            Progress.record(new String[] {"0", "3", "sw2", "on"});      // another name
            Progress.record(new String[] {"0", "3", "sw", "on"});
            // The four distinct keys of kind, map and name stay; the fifth record replaces the
            // first.
            assertEquals(4, Progress.switchRecords.size());
            // The replacement takes the first record's place at index 0 instead of being appended.
            assertArrayEquals(new String[] {"0", "3", "sw", "on"}, (String[]) Progress.switchRecords.elementAt(0));
            assertArrayEquals(new String[] {"1", "3", "sw", "off"}, (String[]) Progress.switchRecords.elementAt(1));
        } finally {
            Progress.switchRecords.removeAllElements();
        }
    }
}
