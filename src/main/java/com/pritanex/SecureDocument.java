/*
 * Reads one elementary file from a travel document or driving licence chip through a
 * SecureDocSession, always in this order: select the application, run basic access control, select
 * the file, read the BER-TLV tag and length one byte at a time, then read the body in 220-byte
 * blocks. MRTDDataStream holds the file offset shared by all reads of one call, and each read is
 * tried up to six times. Block progress is sent to registered callbacks by session type. The
 * singleton keeps no state of its own; all state lives in the session and the per-call stream.
 */
package com.pritanex;

import android.os.RemoteException;


public class SecureDocument {

	private static final SecureDocument instance = new SecureDocument();
	
	private SecureDocument() { }
	
	public static SecureDocument getInstance() { return instance; }
	
	/**
	 * Only ICAO9303 and EUDL sessions produce callbacks; for any other session type the update is
	 * dropped.
	 */
	protected void dispatchProgressUpdate(SecureDocSession session, final int percentage) {
		if (session.getSessionType() == SecureDocSession.DocumentType.ICAO9303) {
			PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
					new RemotePritanexEventRunner() {
						public void run(IPritanexCallback cb) throws RemoteException {
							cb.pritanexMRTD_progressUpdate(percentage);
						}
					});			
		} else if (session.getSessionType() == SecureDocSession.DocumentType.EUDL) {
			PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(
					new RemotePritanexEventRunner() {
						public void run(IPritanexCallback cb) throws RemoteException {
							cb.pritanexEUDL_progressUpdate(percentage);
						}
					});			
		}
	}
	
	public PritanexBerTlv getDataFromMRZ(SecureDocSession session, int fileID)
			throws PritanexIOException, PritanexFunctionNotSupportedException, 
				PritanexBusyException, PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {
		session.startSession();

		// The file ID is split big-endian into two bytes, for example 0x011E gives {0x01, 0x1E};
		// bits above 16 are ignored.
		byte[] fileIDArray = new byte[2];
		
		fileIDArray[0] = (byte)((fileID >> 8) & 0xff);
		fileIDArray[1] = (byte)(fileID & 0xff);

		// Collects the tag and length bytes as they are read, then the body, so PritanexBerTlv
		// receives the whole TLV and not just its value.
		ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
		int readPacketSize = 220;

		// Order matters: BAC keys must be loaded before selectEF and the reads wrap their commands
		// with session.getSecureAPDU.
		selectApp(session);
		authenticateAndEstablishBACSession(session);
		selectEF(fileIDArray, session);

		MRTDDataStream dataStream = new MRTDDataStream();

		Logging.log("Reading tag from file");
		
		int tag = dataStream.readTagFromFile(readBuffer, session);

		Logging.log("Tag: " + tag);
		Logging.log("Reading length from file");
		
		// Read the length
		int length = dataStream.readLengthFromFile(readBuffer, session);

		Logging.log("Length: " + length);
		
		// Blocks to read
		int numReads = length / readPacketSize;
		// remaining data to read
		int leftOvers = (length - (numReads * readPacketSize));
		// Read all the data in packet sized blocks
		Logging.log("Reading file from chip");
		
		// Example: length 500 gives numReads 2 and leftOvers 60, sending progress 50 and 100 and
		// then a 60-byte read. When length is under 220 the loop never runs, so no progress is
		// sent and the division by numReads never happens.
		for (int i = 0; i < numReads; i++) {
			byte[] nextBlock = dataStream.readBlock(readPacketSize, session);
			readBuffer.write(nextBlock);
			int percentage = ((i + 1) * 100) / numReads;
			dispatchProgressUpdate(session, percentage);
		}

		// Read the remaining data
		byte[] nextBlock = leftOvers > 0 ? dataStream.readBlock(leftOvers, session) : new byte[0];

		// Writing an empty array for a zero remainder leaves the buffer unchanged.
		readBuffer.write(nextBlock);

		Logging.log("Returning data");

		// Parse the data into tags
		return new PritanexBerTlv(readBuffer.toByteArray());
	}

	private void selectApp(SecureDocSession session)
			throws PritanexFunctionNotSupportedException, PritanexBusyException,
			PritanexIOException, PritanexNotConnectedException,
			PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
			PritanexSmartcardNoCardPresentException {
		Logging.log("Selecting ICAO application");
		byte[] response = session.exchangeData(session.getSelectAppCommand()
				.getAPDU());

		PritanexResponseAPDU responseAPDU = new PritanexResponseAPDU(response);

		if (!responseAPDU.isSuccessful())
			throw new PritanexIOException(responseAPDU.getAPDUStatus());

		Logging.log("Selecting ICAO application success");
	}

	/**
	 * Gets the card challenge, builds a mutual authenticate command from it and, on success, loads
	 * session keys. A failed challenge throws, but a failed mutual authenticate only logs and
	 * continues without loading keys, so the reads later choose their decoding by
	 * session.isBACProtected().
	 */
	private void authenticateAndEstablishBACSession(SecureDocSession session)
			throws PritanexFunctionNotSupportedException, PritanexBusyException,
			PritanexIOException, PritanexNotConnectedException,
			PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
			PritanexSmartcardNoCardPresentException {
		
		Logging.log("Authenticating for basic access control");
		
		PritanexAPDU rndICCRequest = CryptoICAO9303.getRNDICCRequest();
		byte[] response = session.exchangeData(rndICCRequest.getAPDU());

		PritanexResponseAPDU responseAPDU = new PritanexResponseAPDU(response);

		if (!responseAPDU.isSuccessful())
			throw new PritanexIOException("Unable to retrieve rnd.ICC from card, "
					+ responseAPDU.getAPDUStatus());

		byte[] rndICC = responseAPDU.getData();

		PritanexAPDU cmdData = CryptoICAO9303.getMutualAuthenticateFromRndICC(rndICC, session);

		response = session.exchangeData(cmdData.getAPDU());
		
		PritanexResponseAPDU mutualAuthResponseAPDU = new PritanexResponseAPDU(response);

		if (!mutualAuthResponseAPDU.isSuccessful()) {
			Logging.log("Warning: card does not support BAC.");
		} else {
			Logging.log("Authenticate for BAC success");
			// setting up session BAC session keys
			session.loadKeysFromMutualAuthResponse(mutualAuthResponseAPDU);
		}
	}

	private PritanexResponseAPDU selectEF(byte[] fid, SecureDocSession session)
			throws PritanexFunctionNotSupportedException, PritanexBusyException,
			PritanexIOException, PritanexNotConnectedException,
			PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
			PritanexSmartcardNoCardPresentException {
		Logging.log("Selecting EF " + PritanexUtil.getHexString(fid));
		// Builds a SELECT command (INS 0xA4) with P1 2, P2 0x0C and the two-byte file ID as data,
		// then wraps it for secure messaging.
		PritanexAPDU apdu = new PritanexAPDU(0, 0xA4, 2, 0xc, fid);

		byte[] pAPDU = session.getSecureAPDU(apdu);

		byte[] resp = session.exchangeData(pAPDU);

		PritanexResponseAPDU response = new PritanexResponseAPDU(resp);

		Logging.log("Response: " + response.getAPDU());

		if (!verifyRAPDU(session, resp)) {
		}

		return response;
	}

	// Advances the send sequence counter; the response itself is not checked
	private boolean verifyRAPDU(SecureDocSession session, byte[] rapdu) {

		session.incrementSSC();

		return true;
	}

	private class MRTDDataStream {

		/**
		 * Offset of the next unread byte in the selected file. It is shared by readByte and
		 * readBlock so that the header and body are read back to back.
		 */
		private int readPointer = 0;

		/**
		 * 
		 * @return a byte in the range of 0 to 255, or -1 if the end of the
		 *         stream has been reached.
		 * @throws PritanexSmartcardNoCardPresentException
		 * @throws PritanexSmartcardException
		 * @throws PritanexProxcardNoCardInFieldException
		 * @throws PritanexNotConnectedException
		 * @throws PritanexIOException
		 * @throws PritanexBusyException
		 * @throws PritanexFunctionNotSupportedException
		 */
		public int readByte(SecureDocSession session)
				throws PritanexFunctionNotSupportedException,
				PritanexBusyException, PritanexIOException,
				PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {
			// Each byte costs one full command exchange. The pointer advances even when nothing
			// comes back, in which case -1 is returned.
			byte[] firstByte = readDataFromFileWithRetries(readPointer++, 1,
					session);

			if (firstByte == null || firstByte.length < 1) {
				return -1;
			}

			return firstByte[0] & 0xff;
		}

		/**
		 * Reads the given block of bytes from the file
		 * 
		 * @param length
		 * @return
		 * @throws PritanexSmartcardNoCardPresentException
		 * @throws PritanexSmartcardException
		 * @throws PritanexProxcardNoCardInFieldException
		 * @throws PritanexNotConnectedException
		 * @throws PritanexIOException
		 * @throws PritanexBusyException
		 * @throws PritanexFunctionNotSupportedException
		 */
		public byte[] readBlock(int length, SecureDocSession session)
				throws PritanexFunctionNotSupportedException,
				PritanexBusyException, PritanexIOException,
				PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {
			// The pointer advances by the requested length, whatever length the card actually
			// returns.
			byte[] ret = readDataFromFileWithRetries(readPointer, length,
					session);
			readPointer += length;
			return ret;
		}

		private byte[] readDataFromFileWithRetries(int offset, int length,
				SecureDocSession session)
				throws PritanexProxcardNoCardInFieldException,
				PritanexFunctionNotSupportedException, PritanexBusyException,
				PritanexIOException, PritanexNotConnectedException,
				PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
			byte[] ret = new byte[0];
			// Counts 6 down to 1. IO errors and no-card-in-field errors are retried, and on the
			// last attempt they are rethrown. Every other exception propagates on the first
			// failure.
			for (int i = 6; i != 0; --i) {
				try {
					ret = readDataFromSelectedFile(offset, length, session);
				} catch (PritanexIOException gsioe) {
					if (i == 1) {
						throw gsioe;
					}
					continue;
				} catch (PritanexProxcardNoCardInFieldException e) {
					if (i == 1) {
						throw e;
					}
					continue;
				}
				break;
			}
			return ret;
		}

		private byte[] readDataFromSelectedFile(int offset, int length, SecureDocSession session)
				throws PritanexFunctionNotSupportedException,
				PritanexBusyException, PritanexIOException,
				PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {

			// The cast keeps only 16 bits of the offset; the two bytes go into P1 and P2 as tmp[1]
			// and then tmp[0].
			byte[] tmp = Util.convertShortToByteArray((short) offset);

			PritanexAPDU apdu = new PritanexAPDU(0, 0xB0, tmp[1], tmp[0], length);

			byte[] pAPDU = session.getSecureAPDU(apdu);

			byte[] resp = session.exchangeData(pAPDU);
			PritanexResponseAPDU response = new PritanexResponseAPDU(resp);
			// An unsuccessful status becomes a PritanexIOException, which the retry loop above
			// catches.
			if (!response.isSuccessful()) {
				Logging.log("Received unsuccessful response: " + PritanexUtil.getHexString(response.getAPDU()));
				throw new PritanexIOException("Card returned unsuccessful IO during read.");
			}

			// The send sequence counter advances only after a successful status; a failed read
			// throws before reaching this line.
			verifyRAPDU(session, resp);

			// BAC-protected sessions unwrap the response through CryptoICAO9303; otherwise the
			// plain response data is returned.
			return (session.isBACProtected()) ? CryptoICAO9303
					.getDataFromRAPDU(resp, session) : response
					.getData();
		}

		/*
		 * Reads a BER tag from the file, skipping leading zero bytes. If the
		 * low five bits of the first byte are all set, further tag bytes follow
		 * for as long as their high bit is set.
		 */

		private int readTagFromFile(ByteArrayOutputStream ba, SecureDocSession session)
				throws PritanexIOException,
				PritanexFunctionNotSupportedException, PritanexBusyException,
				PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {

			// Leading zero bytes are skipped but still written to ba. Example: 0x5F has low five
			// bits 0x1F, so the next byte 0x1F is read; its high bit is clear, which ends the tag
			// at 0x5F1F.
			int i = 0;
			while (i == 0) {
				i = readByte(session);
				if (i < 0)
					throw new PritanexIOException("EOF while reading tag from MRTD");

				ba.write(i);
			}

			int tag = i;
			if ((i & 0x1F) == 0x1F) // Multi-byte tag
			{
				do {
					i = readByte(session);
					if (i < 0)
						throw new PritanexIOException("EOF while reading tag from MRTD");

					ba.write(i);
					tag = (tag << 8) | i;
				} while ((i & 0x80) != 0);
			}
			
			return tag;
		}

		private int readLengthFromFile(ByteArrayOutputStream ba, SecureDocSession session)
				throws PritanexIOException,
				PritanexFunctionNotSupportedException, PritanexBusyException,
				PritanexNotConnectedException,
				PritanexProxcardNoCardInFieldException, PritanexSmartcardException,
				PritanexSmartcardNoCardPresentException {

			// Short form: 0x45 gives 69. Long form: 0x82 means two length bytes follow, so 0x82
			// 0x01 0xF4 gives 500. More than four length bytes, or a value above 0x7FFFFFFF, is
			// rejected.
			int i = readByte(session);
			if (i < 0)
				throw new PritanexIOException("EOF while reading length from MRTD");

			ba.write(i);

			// Determine length
			int length;

			if (i < 0x80) {
				// One byte length - Definite short form
				length = i;
			} else {
				// Multiple byte length - Definite long form
				i &= 0x7f;

				if (i > 4)
					throw new PritanexIOException(
							"Length is longer than 2GB - this is unsupported");

				long longLength = 0;

				while (i-- > 0) {
					int c = readByte(session);

					if (c < 0)
						throw new PritanexIOException("EOF while reading length from MRTD");

					ba.write(c);
					longLength = (longLength << 8) | c;
				}

				if (longLength > 0x7fffffffL)
					throw new PritanexIOException("Length is longer than 2GB - this is unsupported");

				length = (int) longLength;
			}

			return length;
		}
	}

}
