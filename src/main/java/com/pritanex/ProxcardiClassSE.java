package com.pritanex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Contains all the methods used for iClass (and Desfire) on SE modules.
 * This class should be treated as Pritanex Package private.
 */
public class ProxcardiClassSE extends ProxcardTechnology {

	// Constants for use in the 'enterPassthrough()' method
	private static final int BAUD_9600 = 9600;
	private static final int BAUD_115200 = 115200;

	// iClassSE Frame Protocols
	/** An array containing all frame protocol values, for use with <code>scanFieldForCard()</code> */
	public static final byte[] frameProtocol_All =                  {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D};
	/** An array containing the ISO14443A protocol value, for use with <code>scanFieldForCard()</code> */
	public static final byte[] frameProtocol_ISO14443A =            {0x02};
	/** An array containing the ISO14443B protocol value, for use with <code>scanFieldForCard()</code> */
	public static final byte[] frameProtocol_ISO14443B =            {0x03};

	/**
	 * @return <code>true</code> if the attached proxcard module is an iClass SE module.
	 */
	static boolean isPritanexHIDiClassSESupported() {
		// Support is decided only by whether getInstance throws.
		boolean supported = false;
		try {
			getInstance();
			supported = true;
		} catch (PritanexFunctionNotSupportedException e) {
		}
		return supported;
	}

	/**
	 * @return The attached proxcard module as an iClass SE module.
	 * @throws PritanexFunctionNotSupportedException If the attached module is not an iClass SE module.
	 */
	static ProxcardiClassSE getInstance() throws PritanexFunctionNotSupportedException {
		ProxcardiClassSE ret = null;
		try {
			// A module of another type, or no module at all, leaves ret null, which is reported as
			// not supported.
			ret = (ProxcardiClassSE) PritanexBase.instance.proxcard.module;
		} catch (ClassCastException e) {
		}
		// The plain iClass reader works on the same commands, but is not an SE module.
		if (ret == null || ret instanceof ProxcardiClass) {
			throw new PritanexFunctionNotSupportedException();
		}
		return ret;
	}

	// Inherit docs from ProxcardTechnology

	@Override
	int getModelModuleNumber() {
		return 3;
	}
	@Override
	String getModelSuffix() {
		return "-SE";
	}

	// Scanning is not started or stopped on this module
	@Override
	protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException { }
	@Override
	protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException { }

	/** Fills the data with the detected media. */
	@Override
	protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException, PritanexNotConnectedException {
		// Defaults to received; it is only cleared when a scan finds nothing or fails.
		boolean received = true;

		// Turn the field on if it is off currently
		if (!powered) {
			powerOn();
			try {
				// Suspending autonomous mode prevents the status light showing activity when a card is near
				suspendAutonomousMode();
			} catch (PritanexIOException e) {
			}
		}

		// With the programmed-ID preference, which defaults to true here, the module reads and
		// decodes the card. Otherwise only the serial number and protocol are scanned.
		if (PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.iClass_readProgrammedIDBool true")) {
			try {
				// Do proxcard processing here
				if (!scanAndProcessMedia(data) )
					received = false;
			} catch (PritanexProxcardNoCardInFieldException e) {
				received = false;
			}
		} else {
			try {
				// Scan for cards
				if (scanFieldForCard(data) < 0)
					received = false;

			} catch (PritanexException e) {
				received = false;
			}
		}

		// Let it know it processed ok
		return received;
	}

	@Override
	public boolean isProxcardSupported() {
		return true;
	}

	@Override
	String getDebugName() {
		return "ProxcardiClassSE";
	}

