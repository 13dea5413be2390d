/*
 * Plays the whole game through the Play helpers: the title, new game, the in-game menu and sound,
 * saving and Continue, death, triggers between maps, and the world map with teleports and debug
 * jumps. Tests tell where control is by game.state: 0 the map, 1 a running script, 2 the world
 * map, 4 a menu, 6 the defeat. Arrival positions are checked against each map's hero markers,
 * which are named by the map the player came from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import util.SoundPlayer;

/** The run as a whole: title, new game, menus, saving, the maps joined by triggers and the world map. */
public class GameFlowTest extends Play {

    /**
     * Reads one screen pixel with getRGB and drops the alpha byte, so colours compare as 0xRRGGBB.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startsFullScreenOnTheTitle() {
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        // The state before any frame has run, so the title is up from the start.
        assertEquals(4, stateAtStart);
        frame();
        assertEquals(0x301018, pixel(2, 2));   // the title's backdrop
        boolean chosenLine = false;             // the chosen line is drawn yellow (0xffcc00)
        // Scans the screen's middle for a near-yellow pixel: red above 0xc0, green above 0x90 and
        // blue below 0x40. This accepts shades close to 0xffcc00 as well as the exact value.
        for (int y = 100; y < 220 && !chosenLine; y++) {
            for (int x = 60; x < 180 && !chosenLine; x++) {
                int c = pixel(x, y);
                chosenLine = (c >> 16) > 0xc0 && (c >> 8 & 0xff) > 0x90 && (c & 0xff) < 0x40;
            }
        }
        assertTrue(chosenLine);
    }

    @Test
    public void newGameClearsTheRunAndPlaysTheOpeningOfMap0() {
        // Gold and a boss slot are set first so the test can show that New game clears them. A new
        // Player2 is made, and Progress.begin empties bossDefeated.
        MapScene.player.gold = 999;
        Progress.bossDefeated[0] = 1;
        // The title's first line is New game, so FIRE chooses it.
        game.scenes.switchTo(2);
        key(FIRE);
        assertEquals(1, game.state);            // script "0" of map 0
        runScript();
        frame();
        Player2 p = MapScene.player;
        assertEquals(0, MapScene.mapId);
        assertEquals(0, game.state);
        assertEquals(24, p.anim.posX);          // hero(0)
        assertEquals(208, p.anim.posY);
        assertEquals(0, p.gold);
        assertEquals(0, Progress.bossDefeated[0]);
        assertNull(sprite("elder"));            // the opening walked him off and removed him
        // Map 0's world-map node is marked visited.
        assertEquals(1, WorldMap.nodes[0][4]);
    }

    @Test
    public void triggerRunsItsScriptToTheNextMap() {
        newGame();
        enter(7, 0);
        // Puts the player just left of map 7's trigger. Up to 20 frames are given for the map to
        // change.
        place(450, 208);
        press(RIGHT);
        for (int i = 0; i < 20 && MapScene.mapId == 7; i++) {
            frame();
        }
        assertEquals(10, MapScene.mapId);       // script 3: loadmap 10
        assertEquals(40, MapScene.player.anim.posX);    // hero(7)
        assertEquals(216, MapScene.player.anim.posY);
    }

    @Test
    public void savingAtTheSavePointAndContinueRestoreTheRun() {
        newGame();
        enter(19, 16);
        Player2 p = MapScene.player;
        p.gold = 345;
        p.hasSkill2 = true;
        p.addItem(new Item(2));
        p.weapon = (Item) p.bag.lastElement();
        place(56, 208);                         // the save point of map 19
        // FIVE at the save point saves. The save point's animation plays "on" and is back to "off"
        // within 15 frames.
        key(FIVE);
        frame();
        assertEquals("on", MapScene.saveAnim.getSequenceName());
        frames(15);
        assertEquals("off", MapScene.saveAnim.getSequenceName());
        // The player moves away and loses the gold after the save, so the checks below pass only
        // if Continue restores the saved values.
        place(300, 208);
        p.gold = 0;

        // Two DOWNs move from Resume to Title, and FIRE opens the title. A save now exists, so its
        // lines are New game, Continue, Sound, Exit, and one DOWN selects Continue.
        key(SOFT1);                             // in-game menu: Resume, Sound, Title
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(DOWN);                              // title: New game, Continue, ...
        key(FIRE);
        runScript();
        // Fetched again because startRun made a new Player2.
        p = MapScene.player;
        assertEquals(19, MapScene.mapId);
        assertEquals(0, game.state);
        assertEquals(56, p.anim.posX);
        assertEquals(208, p.anim.posY);
        assertEquals(345, p.gold);
        assertTrue(p.hasSkill2);
        // restore rebuilds each item from its type, so the weapon is a new Item of type 2 that is
        // also in the bag.
        assertEquals(2, p.weapon.type);
        assertTrue(p.bag.contains(p.weapon));
    }

    @Test
    public void inGameMenuSwitchesTheSoundAndResumes() {
        newGame();
        boolean sound = SoundPlayer.enabled;
        // The in-game menu lists Resume, Sound, Title. DOWN selects Sound, each FIRE flips enabled
        // so two presses bring it back, and UP then FIRE resumes.
        key(SOFT1);
        assertEquals(4, game.state);
        assertNotNull(game.scenes.cache);       // the map stands behind the menu
        key(DOWN);
        key(FIRE);
        assertEquals(!sound, SoundPlayer.enabled);
        key(FIRE);
        assertEquals(sound, SoundPlayer.enabled);
        key(UP);
        key(FIRE);
        assertEquals(0, game.state);
        // A frame later the game is still on the map.
        frame();
        assertEquals(0, game.state);
    }

    @Test
    public void deathShowsTheDefeatAndAKeyReturnsToTheTitle() {
        newGame();
        // With 5 hp, walking right from x 140 runs into the spikes within 5 frames and drops hp
        // below 0.
        MapScene.player.hp = 5;
        place(140, 208);
        press(RIGHT);
        frames(5);                              // into the spikes at 152
        assertTrue(MapScene.player.hp < 0);
        assertEquals(6, game.state);
        key(FIRE);                              // not before the defeat has played
        assertEquals(6, game.state);
        // After 15 frames the defeat has played, and FIRE returns to the title.
        frames(15);
        key(FIRE);
        assertEquals(4, game.state);
        key(FIRE);                              // the title's first line starts a new game
        assertEquals(0, MapScene.mapId);
        // The new player starts with 200 hp.
        assertEquals(200, MapScene.player.hp);
    }

    /** From map 7's teleport point to map 16, the next red point visited, as a player does it. */
    private static void teleportFrom7To16() {
        place(440, 208);                        // at the teleport
        key(FIVE);
        assertEquals(2, game.state);
        key(FIRE);                              // closes the hint
        key(RIGHT);                             // the next red point that was visited: 16
        key(FIRE);
        assertEquals(0, game.state);
        // Up to 60 frames are given for the teleport to leave map 7.
        for (int i = 0; i < 60 && MapScene.mapId == 7; i++) {
            frame();
        }
    }

