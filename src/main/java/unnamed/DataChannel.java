/*
 * Converts objects to and from byte arrays, each with a record id.
 */
package unnamed;

public interface DataChannel {

	DataChannel fromBytes(byte[] data);

	byte[] toBytes();

	void setRecordId(int recordId);

	int getRecordId();
}