	/**
	 * Baud negotiation: try 115200 first; if the module stays silent, drop to 9600, set it back to
	 * 115200 and power cycle. Passthrough is always exited in finally, even on failure.
	 */
	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		try {
			// enterPassthrough sends the current baudrate, so it has to be set before each entry.
			baudrate = BAUD_115200;
			enterPassthrough();
			// Power off
			powerOff();
			// Turn the field on
			powerOn();
			// First try 115200
			if (suspendAutonomousMode() == false) {
				// Try 9600
				exitPassthrough();
				baudrate = BAUD_9600;
				enterPassthrough();

				if (suspendAutonomousMode()) {
					// Try setting back to 115200
					// Turning off anti-passback before baud changes
					configureAntiPassback();

					setUARTMediaOutput();

					setBaud115200();
					// The host side must match the module after setBaud115200 or later passthrough
					// sessions would use the wrong rate.
					exitPassthrough();
					baudrate = BAUD_115200;
					enterPassthrough();

					// Power off
					powerOff();
					// Turn on field on again
					powerOn();

				} else {
					Logging.log("Failed to initialise iClassSE module");
				}
			}

			// Set which data models the field uses when polling
			setDataModelProtocolOrderedTable();

		} catch (PritanexBusyException e) {
			Logging.log("Error in ProxcardiClassSE updatePrefs: " + e.toString());
		} catch (PritanexIOException e) {
			Logging.log("Error in ProxcardiClassSE updatePrefs: " + e.toString());
		} finally {
			exitPassthrough();
		}
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
		// Can't help with status LEDs here
	}

	/**
	 * Enters passthrough mode by sending the 'p' command followed by the current baudrate as four bytes,
	 * least significant byte first.
	 *
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	@Override
	protected void enterPassthrough() throws PritanexBusyException, PritanexNotConnectedException {
		// Takes exclusive access here; it is meant to be released by exitPassthrough, so each
		// entry needs a matching exit.
		PritanexBase.acquireExclusiveAccess(this);
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write('p');
		// The baudrate is sent least significant byte first: 115200 (0x0001C200) goes out as 00 C2
		// 01 00.
		command.write(baudrate & 0x000000ff);
		command.write((baudrate >>> 8) & 0x000000ff);
		command.write((baudrate >>> 16) & 0x000000ff);
		command.write((baudrate >>> 24) & 0x000000ff);
		PritanexBase.send(this, command.toByteArray());
	}
	@Override
	protected byte[] getEnterPassthroughCommand() {
		// This should never be called. enterPassthrough() should be called instead.
		return new byte[0];
	}
	/**
	 * The rate enterPassthrough sends to the module; updatePrefs changes it while negotiating.
	 */
	int baudrate = 115200;
	boolean powered = false;

	void powerOn() throws PritanexNotConnectedException {
		try {
			// Power on modules attached to a proxcard
			PritanexBase.send(this, (byte)0x8B, (byte)0x01);
			// Since the response to this is inconsistent, we purge, the command shouldn't take a while to complete
			PritanexBase.purge(this);
			// Power on the antenna
			PritanexBase.send(this, (byte)0x89, (byte)0x01);
			// Since the response to this is inconsistent, we purge, the command shouldn't take a while to complete
			PritanexBase.purge(this);
			// Powering up waits 400 ms, much longer than the 10 ms after power off, before
			// commands are sent.
			Thread.sleep(400);
			// Only set once both commands have gone out; a busy or interrupt error leaves powered
			// false, so the next call powers on again.
			powered = true;
		} catch (PritanexBusyException e) {
		} catch (InterruptedException e) {
		}
	}

	void powerOff() throws PritanexNotConnectedException {
		try {
			// Power off modules attached to a proxcard
			PritanexBase.send(this, (byte)0x8B, (byte)0x00);
			// Since the response to this is inconsistent, we purge, the command shouldn't take a while to complete
			PritanexBase.purge(this);
			// Power off the antenna
			PritanexBase.send(this, (byte)0x89, (byte)0x00);
			// Since the response to this is inconsistent, we purge, the command shouldn't take a while to complete
			PritanexBase.purge(this);
			Thread.sleep(10);
			powered = false;
		} catch (PritanexBusyException e) {
		} catch (InterruptedException e) {
		}
	}

	private void configureAntiPassback() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		// Disabling iClassSE's Anti-passback feature
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.disablePassback().toByteArray());
		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);
		// Dont process the response
		PritanexBase.readPassthroughUntilSilent(this, 1000, 200);
	}

	/**
	 * Disable spurious Exchange messages sent by the module, suspending Autonomous Mode.
	 *
	 * @return <code>true</code> if the mode was successfully suspended.
	 * @throws PritanexNotConnectedException
	 * @throws PritanexIOException
	 */
	private boolean suspendAutonomousMode() throws PritanexNotConnectedException, PritanexIOException {
		// Only an IO error counts as failure; a busy error or a no-card error still returns true,
		// since the module did answer.
		boolean result = false;
		try {
			PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.SuspendAutonomousMode().toByteArray());
			// Purge the buffer, clearing the response, if any
			PritanexBase.purge(this);
			// Process the response
			readResponse(500);
		}
		catch (PritanexIOException e) {
			return result;
		} catch (PritanexBusyException e) {
			// then return true
		} catch (PritanexProxcardNoCardInFieldException e) {
			// then return true
		}
		return true;
	}

	/**
	 * Sends a command to set baudrate to 115200.
	 *
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	private void setBaud115200() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.setBaud115200().toByteArray());
		PritanexBase.purge(this);

		// Discard any reply from the reader
		PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
	}

	/**
	 * Sends a command to set baudrate to 9600
	 *
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	private void setBaud9600() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.setBaud9600().toByteArray());
		PritanexBase.purge(this);

		// Discard any reply from the reader
		PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
	}

	/**
	 * Sends a command to set the UART media output.
	 *
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	private void setUARTMediaOutput() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.setUARTMediaOutput().toByteArray());
		PritanexBase.purge(this);

		// Discard any reply from the reader
		PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
	}

	/**
	 * Sends a command to set the ISO table entries.
	 *
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	private void setDataModelProtocolOrderedTable() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.setDataModelsProtocolOrderedTableDefault().toByteArray());
		PritanexBase.purge(this);
		PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
	}

	private void setDataModelsProtocolOrderedTableLFOnly() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.setDataModelsProtocolOrderedTableLFOnly().toByteArray());
		PritanexBase.purge(this);
		byte[] response =  PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
		Logging.log("Response: " + PritanexUtil.getHexString(response));
	}

	private boolean scanAndProcessMedia(PritanexProxcardDataType data) throws PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException {
		boolean found = false;

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.General.ScanAndProcessMedia().toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		try {
			ASN1BER response = readResponse(1000);

			// Process the samResponseAcknowledge and determine the type of card
			if (response.getTag() == Util.unsigned((byte)0x0A) && response.getLength() > 0) {
				// A value of 2 bytes or less is too short to hold a nested TLV with data, so
				// nothing is reported.
				if (response.getValue().length > 2) {
					ASN1BER media = new ASN1BER(response.getValue());
					switch (media.getTag()) {
						// Media tags 0 and 1 are reported as type 30; every other tag is reported
						// as -1.
						case 0:
							data.type = 30;
							break;
						case 1:
							data.type = 30;
							break;
						case 2:
							data.type = -1;
							break;
						case 3:
							data.type = -1;
							break;
						case 4:
							data.type = -1;
							break;
						default:
							data.type = -1;
							break;
					}

					if (PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.hid_returnRawBool false")) {
						data.uid = response.toByteArray();

						// If there is no uid, the data doesn't get sent to the application, since it checks records i length
						if (data.uid.length != 0) {
							found = true;
						}
					}
					else {
						data.uid = reFormatPACsAsWiegand(media.getValue());

						// If there is no uid, the data doesn't get sent to the application, since it checks records i length
						if (data.uid.length != 0) {
							found = true;
						}
					}
				}
			}
			// Received samAcknowledge instead
			else if (response.getTag() == Util.unsigned((byte)0x0A)) {
				// An acknowledge with no payload means the media output has to be set again
				Logging.log("Received samAck instead of response in scanAndProcessMedia, resetting media output");
				// The media output is reapplied so later scans get a full reply; this call still
				// reports no card.
				setUARTMediaOutput();
			}
		} catch (PritanexIOException e) {
			Logging.log("scanAndProcessMedia error: " + e.toString());
		}

		return found;
	}


	/**
	 * The SE requires a different means of scanning.  This method is not the same as the method available on the ProxCard iClass reader.
	 * This will scan using all frame protocols.
	 *
	 * @param data         The <code>PritanexProxcardDataType</code> object to fill with serial number and type data
	 * @return success     The frame protocol of the found card, or -1 if no card found
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexIOException
	 */
	public short scanFieldForCard(PritanexProxcardDataType data) throws PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		// Polls with every frame protocol from 0x01 to 0x0D.
		return scanFieldForCard(data, frameProtocol_All);
	}

	/**
	 * Send the scanfield indication command to all active data models and wait for a response.
	 *
	 * @param data                           The <code>PritanexProxcardDataType</code> object to fill with serial number and type data
	 * @param frameProtocols                 Specific frame protocols to poll for, such as <code>frameProtocol_All</code>
	 * @return success     The frame protocol of the found card, or -1 if no card found
	 * @throws PritanexNotConnectedException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	public short scanFieldForCard(PritanexProxcardDataType data, byte[] frameProtocols) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException {
		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		// -1 is passed as the last argument of the packet builders; the same value is used in
		// loadKey.
		ProxcardiClassSEPacket scanCardPacket = ProxcardiClassSECommandFactory.General.ScanFieldForCard(frameProtocols, -1);
		PritanexBase.sendPassthrough(this, scanCardPacket.toByteArray());

		// purge the buffer
		PritanexBase.purge(this);
		try {
			ASN1BER response = readResponse(600);
			// Marked constructed so the nested TLVs with tags 0 and 1 can be searched.
			response.setPrimitive(false);

			if (PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.hid_returnRawBool false")) {
				data.uid = response.toByteArray();
			}
			else {
				// Tag 1 holds the serial number; if it is missing, data.uid keeps whatever it held
				// before.
				ASN1BER csn = response.findTLVWithTag(1);
				if (csn != null) {
					data.uid = csn.getValue();
				}
			}
			ASN1BER protocol = response.findTLVWithTag(0);
			// Stays -1, and data.type is left unchanged, when the reply has no protocol TLV.
			short protocolValue = -1;
			if (protocol != null) {
				protocolValue = Util.convertByteArrayToShort(protocol.getValue());
				data.type = convertFrameProtocolToCardType(protocolValue);
			}

			return protocolValue;
		} catch (PritanexIOException e) {
			Logging.log("scanFieldForCard error: " + e.toString());
			return -1;
		}
	}

	/**
	 * Send the scanfield indication command to all active data models and wait for a response.
	 *
	 * @return <code>byte[]</code> data.uid (The UID/CSN of the card in the RF field)
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexIOException
	 */
	public byte[] scanFieldForCard() throws PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexProxcardDataType data = new PritanexProxcardDataType();
		scanFieldForCard(data);
		return data.uid;
	}

	/**
	 * Loads an authentication key into the module.
	 *
	 * @param isPersistent    When true the key will be written to persistent memory.
	 * @param keyRefOID       A valid authentication key reference for the version of the module, must be 3 bytes long and must begin with 0x03 0x00.
	 * @param keyValue        The key value.
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	public void loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		if (keyRefOID == null) throw new IllegalArgumentException("keyRefOID cannot be null");
		// The key reference must be exactly 3 bytes and start with 03 00; the third byte is free.
		if (keyRefOID.length != 3) throw new IllegalArgumentException("keyRefOID must be 3 bytes");
		if (keyRefOID[0] != 0x03 || keyRefOID[1] != 0x00) throw new IllegalArgumentException("keyRefOID must begin with 0x03 0x00");
		if (keyValue == null) throw new IllegalArgumentException("Key cannot be null");
		
		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.SecureChannel.LoadKey(isPersistent, keyRefOID, keyValue, (byte)0x00, -1).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		try {
			// Process the samAck
			ASN1BER response = readResponse(500);
			// A bad acknowledge is only logged, not thrown, so the caller cannot tell it apart
			// from success.
			if (response.getTag() != 10 || response.getLength() != 0) {
				Logging.log("Received non samResponseAcknowledge in loadKey");
			}
		} catch (PritanexProxcardNoCardInFieldException e) {

		}
	}

	/**
	 * Sends the iClass Select command to the card detected in the RF field
	 *
	 * @param bookNumber   The book to select, in the range 0-2
	 * @param pageNumber   The page to select, in the range 0-7
	 * @return byte[]      The response value data back
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public byte[] iClassSelect(int bookNumber, int pageNumber) throws PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException {
		if (bookNumber > 2 || bookNumber < 0 ) throw new IllegalArgumentException("Book number must be within the range of 0-2");
		if (pageNumber > 7 || pageNumber < 0 ) throw new IllegalArgumentException("Page number must be within the range 0-7");
		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		// The iClass select requires a card to be in the RF field, so scan for it first.
		scanFieldForCard();

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.IClassPicoPass.iClassSelect(bookNumber, pageNumber).toByteArray());
		PritanexBase.purge(this);

		ASN1BER response = readResponse(500);
		return response.getValue();
	}

	/**
	 * Reads a single block from the iClass card.
	 *
	 * @param blockNumber  The block number to read, in the range 0-255
	 * @return             The block data
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public byte[] iClassReadBlock(int blockNumber) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {

		if (blockNumber > 0xFF || blockNumber < 0 ) throw new IllegalArgumentException("Block number cannot be greater than 255 or less than 0");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.IClassPicoPass.iClassReadBlock(blockNumber).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		ASN1BER response = readResponse(500);
		if (response.getValue().length > 0) {
			return response.getValue();
		}
		else {
			throw new PritanexIOException("Card returned no data");
		}
	}

	/**
	 * Reads 4 blocks starting at the given block number.
	 *
	 * @param blockNumber  The first block number to read, in the range 0-255
	 * @return             The block data
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public byte[] iClassRead4Block(int blockNumber) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {

		if (blockNumber > 0xFF || blockNumber < 0 ) throw new IllegalArgumentException("Block number cannot be greater than 255 or less than 0");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.IClassPicoPass.iClassRead4Block(blockNumber).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);
		
		ASN1BER response = readResponse(500);
		if (response.getValue().length > 0) {
			return response.getValue();
		}
		else {
			throw new PritanexIOException("Card returned no data");
		}
	}

	/**
	 * Performs the iClass Authentication command, then authenticates using the specified key/keyRef OID
	 *
	 * @param isDebitKey       Determines if the key is a debit (or credit) key
	 * @param keyRefOID        The reference OID of the key we wish to use
	 * @param prevKeyRefOID    The previous reference OID of the key we wish to use
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public void iClassAuthentication(boolean isDebitKey, byte[] keyRefOID, byte[] prevKeyRefOID) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (keyRefOID == null) throw new IllegalArgumentException("keyRefOID cannot be null");
		if (keyRefOID.length != 3) throw new IllegalArgumentException("keyRefOID must have a length of 3");
		if (keyRefOID[0] != 0x03 || keyRefOID[1] != 0x00) throw new IllegalArgumentException("keyRefOID must begin with 0x03 0x00");
		// A null previous key reference is treated as empty, which means none was given; when one
		// is given it must follow the same 3-byte rule.
		if (prevKeyRefOID == null) prevKeyRefOID = new byte[0];
		if (prevKeyRefOID.length != 0) {
			if (prevKeyRefOID.length != 3 || prevKeyRefOID[0] != 0x03 || prevKeyRefOID[1] != 0x00) throw new IllegalArgumentException("prevKeyRefOID must be a length of 3 and begin with 0x03 0x00 when used.");
		}

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.IClassPicoPass.iClassMutualAuth(isDebitKey, keyRefOID, prevKeyRefOID).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		// Process the samAck
		ASN1BER response = readResponse(500);
		if (response.getLength() != 0) {
			Logging.log("Received non samResponseAcknowledge in iClassAuthentication");
		}
	}

	/**
	 * Writes data to a block of the card.
	 *
	 * @param blockNumber      The block number to write to
	 * @param data             The data in bytes to write, must be 8 bytes in length
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public void iClassWriteBlock(int blockNumber, byte[] data) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (blockNumber > 0xFF || blockNumber < 0 ) throw new IllegalArgumentException("Block number cannot be greater than 255 or less than 0");
		if (data == null) throw new IllegalArgumentException("Data to write cannot be null");
		if (data.length != 8) throw new IllegalArgumentException("Invalid data length, data must be 8 bytes");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.IClassPicoPass.iClassWriteBlock(blockNumber, data).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		ASN1BER response = readResponse(500);
		if (response.getLength() != 0) {
			Logging.log("Received non samResponseAcknowledge in iClassWriteBlock");
		}
	}

	/** MIFARE Get Random
	 *
	 * Mifare GetRandom retrieves the random number from a card.
	 *
	 * @param blockIndex    The index of block to perform the MIFARE get random number on
	 * @param keyType       <code>0x00</code> for key A, <code>0x01</code> for key B
	 * @param authenticated Authentication flag passed to the module
	 * @return              A byte array containing the MIFARE get random response
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public byte[] mifareGetRandom(int blockIndex, int keyType, boolean authenticated) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (blockIndex < 0 || blockIndex > 255) throw new IllegalArgumentException("Block index must be in the range of 0-255");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Mifare.mifareGetRandom(blockIndex, keyType, authenticated).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);


		ASN1BER response = readResponse(700);

		return response.getValue();
	}

	/** MIFARE Read Block
	 *
	 * Reads data from a block of the MIFARE card.
	 *
	 * @param blockIndex         The index of block to read, may be in the range 0-255
	 * @param readLength         The number of bytes to read
	 * @param requestMAC         Set to true if the command should reply with a MAC
	 * @param requestEncryption  Set to true if the response should be encrypted
	 * @return                   A byte array containing the read block data
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public byte[] mifareReadBlock(int blockIndex, int readLength, boolean requestMAC, boolean requestEncryption) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (blockIndex < 0 || blockIndex > 255) throw new IllegalArgumentException("Block index must be in the range of 0-255");
		// Lengths 0 to 16 pass this check.
		if (readLength < 0 || readLength > 16) throw new IllegalArgumentException("Invaid readLength, readLength must be 0-15");


		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Mifare.mifareReadBlock(blockIndex, readLength, requestMAC, requestEncryption).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		ASN1BER response = readResponse(700);

		return response.getValue();
	}

	/** MIFARE Mutual Authentication
	 *
	 * Performs a MIFARE mutual authentication on the chip in the RF field.
	 *
	 * @param keyRefOID    The reference OID of the key that is used for authentication, must be 3 bytes long and must begin with 0x03 0x00.
	 * @param randomNumber The random number data used for the authentication.
	 * @param blockIndex   The index of block to perform the MIFARE mutual authentication on
	 * @param keyType      The key type to authenticate with
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public void mifareMutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		if (keyRefOID == null) throw new IllegalArgumentException("keyRefOID cannot be null");
		if (keyRefOID.length != 3) throw new IllegalArgumentException("keyRefOID must have a length of 3");
		if (keyRefOID[0] != 0x03 || keyRefOID[1] != 0x00) throw new IllegalArgumentException("keyRefOID must begin with 0x03 0x00");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Mifare.mifareMutualAuth(keyRefOID, randomNumber, blockIndex, keyType).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}

	/** MIFARE Halt Command
	 *
	 * Performs a MIFARE halt sequence on the chip in the RF field.
	 *
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public void mifareHalt() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Mifare.mifareHalt().toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}


	/** MIFARE Write Block
	 *
	 * Writes data to blocks of the MIFARE card.
	 *
	 * @param blockIndex         The index of the block to write.  It may be in the range 0-255.
	 * @param blockData          Data that will be written to the card.  Must be 16, 32 or 48 bytes long.
	 * @param requestMAC         Set to true if the command should reply with a MAC.
	 * @param requestEncryption  Set to true if the data should be encrypted.
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 * @throws PritanexBusyException
	 * @throws PritanexNotConnectedException
	 */
	public void mifareWriteBlock(int blockIndex, byte[] blockData, boolean requestMAC, boolean requestEncryption) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		// blockData is read before any null check, so null raises NullPointerException rather than
		// IllegalArgumentException.
		if ( blockData.length != 16 && blockData.length != 32 && blockData.length != 48) throw new IllegalArgumentException("Invalid blockData length, blockData must be 16, 32 or 48 bytes.");
		if (blockIndex < 0 || blockIndex > 255) throw new IllegalArgumentException("Block index must be in the range of 0-255");

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}
		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Mifare.mifareWriteBlock(blockIndex, blockData, requestMAC, requestEncryption).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}

	/** DESFire Select
	 *
	 * Performs a DESFire Select of the application ID.
	 *
	 * @param appID   The application ID of the card, must be 3 bytes
	 * @throws PritanexNotConnectedException
	 * @throws PritanexIOException
	 * @throws PritanexBusyException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public void desfireSelect(byte[] appID) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException {

		// Only a length of exactly 3 passes; null raises NullPointerException here.
		if (appID.length != 3) {
			throw new IllegalArgumentException("Invalid AID, AID must be 3 bytes.");
		}

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Desfire.desfireSelectApp(appID).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}

	/** DESFire Authenticate
	 *
	 * Performs a DESFire Authenticate using the given keyRefOID and key data where necessary.
	 *
	 * @param keyNumber              The key number on the card
	 * @param keyRefOID              The reference OID of the key
	 * @param keyDivAlgorithm        <code>0x00</code> - NONE, <code>0x01</code> - 1K3DES, <code>0x02</code> - 2K3DES, <code>0x03</code> - 3K3DES, <code>0x04</code> - AES128 (ISO only)
	 * @param initialValue           The initial value
	 * @param isISO                  Flag for ISO type checking (ISO-true, EV0-false)
	 * @param authAlgorithm          <code>0x02</code> - 2K3DES, <code>0x04</code> - 3K3DES, <code>0x09</code> - AES-128 (checked for ISO only)
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public void desfireAuth(byte keyNumber, byte[] keyRefOID, byte keyDivAlgorithm, byte[] initialValue, boolean isISO, byte authAlgorithm) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException {

		if (isISO) {
			// Check authAlgorithm for correct values
			if(authAlgorithm != 2 && authAlgorithm != 4 && authAlgorithm != 9) {
				throw new IllegalArgumentException("Invalid authAlgorithm, authAlgorithm must be 0x02 (2K3DES), 0x04 (3K3DES) or 0x09 (AES128).");
			}
			// Check keyDivAlgorithm for correct values
			if (keyDivAlgorithm > 4) throw new IllegalArgumentException("Key diversification algorithm must be 0x00 (NONE), 0x01 (1K3DES), 0x02 (2K3DES), 0x03 (3K3DES) or 0x04 (AES128).");
		}
		else {
			// Check keyDivAlgorithm for correct values
			if (keyDivAlgorithm > 3) throw new IllegalArgumentException("Key diversification algorithm must be 0x00 (NONE), 0x01 (1K3DES), 0x02 (2K3DES) or 0x03 (3K3DES).");
		}


		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Desfire.desfireAuth(keyNumber, keyRefOID, keyDivAlgorithm, initialValue, isISO, authAlgorithm).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}

	/** DESFire Read Data
	 *
	 * Performs a DESFire read data on one of the files on the card.
	 *
	 * @param fileNumber     The file number, 0x00 to 0x0F
	 * @param fileOffset     The byte offset in the file
	 * @param readLength     The amount of bytes to read, at most 255
	 * @param readMode       <code>0x00</code> - plain, <code>0x01</code> - MAC, <code>0x03</code> - encrypted
	 * @return               A byte array containing the response
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public byte[] desfireReadData(byte fileNumber, int fileOffset, int readLength, byte readMode) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException {

		// Because these are signed, negative file numbers and negative lengths are not rejected.
		if (fileNumber > 0x0F) throw new IllegalArgumentException("File number must be 0x00 to 0x0F.");
		if (readLength > 255) throw new IllegalArgumentException("Read length cannot be greater than 255 bytes.");
		if (readMode != 0 && readMode != 1 && readMode != 3) throw new IllegalArgumentException("Read mode must be 0x00 (plain), 0x01 (MAC) or 0x03 (encrypted).");


		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Desfire.desfireReadData(fileNumber, fileOffset, readLength, readMode).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		ASN1BER response = readResponse(1000);

		return response.getValue();
	}

	/** DESFire Write Data
	 *
	 * This command will write data to one of the files on the DesFire card.
	 *
	 * @param fileNumber     The file number
	 * @param fileOffset     The byte offset in the file
	 * @param data           The data to write
	 * @param writeMode      The communication mode used for the write
	 * @param commitFlag     Whether the write should be committed
	 * @throws PritanexNotConnectedException
	 * @throws PritanexIOException
	 * @throws PritanexBusyException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	public void desfireWriteData(byte fileNumber, int fileOffset, byte[] data, byte writeMode, boolean commitFlag) throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException, PritanexProxcardNoCardInFieldException {

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.Desfire.desfireWriteData(fileNumber, fileOffset, data, writeMode, commitFlag).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		readResponse(700);
	}

	/**
	 * Sends a raw command buffer to the module and returns whatever it replies with.
	 * Use with caution, as the command is sent to the module unchecked.
	 *
	 * @param command a raw command buffer to send.
	 * @return The raw data returned by the module.
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexIOException
	 */
	public byte[] transmitRawChannel(byte[] command) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {

		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		// The command is sent as given, with no framing added, and the reply is returned raw
		// rather than parsed.
		PritanexBase.sendPassthrough(this, command);

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		// Read until the module goes silent
		return PritanexBase.readPassthroughUntilSilent(this, 1500, 200);
	}

	public byte[] transmitAPDU(byte[] command) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		// Turn the field on if it is off currently
		if(!powered) {
			powerOn();
			suspendAutonomousMode();
		}

		PritanexBase.sendPassthrough(this, ProxcardiClassSECommandFactory.PCSCContactless.TransmitTcl(command).toByteArray());

		// Purge the buffer, clearing the response, if any
		PritanexBase.purge(this);

		ASN1BER samResponse = readResponse(1000);
		Logging.log("samResponse value is: " + PritanexUtil.getHexString(samResponse.getValue()));
		byte[] data;

		// This fixed response means the card gave no usable reply
		if (Arrays.equals(samResponse.getValue(), new byte[]{(byte) 0xA1, (byte) 0x82, 0x00, 0x02, 0x00, 0x20})) {
			throw new PritanexIOException("Error: Card did not return a meaningful response.");
		}

		// Ensure the data we process is at the correct index in the data
		if (samResponse.getLength() <  8) {
			throw new PritanexIOException("Invalid transfer detected, please check card is still within RF field.");
		}
		else {
			// The slice starts at offset 4 and has length total minus 7; a 20-byte value yields a
			// 13-byte TLV to decode.
			data = Util.subArray(samResponse.getValue(), 4, samResponse.getValue().length - 7);
			Logging.log("Data is: " + PritanexUtil.getHexString(data));

			ASN1BER apduResponse = new ASN1BER(data);
			Logging.log("apduResponse data is: " + PritanexUtil.getHexString(apduResponse.getValue()));
			return apduResponse.getValue();
		}
	}

	private ASN1BER readResponse(int timeout) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
		byte[] respLength = PritanexBase.readPassthrough(this, 2, timeout);

		if (respLength.length != 2) {
			throw new PritanexIOException("Invalid packet length received or timed out");
		}

		// The first two bytes give the length of the rest of the packet as a signed 16-bit value.
		int packetLength = Util.convertByteArrayToShort(respLength);
		// If the packet length is negative, read 1 more byte in and try again
		if (packetLength < 0) {
			respLength = Util.concat(Util.subArray(respLength, 1), PritanexBase.readPassthrough(this, 1, timeout));
			packetLength = Util.convertByteArrayToShort(respLength);
		}
		// If still negative, throw a PritanexIOException
		if (packetLength < 0) {
			throw new PritanexIOException("Invalid packet length received, aborting command.");
		}

		// Two more bytes than the stated length are requested, yet only packetLength bytes are
		// required below; the packet's own check decides whether the frame is complete.
		byte[] resp = PritanexBase.readPassthrough(this, packetLength+2, timeout);

		if (resp.length < packetLength) {
			throw new PritanexIOException("Invalid packet received: " + PritanexUtil.getHexString(Util.concat(respLength, resp)));
		}

		ProxcardiClassSEPacket packet = new ProxcardiClassSEPacket(Util.concat(respLength, resp));
		if (!packet.isValid()) throw new PritanexIOException("Received invalid packet from module");

		ASN1BER response = packet.getCommand();

		// If the response tag is 0x1D the response is ok, so process it
		if (response.getTag() == Util.unsigned((byte) 0x1D)) {
			return new ASN1BER(response.getValue());
		}

		// If the tag is 0x1E process error
		if (response.getTag() == Util.unsigned((byte) 0x1E)) {
			// processError always throws, so an error tag never reaches the unknown-tag throw
			// below.
			processError(response);
		}

		// If the tag is different to what is defined, throw an error.
		throw new PritanexIOException("Received packet containing unknown tag, aborting operation.");
	}

	/**
	 * takes pacs as entered and returns wiegand converted pacs bytes
	 *
	 * @param PACs an array of the indivigual PACs bytes
	 * @return value of wiegand converted pacs
	 */
	public byte[] reFormatPACsAsWiegand (byte[] PACs) {
		// Only a 5-byte PACs value, or a 6-byte one with a decode preference on, is turned into
		// text; any other length is returned unchanged.
		if(PACs.length == 5) {
			// 35 bit wiegand
			int b0 = Util.unsigned(PACs[0]);
			int b1 = Util.unsigned(PACs[1]);
			int b2 = Util.unsigned(PACs[2]);
			int b3 = Util.unsigned(PACs[3]);
			int b4 = Util.unsigned(PACs[4]);

			// 35-bit layout: the card number takes b2's low 7 bits as bits 9-15, b3 as bits 1-8
			// and bit 0 from b4's top bit, so b2=0x01, b3=0x02 gives 512+4=516. The top-bit term
			// is shifted by b0+1, not a fixed amount, so the card number depends on the first
			// byte's value.
			int cardNumber = ((b4&0x80) >>> (b0+1)) + ((b3&0xFF) << 1) + ((b2&0x7F) << 9);
			// The facility number takes b1's low 7 bits as bits 1-7 and b2's top bit as bit 0, so
			// b1=0x05 with b2 top bit set gives 10+1=11.
			int facilityNumber = ((b2&0x80) >>> 7) + ((b1&0x7F) << 1);

			String cardNumberStr = Util.padWithZeros(cardNumber+"", 5);
			String facilityNumberStr = Util.padWithZeros(facilityNumber+"", 3);

			// The result becomes ASCII text of "FFF CCCCC", 3+1+5 = 9 bytes when neither number
			// grows past its pad width. That length is one of those formatAsString prints as text
			// instead of hex.
			PACs = (facilityNumberStr+" "+cardNumberStr).getBytes();
		}
		else {
			if(PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.hid_decodeCorporate1000Bool false") && PACs.length==6) {
				// Corporate 1000 decoding

				// PACs[0] holds the padding bit count, the wiegand string is stored in PACs[1] msb ->> PACs[5] lsb
				int paddingBits = Util.unsigned(PACs[0]) + 1;

				int b0 = Util.unsigned(PACs[1]);
				int b1 = Util.unsigned(PACs[2]);
				int b2 = Util.unsigned(PACs[3]);
				int b3 = Util.unsigned(PACs[4]);
				int b4 = Util.unsigned(PACs[5]);

				// Bits kept from the last byte; with paddingBits=1 this is 7, so b3 lands at bit
				// 7, b2 at bit 15 and b1's low bits at bit 23.
				int shiftBits = 8 - paddingBits;
				// Facility number is 12 bits: the low 6 of b0 as the high part and the top 6 of b1
				// as the low part, ignoring the padding count.
				int facilityNumber = ((b0&0x3F) << 6) + ((b1 & 0xFC) >>> 2);
				// The card number uses b1's low 2 bits and b2, b3, b4 minus the padding bits. With
				// one padding bit this is at most 2+8+8+7 = 25 bits, which fits an int.
				int cardNumber = (b4 >>> paddingBits) + (b3 << shiftBits) + (b2 << shiftBits+8) + ((b1&0x03) << shiftBits+16);

				// Padded to 7 digits and the facility to 4, giving 4+1+7 = 12 bytes of text, which
				// formatAsString prints as text.
				String cardNumberStr = Util.padWithZeros(cardNumber+"", 7);
				String facilityNumberStr = Util.padWithZeros(facilityNumber+"", 4);

				PACs = (facilityNumberStr+" "+cardNumberStr).getBytes();
			}
			else if(PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.hid_decodeH10302Bool false") && PACs.length==6) {
				// H10302 decoding, card number only

				// PACs[0] holds the padding bit count, the wiegand string is stored in PACs[1] msb ->> PACs[5] lsb
				int paddingBits = Util.unsigned(PACs[0]) + 1;

				int b0 = Util.unsigned(PACs[1]);
				int b1 = Util.unsigned(PACs[2]);
				int b2 = Util.unsigned(PACs[3]);
				int b3 = Util.unsigned(PACs[4]);
				int b4 = Util.unsigned(PACs[5]);

				int shiftBits = 8 - paddingBits;
				// Built in long because the card number can use up to 7+8+8+8+8 bits minus
				// padding, past the 31 bits an int holds.
				long cardNumber = ((long)b4>>>paddingBits) + ((long)b3<<shiftBits) + ((long)b2<<shiftBits+8) + ((long)b1<<shiftBits+16) + ((long)(b0&0x7F) << shiftBits+24);

				// Padded to 11 digits, giving 11 bytes of text, which formatAsString prints as
				// text.
				String cardNumberStr = Util.padWithZeros(cardNumber+"",11);

				PACs = cardNumberStr.getBytes();
			}
		}

		return PACs;
	}

	/**
	 * Process the raw packet data and determine which error is being returned.
	 * @param errorPacket   The special <code>packetError</code> ASN1BER packet.
	 * @throws PritanexIOException
	 * @throws PritanexProxcardNoCardInFieldException
	 */
	private void processError(ASN1BER errorPacket) throws PritanexIOException, PritanexProxcardNoCardInFieldException {
		ASN1BER errorCode = errorPacket.findTLVWithTag(0);
		// If the error code is missing throw a generic error
		if (errorCode == null) throw new PritanexIOException("Received error tag but no error details were found.");

		ASN1BER data = errorPacket.findTLVWithTag(1);
		byte[] errorData = new byte[0];

		// If data is not missing, populate errorData
		if (data != null) {
			if (data.getLength() > 0) {
				errorData = data.getValue();
			}
		}

		// Only the first byte of the error code is used; a longer code is ignored past its first
		// byte.
		switch (errorCode.getValue()[0]) {
			case (0x00) :
				throw new PritanexIOException("Communications error " + PritanexUtil.getHexString(errorData));
			case (0x01) :
				throw new PritanexProxcardNoCardInFieldException("Card not found");
			case (0x02) :
				throw new PritanexIOException("List reader error");
			case (0x03) :
				throw new PritanexIOException("Command not supported in current version of module " + PritanexUtil.getHexString(errorData));
			case (0x04) :
				throw new PritanexIOException("Message TLV not found in current version " + PritanexUtil.getHexString(errorData));
			case (0x05) :
				throw new PritanexIOException("Error due to malformed TLV " + PritanexUtil.getHexString(errorData));
			case (0x06) :
				// processISOError always throws, so when there is error data a known ISO status
				// replaces the generic message below.
				if (errorData.length > 0) {
					processISOError(errorData);
				}
				throw new PritanexIOException("Error due to ISO/IEC 7816 violation " + PritanexUtil.getHexString(errorData));
			case (0x07) :
				throw new PritanexIOException("Persistent update error " + PritanexUtil.getHexString(errorData));
			case (0x08) :
				throw new PritanexIOException("Out of volatile memory error " + PritanexUtil.getHexString(errorData));
			case (0x09) :
				throw new PritanexIOException("Volatile memory too fragmented error " + PritanexUtil.getHexString(errorData));
			case (0x0A) :
				throw new PritanexIOException("Memory object not found error " + PritanexUtil.getHexString(errorData));
			case (0x0B) :
				throw new PritanexIOException("Persistent memory transaction error " + PritanexUtil.getHexString(errorData));
			case (0x0D) :
				throw new PritanexIOException("Out of persistent memory error " + PritanexUtil.getHexString(errorData));
			case (0x0E) :
				throw new PritanexIOException("Persistent memory too fragmented error " + PritanexUtil.getHexString(errorData));
			case (0x0F) :
				throw new PritanexIOException("Persistent memory object not found error " + PritanexUtil.getHexString(errorData));
			case (0x10) :
				throw new PritanexIOException("Storage full error " + PritanexUtil.getHexString(errorData));
			case (0x11) :
				throw new PritanexIOException("Invalid store operation error " + PritanexUtil.getHexString(errorData));
			case (0x12) :
				throw new PritanexIOException("Store access locked error " + PritanexUtil.getHexString(errorData));
			case (0x15) :
				throw new PritanexIOException("Invalid engine ID error " + PritanexUtil.getHexString(errorData));
			case (0x16) :
				throw new PritanexIOException("Invalid message security flags error " + PritanexUtil.getHexString(errorData));
			case (0x17) :
				throw new PritanexIOException("Invalid message version error " + PritanexUtil.getHexString(errorData));
			case (0x18) :
				throw new PritanexIOException("Insufficient error " + PritanexUtil.getHexString(errorData));
			case (0x19) :
				throw new PritanexIOException("Invalid message authentication error " + PritanexUtil.getHexString(errorData));
			case (0x1A) :
				throw new PritanexIOException("Not in time window error " + PritanexUtil.getHexString(errorData));
			case (0x1B) :
				throw new PritanexIOException("Invalid boot and time error " + PritanexUtil.getHexString(errorData));
			case (0x1C) :
				throw new PritanexIOException("Invalid username error " + PritanexUtil.getHexString(errorData));
			case (0x1D) :
				throw new PritanexIOException("Invalid message error " + PritanexUtil.getHexString(errorData));
			case (0x1E) :
				throw new PritanexIOException("Invalid security model error " + PritanexUtil.getHexString(errorData));
			case (0x1F) :
				throw new PritanexIOException("Error while processing an application " + PritanexUtil.getHexString(errorData));
			case (0x22) :
				throw new PritanexIOException("Exception from SIO processing of a card " + PritanexUtil.getHexString(errorData));
			case (0x3C) :
				// Module specific errors, the error data holds a signed 16 bit code
				int error = Util.convertByteArrayToShort(errorData);
				switch (error) {
					// iClass Errors
					case ((short) 0xA100) :
						throw new PritanexIOException("iClass base error");
					case ((short) 0xA101) :
						throw new PritanexIOException("iClass page select error");
					case ((short) 0xA102) :
						throw new PritanexIOException("iClass read block error");
					case ((short) 0xA103) :
						throw new PritanexIOException("iClass read 4 blocks error");
					case ((short) 0xA105) :
						throw new PritanexIOException("iClass check error");
					case ((short) 0xA106) :
						throw new PritanexIOException("iClass mutual authentication error");
					case ((short) 0xA107) :
						throw new PritanexIOException("iClass halt error");
					case ((short) 0xA108) :
						throw new PritanexIOException("iClass data format error");
					case ((short) 0xA109) :
						throw new PritanexIOException("iClass write block error");
					case ((short) 0xA10A) :
						throw new PritanexIOException("iClass card serial number (CSN) out of HID range error");
					case ((short) 0xA110) :
						throw new PritanexIOException("iClass write not allowed error");
					case ((short) 0xA111) :
						throw new PritanexIOException("iClass command not allowed error");
					case ((short) 0xA112) :
						throw new PritanexIOException("iClass processing not allowd error");

					// DESFire Errors
					case ((short) 0xA200) :
						throw new PritanexIOException("DESFIRE base error");
					case ((short) 0xA201) :
						throw new PritanexIOException("iClass key OID not found error");
					case ((short) 0xA203) :
						throw new PritanexIOException("DESFIRE authentication error");
					case ((short) 0xA206) :
						throw new PritanexIOException("DESFIRE communication error");
					case ((short) 0xA20C) :
						throw new PritanexIOException("DESFIRE SW no changes error");
					case ((short) 0xA20E) :
						throw new PritanexIOException("DESFIRE SW out of EEPROM error");
					case ((short) 0xA211) :
						throw new PritanexIOException("DESFIRE command not allowed error");
					case ((short) 0xA21C) :
						throw new PritanexIOException("DESFIRE SW illegal command code error");
					case ((short) 0xA21E) :
						throw new PritanexIOException("DESFIRE SW integrity error");
					case ((short) 0xA240) :
						throw new PritanexIOException("DESFIRE SW no such key error");
					case ((short) 0xA27E) :
						throw new PritanexIOException("DESFIRE SW length error");
					case ((short) 0xA29D) :
						throw new PritanexIOException("DESFIRE SW permission denied error");
					case ((short) 0xA29E) :
						throw new PritanexIOException("DESFIRE SW parameter error");
					case ((short) 0xA2A0) :
						throw new PritanexIOException("DESFIRE SW application not found error");
					case ((short) 0xA2A1) :
						throw new PritanexIOException("DESFIRE SW application integrity error");
					case ((short) 0xA2AE) :
						throw new PritanexIOException("DESFIRE SW authentication error");
					case ((short) 0xA2AF) :
						throw new PritanexIOException("DESFIRE SW additional frame error");
					case ((short) 0xA2BE) :
						throw new PritanexIOException("DESFIRE SW boundary error");
					case ((short) 0xA2C1) :
						throw new PritanexIOException("DESFIRE SW PICC integrity error");
					case ((short) 0xA2CA) :
						throw new PritanexIOException("DESFIRE SW command aborted error");
					case ((short) 0xA2CD) :
						throw new PritanexIOException("DESFIRE SW PICC disabled error");
					case ((short) 0xA2CE) :
						throw new PritanexIOException("DESFIRE SW count error");
					case ((short) 0xA2DE) :
						throw new PritanexIOException("DESFIRE SW duplicate error");
					case ((short) 0xA2EE) :
						throw new PritanexIOException("DESFIRE SW EEPROM error");
					case ((short) 0xA2F0) :
						throw new PritanexIOException("DESFIRE SW file not found error");
					case ((short) 0xA2F1) :
						throw new PritanexIOException("DESFIRE SW file integrity error");
					case ((short) 0xA301) :
						throw new PritanexIOException("DESFIRE Key OID not found error");

					// MIFARE Errors
					case ((short) 0xA500) :
						throw new PritanexIOException("MIFARE base error");
					case ((short) 0xA501) :
						throw new PritanexIOException("MIFARE halt error");
					case ((short) 0xA502) :
						throw new PritanexIOException("MIFARE get random number error");
					case ((short) 0xA503) :
						throw new PritanexIOException("MIFARE mutual authentication error");
					case ((short) 0xA504) :
						throw new PritanexIOException("MIFARE read block error");
					case ((short) 0xA505) :
						throw new PritanexIOException("MIFARE write block error");
					case ((short) 0xA506) :
						throw new PritanexIOException("MIFARE increment block error");
					case ((short) 0xA507) :
						throw new PritanexIOException("MIFARE decrement block error");
					case ((short) 0xA508) :
						throw new PritanexIOException("MIFARE transfer block error");
					case ((short) 0xA509) :
						throw new PritanexIOException("MIFARE restore block error");
					case ((short) 0xA511) :
						throw new PritanexIOException("MIFARE command not allowed error");

					// MIFARE Plus Errors
					case ((short) 0xA550) :
						throw new PritanexIOException("MIFARE Plus base error");
					case ((short) 0xA556) :
						throw new PritanexIOException("MIFARE Plus authentication error");
					case ((short) 0xA557) :
						throw new PritanexIOException("MIFARE Plus command overflow error");
					case ((short) 0xA558) :
						throw new PritanexIOException("MIFARE Plus invalid MAC error");
					case ((short) 0xA559) :
						throw new PritanexIOException("MIFARE Plus invalid block error");
					case ((short) 0xA55A) :
						throw new PritanexIOException("MIFARE Plus absent block error");
					case ((short) 0xA55B) :
						throw new PritanexIOException("MIFARE Plus invalid command error");
					case ((short) 0xA55C) :
						throw new PritanexIOException("MIFARE Plus length error");
					case ((short) 0xA55F) :
						throw new PritanexIOException("MIFARE Plus general error");

					// MAD / MIFARE Key Errors
					case ((short) 0xA601) :
						throw new PritanexIOException("MIFARE key not found error");
					case ((short) 0xA602) :
						throw new PritanexIOException("MIFARE key size error");
					case ((short) 0xA603) :
						throw new PritanexIOException("MIFARE no MAD error");
					case ((short) 0xA604) :
						throw new PritanexIOException("MIFARE MAD/CRC error");
					case ((short) 0xA605) :
						throw new PritanexIOException("MIFARE no block error");

					// Application processing errors
					case ((short) 0xF000) :
						throw new PritanexIOException("Unknown application processing state");
					case ((short) 0xF002) :
						throw new PritanexIOException("Failure while attempting to process application");
					case ((short) 0xF003) :
						throw new PritanexIOException("Anti-passback rejection error - please wait and try again");
					// This case is a small positive code, unlike the others, which all have the
					// top bit set.
					case (0x31) :
						throw new PritanexIOException("Error while processing application");

					default : throw new PritanexIOException("Module returned ARTEMIS exception: " + PritanexUtil.getHexString(errorData));
				}
			// Any code not listed, such as 0x0C or 0x13, ends up here.
			default : throw new PritanexIOException("Module returned error TLV with unknown error code: " + PritanexUtil.getHexString(errorCode.getValue()[0]));
		}
	}

	/**
	 * Decoding of the error data into something useful
	 * @param errorData   The data to decode
	 * @throws PritanexIOException
	 */
	private void processISOError(byte[] errorData) throws PritanexIOException {
		// The first two bytes are read as a status word such as 0x6A82; a status not listed falls
		// through to the generic message.
		int code = Util.convertByteArrayToShort(errorData);
		switch (code){
			case (0x6100) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "0 SW bytes remaining");
			case (0x6281) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Part of data returned may be corrupted");
			case (0x6282) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Unexpected end of file");
			case (0x6300) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Verification failed");
			case (0x6381) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "File full from last write");
			case (0x6400) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Execution error");
			case (0x64F0) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Secure channel length error");
			case (0x64F1) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Secure channel invalid MAC");
			case (0x64F2) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Secure channel invalid cryptogram");
			case (0x64F3) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Secure channel invalid padding");
			case (0x64F4) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Secure channel invalid state");
			case (0x6581) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Memory failure");
			case (0x6700) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Wrong SW length");
			case (0x6800) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Communications error");
			case (0x6883) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Last chain command expected");
			case (0x6884) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Command chaining not supported");
			case (0x6982) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Security status not satisified");
			case (0x6983) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Authentication method blocked");
			case (0x6984) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Data invalid");
			case (0x6985) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Conditions not satisfied");
			case (0x6988) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Incorrect secure messaging");
			case (0x6999) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Applet select failed");
			case (0x6A80) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Wrong data");
			case (0x6A81) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Function not supported");
			case (0x6A82) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "File not found");
			case (0x6A83) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Record not found");
			case (0x6A84) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Not enough memory space in file");
			case (0x6A86) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Incorrect P1/P2");
			case (0x6B00) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Wrong parameters P1/P2");
			case (0x6C00) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "Wrong LE field");
			case (0x6D00) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "INS not supported");
			case (0x6E00) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "CLA not supported");
			case (0x6F00) : throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation: " + "SW Unknown");
		}
		throw new PritanexIOException("Module returned error due to ISO/IEC 7816 violation " + PritanexUtil.getHexString(errorData));
	}

	private int convertFrameProtocolToCardType(short frameProtocol) {
		int cardType;
		switch(frameProtocol) {
			// Frame protocols map to card types; 0x02 and 0x0C both give 27, and 0x03 and 0x0D
			// both give 28. Unlisted protocols give -1.
			case (0x01) : cardType = 13; break;
			case (0x02) :                                             // ISO 14443A
			case (0x0C) : cardType = 27; break;
			case (0x03) : cardType = 28; break;                       // ISO 14443B
			case (0x04) : cardType = 0; break;
			case (0x05) : cardType = 0; break;
			case (0x06) : cardType = 19; break;
			case (0x07) : cardType = 19; break;
			case (0x08) : cardType = 19; break;
			case (0x0D) : cardType = 28; break;
			default  : cardType = -1; break;
		}
		return cardType;
	}

	@Override
	public String formatAsString(byte[] serialNumber) {
		// 9, 11 and 12 bytes are the lengths of the text that reFormatPACsAsWiegand builds, so
		// these are shown as text and everything else as hex.
		if (serialNumber.length == 9 || serialNumber.length == 11 || serialNumber.length == 12) {
			return new String(serialNumber);
		}
		else {
			return PritanexUtil.getHexString(serialNumber);
		}
	}
}
