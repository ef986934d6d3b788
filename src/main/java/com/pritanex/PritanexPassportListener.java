package com.pritanex;

/**
 * Your class must implement this interface in order to recieve packets when a passport is read.
 * 
 */
public interface PritanexPassportListener {
	/**
	 * Passport read event, delivering the data read from the passport.
	 */
	public void passportReadEvent(String passportData);
}
