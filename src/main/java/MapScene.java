/*
 * Runs one playable map: enterMap sets the static transitioning flag, stores the new map id and
 * starts a background thread that calls loadMap, which empties every per-map list, builds sprites,
 * enemies, traps and items from the tile map's object labels, sorts the sprites by tag and chooses
 * boss, music and area banner. Until loadMap clears transitioning, update returns at once, render
 * draws only the loading screen and both key handlers ignore input. After that, the canvas drives
 * update once per frame for game logic and collisions, render for drawing and for advancing every
 * animation, and onKeyPressed and onKeyReleased for input. The static Vectors and boss fields are
 * shared state that spawnDaji, spawnBlood and spawnBossDrops also append to.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.Animation;
import util.GameUtil;
import util.Screen;
import util.SoundPlayer;

/**
 * Almost all map state lives in static fields, so only one map's objects exist at a time and each
 * load replaces them; an instance holds only the owning canvas and a few counters for the camera,
 * loading screen and banner slide.
 */
public final class MapScene {

    public GameCanvas game;                 // owning canvas
    /**
     * Set by enterMap before the loader thread starts; loadMap reads it to build the file name,
     * the color offsets, the boss, the music, the banner and the record keys for props and
     * switches.
     */
    public static int mapId;
    /**
     * loadMap copies mapId here at its end, so during the next load it holds the map being left. A
     * "hero" label whose first argument equals it marks where the player enters; for example,
     * leaving map 3 for map 4 uses the label "hero(3,...)" in map 4.
     */
    public static int prevMapId;
    public static Player2 player = new Player2();
    /**
     * Script id of the green trigger the player stood in on the last frame; a script starts only
     * when this changes, so standing inside one trigger does not restart it every frame. It
     * becomes 0 once the player touches no trigger.
     */
    private int lastTriggerId;
    /**
     * render draws this list front to back, so order is draw order. loadMap sorts it by tag, lower
     * tags first; anything added later, such as effects from spawnDaji or spawnBlood, is appended
     * at the end and drawn on top whatever its tag.
     */
    public static Vector sprites = new Vector();        // all animated objects, sorted by render priority
    public static Vector enemies = new Vector();        // Enemy instances
    public static Vector gates = new Vector();          // ToggleTrap (jiguan objects)
    public static Vector lights = new Vector();         // the small light animations
    public static Vector thorns = new Vector();         // the spike animations
    public static Vector props = new Vector();          // collectible Items
    public static Vector switchAnims = new Vector();    // the switch animations
    /**
     * Each entry is an int[5] of value, kind, x, y and the lowest y. render lifts y by 8 per frame
     * and drops the entry once y goes below that limit; a gold pickup starts 35 above the player
     * and ends at 80 above, so it draws 5 times and is removed on the sixth frame.
     */
    public static Vector damageNumbers = new Vector();  // floating numbers
    public static Vector stoneBalls = new Vector();     // StoneBall traps
    public static Vector traps = new Vector();          // Platform traps
    public static Vector trapdoors = new Vector();      // AnbanAnimator objects
    public static Vector breakableStones = new Vector(); // breakable stone animations
    public static Vector fadingAnims = new Vector();    // animations that expire when finished
    public static Vector fireRings = new Vector();      // FireCircle traps
    public static Vector dajiEffects = new Vector();    // "daji" effects
    public static Vector bloodEffects = new Vector();   // blood splatter effects
    /**
     * loadMap creates at most one of the six bosses, depending on mapId and Progress.bossDefeated;
     * update and render test the fields in a fixed order and use the first one that is set.
     */
    public static BossEnemy3  bossOne;
    public static Boss        bossTwo;
    public static BossEnemy2  bossThree;
    public static BossEnemy   bossFour;
    public static BossController bossFive;
    public static BossController bossSix;
    /**
     * Null from the start of loadMap until the new Screen is built; update and render do not touch
     * it while transitioning is true.
     */
    public static Screen tileMap;
    public static Animation saveAnim;
    /**
     * The teleport pad; the clip of its current frame is the area where pressing 5 or fire opens
     * the world map, and render shows a hint while the player is inside it.
     */
    public static Animation sendAnim;
    public static Animation send2Anim;   // the teleport effect
    public static Animation msgAnim;
    public static Animation dialogAnim;
    /**
     * Set only on maps with a "dingban" label; update then moves it according to its sequence
     * name, hurts the player on contact and breaks stones it touches.
     */
    public static Animation dingbanAnim;

    /**
     * While true, update returns at once, render draws the loading screen and key presses are
     * ignored. enterMap sets it before the loader thread starts and loadMap clears it as its very
     * last step.
     */
    public static boolean transitioning = false;
    /**
     * True after a teleport, until the map it leads to has loaded. loadMap then places the player
     * from the "hero" object whatever prevMapId is, keeps the position restored from the teleport
     * target, and plays send2's arrival sequence.
     */
    public static boolean sendTriggered = false;
    /**
     * When set, render draws the map's rectangle layers, labels and sprite boxes, '*' opens the
     * world map in debug mode, and a matching hero label places the player even after a teleport.
     */
    public static boolean debugMode = false;

    // === UI images ===
    private static Image smallDigits;
    private static Image mediumDigits;
    private static Image goldDigits;
    private static Image hpIcon;
    private static Image mpIcon;
    private static Image expIcon;

    /**
     * Counts frames of screen shake down from 30; each frame update moves viewY by 4, down on even
     * counts and up on odd ones.
     */
    public static int shakeTimer;     // screen shake counter
    public static Image loadingIcon;

    /**
     * Non-null while the popup box is showing; render moves tipAnim through sequence "2" then "3"
     * and clears this text when "3" finishes.
     */
    public static String pickupText;  // text shown when you pick up an item
    public static Animation tipAnim;  // the little popup box

    // === flags ===
    public static boolean shakeRequested = false;

    // === internal UI state ===
    private static int pickupTimer = 0;
    /**
     * At most one of these three prompts is set at a time, by the pickup code in update; while any
     * is set update returns early and onKeyPressed reacts only to the key that translateKey maps
     * to 2.
     */
    private static boolean weaponForgePrompt = false;   // the crafting dialog
    private static boolean weaponEnhancePrompt = false;
    private static boolean armorForgePrompt = false;
    /**
     * The prompt text wrapped to screen width minus 50; render draws it only while one of the
     * prompt flags is set.
     */
    private static Vector menuLines;

    /**
     * Counts failed loads in a row; the loader thread sets it back to 0 after each successful load
     * and exits the game once it passes 5.
     */
    private static int exceptionCount = 0;

    public static boolean loadFailed = false;
    /**
     * Frames counted after boss four has reached the ground with no health left; the cutscene
     * starts when it passes 20.
     */
    public int fallCounter;
    private int debugFrame = 0;
    public static Animation defeatAnim;   // "you died" animation
    /**
     * Starts at 10 minus the icon width, so the icon begins mostly left of the screen;
     * renderLoading moves it right by a random 2 to 10 pixels per frame and stops it at canvas
     * width minus 30.
     */
    private int loadingX;                  // position of the loading icon
    /**
     * enterMap advances this before every load, so the loading screen cycles through loadingTips,
     * wrapping to 0 after the last.
     */
    private int loadingTipIndex = 0;

// === constants ===
    public static String[] loadingTips = {
            "\u6309#\u952e\u67e5\u770b\u5c0f\u5730\u56fe", // "press # to view the minimap"
            "\u53f3\u8f6f\u952e\u6253\u5f00\u88c5\u5907\u754c\u9762"  // "Right soft key: open equipment screen"
    };

    /**
     * Area index of the last banner shown; starting at -1 lets the first area show its banner, and
     * reset does not clear it, so a banner appears only when the area changes.
     */
    private static int lastBannerIndex = -1;
    private static Image bannerImage;  // the area banner image (one of 1.png to 5.png)

    // all map ids grouped by area
    private static byte[] forestMapIds = {2, 3, 4, 5, 6, 8, 11, 12, 13, 14, 15, 18, 19};
    private static byte[] caveMapIds = {39, 40, 42, 43, 44, 45, 46, 47, 50, 52};
    private static byte[] templeMapIds = {53, 55, 56, 58, 59, 60, 61, 62};
    private static byte[] ruinMapIds = {23, 24, 25, 27, 28, 29, 32, 33, 34, 35, 36, 37, 38};
    private static byte[] finalMapIds = {1, 21, 65, 66, 67, 68, 69, 70, 71, 72, 73, 75, 76, 77, 78, 79};

    /**
     * State of the banner slide in renderSlideBar: slideX is how far the line has grown, slideY
     * the banner's top edge and slideStep the frames it has been held fully raised.
     */
    private int slideX = 0;
    private int slideY = 0;
    private int slideStep = 0;

    /**
     * drawBossBar raises this by one per call until it reaches 0, so from -10 the bar slides down
     * into view over ten frames; loadMap sets it back to -10.
     */
    public static int bossBarY = -10;    // boss bar scroll position
    private static Image bossBarBack;
    private static Image bossBarFill;
    /**
     * Guards spawnBossDrops so a boss drops its items only once per map load. loadMap clears
     * it.
     */
    private static boolean bossDropsSpawned = false;

    static {
        // Loaded once when the class is initialized, so the boss bar images survive every map load
        // and cache clear.
        bossBarBack = Animation.loadImage("bosshp1.png");
        bossBarFill = Animation.loadImage("bosshp2.png");
    }

    public MapScene(GameCanvas game) {
        this.game = game;
    }

    /**
     * Clears navigation, debug and prompt state for a new game; list contents and bosses are left
     * for the next loadMap to clear.
     */
    public static final void reset() {
        mapId = 0;
        prevMapId = 0;
        sendTriggered = false;
        debugMode = false;
        weaponForgePrompt = false;
        weaponEnhancePrompt = false;
        armorForgePrompt = false;
        menuLines = null;
        shakeRequested = false;
        defeatAnim = null;
    }

    /**
     * True while any of the six boss fields is non-null.
     */
    public static final boolean hasBoss() {
        if (bossOne == null &&
                bossTwo == null &&
                bossThree == null &&
                bossFour == null &&
                bossFive == null &&
                bossSix == null) {
            return false;
        }
        return true;
    }

    // ---------- Switching maps ----------
    public final void enterMap(int newMapId) {
        // A pending GameCanvas transition that targets some other map is cancelled by setting the
        // target to -1 and the stage to 1; one that targets this map is left alone.
        if (GameCanvas.transitionTarget != newMapId) {
            GameCanvas.transitionTarget = -1;
            GameCanvas.transitionStage = 1;
        }

        // leaving map 10 or 64 before its flag is set: center the player and switch scene
        if (mapId == 10 && !GameCanvas.bossOneCleared) {
            player.anim.posX = tileMap.pixelWidth / 2;
            // In these two cases no map is loaded at all: newMapId is dropped, mapId keeps its
            // value and the canvas switches to another scene instead.
            game.changeScene(1);
            return;
        }
        if (mapId == 64 && !GameCanvas.bossThreeCleared) {
            player.anim.posX = tileMap.pixelWidth / 2;
            game.changeScene(2);
            return;
        }

        // The order matters: transitioning is set and mapId assigned before the thread starts, so
        // render switches to the loading screen at once and loadMap reads the new id.
        loadFailed = false;
        transitioning = true;
        mapId = newMapId;
        // render's hints for the teleport and save points and the banner slide are drawn only
        // while state is 0.
        game.state = 0;
        loadingX = 10 - loadingIcon.getWidth();
        loadingTipIndex++;
        if (loadingTipIndex >= loadingTips.length) {
            loadingTipIndex = 0;
        }

        // run the actual map loading in a separate thread
        new Thread(new Runnable() {
            private final MapScene owner;
            {
                owner = MapScene.this;
            }
            public final void run() {
                try {
                    MapScene.reloadMap(owner);
                    MapScene.setExceptionCount(0);
                    MapScene.loadFailed = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // After the sixth failure in a row the game exits. Otherwise loadFailed is
                    // set; transitioning stays true, because loadMap clears it only on its last
                    // line, so the loading screen remains.
                    if (MapScene.incrementExceptionCount() > 5) {
                        GameCanvas.exitGame();
                    } else {
                        MapScene.loadFailed = true;
                    }
                }
            }
        }).start();
    }

