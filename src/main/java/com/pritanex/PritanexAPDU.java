package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class wraps an ISO 7816-4 Application Protocol Data Unit (APDU).
 * Values not provided in the constructor default to 0 for un-needed bytes.
 *
 * ISO 7816-4 APDUs have 4 header bytes, then several optional bytes.
 * There are 4 APDU "Cases".
 * If only the header is present, it is "Case 1".
 * Adding Le byte(s) makes it "Case 2".
 * Adding Lc byte(s) and data makes it "Case 3".
 * Adding Lc byte(s), data, and Le byte(s) makes it "Case 4".
 *
 * The getCase() method returns the APDU Case.  Le bytes typically denote
 * either the number of data bytes the program expects in the response,
 * or the maximum number of bytes the program is willing to accept in the response.
 * For example, to send a Case 2 APDU where it wants at most 0x20 bytes in the response:
 * 00 A8 00 00 20
 *
 * A Case 3 example is <00 10 00 00 06 11 22 33 44 55 66>.
 *
 * The Lc and Le bytes can be extended to encode as two-byte little-endian
 * values, preceded by a zero byte:
 * <CLA INS P1 P2 00 Lc_LSB Lc_MSB [... data ...] LE_LSB LE_MSB>.
 *
 * APDU Cases:
 * <pre>
      Case 1:   <CLA INS P1 P2>
      Case 2S:  <CLA INS P1 P2 LE> LE can range from 0 to 255 inclusive (0 encodes 256).
      Case 3S:  <CLA INS P1 P2 Lc [... data ...]> Lc must range from 1 to 255 inclusive.
      Case 4S:  <CLA INS P1 P2 Lc [... data ...] LE>
      Case 2E:  <CLA INS P1 P2 00 LE_LSB LE_MSB> 0x0000 encodes 65536.
      Case 3E:  <CLA INS P1 P2 00 Lc_LSB Lc_MSB [... data ...]> Lc must range from 1 to 65535 inclusive.
      Case 4E:  <CLA INS P1 P2 00 Lc_LSB Lc_MSB [... data ...] LE_LSB LE_MSB>
 * </pre>
 *
 * Note that Le bytes are encoded as follows:
 * Standard Encoding:
 * <pre>
    LE Byte          Value
    --------------   --------------
    0x00             256
    0x01-0xFF        1-255
   </pre>
 * Extended Encoding:
 * <pre>
    LE Bytes (LSB MSB)   Value
    ------------------   --------------
    0x00 0x00            65536
    otherwise            0x0001-0xFFFF
   </pre>
 */
public final class PritanexAPDU implements Parcelable {
	/**
	 * Bumped when the parcel layout grows; the Parcel constructor treats a parcel that ends after
	 * apduCase as version 1.
	 */
	private static final int PRITANEX_SDK_APDU_VERSION = 2;
	/**
	 * Used by Android to rebuild the APDU from a Parcel; it must read fields in exactly the order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<PritanexAPDU> CREATOR = new Parcelable.Creator<PritanexAPDU>() {
	    public PritanexAPDU createFromParcel(Parcel in) {
		return new PritanexAPDU(in);
	    }

	    public PritanexAPDU[] newArray(int size) {
		return new PritanexAPDU[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here is the wire contract with the Parcel constructor: header, data, le,
		// case, then version, extended flag and ne. New fields may only be appended, or older
		// readers break.
		out.writeInt(this.cla); // CLA
		out.writeInt(this.ins); // INS
		out.writeInt(this.p1); // P1
		out.writeInt(this.p2); // P2

		out.writeByteArray(data); // Data

		out.writeInt(this.le);
		out.writeInt(this.apduCase);
		out.writeInt(this.sdkAPDUVersion);
		// Written as an int rather than a boolean so the layout stays a plain sequence of ints
		// after the data array.
		if(this.apduIsExtended){
			out.writeInt(1);
		}else{
			out.writeInt(0);
		}
		out.writeInt(this.ne);
	}

	/**
	 * Reads a parcel from either a version 1 or a later writer, so the first six fields must keep
	 * their position.
	 */
	private PritanexAPDU(Parcel in) {

		this.cla = in.readInt(); // CLA
		this.ins = in.readInt(); // INS
		this.p1 = in.readInt(); // P1
		this.p2 = in.readInt(); // P2

		data = in.createByteArray();

		le = in.readInt();
		apduCase = in.readInt();


		// Version 1 parcels end here; later versions also carry version, extended flag and Ne
		if(in.dataAvail() == 0){
			sdkAPDUVersion = 1;
			apduIsExtended = false;
			// Version 1 parcels carry no ne, so it is rebuilt from the one-byte le, where 0 means
			// 256; for example le 0x20 gives ne 32.
			if(this.le == 0){
				this.ne = 256;
			}else{
				this.ne = le;
			}
		}else{
			sdkAPDUVersion = in.readInt();
			apduIsExtended = (in.readInt() != 0);
			this.ne = in.readInt();
		}

	}


