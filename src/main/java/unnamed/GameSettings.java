package unnamed;

/**
 * Persisted as a fixed 14-byte record. toBytes and fromBytes share this layout and must change
 * together.
 */
public final class GameSettings implements DataChannel {

	// Packed flag bits
	private byte flags = 0;

	// Number of levels completed
	public byte completedLevels = 0;

	// Volume setting
	public byte volume = 0;

	// Whether the last level has been finished
	private byte finished = 0;

	// Last level started
	public byte lastLevel = 0;

	// Letters of the last name entered in the high scores
	private byte[] lastName = new byte[7];

	// Whether the controls hint is still to be shown
	public byte showHint;

	// Index into the localized string tables
	public static byte version;
	
	public int score;

	private int recordId;
	
	// This creates settings with default values.
	public GameSettings() {
	}

	// This creates a populated settings block with explicit values.
	public GameSettings(byte flags, byte completedLevels, byte volume,
			byte finished) {
		this.flags = flags;
		this.completedLevels = completedLevels;
		this.volume = volume;
		for (int i = 0; i < this.lastName.length; i++) {
			this.lastName[i] = (byte) 0;
		}
		this.finished = finished;
		this.lastLevel = 1;
		this.showHint = 1;
		// This resets the shared static version for every instance.
		version = 0;
	}

	// This stores the last level started and persists updated game settings.
	public final void setLastLevel(byte level) {
		this.lastLevel = level;
		// Each change writes the whole settings record at once.
		RecordStores.saveRecord("settings", this);
	}
	
	/**
	 * values may hold at most 7 bytes; a shorter array leaves the remaining letters unchanged.
	 */
	public final void setLastName(byte[] values) {
		for (int i = 0; i < values.length; i++) {
			lastName[i] = values[i];
		}
	}
	
	/**
	 * Copies values.length letters, so values must be no longer than 7.
	 */
	public final void getLastName(byte[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = lastName[i];
		}
	}

	// This sets the finished flag.
	public final void setFinished(boolean value) {
		this.finished = (byte) (value ? 1 : 0);
	}

	// This returns whether the finished flag is set.
	public final boolean isFinished() {
		return this.finished != 0 ? true : false;
	}

	// This sets the 1-bit high field in the packed flags.
	public final void setPowerupMessages(byte value) {
		// Bit 7. value must be 0 or 1: it is shifted but not masked, so larger values overwrite
		// other bits.
		this.flags = (byte) (this.flags & 0xFFFFFF7F);
		this.flags = (byte) (this.flags | value << 7);
	}

	// This returns the 1-bit high field of the packed flags.
	public final byte getPowerupMessages() {
		// Masking before the shift avoids sign extension of the byte, so a set bit 7 reads back as
		// 1, not -1.
		return (byte) ((this.flags & 0x80) >> 7);
	}

	// This returns the volume value multiplied by ten.
	public final byte getVolumeLevel() {
		// The result is a byte: volume 5 gives 50, and volumes above 12 overflow.
		return (byte) (this.volume * 10);
	}

	// This sets the 1-bit mid field in the packed flags.
	public final void setOrientation(byte value) {
		// Bit 4. value must be 0 or 1.
		this.flags = (byte) (this.flags & 0xFFFFFFEF);
		this.flags = (byte) (this.flags | value << 4);
	}

	// This returns the 1-bit mid field of the packed flags.
	public final byte getOrientation() {
		return (byte) ((this.flags & 0x10) >> 4);
	}

	// This sets the 2-bit low field in the packed flags.
	public final void setDifficulty(byte value) {
		// Bits 2 to 3. value must be 0 to 3.
		this.flags = (byte) (this.flags & 0xFFFFFFF3);
		this.flags = (byte) (this.flags | value << 2);
	}

	// This returns the 2-bit low field of the packed flags.
	public final byte getDifficulty() {
		return (byte) ((this.flags & 0xC) >> 2);
	}

	// This sets the lowest 2 bits of the packed flags.
	public final void setShipSkin(int value) {
		// Bits 0 to 1. value must be 0 to 3, since it is ORed in unmasked.
		this.flags = (byte) (this.flags & 0xFFFFFFFC);
		this.flags = (byte) (this.flags | value);
	}

	// This returns the lowest 2 bits of the packed flags.
	public final byte getShipSkin() {
		return (byte) (this.flags & 0x3);
	}

	// This stores the completed level count and persists updated game settings.
	public final void setCompletedLevels(byte completedLevels) {
		this.completedLevels = completedLevels;
		RecordStores.saveRecord("settings", this);
	}

	// This clears the controls hint flag.
	public final void clearHint() {
		this.showHint = 0;
	}

	// This restores settings fields from a byte buffer.
	public final DataChannel fromBytes(byte[] buffer) {
		// buffer must hold at least 14 bytes. The stored version byte is read and then discarded,
		// so version is always 0 after loading. Returns null, not this.
		this.flags = buffer[0];
		this.completedLevels = buffer[1];
		this.volume = buffer[2];
		this.finished = buffer[3];
		this.lastLevel = buffer[4];
		this.showHint = buffer[5];
		this.version = buffer[6];
		for (int i = 0; i < this.lastName.length; i++) {
			this.lastName[i] = buffer[i + 7];
		}
		this.version = 0;
		return null;
	}

	// This serializes settings fields into a byte array for persistence.
	public final byte[] toBytes() {
		// Layout: flags, completedLevels, volume, finished, lastLevel, showHint, version, then the
		// 7 name letters.
		byte[] vars = new byte[] { this.flags, this.completedLevels, this.volume,
				this.finished, this.lastLevel, this.showHint, this.version,
				this.lastName[0], this.lastName[1], this.lastName[2], this.lastName[3], this.lastName[4], this.lastName[5], this.lastName[6] };
		return vars;
	}

	public final void setRecordId(int id) {
		this.recordId = id;
	}

	public final int getRecordId() {
		return this.recordId;
	}

	// No sound or vibration setting of its own: both follow the volume (0 = off).
	public final byte getSoundMode() { return this.volume; }

	public final byte getVibrationLevel() { return this.volume; }

	public final void setScore(int score) {
		this.score = score;
	}
	
	public final int getScore() {
		return this.score;
	}
	
}
