/*
 * Builds the commands for a key-exchange handshake and for secure messaging with a chip, and
 * checks and decrypts protected responses. A caller selects the application, gets the 8-byte card
 * challenge, and passes it with a session to build the mutual-authentication command. After that,
 * each command is wrapped by getProtectedAPDU and each response is unwrapped by getDataFromRAPDU.
 * Both read the session's SSC, which getProtectedAPDU increments before computing its MAC.
 * computeMac and padByteArray supply the 8-byte DES MAC and the 0x80 padding used throughout.
 */
package com.pritanex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CryptoICAO9303 {

	public static PritanexAPDU getSelectAppCommand(){
		// SELECT (INS 0xA4) with P1 0x04 picks the application by these AID bytes; P2 0x0C asks
		// for no file control data in reply.
		byte[] aid = {(byte)0xa0,0,0,2,0x47,0x10,1};
		PritanexAPDU apdu = new PritanexAPDU(0x00,0xA4,0x04,0x0C,aid);
		return apdu;
	}

	public static PritanexAPDU getRNDICCRequest(){
		// GET CHALLENGE (INS 0x84); 8 is the expected length, matching the RNDICC that the next
		// method takes.
		PritanexAPDU apdu = new PritanexAPDU(0x00,0x84,0x00,0x00,8);
		return apdu;
	}

	public static PritanexAPDU getMutualAuthenticateFromRndICC(byte[] RNDICC, SecureDocSession session) {
		byte[] RNDIFD = CryptoUtil.generateRandomBytes(8);

		byte[] KIFD = CryptoUtil.generateRandomBytes(16);
		// The session keeps K.IFD, because the command carries it only in encrypted form.
		session.setKifd(KIFD);

		ByteArrayOutputStream S = new ByteArrayOutputStream();
		S.write(RNDIFD, 0, RNDIFD.length);
		S.write(RNDICC, 0, RNDICC.length);
		S.write(KIFD, 0, KIFD.length);

		// With an 8-byte RNDICC, S is 8+8+16 = 32 bytes, a multiple of 8, so the NoPadding
		// 3DES-CBC (kEnc, zero IV) gives a 32-byte EIFD.
		byte[] EIFD = CryptoUtil.tripleDESCBCEncryption(session.getkEnc(), new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, S.toByteArray());
		byte[] MIFD = computeMac(session.getkMac(), EIFD);

		byte[] byteCommand = new byte[EIFD.length + MIFD.length];
		System.arraycopy(EIFD, 0, byteCommand, 0, EIFD.length);
		System.arraycopy(MIFD, 0, byteCommand, EIFD.length, MIFD.length);
		// Command data is 32 + 8 = 40 bytes, and 0x28 = 40 is the length expected back.
		PritanexAPDU apdu = new PritanexAPDU(0x00,0x82,0x00,0x00,byteCommand,0x28);
		return apdu;
	}


	public static byte[] getDataFromRAPDU(byte[] rapdu, SecureDocSession session) throws PritanexIOException {
		// Each search starts at an offset equal to the summed lengths of the objects found before
		// it; an absent object yields null and adds nothing.
		byte[] do87 = extractDO((byte) 0x87, rapdu, 0);
		int offset = do87 == null ? 0 : do87.length;
		byte[] do99 = extractDO((byte) 0x99, rapdu, offset);
		if (do99 != null)
			offset += do99.length;
		byte[] do8e = extractDO((byte) 0x8E, rapdu, offset);
		// The caller has already advanced the SSC for this response (SecureDocument.verifyRAPDU).
		byte[] K = session.getSSC();
		// MAC input is SSC followed by the whole DO87 and DO99 tag-length-value bytes; computeMac
		// pads it.
		if (do87 != null)
			K = Util.concat(K, do87);
		if (do99 != null)
			K = Util.concat(K, do99);
		byte[] cc = extractDOdata(do8e);
		// A missing or malformed DO8E gives cc == null and is rejected like a wrong MAC;
		// decryption happens only after the check passes.
		if (cc == null || !Arrays.equals(cc, computeMac(session.getkSMac(), K)))
			throw new PritanexIOException("Error: Invalid response MAC");
		byte[] encryptedData = extractDOdata(do87);
		byte[] decryptedData = CryptoUtil.tripleDESCBCDecryption(session.getkSEnc(), new byte[]{0,0,0,0,0,0,0,0}, encryptedData);;
		return removePadding(decryptedData);
	}

	private static byte[] removePadding(byte[] b){

		// Skips trailing 0x00 bytes, then cuts at a 0x80 marker: 41 42 80 00 00 00 00 00 returns
		// 41 42. Without a 0x80 marker the array is returned unchanged.
		int i = b.length - 1;
		while(i >= 0 && b[i]==0x00){
			i--;
		}

		if(i >= 0 && b[i]==(byte)0x80){
			byte[] rd = new byte[i];
			System.arraycopy(b,0,rd,0,rd.length);
			b = rd;
		}

		return b;
	}



	private static byte[] extractDOdata(byte[] dataObject) {
		byte[] data;
		if(dataObject == null || dataObject.length < 2)
			data = null;
		else if (dataObject[0] == (byte)0x87) {
			// In DO87 the first value byte is a padding indicator, so the copy starts after it and
			// is one byte shorter: 87 09 01 + 8 bytes gives len 9, addlen 3, 8 bytes from index 3.
			// Any other length form gives null.
			int len = asn1DataLength(dataObject,0);
			int addlen = 0;
			if (Util.unsigned(dataObject[1]) <= 0x7F)
				addlen = 3;
			else if (Util.unsigned(dataObject[1]) == 0x81)
				addlen = 4;
			else if (Util.unsigned(dataObject[1]) == 0x82)
				addlen = 5;

			if (addlen == 0 || len < 1 || addlen + len - 1 > dataObject.length) {
				data = null;
			} else {
				data = new byte[len - 1];
				System.arraycopy(dataObject, addlen, data, 0, data.length);
			}

		} else {
			// Other tags are read with a one-byte length only: 8E 08 + 8 bytes yields 8 bytes from
			// index 2.
			int len = Util.unsigned(dataObject[1]);
			if (2 + len > dataObject.length) {
				data = null;
			} else {
				data = new byte[len];
				System.arraycopy(dataObject, 2, data, 0, data.length);
			}
		}

		return data;
	}
	/**
	 * Reads the BER length after the tag: up to 0x7F is the length itself, 0x81 takes one more
	 * byte, and 0x82 takes two big-endian bytes (82 01 04 gives 260). Any other form gives 0.
	 */
	private static int asn1DataLength(byte[] asn1Data, int startByte){
		int len = 0;
		if (Util.unsigned(asn1Data[startByte + 1]) <= 0x7F)
			len = Util.unsigned(asn1Data[startByte + 1]);
		else if (Util.unsigned(asn1Data[startByte + 1]) == 0x81)
			len = Util.unsigned(asn1Data[startByte + 2]);
		else if (Util.unsigned(asn1Data[startByte + 1]) == 0x82)
			len = Util.unsigned(asn1Data[startByte + 2]) * 256 + Util.unsigned(asn1Data[startByte + 3]);
		return len;
	}

	private static byte[] extractDO(byte DOID, byte[] rapdu, int startByte) throws PritanexIOException {
		// Returns the first matching tag at or after startByte, with its length and value; null if
		// absent. A truncated header or value throws.
		for (int i = startByte; i < rapdu.length; i++) {
			if (rapdu[i] == DOID) {
				if (i + 1 >= rapdu.length)
					throw new PritanexIOException("Error: Partial transfer caused invalid data");

				int addlen = 2;
				if (rapdu[i + 1] == (byte)0x81)
					addlen = 3;
				else if (rapdu[i+1] == (byte)0x82)
					addlen = 4;

				if (i + addlen > rapdu.length)
					throw new PritanexIOException("Error: Partial transfer caused invalid data");

				int len = asn1DataLength(rapdu,i);

				byte b[] = new byte[len + addlen];
				try {
					System.arraycopy(rapdu, i, b, 0, b.length);
				} catch (ArrayIndexOutOfBoundsException e) {
					//Reader probably did a partial transfer
					throw new PritanexIOException("Error: Partial transfer caused invalid data");

				}
				return b;
			}
		}
		return null;
	}

	public static byte[] getProtectedAPDU(PritanexAPDU apdu, SecureDocSession session) {
		boolean buildDO97;
		// Le leads to DO97; command data leads to DO87 for an even INS or DO85 for an odd one,
		// never both.
		if (apdu.getNe() > 0) //there is le data
			buildDO97 = true;
		else
			buildDO97 = false;

		boolean buildDO87;
		if (apdu.getNc() > 0 && apdu.getINS() % 2 == 0) //even INS with command data
			buildDO87 = true;
		else
			buildDO87 = false;

		boolean buildDO85;
		if (apdu.getNc() > 0 && apdu.getINS() % 2 > 0) //odd INS with command data
			buildDO85 = true;
		else
			buildDO85 = false;


		ByteArrayOutputStream protectedAPDU = new ByteArrayOutputStream();
		ByteArrayOutputStream dataObject = new ByteArrayOutputStream();

		byte[] cmdHeader = apdu.getAPDUHeader();
		//mark the class byte for secure messaging: 0x0C | cmdHeader[0]
		cmdHeader[0] = (byte) (0x0C | cmdHeader[0]);
		byte[] paddedHeader = padByteArray(cmdHeader);

		protectedAPDU.write(cmdHeader, 0, cmdHeader.length); //write down the first 4 bytes

		byte[] M;
		if (buildDO87 || buildDO85) // build DO87 or DO85
		{
			byte[] paddedData = padByteArray(apdu.getLcData());
			byte[] encryptedData = CryptoUtil.tripleDESCBCEncryption(session.getkSEnc(),
					new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, paddedData);

			if (buildDO87)
				dataObject.write(0x87);
			if (buildDO85)
				dataObject.write(0x85);

			dataObject.write((byte) encryptedData.length + 1);
			// This padding indicator is the byte that extractDOdata drops on the response side.
			dataObject.write(0x01);
			dataObject.write(encryptedData, 0, encryptedData.length);
		}
		if (buildDO97) {
			ByteArrayOutputStream do97 = new ByteArrayOutputStream();
			byte[] leBytes = apdu.getLeBytes();
			do97.write(0x97);
			do97.write(leBytes.length);
			do97.write(leBytes, 0, leBytes.length);
			byte[] do97Bytes = do97.toByteArray();
			dataObject.write(do97Bytes, 0, do97Bytes.length);
		}

		M = Util.concat(paddedHeader, dataObject.toByteArray());

		// Incremented before it is read, so the MAC uses the new SSC value.
		session.incrementSSC();
		byte[] N = Util.concat(session.getSSC(), M);
		byte[] CC = computeMac(session.getkSMac(), N);


		dataObject.write(0x8E);
		dataObject.write(0x08);
		dataObject.write(CC, 0, CC.length);


		byte[] dataObjectBytes = dataObject.toByteArray();
		// Lc counts all data objects including the 10-byte DO8E; the final 0x00 is Le.
		protectedAPDU.write(dataObject.size());
		protectedAPDU.write(dataObjectBytes, 0, dataObjectBytes.length);
		protectedAPDU.write(0x00);



		return protectedAPDU.toByteArray();
	}

	/**
	 * Runs DES-CBC under the first 8 key bytes over the padded input from a zero block, then
	 * decrypts the last block with the second 8 bytes and encrypts it again with the first 8. A
	 * 5-byte input pads to one block.
	 */
	public static byte[] computeMac(byte[] key, byte[] plaintext) {
		byte[] ka = Util.subArray(key,0,8);
		byte[] kb = Util.subArray(key,8,8);
		byte[] current = new byte[8];

		byte[] mac = new byte[]{0, 0, 0, 0, 0, 0, 0, 0}; //IV - initial vector
		byte[] bs = padByteArray(plaintext);
		for(int i = 0;i<bs.length;i+=8){
			System.arraycopy(bs,i,current,0,8);
			mac = Util.xorArrays(current,mac);
			byte[] temp = CryptoUtil.DESEncryption(ka, mac, new byte[8]); // cbc mode
			mac = Util.subArray(temp,0,8);
		}
		mac = CryptoUtil.DESDecryption(kb,mac,new byte[8]);
		return CryptoUtil.DESEncryption(ka, mac, new byte[8]); //zero IV
	}

	private static byte[] padByteArray(byte data[]) {
		// Always appends 0x80 and then zeros up to a multiple of 8: 5 bytes become 8, and 8 bytes
		// become 16.
		byte[] tempdata = new byte[data.length + 8];

		int i = 0;
		for (i = 0; i < data.length; i++)
			tempdata[i] = data[i];

		tempdata[i++] = (byte) 0x80;
		while (i % 8 != 0) {
			tempdata[i] = (byte) 0x00;
			i++;
		}
		byte[] filledArray = new byte[i];
		System.arraycopy(tempdata, 0, filledArray, 0, i);
		return filledArray;
	}
}
