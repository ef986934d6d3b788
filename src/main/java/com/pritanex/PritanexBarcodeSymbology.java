/*
 * Maps the integer barcode symbology codes to their names, where the codes are what
 * PritanexBarcode.dispatchScannedEvent passes to listeners as symbologyType. The class holds only
 * static int constants plus one lookup method, and it cannot be instantiated.
 * getSymbologyStringFromIndex turns a code back into the text of its constant's identifier, and
 * any code that no constant below UNKNOWN matches gives "UNKNOWN".
 */
package com.pritanex;

/**
 * Barcode symbology constants.
 * The symbology is reported as an int in barcodeScanned events.
 */
public final class PritanexBarcodeSymbology {
	/**
	 * Dummy constructor - do not create an instance of this class.
	 */
	private PritanexBarcodeSymbology(){ // do not create

	}

	/**
	 * No case in the switch below uses this value, so 90 reaches the default branch and is named
	 * "UNKNOWN" in the same way as any code that is not listed.
	 */
	public static final int UNKNOWN = 90;

	/**
	 * Each constant from here down is a case label in getSymbologyStringFromIndex, so the values
	 * must stay distinct, because a duplicate label will not compile. A constant added here also
	 * needs its own case, or its code will come back as "UNKNOWN".
	 */
	public static final int AUSTPOST = 97;
	public static final int AZTEC = 122;
	public static final int BC412 = 78;
	public static final int BRITISH = 105;
	public static final int CANADIAN = 99;
	public static final int CHINA = 81;
	public static final int CODABAR = 67;
	public static final int CODABLOCK_A = 68;
	public static final int CODABLOCK_F = 72;
	public static final int CODE11 = 74;
	public static final int CODE128 = 66;
	/**
	 * The lowercase k is kept in the name string as well, so the returned text matches this
	 * identifier exactly.
	 */
	public static final int CODE16k = 54;
	public static final int CODE26 = 86;
	public static final int CODE39 = 75;
	public static final int CODE49 = 57;
	public static final int CODE93 = 76;
	public static final int CODEONE = 49;
	public static final int COUPON = 85;
	public static final int D25 = 50;
	public static final int DATAMATRIX = 100;
	public static final int EAN128 = 56;
	public static final int EAN13 = 70;
	public static final int EAN8 = 71;
	public static final int EANCOMPOSITE = 101;
	public static final int INTER2OF5 = 73;
	public static final int ISBN = 98;
	public static final int ISSN = 115;
	public static final int JAPANESE = 106;
	public static final int KOREA = 107;
	public static final int MATRIX2OF5 = 88;
	public static final int MAXICODE = 120;
	public static final int MICROPDF417 = 117;
	public static final int MSI = 77;
	public static final int NETHERLANDS = 110;
	public static final int OCR = 48;
	public static final int PDF417 = 42;
	public static final int PLANET = 109;
	public static final int PLESSEY = 80;
	public static final int POSI = 111;
	public static final int POSTNET = 112;
	public static final int QR = 113;
	public static final int RSS14 = 82;
	public static final int RSSEXPANDED = 89;
	public static final int RSSLIMITED = 87;
	public static final int STANDARD2OF5 = 83;
	public static final int TELEPEN = 84;
	public static final int TLC = 116;
	public static final int TRIOPTIC39 = 79;
	public static final int UPCA = 65;
	public static final int UPCE = 69;


	/**
	 * Returns the name of a symbology constant.
	 * @param symbology one of the symbology constants of this class.
	 * @return the constant's name, or "UNKNOWN" if it is not a known symbology.
	 */
	public static final String getSymbologyStringFromIndex(int symbology){
		// Every branch, including default, assigns s before the break, which satisfies definite
		// assignment and means the method never returns null.
		String s;

		// The lookup is a plain match on the int value. For example, 113 matches QR and returns
		// "QR", 66 matches CODE128 and returns "CODE128", and 42 returns "PDF417".
		switch(symbology){
		// The cases are not in the order of the constants above, so search by name rather than by
		// position when you edit or add one.
		case OCR:
			s = "OCR";
			break;
    case AUSTPOST:
    	s = "AUSTPOST";
    	break;
    case BC412:
    	s = "BC412";
    	break;
    case BRITISH:
    	s = "BRITISH";
    	break;
    case CANADIAN:
    	s = "CANADIAN";
    	break;
    case CHINA:
    	s = "CHINA";
    	break;
    case CODABAR:
    	s = "CODABAR";
    	break;
    case CODABLOCK_A:
    	s = "CODABLOCK_A";
    	break;
    case CODABLOCK_F:
    	s = "CODABLOCK_F";
    	break;
    case CODE11:
    	s = "CODE11";
    	break;
    case CODE128:
    	s = "CODE128";
    	break;
    case CODE16k:
    	s = "CODE16k";
    	break;
    case CODE26:
    	s = "CODE26";
    	break;
    case CODE39:
    	s = "CODE39";
    	break;
    case CODE49:
    	s = "CODE49";
    	break;
    case CODE93:
    	s = "CODE93";
    	break;
    case COUPON:
    	s = "COUPON";
    	break;
    case EAN128:
    	s = "EAN128";
    	break;
    case EAN13:
    	s = "EAN13";
    	break;
    case EAN8:
    	s = "EAN8";
    	break;
    case EANCOMPOSITE:
    	s = "EANCOMPOSITE";
    	break;
    case INTER2OF5:
    	s = "INTER2OF5";
    	break;
    case ISBN:
    	s = "ISBN";
    	break;
    case ISSN:
    	s = "ISSN";
    	break;
    case JAPANESE:
    	s = "JAPANESE";
    	break;
    case KOREA:
    	s = "KOREA";
    	break;
    case MATRIX2OF5:
    	s = "MATRIX2OF5";
    	break;
    case MSI:
    	s = "MSI";
    	break;
    case NETHERLANDS:
    	s = "NETHERLANDS";
    	break;
    case PLANET:
    	s = "PLANET";
    	break;
    case PLESSEY:
    	s = "PLESSEY";
    	break;
    case POSI:
    	s = "POSI";
    	break;
    case POSTNET:
    	s = "POSTNET";
    	break;
    case RSS14:
    	s = "RSS14";
    	break;
    case RSSEXPANDED:
    	s = "RSSEXPANDED";
    	break;
    case RSSLIMITED:
    	s = "RSSLIMITED";
    	break;
    case CODEONE:
    	s = "CODEONE";
    	break;
    case STANDARD2OF5:
    	s = "STANDARD2OF5";
    	break;
    case D25:
    	s = "D25";
    	break;
    case TELEPEN:
    	s = "TELEPEN";
    	break;
    case TRIOPTIC39:
    	s = "TRIOPTIC39";
    	break;
    case UPCA:
    	s = "UPCA";
    	break;
    case UPCE:
    	s = "UPCE";
    	break;
    case AZTEC:
    	s = "AZTEC";
    	break;
    case DATAMATRIX:
    	s = "DATAMATRIX";
    	break;
    case MAXICODE:
    	s = "MAXICODE";
    	break;
    case MICROPDF417:
    	s = "MICROPDF417";
    	break;
    case PDF417:
    	s = "PDF417";
    	break;
    case QR:
    	s = "QR";
    	break;
    case TLC:
    	s = "TLC";
    	break;
    // Codes that match no case, such as 0, a negative number or 90, fall through to here, so
    // callers get a printable name for any int they pass in.
    default:
    	s = "UNKNOWN";
    	break;
		}

		return s;
	}
}
