package unnamed;

public final class GameSettings implements DataChannel {

	// Packed flag bits
	private byte flags = 0;

	// Difficulty setting
	public byte difficulty = 0;

	// Volume setting
	public byte volume = 0;

	// Reserved flag storage
	private byte reserved = 0;

	// Current lives count
	public byte lives = 0;

	// Per-level stats
	private byte[] levelStats = new byte[7];

	// Number of levels unlocked
	public byte unlocked;

	// Index into the localized string tables
	public static byte version;
	
	public int score;

	private int recordId;
	
	// This creates settings with default values.
	public GameSettings() {
	}

	// This creates a populated settings block with explicit values.
	public GameSettings(byte flags, byte difficulty, byte volume,
			byte reserved) {
		this.flags = flags;
		this.difficulty = difficulty;
		this.volume = volume;
		for (int i = 0; i < this.levelStats.length; i++) {
			this.levelStats[i] = (byte) 0;
		}
		this.reserved = reserved;
		this.lives = 1;
		this.unlocked = 1;
		version = 0;
	}

	// This stores the current lives count and persists updated game settings.
	public final void setLives(byte lifes) {
		this.lives = lifes;
		RecordStores.saveRecord("settings", this);
	}
	
	public final void setLevelStats(byte[] values) {
		for (int i = 0; i < values.length; i++) {
			levelStats[i] = values[i];
		}
	}
	
	public final void getLevelStats(byte[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = levelStats[i];
		}
	}

	// This sets the reserved byte flag.
	public final void setReserved(boolean value) {
		this.reserved = (byte) (value ? 1 : 0);
	}

	// This returns whether the reserved byte is non-zero.
	public final boolean isReserved() {
		return this.reserved != 0 ? true : false;
	}

	// This sets the 1-bit high field in the packed flags.
	public final void setFlagsHigh(byte value) {
		this.flags = (byte) (this.flags & 0xFFFFFF7F);
		this.flags = (byte) (this.flags | value << 7);
	}

	// This returns the 1-bit high field of the packed flags.
	public final byte getFlagsHigh() {
		return (byte) ((this.flags & 0x80) >> 7);
	}

	// This returns the volume value multiplied by ten.
	public final byte getVolumeLevel() {
		return (byte) (this.volume * 10);
	}

	// This sets the 1-bit mid field in the packed flags.
	public final void setFlagsMid(byte value) {
		this.flags = (byte) (this.flags & 0xFFFFFFEF);
		this.flags = (byte) (this.flags | value << 4);
	}

	// This returns the 1-bit mid field of the packed flags.
	public final byte getFlagsMid() {
		return (byte) ((this.flags & 0x10) >> 4);
	}

	// This sets the 2-bit low field in the packed flags.
	public final void setFlagsLow(byte value) {
		this.flags = (byte) (this.flags & 0xFFFFFFF3);
		this.flags = (byte) (this.flags | value << 2);
	}

	// This returns the 2-bit low field of the packed flags.
	public final byte getFlagsLow() {
		return (byte) ((this.flags & 0xC) >> 2);
	}

	// This sets the lowest 2 bits of the packed flags.
	public final void setFlagsBits(int value) {
		this.flags = (byte) (this.flags & 0xFFFFFFFC);
		this.flags = (byte) (this.flags | value);
	}

	// This returns the lowest 2 bits of the packed flags.
	public final byte getFlagsBits() {
		return (byte) (this.flags & 0x3);
	}

	// This stores the difficulty value and persists updated game settings.
	public final void setDifficulty(byte difficulty) {
		this.difficulty = difficulty;
		RecordStores.saveRecord("settings", this);
	}

	// This clears the unlocked counter.
	public final void resetUnlocked() {
		this.unlocked = 0;
	}

	// This restores settings fields from a byte buffer.
	public final DataChannel fromBytes(byte[] buffer) {
		this.flags = buffer[0];
		this.difficulty = buffer[1];
		this.volume = buffer[2];
		this.reserved = buffer[3];
		this.lives = buffer[4];
		this.unlocked = buffer[5];
		this.version = buffer[6];
		for (int i = 0; i < this.levelStats.length; i++) {
			this.levelStats[i] = buffer[i + 7];
		}
		this.version = 0;
		return null;
	}

	// This serializes settings fields into a byte array for persistence.
	public final byte[] toBytes() {
		byte[] vars = new byte[] { this.flags, this.difficulty, this.volume,
				this.reserved, this.lives, this.unlocked, this.version,
				this.levelStats[0], this.levelStats[1], this.levelStats[2], this.levelStats[3], this.levelStats[4], this.levelStats[5], this.levelStats[6] };
		return vars;
	}

	public final void setRecordId(int id) {
		this.recordId = id;
	}

	public final int getRecordId() {
		return this.recordId;
	}

	// Names the game reads the settings under.
	public final byte getDifficulty() { return getFlagsLow(); }

	public final byte onEnter() { return getFlagsMid(); }

	public final byte getShipSkin() { return getFlagsBits(); }

	public final void setMusicVolume(byte level) { setLives(level); }

	public final void refreshRow(byte level) { setDifficulty(level); }

	public final boolean isFinished() { return isReserved(); }

	public final void setVisible(boolean value) { setReserved(value); }

	public final void resetMenu() { resetUnlocked(); }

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
