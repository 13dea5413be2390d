/*
 * Keeps a ring sprite fixed near a center and a fire sprite circling that center at radius 58;
 * both go into MapScene.sprites on construction, with tags 8 and 9. Each advance call moves the
 * angle by 5 degrees, downward when clockwise and upward otherwise, keeps it within 0 to 359 and
 * recomputes the fire position.
 */
import util.Animation;

public final class FireCircle
{
    private Animation ringSprite;
    public Animation fireSprite;
    private int centerX;
    private int centerY;
    private int radius;
    private boolean clockwise;
    private int angle;
    private int angleStep = 5;
    
    // The radius argument is ignored; the orbit radius is always 58.
    public FireCircle(final int centerX, final int centerY, final int unusedRadius, final boolean clockwise, final int angle) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = 58;
        this.clockwise = clockwise;
        this.ringSprite = Animation.load("circlefire.anim");
        this.ringSprite.playByName("huan", 0);
        this.ringSprite.posX = this.centerX;
        // The ring is drawn 5 pixels above the center the fire circles.
        this.ringSprite.posY = this.centerY - 5;
        this.ringSprite.tag = 8;
        MapScene.sprites.addElement(this.ringSprite);
        (this.fireSprite = this.ringSprite.copy()).playByName("fire", 0);
        this.fireSprite.tag = 9;
        MapScene.sprites.addElement(this.fireSprite);
        this.angle = angle;
        // Places the fire at the starting angle before the first advance.
        this.updatePosition();
    }
    
    public final void advance() {
        if (this.clockwise) {
            this.angle -= this.angleStep;
            if (this.angle < 0) {
                // Wraps below zero, e.g. 3 minus 5 gives -2, stored as 358.
                this.angle = 360 + this.angle;
            }
        }
        else {
            this.angle += this.angleStep;
            if (this.angle >= 360) {
                this.angle -= 360;
            }
        }
        this.updatePosition();
    }
    
    private void updatePosition() {
        // Magnitudes come from sinScaled divided by 10000 with abs, and the branches add the signs
        // per quadrant; e.g. angle 90 reaches the second branch with x 0 and y 58, putting the
        // fire straight above the center since screen y grows downward.
        final int x = util.GameUtil.abs(util.GameUtil.sinScaled(90 - this.angle) * this.radius) / 10000;
        final int y = util.GameUtil.abs(util.GameUtil.sinScaled(this.angle) * this.radius) / 10000;
        if (this.angle < 90) {
            this.fireSprite.posX = this.centerX + x;
            this.fireSprite.posY = this.centerY - y;
        }
        else if (this.angle < 180) {
            this.fireSprite.posX = this.centerX - x;
            this.fireSprite.posY = this.centerY - y;
        }
        else if (this.angle < 270) {
            this.fireSprite.posX = this.centerX - x;
            this.fireSprite.posY = this.centerY + y;
        }
        else {
            this.fireSprite.posX = this.centerX + x;
            this.fireSprite.posY = this.centerY + y;
        }
    }
}
