/*
 * Cycles a loaded animation through its off, oning, on and offing sequences, using phase both as
 * an arming flag and as a frame counter. A phase of -1 leaves it resting in off. activate arms it
 * to 0, after which update waits 14 calls before playing oning, then counts 40 calls of on before
 * playing offing and disarming.
 */
import util.Animation;

public final class AnbanAnimator
{
    public Animation anim;
    private int phase;
    
    public AnbanAnimator() {
        this.phase = -1;
        this.anim = Animation.load("anban.anim");
    }
    
    public final void activate() {
        // Only an idle animator is armed, so calling this during a cycle never restarts the count.
        if (this.phase == -1) {
            this.phase = 0;
        }
    }
    
    public final void update() {
        if ("off".equals(this.anim.getSequenceName())) {
            if (this.phase > -1) {
                ++this.phase;
                if (this.phase > 13) {
                    this.anim.playByName("oning", 1);
                    this.phase = 0;
                }
            }
        }
        else if ("on".equals(this.anim.getSequenceName())) {
            ++this.phase;
            if (this.phase > 39) {
                this.anim.playByName("offing", 1);
                this.phase = -1;
            }
        }
        else if ("oning".equals(this.anim.getSequenceName())) {
            if (this.anim.isFinished()) {
                this.anim.playByName("on", 0);
            }
        }
        else if ("offing".equals(this.anim.getSequenceName()) && this.anim.isFinished()) {
            this.anim.playByName("off", 0);
            this.phase = -1;
        }
    }
}
