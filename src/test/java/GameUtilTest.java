import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import util.GameUtil;

/** util.GameUtil: map-object arguments, dialog wrapping, hit tests and distances. */
public class GameUtilTest {

    @Test
    public void splitKeepsEmptyPiecesAndTrims() {
        // Empty pieces between separators are kept and spaces around each piece are trimmed; empty
        // or null input gives null rather than an empty array.
        assertArrayEquals(new String[] {"a", "", "b"}, GameUtil.split("a,,b", ','));
        assertArrayEquals(new String[] {"left", "12", ""}, GameUtil.split(" left , 12 ,", ','));
        assertArrayEquals(new String[] {"door"}, GameUtil.split("door", '_'));
        assertNull(GameUtil.split("", ','));
        assertNull(GameUtil.split(null, ','));
    }

    @Test
    public void wrapTextBreaksAtWidthMarkersAndBeforePunctuation() {
        Headless.ensure();
        Font f = Font.getDefaultFont();
        String line = "abcdefgh";
        // The width is exactly that of eight letters, so a line holds "abcdefgh" and nothing more.
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            width += f.charWidth(line.charAt(i));
        }
        Vector out = new Vector();
        out.addElement("old");
        // A full line, then one that would end just before a comma: its last letter moves down
        // with the comma. Back-to-back markers add no blank line; a trailing blank line is dropped.
        GameUtil.wrapText(out, "abcdefghij\\abcdefgh，x\n\nyz\\   ", f, width);
        // "old" is gone from the result, so wrapText clears the vector before it adds lines.
        assertEquals("[abcdefgh, ij, abcdefg, h，x, yz]", out.toString());
    }

    @Test
    public void rectsOverlapCountsTouchingOnEverySide() {
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3)); // inside
        // Edges that only meet count as an overlap, so the right edge x + w is inclusive: 0 + 10
        // meets 10.
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10)); // touching on the right
        assertTrue(GameUtil.rectsOverlap(10, 0, 10, 10, 0, 0, 10, 10)); // touching on the left
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10)); // bottom on the other's top
        assertTrue(GameUtil.rectsOverlap(0, 10, 10, 10, 0, 0, 10, 10)); // top on the other's bottom
        // A gap of one pixel (10 to 11) is enough to miss.
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 11, 0, 10, 10));
        assertFalse(GameUtil.rectsOverlap(11, 0, 10, 10, 0, 0, 10, 10));
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 0, 11, 10, 10));
    }

    @Test
    public void overlapCenterIsTheMiddleOfTheOverlap() {
        // The spans are 0..10 and 6..26; they overlap on 6..10, whose middle is 8.
        assertEquals(8, GameUtil.overlapCenter(0, 10, 6, 20));     // 6..10
        // The spans 12..22 and 0..15 overlap on 12..15, and (12 + 15) / 2 rounds down to 13.
        assertEquals(13, GameUtil.overlapCenter(12, 10, 0, 15));   // 12..15, the short span past the end
        assertEquals(13, GameUtil.overlapMidpoint(0, 15, 12, 10));
    }

    @Test
    public void lineHitsRectRejectsSidesAndLinesPassingTheCorner() {
        // rectangle x 10..20, y 10..20
        assertFalse(GameUtil.lineHitsRect(0, 0, 9, 30, 10, 10, 10, 10)); // left of it
        assertFalse(GameUtil.lineHitsRect(21, 0, 30, 30, 10, 10, 10, 10)); // right of it
        assertFalse(GameUtil.lineHitsRect(0, 0, 30, 9, 10, 10, 10, 10)); // above it
        assertFalse(GameUtil.lineHitsRect(0, 21, 30, 30, 10, 10, 10, 10)); // below it
        assertTrue(GameUtil.lineHitsRect(15, 0, 15, 30, 10, 10, 10, 10)); // vertical through it
        assertTrue(GameUtil.lineHitsRect(0, 20, 30, 20, 10, 10, 10, 10)); // along its bottom
        assertTrue(GameUtil.lineHitsRect(0, 0, 30, 30, 10, 10, 10, 10)); // diagonal through it
        assertTrue(GameUtil.lineHitsRect(30, 0, 0, 30, 10, 10, 10, 10)); // given right to left
        // Bounding boxes overlap but the line passes above-left, or below-right, of the rectangle.
        assertFalse(GameUtil.lineHitsRect(0, 12, 12, 0, 10, 10, 10, 10));
        // The line x + y = 48 reaches the corner (20, 20) only where x + y is 40, so it passes
        // below-right.
        assertFalse(GameUtil.lineHitsRect(30, 18, 18, 30, 10, 10, 10, 10));
    }

    @Test
    public void isqrtRoundsToNearest() {
        // Negative input gives 0.
        assertEquals(0, GameUtil.isqrt(-5));
        for (int i = 0; i <= 100000; i++) {
            // This rounds to the nearest value, not down: isqrt(3) is 2, not 1.
            assertEquals("isqrt(" + i + ")", Math.round(Math.sqrt(i)), GameUtil.isqrt(i));
        }
        assertEquals(46340, GameUtil.isqrt(46340 * 46340));
        // 46341 squared is 2147488281, which does not fit in an int, yet it is the nearest root of
        // Integer.MAX_VALUE.
        assertEquals(46341, GameUtil.isqrt(Integer.MAX_VALUE));
    }
}
