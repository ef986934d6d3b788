/*
 * Callbacks AudioJack invokes for reader connection and card insertion, removal and power-on.
 */
package com.pritanex.audiojack;

public interface AudioJackListener {
	public void connected() ;
	public void disconnected();
	public void connectionFailed();
	public void cardInserted();
	public void cardRemoved();
	public void powerCardSuccess (byte[] atr);
	public void powerCardFailed();

}
