public final class ToggleTrap {

	public util.Animation anim;

	public int type;

	public String label;

	public int onDuration;

	public long offDuration;

	public int timer;

	private boolean idle = true;

	public final void update(Player2 player) {
		// After an "oning" or "offing" transition finishes, the resulting state is recorded so it
		// persists in progress.
		if ("oning".equals(anim.getSequenceName())) {
			if (anim.isFinished()) {
				anim.playByName("on", 0);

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

		// Only type 4 traps cycle on their own and deal damage.
		if (type == 4) {
			updateOn(player);
		}
	}

	private void updateOn(Player2 player) {
		if ("on".equals(anim.getSequenceName())) {
			if (anim.isFinished()) {
				anim.playByName("off", 0);
				timer = 0;
			}
			short[] b1 = anim.getClip();
			short[] b2 = player.anim.getClip();

			if ((b2 != null)
					&& (b1 != null)
					&& (util.GameUtil.rectsOverlap(b2[0] + player.anim.posX,
							b2[1] + player.anim.posY, b2[2], b2[3], b1[0]
									+ anim.posX, b1[1] + anim.posY, b1[2],
							b1[3]))) {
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

		// onDuration is used only for the first delay, and later cycles retrigger after
		// offDuration.
		if (idle) {
			++timer;
			if (timer > onDuration) {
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
