import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import util.Script;
import util.SoundPlayer;

/**
 * The full-screen canvas that runs the game. A loop thread calls tick and repaint at a steady
 * frame rate, and state decides who gets the update, the paint and the keys:
 * 0 the map (MapScene), 1 a script (ScriptRunner, which draws the map itself), 2 the world map,
 * 3 the equipment menu, 4 the title or in-game menu (SceneManager), 6 the defeat, where the map
 * keeps running so its defeat animation plays. The ending text, once a script has filled it,
 * takes over from all of them.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final int FRAME_TIME = 70;   // milliseconds per frame

    private static MIDlet midlet;

    public int state;
    public MapScene scene;
    public SceneManager scenes;
    public ScriptRunner scriptRunner;
    public WorldMap worldMap;
    public ForgeMenu forgeMenu;

    public static Font font;                    // dialogs and menus
    // A boss damage bonus applies only on the map marked active; no map is.
    public static int activeMapId = -1;
    public static int bonusMultiplier = 1;
    public static boolean saveRequested = false;
    // Set when bossOne and bossThree are beaten; until then map 10 and map 64 cannot be left.
    public static boolean bossOneCleared = false;
    public static boolean bossThreeCleared = false;
    public static boolean endingShown = false;
    public static Vector endingLines;
    public static int endingScrollY;
    public static int transitionTarget;
    public static int transitionStage;

    // The item types of the four top pieces of gear of events 6 to 9.
    private static final int[] gearTypes = {5, 6, 12, 13};

    public GameCanvas(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        // The bar that runs along the bottom of the loading screen.
        MapScene.loadingIcon = Image.createImage(20, 3);
        MapScene.debugMode = "true".equals(owner.getAppProperty("Debug"));
        scene = new MapScene(this);
        scriptRunner = new ScriptRunner(this);
        worldMap = new WorldMap(this);
        forgeMenu = new ForgeMenu(this);
        scenes = new SceneManager(this);
        // Every part is built before this call and before the loop thread starts, so the first
        // tick and paint find them all.
        scenes.switchTo(2);
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // This blocks until paint has run. paint is not synchronized, so the next tick must
            // not start before the frame is drawn.
            serviceRepaints();
            // Sleep for what is left of the 70 ms frame, and at least 1 ms even when the frame
            // overran, so the key handlers can get the lock. A 50 ms frame sleeps 20; a 90 ms
            // frame sleeps 1.
            long left = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized with keyPressed and keyReleased, so a key cannot change state or the player
     * halfway through a frame.
     */
    private synchronized void tick() {
        // The ending text rises 2 pixels a frame; once its last line has passed the top, the
        // title comes back.
        if (endingShown) {
            endingScrollY -= 2;
            // The text is done when its top plus the height of every line is above the screen.
            // With 20 lines at font height 14 that is 20 * 16 = 320, so it ends once endingScrollY
            // is below -320.
            if (endingScrollY + endingLines.size() * (font.getHeight() + 2) < 0) {
                endingShown = false;
                scenes.switchTo(2);
            }
            return;
        }
        // A map that failed to load is entered again; MapScene ends the game at the sixth failure.
        if (MapScene.loadFailed) {
            // This runs on every frame while the flag stays set, so each frame makes one more
            // attempt.
            scene.enterMap(MapScene.mapId);
        }
        // The save point asked to save: write the run and light the save point. MapScene holds the
        // player still while "on" plays.
        if (saveRequested) {
            // The flag is cleared before saving, so one request gives exactly one save.
            saveRequested = false;
            Progress.save();
            MapScene.saveAnim.playByName("on", 1);
        }
        // A boss cutscene ends with its script: the player gets control back, and a beaten boss
        // four or five, which MapScene keeps and would report again, is dropped.
        if (MapScene.player.cutscene && !Script.isRunning()) {
            MapScene.player.cutscene = false;
            if (MapScene.bossFour != null && MapScene.bossFour.health <= 0) {
                MapScene.bossFour = null;
            }
            if (MapScene.bossFive != null && MapScene.bossFive.health <= 0) {
                MapScene.bossFive = null;
            }
        }
        // In state 6 the map keeps updating. The world map and script update here, but states 3
        // and 4 are only painted and given keys.
        if (state == 0 || state == 6) {
            scene.update();
        } else if (state == 1) {
            scriptRunner.update();
        } else if (state == 2) {
            worldMap.update();
        }
    }

    protected final void paint(Graphics g) {
        if (endingShown) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            int y = endingScrollY;
            for (int i = 0; i < endingLines.size(); i++) {
                // Each line starts at the left of a 160-pixel column centred on the screen; a
                // 176-pixel screen puts it at x 8. Anchor 0 is TOP|LEFT in MIDP.
                g.drawString((String) endingLines.elementAt(i), (getWidth() - 160) / 2, y, 0);
                y += font.getHeight() + 2;
            }
            return;
        }
        if (state == 0 || state == 6) {
            scene.render(g);
        } else if (state == 1) {
            scriptRunner.paint(g);
        } else if (state == 2) {
            worldMap.render(g);
        } else if (state == 3) {
            forgeMenu.paint(g);
        } else if (state == 4) {
            scenes.paint(g);
        }
    }

    protected final synchronized void keyPressed(int key) {
        // Keys are ignored while the ending scrolls, and it only ends by itself.
        if (endingShown) {
            return;
        }
        if (state == 0 || state == 6) {
            scene.onKeyPressed(key);
        } else if (state == 1) {
            scriptRunner.keyPressed(key);
        } else if (state == 2) {
            worldMap.keyPressed(key);
        } else if (state == 3) {
            forgeMenu.onKeyPressed(key);
        } else if (state == 4) {
            scenes.keyPressed(key);
        }
    }

    protected final synchronized void keyReleased(int key) {
        // Releases reach only the map and the world map. In state 6 they are not passed on, and
        // Player2 relies on that after death.
        if (state == 0) {
            scene.onKeyReleased(key);
        } else if (state == 2) {
            worldMap.keyReleased(key);
        }
    }

    /**
     * 1 for the left soft key, 2 for the right soft key, else 0.
     */
    public final int translateKey(int key) {
        if (key == -6) {
            return 1;
        }
        if (key == -7) {
            return 2;
        }
        return 0;
    }

    public final void changeScene(int newState) {
        // The world map opens as '#' opens it.
        if (newState == 2) {
            worldMap.teleportMode = false;
            worldMap.init();
        }
        state = newState;
    }

    /**
     * Called once boss k (0-5) is beaten, right after its map's script "10" was started. The
     * player stays held until that script ends (see tick).
     */
    public final void startBossCutscene(int k) {
        // This is set before the notice shows. tick clears it only once Script.isRunning is false.
        MapScene.player.cutscene = true;
        if (k == 0) {
            bossOneCleared = true;
        } else if (k == 2) {
            // bossThree is the boss of map 64.
            bossThreeCleared = true;
        }
        showEvent(k);
    }

    /**
     * Shows the notice of event k in the map's pop-up, as a pick-up does: 0-5 a boss beaten, 6-9
     * a top piece of gear bought or forged.
     */
    public final void showEvent(int k) {
        // k must be 0 to 9. gearTypes has four entries, for events 6 to 9.
        if (k < 6) {
            MapScene.pickupText = "击败了首领！";
        } else {
            MapScene.pickupText = "获得：" + new Item(gearTypes[k - 6]).name;
        }
        MapScene.tipAnim.playByName("2", 1);
    }

    public static final void exitGame() {
        // Sound is stopped before the MIDlet reports it is destroyed.
        shutdown();
        midlet.notifyDestroyed();
    }

    public static final void shutdown() {
        SoundPlayer.stop();
    }
}
