/**
 * Drives a trap animation through its on and off states. update turns the one-shot "oning" and
 * "offing" sequences into the looping "on" and "off" ones and records each switch through
 * Progress.record. Only type 4 runs updateCycle, which plays "on" once on a timer, falls back to
 * "off" when it ends, and hurts a player touching it while "on".
 */
public final class ToggleTrap {

	public util.Animation anim;

	public int type;

	public String label;

	public int firstDelay;

	/**
	 * Compared against the int timer after it was reset when "on" ended, so it counts the off
	 * frames.
	 */
	public long offDuration;

	public int timer;

	/**
	 * True only until the first cycle, so firstDelay is used once.
	 */
	private boolean idle = true;

	public final void update(Player2 player) {
		if ("oning".equals(anim.getSequenceName())) {
			if (anim.isFinished()) {
				anim.playByName("on", 0);

				// Records "1", the map id, the animation name and the steady sequence that just
				// started.
				Progress.record(new String[] { "1",
						String.valueOf(MapScene.mapId), anim.name,
						anim.getSequenceName() });
			}
		} else if ("offing".equals(anim.getSequenceName())) {
			if (anim.isFinished()) {
				anim.playByName("off", 0);

				Progress.record(new String[] { "1",
						String.valueOf(MapScene.mapId), anim.name,
						anim.getSequenceName() });
			}
		}

		if (type == 4) {
			updateCycle(player);
		}
	}

	private void updateCycle(Player2 player) {
		if ("on".equals(anim.getSequenceName())) {
			// "on" plays once; when it ends, "off" loops and timer starts counting the off time.
			if (anim.isFinished()) {
				anim.playByName("off", 0);
				timer = 0;
			}
			short[] trapClip = anim.getClip();
			short[] playerClip = player.anim.getClip();

			if ((playerClip != null)
					&& (trapClip != null)
					&& (util.GameUtil.rectsOverlap(playerClip[0] + player.anim.posX,
							playerClip[1] + player.anim.posY, playerClip[2], playerClip[3], trapClip[0]
									+ anim.posX, trapClip[1] + anim.posY, trapClip[2],
							trapClip[3]))) {
				// While "on", touching the trap deals 20 damage and pushes the player 4 px back,
				// against the direction they are facing.
				player.hurt(20, anim.posX);
				if (player.facingLeft) {
					player.anim.posX += 4;
				} else {
					player.anim.posX -= 4;
				}
			}
		}

		// firstDelay is waited out only before the first cycle, and later cycles retrigger after
		// offDuration.
		if (idle) {
			++timer;
			if (timer > firstDelay) {
				anim.playByName("on", 1);
				timer = 0;
				idle = false;
			}
		} else {
			++timer;
			if (timer > offDuration) {
				anim.playByName("on", 1);
				timer = 0;
			}
		}
	}
}
