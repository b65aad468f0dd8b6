package unnamed;

/**
 * Holds shared temporary vectors.
 */
public final class Vectors {

	/** Shared scratch vector. */
	public final static Vector2 firstVector = new Vector2();
	
	/** Second shared scratch vector. */
	public final static Vector2 secondVector = new Vector2();

	// Two further vectors are allocated but not kept.
	static {
		new Vector2();
		new Vector2();
	}
	
}
