import java.util.Vector;

import util.Animation;
import util.GameUtil;

/**
 * The player: walks, jumps and falls over the map's solids, attacks, takes damage, levels up and
 * carries the bag. MapScene calls updateState once per frame and the input methods from its key
 * handlers. The hero animation is drawn and advanced with the other sprites, and so are the attack
 * animations while they play.
 */
public final class Player2 {

    public Animation anim;          // hero.anim, loaded by MapScene; posX/posY is the foot point
    /**
     * The hit-area animations of the attack that is playing, or null between attacks. Their clips,
     * in map coordinates, hurt the enemies here and the bosses in each boss's own update.
     */
    public Animation[] attackAnims;
    public Animation attackAnim;    // attack.anim: the sword and the '7' swing; loadMap drops it
    public Animation guardAnim;     // guard.anim: the '9' cast; loadMap drops it

    // === stats ===
    public int hp = 200;            // below 0 is death
    public int maxHp = 200;
    public int mp = 100;
    public int maxMp = 100;
    public int exp;
    public int level = 1;
    public int attackPower = 50;
    public int baseDefense = 5;
    public int gold;
    public int coins;
    public int mpWarnTimer;         // frames of the "not enough mana" text; render counts it down

    // === belongings ===
    public Vector bag = new Vector();   // Items; materials and potions stack by type in quantity
    public Item weapon;             // always one of the bag's items
    public Item armor;              // always one of the bag's items
    /**
     * Set when the forge, enhance or armour-forge prompt is shown, cleared by MapScene when the
     * player opens the menu from it, so each prompt does not repeat before that.
     */
    public boolean blockForge;
    public boolean blockEnhance;
    public boolean blockArmorForge;
    public boolean hasSkill1;       // the '9' cast
    public boolean hasSkill2;       // the '7' swing
    public boolean hasSkill3;

    // === movement and actions ===
    public int airTime;             // frames spent falling; the fall speeds up with it
    public int stepsLeft;           // rising steps left in a jump
    public int verticalSpeed;       // pixels moved down this frame, negative while rising (Boss)
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean facingLeft;
    public boolean onGround;
    public Object ridingObject;     // the Platform or StoneBall carrying the player
    public Object climbingObject;   // nothing is climbed; the camera reads it
    public boolean cutscene;        // set on a boss's death; input waits until it is cleared
    public boolean moving;
    public boolean jumping;         // rising
    public boolean falling;
    public boolean attacking;
    public boolean guarding;        // the cast plays; a runner cannot block it

    private boolean crouching;
    private int hurtTimer;          // frames left in which nothing hurts
    private int knockX;             // knock-back per frame, away from what hurt
    private Object groundObject;    // what groundAt found the surface on: null for a solid

    // === constants ===
    private static final int SPEED = 6;         // as Platform and StoneBall move a running rider
    private static final int HALF_WIDTH = 10;   // the body box is (-10,-48,20,48) from the feet
    private static final int HEIGHT = 48;
    private static final int STEP = 8;          // highest step walked up or down without a jump
    private static final int JUMP_STEPS = 7;    // rises 14, 12, ... 2: 56 pixels, below a 64 gate
    private static final int MAX_FALL = 16;
    private static final int INVULNERABLE = 20;
    private static final int HURT_STEPS = 6;    // hurtLeft/hurtRight, and the knock-back with it
    private static final int KNOCK = 4;
    private static final int SWING_MP = 10;
    private static final int CAST_MP = 20;
    private static final int NONE = Integer.MAX_VALUE;

    /**
     * Runs in MapScene's static initializer, before any map exists, so it only fills the bag: the
     * first sword and the first clothes, both equipped.
     */
    public Player2() {
        weapon = new Item(0);
        armor = new Item(7);
        bag.addElement(weapon);
        bag.addElement(armor);
    }

    // ---------- One frame ----------
    public final void updateState() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // Key releases are not delivered during a cutscene or after death, so a held key stops
        // counting. On the ground MapScene only clears the held flag when the key comes up.
        if (cutscene || hp < 0 || (facingLeft ? !leftHeld : !rightHeld)) {
            moving = false;
        }

