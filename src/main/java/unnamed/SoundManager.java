package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * players, playerGroups and soundIds stay parallel: entry n in each belongs to the same sound.
 */
public final class SoundManager {

	// Loaded sound players
	private Vector players = new Vector();

	// Loaded sound groups
	private Vector playerGroups = new Vector();

	// Sound IDs
	private Vector soundIds = new Vector();

	// Singleton instance
	private static SoundManager instance;

	private SoundManager() {
	}
	
	// This returns the lazily created SoundManager singleton.
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}
	
	// This loads a sound resource from the jar, creates and caches a player instance, and returns its assigned player slot ID.
	public final Integer loadSound(String resourcePath, int soundId)
			throws IOException, MediaException {
		InputStream soundData = getClass().getResourceAsStream(resourcePath);
		Player player = Manager.createPlayer(soundData, "audio/x-wav");
		// Realized and prefetched up front, so later playback starts without that setup.
		player.realize();
		player.prefetch();
		this.players.addElement(player);
		this.playerGroups.addElement(new Player[0]);
		this.soundIds.addElement(new Integer(soundId));
		// The returned id is the index in players, not the given soundId.
		return new Integer(this.players.size() - 1);
	}
}