	// Variables
	private final int cla; // 0x00 - 0xFF
	private final int ins; // 0x00 - 0xFF
	private final int p1; // 0x00 - 0xFF
	private final int p2; // 0x00 - 0xFF
	private final int apduCase; // 1,2,3, or 4
	private final boolean apduIsExtended; // Lc/Le are written in the extended (two-byte) form
	private final byte[] data; // data length in the range of 0 to 65535 bytes
	/**
	 * Every constructor sets this to 0, so encoding reads ne, never le.
	 */
	private final int le; // 0 for newly built APDUs; the expected length is kept in ne
	/**
	 * Stays 0 for Case 1 and Case 3, since those send no Le.
	 */
	private final int ne; // 1 - 65536, internal use only
	private final int sdkAPDUVersion;

	/**
	 * Create a Case 1 APDU.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.apduCase = 1;
		// An empty array rather than null, so getNc, getLcData and writeToParcel work for every
		// case.
		this.data = new byte[0];
		this.le = 0;
		this.ne = 0;
		this.apduIsExtended = false;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
	}
	/**
	 * Create a Case 2S APDU, with le specified.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 * @param le 0 to 255 inclusive, 0 = 256.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2, int le) {
		// Checked against the raw byte value before it becomes ne, so 0 is allowed and maps to
		// 256.
		if(le < 0 || le > 255){
			throw new IllegalArgumentException("le must be between 0 and 255 inclusive (0 encodes 256)");
		}

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = 0;
		this.apduCase = 2;
		this.data = new byte[0];
		if(le == 0)
			this.ne = 256;
		else
			this.ne = le;
		this.apduIsExtended = false;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
	}

	/**
	 * Create a Case 2E APDU with le specified.
	 * Normally you don't need to use this (Case 2S).
	 * @param version must be "v2" to use this method.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 * @param ne 1 to 65536 inclusive
	 */
	public PritanexAPDU(String version, int cla, int ins, int p1, int p2, int ne) {
		// The version string only separates this ne-based constructor from the le-based ones; any
		// other value is rejected.
		if(!version.equals("v2"))
			throw new IllegalArgumentException("version must be \"v2\" ");
		if(ne == 0)
			throw new IllegalArgumentException("ne cannot be zero - did you want a Case 1 APDU?");
		// Negative ne is not rejected here; only zero and values above 65536 are.
		if(ne > 65536)
			throw new IllegalArgumentException("ne must be in the range 1 to 65536 inclusive.");

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = 0;
		this.apduCase = 2;
		this.data = new byte[0];
		this.ne = ne;
		// ne up to 256 still fits a single Le byte, with 256 encoded as 0, so only larger values
		// force the extended form.
		if(ne > 256){
			this.apduIsExtended = true;
		}else{
			this.apduIsExtended = false;
		}
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
	}

	/**
	 * Create a Case 3 APDU with data specified.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 * @param data 1 to 65535 bytes; more than 255 makes the APDU extended.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2, byte data[]) {

		if(data == null)
			throw new NullPointerException();

		// Zero-length data is rejected because Case 3 requires Lc of at least 1; use the Case 1
		// constructor for no data.
		if(data.length < 1 || data.length > 65535)
			throw new IllegalArgumentException("data length must be between 1 and 65535 inclusive");

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		// The caller's array is kept as is, so later changes to it alter this APDU; getLcData
		// hands back a clone for that reason.
		this.data = data;
		this.apduCase = 3;
		this.le = 0;
		this.ne = 0;
		// Up to 255 bytes fits a one-byte Lc; 256 or more needs the three-byte Lc form.
		if(data.length > 255){
			this.apduIsExtended = true;
		}else{
			this.apduIsExtended = false;
		}
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
	}

	/**
	 * Create a Case 4S APDU with data and le specified.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 * @param data 1 to 255 bytes.
	 * @param le 0 to 255 inclusive, 0 = 256.
	 */
	public PritanexAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
		if(data == null)
			throw new NullPointerException();

