/*
 * Runs one boss fight. update is called each frame: it advances the boss animation and, once
 * active, counts 21 idle frames before picking one of three attack routines at random. Each
 * routine is a phase machine that shares timer, speed and blades with update. update then checks
 * blade and body hits on the player, and player attacks on the boss. paint shows the hurt image
 * for one frame after a hit, then draws and advances the blade animations.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossEnemy2 {

	/**
	 * Added to MapScene.sprites by the constructor and removed there once the death animation
	 * ends. paint draws only the blades, not this body.
	 */
	public util.Animation sprite;

	/** 0:待机 */
	private int attackState = 0;

	public int maxHealth = 3200;

	/**
	 * Field initializers run in order, so this starts at 3200.
	 */
	public int health = maxHealth;

	/**
	 * One counter reused by the idle wait and by every attack phase; each phase change resets it
	 * to 0.
	 */
	private int timer;

	public boolean active = false;

	/**
	 * Set by a player hit in update and cleared by the next paint, so hurtImage shows for exactly
	 * one painted frame.
	 */
	private boolean hurt;

	private Image hurtImage;

	private Image normalImage;

	private int targetX;

	private int targetY;

	/**
	 * Step within the current attack routine; reset to 0 whenever a new attack is picked.
	 */
	private int phase;

	private int speed;

	private boolean facingLeft;

	/**
	 * Null while no projectile attack is out; single entries are nulled as they finish or leave
	 * the screen.
	 */
	private util.Animation[] blades;

	/**
	 * Spawn point of the five-blade fan; the fan's sideways spread is measured from here.
	 */
	private int bladeX;

	private int bladeY;

	public BossEnemy2() {

		sprite = util.Animation.load("boss3.anim");

		sprite.playByName("stop", 0);

		sprite.posX = (MapScene.tileMap.pixelWidth / 2 - 70);
		sprite.posY = 100;

		sprite.tag = 8;

		MapScene.sprites.addElement(sprite);

		hurtImage = util.Animation.loadImage("boss3_2.png");
		// Kept so paint can put the normal image back into images[0] after a hurt frame.
		normalImage = sprite.images[0];
	}

	public final void update(Player2 player) {
		sprite.advance();

		// The animation still advances before activation, so the "stop" pose keeps playing.
		if (!active) {
			return;
		}

		// 确认死亡
		if (health <= 0) {
			// After death the sprite stays in the scene until its one-shot death animation ends.
			if (sprite.isFinished()) {
				MapScene.sprites.removeElement(sprite);
			}
			return;
		}

		// 起始
		if (attackState == 0 && player.hp >= 0) {

			++timer;
			if (timer > 20) {
				timer = 0;
				phase = 0;

				// Gives a value from 1 to 3; for example a roll of 47 gives 47 % 3 + 1 = 3, the
				// dash attack.
				attackState = util.GameUtil.randomRange(0, 100) % 3 + 1;
				if (attackState == 1) {
					targetX = player.anim.posX;
					targetY = 100;
				} else if (attackState == 2) {
					targetX = player.anim.posX;
					targetY = 100;
				} else if (attackState == 3) {
					// The dash target sits 50 to 150 px from the player on the boss's own side,
					// clamped 40 px inside the map, so the volley crosses the player.
					if (sprite.posX > player.anim.posX) {
						targetX = player.anim.posX
								+ util.GameUtil.randomRange(50, 150);
						if (targetX > MapScene.tileMap.pixelWidth - 40) {
							targetX = MapScene.tileMap.pixelWidth - 40;
						}
						targetY = 220;
					} else {
						targetX = player.anim.posX
								- util.GameUtil.randomRange(50, 150);
						if (targetX < 40) {
							targetX = 40;
						}
						targetY = 220;
					}
				}
			}
			// These run on every idle frame, including the one that picks an attack, so each
			// attack starts with speed 0 and the "stop" animation.
			speed = 0;
			sprite.playByName("stop", 0);
		}

		// The routine runs on the same frame the attack is picked, so phase 0 movement starts at
		// once.
		if (attackState == 1) {// 拔剑
			stepSwordAttack(player);
		} else if (attackState == 2) {
			stepBladeAttack(player);
		} else if (attackState == 3) {
			stepDashAttack(player);
		}

		short[] playerClip = player.anim.getClip();

		// 刀刃伤害
		if (blades != null) {
			for (int i = 0; i < blades.length; i++) {
				if (blades[i] != null) {
					short[] bladeClip = blades[i].getClip();
					if ((bladeClip != null)
							&& (playerClip != null)
							&& (util.GameUtil.rectsOverlap(bladeClip[0]
									+ blades[i].posX, bladeClip[1] + blades[i].posY,
									bladeClip[2], bladeClip[3], playerClip[0]
											+ player.anim.posX, playerClip[1]
											+ player.anim.posY, playerClip[2], playerClip[3]))) {
						// During the dash the second argument sits 20 px from the player toward
						// the boss, not at a blade.
						if (attackState == 3) {
							if (sprite.posX > player.anim.posX) {
								player.hurt(50, player.anim.posX + 20);
							} else {
								player.hurt(50, player.anim.posX - 20);
							}
						} else {
							player.hurt(45, blades[i].posX);
						}
					}
				}
			}
		}
		// 扫剑伤害
		short[] swingBox = sprite.getBox();
		if ((swingBox != null) && (playerClip != null)
				&& (util.GameUtil.rectsOverlap(swingBox[0] + sprite.posX,
						swingBox[1] + sprite.posY, swingBox[2],
						swingBox[3], playerClip[0] + player.anim.posX, playerClip[1]
								+ player.anim.posY, playerClip[2], playerClip[3]))) {
			player.hurt(60, sprite.posX);
		}

		short[] bossClip = sprite.getClip();
		if (player.attackAnims != null) {
			for (int i = 0; i < player.attackAnims.length; i++) {
				short[] attackClip;
				if ((player.attackAnims[i] != null)
						&& ((attackClip = player.attackAnims[i].getClip()) != null)
						&& (bossClip != null)
						&& (util.GameUtil.rectsOverlap(attackClip[0]
								+ player.attackAnims[i].posX, attackClip[1]
								+ player.attackAnims[i].posY, attackClip[2], attackClip[3],
								bossClip[0] + sprite.posX, bossClip[1] + sprite.posY, bossClip[2],
								bossClip[3]))) {
					// Integer division runs left to right: attackPower 20 and weapon power 50 give
					// 20*50*56 = 56000, /100 = 560, /72 = 7.
					int damage = player.attackPower * player.weapon.getPower() * 56
							/ 100 / 72;
					// The bonus multiplier counts only when the canvas's active map matches the
					// scene's map, and the floor below keeps every hit at 1 or more.
					if (GameCanvas.activeMapId == MapScene.mapId) {
						damage *= GameCanvas.bonusMultiplier;
					}
					if (damage < 1) {
						damage = 1;
					}

					health -= damage;

					MapScene.damageNumbers.addElement(new int[] { damage, 2,
							sprite.posX + 5, sprite.posY - 35,
							sprite.posY - 80 });
					hurt = true;
					// The hit effects appear at the centre of the overlap between the attack clip
					// and the boss clip.
					int x = util.GameUtil.overlapCenter(
							player.attackAnims[i].posX + attackClip[0], attackClip[2], sprite.posX
									+ bossClip[0], bossClip[2]);
					int y = util.GameUtil.overlapMidpoint(
							player.attackAnims[i].posY + attackClip[1], attackClip[3], sprite.posY
									+ bossClip[1], bossClip[3]);

					MapScene.spawnDaji(x, y);
					MapScene.spawnBlood(x, y, !player.facingLeft);
					// Only the hit that takes the last health plays death and grants the experience.
					if (health <= 0 && health + damage > 0) {
						sprite.playByName("death", 1);
						if (blades != null) {
							blades = null;
						}
						Progress.bossDefeated[2] = 1;
						player.addExperience(300);
					}
				}
			}
		}
	}

	/**
	 * Phases: 0 flies to the target, 1 waits 4 frames, 2 plays attack1 and drops, 3 rests 11
	 * frames, 4 rises. The ifs run in sequence, so a phase that ends can hand over to the next one
	 * within the same frame.
	 */
	private void stepSwordAttack(Player2 player) {
		if ((phase == 0) && (moveToTarget())) {
			phase = 1;
			timer = 0;
		}
		if (phase == 1) {
			++timer;
			if (timer > 3) {
				sprite.playByName("attack1", 1);
				speed = 10;
				phase = 2;
				timer = 0;
			}
		}
		if ((phase == 2) && (sprite.getStep() > 4)) {
			// The drop speed starts at 10 and then goes 18, 26, 26, and so on from the fifth
			// animation step on, until the one-shot attack1 ends.
			speed += 8;
			if (speed > 26) {
				speed = 26;
			}
			sprite.posY += speed;
			if (sprite.isFinished()) {
				sprite.playByName("stop", 0);
				phase = 3;
				timer = 0;
			}
		}
		if (phase == 3) {
			++timer;
			if (timer > 10) {
				timer = 0;
				phase = 4;
			}
		}
		if (phase == 4) {
			sprite.posY -= 6;
			// Rising stops at y 100, the idle height that attacks 1 and 2 aim for, and the boss
			// returns to idle.
			if (sprite.posY < 100) {
				sprite.posY = 100;
				attackState = 0;
			}
		}
	}

	private void stepBladeAttack(Player2 player) {
		// The blades == null checks hold the attack until the previous blades are cleared.
		if ((phase == 0) && (moveToTarget()) && (blades == null)) {
			phase = 1;
			timer = 0;
		}
		if ((phase == 1) && (++timer > 3) && (blades == null)) {
			sprite.playByName("attack2", 1);
			speed = 5;
			phase = 2;
			timer = 0;
		}

		if ((phase == 2) && (sprite.getStep() > 5)) {
			bladeX = sprite.posX;
			bladeY = sprite.posY - 50;

			// Five copies of the boss animation start 50 px above it, each playing its own
			// numbered sequence.
			blades = new util.Animation[5];
			for (int i = 0; i < blades.length; i++) {
				blades[i] = sprite.copy();
				blades[i].posX = bladeX;
				blades[i].posY = bladeY;
				blades[i].playByName("jian" + (i + 1), 0);
			}

			phase = 3;

			speed = 8;
			timer = 0;
		}

		if (phase == 3) {
			if (sprite.isFinished()) {
				sprite.playByName("stop", 0);
			}

			// The blades move while timer is 0 or 1 and from 11 on, and hang still from 2 to 10.
			// Speed goes 11, 14, then later 17, 20, 20.
			if ((timer < 2) || (timer > 10)) {
				speed += 3;
				if (speed > 20) {
					speed = 20;
				}

				for (int i = 0; i < blades.length; i++) {
					blades[i].posY += speed;
				}
				// Once the middle blade passes y 200, every blade is snapped to 200 and plays its
				// one-shot end sequence. The spread below is still applied on that frame.
				if (blades[2].posY > 200) {
					phase = 4;
					for (int i = 0; i < blades.length; i++) {
						blades[i].posY = 200;
						blades[i].playByName("jian" + (i + 1) + "end", 1);
					}
				}

				int dy = blades[0].posY - bladeY;
				// isqrt(dy*dy/3) is about dy/√3, or dy·tan 30°, so the outer blades fan out at 30°
				// from vertical. For dy 150 the offset is isqrt(7500) = 86.
				int xDis = util.GameUtil.isqrt(dy * dy / 3);

				blades[0].posX = bladeX - xDis;
				blades[4].posX = bladeX + xDis;

				// 2679/10000 is about tan 15°, so the inner pair spreads at 15°; for dy 150 the
				// offset is 40.
				xDis = dy * 2679 / 10000;
				blades[1].posX = bladeX - xDis;
				blades[3].posX = bladeX + xDis;

				blades[2].posX = bladeX;
			}

			++timer;
		}
		if (phase == 4) {
			int count = 0;
			for (int i = 0; i < blades.length; i++) {
				if (blades[i] != null) {
					if (blades[i].isFinished()) {
						blades[i] = null;
						count++;
					}
				} else {
					count++;
				}
			}
			// Slots that were already null count as done, so the attack ends when every blade is
			// gone.
			if (count == blades.length) {
				blades = null;
				attackState = 0;
			}
		}
	}

	private void stepDashAttack(Player2 player) {
		if ((phase == 0) && (moveToTarget())) {
			phase = 1;
			timer = 0;
		}
		if ((phase == 1)) {
			++timer;
			if (timer > 6) {
				if (sprite.posX > player.anim.posX) {
					sprite.playByName("attack3L", 1);
				} else {
					sprite.playByName("attack3R", 1);
				}
				timer = 0;
				phase = 2;
			}
		}
		// Three blades spawn 56, 36 and 16 px above the boss and 14, 24 and 34 px out on the side
		// it faces.
		if ((phase == 2) && (sprite.getStep() > 5)) {
			blades = new util.Animation[3];
			blades[0] = sprite.copy();
			blades[1] = sprite.copy();
			blades[2] = sprite.copy();
			blades[0].posY = (sprite.posY - 56);
			blades[1].posY = (sprite.posY - 36);
			blades[2].posY = (sprite.posY - 16);

			// The direction is read back from the sequence that phase 1 picked from the player's
			// side.
			if ("attack3L".equals(sprite.getSequenceName())) {
				blades[0].playByName("jian6", 0);
				blades[1].playByName("jian6", 0);
				blades[2].playByName("jian6", 0);
				blades[0].posX = (sprite.posX - 14);
				blades[1].posX = (sprite.posX - 24);
				blades[2].posX = (sprite.posX - 34);

				facingLeft = true;
			} else {
				blades[0].playByName("jian7", 0);
				blades[1].playByName("jian7", 0);
				blades[2].playByName("jian7", 0);
				blades[0].posX = (sprite.posX + 14);
				blades[1].posX = (sprite.posX + 24);
				blades[2].posX = (sprite.posX + 34);
				facingLeft = false;
			}

			phase = 3;

			speed = 10;
			timer = 0;
		}

		if (phase == 3) {
			if (sprite.isFinished()) {
				sprite.playByName("stop", 0);
			}

			if (++timer > 10) {
				// Speed goes from 10 to 12 and stays at 12.
				speed += 4;
				if (speed > 12) {
					speed = 12;
				}

				int count = 0;
				for (int i = 0; i < blades.length; i++) {
					if (blades[i] != null) {
						if (facingLeft) {
							blades[i].posX -= speed;
							// A blade is removed when it leaves the visible screen, measured in
							// screen coordinates via viewX.
							if ((blades[i].posX - MapScene.tileMap.viewX) < 0) {
								blades[i] = null;
								count++;
							}
						} else {
							blades[i].posX += speed;
							if ((blades[i].posX - MapScene.tileMap.viewX) > util.Screen.screenWidth) {
								blades[i] = null;
								count++;
							}
						}
					} else {
						count++;
					}
				}
				if (count == blades.length) {
					blades = null;
					phase = 4;
				}
				// Pinning timer at 11 keeps the > 10 test true on every later frame without the
				// counter growing.
				timer = 11;
			}
		}
		if (phase == 4) {
			++timer;
			if (timer > 10) {
				timer = 0;
				phase = 5;
			}
		}
		if (phase == 5) {
			sprite.posY -= 6;
			if (sprite.posY < 100) {
				sprite.posY = 100;
				attackState = 0;
			}
		}
	}

	/**
	 * Moves 12 px per axis per frame and snaps an axis once it is within 20 px. It returns true
	 * only on a frame that starts with both axes already snapped. For example, a 30 px gap becomes
	 * 18 and then snaps on the next call.
	 */
	private boolean moveToTarget() {
		if (util.GameUtil.abs(sprite.posX - targetX) < 20) {
			sprite.posX = targetX;
		}

		if (util.GameUtil.abs(sprite.posY - targetY) < 20) {
			sprite.posY = targetY;
		}

		if ((sprite.posX == targetX) && (sprite.posY == targetY)) {
			return true;
		}

		if (sprite.posX > targetX) {
			sprite.posX -= 12;
		} else {
			sprite.posX += 12;
		}
		if (sprite.posY > targetY) {
			sprite.posY -= 12;
		} else {
			sprite.posY += 12;
		}

		return false;
	}

	public final boolean isDead() {
		// True only once the health is gone and a sequence whose name contains "death" has
		// finished.
		if ((health <= 0)
				&& (sprite.getSequenceName().indexOf("death") != -1)
				&& (sprite.isFinished())) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		// update sets hurt and this call clears it, so the swap lasts one paint.
		if (hurt) {
			sprite.images[0] = hurtImage;
			hurt = false;
		} else {
			sprite.images[0] = normalImage;
		}

		if (blades != null) {
			for (int i = 0; i < blades.length; i++) {
				if (blades[i] != null) {
					blades[i].draw(g, MapScene.tileMap.viewX,
							MapScene.tileMap.viewY);
					// The blades advance here, not in update, so their animation steps once per
					// paint.
					blades[i].advance();
				}
			}
		}
	}
}
