package framework.utils.cheatmode;

/**
 * A fixed-length list of key codes; equals and hashCode compare by the keys.
 */
public class CheatSequence
{
	/**
	 * Cheat sequence keys
	 */
	public int[] keys;

	/**
	 * Key sequence buffer, used for describing sequences.
	 */
	private StringBuffer keyBuffer = new StringBuffer();


	/**
	 * Empty constructor. Creates sequence of length 0.
	 */
	public CheatSequence()
	{
        keys = new int[0];
    }


	/**
	 * Duplicates key buffer.
	 * @param _keys Keys to duplicate.
	 */
	public CheatSequence(int[] _keys)
	{
        keys = new int[_keys.length];
        // The keys are copied, so later changes to the caller's array do not affect this sequence.
        System.arraycopy(_keys, 0, keys, 0, _keys.length);
    }


	/**
	 * Typically used.
	 * @param _key1 First key code.
	 * @param _key2 Second key code.
	 * @param _key3 Third key code.
	 */
	public CheatSequence(int _key1, int _key2, int _key3)
	{
        keys = new int[3];
        keys[0] = _key1;
        keys[1] = _key2;
        keys[2] = _key3;
    }


	/**
	 * Fill cheat sequence with specified value (given argument).
	 * @param t Value given as a integer type.
	 */
	public final void fillKeys(int t)
	{
        for(int i=0; i<keys.length; i++)
            keys[i] = t;
    }


	/**
	 * Shift all key sequence values. First one is deleted, last one is kept.
	 */
	public final void shiftKeys()
	{
        // For example {1,2,3} becomes {2,3,3}; the last slot keeps its old value until the caller
        // sets it.
        for(int i=0; i<keys.length-1; i++)
            keys[i] = keys[i + 1];
    }


	/**
	 * Sets new key instead of the key with specified index.
	 * @param index Index of key. 0, 1, 2 for [3] keys, etc.
	 * @param c New value to input.
	 */
	public final void setKey(int index, int c)
	{
        if (index >= 0 && index < keys.length) keys[index] = c;
        else throw new RuntimeException("Invalid key sequence index.");
    }


	/**
	 * Changes key sequence object into human understandable form.
	 */
	public final StringBuffer describeKeys()
	{
        // The same buffer is cleared and returned on every call, so an earlier result changes on
        // the next call.
        keyBuffer.setLength(0);
        for(int i=0; i<keys.length; i++)
        {
            keyBuffer.append(keys[i]);
            keyBuffer.append(' ');
        }
        return keyBuffer;
    }

    public final int getKeyCount() { return keys.length; }

    public boolean equals(Object o)
    {
        CheatSequence cheat2 = null;

        // A non-CheatSequence argument fails the cast and yields false.
        try { cheat2 = (CheatSequence)o; }
        catch(Exception e) { e.printStackTrace(); return false; }
        if(getKeyCount() != cheat2.getKeyCount())
            return false;
        int sameKeysCount = 0;

        // Stops at the first mismatch; the sequences are equal only if all keys match in order.
        for(int i=0; sameKeysCount < getKeyCount() && keys[i] == cheat2.keys[i]; i++)
            sameKeysCount++;

        if(sameKeysCount == getKeyCount())
            return true;
        else return false;
    }

    public int hashCode()
    {
        // The sum ignores order, so {1,1,2} and {1,2,1} share a hash. Equal sequences always have
        // equal sums.
        int sum = 0;
        for(int i=0; i<keys.length; i++)
            sum += keys[i];
        return sum;
    }
}