        if (ridingObject != null) {
            // The platform or ball sets the position after this; running moves the rider along
            // it, and running off its edge makes it clear ridingObject.
            onGround = true;
            jumping = false;
            falling = false;
            airTime = 0;
            verticalSpeed = 0;
        } else {
            // A fresh hit knocks the player back; an attack on the ground stands still.
            int dx = 0;
            // The knock-back replaces walking while hurtTimer is above 14, the first frames of the
            // 20 in which nothing hurts.
            if (hurtTimer > INVULNERABLE - HURT_STEPS) {
                dx = knockX;
            } else if (moving && !(attacking && onGround)) {
                dx = facingLeft ? -SPEED : SPEED;
            }
            if (dx != 0) {
                moveBy(dx);
            }

            if (jumping) {
                // stepsLeft counts down from 7, so the rise goes -14, -12, ... -2, one step per
                // frame.
                verticalSpeed = -stepsLeft * 2;
                anim.posY += verticalSpeed;
                stepsLeft--;
                if (stepsLeft <= 0) {
                    jumping = false;
                    airTime = 0;
                }
            } else {
                if (onGround) {
                    // Walking follows slopes and steps up to STEP pixels; anything lower is a
                    // fall.
                    int y = groundAt(anim.posX, anim.posY - STEP, anim.posY + STEP);
                    if (y == NONE) {
                        onGround = false;
                        airTime = 0;
                    } else {
                        stand(y);
                    }
                }
                if (!onGround) {
                    // Floors are passed through from below and landed on from above. A floor up
                    // to STEP above the feet also catches them, since the walls let the body
                    // over it.
                    falling = true;
                    airTime++;
                    // The fall grows by 2 each frame, 2, 4, 6, ..., and is capped at 16 from the
                    // eighth frame on. The ground test below covers the whole drop of the frame,
                    // so a floor inside it is not passed.
                    int dy = airTime * 2;
                    if (dy > MAX_FALL) {
                        dy = MAX_FALL;
                    }
                    // The test starts 8 above the feet, so a floor the body has slipped a little
                    // below still catches it.
                    int y = groundAt(anim.posX, anim.posY - STEP, anim.posY + dy);
                    verticalSpeed = dy;
                    if (y == NONE) {
                        anim.posY += dy;
                        // A ball is only grabbed on a frame that found no ground.
                        catchBall();
                    } else {
                        stand(y);
                    }
                }
            }
        }

