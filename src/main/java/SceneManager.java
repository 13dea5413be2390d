import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.RecordStoreUtil;
import util.SoundPlayer;

/**
 * The two menus: the title (2), shown at start and after a defeat, and the in-game menu (6), drawn
 * over the map. Both run in canvas state 4. Up and Down choose, FIRE or the left soft key
 * confirms.
 */
public final class SceneManager {

    public GameCanvas game;
    /**
     * The menus' big images. loadMap drops both to free memory, so each is made again when its
     * menu is shown: backdrop is the title's background, cache the map as it was when the in-game
     * menu opened.
     */
    public Image cache;
    public Image backdrop;

    // What a menu line does; also the index of its text.
    private static final int NEW_GAME = 0;
    private static final int CONTINUE = 1;
    private static final int SOUND = 2;
    private static final int EXIT = 3;
    private static final int RESUME = 4;
    private static final int TITLE = 5;
    /**
     * Indexed by the constants above, so the order of this array must follow them.
     */
    private static final String[] labels = {"新游戏", "继续游戏", "声音：", "退出游戏", "返回游戏", "返回标题"};

    private int menu;          // 2 or 6
    private int[] entries;     // the lines of the open menu
    private int selected;
    private String[] save;     // the save read when the title opened, or null if there is none

    public SceneManager(GameCanvas game) {
        this.game = game;
    }

    /**
     * n is 2 for the title; any other value opens the in-game menu. Either way, the first line is
     * chosen.
     */
    public final void switchTo(int n) {
        menu = n;
        selected = 0;
        if (n == 2) {
            // Continue is offered only when a save could be read.
            save = RecordStoreUtil.loadStrings(Progress.STORE);
            if (save != null) {
                entries = new int[] {NEW_GAME, CONTINUE, SOUND, EXIT};
            } else {
                entries = new int[] {NEW_GAME, SOUND, EXIT};
            }
        } else {
            entries = new int[] {RESUME, SOUND, TITLE};
            // The map is drawn once into cache and stands still behind the menu.
            cache = Image.createImage(game.getWidth(), game.getHeight());
            game.scene.render(cache.getGraphics());
        }
        game.state = 4;
    }

    public final void paint(Graphics g) {
        int w = game.getWidth();
        int h = game.getHeight();
        if (menu == 2) {
            if (backdrop == null) {
                // A plain placeholder for the title art.
                backdrop = Image.createImage(w, h);
                Graphics bg = backdrop.getGraphics();
                bg.setColor(0x301018);
                bg.fillRect(0, 0, w, h);
            }
            g.drawImage(backdrop, 0, 0, 0);
        } else {
            g.drawImage(cache, 0, 0, 0);
        }
        int lineHeight = GameCanvas.font.getHeight() + 8;
        // This centres the block vertically. With a font height of 16, lineHeight is 24; 4 entries
        // with h 320 give y = (320 - 96) / 2 = 112.
        int y = (h - entries.length * lineHeight) / 2;
        g.setColor(0);
        // A fixed 120-pixel box around the centre, starting 8 above the first line.
        g.fillRect(w / 2 - 60, y - 8, 120, entries.length * lineHeight + 8);
        for (int i = 0; i < entries.length; i++) {
            String text = labels[entries[i]];
            if (entries[i] == SOUND) {
                text += SoundPlayer.enabled ? "开" : "关";
            }
            // The chosen line is yellow, the others white.
            g.setColor(i == selected ? 0xffcc00 : 0xffffff);
            g.drawString(text, w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    public final void keyPressed(int key) {
        int action = game.getGameAction(key);
        // FIRE or the soft key that translateKey maps to 1 confirms; any other key only moves the
        // choice.
        if (action == Canvas.FIRE || game.translateKey(key) == 1) {
            choose(entries[selected]);
        } else if (action == Canvas.UP) {
            // Up from the first line wraps to the last, and Down from the last wraps to the first.
            if (--selected < 0) {
                selected = entries.length - 1;
            }
        } else if (action == Canvas.DOWN) {
            if (++selected >= entries.length) {
                selected = 0;
            }
        }
    }

    private void choose(int entry) {
        if (entry == NEW_GAME) {
            startRun(null);
        } else if (entry == CONTINUE) {
            startRun(save);
        } else if (entry == SOUND) {
            // stop first: replay keeps a player that is already on the same sound.
            SoundPlayer.enabled = !SoundPlayer.enabled;
            SoundPlayer.stop();
            SoundPlayer.replay();
        } else if (entry == EXIT) {
            GameCanvas.exitGame();
        } else if (entry == RESUME) {
            // Only the state changes; the menu's cache stays until it is next made.
            game.state = 0;
        } else if (entry == TITLE) {
            switchTo(2);
        }
    }

    /**
     * Starts a run with a new player: map 0 for a new game (its hero(0) marker matches prevMapId
     * 0), or the saved map for a Continue. A Continue enters it the way a teleport does, so loadMap
     * takes the player from any hero marker, and Progress.restore then puts them where they saved.
     */
    private void startRun(String[] saved) {
        // MapScene.reset clears debugMode, which comes from the application property.
        boolean debug = MapScene.debugMode;
        MapScene.reset();
        MapScene.debugMode = debug;
        // The new player must exist before begin and enterMap, because restore works on
        // MapScene.player during the load.
        MapScene.player = new Player2();
        // This must come after MapScene.reset and before enterMap, since the loader reads the
        // records and savedState that begin sets.
        int mapId = Progress.begin(saved);
        // Only a Continue enters as a teleport, so loadMap accepts any hero marker; restore then
        // moves the player.
        MapScene.sendTriggered = saved != null;
        game.scene.enterMap(mapId);
    }
}
