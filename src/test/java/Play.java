import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import util.Animation;
import util.GameUtil;
import util.Script;

/**
 * The base of the game-flow tests: one MIDlet main, started once per JVM as the emulator starts it,
 * whose GameCanvas the tests drive frame by frame as its loop does (tick, then paint) with the key
 * codes of the device. While a test runs it holds the canvas's lock, which tick needs, so the loop
 * thread waits; between tests the canvas is left on the title, where its loop does nothing.
 */
public abstract class Play {
    /**
     * The negative codes are the device's game keys; 42, 35 and 53 are '*', '#' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int STAR = 42, POUND = 35, FIVE = 53;

    static main midlet;
    static GameCanvas game;
    static int stateAtStart;            // the canvas's state right after startApp
    static final Image screen;
    private static Method tick;
    private static Field random;        // GameUtil's Random
    /**
     * The original Random is kept so that each test's roll is undone.
     */
    private static Object chance;       // its own value
    private static Thread[] baseline;   // the threads alive once the game had started

    static {
        Headless.ensure();
        try {
            midlet = new main();
            // startApp is called directly, the way the emulator would call it.
            midlet.startApp();
            Field f = main.class.getDeclaredField("canvas");
            f.setAccessible(true);
            game = (GameCanvas) f.get(midlet);
            stateAtStart = game.state;
            tick = GameCanvas.class.getDeclaredMethod("tick");
            tick.setAccessible(true);
            random = GameUtil.class.getDeclaredField("random");
            random.setAccessible(true);
            chance = random.get(null);
            // This waits up to 200 × 5 ms = 1 s for the canvas to become current; it goes on even
            // if it never does.
            for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() != game; i++) {
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        screen = Image.createImage(game.getWidth(), game.getHeight());
        // The baseline is taken after startup, so the emulator's and the game's own threads are
        // not mistaken for a map loader.
        baseline = threads();
    }

    @Rule
    public final TestRule holdLoop = new TestRule() {
        public Statement apply(final Statement base, Description d) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    // Holding the canvas lock for the test and its cleanup keeps the loop thread
                    // out of tick.
                    synchronized (game) {
                        // Paints still pending from before the test are flushed first.
                        game.serviceRepaints();
                        try {
                            base.evaluate();
                        } finally {
                            // Cleanup runs even when the test fails: the Random is restored, a
                            // load in flight is awaited, then the flags are reset and the canvas
                            // returns to scene 2, the title.
                            random.set(null, chance);
                            settle();
                            GameCanvas.endingShown = false;
                            GameCanvas.saveRequested = false;
                            MapScene.player.cutscene = false;
                            Script.reset();
                            game.scenes.switchTo(2);
                        }
                    }
                }
            };
        }
    };

    /** Until the test ends, every GameUtil.randomRange(lo, hi) gives lo + value % (hi - lo + 1). */
    static void roll(final int value) throws Exception {
        // With roll(40) and a range of 0..99, randomRange gives 0 + 40 % 100 = 40.
        random.set(null, new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** One turn of the game loop. */
    static void frame() {
        try {
            // tick is called by reflection; the game's own exception is rethrown as the cause.
            tick.invoke(game);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
        game.paint(screen.getGraphics());
        // A tick can start a map load, so the next frame waits for it.
        settle();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void key(int code) {
        // key() presses and releases the key; press() leaves it held until keyReleased.
        game.keyPressed(code);
        game.keyReleased(code);
        settle();
    }

    static void press(int code) {
        game.keyPressed(code);
        settle();
    }

    /**
     * Runs frames, answering every dialog with FIRE, while the canvas is in a script (state 1);
     * fails when it does not end.
     */
    static void runScript() {
        // FIRE is pressed before every frame to answer dialogs; this gives up after 2000 frames,
        // and stops early on the ending.
        for (int i = 0; i < 2000 && game.state == 1 && !GameCanvas.endingShown; i++) {
            game.keyPressed(FIRE);
            frame();
        }
        if (game.state == 1 && !GameCanvas.endingShown) {
            throw new AssertionError("script did not end: " + Script.isRunning());
        }
    }

    /** New game from the title, through the opening script of map 0. */
    static void newGame() {
        game.scenes.switchTo(2);
        key(FIRE);
        runScript();
    }

    /** Enters a map as a loadmap from map from does, so the hero marker hero(from) places the player. */
    static void enter(int mapId, int from) {
        // The hero marker is chosen from prevMapId, so it must be set before enterMap.
        MapScene.prevMapId = from;
        MapScene.sendTriggered = false;
        game.scene.enterMap(mapId);
        settle();
        runScript();
    }

    /** Puts the player's feet at (x, y) and lets it land. */
    static void place(int x, int y) {
        MapScene.player.anim.posX = x;
        MapScene.player.anim.posY = y;
        MapScene.player.snapToGround();
    }

    /** The sprite of that name on the map, or null (findAnim fails past a sprite without a name). */
    static Animation sprite(String name) {
        for (int i = 0; i < MapScene.sprites.size(); i++) {
            Animation a = (Animation) MapScene.sprites.elementAt(i);
            // Calling equals on the name skips sprites whose name is null.
            if (name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /** Waits until a map load started by enterMap has run to its end on its loader thread. */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        // This waits until the transition flag is clear and no non-daemon thread started after the
        // baseline is still alive, with a deadline of 10 s.
        while (MapScene.transitioning || newThreadAlive()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("map " + MapScene.mapId + " did not load");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
    }

    private static boolean newThreadAlive() {
        Thread[] now = threads();
        for (int i = 0; i < now.length; i++) {
            // The calling thread always counts as old.
            boolean old = now[i] == Thread.currentThread();
            for (int j = 0; !old && j < baseline.length; j++) {
                old = now[i] == baseline[j];
            }
            if (!old && !now[i].isDaemon()) {
                return true;
            }
        }
        return false;
    }

    private static Thread[] threads() {
        // activeCount is only an estimate, and enumerate silently drops threads that do not fit,
        // so 10 slots of slack are added.
        Thread[] all = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(all);
        Thread[] live = new Thread[n];
        System.arraycopy(all, 0, live, 0, n);
        return live;
    }
}