    // ---------- Load the current map ----------
    private void loadMap() {
        // Rebuilds the whole scene for mapId on the loader thread: free memory and old objects,
        // load the tile map, turn each object label into game objects, sort the sprites, restore
        // saved state, disable used triggers, choose boss and music, run the first-visit script
        // and pick the banner. The first garbage collection and cache clears run before any new
        // image is loaded, and the second one after all old references are dropped, so the peak
        // memory holds only one map.
        System.gc();
        Animation.clearCache();
        Animation.clearImageCache();

        // clear all lists from the previous map
        tileMap = null;
        // Every per-map list is emptied before the labels are read; otherwise objects of the
        // previous map would stay in sprites and keep being updated.
        sprites.removeAllElements();
        enemies.removeAllElements();
        gates.removeAllElements();
        lights.removeAllElements();
        thorns.removeAllElements();
        props.removeAllElements();
        switchAnims.removeAllElements();
        damageNumbers.removeAllElements();
        stoneBalls.removeAllElements();
        traps.removeAllElements();
        trapdoors.removeAllElements();
        breakableStones.removeAllElements();
        fadingAnims.removeAllElements();
        fireRings.removeAllElements();
        dajiEffects.removeAllElements();
        bloodEffects.removeAllElements();

        // free big images from other scenes
        WorldMap.anim = null;
        ForgeMenu.panelAnim = null;
        ForgeMenu.menuAnim = null;
        game.scenes.cache = null;
        game.scenes.backdrop = null;
        defeatAnim = null;
        saveAnim = null;
        sendAnim = null;
        send2Anim = null;
        player.attackAnim = null;
        player.guardAnim = null;
        dingbanAnim = null;
        tipAnim = null;
        bossFive = null;
        bossSix = null;
        bossTwo = null;
        bossOne = null;
        bossThree = null;
        bossFour = null;
        // Cleared so the next boss defeated on this map can drop its items once.
        bossDropsSpawned = false;
        player.falling = false;

        System.gc();

        // load UI number images (small/medium/gold digits, hp/mp/exp bars)
        if (smallDigits == null) {
            smallDigits = Animation.loadImage("number1.png");
            mediumDigits = Animation.loadImage("number2.png");
            goldDigits = Animation.loadImage("number3.png");
            hpIcon = Animation.loadImage("hp.png");
            mpIcon = Animation.loadImage("mp.png");
            expIcon = Animation.loadImage("exp.png");
        }

        // in these map ranges some images get a color offset
        if (mapId >= 39 && mapId <= 52) {
            Animation.colorMap = new Hashtable();
            int[] offsets = {-80, 10, -20};
            Animation.colorMap.put("m2.png", offsets);
            Animation.colorMap.put("l7.png", offsets);
            Animation.colorMap.put("l4.png", offsets);
            Animation.colorMap.put("l5.png", offsets);
            Animation.colorMap.put("bmy.png", offsets);
            Animation.colorMap.put("f2.png", offsets);
            Animation.colorMap.put("stonedoor.png", offsets);
            Animation.colorMap.put("waterfire.png", offsets);
        } else if (mapId >= 53 && mapId <= 64) {
            Animation.colorMap = new Hashtable();
            int[] offsets = {-80, 10, 60};
            Animation.colorMap.put("m2.png", offsets);
            Animation.colorMap.put("l7.png", offsets);
            Animation.colorMap.put("l4.png", offsets);
            Animation.colorMap.put("l5.png", offsets);
            Animation.colorMap.put("bmy.png", offsets);
            Animation.colorMap.put("f2.png", offsets);
            Animation.colorMap.put("stonedoor.png", offsets);
            Animation.colorMap.put("waterfire.png", offsets);
        }

        // set screen size
        Screen.screenWidth = game.getWidth();
        // The bottom 80 pixels of the canvas hold the HUD, which render draws at
        // Screen.screenHeight plus 11 to 70.
        Screen.screenHeight = game.getHeight() - 80;

        // load the map tile file
        tileMap = new Screen("map" + mapId + ".mp");

        // ---------- Read the object layer ----------
        String[][] objects = tileMap.takeLabels();
        if (objects != null) {
            for (int row = 0; row < objects.length; row++) {
                // objects[row][2] gives something like "hero(1,0)"
                int open = objects[row][2].indexOf("(");
                int close = objects[row][2].indexOf(")");
                String type = objects[row][2].substring(0, open);
                String[] args = GameUtil.split(objects[row][2].substring(open + 1, close), ',');

                // Several hero labels can exist, one per neighbouring map; only those whose first
                // argument equals prevMapId, or all of them after a teleport, place the player,
                // and the last one to match wins.
                if ("hero".equals(type)) {
                    // place the player here if coming from this map (or after teleport)
                    if (sendTriggered || prevMapId == Integer.parseInt(args[0])) {
                        // The hero animation is created once and reused on every later map,
                        // keeping its state.
                        if (player.anim == null) {
                            player.anim = Animation.load("hero.anim");
                            player.anim.name = "hero";
                            player.anim.tag = 10;
                        }
                        // After a teleport the position restored from the teleport target is kept;
                        // debug mode then overrides it with the label position.
                        if (!sendTriggered) {
                            player.anim.posX = Integer.parseInt(objects[row][0]);
                            player.anim.posY = Integer.parseInt(objects[row][1]);
                        }
                        if (debugMode) {
                            player.anim.posX = Integer.parseInt(objects[row][0]);
                            player.anim.posY = Integer.parseInt(objects[row][1]);
                        }
                        // Held-direction flags are cleared so a key held while leaving the old map
                        // does not keep the player walking.
                        player.leftHeld = false;
                        player.rightHeld = false;
                        if (player.facingLeft) {
                            player.anim.playByName("stopLeft", 0);
                        } else {
                            player.anim.playByName("stopRight", 0);
                        }
                        // airTime and stepsLeft are reset before snapToGround, the same three
                        // steps used after a saved-state restore below.
                        player.airTime = 0;
                        player.stepsLeft = 5;
                        player.snapToGround();
                        // The camera centres the player; the y value is shifted 80 pixels up.
                        tileMap.setViewPosition(player.anim.posX - Screen.screenWidth / 2,
                                player.anim.posY - 80 - Screen.screenHeight / 2);
                    }
                } else if ("anim".equals(type)) {
                    // a simple animation
                    Animation anim = Animation.load(args[0] + ".anim");
                    anim.name = args[1];
                    anim.tag = Integer.parseInt(args[2]);
                    if (args.length > 3 && args[3].length() > 0) {
                        anim.playByName(args[3], 0);
                    } else {
                        anim.play(0, 0);
                    }
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    sprites.addElement(anim);
                } else if ("light".equals(type)) {
                    // a light source
                    Animation anim = Animation.load("light" + args[0] + ".anim");
                    anim.name = args[1];
                    anim.tag = 7;
                    anim.playByName("on", 0);
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    sprites.addElement(anim);
                    lights.addElement(anim);
                } else if ("save".equals(type)) {
                    // save point
                    saveAnim = Animation.load("save.anim");
                    saveAnim.name = "save";
                    saveAnim.tag = 7;
                    saveAnim.posX = Integer.parseInt(objects[row][0]);
                    saveAnim.posY = Integer.parseInt(objects[row][1]);
                    saveAnim.playByName("off", 0);
                    sprites.addElement(saveAnim);
                } else if ("send".equals(type)) {
                    // teleport point
                    sendAnim = Animation.load("send.anim");
                    sendAnim.name = "send";
                    sendAnim.tag = 7;
                    sendAnim.posX = Integer.parseInt(objects[row][0]);
                    sendAnim.posY = Integer.parseInt(objects[row][1]);
                    sendAnim.playByName("0", 0);
                    sprites.addElement(sendAnim);
                    send2Anim = Animation.load("send2.anim");
                    send2Anim.name = "send2";
                    send2Anim.tag = 11;
                    send2Anim.playByName("0", 0);
                } else if ("jianci".equals(type)) {
                    // spikes
                    Animation anim = Animation.load("jianci.anim");
                    // args[0] is the starting sequence; every spike animation goes into thorns,
                    // which update tests against the player each frame for 10 damage.
                    anim.name = "jc";
                    anim.tag = 8;
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    anim.playByName(args[0], 0);
                    sprites.addElement(anim);
                    thorns.addElement(anim);
                } else if ("bmy".equals(type)) {
                    // bmy animation
                    Animation anim = Animation.load("bmy.anim");
                    // Decoration only: bmy and water below are added to sprites with args[0] as
                    // the sequence; water's tag 20 sorts it after the tags used elsewhere in this
                    // loader.
                    anim.name = "bmy";
                    anim.tag = 5;
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    anim.playByName(args[0], 0);
                    sprites.addElement(anim);
                } else if ("water".equals(type)) {
                    // water effect
                    Animation anim = Animation.load("water.anim");
                    anim.name = "water";
                    anim.tag = 20;
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    anim.playByName(args[0], 0);
                    sprites.addElement(anim);
                } else if ("prop".equals(type)) {
                    // a collectible prop (check if already picked up)
                    String propId = args[0];
                    // Each map-placed prop has a record in Progress.propRecords keyed by the map
                    // id and the label position as "XxY", for example "5" and "120x80". A third
                    // field other than "0" means it was picked up, and the label is skipped; on
                    // first sight a record with "0" is added.
                    String[] existing = null;
                    for (int j = 0; j < Progress.propRecords.size(); j++) {
                        String[] record = (String[]) Progress.propRecords.elementAt(j);
                        if (record[0].equals(String.valueOf(mapId))
                                && record[1].equals(objects[row][0] + "x" + objects[row][1])) {
                            existing = record;
                            break;
                        }
                    }
                    if (existing != null && !"0".equals(existing[2])) {
                        continue;   // already collected, skip
                    }
                    Item item = new Item(Integer.parseInt(propId));
                    // selected marks props placed by the map: settleProp leaves them where they
                    // are and pickup updates their record. Boss drops are not selected, so they
                    // fall and are never recorded.
                    item.selected = true;
                    item.icon.playByName("0", 0);
                    item.setPosition(Integer.parseInt(objects[row][0]), Integer.parseInt(objects[row][1]));
                    item.icon.tag = 10;
                    item.baseIcon.tag = 10;
                    sprites.addElement(item.icon);
                    sprites.addElement(item.baseIcon);
                    props.addElement(item);
                    if (existing == null) {
                        Progress.propRecords.addElement(new String[] {
                                String.valueOf(mapId),
                                objects[row][0] + "x" + objects[row][1],
                                "0"
                        });
                    }
                } else if ("enemy".equals(type)) {
                    // an enemy
                    String name = args[0];
                    String kindId = args[1];
                    String minTile = args[2];
                    String maxTile = args[3];
                    Enemy enemy = new Enemy(Integer.parseInt(kindId));
                    enemy.minX = Integer.parseInt(minTile) * tileMap.tileWidth + tileMap.tileWidth / 2;
                    enemy.maxX = Integer.parseInt(maxTile) * tileMap.tileWidth + tileMap.tileWidth / 2;
                    // A leaper ignores the given limits and may patrol the whole map width.
                    if (enemy.kind == Enemy.KIND_LEAPER) {
                        enemy.minX = 0;
                        enemy.maxX = tileMap.pixelWidth;
                    }
                    enemy.anim.name = name;
                    enemy.anim.tag = 8;
                    enemy.anim.posX = Integer.parseInt(objects[row][0]);
                    enemy.anim.posY = Integer.parseInt(objects[row][1]);
                    sprites.addElement(enemy.anim);
                    enemies.addElement(enemy);
                } else if ("onoff".equals(type)) {
                    // a switch (restores its saved state)
                    String name = args[0];
                    String baseName = args[1];
                    Animation anim = Animation.load(baseName + ".anim");
                    anim.playByName("off", 0);
                    anim.name = name;
                    anim.tag = 8;
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    switchAnims.addElement(anim);
                    sprites.addElement(anim);
                    for (int j = 0; j < Progress.switchRecords.size(); j++) {
                        String[] rec = (String[]) Progress.switchRecords.elementAt(j);
                        if ("0".equals(rec[0])
                                && Integer.parseInt(rec[1]) == mapId
                                && anim.name.equals(rec[2])) {
                            anim.playByName(rec[3], 0);  // restore saved state
                            break;
                        }
                    }
                } else if ("stoneBall".equals(type)) {
                    // stone ball trap
                    int ballType = Integer.parseInt(args[0]);
                    int length = Integer.parseInt(args[1]);
                    boolean leftward = "left".equals(args[2]);
                    int posX = Integer.parseInt(objects[row][0]);
                    int posY = Integer.parseInt(objects[row][1]);
                    StoneBall ball = new StoneBall(ballType, posX, posY, length, leftward);
                    stoneBalls.addElement(ball);
                } else if ("anban".equals(type)) {
                    // anban object
                    AnbanAnimator anban = new AnbanAnimator();
                    anban.anim.posX = Integer.parseInt(objects[row][0]);
                    anban.anim.posY = Integer.parseInt(objects[row][1]);
                    sprites.addElement(anban.anim);
                    trapdoors.addElement(anban);
                } else if ("dingban".equals(type)) {
                    // dingban: moves sideways, kills on contact and breaks suishi stones
                    dingbanAnim = Animation.load("dingban.anim");
                    dingbanAnim.posX = Integer.parseInt(objects[row][0]);
                    dingbanAnim.posY = Integer.parseInt(objects[row][1]);
                    dingbanAnim.tag = 9;
                    sprites.addElement(dingbanAnim);
                } else if ("suishi".equals(type)) {
                    // args[0] chooses the stone's fixed frame; stones in breakableStones are
                    // removed and replaced by debris when the dingban touches them.
                    Animation anim = Animation.load("suishi.anim");
                    anim.setFrame(Integer.parseInt(args[0]));
                    anim.posX = Integer.parseInt(objects[row][0]);
                    anim.posY = Integer.parseInt(objects[row][1]);
                    anim.tag = 8;
                    sprites.addElement(anim);
                    breakableStones.addElement(anim);
                } else if ("circlefire".equals(type)) {
                    // args are radius, direction ("1" means clockwise) and start angle; update
                    // advances each ring and tests its fireSprite against the player.
                    int posX = Integer.parseInt(objects[row][0]);
                    int posY = Integer.parseInt(objects[row][1]);
                    int radius = Integer.parseInt(args[0]);
                    boolean clockwise = "1".equals(args[1]);
                    int startAngle = Integer.parseInt(args[2]);
                    FireCircle ring = new FireCircle(posX, posY, radius, clockwise, startAngle);
                    fireRings.addElement(ring);
                } else if ("jiguan".equals(type)) {
                    // gate (kind != 1) or moving platform (kind 1)
                    String gateId = args[0];
                    String gateKind = args[1];
                    String animBase = args[2];
                    String animState = args[3];
                    if (!"1".equals(gateKind)) {
                        ToggleTrap gate = null;
                        for (int j = 0; j < gates.size(); j++) {
                            ToggleTrap other = (ToggleTrap) gates.elementAt(j);
                            if (gateId.equals(other.label)) {
                                gate = other;
                                break;
                            }
                        }
                        if (gate == null) {
                            gate = new ToggleTrap();
                            gates.addElement(gate);
                        }
                        gate.label = gateId;
                        gate.type = Integer.parseInt(gateKind);
                        gate.anim = Animation.load(animBase + ".anim");
                        gate.anim.name = gateId;
                        gate.anim.playByName(animState, 0);
                        gate.anim.posX = Integer.parseInt(objects[row][0]);
                        gate.anim.posY = Integer.parseInt(objects[row][1]);
                        sprites.addElement(gate.anim);

                        // Type 4 reads two more arguments, into firstDelay and offDuration; any
                        // other type restores its saved sequence from a switch record of type "1".
                        if (gate.type == 4) {
                            String onDur = args[4];
                            String offDur = args[5];
                            gate.firstDelay = Integer.parseInt(onDur);
                            gate.offDuration = Integer.parseInt(offDur);
                            gate.anim.tag = 9;
                            gate.anim.name = gateId;
                        } else {
                            for (int j = 0; j < Progress.switchRecords.size(); j++) {
                                String[] rec = (String[]) Progress.switchRecords.elementAt(j);
                                if ("1".equals(rec[0])
                                        && Integer.parseInt(rec[1]) == mapId
                                        && gate.anim.name.equals(rec[2])) {
                                    gate.anim.playByName(rec[3], 0);
                                    break;
                                }
                            }
                        }
                    } else {
                        // type 1: moving platform
                        Platform platform = new Platform();
                        platform.anim = Animation.load(animBase + ".anim");
                        platform.anim.name = gateId;
                        platform.anim.playByName(animState, 0);
                        platform.anim.posX = Integer.parseInt(objects[row][0]);
                        platform.anim.posY = Integer.parseInt(objects[row][1]);
                        String tileRow = args[4];
                        String tileCol = args[5];
                        String pathA = args[6];
                        String pathB = args[7];
                        String pathC = args[8];
                        String pathD = args[9];
                        platform.anim.posX = Integer.parseInt(tileCol) * tileMap.tileWidth + tileMap.tileWidth / 2;
                        platform.anim.posY = Integer.parseInt(tileRow) * tileMap.tileHeight + tileMap.tileHeight / 2;
                        platform.path = new int[] {
                                Integer.parseInt(tileRow),
                                Integer.parseInt(tileCol),
                                Integer.parseInt(pathA),
                                Integer.parseInt(pathB),
                                Integer.parseInt(pathC),
                                Integer.parseInt(pathD)
                        };
                        platform.anim.tag = 9;
                        sprites.addElement(platform.anim);
                        traps.addElement(platform);
                    }
                }
            }
        }

        // some UI animations
        if (ScriptRunner.dialogBox == null) {
            ScriptRunner.dialogBox = Animation.load("head.anim");
        }
        if (msgAnim == null) {
            msgAnim = Animation.load("msg.anim");
        }
        if (dialogAnim == null) {
            dialogAnim = Animation.load("dialog.anim");
        }

        // sort solids by type
        short[][] solids = tileMap.getBlueRects();
        // Selection sort of the solid rectangles by their type field at index 4, ascending. It
        // sorts the array returned by getBlueRects in place.
        for (int i = 0; i < solids.length - 1; i++) {
            for (int j = i + 1; j < solids.length; j++) {
                // n rectangles take n(n-1)/2 comparisons; rectangles of equal type keep no
                // guaranteed order.
                if (solids[j][4] < solids[i][4]) {
                    short[] tmp = solids[j];
                    solids[j] = solids[i];
                    solids[i] = tmp;
                }
            }
        }

        // The player joins sprites before the sort, so the hero tag 10 set above places it among
        // the other sprites.
        sprites.addElement(player.anim);

        // Arriving by teleport plays send2 sequence "2" once at the player's feet; update removes
        // it when finished.
        if (sendTriggered && send2Anim != null) {
            send2Anim.posX = player.anim.posX;
            send2Anim.posY = player.anim.posY;
            send2Anim.playByName("2", 1);
            sprites.addElement(send2Anim);
        }

        tipAnim = Animation.load("tishikuang.anim");
        tipAnim.posX = game.getWidth() / 2;
        tipAnim.posY = 40;

        // The returned animations are not kept here; these calls are made for their side effect
        // inside Animation.load, while the loading screen is still up.
        Animation.load("uiprop.anim");
        Animation.load("smap.anim");
        Animation.load("ui2.anim");
        Animation.load("blood.anim");
        Animation.load("daji.anim");
        Animation.load("prop0.anim");
        Animation.load("prop11.anim");
        Animation.load("prop12.anim");

        // A pending saved state overrides the hero placement above, so the player and camera are
        // set again after the restore.
        if (Progress.savedState != null) {
            Progress.restore();
            player.airTime = 0;
            player.stepsLeft = 5;
            player.snapToGround();
            tileMap.setViewPosition(player.anim.posX - Screen.screenWidth / 2,
                    player.anim.posY - 80 - Screen.screenHeight / 2);
        }

        // A green rectangle's fifth value is its script id. Ids listed for this map in
        // Progress.removedRecords become -1, and since update reacts only to ids above 0, those
        // triggers never fire again.
        short[][] triggers = tileMap.getGreenRects();
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                if (triggers[i][4] > 0) {
                    for (int j = 0; j < Progress.removedRecords.size(); j++) {
                        int[] record = (int[]) Progress.removedRecords.elementAt(j);
                        if (record[0] == mapId && record[1] == triggers[i][4]) {
                            triggers[i][4] = -1;   // mark trigger as "already used"
                            break;
                        }
                    }
                }
            }
        }

        // sort sprites by tag (so that lower tag renders first)
        Vector sorted = new Vector();
        while (sprites.size() > 0) {
            Animation lowest = (Animation) sprites.elementAt(0);
            for (int i = 1; i < sprites.size(); i++) {
                Animation other = (Animation) sprites.elementAt(i);
                if (other.tag < lowest.tag) {
                    lowest = other;
                }
            }
            sprites.removeElement(lowest);
            sorted.addElement(lowest);
        }
        sprites = sorted;

        // Boss maps are 10, 31, 51, 64, 82 and 21, checking bossDefeated slots 0, 1, 3, 2, 4 and
        // 4. If the slot is not 0, every gate on that map is removed from sprites and gates. Map
        // 21 has no such branch, and only maps outside this list call Progress.reset.
        int bossPresent = 0;
        if (mapId == 10) {
            if (Progress.bossDefeated[0] == 0) {
                bossOne = new BossEnemy3();
                bossPresent = 1;
            } else {
                for (int j = 0; j < gates.size(); j++) {
                    ToggleTrap gate = (ToggleTrap) gates.elementAt(j);
                    sprites.removeElement(gate.anim);
                }
                gates.removeAllElements();
            }
        } else if (mapId == 31) {
            if (Progress.bossDefeated[1] == 0) {
                bossTwo = new Boss();
                bossPresent = 1;
            } else {
                for (int j = 0; j < gates.size(); j++) {
                    ToggleTrap gate = (ToggleTrap) gates.elementAt(j);
                    sprites.removeElement(gate.anim);
                }
                gates.removeAllElements();
            }
        } else if (mapId == 51) {
            if (Progress.bossDefeated[3] == 0) {
                bossFour = new BossEnemy();
                bossPresent = 1;
            } else {
                for (int j = 0; j < gates.size(); j++) {
                    ToggleTrap gate = (ToggleTrap) gates.elementAt(j);
                    sprites.removeElement(gate.anim);
                }
                gates.removeAllElements();
            }
        } else if (mapId == 64) {
            if (Progress.bossDefeated[2] == 0) {
                bossThree = new BossEnemy2();
                bossPresent = 1;
            } else {
                for (int j = 0; j < gates.size(); j++) {
                    ToggleTrap gate = (ToggleTrap) gates.elementAt(j);
                    sprites.removeElement(gate.anim);
                }
                gates.removeAllElements();
            }
        } else if (mapId == 82) {
            if (Progress.bossDefeated[4] == 0) {
                bossFive = new BossController();
                bossPresent = 1;
            } else {
                for (int j = 0; j < gates.size(); j++) {
                    ToggleTrap gate = (ToggleTrap) gates.elementAt(j);
                    sprites.removeElement(gate.anim);
                }
                gates.removeAllElements();
            }
        } else if (mapId == 21) {
            if (Progress.bossDefeated[4] == 0) {
                bossSix = new BossController();
                bossSix.bossSprite.posX = 430;
                bossSix.bossSprite.posY = 213;
                bossPresent = 1;
            }
        } else {
            Progress.reset();
        }

        bossBarY = -10;

        // A boss map plays "4.mid"; map 0 starts no music; any other map takes pickMusic's choice.
        if (bossPresent != 0) {
            SoundPlayer.play("4.mid");
        } else if (mapId != 0) {
            SoundPlayer.play(pickMusic());
        }

        // Recording the map just loaded lets the next load find the entry label, and clearing
        // sendTriggered ends the teleport placement rule.
        prevMapId = mapId;
        sendTriggered = false;

        // Script "0" runs on every load of an id beyond WorldMap.nodes, but on other maps only on
        // the first visit, after which nodes[mapId][4] is set to 1.
        if (mapId >= WorldMap.nodes.length) {
            game.scriptRunner.startScript("0");
        } else if (WorldMap.nodes[mapId][4] == 0) {
            game.scriptRunner.startScript("0");
            WorldMap.nodes[mapId][4] = 1;
        }

        pickBanner();
        // Cleared last, so update and render resume only once the banner fields are set.
        transitioning = false;
    }

    // ---------- Update game logic for one frame ----------
    public final void update() {
        // One frame runs in this order: death check, prompt and save freezes, teleport sequence,
        // player, the first boss found, camera, shake, triggers, enemies, gates, lights, hazards,
        // platforms, props, switches, trapdoors, effect cleanup and the dingban. Anything that
        // returns early skips all later steps for that frame.
        if (transitioning) {
            return;
        }

        // if player is dead, show defeat animation and switch scene
        if (player.hp < 0) {
            // Death is hp below 0, so hp of exactly 0 keeps playing. The defeat animation is
            // loaded once, and the scene change is requested on every frame while dead.
            if (defeatAnim == null) {
                defeatAnim = Animation.load("shibai.anim");
                defeatAnim.playByName("1", 1);
                defeatAnim.posX = Screen.screenWidth / 2;
                defeatAnim.posY = Screen.screenHeight / 2;
            }
            player.updateState();
            game.changeScene(6);
            return;
        }

        // if any menu open, do nothing
        if (weaponForgePrompt || weaponEnhancePrompt || armorForgePrompt) {
            return;
        }

        // save animation logic
        if (saveAnim != null && "on".equals(saveAnim.getSequenceName())) {
            saveAnim.clips = null;
            if (saveAnim.isFinished()) {
                saveAnim.playByName("off", 0);
            }
            return;
        }

        // teleport animation logic
        if (send2Anim != null) {
            // Sequence "1" is the departure: the player sprite disappears after step 10, and when
            // the sequence ends enterMap loads the map whose decimal id is send2Anim's name, so
            // that name must hold a map id by then.
            if ("1".equals(send2Anim.getSequenceName())) {
                if (send2Anim.getStep() > 10) {
                    sprites.removeElement(player.anim);
                }
                if (send2Anim.isFinished()) {
                    send2Anim.playByName("0", 0);
                    sprites.removeElement(send2Anim);
                    sendTriggered = true;
                    enterMap(Integer.parseInt(send2Anim.name));
                }
                return;
            } else if ("2".equals(send2Anim.getSequenceName()) && send2Anim.isFinished()) {
                send2Anim.playByName("0", 0);
                sprites.removeElement(send2Anim);
            }
        }

        player.updateState();

        // update boss if present
        if (bossTwo != null) {
            bossTwo.update(player);
            if (bossTwo.isDead()) {
                game.scriptRunner.startScript("10");
                SoundPlayer.play("0.mid");
                player.cutscene = true;
                spawnBossDrops(bossTwo.anim.posX, bossTwo.anim.posY - 60);
                bossTwo = null;
                game.startBossCutscene(1);
            }
        } else if (bossOne != null) {
            bossOne.update(player);
            if (bossOne.isDefeated()) {
                SoundPlayer.play("0.mid");
                game.scriptRunner.startScript("10");
                player.cutscene = true;
                spawnBossDrops(bossOne.body.posX, bossOne.body.posY - 60);
                bossOne = null;
                game.startBossCutscene(0);
            }
        } else if (bossThree != null) {
            bossThree.update(player);
            if (bossThree.isDead()) {
                game.scriptRunner.startScript("10");
                SoundPlayer.play("0.mid");
                player.cutscene = true;
                spawnBossDrops(bossThree.sprite.posX, bossThree.sprite.posY - 60);
                bossThree = null;
                game.startBossCutscene(2);
            }
        } else if (bossFour != null) {
            bossFour.update(player);
            // Boss four drops 8 pixels per frame to groundY after its health is gone. It
            // then waits over 20 frames before the player is dropped to the ground and the
            // cutscene starts.
            if (bossFour.health <= 0 && bossFour.anim.posY < bossFour.groundY) {
                bossFour.anim.posY += 8;
                if (bossFour.anim.posY > bossFour.groundY) {
                    bossFour.anim.posY = bossFour.groundY;
                }
            } else if (bossFour.health <= 0 && !bossFour.isDead()) {
                fallCounter++;
                if (fallCounter > 20) {
                    fallCounter = 0;
                    while (player.fallStep()) {
                        player.anim.posY += 8;
                    }
                    game.scriptRunner.startScript("10");
                    SoundPlayer.play("0.mid");
                    game.startBossCutscene(3);
                }
            }
        } else if (bossFive != null) {
            bossFive.update(player);
            // Boss five calls reset whenever its health drops to 0 or below; defeat is decided
            // separately by isDefeated.
            if (bossFive.health <= 0) {
                bossFive.reset();
            }
            if (bossFive.isDefeated()) {
                while (player.fallStep()) {
                    player.anim.posY += 8;
                }
                game.scriptRunner.startScript("10");
                SoundPlayer.play("0.mid");
                game.startBossCutscene(4);
            }
        } else if (bossSix != null) {
            bossSix.update(player);
            if (bossSix.isDefeated()) {
                sprites.removeElement(bossSix.bossSprite);
                sprites.removeElement(bossSix.mirrorSprite);
                bossSix = null;
                // Unlike the other bosses, boss six moves the player down by at most one 8-pixel
                // step.
                if (player.fallStep()) {
                    player.anim.posY += 8;
                }
                game.scriptRunner.startScript("10");
                SoundPlayer.play("0.mid");
                game.startBossCutscene(5);
            }
        }

        // camera movement
        updateCamera();

        // screen shake
        if (shakeRequested && shakeTimer <= 0) {
            shakeTimer = 30;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
            if (shakeTimer % 2 == 0) {
                tileMap.viewY -= 4;
            } else {
                tileMap.viewY += 4;
            }
        }

        // check triggers (scripted areas)
        boolean noBossFight = true;
        if (bossOne != null && bossOne.active && bossOne.health > 0) {
            noBossFight = false;
        } else if (bossTwo != null && bossTwo.active && bossTwo.health > 0) {
            noBossFight = false;
        } else if (bossThree != null && bossThree.active && bossThree.health > 0) {
            noBossFight = false;
        } else if (bossFour != null && bossFour.active && bossFour.health > 0) {
            noBossFight = false;
        } else if (bossFive != null && bossFive.active && bossFive.health > 0) {
            noBossFight = false;
        } else if (bossSix != null && bossSix.active && bossSix.health > 0) {
            noBossFight = false;
        }

        if (noBossFight) {
            short[][] triggers = tileMap.getGreenRects();
            if (triggers != null) {
                short triggerId = 0;
                for (int i = 0; i < triggers.length; i++) {
                    // The player's hit point is tested as a 4x4 box centered on getHitX and
                    // getHitY; the first trigger with a positive id that overlaps is taken.
                    if (triggers[i][4] > 0
                            && GameUtil.rectsOverlap(player.getHitX() - 2, player.getHitY() - 2, 4, 4,
                            triggers[i][0], triggers[i][1], triggers[i][2], triggers[i][3])) {
                        triggerId = triggers[i][4];
                        break;
                    }
                }
                if (triggerId > 0) {
                    if (lastTriggerId != triggerId) {
                        player.stop();
                        player.leftHeld = false;
                        player.rightHeld = false;
                        game.scriptRunner.startScript(String.valueOf(triggerId));
                        lastTriggerId = triggerId;
                    }
                } else {
                    lastTriggerId = 0;
                }
            }
        }

        // update enemies
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).update(player);
        }

        // update jiguan gates
        for (int i = 0; i < gates.size(); i++) {
            ((ToggleTrap) gates.elementAt(i)).update(player);
        }

        // light effects
        for (int i = 0; i < lights.size(); i++) {
            // A light switched off plays "offing" once and is then held on its "off" sequence.
            Animation anim = (Animation) lights.elementAt(i);
            if ("offing".equals(anim.getSequenceName()) && anim.isFinished()) {
                anim.playByName("off", 0);
            }
        }

        // spikes damage player
        for (int i = 0; i < thorns.size(); i++) {
            // Every frame of overlap calls hurt for 10 with the spike's x, then pushes the player
            // 4 pixels opposite to the way they face.
            Animation anim = (Animation) thorns.elementAt(i);
            short[] playerClip = player.anim.getClip();
            short[] thornClip = anim.getClip();
            if (playerClip != null && thornClip != null) {
                if (GameUtil.rectsOverlap(
                        playerClip[0] + player.anim.posX,
                        playerClip[1] + player.anim.posY,
                        playerClip[2], playerClip[3],
                        thornClip[0] + anim.posX,
                        thornClip[1] + anim.posY,
                        thornClip[2], thornClip[3])) {
                    player.hurt(10, anim.posX);
                    if (player.facingLeft) {
                        player.anim.posX += 4;
                    } else {
                        player.anim.posX -= 4;
                    }
                }
            }
        }

        // stone ball traps
        for (int i = 0; i < stoneBalls.size(); i++) {
            // A clip overlap is only a first test; damage needs one of the StoneBall.chainOffsets
            // segments, moved to the ball's position, to cross the player's clip, and the break
            // allows one hit of 20 per ball per frame.
            StoneBall ball = (StoneBall) stoneBalls.elementAt(i);
            if (ball.type == 0) {
                continue;
            }
            short[] playerClip = player.anim.getClip();
            short[] ballClip = ball.anim.getClip();
            if (playerClip != null && ballClip != null && GameUtil.rectsOverlap(
                    playerClip[0] + player.anim.posX,
                    playerClip[1] + player.anim.posY,
                    playerClip[2], playerClip[3],
                    ballClip[0] + ball.anim.posX,
                    ballClip[1] + ball.anim.posY,
                    ballClip[2], ballClip[3])) {
                for (int k = 0; k < StoneBall.chainOffsets.length; k++) {
                    int[] offset = StoneBall.chainOffsets[k];
                    if (GameUtil.lineHitsRect(
                            offset[0] + ball.anim.posX,
                            offset[1] + ball.anim.posY,
                            offset[2] + ball.anim.posX,
                            offset[3] + ball.anim.posY,
                            playerClip[0] + player.anim.posX,
                            playerClip[1] + player.anim.posY,
                            playerClip[2], playerClip[3])) {
                        player.hurt(20, ball.anim.posX);
                        if (player.facingLeft) {
                            player.anim.posX += 4;
                        } else {
                            player.anim.posX -= 4;
                        }
                        break;
                    }
                }
            }
        }

        // A hazard may have killed the player; the rest of the frame is skipped and the death
        // branch runs next frame.
        if (player.hp < 0) {
            return;
        }

        // update moving platforms
        for (int i = 0; i < traps.size(); i++) {
            ((Platform) traps.elementAt(i)).update();
        }

        // props
        for (int i = 0; i < props.size(); i++) {
            // A base icon playing "1" is a prop already taken; it is removed once that sequence
            // ends, and i is lowered so the next element is not skipped.
            Item item = (Item) props.elementAt(i);
            if ("1".equals(item.baseIcon.getSequenceName())) {
                if (item.baseIcon.isFinished()) {
                    sprites.removeElement(item.baseIcon);
                    props.removeElement(item);
                    i--;
                }
                continue;
            }

            // let dropped items fall to the ground
            if (item.type == 18 || item.type == 19 || item.type == 22 || item.type == 23 || item.type == 24) {
                settleProp(item);
            }

            short[] playerClip = player.anim.getClip();
            if (playerClip != null) {
                // The pickup zone is an 8x4 box just above the prop's position, from x - 4 to x +
                // 4 and y - 4 to y.
                if (GameUtil.rectsOverlap(
                        playerClip[0] + player.anim.posX,
                        playerClip[1] + player.anim.posY,
                        playerClip[2], playerClip[3],
                        item.icon.posX - 4, item.icon.posY - 4, 8, 4)) {

                    // Types 18 and 19 add getPower to gold at once and start a floating number of
                    // kind 1 above the player.
                    if (item.type == 18 || item.type == 19) {
                        // add the item's value to the gold count right away
                        pickupTimer = 6;
                        player.gold += item.getPower();
                        damageNumbers.addElement(new int[] {
                                item.getPower(), 1, player.anim.posX + 5, player.anim.posY - 35, player.anim.posY - 80
                        });
                    } else if (item.type == 20) {
                        // skill scroll
                        player.stop();
                        player.leftHeld = false;
                        player.rightHeld = false;
                        // Which skill flag a skill scroll sets depends only on the current map; on any
                        // other map it sets none.
                        if (mapId == 35) {
                            player.hasSkill1 = true;
                        } else if (mapId == 19) {
                            player.hasSkill2 = true;
                        } else if (mapId == 39) {
                            player.hasSkill3 = true;
                        }
                        game.scriptRunner.startScript("9");
                    } else {
                        // Types 22 to 24 are checked for prompts in the order forge, enhance,
                        // craft, so at most one prompt opens; any other item shows the popup text
                        // instead.
                        player.pickUp(item);
                        if (item.type == 22 || item.type == 23 || item.type == 24) {
                            if (player.canForge()) {
                                weaponForgePrompt = true;
                                menuLines = new Vector();
                                GameUtil.wrapText(menuLines,
                                        "\u6309\u53f3\u8f6f\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762\u5bf9\u6b66\u5668\u8fdb\u884c\u953b\u9020",
                                        GameCanvas.font,
                                        Screen.screenWidth - 50);
                                player.stop();
                                player.leftHeld = false;
                                player.rightHeld = false;
                            } else if (player.canEnhance()) {
                                weaponEnhancePrompt = true;
                                menuLines = new Vector();
                                GameUtil.wrapText(menuLines,
                                        "\u6309\u53f3\u8f6f\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762\u5bf9\u6b66\u5668\u8fdb\u884c\u5f3a\u5316",
                                        GameCanvas.font,
                                        Screen.screenWidth - 50);
                                player.stop();
                                player.leftHeld = false;
                                player.rightHeld = false;
                            } else if (player.canCraft()) {
                                armorForgePrompt = true;
                                menuLines = new Vector();
                                GameUtil.wrapText(menuLines,
                                        "\u6309\u53f3\u8f6f\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762\u5bf9\u9632\u5177\u8fdb\u884c\u953b\u9020",
                                        GameCanvas.font,
                                        Screen.screenWidth - 50);
                                player.stop();
                                player.leftHeld = false;
                                player.rightHeld = false;
                            }
                        } else {
                            pickupText = "\u83b7\u5f97\uff1a" + item.name;  // "obtained: "
                            tipAnim.playByName("2", 1);
                        }
                    }

                    // The record key uses the current icon position, which for selected props
                    // equals the label position because they never fall; every matching record is
                    // marked collected.
                    if (item.selected) {
                        for (int j = 0; j < Progress.propRecords.size(); j++) {
                            String[] record = (String[]) Progress.propRecords.elementAt(j);
                            if (record[0].equals(String.valueOf(mapId))
                                    && record[1].equals(item.icon.posX + "x" + item.icon.posY)) {
                                record[2] = "1";
                            }
                        }
                    }
                    // The icon vanishes now and the base icon plays "1" before removal; the break
                    // lets at most one prop be picked up per frame.
                    item.baseIcon.playByName("1", 1);
                    sprites.removeElement(item.icon);
                    break;
                }
            }
        }

        // switches
        for (int i = 0; i < switchAnims.size(); i++) {
            // Only switches in "off" react: each name part between '_' is looked up with findAnim
            // and toggled between "on" and "off" through "offing" or "oning", then the switch
            // plays "oning". Nothing here sets a switch back to "off".
            Animation anim = (Animation) switchAnims.elementAt(i);
            if ("off".equals(anim.getSequenceName())) {
                short[] playerClip = player.anim.getClip();
                short[] switchClip = anim.getClip();
                if (playerClip != null && switchClip != null) {
                    if (GameUtil.rectsOverlap(
                            playerClip[0] + player.anim.posX,
                            playerClip[1] + player.anim.posY,
                            playerClip[2], playerClip[3],
                            switchClip[0] + anim.posX,
                            switchClip[1] + anim.posY,
                            switchClip[2], switchClip[3])) {

                        // toggle every animation named in this switch's name
                        String[] targets = GameUtil.split(anim.name, '_');
                        for (int k = 0; k < targets.length; k++) {
                            Animation target = findAnim(targets[k]);
                            if ("on".equals(target.getSequenceName())) {
                                target.playByName("offing", 1);
                            } else if ("off".equals(target.getSequenceName())) {
                                target.playByName("oning", 1);
                            }
                        }
                        anim.playByName("oning", 1);
                    }
                }
            } else if ("oning".equals(anim.getSequenceName()) && anim.isFinished()) {
                // The record type "0", map id, name and sequence match what the onoff branch of
                // loadMap looks up, so the switch reloads as on.
                anim.playByName("on", 0);
                // save switch state
                Progress.record(new String[] {
                        "0",
                        String.valueOf(mapId),
                        anim.name,
                        anim.getSequenceName()
                });
            }
        }

        // anban objects
        for (int i = 0; i < trapdoors.size(); i++) {
            ((AnbanAnimator) trapdoors.elementAt(i)).update();
        }

        // fading animations (suilie debris)
        for (int i = 0; i < fadingAnims.size(); i++) {
            // Debris and other fading animations leave both lists when their one-shot sequence
            // ends.
            Animation anim = (Animation) fadingAnims.elementAt(i);
            if (anim.isFinished()) {
                fadingAnims.removeElement(anim);
                sprites.removeElement(anim);
            }
        }

        // fire rings
        for (int i = 0; i < fireRings.size(); i++) {
            // The ring moves first, then its fire sprite's clip is tested; a hit costs 10 and
            // pushes the player back 4 pixels.
            FireCircle ring = (FireCircle) fireRings.elementAt(i);
            ring.advance();
            short[] playerClip = player.anim.getClip();
            short[] fireClip = ring.fireSprite.getClip();
            if (playerClip != null && fireClip != null) {
                if (GameUtil.rectsOverlap(
                        playerClip[0] + player.anim.posX,
                        playerClip[1] + player.anim.posY,
                        playerClip[2], playerClip[3],
                        fireClip[0] + ring.fireSprite.posX,
                        fireClip[1] + ring.fireSprite.posY,
                        fireClip[2], fireClip[3])) {
                    player.hurt(10, ring.fireSprite.posX);
                    if (player.facingLeft) {
                        player.anim.posX += 4;
                    } else {
                        player.anim.posX -= 4;
                    }
                }
            }
        }

        for (int i = 0; i < dajiEffects.size(); i++) {
            Animation anim = (Animation) dajiEffects.elementAt(i);
            if (anim.isFinished()) {
                sprites.removeElement(anim);
                dajiEffects.removeElement(anim);
            }
        }

        for (int i = 0; i < bloodEffects.size(); i++) {
            Animation anim = (Animation) bloodEffects.elementAt(i);
            if (anim.isFinished()) {
                sprites.removeElement(anim);
                bloodEffects.removeElement(anim);
            }
        }

        // dingban
        if (dingbanAnim != null) {
            // "oningL" and "oningR" run once and then become "onL" or "onR". While moving, it is
            // clamped to x 40 on the left and pixelWidth minus 30 on the right.
            if ("oningL".equals(dingbanAnim.getSequenceName())) {
                if (dingbanAnim.isFinished()) {
                    dingbanAnim.playByName("onL", 0);
                }
            } else if ("oningR".equals(dingbanAnim.getSequenceName())) {
                if (dingbanAnim.isFinished()) {
                    dingbanAnim.playByName("onR", 0);
                }
            } else if ("onL".equals(dingbanAnim.getSequenceName())) {
                // The dingban moves 3 pixels per frame and is clamped to x = 40 on the left and
                // pixelWidth - 30 on the right.
                dingbanAnim.posX -= 3;
                if (dingbanAnim.posX < 40) {
                    dingbanAnim.posX = 40;
                }
            } else if ("onR".equals(dingbanAnim.getSequenceName())) {
                dingbanAnim.posX += 3;
                if (dingbanAnim.posX > tileMap.pixelWidth - 30) {
                    dingbanAnim.posX = tileMap.pixelWidth - 30;
                }
            }

            short[] dingClip = dingbanAnim.getClip();
            short[] playerClip = player.anim.getClip();
            if (playerClip != null && dingClip != null) {
                if (GameUtil.rectsOverlap(
                        player.anim.posX + playerClip[0],
                        player.anim.posY + playerClip[1],
                        playerClip[2], playerClip[3],
                        dingbanAnim.posX + dingClip[0],
                        dingbanAnim.posY + dingClip[1],
                        dingClip[2], dingClip[3])) {
                    // 2000 damage on contact.
                    player.hurt(2000, dingbanAnim.posX);
                }
            }
            // A stone touched by the dingban is removed and debris spawns every 30 pixels down it:
            // for a stone at y 100 with clip y 0 and height 100, pieces appear at 120, 150 and
            // 180, and 210 is rejected because 225 is not below 200.
            for (int i = 0; i < breakableStones.size(); i++) {
                Animation stone = (Animation) breakableStones.elementAt(i);
                short[] stoneClip = stone.getClip();
                if (dingClip != null && stoneClip != null) {
                    if (GameUtil.rectsOverlap(
                            dingbanAnim.posX + dingClip[0],
                            dingbanAnim.posY + dingClip[1],
                            dingClip[2], dingClip[3],
                            stoneClip[0] + stone.posX,
                            stoneClip[1] + stone.posY,
                            stoneClip[2], stoneClip[3])) {
                        sprites.removeElement(stone);
                        breakableStones.removeElement(stone);

                        // debris pieces along the broken stone's height
                        int y = stone.posY + stoneClip[1] + 20;
                        while (y + 15 < stoneClip[1] + stoneClip[3] + stone.posY) {
                            Animation dust = Animation.load("suilie.anim");
                            dust.posX = stone.posX + 20;
                            dust.posY = y;
                            dust.playByName("0", 1);
                            sprites.addElement(dust);
                            fadingAnims.addElement(dust);
                            y += 30;
                        }
                    }
                }
            }
        }
    }

    // ---------- Camera follow logic ----------
    public final void updateCamera() {
        // Riding an object or any boss on the map centers the player at once, the view sitting 80
        // pixels higher. Otherwise the view follows with limited speed: on the ground it scrolls
        // down 8 per frame only while the player is below the middle of the view; in the air or
        // climbing it snaps down at once but rises only 8 per frame, snapping when within 10.
        if (player.ridingObject != null) {
            tileMap.setViewPosition(player.anim.posX - Screen.screenWidth / 2,
                    player.anim.posY - 80 - Screen.screenHeight / 2);
            return;
        }
        if (bossOne != null || bossTwo != null || bossThree != null ||
                bossFour != null || bossFive != null || bossSix != null) {
            tileMap.setViewPosition(player.anim.posX - Screen.screenWidth / 2,
                    player.anim.posY - 80 - Screen.screenHeight / 2);
            return;
        }

        // vertical follow
        if (player.onGround && player.ridingObject == null && player.climbingObject == null) {
            if (player.anim.posY - tileMap.viewY > Screen.screenHeight / 2) {
                tileMap.scrollView(0, 8);
            }
        } else {
            int targetY = player.anim.posY - 80 - Screen.screenHeight / 2;
            if (tileMap.viewY > targetY) {
                if (GameUtil.abs(tileMap.viewY - targetY) < 10) {
                    tileMap.setViewPosition(tileMap.viewX, targetY);
                } else {
                    tileMap.scrollView(0, -8);
                }
            } else {
                tileMap.setViewPosition(tileMap.viewX, targetY);
            }
        }

        // horizontal follow
        if (player.facingLeft) {
            if (tileMap.viewX - (player.anim.posX - Screen.screenWidth * 2 / 3) <= 6) {
                tileMap.setViewPosition(player.anim.posX - Screen.screenWidth * 2 / 3, tileMap.viewY);
            } else {
                tileMap.scrollView(-10, 0);
            }
        } else {
            if ((player.anim.posX - Screen.screenWidth / 3) - tileMap.viewX <= 6) {
                tileMap.setViewPosition(player.anim.posX - Screen.screenWidth / 3, tileMap.viewY);
            } else {
                tileMap.scrollView(10, 0);
            }
        }
    }

    // ---------- Let falling item land on ground ----------
    private void settleProp(Item item) {
        // Map-placed props never fall. Others drop 10 pixels per frame, and a 2x2 probe just above
        // the item's point is tested against the solid rectangles.
        if (item.selected) {
            return;
        }
        item.icon.posY += 10;   // fall

        short[][] solids = tileMap.getBlueRects();
        boolean air = true;
        for (int i = 0; i < solids.length; i++) {
            if (GameUtil.rectsOverlap(
                    item.icon.posX - 1, item.icon.posY - 2, 2, 2,
                    solids[i][0], solids[i][1], solids[i][2], solids[i][3])) {
                // Type 1 is a slope whose surface goes from the bottom at the left edge to the top
                // at the right edge: for rectangle x 0, y 100, width 40, height 20 and item x 10,
                // slopeY is 5 and the surface is at 115. Type 2 is the mirror image. Any other
                // type puts the item at the rectangle's vertical middle.
                if (solids[i][4] == 1) {
                    int slopeY;
                    if ((slopeY = (item.icon.posX - solids[i][0]) * solids[i][3] / solids[i][2]) >= 0) {
                        int surfaceY = solids[i][1] + solids[i][3] - slopeY;
                        // An item still above the slope surface is left in the air and the search
                        // goes on with later rectangles.
                        if (item.icon.posY > surfaceY) {
                            item.icon.posY = surfaceY;
                            air = false;
                            break;
                        }
                    }
                } else if (solids[i][4] == 2) {
                    int slopeY;
                    if ((slopeY = (solids[i][2] - item.icon.posX + solids[i][0]) * solids[i][3] / solids[i][2]) >= 0) {
                        int surfaceY = solids[i][1] + solids[i][3] - slopeY;
                        if (item.icon.posY > surfaceY) {
                            item.icon.posY = surfaceY;
                            air = false;
                            break;
                        }
                    }
                } else {
                    item.icon.posY = solids[i][1] + solids[i][3] / 2;
                    air = false;
                    break;
                }
            }
        }
        // When no solid caught the item, an anban trapdoor may catch it at the middle of its clip.
        if (air) {
            for (int i = 0; i < trapdoors.size(); i++) {
                AnbanAnimator trapdoor = (AnbanAnimator) trapdoors.elementAt(i);
                short[] clip;
                if ((clip = trapdoor.anim.getClip()) != null) {
                    if (GameUtil.rectsOverlap(
                            item.icon.posX - 1, item.icon.posY - 2, 2, 2,
                            trapdoor.anim.posX + clip[0], trapdoor.anim.posY + clip[1],
                            clip[2], clip[3])) {
                        item.icon.posY = trapdoor.anim.posY + clip[1] + clip[3] / 2;
                        break;
                    }
                }
            }
        }

        // The base icon follows the icon, so both draw and vanish at the same spot.
        item.baseIcon.posX = item.icon.posX;
        item.baseIcon.posY = item.icon.posY;
    }

    // ---------- Render everything ----------
    public final void render(Graphics graphics) {
        // Draw order: tile layers, debug overlays, bosses one and two, stone balls, sprites,
        // bosses three and four, then the HUD, hints, popup, boss bar, banner, defeat animation,
        // prompt, mana warning and debug text.
        if (transitioning) {
            renderLoading(graphics);
            return;
        }

        tileMap.drawLayers(graphics);

        if (debugMode) {
            tileMap.drawRedRects(graphics);
            tileMap.drawBlueRects(graphics);
            tileMap.drawGreenRects(graphics);
            tileMap.drawYellowRects(graphics);
            tileMap.drawLabels(graphics);
        }

        if (bossOne != null) {
            bossOne.draw(graphics);
        }
        if (bossTwo != null) {
            bossTwo.render(graphics);
        }
        for (int i = 0; i < stoneBalls.size(); i++) {
            ((StoneBall) stoneBalls.elementAt(i)).paint(graphics, tileMap.viewX, tileMap.viewY);
        }
        for (int i = 0; i < sprites.size(); i++) {
            Animation anim = (Animation) sprites.elementAt(i);
            anim.draw(graphics, tileMap.viewX, tileMap.viewY);
            // Animations advance here, once per drawn frame, so the isFinished and getStep checks
            // in update see the state left by the last render.
            anim.advance();

            if (debugMode) {
                short[] clip;
                if ((clip = anim.getClip()) != null) {
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.setColor(16711680);
                    graphics.drawRect(
                            anim.posX - tileMap.viewX + clip[0],
                            anim.posY - tileMap.viewY + clip[1],
                            clip[2], clip[3]);
                }
                short[] box;
                if ((box = anim.getBox()) != null) {
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.setColor(255);
                    graphics.drawRect(
                            anim.posX - tileMap.viewX + box[0],
                            anim.posY - tileMap.viewY + box[1],
                            box[2], box[3]);
                }
            }
        }
        if (bossThree != null) {
            bossThree.paint(graphics);
        }
        if (bossFour != null) {
            bossFour.draw(graphics);
        }

        msgAnim.drawAt(graphics, 0, 0, 128, game.getHeight());

        // HP, MP and EXP bars
        if (hpIcon != null) {
            // Each bar is clipped to a width in proportion to its value: hp 50 of 200 on an
            // 80-pixel image shows 20 pixels.
            graphics.setClip(21, 0, player.hp * hpIcon.getWidth() / player.maxHp, game.getHeight());
            graphics.drawImage(hpIcon, 21, Screen.screenHeight + 16, 0);
            graphics.setClip(28, 0, player.mp * mpIcon.getWidth() / player.maxMp, game.getHeight());
            graphics.drawImage(mpIcon, 28, Screen.screenHeight + 11, 0);
            graphics.setClip(29, 0, player.exp * expIcon.getWidth() / player.getNextExp(), game.getHeight());
            graphics.drawImage(expIcon, 29, Screen.screenHeight + 34, 0);
        }

        graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        // drawCoins and drawNumber draw the lowest digit at the given x and move left, so both
        // numbers are right-aligned at 170 and 102.
        drawCoins(graphics, 170, Screen.screenHeight + 70);

        if (pickupTimer % 2 == 0) {
            drawNumber(graphics, player.gold, 102, Screen.screenHeight + 69);
        }
        if (--pickupTimer < 0) {
            pickupTimer = 0;
        }

        // Floating numbers move and expire here in render, 8 pixels per drawn frame.
        if (smallDigits != null) {
            for (int i = 0; i < damageNumbers.size(); i++) {
                int[] entry = (int[]) damageNumbers.elementAt(i);
                entry[3] -= 8;
                if (entry[3] < entry[4]) {
                    damageNumbers.removeElementAt(i);
                    i--;
                } else {
                    drawDamage(graphics, entry[0], entry[1], entry[2], entry[3]);
                }
            }
        }

        graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        short[] sendBox;
        // The probe is a 2x2 point 30 pixels above the player's position, the same one
        // onKeyPressed tests, so the hint shows exactly when 5 or fire will act.
        if (sendAnim != null && game.state == 0
                && (sendBox = sendAnim.getClip()) != null) {
            if (GameUtil.rectsOverlap(
                    player.anim.posX - 1, player.anim.posY - 30, 2, 2,
                    sendBox[0] + sendAnim.posX, sendBox[1] + sendAnim.posY,
                    sendBox[2], sendBox[3])) {
                graphics.setColor(16777215);
                String hint = "\u63095\u952e\u5f00\u59cb\u4f20\u9001";  // "press 5 to teleport"
                graphics.drawString(hint,
                        (game.getWidth() - graphics.getFont().stringWidth(hint)) / 2,
                        Screen.screenHeight - graphics.getFont().getHeight() - 2, 0);
            }
        }

        short[] saveBox;
        if (saveAnim != null && game.state == 0
                && (saveBox = saveAnim.getClip()) != null) {
            if (GameUtil.rectsOverlap(
                    player.anim.posX - 1, player.anim.posY - 30, 2, 2,
                    saveBox[0] + saveAnim.posX, saveBox[1] + saveAnim.posY,
                    saveBox[2], saveBox[3])) {
                graphics.setColor(16777215);
                String hint = "\u63095\u952e\u5f00\u59cb\u5b58\u6863";  // "press 5 to save"
                graphics.drawString(hint,
                        (game.getWidth() - graphics.getFont().stringWidth(hint)) / 2,
                        Screen.screenHeight - graphics.getFont().getHeight() - 2, 0);
            }
        }

        // The text is centered on the full canvas width and clipped to the box; sequence "2" gives
        // way to "3", and pickupText is cleared when "3" ends.
        if (pickupText != null) {
            tipAnim.draw(graphics, 0, 0);
            short[] tipBox;
            if ((tipBox = tipAnim.getClip()) != null) {
                graphics.setColor(16777215);
                graphics.setClip(tipBox[0] + tipAnim.posX, tipBox[1] + tipAnim.posY,
                        tipBox[2], tipBox[3]);
                graphics.drawString(pickupText,
                        (game.getWidth() - graphics.getFont().stringWidth(pickupText)) / 2,
                        tipBox[1] + tipAnim.posY + (tipBox[3] - graphics.getFont().getHeight()) / 2, 0);
            }

            if ("2".equals(tipAnim.getSequenceName())) {
                if (tipAnim.isFinished()) {
                    tipAnim.playByName("3", 1);
                }
            } else if ("3".equals(tipAnim.getSequenceName())) {
                if (tipAnim.isFinished()) {
                    pickupText = null;
                }
            }
            tipAnim.advance();
        }

        // boss health bar
        if (bossOne != null && bossOne.active) {
            drawBossBar(graphics, bossOne.health, bossOne.maxHealth);
        } else if (bossTwo != null && bossTwo.active) {
            drawBossBar(graphics, bossTwo.health, bossTwo.maxHealth);
        } else if (bossThree != null && bossThree.active) {
            drawBossBar(graphics, bossThree.health, bossThree.maxHealth);
        } else if (bossFour != null && bossFour.active) {
            drawBossBar(graphics, bossFour.health, bossFour.maxHealth);
        } else if (bossFive != null && bossFive.active) {
            drawBossBar(graphics, bossFive.health, bossFive.maxHealth);
        } else if (bossSix != null && bossSix.active) {
            drawBossBar(graphics, bossSix.health, bossSix.maxHealth);
        }

        renderSlideBar(graphics);

        if (defeatAnim != null) {
            defeatAnim.draw(graphics, 0, 0);
            defeatAnim.advance();
        }

        // crafting menus
        if ((weaponForgePrompt || weaponEnhancePrompt || armorForgePrompt) && menuLines != null) {
            dialogAnim.drawAt(graphics, 0, 0, game.getWidth() / 2, game.getHeight());
            graphics.setColor(16777215);
            graphics.setClip(0, 0, Screen.screenWidth, game.getHeight());
            int y = game.getHeight() - 70;
            for (int i = 0; i < menuLines.size(); i++) {
                graphics.drawString((String) menuLines.elementAt(i), 20, y, 0);
                y += GameCanvas.font.getHeight() + 2;
            }
        }

        // The warning shows while player.mpWarnTimer is positive; render counts it down one per
        // frame.
        if (player.mpWarnTimer > 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, Screen.screenWidth, game.getHeight());
            graphics.drawString("\u6cd5\u529b\u4e0d\u8db3!",  // "not enough mana!"
                    Screen.screenWidth / 2, game.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            player.mpWarnTimer--;
        }

        // In debug mode the map id and free/total memory are shown, and a collection runs every 11
        // frames.
        if (debugMode) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.drawString("mapIdx:" + mapId, 2, 2, 0);
            long freeMemory = Runtime.getRuntime().freeMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            graphics.drawString(freeMemory + "/" + totalMemory, 2, 22, 0);
            debugFrame++;
            if (debugFrame > 10) {
                Runtime.getRuntime().gc();
                debugFrame = 0;
            }
        }
    }

    public final Animation findAnim(String name) {
        // Returns the first sprite with that name in the sorted list, or null when none has it;
        // with duplicate names the earlier one wins.
        for (int i = 0; i < sprites.size(); i++) {
            Animation anim = (Animation) sprites.elementAt(i);
            if (anim.name.equals(name)) {
                return anim;
            }
        }
        return null;
    }

    // ---------- Loading screen ----------
    private void renderLoading(Graphics graphics) {
        // The tip is centered on the whole canvas and the icon runs along the bottom edge.
        graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
        graphics.setColor(16777215);
        graphics.drawString(loadingTips[loadingTipIndex],
                (game.getWidth() - GameCanvas.font.stringWidth(loadingTips[loadingTipIndex])) / 2,
                (game.getHeight() - GameCanvas.font.getHeight()) / 2, 0);
        graphics.drawImage(loadingIcon, loadingX, game.getHeight() - 3, 0);
        loadingX += GameUtil.randomRange(2, 10);
        if (loadingX > game.getWidth() - 30) {
            loadingX = game.getWidth() - 30;
        }
    }

    // ---------- Pick the area banner for the current map ----------
    private void pickBanner() {
        // The first group containing mapId gives the area index 0 to 4, and the image is that
        // index plus 1 followed by ".png": map 40 is in the cave group and would show "2.png".
        int bannerIndex = -1;
        for (int j = 0; j < forestMapIds.length; j++) {
            if (forestMapIds[j] == mapId) {
                bannerIndex = 0;   // 1.png
                break;
            }
        }
        if (bannerIndex == -1) {
            for (int j = 0; j < caveMapIds.length; j++) {
                if (caveMapIds[j] == mapId) {
                    bannerIndex = 1;
                    break;
                }
            }
        }
        if (bannerIndex == -1) {
            for (int j = 0; j < templeMapIds.length; j++) {
                if (templeMapIds[j] == mapId) {
                    bannerIndex = 2;
                    break;
                }
            }
        }
        if (bannerIndex == -1) {
            for (int j = 0; j < ruinMapIds.length; j++) {
                if (ruinMapIds[j] == mapId) {
                    bannerIndex = 3;
                    break;
                }
            }
        }
        if (bannerIndex == -1) {
            for (int j = 0; j < finalMapIds.length; j++) {
                if (finalMapIds[j] == mapId) {
                    bannerIndex = 4;
                    break;
                }
            }
        }
        bannerImage = null;
        // bannerImage is cleared for every map and reloaded only when the area differs from the
        // last one shown. Maps outside all five groups show no banner.
        if (bannerIndex != -1 && bannerIndex != lastBannerIndex) {
            lastBannerIndex = bannerIndex;
            bannerImage = Animation.loadImage((lastBannerIndex + 1) + ".png");
        }
        // The slide always restarts from an empty line, even when no new banner was loaded.
        slideX = 0;
        slideY = 80;
        slideStep = 0;
    }

    private void renderSlideBar(Graphics graphics) {
        // Drawing is clipped to the top 81 rows. First the line at y 80 grows 14 pixels per frame
        // across the canvas, about 18 frames on a 240-wide screen. Then the banner rises 2 pixels
        // per frame until its bottom meets the line, is held there for 10 frames while slideStep
        // counts, and sinks 2 per frame until slideY passes 88, when it is dropped.
        if (bannerImage == null || game.state != 0) {
            return;
        }
        graphics.setClip(0, 0, game.getWidth(), 81);
        graphics.setColor(212, 140, 63);
        if (slideX < game.getWidth()) {
            slideX += 14;
            graphics.drawLine(0, 80, slideX, 80);
            return;
        }
        graphics.drawImage(bannerImage,
                (game.getWidth() - bannerImage.getWidth()) / 2,
                slideY, 0);
        graphics.drawLine(0, 80, game.getWidth(), 80);
        if (slideStep < 10) {
            slideY -= 2;
            if (slideY <= 80 - bannerImage.getHeight()) {
                slideY = 80 - bannerImage.getHeight();
                slideStep++;
            }
        } else {
            slideY += 2;
            if (slideY > 88) {
                bannerImage = null;
            }
        }
    }

    // ---------- Boss health bar ----------
    public static final void drawBossBar(Graphics graphics, int hp, int maxHp) {
        // The fill is clipped to a width in proportion to health: 30 of 60 on a 100-pixel fill
        // shows 50 pixels, offset 2 pixels inside the frame.
        if (++bossBarY > 0) {
            bossBarY = 0;
        }
        int barX = (Screen.screenWidth - bossBarBack.getWidth()) / 2;
        graphics.drawImage(bossBarBack, barX, bossBarY, 0);
        graphics.setClip(barX + 2, 0, hp * bossBarFill.getWidth() / maxHp, 50);
        graphics.drawImage(bossBarFill, barX + 2, bossBarY, 0);
    }

    // ---------- Key handling ----------
    public final void onKeyReleased(int key) {
        // Releases are ignored in the same states that block presses. Keys 1 and 3 clear their
        // held flag; the down action does nothing; releasing left or right while in the air also
        // stops the player.
        if (transitioning || player.hp < 0 || player.cutscene) {
            return;
        }
        if (weaponForgePrompt || weaponEnhancePrompt || armorForgePrompt) {
            return;
        }
        if (saveAnim != null && "on".equals(saveAnim.getSequenceName())) {
            return;
        }
        if (send2Anim != null && !"0".equals(send2Anim.getSequenceName())) {
            return;
        }
        if (key == Canvas.KEY_NUM1) {
            player.leftHeld = false;
        } else if (key == Canvas.KEY_NUM3) {
            player.rightHeld = false;
        }
        int gameAction;
        if ((gameAction = game.getGameAction(key)) == Canvas.DOWN) {
            return;
        }
        if (gameAction == Canvas.LEFT) {
            player.leftHeld = false;
            if (!player.onGround) {
                player.stop();
            }
        } else if (gameAction == Canvas.RIGHT) {
            player.rightHeld = false;
            if (!player.onGround) {
                player.stop();
            }
        }
    }

    public final void onKeyPressed(int key) {
        // Checks run in priority order: loading, death, open prompt, cutscene, save and teleport
        // animations, then menu keys, the number keys, the teleport and save points and finally
        // the directions and jump.
        if (transitioning) {
            return;
        }
        if (player.hp < 0) {
            // Once the defeat animation has finished, any key leaves the scene.
            if (defeatAnim != null && defeatAnim.isFinished()) {
                game.scenes.switchTo(2);
            }
            return;
        }

        if (weaponForgePrompt || weaponEnhancePrompt || armorForgePrompt) {
            // Only the key translated to 2 is accepted; it clears the block flag that belongs to
            // the open prompt, opens the forge menu on the matching tab and closes all three
            // prompts.
            if (game.translateKey(key) == 2) {
                if (weaponForgePrompt) {
                    player.blockForge = false;
                    game.forgeMenu.setTab(ForgeMenu.TAB_ATTACK);
                } else if (weaponEnhancePrompt) {
                    player.blockEnhance = false;
                    game.forgeMenu.setTab(ForgeMenu.TAB_ATTACK);
                } else {
                    player.blockArmorForge = false;
                    game.forgeMenu.setTab(ForgeMenu.TAB_DEFENSE);
                }
                game.state = 3;
                weaponForgePrompt = false;
                weaponEnhancePrompt = false;
                armorForgePrompt = false;
                menuLines = null;
            }
            return;
        }

        if (player.cutscene) {
            return;
        }
        if (saveAnim != null && "on".equals(saveAnim.getSequenceName())) {
            return;
        }
        if (send2Anim != null && !"0".equals(send2Anim.getSequenceName())) {
            return;
        }

        int action;
        if ((action = game.translateKey(key)) == 1) {
            game.scenes.switchTo(6);
            return;
        }
        if (action == 2) {
            game.forgeMenu.setTab(ForgeMenu.TAB_ATTACK);
            game.state = 3;
            return;
        }
        // '*' attacks, or in debug mode opens the world map to jump to any map.
        if (key == Canvas.KEY_STAR) {
            if (debugMode) {
                game.worldMap.teleportMode = true;
                game.worldMap.debugMode = true;
                game.worldMap.init();
                game.state = 2;
            } else {
                player.attack();
            }
            return;
        }
        if (key == Canvas.KEY_POUND) {
            game.worldMap.teleportMode = false;
            game.worldMap.init();
            game.state = 2;
            return;
        }
        if (key == Canvas.KEY_NUM0) {
            return;
        }
        // Keys 1 and 3 are a single step: the held flag is set only for the move call and cleared
        // again at once.
        if (key == Canvas.KEY_NUM1) {
            player.leftHeld = true;
            player.facingLeft = true;
            player.moveLeft();
            player.idle();
            player.leftHeld = false;
            return;
        }
        if (key == Canvas.KEY_NUM3) {
            player.rightHeld = true;
            player.facingLeft = false;
            player.moveRight();
            player.idle();
            player.rightHeld = false;
            return;
        }
        if (key == Canvas.KEY_NUM7) {
            player.swing();
            return;
        }
        if (key == Canvas.KEY_NUM9) {
            player.cast();
            return;
        }

        int gameAction = game.getGameAction(key);
        short[] sendBox;
        // '5' or fire near the teleport opens the world map in teleport mode. This
        // check comes before the save point and before fire is treated as a jump.
        if (sendAnim != null && (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
                && (sendBox = sendAnim.getClip()) != null) {
            if (GameUtil.rectsOverlap(
                    player.anim.posX - 1, player.anim.posY - 30, 2, 2,
                    sendBox[0] + sendAnim.posX, sendBox[1] + sendAnim.posY,
                    sendBox[2], sendBox[3])) {
                player.stop();
                player.leftHeld = false;
                player.rightHeld = false;
                game.worldMap.teleportMode = true;
                game.worldMap.init();
                game.state = 2;
                return;
            }
        }

        short[] saveBox;
        // The save point is checked only after the teleport pad; when neither box contains the
        // probe, fire falls through to the jump below.
        if (saveAnim != null && (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
                && (saveBox = saveAnim.getClip()) != null) {
            if (GameUtil.rectsOverlap(
                    player.anim.posX - 1, player.anim.posY - 30, 2, 2,
                    saveBox[0] + saveAnim.posX, saveBox[1] + saveAnim.posY,
                    saveBox[2], saveBox[3])) {
                player.stop();
                player.leftHeld = false;
                player.rightHeld = false;
                GameCanvas.saveRequested = true;
                return;
            }
        }

        // Up stops the player on the ground and makes them idle in the air.
        if (gameAction == Canvas.UP) {
            if (player.onGround) {
                player.stop();
            } else {
                player.idle();
            }
            return;
        }
        if (gameAction == Canvas.DOWN) {
            player.crouch();
            return;
        }
        if (gameAction == Canvas.LEFT) {
            player.leftHeld = true;
            player.moveLeft();
            return;
        }
        if (gameAction == Canvas.RIGHT) {
            player.rightHeld = true;
            player.moveRight();
            return;
        }
        if (gameAction == Canvas.FIRE) {
            player.jump();
        }
    }

    // ---------- Spawn effects ----------
    public static final void spawnDaji(int posX, int posY) {
        // Effects are appended after the sort, so they draw over everything already in sprites;
        // update removes them when their one-shot sequence ends.
        Animation daji = Animation.load("daji.anim");
        daji.posX = posX;
        daji.posY = posY;
        daji.playByName("0", 1);
        dajiEffects.addElement(daji);
        sprites.addElement(daji);
    }

    public static final void spawnBlood(int posX, int posY, boolean left) {
        Animation blood = Animation.load("blood.anim");
        blood.posX = posX;
        blood.posY = posY;
        // When randomRange(1, 2) returns 1 the first variant plays, otherwise the second, in the
        // direction given by left.
        if (GameUtil.randomRange(1, 2) == 1) {
            if (left) {
                blood.playByName("left1", 1);
            } else {
                blood.playByName("right1", 1);
            }
        } else {
            if (left) {
                blood.playByName("left2", 1);
            } else {
                blood.playByName("right2", 1);
            }
        }
        bloodEffects.addElement(blood);
        sprites.addElement(blood);
    }

    // ---------- Draw floating numbers ----------
    private static void drawDamage(Graphics graphics, int value, int kind, int posX, int posY) {
        // World position becomes screen position; digits go right to left from posX, then one
        // extra cell follows to their left. For 125 of kind 1 at screen x 100, digits 5, 2 and 1
        // land at 100, 94 and 88 and the extra cell at 82. A value of 0 draws no digits, only the
        // extra cell.
        int screenX = posX - tileMap.viewX;
        int screenY = posY - tileMap.viewY;
        int digit;
        if (kind == 1) {
            int num = value;
            while (num > 0) {
                digit = num % 10;
                Animation.drawRegion(graphics, smallDigits, digit * 6, 0, 6, 10, 0, screenX, screenY);
                screenX -= 6;
                num /= 10;
            }
            // The extra cell is the eleventh in the small strip, just after the ten digit cells.
            Animation.drawRegion(graphics, smallDigits, 60, 0, 6, 10, 0, screenX, screenY);
        } else if (kind == 2) {
            int num = value;
            while (num > 0) {
                digit = num % 10;
                Animation.drawRegion(graphics, mediumDigits, digit * 8, 0, 8, 8, 0, screenX, screenY);
                screenX -= 8;
                num /= 10;
            }
            Animation.drawRegion(graphics, mediumDigits, 80, 0, 8, 8, 0, screenX, screenY);
        }
    }

    public static final void drawNumber(Graphics graphics, int number, int posX, int posY) {
        int num = number;
        // Zero is drawn as a single 0 here, since the loop below draws nothing for it; negative
        // numbers draw nothing.
        if (num == 0) {
            Animation.drawRegion(graphics, smallDigits, 0, 0, 6, 10, 0, posX, posY);
            return;
        }
        while (num > 0) {
            int digit = num % 10;
            Animation.drawRegion(graphics, smallDigits, digit * 6, 0, 6, 10, 0, posX, posY);
            posX -= 6;
            num /= 10;
        }
    }

    public static final void drawCoins(Graphics graphics, int posX, int posY) {
        int coins;
        // Same digit layout as drawNumber, but for player.coins in the gold digit strip.
        if ((coins = player.coins) == 0) {
            Animation.drawRegion(graphics, goldDigits, 0, 0, 6, 10, 0, posX, posY);
            return;
        }
        while (coins > 0) {
            int digit = coins % 10;
            Animation.drawRegion(graphics, goldDigits, digit * 6, 0, 6, 10, 0, posX, posY);
            posX -= 6;
            coins /= 10;
        }
    }

    // ---------- Decide which music to play ----------
    public static final String pickMusic() {
        // Groups are checked in the order forest, cave, temple, ruin, final, then a few single
        // ids; any other id gets "0.mid". Map 41 is in no group and falls to the extra cases,
        // giving "2.mid".
        String music = null;
        for (int i = 0; i < forestMapIds.length; i++) {
            if (mapId == forestMapIds[i]) {
                music = "2.mid";
                break;
            }
        }
        if (music == null) {
            for (int i = 0; i < caveMapIds.length; i++) {
                if (mapId == caveMapIds[i]) {
                    music = "2.mid";
                    break;
                }
            }
        }
        if (music == null) {
            for (int i = 0; i < templeMapIds.length; i++) {
                if (mapId == templeMapIds[i]) {
                    music = "3.mid";
                    break;
                }
            }
        }
        if (music == null) {
            for (int i = 0; i < ruinMapIds.length; i++) {
                if (mapId == ruinMapIds[i]) {
                    music = "3.mid";
                    break;
                }
            }
        }
        if (music == null) {
            for (int i = 0; i < finalMapIds.length; i++) {
                if (mapId == finalMapIds[i]) {
                    music = "0.mid";
                    break;
                }
            }
        }
        if (music == null) {
            if (mapId == 7 || mapId == 9 || mapId == 16 || mapId == 17 || mapId == 20) {
                music = "2.mid";
            } else if (mapId == 54 || mapId == 57 || mapId == 63) {
                music = "3.mid";
            } else if (mapId == 26 || mapId == 30) {
                music = "3.mid";
            } else if (mapId == 41 || mapId == 48 || mapId == 49) {
                music = "2.mid";
            } else if (mapId == 74 || mapId == 80 || mapId == 81) {
                music = "0.mid";
            }
        }
        if (music == null) {
            music = "0.mid";
        }
        return music;
    }

    // ---------- Drop items where a boss was defeated (once per map) ----------
    public static final void spawnBossDrops(int centerX, int posY) {
        // Thirteen items drop once per map load: five of type 24, five of 22 and three of 23, each
        // within 60 pixels sideways and 15 vertically of the given point. An x closer than 40 to
        // either map edge is picked again from 60 pixels further in.
        if (bossDropsSpawned) {
            return;
        }
        bossDropsSpawned = true;
        for (int i = 0; i < 13; i++) {
            Item item = null;
            if (i < 5) {
                item = new Item(24);
            } else if (i < 10) {
                item = new Item(22);
            } else {
                item = new Item(23);
            }
            item.icon.playByName("0", 0);
            int x;
            if ((x = centerX + GameUtil.randomRange(-60, 60)) < 40) {
                x = GameUtil.randomRange(40, 100);
            } else if (x > tileMap.pixelWidth - 40) {
                x = GameUtil.randomRange(tileMap.pixelWidth - 100, tileMap.pixelWidth - 40);
            }
            item.setPosition(x, posY + GameUtil.randomRange(-15, 15));
            props.addElement(item);
            sprites.addElement(item.icon);
            sprites.addElement(item.baseIcon);
        }
    }

    // ---------- Static helpers ----------
    static final void reloadMap(MapScene scene) {
        // Static entry point that the loader thread in enterMap uses to run loadMap on the scene
        // it captured.
        scene.loadMap();
    }

    /**
     * Returns the value it sets, and incrementExceptionCount returns the new count, so the loader
     * thread can test it in one expression.
     */
    static final int setExceptionCount(int count) {
        exceptionCount = count;
        return count;
    }

    static final int incrementExceptionCount() {
        return ++exceptionCount;
    }
}
