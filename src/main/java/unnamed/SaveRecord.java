package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

//Record used to hold the game state for a saved game - contains a
// reference to both the current GameplayScreen object and the current Board object;
// when saving the game, these two states are serialized into an array of bytes, and
// when loading the game these bytes are streamed back into a GameplayScreen and a Board.
public final class SaveRecord implements DataChannel {
	public byte version;
	public short difficulty;
	/**
	 * score and recordId are not part of the byte layout.
	 */
	private int score;
	private byte[] data;
	//Reference to both world and board objects.
	private GameplayScreen2 gameState;
	private Board board;
	private int recordId;

	//Constructors.
	public SaveRecord() {
	}
	/**
	 * version takes gameMode and difficulty takes level.
	 */
	public SaveRecord(GameplayScreen2 gState, Board aBoard) {
		this.version = GameplayScreen2.gameMode;
		this.difficulty = GameplayScreen2.level;
		this.gameState = gState;
		this.board = aBoard;
	}
	
	//Loads gameState and board, from a previously saved game.
	public final void restore(GameplayScreen2 aWorld, Board aBoard) {
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(this.data);
			DataInputStream din = new DataInputStream(bin);
			// The header was already parsed by fromBytes. The reads here must keep toBytes' order.
			din.readByte();
			din.readShort();
			din.readByte(); //gameFlags.
			aWorld.readState(din);
			aBoard.deserialize(din);
			bin.close();
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Couldn't restore game.");
		}
		// The bytes are dropped, so a second restore without a new fromBytes fails with "Couldn't
		// restore game."
		data = null;
		System.gc();
	}
	
	//DataChannel interface implementation.
	//Data is stored in following manner -
	//[byte] game mode.
	//[short] level.
	//[byte] settings flags.
	//[world] state of the GameplayScreen.
	//[board] state of the Board.
	public final DataChannel fromBytes(byte[] bytes) {
		this.data = bytes;
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			DataInputStream din = new DataInputStream(bin);
			version = din.readByte();
			difficulty = din.readShort();
			// Parsing a record changes the global difficulty setting, before any restore happens.
			SettingsMenu.settings.setDifficulty(din.readByte());
			bin.close();
			din.close();
		} catch (Exception e) {
			throw new RuntimeException("Record initialization failed.");
		}
		return this;
	}
	
	public final byte[] toBytes() {
		// Only records built with the two-argument constructor can be written.
		if (gameState == null || board == null)
			throw new RuntimeException("Can't save game because either GameAppState.self " +
				"or GameAppState.board is null.");
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte(version);
			dout.writeShort(difficulty);
			dout.writeByte(SettingsMenu.settings.getDifficulty());
			gameState.writeState(dout);
			board.serialize(dout);
			byte[] data = bout.toByteArray();
			bout.close();
			dout.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Creating byte array from record failed.");
		}
	}
	
	public final void setRecordId(int id) {
		recordId = id;
	}

	public final int getRecordId() {
		return recordId;
	}

	public final void setScore(int aScore) {
		score = aScore;
	}
	
	public final int getScoreValue() {
		return score;
	}
}
