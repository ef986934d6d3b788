/*
 * Mutable holder that collects the values parsed from one swiped card; it has only setters, each
 * storing its argument as given.
 */
package com.melritra.audioic;

/**
 * A swiped card, as parsed by CardReaderHandler.
 */
public class CardData {
	private byte[] encryptData;
	private String fCardnumber;
	private String l4pan;
	private String name;
	private String expiryDate;
	private String serviceCcode;
	private byte[] ksn;
	private byte[] checkSum;

	/**
	 * The byte-array setters here keep the caller's array itself, not a copy, so later changes to
	 * that array show through.
	 */
	public void setEncryptData(byte[] encryptData) {
		this.encryptData = encryptData;
	}

	public void setfCardnumber(String fCardnumber) {
		this.fCardnumber = fCardnumber;
	}

	public void setL4pan(String l4pan) {
		this.l4pan = l4pan;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setServiceCcode(String serviceCcode) {
		this.serviceCcode = serviceCcode;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}
}
