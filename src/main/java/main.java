/*
 * Runs as the MIDlet entry point: startApp creates the GameCanvas once and shows it, pauseApp
 * enters map 6 if state is 0 and no map transition is running, and stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {

	private Display display;

	private GameCanvas canvas;

	public main() {
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		display.setCurrent(canvas);
	}

	public final void pauseApp() {
		if ((canvas.state == 0) && (!MapScene.transitioning)) {
			canvas.scene.enterMap(6);
		}
		util.SoundPlayer.stop();
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
	}
}
