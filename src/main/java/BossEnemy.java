/*
 * Runs a boss that steps through a fixed action list, launches three kinds of projectiles, trades
 * damage with the player and jumps away after repeated hits. Each update call picks a new action
 * whenever a stop sequence finishes. It then moves the boss and its projectiles and tests
 * rectangle overlaps in both directions. draw swaps in the hit image for one draw, then draws and
 * advances the projectiles. The boss body is not drawn here: the constructor inserts its animation
 * into MapScene.sprites just ahead of the player's, so MapScene.tileMap, sprites and player must
 * exist before construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.Animation;

public final class BossEnemy
{
    public Animation anim;
    public int maxHealth;
    public int health;
    public boolean active;
    private boolean hitFlash;
    private Image hitImage;
    private Image normalImage;
    /**
     * Y the boss stands on: jumps land here, edge clamps snap back to it and every fire is placed
     * on it.
     */
    public int groundY;
    /**
     * Horizontal pixels added per update during a jump, drawn at random when the jump starts.
     */
    private int jumpDx;
    /**
     * Pixels per update while airborne: the rise shrinks from 24 to a floor of 10, then the fall
     * grows from 5 to a cap of 24.
     */
    private int jumpSpeed;
    /**
     * Height where the rise ends: two tile heights plus 10 pixels above the take-off point.
     */
    private int jumpTargetY;
    /**
     * Ten ground fires of one attack4, or null when no such attack is running.
     */
    private Animation[] fires;
    /**
     * X where the next fire goes, stepping 13 pixels away from the boss after each placement.
     */
    private int fireX;
    /**
     * Fire slots filled so far, capped at the array length.
     */
    private int fireCount;
    /**
     * Thrown weapon from attack2 or attack2D; a new throw replaces any weapon still in flight.
     */
    private Animation weaponSprite;
    private int weaponSpeed;
    /**
     * False while the thrown weapon flies out and slows, true once it has stopped and travels
     * back.
     */
    private boolean weaponReturning;
    /**
     * Weapon from attack3 that swings over a half circle and then falls; null when none exists.
     */
    private Animation orbitWeapon;
    private int orbitRadius;
    private int orbitCenterX;
    private int orbitCenterY;
    /**
     * Degrees around orbitCenter, 0 on its right and 180 on its left, with every position in
     * between above the center.
     */
    private int orbitAngle;
    /**
     * One entry is consumed per finished stop sequence; stop, run and attack entries get an L or R
     * facing suffix, and jump starts jump1L or jump1R.
     */
    private String[] actionPattern;
    private int patternIndex;
    /**
     * Non-lethal hits since the last escape jump; the 16th triggers one and resets the count to 0.
     */
    private int hitCount;
    
    public BossEnemy() {
        this.maxHealth = 2400;
        this.health = this.maxHealth;
        this.active = false;
        this.groundY = 215;
        this.orbitRadius = 60;
        this.actionPattern = new String[] { "stop", "stop", "attack1", "stop", "stop", "stop", "stop", "attack2", "stop", "stop", "stop", "stop", "run", "stop", "stop", "attack3", "stop", "stop", "stop", "jump", "stop", "stop", "stop", "stop", "stop", "attack1D", "stop", "stop", "stop", "attack2D", "stop", "stop", "stop", "stop", "attack4", "stop", "stop", "stop", "stop" };
        this.patternIndex = 0;
        this.hitCount = 0;
        this.anim = Animation.load("boss4.anim");
        this.anim.name = "boss";
        // Starts centred horizontally on the map and standing on the ground.
        this.anim.posX = MapScene.tileMap.pixelWidth / 2;
        this.anim.posY = this.groundY;
        this.anim.playByName("stopL", 3);
        this.hitImage = Animation.loadImage("boss4_2.png");
        // Keeps the first image so draw can restore it after a hit flash.
        this.normalImage = this.anim.images[0];
        // draw the boss just behind the player
        for (int i = 0; i < MapScene.sprites.size(); ++i) {
            // If the player's animation is not in the list, the boss is never inserted into it.
            if (MapScene.sprites.elementAt(i) == MapScene.player.anim) {
                MapScene.sprites.insertElementAt(this.anim, i);
                break;
            }
        }
    }
    
    /**
     * Reads the sequence playing at the start of the call and chooses or ends actions. It then
     * applies movement for that sequence and clamps the boss inside the map, moves projectiles and
     * resolves hits in both directions.
     */
    public final void update(final Player2 player) {
        // Construction leaves active false, so nothing happens until another class sets it.
        if (!this.active || this.health <= 0) {
            return;
        }
        // Read once, before any playByName below, so a sequence started in this call gets its
        // movement on the next call; e.g. a finished stopL that starts runL does not move the boss
        // until the following update.
        final String sequenceName = this.anim.getSequenceName();
        // Jump sequences are excluded so a finished jump1 wind-up keeps rising instead of being
        // replaced.
        if (this.anim.isFinished() && sequenceName.indexOf("jump") == -1) {
            // Only the end of a stop sequence consumes a pattern entry, and only while the
            // player's hp is not negative.
            if (sequenceName.indexOf("stop") == 0 && player.hp >= 0) {
                // True when the boss is to the right of the player, so it turns left to face them.
                final boolean faceLeft = this.anim.posX > player.anim.posX;
                if ("jump".equals(this.actionPattern[this.patternIndex])) {
                    this.jumpTargetY = this.anim.posY - 2 * MapScene.tileMap.tileHeight - 10;
                    this.jumpSpeed = 24;
                    if (faceLeft) {
                        this.anim.playByName("jump1L", 1);
                        // Drift between -14 and -4 pixels per update carries the jump toward the
                        // player.
                        this.jumpDx = util.GameUtil.randomRange(-14, -4);
                    }
                    else {
                        this.anim.playByName("jump1R", 1);
                        this.jumpDx = util.GameUtil.randomRange(4, 14);
                    }
                }
                else if ("run".equals(this.actionPattern[this.patternIndex])) {
                    if (faceLeft) {
                        this.anim.playByName("runL", 3);
                    }
                    else {
                        this.anim.playByName("runR", 3);
                    }
                }
                else if ("stop".equals(this.actionPattern[this.patternIndex])) {
                    if (faceLeft) {
                        this.anim.playByName("stopL", 5);
                    }
                    else {
                        this.anim.playByName("stopR", 5);
                    }
                }
                else if (this.actionPattern[this.patternIndex].indexOf("attack") != -1) {
                    // Attack entries become sequence names by suffix, e.g. attack1D facing left
                    // plays attack1DL.
                    if (faceLeft) {
                        this.anim.playByName(this.actionPattern[this.patternIndex] + "L", 1);
                    }
                    else {
                        this.anim.playByName(this.actionPattern[this.patternIndex] + "R", 1);
                    }
                }
                // Within 60 pixels of the player, a random roll below 40 replaces whatever was
                // just started with attack1. patternIndex then stays put, so the same entry is
                // tried again at the next finished stop.
                if (util.GameUtil.abs(this.anim.posX - player.anim.posX) < 60 && util.GameUtil.randomRange(0, 100) < 40) {
                    if (faceLeft) {
                        this.anim.playByName("attack1L", 1);
                    }
                    else {
                        this.anim.playByName("attack1R", 1);
                    }
                }
                else if (++this.patternIndex >= this.actionPattern.length) {
                    this.patternIndex = 0;
                }
            }
            else if (this.anim.posX > player.anim.posX) {
                this.anim.playByName("stopL", 5);
            }
            else {
                this.anim.playByName("stopR", 5);
            }
        }
        if ("runR".equals(sequenceName)) {
            this.anim.posX += 6;
        }
        else if ("runL".equals(sequenceName)) {
            this.anim.posX -= 6;
        }
        else if ("attack2R".equals(sequenceName)) {
            // At step 6 of the throw, the weapon is made as a copy of the boss animation, 21
            // pixels ahead of the boss and 34 above its base.
            if (this.anim.getStep() == 6) {
                (this.weaponSprite = this.anim.copy()).playByName("weapon1R", 6);
                this.weaponSprite.posX = this.anim.posX + 21;
                this.weaponSprite.posY = this.anim.posY - 34;
                this.weaponSpeed = 4;
                this.weaponReturning = false;
            }
        }
        else if ("attack2L".equals(sequenceName)) {
            if (this.anim.getStep() == 6) {
                (this.weaponSprite = this.anim.copy()).playByName("weapon1L", 6);
                this.weaponSprite.posX = this.anim.posX - 21;
                this.weaponSprite.posY = this.anim.posY - 34;
                this.weaponSpeed = 4;
                this.weaponReturning = false;
            }
        }
        else if ("attack2DR".equals(sequenceName)) {
            if (this.anim.getStep() == 6) {
                (this.weaponSprite = this.anim.copy()).playByName("weapon1R", 6);
                this.weaponSprite.posX = this.anim.posX + 21;
                // The D variant releases the weapon 18 pixels above the base, lower than attack2.
                this.weaponSprite.posY = this.anim.posY - 18;
                this.weaponSpeed = 4;
                this.weaponReturning = false;
            }
        }
        else if ("attack2DL".equals(sequenceName)) {
            if (this.anim.getStep() == 6) {
                (this.weaponSprite = this.anim.copy()).playByName("weapon1L", 6);
                this.weaponSprite.posX = this.anim.posX - 21;
                this.weaponSprite.posY = this.anim.posY - 18;
                this.weaponSpeed = 4;
                this.weaponReturning = false;
            }
        }
        else if ("attack3L".equals(sequenceName)) {
            // The null check keeps a second orbit weapon from starting while one is still in
            // flight.
            if (this.orbitWeapon == null) {
                if (this.anim.getStep() == 6) {
                    (this.orbitWeapon = this.anim.copy()).playByName("weapon2L", 0);
                    // The center lies a full radius beyond the release point, so angle 0 puts the
                    // weapon at center plus radius; e.g. boss x 300 gives center 219 and a start x
                    // of 279, 21 pixels left of the boss.
                    this.orbitCenterX = this.anim.posX - 21 - this.orbitRadius;
                    this.orbitCenterY = this.anim.posY - 34;
                    this.orbitAngle = 0;
                }
            }
        }
        else if ("attack3R".equals(sequenceName)) {
            if (this.orbitWeapon == null) {
                if (this.anim.getStep() == 6) {
                    (this.orbitWeapon = this.anim.copy()).playByName("weapon2R", 0);
                    this.orbitCenterX = this.anim.posX + 21 + this.orbitRadius;
                    this.orbitCenterY = this.anim.posY - 34;
                    // Angle 180 sits at center minus radius, 21 pixels right of the boss; the
                    // angle then falls toward 0, so the swing heads away to the right.
                    this.orbitAngle = 180;
                }
            }
        }
        else if ("attack4L".equals(sequenceName)) {
            if (this.anim.getStep() == 6) {
                // The fires themselves are placed one per update by the block after the edge
                // clamp, starting 20 pixels ahead of the boss.
                this.fires = new Animation[10];
                this.fireX = this.anim.posX - 20;
                this.fireCount = 0;
            }
        }
        else if ("attack4R".equals(sequenceName)) {
            if (this.anim.getStep() == 6) {
                this.fires = new Animation[10];
                this.fireX = this.anim.posX + 20;
                this.fireCount = 0;
            }
        }
        else if (sequenceName.indexOf("jump1") != -1) {
            if (this.anim.isFinished()) {
                this.anim.posY -= this.jumpSpeed;
                this.jumpSpeed -= 6;
                if (this.jumpSpeed < 10) {
                    this.jumpSpeed = 10;
                }
            }
            // Reaching the target height switches to the falling sequence with a fall speed of 5.
            if (this.anim.posY <= this.jumpTargetY) {
                this.jumpSpeed = 5;
                if ("jump1L".equals(sequenceName)) {
                    this.anim.playByName("jump2L", 1);
                }
                else {
                    this.anim.playByName("jump2R", 1);
                }
            }
            this.anim.posX += this.jumpDx;
        }
        else if (sequenceName.indexOf("jump2") != -1) {
            this.anim.posX += this.jumpDx;
            this.anim.posY += this.jumpSpeed;
            this.jumpSpeed += 6;
            if (this.jumpSpeed > 24) {
                this.jumpSpeed = 24;
            }
            this.anim.posX += this.jumpDx;
            // Crossing groundY snaps the boss onto it and plays the landing sequence.
            if (this.anim.posY > this.groundY) {
                this.anim.posY = this.groundY;
                if ("jump2L".equals(sequenceName)) {
                    this.anim.playByName("jump3L", 1);
                }
                else {
                    this.anim.playByName("jump3R", 1);
                }
            }
        }
        else if (sequenceName.indexOf("jump3") != -1 && this.anim.isFinished()) {
            if ("jump3L".equals(sequenceName)) {
                this.anim.playByName("stopL", 1);
            }
            else {
                this.anim.playByName("stopR", 1);
            }
        }
        // Keeps the boss 40 pixels inside each map edge. Touching an edge snaps it to the ground
        // and replaces the current sequence with a stop facing inward, which ends a run or a jump
        // in mid-air.
        if (this.anim.posX > MapScene.tileMap.pixelWidth - 40) {
            this.anim.posX = MapScene.tileMap.pixelWidth - 40;
            this.anim.playByName("stopL", 2);
            this.anim.posY = this.groundY;
        }
        else if (this.anim.posX < 40) {
            this.anim.posX = 40;
            this.anim.playByName("stopR", 2);
            this.anim.posY = this.groundY;
        }
        if (this.fires != null) {
            // spawn one fire per frame, stepping away from the boss
            if (this.fireCount < this.fires.length) {
                (this.fires[this.fireCount] = this.anim.copy()).playByName("fire", 1);
                this.fires[this.fireCount].posX = this.fireX;
                this.fires[this.fireCount].posY = this.groundY;
                // Compares the boss with the fire just placed so the next one lands 13 pixels
                // further away; e.g. attack4L with the boss at x 300 places fires at 280, 267, 254
                // and so on.
                if (this.anim.posX > this.fires[this.fireCount].posX) {
                    this.fireX -= 13;
                }
                else {
                    this.fireX += 13;
                }
            }
            // Capping the count keeps the spawn test false once all ten slots have been filled.
            if (++this.fireCount > this.fires.length) {
                this.fireCount = this.fires.length;
            }
            // Finished fires are dropped, and empty slots, including ones not yet spawned, count
            // as done; the array is released only when every slot is empty or finished.
            int finishedCount = 0;
            for (int i = 0; i < this.fires.length; ++i) {
                if (this.fires[i] != null) {
                    if (this.fires[i].isFinished()) {
                        this.fires[i] = null;
                        ++finishedCount;
                    }
                }
                else {
                    ++finishedCount;
                }
            }
            if (finishedCount == this.fires.length) {
                this.fires = null;
            }
        }
        if (this.weaponSprite != null) {
            final String weaponSequence = this.weaponSprite.getSequenceName();
            // On the way back the weapon speeds up by 4 to at most 10 and moves opposite to its
            // throw direction; it is removed only at the map-edge bounds below or on hitting the
            // player.
            if (this.weaponReturning) {
                this.weaponSpeed += 4;
                if (this.weaponSpeed > 10) {
                    this.weaponSpeed = 10;
                }
                if (weaponSequence.indexOf("L") != -1) {
                    this.weaponSprite.posX += this.weaponSpeed;
                }
                else {
                    this.weaponSprite.posX -= this.weaponSpeed;
                }
            }
            else {
                // Outbound, the weapon speeds up to 8, 12, 16 and then 18 while its animation
                // plays, then slows by 4 per update once that animation has finished.
                if (this.weaponSprite.isFinished()) {
                    this.weaponSpeed -= 4;
                    if (this.weaponSpeed < 0) {
                        this.weaponSpeed = 0;
                    }
                }
                else {
                    this.weaponSpeed += 4;
                    if (this.weaponSpeed > 18) {
                        this.weaponSpeed = 18;
                    }
                }
                if (weaponSequence.indexOf("L") != -1) {
                    this.weaponSprite.posX -= this.weaponSpeed;
                }
                else {
                    this.weaponSprite.posX += this.weaponSpeed;
                }
                // At zero speed the weapon replays weapon1 in the same facing and switches to the
                // return phase.
                if (this.weaponSpeed == 0) {
                    this.weaponReturning = true;
                    if (weaponSequence.indexOf("L") != -1) {
                        this.weaponSprite.playByName("weapon1L", 0);
                    }
                    else {
                        this.weaponSprite.playByName("weapon1R", 0);
                    }
                }
            }
            // Once 30 pixels beyond either edge of the map, the thrown weapon is discarded.
            if (this.weaponSprite.posX > MapScene.tileMap.pixelWidth + 30) {
                this.weaponSprite = null;
            }
            else if (this.weaponSprite.posX < -30) {
                this.weaponSprite = null;
            }
        }
        if (this.orbitWeapon != null) {
            boolean orbiting = true;
            // Direction comes from the orbit sequence name: weapon2L sweeps the angle up from 0 to
            // 180 and weapon2R down from 180 to 0, 15 degrees per update, so each half circle
            // takes 12 updates.
            if (this.orbitWeapon.getSequenceName().indexOf("L") != -1) {
                this.orbitAngle += 15;
                if (this.orbitAngle >= 180) {
                    this.orbitAngle = 180;
                    orbiting = false;
                    // after the half circle the weapon falls diagonally to the ground
                    this.orbitWeapon.posY += 12;
                    // The fall moves 12 pixels down per update and shifts x outward by 0.4663
                    // pixels per pixel below the center, in integer math; e.g. 24 pixels below the
                    // center is 11 pixels beyond the circle's edge. The weapon is removed once
                    // below groundY.
                    this.orbitWeapon.posX = this.orbitCenterX - this.orbitRadius - 4663 * (this.orbitWeapon.posY - this.orbitCenterY) / 10000;
                    if (this.orbitWeapon.posY > this.groundY) {
                        this.orbitWeapon = null;
                    }
                }
            }
            else {
                this.orbitAngle -= 15;
                if (this.orbitAngle <= 0) {
                    this.orbitAngle = 0;
                    orbiting = false;
                    this.orbitWeapon.posY += 12;
                    this.orbitWeapon.posX = this.orbitCenterX + this.orbitRadius + 4663 * (this.orbitWeapon.posY - this.orbitCenterY) / 10000;
                    if (this.orbitWeapon.posY > this.groundY) {
                        this.orbitWeapon = null;
                    }
                }
            }
            if (orbiting) {
                // sinScaled results are divided by 10000, so they are used as sine times 10000,
                // and sinScaled(90 - angle) gives the cosine. abs strips the signs and the
                // branches below pick the side; e.g. at 90 degrees dx is 0 and dy is the full 60,
                // the top of the circle.
                final int dx = util.GameUtil.abs(util.GameUtil.sinScaled(90 - this.orbitAngle) * this.orbitRadius) / 10000;
                final int dy = util.GameUtil.abs(util.GameUtil.sinScaled(this.orbitAngle) * this.orbitRadius) / 10000;
                if (this.orbitAngle < 90) {
                    this.orbitWeapon.posX = this.orbitCenterX + dx;
                    this.orbitWeapon.posY = this.orbitCenterY - dy;
                }
                else if (this.orbitAngle < 180) {
                    this.orbitWeapon.posX = this.orbitCenterX - dx;
                    this.orbitWeapon.posY = this.orbitCenterY - dy;
                }
            }
        }
        // Each clip or box holds x and y offsets from the animation position followed by width and
        // height; a null array skips that test.
        final short[] playerClip = player.anim.getClip();
        final short[] bossBox = this.anim.getBox();
        final short[] bossClip = this.anim.getClip();
        // Body box and clip are tested separately, so one update can hurt the player twice, 30
        // each time.
        if (bossBox != null && playerClip != null && util.GameUtil.rectsOverlap(bossBox[0] + this.anim.posX, bossBox[1] + this.anim.posY, bossBox[2], bossBox[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(30, this.anim.posX);
        }
        if (bossClip != null && playerClip != null && util.GameUtil.rectsOverlap(bossClip[0] + this.anim.posX, bossClip[1] + this.anim.posY, bossClip[2], bossClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(30, this.anim.posX);
        }
        if (this.weaponSprite != null) {
            final short[] weaponClip = this.weaponSprite.getClip();
            if (weaponClip != null && playerClip != null && util.GameUtil.rectsOverlap(weaponClip[0] + this.weaponSprite.posX, weaponClip[1] + this.weaponSprite.posY, weaponClip[2], weaponClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                // A thrown weapon deals 40 and disappears on contact; the orbit weapon below does
                // the same.
                player.hurt(40, this.weaponSprite.posX);
                this.weaponSprite = null;
            }
        }
        if (this.orbitWeapon != null) {
            final short[] orbitClip = this.orbitWeapon.getClip();
            if (orbitClip != null && playerClip != null && util.GameUtil.rectsOverlap(orbitClip[0] + this.orbitWeapon.posX, orbitClip[1] + this.orbitWeapon.posY, orbitClip[2], orbitClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(40, this.orbitWeapon.posX);
                this.orbitWeapon = null;
            }
        }
        if (this.fires != null) {
            for (int j = 0; j < this.fires.length; ++j) {
                if (this.fires[j] != null) {
                    final short[] fireClip = this.fires[j].getClip();
                    if (fireClip != null && playerClip != null && util.GameUtil.rectsOverlap(fireClip[0] + this.fires[j].posX, fireClip[1] + this.fires[j].posY, fireClip[2], fireClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                        // Fires deal 20 and are not removed, so a fire can hit again on later
                        // updates while it overlaps.
                        player.hurt(20, this.fires[j].posX);
                    }
                }
            }
        }
        if (player.attackAnims != null) {
            for (int k = 0; k < player.attackAnims.length; ++k) {
                if (player.attackAnims[k] != null) {
                    final short[] attackClip = player.attackAnims[k].getClip();
                    if (attackClip != null && bossClip != null && util.GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[k].posX, attackClip[1] + player.attackAnims[k].posY, attackClip[2], attackClip[3], bossClip[0] + this.anim.posX, bossClip[1] + this.anim.posY, bossClip[2], bossClip[3])) {
                        // Integer math from left to right: e.g. attackPower 100 and weapon power
                        // 50 give 5000, times 56 is 280000, / 100 is 2800 and / 60 is 46. The
                        // bonus multiplier applies only while GameCanvas.activeMapId equals this
                        // map's id, and any result below 1 becomes 1.
                        int damage = player.attackPower * player.weapon.getPower() * 56 / 100 / 60;
                        if (GameCanvas.activeMapId == MapScene.mapId) {
                            damage *= GameCanvas.bonusMultiplier;
                        }
                        if (damage < 1) {
                            damage = 1;
                        }
                        this.health -= damage;
                        // Queues the damage with the value 2 and positions 5 pixels right of the
                        // boss and 35 and 80 pixels above its base, for MapScene to consume.
                        MapScene.damageNumbers.addElement(new int[] { damage, 2, this.anim.posX + 5, this.anim.posY - 35, this.anim.posY - 80 });
                        // Makes the next draw show the hit image.
                        this.hitFlash = true;
                        // Hit effects are placed from the attack clip and boss clip spans on each
                        // axis.
                        final int hitX = util.GameUtil.overlapCenter(player.attackAnims[k].posX + attackClip[0], attackClip[2], this.anim.posX + bossClip[0], bossClip[2]);
                        final int hitY = util.GameUtil.overlapMidpoint(player.attackAnims[k].posY + attackClip[1], attackClip[3], this.anim.posY + bossClip[1], bossClip[3]);
                        MapScene.spawnDaji(hitX, hitY);
                        MapScene.spawnBlood(hitX, hitY, !player.facingLeft);
                        // Death, on the hit that takes the last health, clears all projectiles, sets
                        // the boss flag and grants experience; health at or below zero also stops
                        // update from running.
                        if (this.health <= 0 && this.health + damage > 0) {
                            // The dying sequence turns toward the player.
                            if (player.anim.posX < this.anim.posX) {
                                this.anim.playByName("linsiL", 1);
                            }
                            else {
                                this.anim.playByName("linsiR", 1);
                            }
                            this.weaponSprite = null;
                            this.fires = null;
                            this.orbitWeapon = null;
                            Progress.bossDefeated[3] = 1;
                            player.addExperience(150);
                        }
                        else if (++this.hitCount > 15) {
                            // after enough hits the boss jumps away
                            this.hitCount = 0;
                            // Uses the same launch values as a pattern jump, but jumpDx is drawn
                            // between -14 and 14, so the escape may go either way.
                            this.jumpTargetY = this.anim.posY - 2 * MapScene.tileMap.tileHeight - 10;
                            this.jumpSpeed = 24;
                            if (this.anim.posX > player.anim.posX) {
                                this.anim.playByName("jump1L", 1);
                            }
                            else {
                                this.anim.playByName("jump1R", 1);
                            }
                            this.jumpDx = util.GameUtil.randomRange(-14, 14);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True only when health is gone and the current sequence name contains death and that sequence
     * has finished; zero health alone is not enough.
     */
    public final boolean isDead() {
        return this.health <= 0 && this.anim.getSequenceName().indexOf("death") != -1 && this.anim.isFinished();
    }
    
    /**
     * Draws only the projectiles, offset by the map view, and advances their animations, so their
     * animation progress depends on draw running between updates. The hit image replaces image 0
     * for one draw after each update that scored a hit.
     */
    public final void draw(final Graphics graphics) {
        if (this.hitFlash) {
            this.anim.images[0] = this.hitImage;
            this.hitFlash = false;
        }
        else {
            this.anim.images[0] = this.normalImage;
        }
        if (this.fires != null) {
            for (int i = 0; i < this.fires.length; ++i) {
                if (this.fires[i] != null) {
                    this.fires[i].draw(graphics, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
                    this.fires[i].advance();
                }
            }
        }
        if (this.weaponSprite != null) {
            this.weaponSprite.draw(graphics, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
            this.weaponSprite.advance();
        }
        if (this.orbitWeapon != null) {
            this.orbitWeapon.draw(graphics, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
            this.orbitWeapon.advance();
        }
    }
}
