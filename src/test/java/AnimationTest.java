import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import util.Animation;

/**
 * util.Animation on test_anim.anim (src/test/resources): images test_a.png (test_a.i, 32x16, red
 * left half, green right half) and test_b.png (test_b.i, 8x8 blue); sprite 0 = (0,0,16,16), sprite
 * 1 = (0,16,8,8), which lies in the second stacked image. Frames: 0 flag 0 clip (1,2,3,4) box
 * (5,6,7,8), sprite 0 at (0,0); 1 flag 1 clip (-10,-48,20,48), sprite 1 at (2,3); 2 flag 2 box
 * (9,9,9,9); 3 flag 3, neither. Sequences: "idle" [0], "run" [1,2,3].
 */
public class AnimationTest {

    private static Animation load() {
        // Every load runs Headless.ensure first.
        Headless.ensure();
        return Animation.load("test_anim.anim");
    }

    @Test
    public void readerGivesClipsBoxesAndSpritesFromStackedImages() {
        Animation a = load();
        a.setFrame(0);
        assertArrayEquals(new short[] {1, 2, 3, 4}, a.getClip());
        assertArrayEquals(new short[] {5, 6, 7, 8}, a.getBox());
        a.setFrame(1);
        // Negative values come back as signed shorts.
        assertArrayEquals(new short[] {-10, -48, 20, 48}, a.getClip());
        assertNull(a.getBox());
        a.setFrame(2);
        assertNull(a.getClip());
        assertArrayEquals(new short[] {9, 9, 9, 9}, a.getBox());
        a.setFrame(3);
        assertNull(a.getClip());
        assertNull(a.getBox());
        // Starting a sequence shows its first frame: "run" begins with frame 1.
        a.playByName("run", 0);
        assertEquals("run", a.getSequenceName());
        assertEquals(1, a.getFrame());

        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 40, 40);
        a.setFrame(0);
        a.drawAt(g, 5, 5, 10, 10); // sprite 0 at (5,5)..(20,20)
        a.setFrame(1);
        a.drawAt(g, 0, 0, 20, 20); // sprite 1, from the second image, at (22,23)..(29,30)
        // Sprite 0 covers only the red left half of test_a, so even its far corner (20,20) is red,
        // not green.
        assertEquals(0xff0000, Headless.pixel(img, 5, 5));
        assertEquals(0xff0000, Headless.pixel(img, 20, 20));
        assertEquals(0xffffff, Headless.pixel(img, 21, 21));
        // Blue comes from test_b, so y 16 in the stacked images falls in the second image, below
        // the 16-pixel-tall test_a.
        assertEquals(0x0000ff, Headless.pixel(img, 22, 23));
        assertEquals(0x0000ff, Headless.pixel(img, 29, 30));
        assertEquals(0xffffff, Headless.pixel(img, 30, 31));
    }

    @Test
    public void loopsHoldTheLastStepAndEndlessPlayWraps() {
        Animation a = load();
        a.playByName("run", 2);
        StringBuffer steps = new StringBuffer();
        // Two loops of the three steps, followed by two advances past the end.
        for (int i = 0; i < 8; i++) {
            steps.append(a.getStep()).append(a.isFinished() ? "f " : " ");
            a.advance();
        }
        // The last step shows twice: the sequence counts as finished one advance after reaching it.
        assertEquals("0 1 2 0 1 2 2f 2f ", steps.toString());

        // Playing the same sequence with the same loops again does not restart it; new loops do.
        a.play(1, 2);
        assertEquals(2, a.getStep());
        a.play(1, 1);
        assertEquals(0, a.getStep());

        // 0 loops play without end. The last step is reported finished on each pass, yet play
        // still wraps to 0.
        a.playByName("run", 0);
        steps.setLength(0);
        for (int i = 0; i < 5; i++) {
            steps.append(a.getStep()).append(a.isFinished() ? "f " : " ");
            a.advance();
        }
        assertEquals("0 1 2f 0 1 ", steps.toString());

        // An unknown name leaves the current sequence playing.
        a.playByName("nosuch", 1);
        assertEquals("run", a.getSequenceName());
        a.setFrame(3); // stops playback
        a.advance();
        // The step stays where the endless run left it, since advance no longer moves a stopped
        // animation.
        assertEquals(2, a.getStep());
        assertEquals(3, a.getFrame());
    }

    @Test
    public void loadAgainGivesACopyWithItsOwnPlayback() {
        Animation first = load();
        Animation a = load();
        assertNotSame(first, a);
        Animation b = a.copy();
        // The copy shares clip data with its source but keeps its own position and playback.
        assertSame(a.clips, b.clips);
        a.posX = 7;
        a.playByName("run", 1);
        a.advance();
        b.playByName("idle", 1);
        assertEquals("run", a.getSequenceName());
        assertEquals(1, a.getStep());
        assertEquals(0, b.getStep());
        assertEquals("idle", b.getSequenceName());
        // posX was set on a only after the copy was made, so b keeps 0.
        assertEquals(0, b.posX);
    }
}