        if (attacking) {
            updateAttack();
        }
        choosePose();
    }

    /**
     * Moves sideways unless a wall is in the way. A body already inside a wall (pushed there by a
     * trap, or come down into it from a jump) may only step away from the wall's middle.
     */
    private void moveBy(int dx) {
        int x = anim.posX + dx;
        // The foot point stays at least HALF_WIDTH inside the map's left and right edges.
        if (x < HALF_WIDTH || x > MapScene.tileMap.pixelWidth - HALF_WIDTH) {
            return;
        }
        int wall = wallAt(x);
        // The move is blocked if the new x is in a wall, unless the body is already in one and
        // moves away from that wall's middle. With the middle at 100 and posX 95, dx -6 passes and
        // dx +6 is refused.
        if (wall != NONE && (wallAt(anim.posX) == NONE || (dx < 0) == (wall < anim.posX))) {
            return;
        }
        anim.posX = x;
    }

    /**
     * Returns the middle x of the first wall the body at x runs into, or NONE. The body less its
     * lowest STEP + 1 pixels is tested, so that steps and the floor itself do not count, against
     * flat solids, gates and unbroken stones. A gate has a clip while it is shut; the fire of a
     * type 4 gate blocks while it burns.
     */
    private int wallAt(int x) {
        int top = anim.posY - HEIGHT;
        // 48 - 8 - 1 = 39, so the box runs from posY-48 to posY-9 and leaves the feet free.
        int height = HEIGHT - STEP - 1;
        short[][] solids = MapScene.tileMap.getBlueRects();
        for (int i = 0; i < solids.length; i++) {
            short[] s = solids[i];
            // Slopes, of types 1 and 2, are never walls; they are handled as ground in groundAt.
            if (s[4] != 1 && s[4] != 2
                    && GameUtil.rectsOverlap(x - HALF_WIDTH, top, HALF_WIDTH * 2, height,
                    s[0], s[1], s[2], s[3])) {
                return s[0] + s[2] / 2;
            }
        }
        for (int i = 0; i < MapScene.gates.size(); i++) {
            int wall = overlap(x, top, height, ((ToggleTrap) MapScene.gates.elementAt(i)).anim);
            if (wall != NONE) {
                return wall;
            }
        }
        // The stones stand until the dingban breaks them.
        for (int i = 0; i < MapScene.breakableStones.size(); i++) {
            int wall = overlap(x, top, height, (Animation) MapScene.breakableStones.elementAt(i));
            if (wall != NONE) {
                return wall;
            }
        }
        return NONE;
    }

    // The middle x of other's clip when the body at x overlaps it, else NONE.
    private int overlap(int x, int top, int height, Animation other) {
        short[] clip = other.getClip();
        if (clip != null && GameUtil.rectsOverlap(x - HALF_WIDTH, top, HALF_WIDTH * 2, height,
                other.posX + clip[0], other.posY + clip[1], clip[2], clip[3])) {
            return other.posX + clip[0] + clip[2] / 2;
        }
        return NONE;
    }

    /**
     * Returns the highest surface at x between top and bottom, or NONE, and leaves in
     * groundObject the platform or trapdoor it belongs to. The bottom edge of the map holds up
     * whatever misses every solid.
     */
    private int groundAt(int x, int top, int bottom) {
        int best = NONE;
        groundObject = null;
        short[][] solids = MapScene.tileMap.getBlueRects();
        for (int i = 0; i < solids.length; i++) {
            short[] s = solids[i];
            if (x < s[0] || x > s[0] + s[2]) {
                continue;
            }
            // Slopes have the surface MapScene.settleProp computes: type 1 rises to the right from
            // the bottom left corner, type 2 to the left. A flat solid is stood on at its top.
            int y;
            if (s[4] == 1) {
                // For s = (0,100,40,20) at x 20, y = 100 + 20 - 20*20/40 = 110, halfway between
                // 120 at the left and 100 at the right.
                y = s[1] + s[3] - (x - s[0]) * s[3] / s[2];
            } else if (s[4] == 2) {
                // For the same solid at x 10, y = 120 - 30*20/40 = 105; the top, 100, is at the
                // left edge.
                y = s[1] + s[3] - (s[2] - x + s[0]) * s[3] / s[2];
            } else {
                y = s[1];
            }
            // A smaller y is higher, so of all surfaces in range the highest wins.
            if (y >= top && y <= bottom && y < best) {
                best = y;
            }
        }
        // A moving platform carries its rider at the middle of its clip, where Platform.update
        // puts it.
        for (int i = 0; i < MapScene.traps.size(); i++) {
            Platform platform = (Platform) MapScene.traps.elementAt(i);
            short[] clip = platform.anim.getClip();
            if (clip != null && x >= platform.anim.posX + clip[0]
                    && x <= platform.anim.posX + clip[0] + clip[2]) {
                int y = platform.anim.posY + clip[1] + clip[3] / 2;
                if (y >= top && y <= bottom && y < best) {
                    best = y;
                    groundObject = platform;
                }
            }
        }
        // A trapdoor is a floor only while it is shut ("off"), at the top of its clip, as a flat
        // solid is; settleProp lands items at the clip's middle, under the feet.
        for (int i = 0; i < MapScene.trapdoors.size(); i++) {
            AnbanAnimator trapdoor = (AnbanAnimator) MapScene.trapdoors.elementAt(i);
            short[] clip = trapdoor.anim.getClip();
            if (clip != null && "off".equals(trapdoor.anim.getSequenceName())
                    && x >= trapdoor.anim.posX + clip[0]
                    && x <= trapdoor.anim.posX + clip[0] + clip[2]) {
                int y = trapdoor.anim.posY + clip[1];
                if (y >= top && y <= bottom && y < best) {
                    best = y;
                    groundObject = trapdoor;
                }
            }
        }
        // The bottom is tested last and clears groundObject, so it wins only when every surface
        // above it is out of range.
        int y = MapScene.tileMap.pixelHeight;
        if (y >= top && y <= bottom && y < best) {
            best = y;
            groundObject = null;
        }
        return best;
    }

    /**
     * Puts the feet on the surface groundAt found. A platform takes the player on as its rider,
     * and a trapdoor starts to open under it.
     */
    private void stand(int y) {
        anim.posY = y;
        onGround = true;
        falling = false;
        airTime = 0;
        verticalSpeed = 0;
        if (groundObject instanceof Platform) {
            Platform platform = (Platform) groundObject;
            // The player's offset from the platform is kept, so the rider stays where it landed on
            // it.
            platform.offsetX = anim.posX - platform.anim.posX;
            platform.setRider(this);
            ridingObject = platform;
        } else if (groundObject instanceof AnbanAnimator) {
            ((AnbanAnimator) groundObject).activate();
        }
    }

    /**
     * A falling player who touches a swinging ball holds on to it. Only type 0 balls can be held;
     * the others hurt along their outline (MapScene.update).
     */
    private void catchBall() {
        for (int i = 0; i < MapScene.stoneBalls.size(); i++) {
            StoneBall ball = (StoneBall) MapScene.stoneBalls.elementAt(i);
            if (ball.type == 0
                    && overlap(anim.posX, anim.posY - HEIGHT, HEIGHT, ball.anim) != NONE) {
                ball.offsetX = anim.posX - ball.anim.posX;
                ball.grab(this);
                ridingObject = ball;
                onGround = true;
                falling = false;
                airTime = 0;
                return;
            }
        }
    }

    /**
     * Plays the hero sequence for what the player is doing. An attack keeps the sequence it
     * started with until it ends.
     */
    private void choosePose() {
        if (attacking) {
            return;
        }
        String name;
        int loops = 0;
        if (hp < 0 || hurtTimer > INVULNERABLE - HURT_STEPS) {
            name = "hurt";
            loops = 1;
        } else if (jumping) {
            name = "jump";
        } else if (!onGround) {
            name = "fall";
        } else if (crouching) {
            name = "down";
            loops = 1;
        } else if (moving) {
            name = "run";
        } else {
            name = "stop";
        }
        // The hero animation needs a Left and a Right version of every pose name used here.
        anim.playByName(name + (facingLeft ? "Left" : "Right"), loops);
    }

    /**
     * Asking for the sequence that has just finished would leave it finished, so the animation
     * leaves it first.
     */
    private static void restart(Animation animation, String sequence) {
        // The frame is set to 0 before the sequence is asked for, so a finished sequence plays
        // again.
        animation.setFrame(0);
        animation.playByName(sequence, 1);
    }

    // ---------- Attacks ----------
    private void startAttack(Animation effect, String name) {
        String sequence = name + (facingLeft ? "Left" : "Right");
        attacking = true;
        crouching = false;
        restart(anim, sequence);
        restart(effect, sequence);
        // findAnim reads every sprite's name, so the effect gets one.
        effect.name = "attack";
        effect.posX = anim.posX;
        effect.posY = anim.posY;
        // The effect is drawn as a sprite only between startAttack and endAttack, which takes it
        // out again.
        MapScene.sprites.addElement(effect);
        attackAnims = new Animation[] { effect };
    }

    /**
     * The effect follows the player, and while its frame has a clip every enemy under it is hit.
     * An enemy ignores hits while it plays its harm sequence, so one attack hits it once.
     */
    private void updateAttack() {
        Animation effect = attackAnims[0];
        // The attack ends with its effect's sequence, and the hero sequence is not consulted.
        if (effect.isFinished()) {
            endAttack();
            return;
        }
        effect.posX = anim.posX;
        effect.posY = anim.posY;
        short[] clip = effect.getClip();
        if (clip == null) {
            return;
        }
        int x = effect.posX + clip[0];
        int y = effect.posY + clip[1];
        for (int i = 0; i < MapScene.enemies.size(); i++) {
            Enemy enemy = (Enemy) MapScene.enemies.elementAt(i);
            short[] body = enemy.anim.getClip();
            if (body != null
                    && GameUtil.rectsOverlap(x, y, clip[2], clip[3],
                    enemy.anim.posX + body[0], enemy.anim.posY + body[1], body[2], body[3])
                    && enemy.takeHit(this)) {
                // The spark and blood the bosses show for a hit, at the middle of the overlap.
                int hitX = GameUtil.overlapCenter(x, clip[2], enemy.anim.posX + body[0], body[2]);
                int hitY = GameUtil.overlapMidpoint(y, clip[3], enemy.anim.posY + body[1], body[3]);
                MapScene.spawnDaji(hitX, hitY);
                MapScene.spawnBlood(hitX, hitY, !facingLeft);
            }
        }
    }

    private void endAttack() {
        // endAttack is also called with no attack playing, from resetActions, snapToGround and
        // hurt.
        if (attackAnims != null) {
            MapScene.sprites.removeElement(attackAnims[0]);
        }
        attackAnims = null;
        attacking = false;
        guarding = false;
    }

    // ---------- Input ----------
    public final void moveLeft() {
        walk(true);
    }

    public final void moveRight() {
        walk(false);
    }

    /**
     * The first step is taken at once, so a tap on '1' or '3' moves one step. The facing changes
     * even during an attack, so a key held through it keeps running afterwards.
     */
    private void walk(boolean left) {
        facingLeft = left;
        moving = true;
        crouching = false;
        // An attack or a carrier blocks this first step. A rider is moved by its carrier instead.
        if (!attacking && ridingObject == null) {
            moveBy(left ? -SPEED : SPEED);
        }
        choosePose();
    }

    public final void stop() {
        moving = false;
        crouching = false;
        choosePose();
    }

    public final void idle() {
        moving = false;
        choosePose();
    }

    public final void crouch() {
        if (!onGround || attacking) {
            return;
        }
        crouching = true;
        moving = false;
        choosePose();
    }

    /**
     * FIRE. A jump from a platform or a ball leaves it: setRider(null) and grab(null) clear every
     * rider and holder.
     */
    public final void jump() {
        if (!onGround || attacking) {
            return;
        }
        // The carrier is released before the flags change, so it stops setting the player's
        // position.
        if (ridingObject instanceof Platform) {
            ((Platform) ridingObject).setRider(null);
        } else if (ridingObject instanceof StoneBall) {
            ((StoneBall) ridingObject).grab(null);
        }
        ridingObject = null;
        crouching = false;
        onGround = false;
        jumping = true;
        stepsLeft = JUMP_STEPS;
        choosePose();
    }

    // '*'
    public final void attack() {
        if (attacking) {
            return;
        }
        if (attackAnim == null) {
            attackAnim = Animation.load("attack.anim");
        }
        startAttack(attackAnim, "attack");
    }

    // '7': a sweep over both sides, opened by the skill scroll of map 19.
    public final void swing() {
        // The attack and skill checks come before spendMp, so mana is only taken for an action
        // that starts.
        if (attacking || !hasSkill2 || !spendMp(SWING_MP)) {
            return;
        }
        if (attackAnim == null) {
            attackAnim = Animation.load("attack.anim");
        }
        startAttack(attackAnim, "swing");
    }

    // '9': a long cast forward, opened by the skill scroll of map 35.
    public final void cast() {
        if (attacking || !hasSkill1 || !spendMp(CAST_MP)) {
            return;
        }
        if (guardAnim == null) {
            guardAnim = Animation.load("guard.anim");
        }
        startAttack(guardAnim, "cast");
        guarding = true;
    }

    // Takes the cost of a skill, or shows the "not enough mana" text when mp is short.
    private boolean spendMp(int cost) {
        if (mp < cost) {
            // 30 frames at 70 ms is about 2.1 seconds.
            mpWarnTimer = 30;
            return false;
        }
        mp -= cost;
        return true;
    }

    /**
     * A script starts: the player stands where it is. In the air it falls once the script ends.
     */
    public final void resetActions() {
        endAttack();
        moving = false;
        jumping = false;
        crouching = false;
        leftHeld = false;
        rightHeld = false;
    }

    // ---------- Damage ----------
    /**
     * Called on every frame of contact, so a hit is followed by INVULNERABLE frames in which
     * nothing hurts. Armour lowers the damage by defense/(100+defense): defense 20 takes 50 down
     * to 41. The player is knocked away from sourceX.
     */
    public final void hurt(int damage, int sourceX) {
        // hp of exactly 0 still takes hits; only below 0 is death.
        if (hurtTimer > 0 || hp < 0) {
            return;
        }
        // Integer division. With defense 5 and armour power 15, 50*100/120 = 41, and the result
        // never goes below 1.
        damage = damage * 100 / (100 + baseDefense + armor.getPower());
        if (damage < 1) {
            damage = 1;
        }
        hp -= damage;
        hurtTimer = INVULNERABLE;
        // A hit from exactly the player's x knocks the player right.
        knockX = sourceX > anim.posX ? -KNOCK : KNOCK;
        MapScene.damageNumbers.addElement(new int[] {
                damage, 2, anim.posX + 5, anim.posY - 35, anim.posY - 80
        });
        MapScene.spawnBlood(anim.posX, anim.posY - HEIGHT / 2, sourceX < anim.posX);
        if (hp < 0) {
            endAttack();
            moving = false;
            crouching = false;
        }
        // During an attack the hero keeps its attack sequence. choosePose shows "hurt" once the
        // attack ends, while the knock-back lasts.
        if (!attacking) {
            restart(anim, facingLeft ? "hurtLeft" : "hurtRight");
        }
    }

    // ---------- Placing ----------
    /**
     * On arrival in a map: the feet go on the highest surface from STEP above them down. Nothing
     * from the last map carries the player, and its attack is over.
     */
    public final void snapToGround() {
        ridingObject = null;
        endAttack();
        jumping = false;
        crouching = false;
        // The test reaches the map bottom, so any surface below the arrival point is found.
        int y = groundAt(anim.posX, anim.posY - STEP, MapScene.tileMap.pixelHeight);
        if (y != NONE) {
            stand(y);
        }
    }

    /**
     * True when nothing is within 8 pixels below the feet, so the caller may drop them 8. When
     * something is, the feet are set on it, so the caller's loop ends on the ground.
     */
    public final boolean fallStep() {
        int y = groundAt(anim.posX, anim.posY, anim.posY + 8);
        if (y == NONE) {
            return true;
        }
        anim.posY = y;
        return false;
    }

    // The middle of the body, where MapScene tests the triggers.
    public final int getHitX() {
        return anim.posX;
    }

    public final int getHitY() {
        return anim.posY - HEIGHT / 2;
    }

    // ---------- Growth ----------
    /**
     * Each level raises the maxima and the strength and fills hp and mp again, unless the player
     * is already down.
     */
    public final void addExperience(int amount) {
        exp += amount;
        // One large gain can give several levels. At level 1, 120 exp spends 50 for level 2 and
        // keeps 70, short of the 100 that level 2 needs.
        while (exp >= getNextExp()) {
            exp -= getNextExp();
            level++;
            maxHp += 40;
            maxMp += 10;
            attackPower += 10;
            baseDefense += 2;
            // A dead player levels up but is not refilled.
            if (hp >= 0) {
                hp = maxHp;
                mp = maxMp;
            }
        }
    }

    public final int getNextExp() {
        return level * 50;
    }

    // ---------- Belongings ----------
    public final void pickUp(Item item) {
        addItem(item);
    }

    /**
     * Potions and materials join the stack of their type; gear is kept one piece at a time. A new
     * entry is a fresh Item, so a shop entry bought twice does not end up in the bag itself.
     */
    public final void addItem(Item item) {
        // Categories 0 and 1 never stack; each piece gets its own entry.
        if (item.category > 1) {
            for (int i = 0; i < bag.size(); i++) {
                Item stack = (Item) bag.elementAt(i);
                if (stack.type == item.type) {
                    stack.quantity += item.quantity;
                    return;
                }
            }
        }
        // Only type, quantity and level are carried over into the new Item.
        Item entry = new Item(item.type);
        entry.quantity = item.quantity;
        entry.level = item.level;
        bag.addElement(entry);
    }

    // The first stack of a type, the one ForgeMenu takes materials from.
    private int stock(int type) {
        for (int i = 0; i < bag.size(); i++) {
            Item item = (Item) bag.elementAt(i);
            if (item.type == type) {
                return item.quantity;
            }
        }
        return 0;
    }

    /**
     * The three prompt tests ask what ForgeMenu will accept for the equipped pieces. Forging the
     * weapon: not the top sword, its price in gold and upgradeCost sword jade (type 24).
     */
    public final boolean canForge() {
        // A true result sets the block flag, so this test passes once and then stays false until
        // MapScene clears the flag.
        if (blockForge || weapon.type == 6 || gold < weapon.price
                || stock(24) < weapon.upgradeCost) {
            return false;
        }
        blockForge = true;
        return true;
    }

    // Enhancing the weapon: below level 5, and the gems (type 23) and gold of its bonus entry.
    public final boolean canEnhance() {
        // Levels 0 to 4 can be enhanced. entry[0] is the gem count and entry[1] the gold.
        if (blockEnhance || weapon.level > 4) {
            return false;
        }
        int[] entry = weapon.getBonusEntry();
        if (gold < entry[1] || stock(23) < entry[0]) {
            return false;
        }
        blockEnhance = true;
        return true;
    }

    // Forging the armour: not the top robe, its price in gold and upgradeCost armour jade (22).
    public final boolean canCraft() {
        if (blockArmorForge || armor.type == 13 || gold < armor.price || stock(22) < armor.upgradeCost) {
            return false;
        }
        blockArmorForge = true;
        return true;
    }
}
