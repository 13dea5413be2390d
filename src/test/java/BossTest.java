/*
 * Plays each boss fight through the Play helpers, one test per boss plus tests of single boss
 * behaviours. The helpers run in a fixed order: arrive enters the boss map and starts the fight,
 * beat ends it and checks the defeat script, and walkOnTo checks that control returns and the exit
 * leads on. Boss fields are reached by reflection: public ones through getField, private ones
 * through get. Some tests watch a boss for hundreds of frames and refill the player's hp on each
 * frame so the player outlives the attacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import util.Animation;

/**
 * Each boss from its trigger to its defeat: the player jumps into the trigger, the boss's health is
 * set to 1 and the player attacks it from beside the part that takes hits until the map's script
 * "10" runs, and then walks on to the next map (or, after the last boss, watches the ending).
 */
public class BossTest extends Play {

    /**
     * Reads a field by name whatever its access, using setAccessible for private ones.
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException, which fails the test.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Arrives from map from, jumps into trigger 1 and answers its script, which starts the boss. */
    private static void arrive(int mapId, int from) {
        newGame();
        enter(mapId, from);
        frame();
        // RIGHT then FIRE moves the player and jumps, so the player reaches trigger 1 in the air,
        // as the assertion below checks.
        press(RIGHT);
        press(FIRE);
        // Up to 30 frames are given to reach the trigger. The loop stops as soon as state 1 (a
        // script) begins.
        for (int i = 0; i < 30 && game.state != 1; i++) {
            frame();
        }
        assertEquals(1, game.state);
        assertFalse(MapScene.player.onGround);  // caught in the air
        runScript();
    }

    private static void beat(Object boss, String part) throws Exception {
        assertTrue(boss.getClass().getField("active").getBoolean(boss));
        // Health 1 makes a single hit enough. With the least damage of 1, it ends at exactly 0.
        boss.getClass().getField("health").setInt(boss, 1);
        // Cleared so the text checked below can only come from the defeat.
        MapScene.pickupText = null;
        Animation target = (Animation) get(boss, part);
        Player2 p = MapScene.player;
        // The player is put 40 pixels left of the part, facing right, and STAR is pressed only
        // when no attack is under way. Up to 300 frames are given for the defeat script to start.
        for (int i = 0; i < 300 && game.state != 1; i++) {
            if (!p.attacking) {
                p.anim.posX = target.posX - 40;
                p.anim.posY = target.posY;
                p.facingLeft = false;
                press(STAR);
            }
            frame();
        }
        assertEquals(1, game.state);            // script "10"
        assertTrue(p.cutscene);
        assertEquals("击败了首领！", MapScene.pickupText);
        runScript();
    }

    /** Control is back once the script has ended: the player walks on to the next map. */
    private static void walkOnTo(int next) {
        // One frame after the script ends, the cutscene flag must be off and the state back to 0.
        // Then, after RIGHT, up to 200 frames are given for mapId to become next.
        frame();
        assertFalse(MapScene.player.cutscene);
        assertEquals(0, game.state);
        press(RIGHT);
        for (int i = 0; i < 200 && MapScene.mapId != next; i++) {
            frame();
        }
        assertEquals(next, MapScene.mapId);
    }

    @Test
    public void bossOneOnMap10() throws Exception {
        arrive(10, 7);
        // Boss one takes hits on its leftShoulder part. Once beaten, it is removed and slot 0 is
        // set.
        beat(MapScene.bossOne, "leftShoulder");
        assertNull(MapScene.bossOne);
        assertEquals(1, Progress.bossDefeated[0]);
        walkOnTo(16);                           // through the opened gate; map 10 lets go now
    }

    @Test
    public void bossTwoOnMap31() throws Exception {
        arrive(31, 39);
        beat(MapScene.bossTwo, "anim");
        assertEquals(1, Progress.bossDefeated[1]);
        walkOnTo(51);
    }

    @Test
    public void bossThreeOnMap64() throws Exception {
        arrive(64, 51);
        beat(MapScene.bossThree, "sprite");
        assertEquals(1, Progress.bossDefeated[2]);
        walkOnTo(82);
    }

    @Test
    public void bossThreeFightsOnAfterItsFirstAttack() throws Exception {
        roll(1);                                // every attack is the fan of blades
        arrive(64, 51);
        // blades is private to BossEnemy2, so it is read through its own Field. fans counts each
        // change of blades from null to set, that is, each new fan.
        Field blades = BossEnemy2.class.getDeclaredField("blades");
        blades.setAccessible(true);
        int fans = 0;
        boolean out = false;
        for (int i = 0; i < 300; i++) {
            // Refilled each frame so the player survives 300 frames of blades.
            MapScene.player.hp = 200;
            frame();
            if (!out && blades.get(MapScene.bossThree) != null) {
                fans++;
            }
            out = blades.get(MapScene.bossThree) != null;
        }
        assertTrue(fans >= 2);
    }