		if(le < 0 || le > 255){
			throw new IllegalArgumentException("le must be between 0 and 255 inclusive (0 encodes 256)");
		}

		// The standard form caps data at 255 because Lc is a single byte here; use the "v2"
		// constructor for more.
		if(data.length < 1 || data.length > 255)
			throw new IllegalArgumentException("data length must be between 1 and 255 inclusive");

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.le = 0;
		this.apduCase = 4;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;

		this.apduIsExtended = false;
		if(le == 0)
			this.ne = 256;
		else
			this.ne = le;
	}

	/**
	 * Create a Case 4E APDU with data and le specified.
	 * Normally you won't use this constructor.
	 * @param version must be "v2" to use this method.
	 * @param cla Must be 0-255.
	 * @param ins Must be 0-255.
	 * @param p1 Must be 0-255.
	 * @param p2 Must be 0-255.
	 * @param data 1 to 65535 bytes; up to 255 bytes with ne <= 256 gives Case 4S, otherwise Case 4E.
	 * @param ne Min = 1; Max = 65536
	 */
	public PritanexAPDU(String version, int cla, int ins, int p1, int p2, byte[] data, int ne) {
		if(!version.equals("v2"))
			throw new IllegalArgumentException("version must be \"v2\" ");
		if(data == null)
			throw new NullPointerException();
		if(ne == 0)
			throw new IllegalArgumentException("ne cannot be zero - did you want a Case 3 APDU?");
		if(ne > 65536)
			throw new IllegalArgumentException("ne must be in the range 1 to 65536 inclusive.");
		if(data.length < 1 || data.length > 65535)
			throw new IllegalArgumentException("data length must be between 1 and 65535 inclusive");

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.le = 0;
		this.apduCase = 4;
		this.sdkAPDUVersion = PRITANEX_SDK_APDU_VERSION;
		this.ne = ne;
		// Extended applies to both Lc and Le at once, so either a long response or long data moves
		// both fields to two bytes.
		if(ne > 256 || data.length > 255){
			this.apduIsExtended = true;
		}else{
			this.apduIsExtended = false;
		}

	}

	/**
	 * Computes the integer equivalent of a one-byte APDU length encoding.
	 * 0, for example, means 256 long (as for LE 0).
	 * @param length a LE or Lc byte with value 0 or 1-255.
	 * @return integer value represented by the length byte.
	 */
	private static int getEncodedNumber(byte length){
		// A zero length byte reads as 256, the Le meaning; for Lc this yields a length that the
		// later stream length checks must still match.
		if(length == 0)
			return 256;
		return (int)length & 0xff;
	}

	/**
	 * Computes the integer equivalent of a two-byte APDU length encoding.
	 * 0, for example, means 65536 long (as for LE 0x00 0x00).
	 * Least significant byte comes first.
	 * @param lengthLittle Least significant byte
	 * @param lengthBig Most significant byte.
	 * @return integer value represented by the length bytes.
	 */
	private static int getEncodedNumber(byte lengthLittle, byte lengthBig){
		if(lengthLittle == 0 && lengthBig == 0)
			return 65536;
		// Least significant byte first, for example 0x34 0x12 gives 0x1234 = 4660.
		return ((int)lengthLittle & 0xff) + (((int)lengthBig & 0xff) * 256);
	}

	/**
	 * Create an APDU from an APDU byte stream.
	 * LE bytes are interpreted as representing maximum values.
	 * @param apduStream the raw APDU bytes.
	 * @return the APDU, or null if the stream is not a valid APDU.
	 */
	public static PritanexAPDU fromStream(byte[] apduStream){
		// Null is an error, while a malformed stream just returns null.
		if(apduStream == null)
			throw new IllegalArgumentException("apduStream is null");

		PritanexAPDU apdu = null;
		if(apduStream.length < 4){
			apdu = null; // not an APDU if less than 4 bytes long
		}else{
			int cla = (int)apduStream[0] & 0xff;
			int ins = (int)apduStream[1] & 0xff;
			int p1 = (int)apduStream[2] & 0xff;
			int p2 = (int)apduStream[3] & 0xff;
			// Lengths are checked in a fixed order; 5, and 7 with the extended marker 0 as fifth
			// byte, are claimed as Case 2 before any Case 3 check.
			if(apduStream.length == 4){ // Case 1 <C> <I> <P1> <P2>
				apdu = new PritanexAPDU(cla, ins, p1, p2);
			}else if(apduStream.length == 5){ // Case 2S <C> <I> <P1> <P2> <le> (1 to 255 -> 1 to 255, 0 -> 256)
				int ne = getEncodedNumber(apduStream[4]);
				apdu = new PritanexAPDU("v2", cla, ins, p1, p2, ne);
			}else if(apduStream.length == 7 && apduStream[4] == (byte)0){ // Case 2E <C> <I> <P1> <P2> 0x00 le le (0x0000 = 65536, 0x0001 = 1, 0xffff = 65535)
				int ne = getEncodedNumber(apduStream[5], apduStream[6]);
				apdu = new PritanexAPDU("v2", cla, ins, p1, p2, ne);
			}else if(apduStream.length == (getEncodedNumber(apduStream[4]) + 5)){ // Case 3S <C> <I> <P1> <P2> <Lc> [... data ...]
				int nc = getEncodedNumber(apduStream[4]);
				byte data[] = new byte[nc];
				System.arraycopy(apduStream, 5, data, 0, nc);
				apdu = new PritanexAPDU(cla, ins, p1, p2, data);
			}else if((apduStream.length > 7) && (apduStream.length == (getEncodedNumber(apduStream[5], apduStream[6]) + 7))){ // Case 3E <C> <I> <P1> <P2> 0x00 <Lc> <Lc> [... data ...]
				int nc = getEncodedNumber(apduStream[5], apduStream[6]);
				byte data[] = new byte[nc];
				System.arraycopy(apduStream, 7, data, 0, nc);
				apdu = new PritanexAPDU(cla, ins, p1, p2, data);
			}else if((apduStream.length > 6) && (apduStream.length == (getEncodedNumber(apduStream[4]) + 6))){ // Case 4S <C> <I> <P1> <P2> <Lc> [... data ...] <le>
				int nc = getEncodedNumber(apduStream[4]);
				byte data[] = new byte[nc];
				System.arraycopy(apduStream, 5, data, 0, nc);
				int ne = getEncodedNumber(apduStream[5 + nc]);
				// Built through the ne constructor, which picks standard or extended from ne and
				// data length rather than from the stream.
				apdu = new PritanexAPDU("v2", cla, ins, p1, p2, data, ne);
			}else if((apduStream.length > 9) && (apduStream.length == (getEncodedNumber(apduStream[5], apduStream[6]) + 9))){ // Case 4E <C> <I> <P1> <P2> 0x00 <Lc> <Lc> [... data ...] <le> <le>
				int nc = getEncodedNumber(apduStream[5], apduStream[6]);
				byte data[] = new byte[nc];
				System.arraycopy(apduStream, 7, data, 0, nc);
				// The two Le bytes sit right after the data, at 7 + Nc and 8 + Nc.
				int ne = getEncodedNumber(apduStream[7 + nc], apduStream[8 + nc]);
				apdu = new PritanexAPDU("v2", cla, ins, p1, p2, data, ne);
			}
		}

		// Any length matching no case falls through and returns null.
		return apdu;
	}

	/**
	 * Get the header bytes of the APDU
	 * @return A byte array of 4 bytes: CLA, INS, P1, P2.
	 */
	public byte[] getAPDUHeader(){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.cla);
		out.write(this.ins);
		out.write(this.p1);
		out.write(this.p2);

		return out.toByteArray();
	}

	private int encodeNumberExtended(int n){
		if(n == 65536){
			return 0; // 0 = 65536
		}else{
			return n; // don't change
		}
	}

	private int encodeNumberStandard(int n){
		if(n == 256){
			return 0; // 0 = 256
		}else{
			return n; // don't change
		}
	}

	/**
	 * Get the APDU as the byte[] to send to the card.
	 * @return A byte array holding the encoded APDU.
	 */
	public byte[] getAPDU(){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.cla);
		out.write(this.ins);
		out.write(this.p1);
		out.write(this.p2);

		// Lc and data come before Le, so this block must run before the Le block for Case 4.
		if(this.apduCase == 3 || this.apduCase == 4){
			if(this.apduIsExtended){
				// The single 0 byte marks extended form and is written once for the whole APDU.
				out.write(0); // indicates extended APDU

				// little-endian encoding of Lc
				int lc = this.data.length; // value in the 1 - 65535 range
				out.write(lc & 0xff);
				// If Lc is bigger than 0xff, write upper byte of lc, else write a zero
				out.write((lc / 256) & 0xff);
			}else{
				int lc = this.data.length;
				out.write(lc & 0xff); // Lc as a length-of-one-byte int
			}
			try {
				out.write(this.data);
			} catch (IOException e) {
			}
		}

		if(this.apduCase == 2 || this.apduCase == 4){
			if(this.apduIsExtended){
				int le = encodeNumberExtended(this.ne); // encode Ne value for extended LE bytes

				// Case 4E already wrote the 0 marker before Lc; writing it again would shift every
				// later byte.
				if(this.apduCase != 4){
					// Case 2 needs the leading zero; Case 4 already wrote it before Lc
					out.write(0);
				}

				// little-endian encoding of le
				// 65536 -> 00 00
				// 65535 -> ff ff
				// 1 to 65534 -> little endian le values (65534 = 0xfe 0xff)

				out.write(le & 0xff);
				// With ne 65536 the encoded value is 0, giving 00 00; for example 300 gives 2C 01.
				out.write((le / 256) & 0xff);
			}else{
				int le = encodeNumberStandard(this.ne);
				// Only values up to 255 reach here, because ne of 256 is encoded as 0.
				out.write(le); // LE in range 0 to 255
			}
		}

		return out.toByteArray();
	}

	/*
	 * Returns the expected response length, or 0 if none is expected.
	 */
	int getNe(){
		return ne;
	}

	/**
	 * Get the CLA.
	 * @return the CLA byte.
	 */
	public int getCLA(){
		return cla;
	}

	/**
	 * Get the INS.
	 * @return the INS byte.
	 */
	public int getINS(){
		return ins;
	}

	/**
	 * Get the P1.
	 * @return the P1 byte.
	 */
	public int getP1(){
		return p1;
	}

	/**
	 * Get the P2.
	 * @return the P2 byte.
	 */
	public int getP2(){
		return p2;
	}

	/**
	 * Returns the number of LC data bytes this APDU will send.
	 * @return the number of LC data bytes this APDU will send.
	 */
	public int getNc(){
		return data.length;
	}

	/**
	 * Return a copy of the data bytes of this APDU in an array.
	 * @return A copy of the data in the APDU.
	 */
	public byte[] getLcData()
	{
		// A clone, so callers cannot change the APDU's stored data.
		return data.clone();
	}

	/**
	 * Gets the APDU "Case", where Case 2E, for example, would
	 * be "2E".
	 * @return the APDU Case, where Case 2E is "2E".
	 */
	public String getCase(){
		// Case 1 reports "1S", since its extended flag is always false.
		String t = "S";
		if(apduIsExtended)
			t = "E";
		return Integer.toString(apduCase) + t;
	}

	/**
	 * Gets the APDU case as an integer, where 1, 2, 3, or 4
	 * reflect ISO7816 Case 1, 2, etc.
	 * @return 1 for Case 1, 2 for Case 2, etc.
	 */
	public int getCaseInteger(){
		return apduCase;
	}

	/**
	 * If this APDU uses extended Lc/Le length encoding, it returns true.
	 */
	public boolean isExtendedAPDU(){
		return apduIsExtended;
	}

	/**
	 * Returns the LE bytes of this APDU wrapped in an array.
	 * Extended APDUs return two LE bytes (little-endian).
	 * Standard APDUs return one LE byte.
	 */
	public byte[] getLeBytes(){
		if(apduIsExtended){
			// 65536 -> 00 00
			// 65535 -> ff ff
			// 1 to 65534 -> little endian le values (65534 = 0xfe 0xff)
			if(ne == 65536){
				return new byte[]{0, 0};
			}else{
				return new byte[]{(byte)(ne & 0xff), (byte)((ne / 256) & 0xff)};
			}
		}else{
			// 256 -> 00
			// 1 to 255 -> le byte value
			if(ne == 256)
				return new byte[]{0};
			else
				return new byte[]{(byte)ne}; // we don't store 256 in le, but 0, so we use ne here
		}
	}

	/**
	 * Returns the APDU as a hexadecimal string.
	 */
	@Override
	public String toString(){
		// Shows the exact bytes getAPDU would send, so the string follows the chosen standard or
		// extended form.
		return PritanexUtil.getHexString(getAPDU());
	}
}
