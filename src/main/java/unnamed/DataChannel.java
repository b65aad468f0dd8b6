package unnamed;

public interface DataChannel {

	DataChannel append(byte[] data);

	byte[] toByteArray();

	void setLimit(int limit);

	int available();
}
