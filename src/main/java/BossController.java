/*
 * Runs a two-phase boss fight, one frame at a time. The constructor loads the boss and puts it in
 * MapScene.sprites. Each update call then does four things in order: pick the next scripted
 * action, spawn projectiles at set animation steps, move every live projectile and test it against
 * the player, and apply the player's attacks through checkHits. Every spawned object is held
 * twice, once in its own Vector or array here and once in MapScene.sprites, and it is always added
 * to and removed from both. enterPhaseTwo swaps the phase-one script for a two-sprite script with
 * a mirror copy. The caller polls isDefeated to learn when either phase has ended.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import util.Animation;
import util.GameUtil;

public final class BossController {
    /**
     * The main boss animation. It is also the template that shots, bolts, bombs and wheels are
     * copied from, and the only sprite that checkHits lets the player damage.
     */
    public Animation bossSprite;
    /**
     * Field initializers run before the constructor body, so the constructor's copy into health
     * starts the fight at 2000.
     */
    public int maxHealth = 2000;
    public int health;
    /**
     * update does nothing until this is true. The constructor sets it false, so the caller must
     * switch it on.
     */
    public boolean active;
    private boolean facingLeft;
    /**
     * Set by checkHits when the boss takes a hit and cleared by the next update, so the hit image
     * shows for exactly one frame.
     */
    private boolean hitFlash;
    /**
     * Swapped into bossSprite.images[0] on a flash frame; normalImage is put back on every other
     * frame.
     */
    private Image hitImage;
    private Image normalImage;
    /**
     * Three-shot volleys from atc1. They move 10 pixels per frame and hurt for 45.
     */
    private Vector leftShots;
    private Vector rightShots;
    /**
     * Bolts from atc2. They travel like shots but hurt for 60.
     */
    private Vector leftBolts;
    private Vector rightBolts;
    /**
     * Blasts left where bombs land. Each hurts the player for 40 on every frame it overlaps, until
     * its animation finishes.
     */
    private Vector explosions;
    /**
     * Null when no volley is falling. Landed bombs leave null slots, and the array is dropped once
     * all five are null.
     */
    private Animation[] bombs;
    /**
     * Spawn x and y of each bomb, kept so its position can be recomputed from the distance fallen.
     */
    private int[][] bombStartPos;
    // horizontal drift per pixel of fall, scaled by 10000
    private int bombDrift;
    /**
     * The 15 minions of an atc4 wave. A slot turns null when its minion leaves, hits the player or
     * finishes dying.
     */
    private Animation[] enemies;
    /**
     * Wheels are created in pairs, and at most 20 exist per lifetime of this array.
     */
    private Animation[] fireWheels;
    // per wheel: center x, center y, angle in degrees, turn direction, 1 if launched to the left
    private int[][] wheelState;
    private int wheelRadius;
    /**
     * Next free slot in fireWheels. It resets only when the array is recreated, so slots freed
     * mid-fight are not reused until every wheel is gone and the array has been dropped.
     */
    private int wheelCount;
    /**
     * While true, update hands control to updateCarrier and runs no script step or attack spawn.
     * Existing projectiles keep moving and hitting.
     */
    private boolean carrying;
    /**
     * Destination x for the current carrier move, chosen in the half of the map opposite the boss.
     */
    private int targetX;
    /**
     * Loaded once and reused for every move; it is added to and removed from the sprite list each
     * time.
     */
    private Animation carrier;
    /**
     * A copy of the boss animation playing "bk". It enters the sprite list only in enterPhaseTwo
     * and leaves it on phase-two death.
     */
    private Animation healthBar;
    /**
     * Phase-two flag. It selects the two-sprite script, the smaller damage formula and the
     * death-animation test in isDefeated.
     */
    private boolean enraged;
    /**
     * Bombs explode at this y, and minions spawn between 120 and 20 pixels above it.
     */
    private int groundY;
    /**
     * Null throughout phase one, so every use outside the enraged branch checks for null first.
     */
    public Animation mirrorSprite;
    /**
     * Phase-one script. Each entry is used when an idle animation finishes. "move" entries sit at
     * indices 3, 6 and 13, and "atcN" entries gain an L or R suffix from facing.
     */
    private String[] moveScript;
    private int moveIndex;
    /**
     * Phase-two script. atc3 and atc4 are played on bossSprite, and atc5L is played on
     * mirrorSprite.
     */
    private String[] phaseScript;
    private int phaseIndex;
    /**
     * Counts isDefeated calls after phase-one health reaches zero.
     */
    private int idleCount;

    /**
     * MapScene.tileMap must already be loaded, because the boss is centred using its pixelWidth.
     * The boss joins MapScene.sprites here, while the health bar and carrier are only prepared.
     */
    public BossController() {
        this.health = this.maxHealth;
        this.active = false;
        this.leftShots = new Vector();
        this.rightShots = new Vector();
        this.leftBolts = new Vector();
        this.rightBolts = new Vector();
        this.explosions = new Vector();
        this.wheelRadius = 48;
        this.carrying = false;
        this.enraged = false;
        this.groundY = 216;
        this.moveScript = new String[]{"atc1", "stop", "stop", "move", "atc2", "stop", "move", "atc5", "stop", "stop", "stop", "stop", "stop", "move", "stop", "stop", "stop", "stop"};
        this.moveIndex = 0;
        this.phaseScript = new String[]{"atc3", "stop", "stop", "stop", "stop", "stop", "stop", "atc4", "stop", "stop", "stop", "stop", "stop", "stop", "atc5L", "stop", "stop", "stop"};
        this.phaseIndex = 0;
        this.idleCount = 0;

        this.bossSprite = Animation.load("boss5.anim");
        bossSprite.name = "boss";
        // The copy is taken before stopL is played, then switched to "bk", so the bar does not
        // follow the boss's animation.
        this.healthBar = bossSprite.copy();
        healthBar.playByName("bk", 0);
        this.bossSprite.posX = MapScene.tileMap.pixelWidth / 2;
        this.bossSprite.posY = this.groundY;
        this.bossSprite.tag = 9;
        this.bossSprite.playByName("stopL", 4);
        MapScene.sprites.addElement(this.bossSprite);
        this.facingLeft = true;
        this.hitImage = Animation.loadImage("BOSS5_1_2.png");
        // Captured before any flash can overwrite images[0], so the normal frame can always be
        // restored.
        this.normalImage = this.bossSprite.images[0];
        this.carrier = Animation.load("send3.anim");
    }

    /**
     * Fixes both sprites at x 430, y 213 and puts the health bar 20 pixels left of and 68 above
     * them. It then reorders the list so the bar, boss and mirror end up in that order at index 0,
     * 1 and 2, ahead of everything else. Health is left unchanged, and update skips all work while
     * health is zero or below.
     */
    public final void enterPhaseTwo() {
        this.enraged = true;

        this.bossSprite.playByName("stop2", 3);
        this.bossSprite.posX = 430;
        this.bossSprite.posY = 213;

        // The copy is made after stop2 is played and then switched to stopL, so the two sprites
        // idle in different sequences.
        this.mirrorSprite = this.bossSprite.copy();
        this.mirrorSprite.playByName("stopL", 3);
        this.mirrorSprite.posX = this.bossSprite.posX;
        this.mirrorSprite.posY = this.bossSprite.posY;

        this.healthBar.posX = this.bossSprite.posX - 20;
        this.healthBar.posY = this.bossSprite.posY - 68;

        // Removing the boss before reinserting it keeps a single entry for it in the list.
        MapScene.sprites.removeElement(this.bossSprite);
        MapScene.sprites.insertElementAt(this.mirrorSprite, 0);
        MapScene.sprites.insertElementAt(this.bossSprite, 0);
        MapScene.sprites.insertElementAt(this.healthBar, 0);
    }

    /**
     * Drives one frame of the fight. It first handles the script, or the carrier if a move is
     * under way, and spawns attacks keyed to the current animation step. It then advances shots,
     * bolts, bombs, wheels, minions and blasts, tests body contact and player attacks, and finally
     * checks for death. The player's clip is read once per frame.
     */
    public final void update(Player2 player) {
        // Nothing runs once health is gone, so leftovers are cleared by reset at that moment.
        if (this.active && this.health > 0) {
            // A flag set during this frame's checkHits is shown on the next frame, and the frame
            // after that restores the normal image.
            if (this.hitFlash) {
                this.bossSprite.images[0] = this.hitImage;
                this.hitFlash = false;
            } else {
                this.bossSprite.images[0] = this.normalImage;
            }

            if (this.carrying) {
                this.updateCarrier(player);
            } else {
                String sequence;
                if (this.enraged) {
                    // In phase two the player cannot pass x 412, which keeps them left of the boss
                    // pair at 430.
                    if (player.anim.posX > 412) {
                        player.anim.posX = 412;
                    }

                    // The next script step waits until both sprites have finished, so an attack on
                    // one delays the other's idle.
                    if (this.bossSprite.isFinished() && this.mirrorSprite.isFinished()) {
                        sequence = this.bossSprite.getSequenceName();
                        String mirrorSequence = this.mirrorSprite.getSequenceName();
                        // A step is taken only when both sprites are idle and the player's hp is
                        // not negative. Otherwise both simply restart their idles and phaseIndex
                        // stays put, so the entry is used on a later finish.
                        if (sequence.indexOf("stop") == 0 && mirrorSequence.indexOf("stop") == 0 && player.hp >= 0) {
                            // Both sprites are reset to idle first, then at most one is switched
                            // to the scripted attack, so the other keeps idling alongside it.
                            this.bossSprite.playByName("stop2", 5);
                            this.mirrorSprite.playByName("stopL", 5);
                            if (!"stop".equals(this.phaseScript[this.phaseIndex])) {
                                if (!"atc3".equals(this.phaseScript[this.phaseIndex]) && !"atc4".equals(this.phaseScript[this.phaseIndex])) {
                                    this.mirrorSprite.playByName(this.phaseScript[this.phaseIndex], 1);
                                } else {
                                    this.bossSprite.playByName(this.phaseScript[this.phaseIndex], 1);
                                }
                            }

                            // The index moves on for "stop" entries too, so the six stops between
                            // attacks each cost one idle cycle.
                            ++this.phaseIndex;
                            if (this.phaseIndex >= this.phaseScript.length) {
                                this.phaseIndex = 0;
                            }
                        } else {
                            this.bossSprite.playByName("stop2", 5);
                            this.mirrorSprite.playByName("stopL", 5);
                        }
                    }
                } else {
                    sequence = this.bossSprite.getSequenceName();
                    // Phase one picks its next step only when the current animation has finished.
                    // A finished attack drops to the else branch below without consuming a script
                    // entry.
                    if (this.bossSprite.isFinished()) {
                        if (sequence.indexOf("stop") == 0 && player.hp >= 0) {
                            // Facing is re-aimed at the player on every step. A tie in x counts as
                            // facing right.
                            this.facingLeft = this.bossSprite.posX > player.anim.posX;
                            if ("move".equals(this.moveScript[this.moveIndex])) {
                                // At 100 health or less a "move" entry is used up without playing
                                // anything, so the still-finished idle triggers the next entry on
                                // the following frame.
                                if (this.health > 100) {
                                    // The target is drawn from the other half, kept 80 pixels from
                                    // the edges and from the centre. For example, on a 640-wide
                                    // map a boss at x 500 gets a target between 80 and 240.
                                    if (this.bossSprite.posX > MapScene.tileMap.pixelWidth / 2) {
                                        this.targetX = GameUtil.randomRange(80, MapScene.tileMap.pixelWidth / 2 - 80);
                                    } else {
                                        this.targetX = GameUtil.randomRange(MapScene.tileMap.pixelWidth / 2 + 80, MapScene.tileMap.pixelWidth - 80);
                                    }

                                    // The carrier starts 30 pixels below the boss and plays
                                    // sequence "1". updateCarrier takes over from the next frame.
                                    this.carrying = true;
                                    this.carrier.posX = this.bossSprite.posX;
                                    this.carrier.posY = this.bossSprite.posY + 30;
                                    this.carrier.playByName("1", 1);
                                    MapScene.sprites.addElement(this.carrier);
                                }
                            } else if ("stop".equals(this.moveScript[this.moveIndex])) {
                                if (this.facingLeft) {
                                    this.bossSprite.playByName("stopL", 5);
                                } else {
                                    this.bossSprite.playByName("stopR", 5);
                                }
                            } else if (this.moveScript[this.moveIndex].indexOf("atc") == 0) {
                                if (this.facingLeft) {
                                    this.bossSprite.playByName(this.moveScript[this.moveIndex] + "L", 1);
                                } else {
                                    this.bossSprite.playByName(this.moveScript[this.moveIndex] + "R", 1);
                                }
                            }

                            // The index wraps after entry 17, so the script loops for as long as
                            // phase one lasts.
                            ++this.moveIndex;
                            if (this.moveIndex >= this.moveScript.length) {
                                this.moveIndex = 0;
                            }
                        } else if (this.bossSprite.posX > player.anim.posX) {
                            this.bossSprite.playByName("stopL", 5);
                            this.facingLeft = true;
                        } else {
                            this.bossSprite.playByName("stopR", 5);
                            this.facingLeft = false;
                        }
                    }
                }

                // The sequence is re-read because the script code above may have just started a
                // new one this frame.
                sequence = this.bossSprite.getSequenceName();
                int index;
                Animation shot;
                Animation secondShot;
                // Each spawn branch fires while bossSprite's step equals the given value.
                // Projectiles are copies of bossSprite, so they draw from its frames.
                if ("atc1L".equals(sequence)) {
                    if (this.bossSprite.getStep() == 4) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire1L", 0);
                        shot.posX = this.bossSprite.posX - 24;
                        shot.posY = this.bossSprite.posY - 37;
                        // The three shots leave 24 pixels in front of the boss, at heights 37, 23
                        // and 7 pixels above it.
                        this.leftShots.addElement(shot);
                        MapScene.sprites.addElement(shot);
                        secondShot = this.bossSprite.copy();
                        secondShot.playByName("fire1L", 0);
                        secondShot.posX = this.bossSprite.posX - 24;
                        secondShot.posY = this.bossSprite.posY - 23;
                        this.leftShots.addElement(secondShot);
                        MapScene.sprites.addElement(secondShot);
                        shot = this.bossSprite.copy();
                        shot.playByName("fire1L", 0);
                        shot.posX = this.bossSprite.posX - 24;
                        shot.posY = this.bossSprite.posY - 7;
                        this.leftShots.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    }
                } else if ("atc1R".equals(sequence)) {
                    if (this.bossSprite.getStep() == 4) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire1R", 0);
                        shot.posX = this.bossSprite.posX + 24;
                        shot.posY = this.bossSprite.posY - 37;
                        this.rightShots.addElement(shot);
                        MapScene.sprites.addElement(shot);
                        secondShot = this.bossSprite.copy();
                        secondShot.playByName("fire1R", 0);
                        secondShot.posX = this.bossSprite.posX + 24;
                        secondShot.posY = this.bossSprite.posY - 23;
                        this.rightShots.addElement(secondShot);
                        MapScene.sprites.addElement(secondShot);
                        shot = this.bossSprite.copy();
                        shot.playByName("fire1R", 0);
                        shot.posX = this.bossSprite.posX + 24;
                        shot.posY = this.bossSprite.posY - 7;
                        this.rightShots.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    }
                } else if ("atc2L".equals(sequence)) {
                    // Two bolts come out of one atc2: a high one 43 pixels up at step 3, and a low
                    // one 15 pixels up at step 17.
                    if (this.bossSprite.getStep() == 3) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire2", 0);
                        shot.posX = this.bossSprite.posX - 24;
                        shot.posY = this.bossSprite.posY - 43;
                        this.leftBolts.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    } else if (this.bossSprite.getStep() == 17) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire2", 0);
                        shot.posX = this.bossSprite.posX - 24;
                        shot.posY = this.bossSprite.posY - 15;
                        this.leftBolts.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    }
                } else if ("atc2R".equals(sequence)) {
                    if (this.bossSprite.getStep() == 3) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire2", 0);
                        shot.posX = this.bossSprite.posX + 24;
                        shot.posY = this.bossSprite.posY - 43;
                        this.rightBolts.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    } else if (this.bossSprite.getStep() == 17) {
                        shot = this.bossSprite.copy();
                        shot.playByName("fire2", 0);
                        shot.posX = this.bossSprite.posX + 24;
                        shot.posY = this.bossSprite.posY - 15;
                        this.rightBolts.addElement(shot);
                        MapScene.sprites.addElement(shot);
                    }
                } else if ("atc3".equals(sequence)) {
                    // Only phase two plays atc3, always on bossSprite, which stands at x 430.
                    if (this.bossSprite.getStep() == 3) {
                        this.bombDrift = 10000;
                        // Drift depends on the player's third of the map. Left third uses 11917
                        // (more leftward), right third 4663 (less), and anything else 10000. For
                        // example, a bomb spawned at x 480, y -50 falls in steps of 8 and lands at
                        // y 222, 272 pixels down; with 11917 it is then 324 pixels left, at x 156.
                        if (player.anim.posX < MapScene.tileMap.pixelWidth / 3) {
                            this.bombDrift = 11917;
                        } else if (player.anim.posX > MapScene.tileMap.pixelWidth * 2 / 3) {
                            this.bombDrift = 4663;
                        }

                        // A new volley replaces both arrays outright.
                        this.bombs = new Animation[5];
                        this.bombStartPos = new int[5][2];

                        for (index = 0; index < this.bombs.length; ++index) {
                            this.bombs[index] = this.bossSprite.copy();
                            this.bombs[index].playByName("fire3", 0);
                            // Bombs start up to 100 pixels right of the boss and up to 100 pixels
                            // above the top of the map.
                            this.bombs[index].posX = GameUtil.randomRange(this.bossSprite.posX, this.bossSprite.posX + 100);
                            this.bombs[index].posY = GameUtil.randomRange(-100, 0);
                            this.bombStartPos[index][0] = this.bombs[index].posX;
                            this.bombStartPos[index][1] = this.bombs[index].posY;
                            MapScene.sprites.addElement(this.bombs[index]);
                        }
                    }
                } else if ("atc4".equals(sequence)) {
                    // Fifteen minions are loaded fresh from the file for each wave, so each has
                    // its own animation state.
                    if (this.bossSprite.getStep() == 2) {
                        this.enemies = new Animation[15];

                        for (index = 0; index < this.enemies.length; ++index) {
                            this.enemies[index] = Animation.load("enemy6.anim");
                            this.enemies[index].playByName("left", 0);
                            // Minions start up to 150 pixels past the map's right edge and walk in
                            // from there.
                            this.enemies[index].posX = GameUtil.randomRange(MapScene.tileMap.pixelWidth, MapScene.tileMap.pixelWidth + 150);
                            this.enemies[index].posY = GameUtil.randomRange(this.groundY - 120, this.groundY - 20);
                            MapScene.sprites.addElement(this.enemies[index]);
                        }
                    }
                } else if ("atc5L".equals(sequence)) {
                    // Wheels spawn on steps 3, 6, 9 and so on. The step >= 2 test rules out step
                    // 0, and each hit adds one pair.
                    if (this.bossSprite.getStep() >= 2 && this.bossSprite.getStep() % 3 == 0) {
                        this.spawnWheels(this.bossSprite);
                    }
                } else if (this.mirrorSprite != null && "atc5L".equals(this.mirrorSprite.getSequenceName())) {
                    if (this.mirrorSprite.getStep() >= 2 && this.mirrorSprite.getStep() % 3 == 0) {
                        this.spawnWheels(this.mirrorSprite);
                    }
                } else if ("atc5R".equals(sequence) && this.bossSprite.getStep() >= 2 && this.bossSprite.getStep() % 3 == 0) {
                    if (this.fireWheels == null) {
                        this.fireWheels = new Animation[20];
                        this.wheelState = new int[20][5];
                        this.wheelCount = 0;
                    }

                    // Keeping wheelCount below 19 leaves room for both slots of the pair.
                    if (this.wheelCount < this.fireWheels.length - 1) {
                        this.fireWheels[this.wheelCount] = this.bossSprite.copy();
                        this.fireWheels[this.wheelCount].playByName("fire4", 0);
                        this.fireWheels[this.wheelCount].posX = this.bossSprite.posX + 24;
                        this.fireWheels[this.wheelCount].posY = this.bossSprite.posY - 20;
                        // The centre sits one radius right of the start x, so at angle 180 the
                        // wheel begins exactly at its spawn point.
                        this.wheelState[this.wheelCount][0] = this.fireWheels[this.wheelCount].posX + this.wheelRadius;
                        this.wheelState[this.wheelCount][1] = this.fireWheels[this.wheelCount].posY;
                        this.wheelState[this.wheelCount][2] = 180;
                        this.wheelState[this.wheelCount][3] = 1;
                        this.wheelState[this.wheelCount][4] = 0;
                        MapScene.sprites.addElement(this.fireWheels[this.wheelCount]);
                        ++this.wheelCount;
                        // The second wheel of the pair starts at the same spot with turn direction
                        // 0, so it takes the lower arc while the first takes the upper one.
                        this.fireWheels[this.wheelCount] = this.bossSprite.copy();
                        this.fireWheels[this.wheelCount].playByName("fire4", 0);
                        this.fireWheels[this.wheelCount].posX = this.bossSprite.posX + 24;
                        this.fireWheels[this.wheelCount].posY = this.bossSprite.posY - 20;
                        this.wheelState[this.wheelCount][0] = this.fireWheels[this.wheelCount].posX + this.wheelRadius;
                        this.wheelState[this.wheelCount][1] = this.fireWheels[this.wheelCount].posY;
                        this.wheelState[this.wheelCount][2] = 180;
                        this.wheelState[this.wheelCount][3] = 0;
                        this.wheelState[this.wheelCount][4] = 0;
                        MapScene.sprites.addElement(this.fireWheels[this.wheelCount]);
                        ++this.wheelCount;
                    }
                }
            }

            short[] clip;
            // Every collision test adds a clip's first two values to the sprite position as
            // offsets and uses the last two as width and height.
            short[] playerClip = player.anim.getClip();
            int index;
            Animation shot;

            // Left-moving shots are dropped once x goes below 20, the right-moving ones below once
            // x passes 20 short of the map width.
            for (index = 0; index < this.leftShots.size(); ++index) {
                shot = (Animation) this.leftShots.elementAt(index);
                shot.posX -= 10;
                if ((clip = shot.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + shot.posX, clip[1] + shot.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                    // Every hurt call passes the boss's x, whatever object dealt the hit. Only
                    // contact with the mirror passes the mirror's x.
                    player.hurt(45, this.bossSprite.posX);
                }

                if (shot.posX < 20) {
                    MapScene.sprites.removeElement(shot);
                    this.leftShots.removeElement(shot);
                }
            }

            for (index = 0; index < this.rightShots.size(); ++index) {
                shot = (Animation) this.rightShots.elementAt(index);
                shot.posX += 10;
                if ((clip = shot.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + shot.posX, clip[1] + shot.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                    player.hurt(45, this.bossSprite.posX);
                }

                if (shot.posX > MapScene.tileMap.pixelWidth - 20) {
                    MapScene.sprites.removeElement(shot);
                    this.rightShots.removeElement(shot);
                }
            }

            // Bolts follow the same movement and edge rules as shots, with a higher damage of 60.
            for (index = 0; index < this.leftBolts.size(); ++index) {
                shot = (Animation) this.leftBolts.elementAt(index);
                shot.posX -= 10;
                if ((clip = shot.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + shot.posX, clip[1] + shot.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                    player.hurt(60, this.bossSprite.posX);
                }

                if (shot.posX < 20) {
                    MapScene.sprites.removeElement(shot);
                    this.leftBolts.removeElement(shot);
                }
            }

            for (index = 0; index < this.rightBolts.size(); ++index) {
                shot = (Animation) this.rightBolts.elementAt(index);
                shot.posX += 10;
                if ((clip = shot.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + shot.posX, clip[1] + shot.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                    player.hurt(60, this.bossSprite.posX);
                }

                if (shot.posX > MapScene.tileMap.pixelWidth - 20) {
                    MapScene.sprites.removeElement(shot);
                    this.rightBolts.removeElement(shot);
                }
            }

            int removed;
            int offsetX;
            int offsetY;
            Animation blast;
            // removed counts slots that are already null plus bombs landing this frame. When all
            // five are counted, the array is dropped and the next atc3 starts afresh.
            if (this.bombs != null) {
                removed = 0;

                for (index = 0; index < this.bombs.length; ++index) {
                    if (this.bombs[index] != null) {
                        // A fall of 8 pixels per frame takes about 27 to 40 frames to reach
                        // groundY from the spawn heights.
                        this.bombs[index].posY += 8;
                        offsetX = this.bombStartPos[index][0];
                        offsetY = this.bombs[index].posY - this.bombStartPos[index][1];
                        // Bombs fall 8 pixels per frame and drift left by bombDrift/10000 pixels
                        // per pixel fallen, measured from the spawn point so rounding never
                        // accumulates. Example: with 11917, a bomb 100 pixels below its start is
                        // 119 pixels left of its spawn x.
                        this.bombs[index].posX = offsetX - this.bombDrift * offsetY / 10000;
                        if ((clip = this.bombs[index].getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + this.bombs[index].posX, clip[1] + this.bombs[index].posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                            player.hurt(55, this.bossSprite.posX);
                        }

                        // A landed bomb becomes three blasts, one on the ground at its x and two
                        // 10 pixels to either side and 10 pixels higher. It also starts a 10-frame
                        // screen shake.
                        if (this.bombs[index].posY >= this.groundY) {
                            MapScene.sprites.removeElement(this.bombs[index]);
                            ++removed;
                            (blast = Animation.load("boom.anim")).playByName("0", 1);
                            blast.posX = this.bombs[index].posX;
                            blast.posY = this.groundY;
                            this.explosions.addElement(blast);
                            MapScene.sprites.addElement(blast);
                            (blast = Animation.load("boom.anim")).playByName("0", 1);
                            blast.posX = this.bombs[index].posX - 10;
                            blast.posY = this.groundY - 10;
                            this.explosions.addElement(blast);
                            MapScene.sprites.addElement(blast);
                            (blast = Animation.load("boom.anim")).playByName("0", 1);
                            blast.posX = this.bombs[index].posX + 10;
                            blast.posY = this.groundY - 10;
                            this.explosions.addElement(blast);
                            MapScene.sprites.addElement(blast);
                            // Clearing the slot keeps the bomb from falling again and lets the
                            // next frame count it as removed.
                            this.bombs[index] = null;
                            MapScene.shakeTimer = 10;
                        }
                    } else {
                        ++removed;
                    }
                }

                if (removed == this.bombs.length) {
                    this.bombs = null;
                }
            }

            // Each wheel runs along a chain of half-circles, 10 degrees per frame, so each
            // half-circle takes 18 frames. At the end of each one the centre jumps two radii (96
            // pixels) in the direction of travel and the wheel switches to the other half. The
            // result is a wave that alternates over and under the launch line.
            if (this.fireWheels != null) {
                removed = 0;

                for (index = 0; index < this.fireWheels.length; ++index) {
                    if (this.fireWheels[index] != null) {
                        // Left-launched wheels use angle 0 to 180 for the upper arc (right point,
                        // top, left point) and 360 down to 180 for the lower arc. Each jump moves
                        // the centre left, and the new start angle names the point the wheel
                        // already occupies.
                        if (this.wheelState[index][4] == 1) {
                            if (this.wheelState[index][3] == 1) {
                                this.wheelState[index][2] += 10;
                                if (this.wheelState[index][2] >= 180) {
                                    this.wheelState[index][2] = 360;
                                    this.wheelState[index][3] = 0;
                                    this.wheelState[index][0] -= this.wheelRadius * 2;
                                }
                            } else {
                                this.wheelState[index][2] -= 10;
                                if (this.wheelState[index][2] <= 180) {
                                    this.wheelState[index][2] = 0;
                                    this.wheelState[index][3] = 1;
                                    this.wheelState[index][0] -= this.wheelRadius * 2;
                                }
                            }
                        } else if (this.wheelState[index][3] == 1) {
                            // Right-launched wheels go from 180 down to 0 over the top, then from
                            // 180 up to 360 underneath. Each jump moves the centre right.
                            this.wheelState[index][2] -= 10;
                            if (this.wheelState[index][2] <= 0) {
                                this.wheelState[index][2] = 180;
                                this.wheelState[index][3] = 0;
                                this.wheelState[index][0] += this.wheelRadius * 2;
                            }
                        } else {
                            this.wheelState[index][2] += 10;
                            if (this.wheelState[index][2] >= 360) {
                                this.wheelState[index][2] = 180;
                                this.wheelState[index][3] = 1;
                                this.wheelState[index][0] += this.wheelRadius * 2;
                            }
                        }

                        // offsetX and offsetY are the absolute cosine and sine times the radius,
                        // treating sinScaled's result as scaled by 10000. The quadrant then
                        // supplies the signs, with up as negative y. At angle 30, values near 8660
                        // and 5000 give 41 and 24, so the wheel sits 41 right of and 24 above its
                        // centre.
                        offsetX = GameUtil.sinScaled(90 - this.wheelState[index][2]);
                        offsetX = GameUtil.abs(offsetX * this.wheelRadius) / 10000;
                        offsetY = GameUtil.sinScaled(this.wheelState[index][2]);
                        offsetY = GameUtil.abs(offsetY * this.wheelRadius) / 10000;
                        if (this.wheelState[index][2] < 90) {
                            this.fireWheels[index].posX = this.wheelState[index][0] + offsetX;
                            this.fireWheels[index].posY = this.wheelState[index][1] - offsetY;
                        } else if (this.wheelState[index][2] < 180) {
                            this.fireWheels[index].posX = this.wheelState[index][0] - offsetX;
                            this.fireWheels[index].posY = this.wheelState[index][1] - offsetY;
                        } else if (this.wheelState[index][2] < 270) {
                            this.fireWheels[index].posX = this.wheelState[index][0] - offsetX;
                            this.fireWheels[index].posY = this.wheelState[index][1] + offsetY;
                        } else {
                            this.fireWheels[index].posX = this.wheelState[index][0] + offsetX;
                            this.fireWheels[index].posY = this.wheelState[index][1] + offsetY;
                        }

                        if ((clip = this.fireWheels[index].getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + this.fireWheels[index].posX, clip[1] + this.fireWheels[index].posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                            player.hurt(65, this.bossSprite.posX);
                        }

                        // A wheel lives until it leaves the map horizontally. Its vertical
                        // position stays within one radius of the launch height.
                        if (this.fireWheels[index].posX < 0 || this.fireWheels[index].posX > MapScene.tileMap.pixelWidth) {
                            MapScene.sprites.removeElement(this.fireWheels[index]);
                            this.fireWheels[index] = null;
                            ++removed;
                        }
                    } else {
                        ++removed;
                    }
                }

                // As with bombs, the array and wheelCount are reset only after every wheel is
                // gone.
                if (removed == this.fireWheels.length) {
                    this.fireWheels = null;
                }
            }

            if (this.enemies != null) {
                removed = 0;

                for (index = 0; index < this.enemies.length; ++index) {
                    if (this.enemies[index] != null) {
                        // A minion killed by checkHits keeps its slot until its death animation
                        // finishes. While dying it stops moving and does no harm.
                        if ("death".equals(this.enemies[index].getSequenceName())) {
                            if (this.enemies[index].isFinished()) {
                                MapScene.sprites.removeElement(this.enemies[index]);
                                this.enemies[index] = null;
                                ++removed;
                            }
                        } else {
                            // The local reference is kept because the slot may be nulled by the
                            // contact test just below.
                            Animation enemy = this.enemies[index];
                            enemy.posX -= 7;
                            if ((clip = enemy.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + enemy.posX, clip[1] + enemy.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                                player.hurt(40, this.bossSprite.posX);
                                MapScene.sprites.removeElement(this.enemies[index]);
                                this.enemies[index] = null;
                                ++removed;
                            }

                            // The null check stops a minion already removed by contact from being
                            // counted a second time.
                            if (this.enemies[index] != null && enemy.posX < 0) {
                                MapScene.sprites.removeElement(this.enemies[index]);
                                this.enemies[index] = null;
                                ++removed;
                            }
                        }
                    } else {
                        ++removed;
                    }
                }

                if (removed == this.enemies.length) {
                    this.enemies = null;
                }
            }

            // A finished blast is removed on the first frame it is seen finished, and does no
            // damage on that frame.
            for (index = 0; index < this.explosions.size(); ++index) {
                if ((blast = (Animation) this.explosions.elementAt(index)).isFinished()) {
                    this.explosions.removeElement(blast);
                    MapScene.sprites.removeElement(blast);
                } else if ((clip = blast.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + blast.posX, clip[1] + blast.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                    player.hurt(40, this.bossSprite.posX);
                }
            }

            // bossSprite is tested twice, by getClip and by getBox, and each overlap makes its own
            // hurt call.
            if ((clip = this.bossSprite.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + this.bossSprite.posX, clip[1] + this.bossSprite.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(40, this.bossSprite.posX);
            }

            if (this.mirrorSprite != null && (clip = this.mirrorSprite.getClip()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + this.mirrorSprite.posX, clip[1] + this.mirrorSprite.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(40, this.mirrorSprite.posX);
            }

            if ((clip = this.bossSprite.getBox()) != null && playerClip != null && GameUtil.rectsOverlap(clip[0] + this.bossSprite.posX, clip[1] + this.bossSprite.posY, clip[2], clip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(40, this.bossSprite.posX);
            }

            // Player attacks are applied after all movement, so hits land against this frame's
            // positions.
            this.checkHits(player);
            // Health is checked only after hits so the frame that drops it to zero or below ends
            // the fight. In phase two the boss plays its death animation and sets the progress flag;
            // in phase one it freezes idle, and isDefeated then waits a few frames.
            if (this.health <= 0) {
                // In phase two, reset clears the attacks while the death animation plays. The
                // progress flag is set at once, while isDefeated still waits for the animation to
                // finish.
                if (this.enraged) {
                    MapScene.sprites.removeElement(this.healthBar);
                    this.bossSprite.playByName("death", 1);
                    this.reset();
                    Progress.bossDefeated[4] = 1;
                } else {
                    // Playing idle with a final argument of 0 leaves a "stop" sequence that
                    // isDefeated can match.
                    if (this.facingLeft) {
                        this.bossSprite.playByName("stopL", 0);
                    } else {
                        this.bossSprite.playByName("stopR", 0);
                    }

                    this.idleCount = 0;
                    this.reset();
                }
            }
        }
    }

    /**
     * Adds a left-launched pair of wheels from the given sprite, 24 pixels to its left and 20 up.
     * One wheel starts the upper arc at angle 0 and the other the lower arc at 360; both angles
     * put the wheel at the circle's right point. Nothing is added once 19 or more slots are used.
     */
    private void spawnWheels(Animation source) {
        if (this.fireWheels == null) {
            this.fireWheels = new Animation[20];
            this.wheelState = new int[20][5];
            this.wheelCount = 0;
        }

        if (this.wheelCount < this.fireWheels.length - 1) {
            this.fireWheels[this.wheelCount] = source.copy();
            this.fireWheels[this.wheelCount].playByName("fire4", 0);
            this.fireWheels[this.wheelCount].posX = source.posX - 24;
            this.fireWheels[this.wheelCount].posY = source.posY - 20;
            // The centre is one radius left of the start, so both start angles place the wheel
            // exactly at its spawn x.
            this.wheelState[this.wheelCount][0] = this.fireWheels[this.wheelCount].posX - this.wheelRadius;
            this.wheelState[this.wheelCount][1] = this.fireWheels[this.wheelCount].posY;
            this.wheelState[this.wheelCount][2] = 0;
            this.wheelState[this.wheelCount][3] = 1;
            this.wheelState[this.wheelCount][4] = 1;
            MapScene.sprites.addElement(this.fireWheels[this.wheelCount]);
            ++this.wheelCount;
            this.fireWheels[this.wheelCount] = source.copy();
            this.fireWheels[this.wheelCount].playByName("fire4", 0);
            this.fireWheels[this.wheelCount].posX = source.posX - 24;
            this.fireWheels[this.wheelCount].posY = source.posY - 20;
            this.wheelState[this.wheelCount][0] = this.fireWheels[this.wheelCount].posX - this.wheelRadius;
            this.wheelState[this.wheelCount][1] = this.fireWheels[this.wheelCount].posY;
            this.wheelState[this.wheelCount][2] = 360;
            this.wheelState[this.wheelCount][3] = 0;
            this.wheelState[this.wheelCount][4] = 1;
            MapScene.sprites.addElement(this.fireWheels[this.wheelCount]);
            ++this.wheelCount;
        }
    }

    /**
     * Plays a two-part move. Sequence "1" hides the boss at step 10; when "1" finishes, the boss
     * reappears at targetX and "2" plays there. When "2" finishes, control returns to the script.
     * The skip loop needs moveScript to hold at least one entry that does not start with "stop",
     * or it never ends.
     */
    private void updateCarrier(Player2 player) {
        String sequence = this.carrier.getSequenceName();
        if ("1".equals(sequence)) {
            // From step 10 the boss is out of the sprite list until sequence "1" finishes.
            if (this.carrier.getStep() == 10) {
                MapScene.sprites.removeElement(this.bossSprite);
            } else if (this.carrier.isFinished()) {
                // Only x changes, so the carrier keeps the y it was given when the move began.
                this.bossSprite.posX = this.targetX;
                this.carrier.playByName("2", 1);
                this.carrier.posX = this.bossSprite.posX;
                MapScene.sprites.addElement(this.bossSprite);
                // The boss faces the player on arrival. After the move at index 13, the skip loop
                // runs through the stops at 14 to 17 and wraps to atc1 at index 0.
                if (this.bossSprite.posX > player.anim.posX) {
                    this.bossSprite.playByName("stopL", 1);
                } else {
                    this.bossSprite.playByName("stopR", 1);
                }

                // skip ahead to the next non-idle entry of the script
                while (this.moveScript[this.moveIndex].indexOf("stop") == 0) {
                    ++this.moveIndex;
                    if (this.moveIndex >= this.moveScript.length) {
                        this.moveIndex = 0;
                    }
                }
            }
        } else if ("2".equals(sequence) && this.carrier.isFinished()) {
            // Clearing the flag here lets update resume the script on the next frame.
            this.carrying = false;
            MapScene.sprites.removeElement(this.carrier);
        }
    }

    /**
     * Tests every live player attack against the minions and the boss. Minions that overlap start
     * dying, and a boss overlap costs health and triggers the hit flash and effects. The mirror is
     * never tested, so it cannot be damaged.
     */
    private void checkHits(Player2 player) {
        if (player.attackAnims != null) {
            // The boss clip is read once. A null clip blocks minion hits as well, since bossClip
            // appears in that test too.
            short[] bossClip = this.bossSprite.getClip();

            for (int i = 0; i < player.attackAnims.length; ++i) {
                if (player.attackAnims[i] != null) {
                    short[] attackClip = player.attackAnims[i].getClip();
                    // Minions already dying are skipped, so one minion cannot be killed twice.
                    if (this.enemies != null) {
                        for (int enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex) {
                            if (this.enemies[enemyIndex] != null && !"death".equals(this.enemies[enemyIndex].getSequenceName())) {
                                short[] enemyClip = this.enemies[enemyIndex].getClip();
                                // Killing a minion does not change boss health.
                                if (attackClip != null && enemyClip != null && bossClip != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], enemyClip[0] + this.enemies[enemyIndex].posX, enemyClip[1] + this.enemies[enemyIndex].posY, enemyClip[2], enemyClip[3])) {
                                    this.enemies[enemyIndex].playByName("death", 1);
                                }
                            }
                        }
                    }

                    if (attackClip != null && bossClip != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], bossClip[0] + this.bossSprite.posX, bossClip[1] + this.bossSprite.posY, bossClip[2], bossClip[3])) {
                        int damage;
                        if (this.enraged) {
                            // Phase two divides by 120 and phase one by 96, so the same hit does
                            // 80% of the damage once enraged. Example: attack power 50 and weapon power 10
                            // gives 500*56/100 = 280, then 2 in phase one and 2 in phase two due
                            // to integer division.
                            damage = player.attackPower * player.weapon.getPower() * 56 / 100 / 120;
                        } else {
                            damage = player.attackPower * player.weapon.getPower() * 56 / 100 / 96;
                        }

                        // The bonus multiplier applies only while the active map is this scene's
                        // map, and it is applied before the minimum is enforced.
                        if (GameCanvas.activeMapId == MapScene.mapId) {
                            damage *= GameCanvas.bonusMultiplier;
                        }

                        // Every connecting hit costs at least 1 health, even when the formula
                        // rounds down to 0.
                        if (damage < 1) {
                            damage = 1;
                        }

                        this.health -= damage;
                        // Queues a floating damage number 5 pixels right of the boss, with start
                        // and end heights 35 and 80 pixels above it.
                        MapScene.damageNumbers.addElement(new int[]{damage, 2, this.bossSprite.posX + 5, this.bossSprite.posY - 35, this.bossSprite.posY - 80});
                        this.hitFlash = true;
                        // The spark and blood effects are placed at the centre of the overlap
                        // between the attack box and the boss box.
                        int hitX = GameUtil.overlapCenter(player.attackAnims[i].posX + attackClip[0], attackClip[2], this.bossSprite.posX + bossClip[0], bossClip[2]);
                        int hitY = GameUtil.overlapMidpoint(player.attackAnims[i].posY + attackClip[1], attackClip[3], this.bossSprite.posY + bossClip[1], bossClip[3]);
                        MapScene.spawnDaji(hitX, hitY);
                        MapScene.spawnBlood(hitX, hitY, !player.facingLeft);
                    }
                }
            }

        }
    }

    /**
     * Removes every shot, bolt, bomb, wheel, minion and blast from both its own container and the
     * sprite list, and takes the carrier out of the sprite list. It leaves the boss, mirror,
     * health bar, scripts, health and the carrying flag as they are.
     */
    public final void reset() {
        // Writes a marker line to standard output on each reset.
        System.out.println("clear");

        int index;
        Animation shot;
        // Vectors are walked from the end, so each removal leaves the elements still to be visited
        // in place.
        for (index = this.leftShots.size() - 1; index >= 0; --index) {
            shot = (Animation) this.leftShots.elementAt(index);
            MapScene.sprites.removeElement(shot);
            this.leftShots.removeElement(shot);
        }

        for (index = this.rightShots.size() - 1; index >= 0; --index) {
            shot = (Animation) this.rightShots.elementAt(index);
            MapScene.sprites.removeElement(shot);
            this.rightShots.removeElement(shot);
        }

        for (index = this.leftBolts.size() - 1; index >= 0; --index) {
            shot = (Animation) this.leftBolts.elementAt(index);
            MapScene.sprites.removeElement(shot);
            this.leftBolts.removeElement(shot);
        }

        for (index = this.rightBolts.size() - 1; index >= 0; --index) {
            shot = (Animation) this.rightBolts.elementAt(index);
            MapScene.sprites.removeElement(shot);
            this.rightBolts.removeElement(shot);
        }

        // Nulling the arrays lets the next volley, wave or wheel spawn recreate them, which also
        // resets wheelCount.
        if (this.bombs != null) {
            for (index = 0; index < this.bombs.length; ++index) {
                if (this.bombs[index] != null) {
                    MapScene.sprites.removeElement(this.bombs[index]);
                    this.bombs[index] = null;
                }
            }

            this.bombs = null;
        }

        if (this.fireWheels != null) {
            for (index = 0; index < this.fireWheels.length; ++index) {
                if (this.fireWheels[index] != null) {
                    MapScene.sprites.removeElement(this.fireWheels[index]);
                    this.fireWheels[index] = null;
                }
            }

            this.fireWheels = null;
        }

        if (this.enemies != null) {
            for (index = 0; index < this.enemies.length; ++index) {
                if (this.enemies[index] != null) {
                    MapScene.sprites.removeElement(this.enemies[index]);
                    this.enemies[index] = null;
                }
            }

            this.enemies = null;
        }

        for (index = this.explosions.size() - 1; index >= 0; --index) {
            shot = (Animation) this.explosions.elementAt(index);
            this.explosions.removeElement(shot);
            MapScene.sprites.removeElement(shot);
        }

        // Vector.removeElement does nothing if the carrier is not in the list, so this is harmless
        // when no move is under way.
        MapScene.sprites.removeElement(this.carrier);
    }

    /**
     * Tells the caller whether the current phase has ended. Phase two needs the death animation to
     * have finished. Phase one waits a few calls after health reaches zero.
     */
    public final boolean isDefeated() {
        if (this.enraged) {
            // The death sequence is played only on the frame health drops to zero or below, so a
            // finished "death" with no health left means the fight is over.
            if (this.health <= 0 && this.bossSprite.getSequenceName().indexOf("death") != -1 && this.bossSprite.isFinished()) {
                return true;
            }
        } else if (this.health <= 0) {
            // This counter is the only thing that advances after phase-one death, because update
            // has stopped running. It is reset to 0 at the moment of death, so the ninth call here
            // can return true.
            ++this.idleCount;
            // The "stop" test matches the frozen idle that update plays on the frame of death.
            if (this.idleCount > 8 && this.bossSprite.getSequenceName().indexOf("stop") != -1) {
                return true;
            }
        }

        return false;
    }
}
