/*
 * Plays one looping MIDI resource at a time through a shared static player. play ignores a request
 * for the sound already loaded and records the name even while sound is disabled. stop releases
 * the current player.
 */
package util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	public static Player player;
	private static VolumeControl volumeControl;
	public static boolean enabled = false;
	private static int volume = 40;
	public static String currentSound;

	public static final void play(String sound) {

		if (sound == null) {
			return;
		}
		if (player != null && sound.equals(currentSound)) {
			return;
		}
		try {
			// The name is recorded before the enabled check, so replay after enabling starts it.
			currentSound = sound; 
			SoundPlayer.stop();

			if (!enabled)
				return;
			System.gc();
			Thread.sleep(100);
			player = loadPlayer(currentSound);

			// loading player
			player.prefetch();

			// preparing player
			player.setLoopCount(-1);
			player.realize();

			// adjusting volume
			volumeControl =
				(VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);

			// playing player
			player.start();

		} catch (Exception ex) {
			ex.printStackTrace();
			// A player left half built is dropped, so the next request for the sound tries again.
			SoundPlayer.stop();
		}
	}
	public static final void replay() {
		play(currentSound);
	}

	public static final void stop() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static Player loadPlayer(String filename) {
		try {
			System.out.println("loadSound:/" + filename + "e");
			// Looks up "/" + name + "e" as a resource; a null result makes play's prefetch throw,
			// which its catch handles.
			return Manager.createPlayer(filename.getClass().getResourceAsStream("/" + filename + "e"), "audio/midi");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
