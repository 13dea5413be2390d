/*
 * Plays real maps through Play's helpers. Each test starts a new game, places the player, holds or
 * taps keys and runs frames, then checks position, hit points, experience, bag, gold, switch
 * records and menu state against numbers taken from the maps. Items, enemies and records are read
 * back through the static lists of MapScene, Player2 and Progress, using three small lookups by
 * type, by record content and by sprite name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The player on maps 0, 7 and 19: moving, fighting, traps, pick-ups, a switch and the equipment menu. */
public class PlayerTest extends Play {

    /**
     * Returns the quantity of the first bag entry of that type, or 0 when there is none. Later
     * entries of the same type are not added.
     */
    private static int stock(int type) {
        for (int i = 0; i < MapScene.player.bag.size(); i++) {
            Item item = (Item) MapScene.player.bag.elementAt(i);
            if (item.type == type) {
                return item.quantity;
            }
        }
        return 0;
    }

    /**
     * Arrays.equals compares records field by field rather than by reference.
     */
    private static boolean recorded(String[] rec) {
        for (int i = 0; i < Progress.switchRecords.size(); i++) {
            if (Arrays.equals(rec, (String[]) Progress.switchRecords.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the enemy's animation name and gives null when none matches.
     */
    private static Enemy enemy(String name) {
        for (int i = 0; i < MapScene.enemies.size(); i++) {
            Enemy e = (Enemy) MapScene.enemies.elementAt(i);
            if (name.equals(e.anim.name)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void walksIntoAStepJumpsOntoItAndFollowsASlope() {
        newGame();
        MapScene.enemies.removeAllElements();   // only the ground decides here
        Player2 p = MapScene.player;
        place(230, 208);
        press(RIGHT);
        frames(6);
        assertTrue(p.anim.posX <= 246);         // the step at x 256 stands in the way
        assertEquals(208, p.anim.posY);
        press(FIRE);
        // y grows downward, so the smallest y seen is the top of the jump.
        int top = 208;
        for (int i = 0; i < 15; i++) {
            frame();
            top = Math.min(top, p.anim.posY);
            // RIGHT is released only once the player is past x 270 and still moving, so the
            // landing is on the step.
            if (p.anim.posX > 270 && p.moving) {
                game.keyReleased(RIGHT);        // over the step
            }
        }
        // The jump rises 56 pixels, from 208 up to 152.
        assertEquals(208 - 56, top);
        assertEquals(192, p.anim.posY);         // landed on the step
        assertTrue(p.anim.posX > 256 && p.onGround);

        enter(7, 0);
        place(40, 208);
        press(RIGHT);
        for (int i = 0; i < 12; i++) {
            frame();
            int x = p.anim.posX;                // slope from (64,208) up to (128,176)
            // On the slope y drops one pixel for every two of x: at x 96 the feet are at 208 - 32
            // / 2 = 192.
            assertEquals(x < 64 ? 208 : x > 128 ? 176 : 208 - (x - 64) / 2, p.anim.posY);
            assertTrue(p.onGround);
        }
        assertTrue(p.anim.posX > 100);
    }

    @Test
    public void attackKillsAnEnemyThatDropsAMaterialAndTheExperienceLevelsUp() throws Exception {
        roll(40);                               // a drop roll of 40: armour jade
        newGame();
        Player2 p = MapScene.player;
        // One point short of the next level. The assertion below implies a threshold of 50, so 49
        // + 14 = 63 leaves 13 after the level-up.
        p.exp = p.getNextExp() - 1;
        kill(enemy("e2"));
        assertEquals(49 + 14 - 50, p.exp);      // a chaser is worth 14
        assertEquals(2, p.level);
        assertEquals(240, p.maxHp);
        assertEquals(110, p.mp);                // refilled to the new maximum
        // The drop is the last prop added, and its icon must also have joined the drawn sprites.
        Item drop = (Item) MapScene.props.lastElement();
        assertEquals(22, drop.type);
        assertTrue(MapScene.sprites.contains(drop.icon));
        frames(10);
        assertEquals(208 + 9, drop.icon.posY);  // rests in the ground it fell on
        // Walking right from 30 pixels to the left of the drop picks it up within 8 frames.
        place(drop.icon.posX - 30, 208);
        press(RIGHT);
        frames(8);
        assertEquals(1, stock(22));
        assertEquals("1", drop.baseIcon.getSequenceName());
    }

    @Test
    public void theScrollOfMap35OpensTheCast() {
        newGame();
        enter(35, 19);
        MapScene.enemies.removeAllElements();
        Player2 p = MapScene.player;
        press(RIGHT);
        // Up to 40 frames of walking right, stopping as soon as the canvas leaves state 0.
        for (int i = 0; i < 40 && game.state == 0; i++) {
            frame();
        }
        assertEquals(1, game.state);            // script "9"
        runScript();
        assertTrue(p.hasSkill1);
        frame();
        key(57);                                // '9'
        assertTrue(p.guarding);
        // Using the skill sets guarding and takes 20 from the 100 MP.
        assertEquals(100 - 20, p.mp);
    }

    @Test
    public void aKillStillDropsOnceTheArmourIsAtTheTopLevel() throws Exception {
        roll(5);                                // a drop roll of 5: gems, halved for a piece that needs none
        newGame();
        MapScene.player.armor.level = 5;
        kill(enemy("e2"));
        // Type 23 rather than 22 shows that a drop still happens when the armour can rise no
        // further.
        assertEquals(23, ((Item) MapScene.props.lastElement()).type);
    }

    /** Attacks the enemy from the step of map 0 until it is gone. */
    private static void kill(Enemy enemy) {
        Player2 p = MapScene.player;
        place(280, 192);
        // At most 300 frames. Whenever no attack is running, the player turns toward the enemy and
        // attacks again with STAR.
        for (int i = 0; i < 300 && MapScene.enemies.contains(enemy); i++) {
            if (!p.attacking) {
                p.facingLeft = enemy.anim.posX < p.anim.posX;
                press(STAR);
            }
            frame();
        }
        assertFalse(MapScene.enemies.contains(enemy));
    }

    @Test
    public void spikesAndAFireWallHurt() {
        newGame();
        Player2 p = MapScene.player;
        place(130, 208);
        press(RIGHT);
        frames(4);                              // spikes at 152
        assertEquals(200 - 8, p.hp);            // 10 less armour: 10 * 100 / (100 + 5 + 15)
        assertTrue(p.anim.posX < 140);          // knocked back
        game.keyReleased(RIGHT);
        frames(20);

        enter(19, 16);
        place(118, 208);
        int hp = p.hp;
        frames(90);                             // the fire at 136 comes on after 20 frames
        assertTrue(p.hp < hp);
        assertTrue(p.anim.posX < 118);
    }

    @Test
    public void aHurtingStoneBallOnItsChainFrameWithoutAClipLetsTheMapRun() {
        newGame();
        enter(7, 0);
        // A ball added by hand on map 7. frame rethrows any exception from tick, so reaching the
        // check shows the map kept running, and hp 200 shows the clipless chain frame hurt no one.
        StoneBall ball = new StoneBall(1, 176, 48, 80, true);
        ball.anim.setFrame(1);                  // the chain link: no clip
        MapScene.stoneBalls.addElement(ball);
        frames(3);
        assertEquals(200, MapScene.player.hp);
    }

    @Test
    public void picksUpAPotionGoldAndAMaterialThatOffersTheForge() {
        newGame();
        Player2 p = MapScene.player;
        press(RIGHT);
        frames(12);                             // the potion at 104
        // The potion is type 14, and the pickup text names it.
        assertEquals(1, stock(14));
        assertEquals("获得：小血瓶", MapScene.pickupText);
        game.keyReleased(RIGHT);

        place(262, 192);                        // on the step with the gold
        press(RIGHT);
        frames(4);
        assertEquals(100, p.gold);
        game.keyReleased(RIGHT);

        // Nine jade already owned plus the one dropped make 10, after which the armour forge
        // prompt is up.
        Item owned = new Item(22);
        owned.quantity = 9;
        p.addItem(owned);
        Item jade = new Item(22);               // dropped beside the player as an enemy drops it
        // The icon starts in sequence "0" and is set 40 pixels above the feet, so it falls onto
        // the player.
        jade.icon.playByName("0", 0);
        jade.setPosition(p.anim.posX, p.anim.posY - 40);
        MapScene.props.addElement(jade);
        MapScene.sprites.addElement(jade.icon);
        MapScene.sprites.addElement(jade.baseIcon);
        frames(6);
        assertEquals(10, stock(22));
        assertTrue(p.blockArmorForge);          // the armour forge prompt is up
        int x = p.anim.posX;
        key(LEFT);
        frames(3);
        assertEquals(x, p.anim.posX);           // and holds the player
        // SOFT2 answers the prompt by opening the equipment menu and clears the block.
        key(SOFT2);
        assertEquals(3, game.state);            // the equipment menu
        assertFalse(p.blockArmorForge);
    }

    @Test
    public void switchOpensTheGateAndTheMapKeepsIt() {
        newGame();
        MapScene.enemies.removeAllElements();
        Player2 p = MapScene.player;
        place(396, 208);
        press(RIGHT);
        frames(5);
        assertTrue(p.anim.posX < 424);          // the shut gate
        assertEquals("on", sprite("door0").getSequenceName());
        game.keyReleased(RIGHT);

        place(360, 208);                        // onto the switch
        frames(12);
        assertEquals("on", sprite("door0_lamp0").getSequenceName());
        assertEquals("off", sprite("door0").getSequenceName());
        // Exactly two records on map 0: the lamp as kind 0 and the gate as kind 1.
        assertEquals(2, Progress.switchRecords.size());
        assertTrue(recorded(new String[] {"0", "0", "door0_lamp0", "on"}));
        assertTrue(recorded(new String[] {"1", "0", "door0", "off"}));

        place(400, 208);
        press(RIGHT);
        for (int i = 0; i < 20 && MapScene.mapId == 0; i++) {
            frame();                            // through the gate to the trigger of map 7
        }
        assertEquals(7, MapScene.mapId);
        // Entering map 0 again rebuilds it, yet the door and lamp keep their switched sequences.
        enter(0, 0);
        assertEquals("off", sprite("door0").getSequenceName());
        assertEquals("on", sprite("door0_lamp0").getSequenceName());
    }

    @Test
    public void equipmentMenuForgesEnhancesEquipsAndBuys() {
        newGame();
        Player2 p = MapScene.player;
        // Gold 1000, ten jade (24) and two gems (23) pay for one forge and one enhance. The spare
        // sword of type 2 goes into the bag.
        p.gold = 1000;
        Item jade = new Item(24);
        jade.quantity = 10;
        p.addItem(jade);
        Item gems = new Item(23);
        gems.quantity = 2;
        p.addItem(gems);
        p.addItem(new Item(2));
        Item sword = p.weapon;
        key(SOFT2);
        assertEquals(3, game.state);            // the weapons: the equipped sword, then sword 2

        key(FIRE);                              // the panel opens on forge
        key(FIRE);
        // Forging changes the equipped sword itself from type 0 to 1, using all ten jade and 10
        // gold.
        assertEquals(1, sword.type);
        assertEquals(0, stock(24));
        assertEquals(990, p.gold);
        key(FIRE);                              // closes the message
        key(RIGHT);                             // enhance
        key(FIRE);
        // Enhancing takes it to level 1, using both gems and 50 gold: 990 - 50 = 940.
        assertEquals(1, sword.level);
        assertEquals(0, stock(23));
        assertEquals(940, p.gold);
        key(FIRE);
        key(UP);                                // closes the panel
        key(DOWN);
        key(FIRE);                              // sword 2: the panel opens on equip
        key(FIRE);
        // The spare sword of type 2 is now the weapon.
        assertEquals(2, p.weapon.type);
        key(UP);

        key(RIGHT);
        key(RIGHT);
        key(RIGHT);                             // the shop; its first line is the small potion
        key(FIRE);
        key(SOFT1);                             // confirms
        // One small potion for 200 gold: 940 - 200 = 740.
        assertEquals(1, stock(14));
        assertEquals(740, p.gold);
        key(SOFT2);
        // SOFT2 leaves the menu and returns to state 0.
        assertEquals(0, game.state);
    }

    @Test
    public void equipmentMenuSellsAPieceThatIsNotWorn() {
        newGame();
        Player2 p = MapScene.player;
        p.addItem(new Item(2));
        // The sword just added is last in the bag and is not worn.
        Item sword = (Item) p.bag.lastElement();
        key(SOFT2);
        key(DOWN);
        key(FIRE);                              // the panel opens on equip
        key(RIGHT);                             // sell
        key(FIRE);
        key(SOFT1);                             // confirms
        assertFalse(p.bag.contains(sword));
        // The purse ends at exactly the sword's getCost, which ItemTest gives as 2500 for type 2
        // at level 0.
        assertEquals(sword.getCost(), p.gold);
    }
}
