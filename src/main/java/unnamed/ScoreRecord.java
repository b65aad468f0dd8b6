/*
 * ScoreRecord holds one high-score entry (rank, player name, score) plus a storage slot id, and
 * turns it to and from a byte array for a DataChannel store. fromBytes and toBytes share one fixed
 * field order, and the slot id is kept outside the bytes through getRecordId and setRecordId.
 * formatTable renders a Vector of ScoreRecords as newline-separated text rows, each padded to
 * tableWidth characters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ScoreRecord implements DataChannel {

    public int slot;
    public int rank;
    public String playerName;
    public int score;

    /**
     * Empty constructor used for deserialization.
     */
    public ScoreRecord() {
    }

    /**
     * Creates new ScoreRecord.
     */
    public ScoreRecord(int rankNumber, String name, int score) {
        playerName = name;
        this.score = score;
        rank = rankNumber;
    }

    /**
     * Constructs score data from given byte array.
     */
    public final DataChannel fromBytes(byte[] data) {
        ByteArrayInputStream inputStream;
        DataInputStream inputData;
        try {
            inputStream = new ByteArrayInputStream(data);
            inputData = new DataInputStream(inputStream);
            // Fields are read as int, UTF string, int, the same order toBytes writes them; a short
            // or malformed array throws, which is rethrown as a RuntimeException.
            rank = inputData.readInt();
            playerName = inputData.readUTF();
            score = inputData.readInt();
            inputStream.close();
            inputData.close();
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Record initialising failed");
        }
    }

    /**
     * Creates byte array representing score data
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream outputStream;
        DataOutputStream outputData;
        try {
            outputStream = new ByteArrayOutputStream();
            outputData = new DataOutputStream(outputStream);
            outputData.writeInt(rank);
            outputData.writeUTF(playerName);
            outputData.writeInt(score);
            // DataOutputStream writes straight through to the byte stream, so the array already
            // holds all three fields before either stream is closed.
            byte data[] = outputStream.toByteArray();
            outputStream.close();
            outputData.close();
            return data;
        } catch (Exception e) {
            throw new RuntimeException("Creating byte array from record failed");
        }
    }

    /**
     * The slot is not part of the serialized bytes, so a record built by fromBytes keeps the slot
     * set earlier or 0 until setRecordId is called.
     */
    public final int getRecordId() {
        return slot;
    }

    public final void setRecordId(int slotValue) {
        slot = slotValue;
    }

    public static StringBuffer formatTable(Vector scoreList, int tableWidth, boolean playtimeFormatting) {
        StringBuffer formattedScore = new StringBuffer();
        StringBuffer spaceBuffer = new StringBuffer();
        String rankString;
        int index;
        int shift;
        int score;
        int spaceCount;
        String timeString;
        String scoreString = null;
        for (index = 0; index < scoreList.size(); index++) {
            // Add rank
            if (((ScoreRecord) scoreList.elementAt(index)).rank != -1) {
                rankString = Integer.toString(((ScoreRecord) scoreList.elementAt(index)).rank);
                spaceCount = rankString.length();
                if (spaceCount == 2) {
                    formattedScore.append(rankString);
                } else if (spaceCount == 1) {
                    formattedScore.append("0");
                    formattedScore.append(rankString);
                    spaceCount++;
                }
            } else {
                if (index < 9) {
                    formattedScore.append("0");
                }
                formattedScore.append(index + 1);
                spaceCount = 2;
            }
            // Add two spaces after rank
            formattedScore.append("  ");
            spaceCount += 2;
            // Format score time
            if (playtimeFormatting) {
                // With playtime formatting the score is split by 60 into a whole part and a
                // two-digit remainder; for example 125 gives 2 and 5, shown as 2.05.
                score = ((ScoreRecord) scoreList.elementAt(index)).score / 60;
                shift = ((ScoreRecord) scoreList.elementAt(index)).score - score * 60;
                timeString = new StringBuffer().append(Integer.toString(score)).append(".").append(shift < 10 ? "0" : "").append(Integer.toString(shift)).toString();
            } else {
                timeString = Integer.toString(((ScoreRecord) scoreList.elementAt(index)).score);
            }
            // Calculate available space
            score = tableWidth - ((ScoreRecord) scoreList.elementAt(index)).playerName.length() - timeString.length() - spaceCount;
            spaceBuffer = new StringBuffer();
            for (shift = 0; shift < score; shift++) {
                spaceBuffer.append(" ");
            }
            // Move the name's leading spaces into the padding
            for (shift = 0; shift < ((ScoreRecord) scoreList.elementAt(index)).playerName.length() - 1 && ((ScoreRecord) scoreList.elementAt(index)).playerName.charAt(shift) == 32; shift++) {
                spaceBuffer.append(" ");
            }
            scoreString = timeString;
            formattedScore.append(((ScoreRecord) scoreList.elementAt(index)).playerName.substring(shift));
            formattedScore.append(spaceBuffer);
            formattedScore.append(scoreString);
            formattedScore.append("\n");
        }
        return formattedScore;
    }
}
