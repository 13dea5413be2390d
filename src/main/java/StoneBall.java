/*
 * Models a ball swinging on a chain from a pivot at (centerX, baseY). paint both moves and draws
 * it. x moves between leftX and rightX, speeding up toward the centre and slowing past it. y is
 * kept on a circle of radius length, and chain links are drawn along the radius. grab makes a
 * player ride the ball until running carries them off its edge.
 */
import javax.microedition.lcdui.Graphics;

public final class StoneBall {

	public int type;

	public util.Animation anim;

	private util.Animation chain;

	public int centerX;

	public int baseY;

	public int offsetX;

	public int length;

	public int speed;

	private Player2 holder;

	private int leftX;

	private int rightX;

	private boolean movingLeft;

	public static int[][] chainOffsets = {
			  {-28, 10, -7, 27}, {7, 27, 28, 11}, {-7, 27, 7, 27}, {-33, -3, 33, -3}, {-33, -3, 0, -24}, {0, -24, 33, -3}};

	public StoneBall(int type, int centerX, int baseY, int length, boolean isLeft) {
		this.type = type;
		this.centerX = centerX;
		this.baseY = baseY;
		this.length = length;
		if (this.type == 0) {
			anim = util.Animation.load("stoneBall0.anim");
		} else {
			anim = util.Animation.load("stoneBall1.anim");
		}
		anim.setFrame(0);

		chain = anim.copy();
		chain.setFrame(1);

		reset(isLeft);
	}

	public final void reset(boolean isLeft) {
		// The ends lie at 45°: length 100 gives isqrt(5000) = 70, so the swing runs from
		// centerX-70 to centerX+70 and starts at baseY+70.
		int x = util.GameUtil.isqrt(length * length / 2);
		anim.posY = (baseY + x);
		leftX = (centerX - x);
		rightX = (centerX + x);

		if (isLeft) {
			anim.posX = leftX;
			movingLeft = false;
		} else {
			anim.posX = rightX;
			movingLeft = true;
		}
		speed = 1;
	}

	public final void grab(Player2 player) {
		// Clears the holder on every ball in MapScene.stoneBalls first, so one player rides at
		// most one listed ball.
		for (int i = 0; i < MapScene.stoneBalls.size(); i++) {
			StoneBall ball = (StoneBall) MapScene.stoneBalls.elementAt(i);
			ball.holder = null;
		}
		holder = player;
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		if (movingLeft) {
			anim.posX -= speed;
			// The speed grows by 1 per frame up to 12 on the way to centre, then drops by 1 down
			// to 4, and goes back to 1 at each end.
			if (anim.posX > centerX) {
				++speed;
				if (speed > 12) {
					speed = 12;
				}
			} else {
				--speed;
				if (speed < 4) {
					speed = 4;
				}
			}
			if (anim.posX <= leftX) {
				anim.posX = leftX;
				movingLeft = false;
				speed = 1;
			}
		} else {
			anim.posX += speed;
			if (anim.posX < centerX) {
				++speed;
				if (speed > 12) {
					speed = 12;
				}
			} else {
				--speed;
				if (speed < 4) {
					speed = 4;
				}
			}
			if (anim.posX >= rightX) {
				anim.posX = rightX;
				movingLeft = true;
				speed = 1;
			}
		}
		int x = centerX - anim.posX;
		// Keeps the ball on the circle: with length 100 and x 60, y = isqrt(10000-3600) = 80.
		int y = util.GameUtil.isqrt(length * length - x * x);
		anim.posY = (baseY + y);

    int tx = centerX;
		int ty = baseY;
		int px = 0;

		// Draws one link for every 7 units along the radius, from the pivot until a link would
		// reach the ball's height.
		for (; ty < anim.posY; ty = baseY + y * px / length) {
			chain.drawAt(g, viewX, viewY, tx, ty);
			px += 7;
      tx = centerX - x * px / length;
		}
		anim.draw(g, viewX, viewY);

		if (holder != null) {
			short[] box = anim.getClip();
			holder.anim.posX = (anim.posX + offsetX);
			// The rider is held at the vertical middle of the ball's clip. Running slides them 6
			// px per frame, and past half the clip width they are let go.
			holder.anim.posY = (anim.posY + box[1] + box[3] / 2);
			if ("runLeft".equals(holder.anim.getSequenceName())) {
				offsetX -= 6;
				if (offsetX < -box[2] / 2) {
					holder.ridingObject = null;
					holder = null;
				}
			} else if ("runRight".equals(holder.anim.getSequenceName())) {
				offsetX += 6;
				if (offsetX > box[2] / 2) {
					holder.ridingObject = null;
					holder = null;
				}
			}
		}
	}
}
