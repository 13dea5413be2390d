import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import util.Screen;
import util.Script;

/**
 * util.Screen on test_map.map (src/test/resources): sheet test_a.png (tile 1 red, tile 2 green),
 * 16x16 tiles, 3 rows x 4 columns; layer 0 row 0 all tile 1 and (row 2, col 3) tile 1; no layer 1;
 * layer 2 has tile 2 at (row 0, col 1); no red rects; blue (0,32,64,16,0) and (16,16,16,16,1);
 * green (48,0,16,16,7); no yellow; label ("5","6","hello"); script "7" = one line " say "," hi ".
 */
public class ScreenTest {
    private final int oldW = Screen.screenWidth, oldH = Screen.screenHeight;

    @After
    public void restoreScreenSize() {
        Screen.screenWidth = oldW;
        Screen.screenHeight = oldH;
    }

    private static Screen load(int screenW, int screenH) {
        Headless.ensure();
        Screen.screenWidth = screenW;
        Screen.screenHeight = screenH;
        return new Screen("test_map.map");
    }

    @Test
    public void readsLayersRectsLabelsAndScriptsAndDrawsTheView() {
        Screen s = load(32, 16);
        // 4 columns x 16 = 64 and 3 rows x 16 = 48.
        assertEquals(64, s.pixelWidth);
        assertEquals(48, s.pixelHeight);
        assertEquals(1, s.layer0[2][3]);
        assertEquals(0, s.layer0[1][0]);
        assertNull(s.layer1);
        assertEquals(2, s.layer2[0][1]);
        assertNull(s.getRedRects());
        assertEquals(2, s.getBlueRects().length);
        assertArrayEquals(new short[] {16, 16, 16, 16, 1}, s.getBlueRects()[1]);
        assertArrayEquals(new short[] {48, 0, 16, 16, 7}, s.getGreenRects()[0]);
        assertArrayEquals(new String[] {"5", "6", "hello"}, s.takeLabels()[0]);
        // Labels are handed out once, so a second take gives null.
        assertNull(s.takeLabels());
        Script.start("7");
        assertEquals("say", Script.step());
        assertEquals("hi", Script.getArg(0));

        Image img = Image.createImage(32, 16);
        // With view x at 8, the 32-pixel image shows map x 8..39.
        s.setViewPosition(8, 0);
        s.drawLayers(img.getGraphics());
        // map x 8..15 is column 0 (red), 16..31 column 1 (green over red), 32..39 column 2 (red)
        assertEquals(0xff0000, Headless.pixel(img, 0, 0));
        assertEquals(0xff0000, Headless.pixel(img, 7, 15));
        assertEquals(0x00ff00, Headless.pixel(img, 8, 0));
        assertEquals(0x00ff00, Headless.pixel(img, 23, 15));
        assertEquals(0xff0000, Headless.pixel(img, 24, 0));
    }

    @Test
    public void drawsTheLaterLayersOfAMapWithoutLayer0() {
        Headless.ensure();
        Screen.screenWidth = 32;
        Screen.screenHeight = 16;
        Screen s = new Screen("test_nolayer0.map");    // 1 row x 2 columns, layer 1 only: tile 1 at column 1
        Image img = Image.createImage(32, 16);
        s.drawLayers(img.getGraphics());
        // Column 0 has no tile on any layer, so the new image keeps its white.
        assertEquals(0xffffff, Headless.pixel(img, 0, 0));
        assertEquals(0xff0000, Headless.pixel(img, 16, 0));
    }

    @Test
    public void viewIsClampedToTheMap() {
        Screen s = load(32, 16);
        s.setViewPosition(-5, -5);
        assertEquals(0, s.viewX);
        assertEquals(0, s.viewY);
        s.setViewPosition(1000, 1000);
        // The view stops at map size minus screen size: 64 - 32 = 32 and 48 - 16 = 32.
        assertEquals(32, s.viewX);
        assertEquals(32, s.viewY);
        s.scrollView(-40, -8);
        assertEquals(0, s.viewX);
        // Scrolling is added to the current view and then clamped: 32 - 40 gives 0 and 32 - 8
        // gives 24.
        assertEquals(24, s.viewY);
        s.scrollView(100, 100);
        assertEquals(32, s.viewX);
        assertEquals(32, s.viewY);
        // A map narrower than the screen is aligned to its right edge.
        Screen.screenWidth = 100;
        s.setViewPosition(0, 0);
        // 64 - 100 = -36, so the limit is not raised to 0 when the map is narrower than the
        // screen.
        assertEquals(-36, s.viewX);
    }
}
