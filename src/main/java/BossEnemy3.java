/*
 * Runs a boss made of a bobbing body and two shoulder pieces through four stages: a scripted
 * intro, two alternating arm attacks, two-way hit detection against the player, and a death
 * sequence. update is called once per tick with the player. It advances the part animations and
 * steps the intro state machine until introStage reaches 0. After that it moves the body, steps
 * the attack selected by attackMode and phase, and resolves damage in both directions. draw swaps
 * each part's first image between the normal and hurt images using flags that update sets, and it
 * advances the cannon, warning and debris animations. State is shared through MapScene statics
 * such as shakeTimer, tileMap and damageNumbers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.Animation;
import util.GameUtil;

public final class BossEnemy3 {

	/**
	 * While false, update only advances the part animations. Nothing in this class sets it to
	 * true.
	 */
	public boolean active = false;
	public int maxHealth = 800;
	/**
	 * Starts at maxHealth because field initializers run in order. Overkill drives it below zero,
	 * so every check uses <= 0.
	 */
	public int health = maxHealth;

	/**
	 * Its posX/posY anchor both body hit boxes, and attack mode 1 sweeps an arm toward body.posX.
	 */
	public Animation body;
	/**
	 * Both shoulders are made with body.copy() but are positioned and given sequences on their
	 * own.
	 */
	private Animation leftShoulder;
	private Animation rightShoulder;

	/**
	 * 0 is idle and counts toward the next attack, 1 is a horizontal sweep and 2 is an overhead
	 * slam. phase orders the steps within a mode. phaseTimer counts idle ticks and the mode 1
	 * wind-up.
	 */
	private int attackMode = 0;
	private int phase;
	private int phaseTimer = 0;

	/**
	 * Strike speeds start at 15 and grow by 5 per tick up to 40, so successive strike steps move
	 * 15, 20, 25, 30, 35, 40, 40 pixels. Mode 1 uses leftArmSpeed for whichever arm sweeps.
	 */
	private int leftArmSpeed = 15;
	private int rightArmSpeed = 15;

	/**
	 * A value of -1 means no target. Mode 2 phase 1 moves only an arm whose target X is above -1.
	 */
	private int leftTargetX = -1;
	private int leftTargetY = -1;
	private int rightTargetX = -1;
	private int rightTargetY = -1;

	/**
	 * In mode 1 this flag picks the arm that sweeps. In mode 2 it marks an arm that is slamming
	 * down.
	 */
	private boolean leftArmActive;
	private boolean rightArmActive;
	/**
	 * While true the shoulders deal no contact damage to the player. Idle resets it to false.
	 */
	private boolean armsRetreating = false;

	/**
	 * Direction of the body's vertical bob. It flips when posY passes 164 going down or 156 going
	 * up.
	 */
	private boolean bobUp;

	/**
	 * update sets these when a part takes damage, and draw reads and clears them.
	 */
	private boolean bodyHit;
	private boolean leftHit;
	private boolean rightHit;
	private Image hurtImage;
	/**
	 * The body's original first image, saved before any swap so draw can restore it after a hurt
	 * flash.
	 */
	private Image normalImage;

	/**
	 * Drawn first, behind the boss, at the bottom centre of the map.
	 */
	private Animation effect;

	//开场阶段，0 表示开场结束
	private int introStage = 1;
	/**
	 * Drawn during intro stages 1 and 2, then set to null at the end of stage 4 so draw skips
	 * them.
	 */
	private Animation leftWarning;
	private Animation rightWarning;
	/**
	 * A 7 by 8 grid with cell [i][j] at (j*30, i*30). At the end of the intro, entries whose
	 * "4-ing" sequence has finished become null, and draw skips nulls.
	 */
	private Animation[][] cannons;
	/**
	 * Row swept in intro stage 5. It goes up by one per tick, and the intro ends once it passes 6.
	 */
	private int cannonRow = 0;

	//身体左右两半的受击框，命中次数分别计入 leftHits / rightHits
	private short[] leftHitBox = new short[]{-34, -79, 34, 36};
	/**
	 * Each box is {x offset, y offset, width, height} relative to the body anchor. With the body
	 * at (120,160), the left box covers x 86..120 and y 81..117, and the right box covers x
	 * 120..154.
	 */
	private short[] rightHitBox = new short[]{0,  -79, 34, 36};

	private int leftHits;
	private int rightHits;
	/**
	 * The 11th hit on either side exceeds this value. From then on idle may pick mode 1, and the
	 * body shows a damaged sequence.
	 */
	private int hitThreshold = 10;

	/**
	 * Debris animations spawned while the screen shakes. draw removes each one once it finishes.
	 */
	private Vector effects = new Vector();

	public BossEnemy3() {
		body = Animation.load("boss1.anim");
		body.playByName("eye_m", 1);
		body.posX = 120;
		body.posY = 160;
		leftShoulder = body.copy();
		leftShoulder.playByName("shou2_l", 0);
		leftShoulder.posX = 45;
		leftShoulder.posY = 205;
		rightShoulder = body.copy();
		rightShoulder.playByName("shou2_r", 0);
		rightShoulder.posX = 195;
		rightShoulder.posY = 205;

		hurtImage = Animation.loadImage("BOSS1_1_2.png");
		// Captured before any image swap, so it really holds the unhurt image.
		normalImage = body.images[0];

		effect = Animation.load("boss1_b.anim");
		// Reads MapScene.tileMap, so the tile map must exist before a boss is constructed.
		effect.posX = MapScene.tileMap.pixelWidth / 2;
		effect.posY = MapScene.tileMap.pixelHeight - 30;

		cannons = new Animation[7][8];
		for (int i = 0; i < cannons.length; i++) {
			for (int j = 0; j < cannons[i].length; j++) {
				cannons[i][j] = Animation.load("suiqiang.anim");
				cannons[i][j].playByName("4-on", 0);
				cannons[i][j].posX = j * 30;
				cannons[i][j].posY = i * 30;
			}
		}
		// Rows 4 to 6 in columns 0-2 and 5-7 start on "M-off"; every other cell keeps "4-on".
		cannons[4][0].playByName("M-off", 0);
		cannons[5][0].playByName("M-off", 0);
		cannons[6][0].playByName("M-off", 0);
		cannons[4][1].playByName("M-off", 0);
		cannons[5][1].playByName("M-off", 0);
		cannons[6][1].playByName("M-off", 0);
		cannons[4][2].playByName("M-off", 0);
		cannons[5][2].playByName("M-off", 0);
		cannons[6][2].playByName("M-off", 0);
		cannons[4][5].playByName("M-off", 0);
		cannons[5][5].playByName("M-off", 0);
		cannons[6][5].playByName("M-off", 0);
		cannons[4][6].playByName("M-off", 0);
		cannons[5][6].playByName("M-off", 0);
		cannons[6][6].playByName("M-off", 0);
		cannons[4][7].playByName("M-off", 0);
		cannons[5][7].playByName("M-off", 0);
		cannons[6][7].playByName("M-off", 0);

		leftWarning = Animation.load("suiqiang.anim");
		leftWarning.playByName("2-on", 0);
		leftWarning.posX = 0;
		leftWarning.posY = 120;
		rightWarning = Animation.load("suiqiang.anim");
		rightWarning.playByName("2-on", 0);
		rightWarning.posX = 150;
		rightWarning.posY = 120;

		body.playByName("eye_m", 0);
	}

	/**
	 * Expects a non-null player with a non-null anim. The intro returns early, so the boss can
	 * neither attack nor be damaged until introStage is 0.
	 */
	public final void update(Player2 player) {
		body.advance();
		leftShoulder.advance();
		rightShoulder.advance();
		// Animations keep advancing after death so the death sequences can finish, but all combat
		// logic stops once health is gone.
		if (!active || health <= 0) {
			return;
		}
		// Adds one debris animation per tick while the shake lasts, at a random x across the map
		// and a random y in its top third.
		if (MapScene.shakeTimer > 0) {
			Animation debris = Animation.load("suiqiang.anim");
			debris.playByName("1", 1);
			debris.posX = GameUtil.randomRange(0, MapScene.tileMap.pixelWidth);
			debris.posY = GameUtil.randomRange(0, MapScene.tileMap.pixelHeight / 3);
			effects.addElement(debris);
		}
		// The stages are checked with sequential ifs, so a stage that finishes hands over to the
		// next in the same tick. For example, stage 1 ending lets the stage 2 block run at once.
		if (introStage > 0) {
			if (introStage == 1) {
				// The warning is restarted with "2-ing" every tick until it reports finished.
				// Meanwhile the shoulder lowers 2 pixels per tick, clamped at 215.
				leftWarning.playByName("2-ing", 1);
				if (leftWarning.isFinished()) {
					leftWarning.playByName("2-off", 0);
					introStage = 2;
				}
				leftShoulder.posY += 2;
				if (leftShoulder.posY > 215) {
					leftShoulder.posY = 215;
				}
			}
			if (introStage == 2) {
				rightWarning.playByName("2-ing", 1);
				if (rightWarning.isFinished()) {
					rightWarning.playByName("2-off", 0);
					introStage = 3;
				}
				rightShoulder.posY += 2;
				if (rightShoulder.posY > 215) {
					rightShoulder.posY = 215;
				}
			}
			// Both shoulders rise 2 pixels per tick until the left one is above 185.
			if (introStage == 3) {
				leftShoulder.posY -= 2;
				rightShoulder.posY -= 2;

				if (leftShoulder.posY < 185) {
					introStage = 4;
				}
			}
			// The shoulders drop 8 pixels per tick. On landing at 215 they start a 30-tick shake
			// and set the selected cannons playing "4-ing".
			if (introStage == 4) {
				leftShoulder.posY += 8;
				rightShoulder.posY += 8;
				if (leftShoulder.posY > 215) {
					leftShoulder.posY = 215;
					rightShoulder.posY = 215;
					MapScene.shakeTimer = 30;
					introStage = 5;
					cannonRow = 0;
					leftWarning = null;
					rightWarning = null;
					cannons[4][0].playByName("4-ing", 1);
					cannons[5][0].playByName("4-ing", 1);
					cannons[6][0].playByName("4-ing", 1);
					cannons[4][1].playByName("4-ing", 1);
					cannons[4][2].playByName("4-ing", 1);
					cannons[5][2].playByName("4-ing", 1);
					cannons[6][2].playByName("4-ing", 1);
					cannons[4][5].playByName("4-ing", 1);
					cannons[5][5].playByName("4-ing", 1);
					cannons[6][5].playByName("4-ing", 1);
					cannons[4][6].playByName("4-ing", 1);
					cannons[4][7].playByName("4-ing", 1);
					cannons[5][7].playByName("4-ing", 1);
					cannons[6][7].playByName("4-ing", 1);
				}
			}
			// Each tick one whole row is set to "4-ing", and row 0's cells are then overwritten
			// with other sequences. Those row 0 cells therefore don't match "4-ing" and survive
			// the cleanup that follows the seventh tick.
			if (introStage == 5) {
				for (int i = 0; i < cannons[0].length; i++) {
					cannons[cannonRow][i].playByName("4-ing", 1);
				}
				cannons[0][0].playByName("4-on", 0);
				cannons[0][7].playByName("4-on", 0);
				for (int j = 1; j < 7; j++) {
					cannons[0][j].playByName("UP-OFF", 0);
				}
				cannons[1][0].playByName("L-off", 0);
				cannons[1][7].playByName("R-OFF", 0);

				cannonRow++;
				if (cannonRow > 6) {
					introStage = 0;
					for (int i = 0; i < cannons.length; i++) {
						for (int j = 0; j < cannons[i].length; j++) {
							if ("4-ing".equals(cannons[i][j].getSequenceName()) && cannons[i][j].isFinished()) {
								cannons[i][j] = null;
							}
						}
					}
				}
			}
			return;
		}

		// The body moves 2 pixels per tick. Starting at 160 going down, it runs 162, 164, 166 and
		// flips, then climbs to 154 and flips again, so it bobs between 154 and 166.
		if (this.bobUp) {
			this.body.posY -= 2;
			if (this.body.posY < 156) {
				this.bobUp = false;
			}
		} else {
			this.body.posY += 2;
			if (this.body.posY > 164) {
				this.bobUp = true;
			}
		}

		// Idle mode only counts toward the next attack while player.hp is not negative.
		// The shoulders return to their idle pose and all arm targets are cleared.
		if (attackMode == 0 && player.hp >= 0) {
			leftShoulder.playByName("shou1_l", 0);
			rightShoulder.playByName("shou1_r", 0);

			leftArmActive = false;
			rightArmActive = false;
			leftTargetX = -1;
			leftTargetY = -1;
			rightTargetX = -1;
			rightTargetY = -1;
			armsRetreating = false;

			phaseTimer++;

			// After 21 idle ticks an attack is chosen. Before either side passes the hit threshold
			// the choice is always mode 2; after that, GameUtil.randomRange(1, 2) decides.
			if (phaseTimer > 20) {
				if (leftHits > hitThreshold || rightHits > hitThreshold) {
					attackMode = GameUtil.randomRange(1, 2);
				} else {
					attackMode = 2;
				}

				phase = 0;
				phaseTimer = 0;
			}
		}
		// Phase 0 picks the arm on the player's side. Phase 1 pulls it outward 10 pixels per tick
		// to 20 pixels from the edge. Phase 2 waits 11 ticks. Phase 3 sweeps it inward with
		// growing speed until it reaches body.posX. Phase 4 returns both arms. The phases are
		// sequential ifs, so a phase change carries on in the same tick.
		if (attackMode == 1) {
			if (phase == 0) {
				if (player.anim.posX < body.posX) {
					leftArmActive = true;
				} else {
					leftArmActive = false;
				}

				phase = 1;
			}

			if (phase == 1) {
				if (leftArmActive) {
					leftShoulder.posX -= 10;
					if (leftShoulder.posX < 20) {
						leftShoulder.posX = 20;
						phase = 2;
						phaseTimer = 0;
					}
				} else {
					rightShoulder.posX += 10;
					if (rightShoulder.posX > MapScene.tileMap.pixelWidth - 20) {
						rightShoulder.posX = MapScene.tileMap.pixelWidth - 20;
						phase = 2;
						phaseTimer = 0;
					}
				}
			}

			if (phase == 2) {
				phaseTimer++;
				if (phaseTimer > 10) {
					phase = 3;
					phaseTimer = 0;
					// The speed is reset before every sweep, since phase 3 leaves it at the cap of
					// 40.
					leftArmSpeed = 15;
				}
			}

			if (phase == 3) {
				if (leftArmActive) {
					leftShoulder.posX += this.leftArmSpeed;
					leftArmSpeed += 5;
					if (leftArmSpeed > 40) {
						leftArmSpeed = 40;
					}
					if (leftShoulder.posX > body.posX) {
						leftShoulder.posX = body.posX;
						phase = 4;
					}
				} else {
					rightShoulder.posX -= this.leftArmSpeed;
					leftArmSpeed += 5;
					if (leftArmSpeed > 40) {
						leftArmSpeed = 40;
					}
					if (rightShoulder.posX < body.posX) {
						rightShoulder.posX = body.posX;
						phase = 4;
					}
				}

			}

			if (phase == 4) {
				armsRetreating = true;

				leftShoulder.posX -= 10;
				if (leftShoulder.posX < 40) {
					leftShoulder.posX = 40;
				}
				rightShoulder.posX += 10;
				if (rightShoulder.posX > MapScene.tileMap.pixelWidth - 40) {
					rightShoulder.posX = MapScene.tileMap.pixelWidth - 40;
				}

				// Idle resumes only on exact equality. The clamps above guarantee both shoulders
				// land on 40 and width - 40.
				if (leftShoulder.posX == 40 && rightShoulder.posX == MapScene.tileMap.pixelWidth - 40) {
					attackMode = 0;
				}
			}
		} else if (attackMode == 2) {
			// Only the arm on the player's side gets a target, at the player's current x and a
			// height of 120.
			if (phase == 0) {
				if (player.anim.posX < body.posX) {
					leftTargetX = player.anim.posX;
					leftTargetY = 120;
					leftShoulder.playByName("shou2_l", 0);
				} else {
					rightTargetX = player.anim.posX;
					rightTargetY = 120;
					rightShoulder.playByName("shou2_r", 0);
				}

				phase = 1;
			}

			if (phase == 1) {
				if (leftTargetX > -1) {
					leftShoulder.posY -= 6;
					if (leftShoulder.posY < leftTargetY) {
						leftShoulder.posY = leftTargetY;
					}

					// The arm steps 6 pixels toward the target and snaps once within 10. For
					// example, x 45 aiming at 100 goes 51, 57, ..., 93, then snaps to 100 because
					// the gap of 7 is under 10.
					if (GameUtil.abs(leftShoulder.posX - leftTargetX) < 10) {
						leftShoulder.posX = leftTargetX;
					} else if (leftShoulder.posX < leftTargetX) {
						leftShoulder.posX += 6;
					} else {
						leftShoulder.posX -= 6;
					}

					// The slam starts only when both coordinates match, which the clamp and snap
					// make exact.
					if (leftShoulder.posY == leftTargetY && leftShoulder.posX == leftTargetX) {
						phase = 2;

						leftArmActive = true;
						leftArmSpeed = 15;
					}
				}

				if (rightTargetX > -1) {
					rightShoulder.posY -= 6;
					if (rightShoulder.posY < rightTargetY) {
						rightShoulder.posY = rightTargetY;
					}

					if (GameUtil.abs(rightShoulder.posX - rightTargetX) < 10) {
						rightShoulder.posX = rightTargetX;
					} else if (rightShoulder.posX < rightTargetX) {
						rightShoulder.posX += 6;
					} else {
						rightShoulder.posX -= 6;
					}

					if (rightShoulder.posY == rightTargetY && rightShoulder.posX == rightTargetX) {
						phase = 2;

						rightArmActive = true;
						rightArmSpeed = 15;
					}
				}

			}

			// Each falling arm accelerates like a sweep. Passing y 220 clamps it there, starts a
			// 20-tick shake and clears its target.
			if (phase == 2) {
				if (leftArmActive) {
					leftShoulder.posY += this.leftArmSpeed;
					leftArmSpeed += 5;
					if (leftArmSpeed > 40) {
						leftArmSpeed = 40;
					}
					if (leftShoulder.posY > 220) {
						leftShoulder.posY = 220;

						MapScene.shakeTimer = 20;

						leftTargetX = -1;
						leftTargetY = -1;
						leftArmActive = false;
					}
				}
				if (rightArmActive) {
					rightShoulder.posY += this.rightArmSpeed;
					rightArmSpeed += 5;
					if (rightArmSpeed > 40) {
						rightArmSpeed = 40;
					}
					if (rightShoulder.posY > 220) {
						rightShoulder.posY = 220;

						MapScene.shakeTimer = 20;

						rightTargetX = -1;
						rightTargetY = -1;
						rightArmActive = false;
					}
				}

				// The retreat waits for the shake to end. The arms then move outward to 40 from
				// each edge and up from 220 toward 215, 5 pixels per tick, before idle resumes.
				if (MapScene.shakeTimer <= 0 && !leftArmActive && !rightArmActive) {
					armsRetreating = true;

					leftShoulder.playByName("shou4_l", 0);
					rightShoulder.playByName("shou4_r", 0);

					leftShoulder.posX -= 10;
					if (leftShoulder.posX < 40) {
						leftShoulder.posX = 40;
					}
					rightShoulder.posX += 10;
					if (rightShoulder.posX > MapScene.tileMap.pixelWidth - 40) {
						rightShoulder.posX = MapScene.tileMap.pixelWidth - 40;
					}

					leftShoulder.posY -= 5;
					if (leftShoulder.posY < 215) {
						leftShoulder.posY = 215;
					}
					rightShoulder.posY -= 5;
					if (rightShoulder.posY < 215) {
						rightShoulder.posY = 215;
					}

					if (leftShoulder.posX == 40 && rightShoulder.posX == MapScene.tileMap.pixelWidth - 40 && leftShoulder.posY == 215 && rightShoulder.posY == 215) {
						attackMode = 0;
					}
				}
			}
		}
		// The clips are taken after this tick's movement and may be null; a null clip disables
		// collisions for that shoulder.
		short[] leftClip = leftShoulder.getClip();
		short[] rightClip = rightShoulder.getClip();
		// Each player attack animation is tested against all four boxes on its own, so one
		// animation can damage several parts in the same tick.
		if (player.attackAnims != null)
			for (int i = 0; i < player.attackAnims.length; i++) {
				if (player.attackAnims[i] != null) {
					int before = health;
					short[] attackClip;
					if ((attackClip = player.attackAnims[i].getClip()) != null && leftHitBox != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], leftHitBox[0] + body.posX, leftHitBox[1] + body.posY, leftHitBox[2], leftHitBox[3])) {
						// This is integer math with multiplication done before division. For
						// example, attackPower 10 and weapon power 5 give 50*56 = 2800, then
						// 2800/100 = 28, then 28/14 = 2. The result is raised to at least 1 after
						// the map bonus.
						int damage = player.attackPower * player.weapon.getPower() * (100 - 44) / 100 / 14;
						if (GameCanvas.activeMapId == MapScene.mapId) {
							damage *= GameCanvas.bonusMultiplier;
						}
						if (damage < 1) {
							damage = 1;
						}
						health -= damage;

						MapScene.damageNumbers.addElement(new int[]{damage, 2, body.posX + 5, body.posY - 35, body.posY - 80});

						bodyHit = true;

						int hitX = GameUtil.overlapCenter(player.attackAnims[i].posX + attackClip[0], attackClip[2], body.posX + leftHitBox[0], leftHitBox[2]);
						int hitY = GameUtil.overlapMidpoint(player.attackAnims[i].posY + attackClip[1], attackClip[3], body.posY + leftHitBox[1], leftHitBox[3]);
						MapScene.spawnDaji(hitX, hitY);
						MapScene.spawnBlood(hitX, hitY, !player.facingLeft);

						// The counter grows on every tick of overlap, not once per attack. Past
						// the threshold the body plays "shoushang" if the other side is also past
						// it, otherwise the one-sided sequence.
						leftHits++;
						if (leftHits > hitThreshold) {
							if (rightHits > hitThreshold) {
								body.playByName("shoushang", 0);
							} else {
								body.playByName("shoushangL", 0);
							}
						}
					}
					if (attackClip != null && rightHitBox != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], rightHitBox[0] + body.posX, rightHitBox[1] + body.posY, rightHitBox[2], rightHitBox[3])) {
						int damage = player.attackPower * player.weapon.getPower() * (100 - 44) / 100 / 14;
						if (GameCanvas.activeMapId == MapScene.mapId) {
							damage *= GameCanvas.bonusMultiplier;
						}
						if (damage < 1) {
							damage = 1;
						}
						health -= damage;

						MapScene.damageNumbers.addElement(new int[]{damage, 2, body.posX + 5, body.posY - 35, body.posY - 80});

						bodyHit = true;

						int hitX = GameUtil.overlapCenter(player.attackAnims[i].posX + attackClip[0], attackClip[2], body.posX + rightHitBox[0], rightHitBox[2]);
						int hitY = GameUtil.overlapMidpoint(player.attackAnims[i].posY + attackClip[1], attackClip[3], body.posY + rightHitBox[1], rightHitBox[3]);
						MapScene.spawnDaji(hitX, hitY);
						MapScene.spawnBlood(hitX, hitY, !player.facingLeft);

						rightHits++;
						if (rightHits > hitThreshold) {
							if (leftHits > hitThreshold) {
								body.playByName("shoushang", 0);
							} else {
								body.playByName("shoushangR", 0);
							}
						}
					}

					if (attackClip != null && leftClip != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], leftClip[0] + leftShoulder.posX, leftClip[1] + leftShoulder.posY, leftClip[2], leftClip[3])) {
						int damage = player.attackPower * player.weapon.getPower() * (100 - 44) / 100 / 14;
						// Shoulder damage is halved while both counters are at or below the
						// threshold and doubled once both reach it. A base of 4 therefore deals 2
						// early and 8 late. There is no minimum of 1 here.
						if (leftHits <= hitThreshold && rightHits <= hitThreshold) {
							damage /= 2;
						} else if (leftHits >= hitThreshold && rightHits >= hitThreshold) {
							damage *= 2;
						}
						if (GameCanvas.activeMapId == MapScene.mapId) {
							damage *= GameCanvas.bonusMultiplier;
						}
						health -= damage;

						MapScene.damageNumbers.addElement(new int[]{damage, 2, leftShoulder.posX + 5, leftShoulder.posY - 35, leftShoulder.posY - 80});

						leftHit = true;

						int hitX = GameUtil.overlapCenter(player.attackAnims[i].posX + attackClip[0], attackClip[2], leftShoulder.posX + leftClip[0], leftClip[2]);
						int hitY = GameUtil.overlapMidpoint(player.attackAnims[i].posY + attackClip[1], attackClip[3], leftShoulder.posY + leftClip[1], leftClip[3]);
						MapScene.spawnDaji(hitX, hitY);
						MapScene.spawnBlood(hitX, hitY, !player.facingLeft);
					}
					if (attackClip != null && rightClip != null && GameUtil.rectsOverlap(attackClip[0] + player.attackAnims[i].posX, attackClip[1] + player.attackAnims[i].posY, attackClip[2], attackClip[3], rightClip[0] + rightShoulder.posX, rightClip[1] + rightShoulder.posY, rightClip[2], rightClip[3])) {
						int damage = player.attackPower * player.weapon.getPower() * (100 - 44) / 100 / 14;
						if (leftHits <= hitThreshold && rightHits <= hitThreshold) {
							damage /= 2;
						} else if (leftHits >= hitThreshold && rightHits >= hitThreshold) {
							damage *= 2;
						}
						if (GameCanvas.activeMapId == MapScene.mapId) {
							damage *= GameCanvas.bonusMultiplier;
						}
						health -= damage;

						MapScene.damageNumbers.addElement(new int[]{damage, 2, rightShoulder.posX + 5, rightShoulder.posY - 35, rightShoulder.posY - 80});

						rightHit = true;

						int hitX = GameUtil.overlapCenter(player.attackAnims[i].posX + attackClip[0], attackClip[2], rightShoulder.posX + rightClip[0], rightClip[2]);
						int hitY = GameUtil.overlapMidpoint(player.attackAnims[i].posY + attackClip[1], attackClip[3], rightShoulder.posY + rightClip[1], rightClip[3]);
						MapScene.spawnDaji(hitX, hitY);
						MapScene.spawnBlood(hitX, hitY, !player.facingLeft);
					}

					// This check runs after each attack animation; only the one that takes the last
					// health runs the death setup. It switches all three parts to the hurt image,
					// sets Progress.bossDefeated[0] and gives the player 60 experience.
					if (health <= 0 && before > 0) {
						body.playByName("death", 1);
						leftShoulder.playByName("shoudeathL", 1);
						rightShoulder.playByName("shoudeathR", 1);
						body.images[0] = hurtImage;
						leftShoulder.images[0] = hurtImage;
						rightShoulder.images[0] = hurtImage;

						Progress.bossDefeated[0] = 1;
						player.addExperience(60);
					}
				}
			}

		// Contact damage: a mode 2 slam deals 25 only in phase 2. A mode 1 sweep deals 15 and
		// jumps straight to the retreat phase. The second argument to hurt is offset 10 pixels
		// away from the side of the arm.
		if (!armsRetreating && attackMode != 0) {
			short[] playerClip;
			if ((playerClip = player.anim.getClip()) != null && leftClip != null && GameUtil.rectsOverlap(leftClip[0] + leftShoulder.posX, leftClip[1] + leftShoulder.posY, leftClip[2], leftClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
				if (attackMode == 2 && phase == 2) {
					player.hurt(25, player.anim.posX - 10);
				} else if (attackMode == 1) {
					player.hurt(15, player.anim.posX - 10);
					phase = 4;
				}
			}
			if (playerClip != null && rightClip != null && GameUtil.rectsOverlap(rightClip[0] + rightShoulder.posX, rightClip[1] + rightShoulder.posY, rightClip[2], rightClip[3], playerClip[0] + player.anim.posX, playerClip[1] + player.anim.posY, playerClip[2], playerClip[3])) {
				if (attackMode == 2 && phase == 2) {
					player.hurt(25, player.anim.posX + 10);
					return;
				}
				if (attackMode == 1) {
					player.hurt(15, player.anim.posX + 10);
					phase = 4;
				}
			}
		}
	}

	public final boolean isDefeated() {
		// Health alone is not enough: the body's current sequence name must contain "death" and
		// that sequence must have finished.
		if (this.health <= 0 && this.body.getSequenceName().indexOf("death") != -1 && this.body.isFinished()) {
			return true;
		}
		return false;
	}

	/**
	 * Must run after update for the hit flags to be seen, because each flag is cleared as it is
	 * drawn, so a hit shows the hurt image for a single frame. After death, the health check keeps
	 * the hurt image on all parts.
	 */
	public final void draw(Graphics g) {
		if (effect != null) {
			effect.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
		}
		// The hurt image is shown for one draw after a hit, and the flag is cleared here. This
		// means each hit flashes for a single frame; once dead, the parts keep it.
		if (bodyHit || health <= 0) {
			body.images[0] = hurtImage;
			bodyHit = false;
		} else {
			body.images[0] = normalImage;
		}
		body.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
		if (leftHit || health <= 0) {
			leftShoulder.images[0] = hurtImage;
			leftHit = false;
		} else {
			leftShoulder.images[0] = normalImage;
		}
		leftShoulder.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
		if (rightHit || health <= 0) {
			rightShoulder.images[0] = hurtImage;
			rightHit = false;
		} else {
			rightShoulder.images[0] = normalImage;
		}
		rightShoulder.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);

		// Cannons, warnings and debris advance here rather than in update. The intro's isFinished
		// checks therefore depend on draw being called.
		for (int i = 0; i < cannons.length; i++) {
			for (int j = 0; j < cannons[i].length; j++) {
				if (cannons[i][j] != null) {
					cannons[i][j].draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
					cannons[i][j].advance();
				}
			}
		}
		if (leftWarning != null) {
			leftWarning.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
			leftWarning.advance();
		}
		if (rightWarning != null) {
			rightWarning.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
			rightWarning.advance();
		}

		for (int i = 0; i < effects.size(); i++) {
			Animation debris = (Animation) effects.elementAt(i);
			debris.draw(g, MapScene.tileMap.viewX, MapScene.tileMap.viewY);
			debris.advance();
			if (debris.isFinished()) {
				effects.removeElement(debris);
				// Vector.removeElement shifts the later elements down, so stepping i back keeps
				// the next element from being skipped.
				i--;
			}
		}
	}
}