    @Test
    public void worldMapOpensAndTeleportsBetweenVisitedPoints() {
        newGame();
        // Visiting maps 16 and 7 marks both as visited before the world map is opened. POUND opens
        // it and POUND closes it.
        enter(16, 10);
        enter(7, 0);
        key(POUND);
        assertEquals(2, game.state);
        key(POUND);
        assertEquals(0, game.state);
        teleportFrom7To16();
        assertEquals(16, MapScene.mapId);
        assertEquals(440, MapScene.player.anim.posX);
        frames(30);
        // After 30 frames the arrival animation is done and the player's anim is drawn again.
        assertEquals("0", MapScene.send2Anim.getSequenceName());   // the arrival has played
        assertTrue(MapScene.sprites.contains(MapScene.player.anim));
    }

    @Test
    public void aPauseAfterATeleportPutsThePlayerOnMap6sMarkerWhoseExitLeadsOnFootToMap7() {
        newGame();
        enter(16, 10);
        enter(7, 0);
        teleportFrom7To16();
        midlet.pauseApp();                      // the teleport ended with map 16's load
        settle();
        runScript();
        midlet.startApp();
        frames(10);
        // After the pause, the run resumes on map 6 at the marker for arrivals from 16, standing
        // on ground. Walking right for up to 200 frames then reaches map 7.
        assertEquals(6, MapScene.mapId);
        assertEquals(120, MapScene.player.anim.posX);   // hero(16)
        assertEquals(208, MapScene.player.anim.posY);
        assertTrue(MapScene.player.onGround);
        press(RIGHT);
        for (int i = 0; i < 200 && MapScene.mapId == 6; i++) {
            frame();
        }
        runScript();
        assertEquals(7, MapScene.mapId);
        assertEquals(24, MapScene.player.anim.posX);    // hero(6)
    }

    @Test
    public void leavingMap64BeforeItsBossOpensThePlainWorldMapThatClosesBackToIt() {
        newGame();
        // Visiting map 7 gives the world map a teleport point to show.
        enter(7, 0);                            // a teleport point visited
        enter(64, 51);
        game.worldMap.teleportMode = true;      // as a teleport point last left it
        // Entering map 82 from map 64 before its boss opens the world map (state 2) instead. RIGHT
        // and FIRE leave it open, and SOFT2 closes it back to map 64.
        game.scene.enterMap(82);
        assertEquals(2, game.state);
        key(RIGHT);
        key(FIRE);
        assertEquals(2, game.state);
        key(SOFT2);
        frame();
        assertEquals(0, game.state);
        assertEquals(64, MapScene.mapId);
    }

    @Test
    public void debugModeJumpsToAnyMapFromTheWorldMap() {
        newGame();
        // The finally block sets debugMode back to false so later tests run without it.
        MapScene.debugMode = true;
        try {
            place(200, 208);
            // STAR opens the world map in debug mode. After the hint is closed, seven RIGHTs and
            // FIRE land on map 7 at its hero marker.
            key(STAR);
            assertEquals(2, game.state);
            key(FIRE);                          // closes the hint
            for (int i = 0; i < 7; i++) {
                key(RIGHT);
            }
            key(FIRE);
            runScript();
            assertEquals(7, MapScene.mapId);
            assertEquals(24, MapScene.player.anim.posX);   // its hero marker
            assertEquals(208, MapScene.player.anim.posY);
            // The STAR that opened the world map has not also started an attack.
            assertFalse(MapScene.player.attacking);
        } finally {
            MapScene.debugMode = false;
        }
    }
}
