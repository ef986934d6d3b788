package com.pritanex;


/**
 * This class contains functions that are common for all cards supporting the
 * ISO 14443 part 4. As a difference to the other ISO 14443, Part
 * 4 cards doesn't need to entry passthrough mode, each function is wrapped in
 * passthrough.
 */
class ISO14443Part4 {

	/**
	 * Returns true if this module supports any card of ISO 14443 Part 4.
	 */
	static boolean isISO14443Part4Supported() {
		// Part 4 support is the union of the two reader backends; selectCard, exchangeData and
		// powerdownImpl check them in this same order, Philips first.
		return ProxcardPhilips.isPhilipsSupported()
			|| ProxcardiClassSE.isPritanexHIDiClassSESupported();
	}

	/**
	 * Returns true if a card is selected. Provides a unified card selection API
	 * regardless of implementing proxcard SDK.
	 */
	static boolean selectCard() 
			throws PritanexFunctionNotSupportedException,
				   PritanexNotConnectedException,
				   PritanexBusyException,
				   PritanexProxcardNoCardInFieldException,
				   PritanexIOException {
		boolean success = true;
		
		// Each backend branch opens and closes its own passthrough session, so callers never need
		// to enter passthrough themselves.
		if (ProxcardPhilips.isPhilipsSupported()) {
			// Powering the field down first resets any card already activated, so the search below
			// starts from a fresh card state.
			ISO14443A.powerdownImpl();
			com.pritanex.Util.sleep(8);

			ByteArrayOutputStream sakUID = new ByteArrayOutputStream();
			// The returned SAK and the UID written into sakUID are both kept in the card info
			// built below.
			int sak = ISO14443A.findPICCPrivate(sakUID);

			// An empty UID stream, or a SAK without the ISO 14443-4 bit 0x20, means no Type A T=CL
			// card answered, and the Type B search runs instead.
			if (sakUID != null && sakUID.toByteArray().length > 0 && sakUID.size() > 0 && (sak & 0x20) != 0) {
				// ISO14443 Part 4 compatible card detected
				ProxcardPhilips instance = ProxcardPhilips.getInstance();
				try {
					instance.enterPassthrough();
					// If a card is found, send RATS
					byte[] atr = instance.sendRATS(5, ISO14443CardInfo.getAssignedCID());
					ProxcardPhilips.iSO14443CardInfo = ISO14443CardInfo.CardInfoWithTypeA(sakUID.toByteArray(), sak, atr);
					// sleep for startup frame guard time after a card has entered
					// the field
					Logging.log("Sleeping for startup guard time delay (ms): "
							+ ProxcardPhilips.iSO14443CardInfo
									.getStartupFrameGuardTimeMilliseconds());
					// No command may reach the card before its startup frame guard time has
					// passed, so the sleep happens inside the passthrough session.
					com.pritanex.Util
							.sleep(ProxcardPhilips.iSO14443CardInfo.getStartupFrameGuardTimeMilliseconds());
				} finally {
					instance.exitPassthrough();
				}
			} else {
				// Resets the field again before the Type B search, so the earlier Type A attempt
				// leaves no state behind.
				powerdownImpl();
				com.pritanex.Util.sleep(8);
				// no ISO 14443 Part 3 / Type A card, check for ISO 14443 Part 3 / Type B
				byte[] uid = ISO14443BHelper.findPICCImpl();
				if (uid != null) {
					// A null select response counts as failure, the same as finding no card.
					byte[] resp = ISO14443BHelper.selectPICCImpl(uid);
					if(resp == null)
						success = false;
				} else {
					// no card found
					success = false;
				}
			}
		} else if (ProxcardiClassSE.isPritanexHIDiClassSESupported()) {
			ProxcardiClassSE instance = ProxcardiClassSE.getInstance();

			// holder for 14443 object
			PritanexProxcardDataType tempNoTransmitType = new PritanexProxcardDataType();

			// Up to five scans, each trying Type A first and then Type B; the loop stops at the
			// first scan that finds a card.
			int maxTries = 5;
			instance.enterPassthrough();
			try {
				for (int count = 0; count < maxTries; count++) {
					try {
						try {
							// only check for 14443 objects
							instance.scanFieldForCard(tempNoTransmitType,
									ProxcardiClassSE.frameProtocol_ISO14443A);
						} catch (PritanexProxcardNoCardInFieldException e) {
							// no Type A card, try Type B
							instance.scanFieldForCard(tempNoTransmitType,
									ProxcardiClassSE.frameProtocol_ISO14443B);
						}
					} catch (PritanexProxcardNoCardInFieldException e) {
						// ignore, continue the loop
						continue;
					}

					// Reached only when a scan succeeded; a scan that finds no card continues the
					// loop instead.
					break;
				}
			} finally {
				instance.exitPassthrough();
			}

			// When every try fails, the result is judged only by the UID length in the holder.
			if (tempNoTransmitType.uid.length > 0) {
				Logging.log("Found card: "
						+ com.pritanex.PritanexUtil.getHexString(tempNoTransmitType.uid));
				Logging.log("Type: "
						+ PritanexProxcard.TYPE.getString(tempNoTransmitType.type));
			}
			else {
				success = false;
			}
		} else {
			// Thrown when neither backend is present, so callers can tell missing support apart
			// from a missing card.
			throw new PritanexFunctionNotSupportedException();
		}
		
		return success;
	}

	/**
	 *  Exchanges data with a ISO14443 Part 4 card. 
	 */
	static byte[] exchangeData(byte[] command) 
			throws PritanexFunctionNotSupportedException, 
				   PritanexNotConnectedException, 
				   PritanexBusyException,
				   PritanexProxcardNoCardInFieldException,
				   PritanexIOException {
		if (ProxcardPhilips.isPhilipsSupported()) {
			ProxcardPhilips instance = ProxcardPhilips.getInstance();
			instance.enterPassthrough();
			try {
				// The finally block closes passthrough even if the exchange throws.
				return instance.exchangeDataISO14443Part4(command);
			} finally {
				instance.exitPassthrough();
			}
		}
		else if (ProxcardiClassSE.isPritanexHIDiClassSESupported()) {
			ProxcardiClassSE instance = ProxcardiClassSE.getInstance();
			instance.enterPassthrough();
			try {
				return instance.transmitAPDU(command);
			} finally {
				instance.exitPassthrough();
			}
		}
		else {
			throw new PritanexFunctionNotSupportedException();
		}
	}

	/**
	 *  Powers down the cards in the field 
	 */
	static void powerdownImpl() 
			throws PritanexFunctionNotSupportedException, 
				   PritanexNotConnectedException, 
				   PritanexBusyException {
		if (ProxcardPhilips.isPhilipsSupported()) {
			ProxcardPhilips instance = ProxcardPhilips.getInstance();
			instance.enterPassthrough();
			try {
				instance.powerDown();
			} finally {
				instance.exitPassthrough();
			}
		}
		else if (ProxcardiClassSE.isPritanexHIDiClassSESupported()) {
			ProxcardiClassSE instance = ProxcardiClassSE.getInstance();
			instance.enterPassthrough();
			try {
				instance.powerOff();
			} finally {
				instance.exitPassthrough();
			}
		}
		else {
			throw new PritanexFunctionNotSupportedException();
		}
	}
}