    @Test
    public void bossFourOnMap51() throws Exception {
        arrive(51, 31);
        beat(MapScene.bossFour, "anim");
        assertNull(MapScene.bossFour);
        assertEquals(1, Progress.bossDefeated[3]);
        walkOnTo(64);
    }

    @Test
    public void bossFiveOnMap82FleesAndOpensTheWayToMap21() throws Exception {
        arrive(82, 64);
        beat(MapScene.bossFive, "bossSprite");
        // Boss five flees, so slot 4 stays 0. Boss six sets that slot in the last test.
        assertEquals(0, Progress.bossDefeated[4]);
        walkOnTo(21);
    }

    @Test
    public void bossOneRestsAfterASlamBeforeItsNextAttack() throws Exception {
        arrive(10, 7);
        // A change of attackMode from 2 to 0 marks the end of a slam. idle then counts the
        // following frames in mode 0 and stops at the next attack. If no slam ends within 600
        // frames, idle stays -1 and the check fails.
        int idle = -1;
        int last = 0;
        for (int i = 0; i < 600; i++) {
            MapScene.player.hp = 200;
            frame();
            int mode = ((Integer) get(MapScene.bossOne, "attackMode")).intValue();
            if (last == 2 && mode == 0) {
                idle = 1;                       // a slam has ended
            } else if (idle >= 0 && mode == 0) {
                idle++;
            } else if (idle >= 0) {
                break;
            }
            last = mode;
        }
        assertTrue(idle > 20);
    }

    @Test
    public void bossFourThrowsItsWeaponLeftFromNearTheLeftEdge() throws Exception {
        arrive(51, 31);
        BossEnemy boss = MapScene.bossFour;
        // x 60 is near the left edge, and attack2L is started directly rather than waiting for the
        // boss to choose it.
        boss.anim.posX = 60;
        boss.anim.playByName("attack2L", 1);
        for (int i = 0; i < 20 && get(boss, "weaponSprite") == null; i++) {
            frame();
        }
        Animation weapon = (Animation) get(boss, "weaponSprite");
        // Two frames after the weapon appears, it must still lie left of 30 and be the same
        // object, so it has not been dropped at the edge.
        frames(2);
        assertTrue(weapon.posX < 30);           // inside the map still
        assertTrue(get(boss, "weaponSprite") == weapon);
    }

    @Test
    public void aHitThatLeavesBossFiveAtExactlyZeroHealthBeatsIt() throws Exception {
        arrive(82, 64);
        BossController boss = MapScene.bossFive;
        MapScene.player.attackPower = 0;        // every hit takes the least, 1
        beat(boss, "bossSprite");
        // Health 1 minus a hit of 1 leaves exactly 0, and that counts as a defeat.
        assertEquals(0, boss.health);
    }

    @Test
    public void bossSixOnMap21FightsInItsSecondPhaseAndEndsTheGameWithTheEndingText() throws Exception {
        arrive(21, 82);
        BossController boss = MapScene.bossSix;
        // Boss six's mirror sprite is drawn with the map's sprites during the fight.
        assertTrue(MapScene.sprites.contains(boss.mirrorSprite));
        beat(boss, "bossSprite");
        assertNull(MapScene.bossSix);
        assertEquals("death", boss.bossSprite.getSequenceName());
        assertEquals(1, Progress.bossDefeated[4]);
        assertTrue(GameCanvas.endingShown);
        String text = "";
        for (int i = 0; i < GameCanvas.endingLines.size(); i++) {
            text += GameCanvas.endingLines.elementAt(i);
        }
        assertTrue(text.startsWith("    虽然挫败了秦始皇的复活阴谋"));
        // The ending text scrolls up by 2 each frame.
        int y = GameCanvas.endingScrollY;
        frame();
        assertEquals(y - 2, GameCanvas.endingScrollY);
        // FIRE is sent on each of up to 400 frames. The ending still runs to its end and then
        // hands over to the title.
        for (int i = 0; i < 400 && GameCanvas.endingShown; i++) {
            key(FIRE);                          // keys do not cut it short
            frame();
        }
        assertFalse(GameCanvas.endingShown);
        assertEquals(4, game.state);            // the title
    }
}
