package com.pritanex;

/**
 * Your class must implement this interface in order to recieve packets when a magstripe is read
 * using the magstripe reader.
 * 
 */
public interface PritanexMagstripeListener {

	/**
	 * Magstripe read event, delivering the three tracks read from the magstripe.
	 */
	public void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3);

	/**
	 * Raw magstripe read event, delivering the three raw tracks read from the magstripe.
	 */
	public void magstripeRawReadEvent(byte[] track1, byte[] track2, byte[] track3);

}
