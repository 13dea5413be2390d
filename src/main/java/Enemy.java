/*
 * Defines the enemies of a map scene: each instance keeps its stats, its sprite and one of seven
 * behaviours picked by the integer kind. The constructor loads the kind's animation file, sets the
 * stats and picks a starting sequence. Each call to update then runs that kind's routine and
 * checks body contact with the player. The sprite's current sequence name acts as the behaviour
 * state: routines branch on substrings such as "run", "atc", "harm" or "death", and change
 * behaviour by playing another sequence. The routines share MapScene's static sprites, enemies and
 * props lists. takeHit starts the death sequence that the routines later finish by removing the
 * enemy and calling dropItem.
 */
import util.Animation;
import util.GameUtil;
import util.Screen;

public final class Enemy {

    /**
     * Kind codes compared against kind by the constructor, update, takeHit and dropItem. A value
     * outside 1..7 still loads "enemy<kind>.anim" but keeps the default stats, and update then
     * only runs the contact check.
     */
    public static final int KIND_RUNNER = 1;
    public static final int KIND_CHASER = 2;
    public static final int KIND_THROWER = 3;
    public static final int KIND_WEAPON_USER = 4;
    public static final int KIND_LEAPER = 5;
    public static final int KIND_DIVER = 6;
    public static final int KIND_CHARGER = 7;

    /**
     * Shared by all enemies and loaded lazily by the first constructor call, so the file is read
     * once. Each instance plays a copy of it.
     */
    public static Animation deathAnimTemplate;

    /**
     * Per-enemy copy of the template. takeHit places it at the enemy and adds it to
     * MapScene.sprites on death for every kind except leaper and diver. Those two play a death
     * sequence on anim instead.
     */
    public Animation deathAnim;
    /**
     * Main sprite and behaviour state. Its position is the enemy's position. Hit and contact tests
     * add the offsets returned by getClip or getBox to posX and posY.
     */
    public Animation anim;

    public int kind;

    /**
     * Defaults that only a kind without a constructor branch keeps. Each listed kind overwrites
     * health, damage, defense and experience.
     */
    public int health = 100;
    public int damage = 10;

    public int defense = 10;

    public int experience = 5;

    /**
     * Scratch integers allocated lazily by the kind's update routine, with a layout that differs
     * by kind. Chaser uses element 0 as its move mode. Thrower uses patrol direction, throw
     * cooldown, weapon speed, distance flown and a returning flag. Weapon user uses move mode and
     * decision timer. Leaper and diver document their own layouts. Runner and charger leave it
     * null.
     */
    public int[] state;

    /**
     * Extra sprites owned by this enemy. Thrower and weapon user keep one projectile slot, and
     * leaper keeps four trail slots. A null slot means no sprite is out. Every sprite placed in it
     * is also added to MapScene.sprites, so clearing a slot must also remove the sprite there.
     */
    public Animation[] weapons;
    /**
     * Thrower's throw direction, fixed when the weapon is released. The flight code reads this
     * instead of facingLeft, so turning the enemy mid-flight does not redirect the weapon.
     */
    private boolean weaponFacesLeft;

    /**
     * Chooses the left or right variant when a harm, attack or defend sequence ends, and the death
     * sequence in takeHit.
     */
    public boolean facingLeft;
    /**
     * Patrol bounds in map pixels, read by the movement code and by takeHit's knockback. Nothing
     * in this class assigns them, so they must be set on the instance before the enemy moves.
     */
    public int minX;
    public int maxX;

    /**
     * Sets the enemy up ready for update. Position and patrol bounds are not set here.
     */
    public Enemy(int kind) {
        if (deathAnimTemplate == null) {
            deathAnimTemplate = Animation.load("death.anim");
        }

        // A copy lets each enemy step through its own death animation without sharing frame state.
        deathAnim = deathAnimTemplate.copy();

        this.kind = kind;

        // The animation file name is the kind number, e.g. kind 3 loads "enemy3.anim". The file
        // must hold every sequence name that kind's routine plays.
        anim = Animation.load("enemy" + this.kind + ".anim");

        if (kind == KIND_RUNNER) {
            health = 120;
            damage = 50;
            defense = 25;
            experience = 22;
            anim.playByName("runLeft", 0);
        } else if (kind == KIND_CHASER) {
            health = 80;
            damage = 25;
            defense = 12;
            experience = 14;
            anim.playByName("runLeft", 0);
        } else if (kind == KIND_THROWER) {
            health = 100;
            damage = 18;
            defense = 12;
            experience = 18;
            anim.playByName("runLeft", 0);
        } else if (kind == KIND_WEAPON_USER) {
            health = 110;
            damage = 30;
            defense = 16;
            experience = 20;
            anim.playByName("runLeft", 0);
        } else if (kind == KIND_LEAPER) {
            health = 55;
            damage = 20;
            defense = 7;
            experience = 16;

            // The leaper starts in its idle "left" sequence with no flight target. updateLeaper
            // picks its first target when this sequence finishes.
            anim.playByName("left", 6);
            anim.tag = 14;
        } else if (kind == KIND_DIVER) {
            health = 18;
            damage = 15;
            defense = 2;
            experience = 10;

            // The diver hovers in "stop" until the player enters its trigger area. updateDiver
            // reads the spawn position on its first call.
            anim.playByName("stop", 0);
            anim.tag = 11;
        } else if (kind == KIND_CHARGER) {
            health = 40;
            damage = 30;
            defense = 5;
            experience = 12;

            // The charger starts running in a random direction, each direction taken about half
            // the time.
            if (GameUtil.randomRange(0, 100) < 50) {
                anim.playByName("runLeft", 0);
            } else {
                anim.playByName("runRight", 0);
            }
        }
        // Set to true for every kind. For a charger that started in "runRight", updateCharger's
        // runRight branch sets it to false on the first update.
        facingLeft = true;
    }

