package com.pritanex;

/**
 * Your class must implement this interface in order to recieve progress updates packets read from a
 * MRTD using the scanner reader.
 * 
 */
public interface PritanexMRTDProgressListener {

	/**
	 * Progress update packet received from a MRTD using the scanner unit.
	 */
	public void progressUpdate(int percentage);

}
