package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time; starting a different sound closes the current player.
 */
public final class MusicPlayer {

	private static final Hashtable sounds = new Hashtable();
	private static final Object lock = new Object();

	private static Integer currentId = null;
	private static Player currentPlayer = null;
	private static int volume = -1;
	private static int nextId = 0;

	public static Integer register(String fileName) throws IOException, MediaException {

		// Each call yields a new Integer, even for a repeated file name. Only the name is stored,
		// and the player is created on play.
		Integer id = new Integer(nextId++);
		sounds.put(id, fileName);
		return id;
	}

	public static void play(Integer id) {

		// A loop count of -1 repeats until stopped.
		startPlayback(id, -1);
	}

	private static void startPlayback(Integer id, int loopCount) {

		if (id == null) {
			return;
		}

		// The same-sound check compares references, so callers must pass the Integer returned by
		// register. An equal value from elsewhere closes and recreates the player.
		try {

			// check if current sound is same as desired one
			if (currentId == id) {

				// ensure player is properly initialized
				currentPlayer = ensurePlayer(currentPlayer, id);

				// Replays from the start without reapplying the loop count.
				currentPlayer.setMediaTime(0);

				// if player state different than STARTED then start playing sound
				if (currentPlayer.getState() != Player.STARTED) {

					currentPlayer.start();
				}
				return;
			}

			// if desired sound is different than players active sound ->
			// 1. close player sound
			if (currentPlayer != null) {

				currentPlayer.close();
				currentPlayer = null;
				currentId = null;
			}

			// ensure player is properly initialized
			currentPlayer = ensurePlayer(currentPlayer, id);

			// prefetch sound then set loopings then set sound time then activate sound
			currentPlayer.prefetch();

			// Set before start, because a started player rejects a loop count change.
			currentPlayer.setLoopCount(loopCount);

			currentPlayer.setMediaTime(0);
			currentPlayer.start();

			currentId = id;

			// if volume was set before then apply it
			if (volume != -1) {
				// A new player starts at its own default level, so the saved volume is reapplied.
				setVolume(volume);
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public static void stop() {

		if (currentId == null) {
			return;
		}

		try {

			// The player stays open. With currentId cleared, the next play closes and recreates
			// it.
			currentPlayer.stop();
			currentId = null;

		} catch (Exception ex) {

		}
	}

	private static VolumeControl getVolumeControl() {

		if (currentPlayer == null) {
			return null;
		}

		return (VolumeControl) currentPlayer.getControl("VolumeControl");
	}

	public static void setVolume(int volume) {

		if (currentPlayer == null) {
			return;
		}

		VolumeControl vc;
		if ((vc = getVolumeControl()) != null) {

			vc.setLevel(volume);
			MusicPlayer.volume = volume;
		}
	}

	public static Integer getPlayingId() {

		if (currentPlayer != null) {

			return (currentPlayer.getState() == Player.STARTED) ? currentId : null;
		} else {
			return null;
		}
	}

	public static Integer getCurrentId() {

		return (currentPlayer != null) ? currentId : null;
	}

	public static void unregister(Integer id) {

		if (id == null) {
			return;
		}

		// A sound that is playing keeps playing.
		sounds.remove(id);
	}

	private static Player createPlayer(final String resource) throws IOException, MediaException {

		// Names resolve against Object.class, so paths need a leading '/'.
		Player player = Manager.createPlayer(lock.getClass().getResourceAsStream(resource), "audio/midi");

		// realize sound player
		player.realize();

		return player;
	}

	private static Player ensurePlayer(Player player, Integer id) throws IOException, MediaException {

		if (player == null || player.getState() == Player.CLOSED) {

			player = createPlayer((String) sounds.get(id));
		}
		return player;
	}
}