    /**
     * Advances this enemy one step by running its kind's routine and then testing body contact.
     * For runner, chaser and charger this contact test comes after the routine's own box test, so
     * player.hurt can be called twice in one update.
     */
    public final void update(Player2 player) {
        if (kind == KIND_RUNNER) {
            updateRunner(this, player);
        } else if (kind == KIND_CHASER) {
            updateChaser(this, player);
        } else if (kind == KIND_THROWER) {
            updateThrower(this, player);
        } else if (kind == KIND_WEAPON_USER) {
            updateWeaponUser(this, player);
        } else if (kind == KIND_LEAPER) {
            updateLeaper(this, player);
        } else if (kind == KIND_DIVER) {
            updateDiver(this, player);
        } else if (kind == KIND_CHARGER) {
            updateCharger(this, player);
        }

        // Contact damage: the enemy's body touching the player hurts the player
        short[] enemyClip = anim.getClip();
        // Each clip is four shorts: x offset, y offset, width and height, relative to the sprite
        // position. The health > 0 test keeps a killed enemy, whose health is below zero, from
        // hurting the player while its death plays.
        short[] playerClip = player.anim.getClip();
        if (health > 0 && enemyClip != null && playerClip != null &&
                GameUtil.rectsOverlap(enemyClip[0] + anim.posX, enemyClip[1] + anim.posY, enemyClip[2], enemyClip[3],
                playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(damage, anim.posX);
        }
    }

    /**
     * Runner behaviour. It paces 4 pixels per update between minX and maxX and turns toward the
     * player when the player stands inside its patrol range on the same level. It attacks at close
     * range and can block hits in takeHit.
     */
    private static void updateRunner(Enemy enemy, Player2 player) {
        String sequence = enemy.anim.getSequenceName();
        // While dying, the body sprite is hidden once the death effect passes step 8. When the
        // effect finishes, the sprite, the effect and the enemy are all removed and an item may
        // drop. The early return stops any movement or attack during this time.
        if (sequence.indexOf("death") != -1) {
            if (enemy.deathAnim.getStep() > 8) {
                MapScene.sprites.removeElement(enemy.anim);
            }
            if (enemy.deathAnim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
            return;
        }

        // Example: minX 100, maxX 300, enemy at 200 running right, player at 150 with 10 pixels of
        // height difference. The player is in range and behind the enemy, so it turns to runLeft.
        // The new sequence only affects movement on the next update, because sequence was read at
        // the start.
        if (sequence.indexOf("runRight") != -1) {
            enemy.facingLeft = false;
            enemy.anim.posX += 4;

            if (enemy.anim.posX > enemy.maxX) {
                enemy.anim.playByName("runLeft", 0);
            } else if (player.anim.posX > enemy.minX &&
                    player.anim.posX < enemy.maxX &&
                    enemy.anim.posX > player.anim.posX &&
                    GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                enemy.anim.playByName("runLeft", 0);
            }
        } else if (sequence.indexOf("runLeft") != -1) {
            enemy.facingLeft = true;
            enemy.anim.posX -= 4;

            // Passing a bound only switches the sequence and does not clamp. The enemy may stand
            // up to 4 pixels outside the range for one update before walking back.
            if (enemy.anim.posX < enemy.minX) {
                enemy.anim.playByName("runRight", 0);
            } else if (player.anim.posX > enemy.minX &&
                    player.anim.posX < enemy.maxX &&
                    enemy.anim.posX < player.anim.posX &&
                    GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                enemy.anim.playByName("runRight", 0);
            }
        } else if (sequence.indexOf("attack") != -1) {
            if (enemy.anim.isFinished()) {
                if ("attackLeft".equals(sequence)) {
                    enemy.anim.playByName("runLeft", 0);
                } else {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        } else if (sequence.indexOf("harm") != -1) {
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft", 0);
                } else {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        } else if (sequence.indexOf("defend") != -1) {
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft", 0);
                } else {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        }

        // A runner within 35 x 30 of the player starts an attack unless it is reeling; player.hp
        // >= 0 gates this on the player being alive.
        if (GameUtil.abs(enemy.anim.posX - player.anim.posX) < 35 &&
                GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30 &&
                sequence.indexOf("harm") == -1) {
            if (player.hp >= 0) {
                // This test runs every update while the player is close, so playByName for the
                // attack is called again each time the condition holds.
                if (enemy.anim.posX > player.anim.posX) {
                    enemy.anim.playByName("attackLeft", 1);
                    enemy.facingLeft = true;
                } else {
                    enemy.anim.playByName("attackRight", 1);
                    enemy.facingLeft = false;
                }
            }
        }

        // Attack test uses the animation's box rectangle, in the same offset, width and height
        // layout as the clip, against the player's clip. It runs in every sequence that reaches
        // this point, not only during attacks.
        short[] enemyBox = enemy.anim.getBox();
        short[] playerClip = player.anim.getClip();
        if (enemyBox != null && playerClip != null &&
                GameUtil.rectsOverlap(enemyBox[0] + enemy.anim.posX, enemyBox[1] + enemy.anim.posY, enemyBox[2], enemyBox[3],
                playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(enemy.damage, enemy.anim.posX);
        }
    }

    /**
     * Chaser behaviour. It patrols, attacks from up to 85 pixels away with a 40-pixel lunge, then
     * backs off while facing the player. Element 0 of state picks the move mode: 1 walks in the
     * facing direction, and 0 walks opposite to it.
     */
    private static void updateChaser(Enemy enemy, Player2 player) {
        if (enemy.state == null) {
            // Starts in mode 1 so the first pass is a normal patrol. Only element 0 is read
            // afterwards.
            enemy.state = new int[]{1, 0};
        }

        String sequence = enemy.anim.getSequenceName();
        if (sequence.indexOf("death") != -1) {
            if (enemy.deathAnim.getStep() > 8) {
                MapScene.sprites.removeElement(enemy.anim);
            }
            if (enemy.deathAnim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
            return;
        }

        // Matches runLeft, runRight and the back-off variants runLeft2 and runRight2. Example of
        // mode 0: facing left, the chaser moves +4, away from a player on its left.
        if (sequence.indexOf("run") != -1) {
            if (enemy.facingLeft) {
                if (enemy.state[0] == 0) {
                    enemy.anim.posX += 4;
                } else {
                    enemy.anim.posX -= 4;
                }
            } else {
                if (enemy.state[0] == 0) {
                    enemy.anim.posX -= 4;
                } else {
                    enemy.anim.posX += 4;
                }
            }

            // Each time a run sequence completes, the back-off ends. Mode returns to 1 and the
            // same sequence restarts, so a back-off lasts one pass of the run animation.
            if (enemy.anim.isFinished()) {
                enemy.state[0] = 1;
                enemy.anim.playByName(sequence, 0);
            }

            // Turning at bounds and starting attacks happen only in patrol mode, so a backing-off
            // chaser cannot attack again at once.
            if (enemy.state[0] == 1) {
                if (enemy
                        .anim.posX > enemy.maxX) {
                    enemy.anim.playByName("runLeft", 0);
                    enemy.facingLeft = true;
                    enemy.state[0] = 1;
                } else if (enemy
                        .anim.posX < enemy.minX) {
                    enemy.anim.playByName("runRight", 0);
                    enemy.facingLeft = false;
                    enemy.state[0] = 1;
                }

                // The player must be within 70 pixels outside the patrol range. With minX 100 and
                // maxX 300, that is x from 31 to 369. Both run directions apply the same distance
                // test, and the attack direction follows the player's side, not the run direction.
                if (player.anim.posX > enemy
                        .minX - 70 && player.anim.posX < enemy
                        .maxX + 70) {
                    if (sequence.indexOf("runRight") != -1 && player.hp >= 0) {
                        if (GameUtil
                                .abs(enemy.anim.posX - player.anim.posX) < 85 &&
                                GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                            if (enemy.anim.posX > player.anim.posX) {
                                enemy.anim.playByName("attackLeft", 1);
                                enemy.facingLeft = true;
                            } else {
                                enemy.anim.playByName("attackRight", 1);
                                enemy.facingLeft = false;
                            }
                        }
                    } else if (sequence.indexOf("runLeft") != -1 && player.hp >= 0) {
                        if (GameUtil
                                .abs(enemy.anim.posX - player.anim.posX) < 85 &&
                                GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                            if (enemy.anim.posX > player.anim.posX) {
                                enemy.anim.playByName("attackLeft", 1);
                                enemy.facingLeft = true;
                            } else {
                                enemy.anim.playByName("attackRight", 1);
                                enemy.facingLeft = false;
                            }
                        }
                    }
                }
            }
        } else if (sequence.indexOf("attack") != -1) {
            // Lunge forward during the middle frames of the attack
            if ("attackLeft".equals(sequence)) {
                // Only steps 6 and 7 pass this test. If each update moves one step, the lunge
                // totals 40 pixels. The clamp further down keeps it inside the patrol range.
                if (enemy.anim.getStep() > 5 && enemy.anim.getStep() < 8) {
                    enemy.anim.posX -= 20;
                }
            } else {
                if (enemy.anim.getStep() > 5 && enemy.anim.getStep() < 8) {
                    enemy.anim.posX += 20;
                }
            }

            // After the attack, the chaser plays a "2" run sequence facing the player and sets
            // mode 0. It therefore retreats from the player for one animation pass.
            if (enemy.anim.isFinished()) {
                if (enemy.anim.posX > player.anim.posX) {
                    enemy.anim.playByName("runLeft2", 4);
                    enemy.facingLeft = true;
                } else {
                    enemy.anim.playByName("runRight2", 4);
                    enemy.facingLeft = false;
                }

                enemy.state[0] = 0;
            }
        } else if (sequence.indexOf("harm") != -1) {
            // A hit during back-off or patrol resumes the "2" run variant. Element 0 of state is
            // left unchanged, so the move mode in place before the hit continues.
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft2", 4);
                } else {
                    enemy.anim.playByName("runRight2", 4);
                }
            }
        }

        // Clamped every update, so lunges, back-offs and knockback can never leave the chaser
        // outside its patrol range.
        if (enemy
                .anim.posX > enemy.maxX) {
            enemy.anim.posX = enemy
                    .maxX;
        } else if (enemy
                .anim.posX < enemy.minX) {
            enemy.anim.posX = enemy
                    .minX;
        }

        // Same box-against-clip test as the runner's. It also fires outside attack sequences
        // whenever the animation defines a box.
        short[] enemyBox = enemy.anim.getBox();
        short[] playerClip = player.anim.getClip();
        if (enemyBox != null && playerClip != null &&
                GameUtil.rectsOverlap(enemyBox[0] + enemy.anim.posX, enemyBox[1] + enemy.anim.posY, enemyBox[2], enemyBox[3],
                playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(enemy.damage, enemy.anim.posX);
        }
    }

    /**
     * Thrower behaviour. It alternates between standing and short runs, then throws a single
     * weapon that flies out, slows, turns back and speeds up again. Only one weapon can be out at
     * a time, and the cooldown restarts only when a throw begins.
     */
    private static void updateThrower(Enemy enemy, Player2 player) {
        if (enemy.state == null) {
            // Defaults: patrol direction 0, cooldown 0, weapon speed 10, distance 0, outgoing.
            // These are reset at every throw.
            enemy.state = new int[]{0, 0, 10, 0, 0};
        }

        if (enemy.weapons == null) {
            enemy.weapons = new Animation[1];
        }

        String sequence = enemy.anim.getSequenceName();
        if (sequence.indexOf("death") != -1) {
            // On death the weapon sprite is removed right away and the array is dropped. The null
            // test in the loop condition guards against the array already being null.
            for (int i = 0; enemy.weapons != null && i < enemy.weapons.length; i ++) {
                MapScene.sprites.removeElement(enemy.weapons[i]);
            }

            enemy.weapons = null;

            if (enemy.deathAnim.getStep() > 8) {
                MapScene.sprites.removeElement(enemy.anim);
            }
            if (enemy.deathAnim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
            return;
        }

        // When a stand sequence finishes, each update has about an even chance to start running
        // toward the player. Otherwise the check repeats on the next update.
        if (sequence.indexOf("stop") != -1) {
            if (enemy.anim.isFinished()) {
                if (GameUtil.randomRange(0, 100) < 50) {
                    if (enemy.anim.posX > player.anim.posX) {
                        enemy.anim.playByName("runLeft", 6);
                    } else {
                        enemy.anim.playByName("runRight", 6);
                    }
                }
            }
        } else if (sequence.indexOf("runRight") != -1) {
            enemy.facingLeft = false;
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("stopLeft", 6);
                } else {
                    enemy.anim.playByName("stopRight", 6);
                }
            } else {
                if (enemy.state[0] == 0) {
                    enemy.anim.posX -= 4;
                    if (enemy.anim.posX < enemy.minX) {
                        enemy.anim.playByName("stopRight", 6);
                        enemy.state[0] = 1;
                    }
                } else {
                    enemy.anim.posX += 4;
                    if (enemy.anim.posX > enemy.maxX) {
                        enemy.anim.playByName("stopRight", 6);
                        enemy.state[0] = 0;
                    }
                }
            }
        } else if (sequence.indexOf("runLeft") != -1) {
            enemy.facingLeft = true;
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("stopLeft", 6);
                } else {
                    enemy.anim.playByName("stopRight", 6);
                }
            } else {
                if (enemy.state[0] == 0) {
                    enemy.anim.posX += 4;
                    if (enemy.anim.posX > enemy.maxX) {
                        enemy.anim.playByName("stopLeft", 6);
                        enemy.state[0] = 1;
                    }
                } else {
                    enemy.anim.posX -= 4;
                    if (enemy.anim.posX < enemy.minX) {
                        enemy.anim.playByName("stopLeft", 6);
                        enemy.state[0] = 0;
                    }
                }
            }
        } else if (sequence.indexOf("atc") != -1) {
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("stopLeft", 6);
                } else {
                    enemy.anim.playByName("stopRight", 6);
                }
            } else if (enemy.anim.getStep() == 7) {
                // Release the thrown weapon at frame 7 of the throw
                if ("atcLeftUp".equals(sequence)) {
                    enemy.facingLeft = true;
                    enemy.weapons[0] = enemy.anim.copy();
                    enemy.weaponFacesLeft = true;
                    enemy.weapons[0].posX = enemy.anim.posX - 17;
                    enemy.weapons[0].posY = enemy.anim.posY - 48;
                    enemy.weapons[0].playByName("weaponLeft", 0);
                } else if ("atcRightUp".equals(sequence)) {
                    enemy.facingLeft = false;
                    enemy.weapons[0] = enemy.anim.copy();
                    enemy.weaponFacesLeft = false;
                    enemy.weapons[0].posX = enemy.anim.posX + 17;
                    enemy.weapons[0].posY = enemy.anim.posY - 48;
                    enemy.weapons[0].playByName("weaponRight", 0);
                } else if ("atcLeftDown".equals(sequence)) {
                    enemy.facingLeft = true;
                    enemy.weapons[0] = enemy.anim.copy();
                    enemy.weaponFacesLeft = true;
                    enemy.weapons[0].posX = enemy.anim.posX - 19;
                    enemy.weapons[0].posY = enemy.anim.posY - 16;
                    enemy.weapons[0].playByName("weaponRight", 0);
                } else if ("atcRightDown".equals(sequence)) {
                    enemy.facingLeft = false;
                    enemy.weapons[0] = enemy.anim.copy();
                    enemy.weaponFacesLeft = false;
                    enemy.weapons[0].posX = enemy.anim.posX + 19;
                    enemy.weapons[0].posY = enemy.anim.posY - 16;
                    enemy.weapons[0].playByName("weaponLeft", 0);
                }

                // The weapon sprite joins the scene's sprite list. This happens on any update
                // where the throw is at step 7.
                MapScene.sprites.addElement(enemy.weapons[0]);
            }
        } else if (sequence.indexOf("harm") != -1) {
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("stopLeft", 6);
                } else {
                    enemy.anim.playByName("stopRight", 6);
                }
            }
        }

        // With no weapon out, the cooldown counts up every update and does not stop at 16. A
        // player entering range later is attacked at once. A throw needs the player within 100
        // horizontal and 32 vertical pixels, and the enemy not already reeling or throwing.
        if (enemy.weapons[0] == null) {
            enemy.state[1]++;
            if (enemy.state[1] > 15) {
                if (sequence.indexOf("harm") == -1 &&
                        sequence.indexOf("atc") == -1 &&
                        GameUtil.abs(enemy.anim.posX - player.anim.posX) < 100 &&
                        GameUtil.abs(enemy.anim.posY - player.anim.posY) < 32) {
                    if (player.hp >= 0) {
                        if (enemy.anim.posX > player.anim.posX) {
                            if (GameUtil.randomRange(0, 100) < 50) {
                                enemy.anim.playByName("atcLeftDown", 1);
                            } else {
                                enemy.anim.playByName("atcLeftUp", 1);
                            }
                            enemy.facingLeft = true;
                        } else {
                            if (GameUtil.randomRange(0, 100) < 50) {
                                enemy.anim.playByName("atcRightDown", 1);
                            } else {
                                enemy.anim.playByName("atcRightUp", 1);
                            }
                            enemy.facingLeft = false;
                        }

                        // These resets start the next flight at speed 10 with no distance and
                        // heading out. They also restart the cooldown, so the next throw is at
                        // least 16 updates away.
                        enemy.state[1] = 0;
                        enemy.state[2] = 10;
                        enemy.state[3] = 0;
                        enemy.state[4] = 0;
                    }
                }
            }
        } else {
            // The weapon flies out, slows down, then returns (boomerang-like)
            if (enemy.state[4] == 0) {
                if (enemy.weaponFacesLeft) {
                    enemy.weapons[0].posX -= enemy.state[2];
                } else {
                    enemy.weapons[0].posX += enemy.state[2];
                }

                enemy.state[3] += GameUtil.abs(enemy.state[2]);
                if (enemy.state[3] > 75) {
                    enemy.state[2] --;
                    if (enemy.state[2] < 4) {
                        enemy.state[4] = 1;
                    }
                }
            } else {
                enemy.state[2] ++;
                if (enemy.state[2] > 10) {
                    enemy.state[2] = 10;
                }

                if (enemy.weaponFacesLeft) {
                    enemy.weapons[0].posX += enemy.state[2];
                } else {
                    enemy.weapons[0].posX -= enemy.state[2];
                }
            }

            // A hit hurts the player but leaves the weapon flying, so it can hit again on the way
            // back. Knockback is measured from the thrower, not the weapon. The weapon is removed
            // only while returning, once its clip lies fully left of the view or starts right of
            // the screen width. The weapon slot stays filled until then, which blocks new throws.
            short[] weaponClip = enemy.weapons[0].getClip();
            short[] playerClip = player.anim.getClip();
            if (weaponClip != null && playerClip != null &&
                    GameUtil.rectsOverlap(weaponClip[0] + enemy.weapons[0].posX, weaponClip[1] + enemy.weapons[0].posY, weaponClip[2], weaponClip[3],
                    playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(enemy.damage, enemy.anim.posX);
            } else if (enemy.state[4] == 1 && weaponClip != null &&
                    (weaponClip[0] + enemy.weapons[0].posX + weaponClip[2] - MapScene.tileMap.viewX < 0 ||
                    weaponClip[0] + enemy.weapons[0].posX - MapScene.tileMap.viewX > Screen.screenWidth)) {
                MapScene.sprites.removeElement(enemy.weapons[0]);
                enemy.weapons[0] = null;
            }
        }
    }

    /**
     * Weapon-user behaviour. It re-decides every 7 updates: it backs away from a close player,
     * throws at mid range, or advances toward a player inside its patrol range. Each projectile
     * flies straight until it hits the player, leaves the view or meets a solid rectangle.
     */
    private static void updateWeaponUser(Enemy enemy, Player2 player) {
        if (enemy.state == null) {
            // Only elements 0 and 1 are read. Element 0 is the move mode: 0 walks opposite to
            // facing, 1 walks toward facing. Element 1 is the decision timer.
            enemy.state = new int[]{0, 0, 0};
        }

        if (enemy.weapons == null) {
            enemy.weapons = new Animation[1];
        }

        String sequence = enemy.anim.getSequenceName();
        if (sequence.indexOf("death") != -1) {
            for (int i = 0; enemy.weapons != null && i < enemy.weapons.length; i ++) {
                MapScene.sprites.removeElement(enemy.weapons[i]);
            }

            enemy.weapons = null;

            if (enemy.deathAnim.getStep() > 8) {
                MapScene.sprites.removeElement(enemy.anim);
            }
            if (enemy.deathAnim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
            return;
        }

        // The decision runs on the 7th update after a reset. Leaving the patrol range also resets
        // the timer, which delays the next decision.
        enemy.state[1]++;
        if (enemy.state[1] > 6) {
            enemy.state[1] = 0;
            if (GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                // Within 40 pixels the enemy turns to face the player but takes mode 0, so it
                // steps away while facing them.
                if (GameUtil.abs(enemy.anim.posX - player.anim.posX) < 40) {
                    enemy.state[0] = 0;
                    if (enemy.anim.posX > player.anim.posX) {
                        enemy.anim.playByName("runLeft", 0);
                        enemy.facingLeft = true;
                    } else {
                        enemy.anim.playByName("runRight", 0);
                        enemy.facingLeft = false;
                    }
                } else if (GameUtil.abs(enemy.anim.posX - player.anim.posX) < 100) {
                    if (enemy.weapons[0] == null) {
                        if (sequence.indexOf("atc") == -1) {
                            if (player.hp >= 0) {
                                // Random split: values below 40 start a high throw and 40 to 79 a
                                // low throw. Higher values skip throwing until the next decision.
                                int value = GameUtil.randomRange(0, 100);
                                if (value < 40) {
                                    if (enemy.anim.posX > player.anim.posX) {
                                        enemy.anim.playByName("atcLeftUp", 1);
                                        enemy.facingLeft = true;
                                    } else {
                                        enemy.anim.playByName("atcRightUp", 1);
                                        enemy.facingLeft = false;
                                    }
                                } else if (value < 80) {
                                    if (enemy.anim.posX > player.anim.posX) {
                                        enemy.anim.playByName("atcLeftDown", 1);
                                        enemy.facingLeft = true;
                                    } else {
                                        enemy.anim.playByName("atcRightDown", 1);
                                        enemy.facingLeft = false;
                                    }
                                }
                            }
                        }
                    }
                } else if (player.anim.posX > enemy.minX && player.anim.posX < enemy.maxX) {
                    enemy.state[0] = 1;
                    if (enemy.anim.posX > player.anim.posX) {
                        enemy.anim.playByName("runLeft", 0);
                        enemy.facingLeft = true;
                    } else {
                        enemy.anim.playByName("runRight", 0);
                        enemy.facingLeft = false;
                    }
                }
            }
        }

        // Unlike the thrower, this enemy releases its projectile when the throw animation
        // finishes, then goes back to running. High throws start 34 pixels above the enemy and low
        // throws 22 pixels above, each offset 15 pixels toward the throwing side.
        if ("atcLeftUp".equals(sequence)) {
            if (enemy.anim.isFinished()) {
                enemy.anim.playByName("runLeft", 0);
                enemy.facingLeft = true;
                enemy.weapons[0] = enemy.anim.copy();
                enemy.weapons[0].playByName("weaponLeft", 0);
                enemy.weapons[0].posX = enemy.anim.posX - 15;
                enemy.weapons[0].posY = enemy.anim.posY - 34;
                MapScene.sprites.addElement(enemy.weapons[0]);
            }
        } else if ("atcRightUp".equals(sequence)) {
            if (enemy.anim.isFinished()) {
                enemy.anim.playByName("runRight", 0);
                enemy.facingLeft = false;
                enemy.weapons[0] = enemy.anim.copy();
                enemy.weapons[0].playByName("weaponRight", 0);
                enemy.weapons[0].posX = enemy.anim.posX + 15;
                enemy.weapons[0].posY = enemy.anim.posY - 34;
                MapScene.sprites.addElement(enemy.weapons[0]);
            }
        } else if ("atcLeftDown".equals(sequence)) {
            if (enemy.anim.isFinished()) {
                enemy.anim.playByName("runLeft", 0);
                enemy.facingLeft = true;
                enemy.weapons[0] = enemy.anim.copy();
                enemy.weapons[0].playByName("weaponLeft", 0);
                enemy.weapons[0].posX = enemy.anim.posX - 15;
                enemy.weapons[0].posY = enemy.anim.posY - 22;
                MapScene.sprites.addElement(enemy.weapons[0]);
            }
        } else if ("atcRightDown".equals(sequence)) {
            if (enemy.anim.isFinished()) {
                enemy.anim.playByName("runRight", 0);
                enemy.facingLeft = false;
                enemy.weapons[0] = enemy.anim.copy();
                enemy.weapons[0].playByName("weaponRight", 0);
                enemy.weapons[0].posX = enemy.anim.posX + 15;
                enemy.weapons[0].posY = enemy.anim.posY - 22;
                MapScene.sprites.addElement(enemy.weapons[0]);
            }
        } else if ("runLeft".equals(sequence) || "runRight".equals(sequence)) {
            if (enemy.state[0] == 0) {
                if (enemy.facingLeft) {
                    enemy.anim.posX += 4;
                } else {
                    enemy.anim.posX -= 4;
                }
            } else {
                if (enemy.facingLeft) {
                    enemy.anim.posX -= 4;
                } else {
                    enemy.anim.posX += 4;
                }
            }

            if (enemy.anim.posX < enemy.minX || enemy.anim.posX > enemy.maxX) {
                if (enemy.state[0] == 0) {
                    enemy.state[0] = 1;
                } else {
                    enemy.state[0] = 0;
                }
                enemy.state[1] = 0;
            }
        } else if (sequence.indexOf("harm") != -1) {
            if (enemy.anim.isFinished()) {
                if ("harmLeft".equals(sequence)) {
                    enemy.anim.playByName("runLeft", 0);
                } else if ("harmRight".equals(sequence)) {
                    enemy.anim.playByName("runRight", 0);
                } else if ("harmLeft2".equals(sequence)) {
                    enemy.anim.playByName("runLeft", 0);
                } else if ("harmRight2".equals(sequence)) {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        }

        // The projectile moves 12 pixels per update in the direction its sequence names, whatever
        // way the enemy now faces. Once it is removed on a hit, on leaving the view or at a solid
        // rectangle, the slot is free for the next throw.
        if (enemy.weapons[0] != null) {
            if ("weaponLeft".equals(enemy.weapons[0].getSequenceName())) {
                enemy.weapons[0].posX -= 12;
            } else {
                enemy.weapons[0].posX += 12;
            }

            short[] weaponClip = enemy.weapons[0].getClip();
            short[] playerClip = player.anim.getClip();
            if (weaponClip != null && playerClip != null &&
                    GameUtil.rectsOverlap(weaponClip[0] + enemy.weapons[0].posX, weaponClip[1] + enemy.weapons[0].posY, weaponClip[2], weaponClip[3],
                    playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
                player.hurt(enemy.damage, enemy.anim.posX);
                MapScene.sprites.removeElement(enemy.weapons[0]);
                enemy.weapons[0] = null;
            } else if (enemy.weapons[0].posX < MapScene.tileMap.viewX || enemy.weapons[0].posX > MapScene.tileMap.viewX + Screen.screenWidth) {
                MapScene.sprites.removeElement(enemy.weapons[0]);
                enemy.weapons[0] = null;
            } else {
                // The projectile stops at solid map rectangles
                short[][] solids = MapScene.tileMap.getBlueRects();
                // Returning as soon as the projectile is cleared keeps later loop passes from
                // reading the now-null slot.
                for (int i = 0; i < solids.length; i ++) {
                    if (weaponClip != null && solids != null &&
                            GameUtil.rectsOverlap(weaponClip[0] + enemy.weapons[0].posX, weaponClip[1] + enemy.weapons[0].posY, weaponClip[2], weaponClip[3],
                            solids[i][0], solids[i][1], solids[i][2], solids[i][3])) {
                        MapScene.sprites.removeElement(enemy.weapons[0]);
                        enemy.weapons[0] = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Leaper behaviour. It waits through an idle "left" or "right" sequence, then flies in a
     * straight line to a chosen target while leaving trail sprites. Each sloped flight ends with a
     * 40-pixel level glide in the same direction. A target of -1000 in elements 2 and 3 means no
     * flight is in progress.
     */
    private static void updateLeaper(Enemy enemy, Player2 player) {
        // state: start x, start y, target x, target y, speed
        if (enemy.state == null) {
            // Both target elements start at -1000, so the first updates only wait for the idle
            // sequence set by the constructor to finish. Speed starts at 1.
            enemy.state = new int[]{-1000, -1000, -1000, -1000, 1};
        }

        // Up to four trail sprites can be alive at once. Slots are reused as trail animations
        // finish.
        if (enemy.weapons == null) {
            enemy.weapons = new Animation[4];
        }

        String sequence = enemy.anim.getSequenceName();
        // The leaper's own sprite plays the death sequence, since takeHit does not start the
        // shared death effect for it. Cleanup waits for that sequence to finish and removes every
        // trail still showing.
        if (sequence.indexOf("death") != -1) {
            if (enemy.anim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                for (int i = 0; enemy.weapons != null && i < enemy.weapons.length; i ++) {
                    MapScene.sprites.removeElement(enemy.weapons[i]);
                }

                enemy.weapons = null;

                dropItem(enemy);
            }
            return;
        }

        // Frees the slot of every finished trail so the flight code below can place a new one
        // there.
        for (int i = 0; i < enemy.weapons.length; i ++) {
            if (enemy.weapons[i] != null && enemy.weapons[i].isFinished()) {
                MapScene.sprites.removeElement(enemy.weapons[i]);
                enemy.weapons[i] = null;
            }
        }

        if (enemy.state[2] > -1000 && enemy.state[3] > -1000) {
            for (int i = 0; i < enemy.weapons.length; i ++) {
                // At most one new trail is placed per update, in the first free slot, 6 pixels
                // above the leaper, playing "yan".
                if (enemy.weapons[i] == null) {
                    enemy.weapons[i] = enemy.anim.copy();
                    enemy.weapons[i].posX = enemy.anim.posX;
                    enemy.weapons[i].posY = enemy.anim.posY - 6;
                    enemy.weapons[i].playByName("yan", 1);

                    // Insert the trail sprite right before the enemy's own sprite
                    for (int n = 0; n < MapScene.sprites.size(); n ++) {
                        Animation sprite = (Animation)MapScene.sprites.elementAt(n);
                        if (sprite == enemy.anim) {
                            MapScene.sprites.insertElementAt(enemy.weapons[i], n);
                            break;
                        }
                    }
                    break;
                }
            }

            // A level glide, with start y equal to target y. The leaper moves by the current speed
            // toward the target x, and speed falls by one per update to a floor of 1. On arrival
            // both targets reset to -1000 and the current sequence restarts, which ends the
            // flight.
            if (enemy.state[1] == enemy.state[3]) {
                if (enemy.state[2] > enemy.state[0]) {
                    if (enemy.anim.posX < enemy.state[2]) {
                        enemy.anim.posX += enemy.state[4];
                    } else {
                        enemy.state[2] = -1000;
                        enemy.state[3] = -1000;
                        enemy.anim.playByName(sequence, 4);
                    }
                } else {
                    if (enemy.anim.posX > enemy.state[2]) {
                        enemy.anim.posX -= enemy.state[4];
                    } else {
                        enemy.state[2] = -1000;
                        enemy.state[3] = -1000;
                        enemy.anim.playByName(sequence, 4);
                    }
                }
                enemy.state[4] --;
                if (enemy.state[4] < 1) {
                    enemy.state[4] = 1;
                }
            } else {
                // A sloped flight toward a target on the right. y is recomputed on the
                // start-to-target line from the new x. Example: start (100,200), target (180,300),
                // x now 140 gives y = 40*100/80 + 200 = 250. dx is positive here, so the division
                // is defined.
                if (enemy.state[2] > enemy.state[0]) {
                    if (enemy.anim.posX < enemy.state[2]) {
                        enemy.anim.posX += enemy.state[4];
                        int dx = enemy.state[2] - enemy.state[0];
                        int dy = enemy.state[3] - enemy.state[1];
                        enemy.anim.posY = ((enemy.anim.posX - enemy.state[0]) * dy / dx + enemy.state[1]);
                    } else {
                        // On arrival the leaper sets up a 40-pixel level glide onward from its
                        // current spot, clamped to the map's pixel size. It also turns to face the
                        // player.
                        enemy.state[0] = enemy.anim.posX;
                        enemy.state[1] = enemy.anim.posY;

                        enemy.state[2] = enemy.anim.posX + 40;
                        enemy.state[3] = enemy.anim.posY;

                        if (enemy.state[2] < 0) {
                            enemy.state[2] = 0;
                        } else if (enemy.state[2] > MapScene.tileMap.pixelWidth) {
                            enemy.state[2] = MapScene.tileMap.pixelWidth;
                        }
                        if (enemy.state[3] < 0) {
                            enemy.state[3] = 0;
                        } else if (enemy.state[3] > MapScene.tileMap.pixelHeight) {
                            enemy.state[3] = MapScene.tileMap.pixelHeight;
                        }

                        if (enemy.anim.posX > player.anim.posX) {
                            enemy.anim.playByName("left", 0);
                        } else {
                            enemy.anim.playByName("right", 0);
                        }
                    }
                    // Speed rises by one per update during a sloped flight, up to 8. It was
                    // applied to the move before this increment.
                    enemy.state[4] ++;
                    if (enemy.state[4] > 8) {
                        enemy.state[4] = 8;
                    }
                } else {
                    // A sloped flight leftward or straight down. x only decreases from the start
                    // x, so whenever x is still above the target, the target lies left of the
                    // start and dx is negative, never zero.
                    if (enemy.anim.posX > enemy.state[2]) {
                        enemy.anim.posX -= enemy.state[4];
                        int dx = enemy.state[2] - enemy.state[0];
                        int dy = enemy.state[3] - enemy.state[1];
                        enemy.anim.posY = ((enemy.anim.posX - enemy.state[0]) * dy / dx + enemy.state[1]);
                    } else {
                        enemy.state[0] = enemy.anim.posX;
                        enemy.state[1] = enemy.anim.posY;

                        enemy.state[2] = enemy.anim.posX - 40;
                        enemy.state[3] = enemy.anim.posY;

                        if (enemy.state[2] < 0) {
                            enemy.state[2] = 0;
                        } else if (enemy.state[2] > MapScene.tileMap.pixelWidth) {
                            enemy.state[2] = MapScene.tileMap.pixelWidth;
                        }
                        if (enemy.state[3] < 0) {
                            enemy.state[3] = 0;
                        } else if (enemy.state[3] > MapScene.tileMap.pixelHeight) {
                            enemy.state[3] = MapScene.tileMap.pixelHeight;
                        }

                        if (enemy.anim.posX > player.anim.posX) {
                            enemy.anim.playByName("left", 0);
                        } else {
                            enemy.anim.playByName("right", 0);
                        }
                    }
                    enemy.state[4] ++;
                    if (enemy.state[4] > 8) {
                        enemy.state[4] = 8;
                    }
                }
            }
        } else if ("left".equals(sequence) || "right".equals(sequence)) {
            if (enemy.anim.isFinished()) {
                enemy.state[0] = enemy.anim.posX;
                enemy.state[1] = enemy.anim.posY;

                if (GameUtil.isqrt((enemy.anim.posY - player.anim.posY) * (enemy.anim.posY - player.anim.posY) +
                        (enemy.anim.posX - player.anim.posX) * (enemy.anim.posX - player.anim.posX)) < 150) {
                    if (enemy.anim.posY > player.anim.posY - 50) {
                        enemy.state[3] = enemy.anim.posY - 100;
                        if (enemy.anim.posX > player.anim.posX) {
                            enemy.state[2] = enemy.anim.posX - 80;
                        } else {
                            enemy.state[2] = enemy.anim.posX + 80;
                        }
                    } else {
                        if (enemy.anim.posX > player.anim.posX) {
                            enemy.state[2] = player.anim.posX - 20;
                        } else {
                            enemy.state[2] = player.anim.posX + 20;
                        }
                        enemy.state[3] = player.anim.posY;
                    }
                } else {
                    // Farther away, the target lies a random 50 to 150 pixels toward the player on
                    // each axis.
                    int value = GameUtil.randomRange(50, 150);
                    if (enemy.anim.posX > player.anim.posX) {
                        enemy.state[2] = enemy.anim.posX - value;
                    } else {
                        enemy.state[2] = enemy.anim.posX + value;
                    }

                    value = GameUtil.randomRange(50, 150);
                    if (enemy.anim.posY > player.anim.posY) {
                        enemy.state[3] = enemy.anim.posY - value;
                    } else {
                        enemy.state[3] = enemy.anim.posY + value;
                    }
                }

                // The target is clamped to the map's pixel width and height before flying.
                if (enemy.state[2] < 0) {
                    enemy.state[2] = 0;
                } else if (enemy.state[2] > MapScene.tileMap.pixelWidth) {
                    enemy.state[2] = MapScene.tileMap.pixelWidth;
                }
                if (enemy.state[3] < 0) {
                    enemy.state[3] = 0;
                } else if (enemy.state[3] > MapScene.tileMap.pixelHeight) {
                    enemy.state[3] = MapScene.tileMap.pixelHeight;
                }

                if (enemy.anim.posX > player.anim.posX) {
                    enemy.anim.playByName("left", 0);
                } else {
                    enemy.anim.playByName("right", 0);
                }
            }
        }
    }

    /**
     * Diver behaviour. It hovers until the player enters a 180 by 180 area, drops to 30 pixels
     * above the player, then flies straight off screen toward the player's side. Elements 0 and 1
     * come from the position at the first update, so the position must be set before then.
     */
    private static void updateDiver(Enemy enemy, Player2 player) {
        // state: trigger area x, y, width, height, dive target y
        if (enemy.state == null) {
            enemy.state = new int[]{0, 0, 180, 180, 0};

            // Example: a diver at (500,100) watches x from 410 to 590 and y from 100 to 280.
            enemy.state[0] = enemy.anim.posX - 90;
            enemy.state[1] = enemy.anim.posY;
        }

        String sequence = enemy.anim.getSequenceName();
        if ("stop".equals(sequence)) {
            if (player.anim.posX > enemy.state[0] && player.anim.posX < enemy.state[0] + enemy.state[2] &&
                    player.anim.posY > enemy.state[1] && player.anim.posY < enemy.state[1] + enemy.state[3]) {
                if (player.anim.posX < enemy.anim.posX) {
                    enemy.anim.playByName("downL", 0);
                } else {
                    enemy.anim.playByName("downR", 0);
                }
                // The dive target is fixed when the player enters the area, so later player
                // movement does not change where the diver levels out.
                enemy.state[4] = player.anim.posY - 30;
            }
        }

        // It descends 8 pixels per update and snaps to the target y on overshoot. Example: y 95
        // with target 100 goes to 103 and is set back to 100, then the horizontal flight starts.
        if ("downL".equals(sequence)) {
            enemy.anim.posY += 8;
            if (enemy.anim.posY > enemy.state[4]) {
                enemy.anim.posY = enemy.state[4];
                enemy.anim.playByName("left", 0);
            }
        } else if ("downR".equals(sequence)) {
            enemy.anim.posY += 8;
            if (enemy.anim.posY > enemy.state[4]) {
                enemy.anim.posY = enemy.state[4];
                enemy.anim.playByName("right", 0);
            }
        }

        // Horizontal flight at 9 pixels per update, in screen terms relative to the view's left
        // edge.
        if ("left".equals(sequence)) {
            enemy.anim.posX -= 9;
            // A diver that flies 40 pixels past either screen edge is removed without a death
            // animation, experience or item drop.
            if (enemy.anim.posX - MapScene.tileMap.viewX < -40) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.enemies.removeElement(enemy);
                return;
            }
        } else if ("right".equals(sequence)) {
            enemy.anim.posX += 9;
            if (enemy.anim.posX - MapScene.tileMap.viewX > Screen.screenWidth + 40) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.enemies.removeElement(enemy);
                return;
            }
        } else if (sequence.indexOf("death") != -1) {
            if (enemy.anim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
        }
    }

    /**
     * Charger behaviour. It paces like the runner but with exact sequence names, and attacks at
     * close range with "atcLeft" or "atcRight". A "stop" sequence waits until the player is within
     * 100 horizontal and 40 vertical pixels, then resumes running in the facing direction.
     */
    private static void updateCharger(Enemy enemy, Player2 player) {
        String sequence = enemy.anim.getSequenceName();
        if (sequence.indexOf("death") != -1) {
            if (enemy.deathAnim.getStep() > 8) {
                MapScene.sprites.removeElement(enemy.anim);
            }
            if (enemy.deathAnim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.sprites.removeElement(enemy.deathAnim);
                MapScene.enemies.removeElement(enemy);

                dropItem(enemy);
            }
            return;
        }

        // Contains-match, so any sequence whose name includes "stop" waits here for the player.
        if (sequence.indexOf("stop") != -1) {
            if (GameUtil.abs(enemy.anim.posX - player.anim.posX) < 100 &&
                    GameUtil.abs(enemy.anim.posY - player.anim.posY) < 40) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft", 1);
                } else {
                    enemy.anim.playByName("runRight", 1);
                }
            }
        } else if ("runLeft".equals(sequence)) {
            enemy.facingLeft = true;
            enemy.anim.posX -= 4;

            if (enemy.anim.posX < enemy.minX) {
                enemy.anim.playByName("runRight", 0);
            } else if (player.anim.posX > enemy.minX &&
                    player.anim.posX < enemy.maxX &&
                    enemy.anim.posX < player.anim.posX &&
                    GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                enemy.anim.playByName("runRight", 0);
            }
        } else if ("runRight".equals(sequence)) {
            enemy.facingLeft = false;
            enemy.anim.posX += 4;

            if (enemy.anim.posX > enemy.maxX) {
                enemy.anim.playByName("runLeft", 0);
            } else if (player.anim.posX > enemy.minX &&
                    player.anim.posX < enemy.maxX &&
                    enemy.anim.posX > player.anim.posX &&
                    GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30) {
                enemy.anim.playByName("runLeft", 0);
            }
        } else if (sequence.indexOf("harm") != -1) {
            // When a harm or attack sequence ends, running resumes on the facing side.
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft", 0);
                } else {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        } else if (sequence.indexOf("atc") != -1) {
            if (enemy.anim.isFinished()) {
                if (enemy.facingLeft) {
                    enemy.anim.playByName("runLeft", 0);
                } else {
                    enemy.anim.playByName("runRight", 0);
                }
            }
        } else if (sequence.indexOf("death") != -1) {
            if (enemy.anim.isFinished()) {
                MapScene.sprites.removeElement(enemy.anim);
                MapScene.enemies.removeElement(enemy);
            }
            return;
        }

        // Close-range attack, the same 35 by 30 pixel test as the runner's. It is skipped while
        // reeling and needs the player's hp to be at least zero.
        if (GameUtil.abs(enemy.anim.posX - player.anim.posX) < 35 &&
                GameUtil.abs(enemy.anim.posY - player.anim.posY) < 30 &&
                sequence.indexOf("harm") == -1) {
            if (player.hp >= 0) {
                if (enemy.anim.posX > player.anim.posX) {
                    enemy.anim.playByName("atcLeft", 1);
                    enemy.facingLeft = true;
                } else {
                    enemy.anim.playByName("atcRight", 1);
                    enemy.facingLeft = false;
                }
            }
        }

        // Box-against-clip hit test, like the runner's. It runs every update in which the
        // charger's animation defines a box.
        short[] enemyBox = enemy.anim.getBox();
        short[] playerClip = player.anim.getClip();
        if (enemyBox != null && playerClip != null &&
                GameUtil.rectsOverlap(enemyBox[0] + enemy.anim.posX, enemyBox[1] + enemy.anim.posY, enemyBox[2], enemyBox[3],
                playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
            player.hurt(enemy.damage, enemy.anim.posX);
        }
    }

    /**
     * Applies one player strike and returns whether it landed. A dead enemy, with health below
     * zero, and a reeling one, in any "harm" sequence, ignore hits. Health of exactly 0 still
     * counts as alive. A landed hit knocks the enemy 10 pixels away from the player, within its
     * patrol range. On a kill it grants experience and starts the death sequence that the update
     * routines finish.
     */
    public final boolean takeHit(Player2 player) {
        if (health < 0 || anim.getSequenceName().indexOf("harm") != -1) {
            return false;
        } else {
            // A runner that is not attacking blocks a strike coming from the side it faces, unless
            // the player is guarding. It steps back 10 pixels, undone if that leaves the patrol
            // range, and takes no damage.
            if (kind == KIND_RUNNER &&
                    anim.getSequenceName().indexOf("attack") == -1 && !player.guarding) {
                if (facingLeft) {
                    if (player.anim.posX < anim.posX) {
                        anim.posX += 10;
                        if (anim.posX > maxX) {
                            anim.posX -= 10;
                        }
                        anim.playByName("defendLeft", 1);
                        return false;
                    }
                } else {
                    if (player.anim.posX > anim.posX) {
                        anim.posX -= 10;
                        if (anim.posX < minX) {
                            anim.posX += 10;
                        }
                        anim.playByName("defendRight", 1);
                        return false;
                    }
                }
            }

            if (anim.posX > player.anim.posX) {
                // A chaser hit during a "2" run or harm sequence stays in the "2" family, so its
                // back-off resumes after the harm ends.
                if (kind == KIND_CHASER) {
                    if (this.anim.getSequenceName().indexOf("2") != -1) {
                        anim.playByName("harmLeft2", 1);
                    } else {
                        anim.playByName("harmLeft", 1);
                    }
                } else {
                    // The leaper gets no harm sequence, so it keeps flying. It still takes the
                    // knockback and the damage.
                    if (kind != KIND_LEAPER) {
                        anim.playByName("harmLeft", 1);
                    }
                }

                // Knockback is cancelled rather than clamped if it would pass maxX. Example: maxX
                // 300, x 295 would go to 305, so x stays 295.
                anim.posX += 10;
                if (anim.posX > maxX) {
                    anim.posX -= 10;
                }

                facingLeft = true;
            } else {
                if (kind == KIND_CHASER) {
                    if (this.anim.getSequenceName().indexOf("2") != -1) {
                        anim.playByName("harmRight2", 1);
                    } else {
                        anim.playByName("harmRight", 1);
                    }
                } else {
                    if (kind != KIND_LEAPER) {
                        anim.playByName("harmRight", 1);
                    }
                }

                anim.posX -= 10;
                if (anim.posX < minX) {
                    anim.posX += 10;
                }

                facingLeft = false;
            }

            // Damage scales with the player's attack power and weapon power and falls with
            // defense; e.g. power 10, weapon 5, defense 12 gives 10*5*56/10/144 = 19 (integer
            // division, so small products round to 0).
            int value = player.attackPower * player.weapon.getPower() * 56 / 10 / (defense * 12);

            // The multiplier applies only when the active map is the scene's map. Example: a base
            // of 8 with a multiplier of 2 removes 16 health.
            if (GameCanvas.activeMapId == MapScene.mapId) {
                value *= GameCanvas.bonusMultiplier;
            }

            // Example without a multiplier: attack power 20 and weapon power 9 against a chaser's
            // defense 12 gives 20*9*56/10/144 = 7, so its 80 health needs 12 hits to fall below
            // zero.
            health -= value;

            // Queues a five-integer damage-number entry for the scene, starting with the damage
            // value and positions around the enemy.
            MapScene.damageNumbers.addElement(new int[]{
                    value, 2, anim.posX + 5, anim.posY - 35, anim.posY - 80
            });

            // Death needs health below zero. Example: a runner with 120 health taking exactly 120
            // is left at 0 and dies on the next landed hit.
            if (health < 0) {
                player.addExperience(this.experience);

                if (kind == KIND_DIVER) {
                    anim.playByName("death", 1);
                } else if (facingLeft) {
                    anim.playByName("deathLeft", 1);
                } else {
                    anim.playByName("deathRight", 1);
                }

                // Leaper and diver die on their own sprite, so the shared death effect is neither
                // started nor added to the scene.
                if (kind == KIND_LEAPER || kind == KIND_DIVER) {
                    return true;
                }

                // The death effect plays at the enemy's spot. The update routines hide the body
                // after step 8 and remove the enemy when the effect ends.
                deathAnim.playByName("0", 1);

                deathAnim.posX = anim.posX;
                deathAnim.posY = anim.posY;
                MapScene.sprites.addElement(deathAnim);
            }
            return true;
        }
    }

    /**
     * Called once the enemy has been removed, to maybe place one item at its last position. A roll
     * picks type 23, 24 or 22 by range, or nothing. Each type's chance is reduced when the
     * player's bag already holds nearly enough of it for the relevant equipment.
     */
    private static void dropItem(Enemy enemy) {
        Item item = null;

        int rand = GameUtil.randomRange(0, 100);
        if (rand < 10) {
            // The quantity comes from the first bag entry of type 23. Zero means none is held.
            int count = 0;
            for (int i = 0; i < MapScene.player.bag.size(); i ++) {
                Item temp = (Item)MapScene.player.bag.elementAt(i);
                if (temp.type == 23) {
                    count = temp.quantity;
                    break;
                }
            }

            // When the player already holds close to what is needed (difference of 2 or less), the
            // drop chance is halved, e.g. type 23 falls only on rolls 5..9. A piece at the top
            // level (no bonus entry) needs no more.
            int[] armorEntry = MapScene.player.armor.getBonusEntry();
            int[] weaponEntry = MapScene.player.weapon.getBonusEntry();
            if ((armorEntry == null ? 0 : armorEntry[0]) - count > 2 &&
                    (weaponEntry == null ? 0 : weaponEntry[0]) - count > 2) {
                item = new Item(23);
            } else {
                if (rand >= 5) {
                    item = new Item(23);
                }
            }
        } else if (rand < 40) {
            int count = 0;
            for (int i = 0; i < MapScene.player.bag.size(); i ++) {
                Item temp = (Item)MapScene.player.bag.elementAt(i);
                if (temp.type == 24) {
                    count = temp.quantity;
                    break;
                }
            }

            if (MapScene.player.armor.upgradeCost - count > 2) {
                item = new Item(24);
            } else {
                if (rand >= 35) {
                    item = new Item(24);
                }
            }
        } else if (rand < 70) {
            int count = 0;
            for (int i = 0; i < MapScene.player.bag.size(); i ++) {
                Item temp = (Item)MapScene.player.bag.elementAt(i);
                if (temp.type == 22) {
                    count = temp.quantity;
                    break;
                }
            }

            if (MapScene.player.weapon.upgradeCost - count > 2) {
                item = new Item(22);
            } else {
                if (rand >= 65) {
                    item = new Item(22);
                }
            }
        }

        // Leaper and diver drop at their sprite position, and other kinds 40 pixels higher. The
        // item joins the props list, and both of its sprites join the drawn sprites.
        if (item != null) {
            item.icon.playByName("0", 0);
            if (enemy.kind == KIND_LEAPER || enemy.kind == KIND_DIVER) {
                item.setPosition(enemy.anim.posX, enemy.anim.posY);
            } else {
                item.setPosition(enemy.anim.posX, enemy.anim.posY - 40);
            }
            MapScene.props.addElement(item);
            MapScene.sprites.addElement(item.icon);
            MapScene.sprites.addElement(item.baseIcon);
        }
    }
}
