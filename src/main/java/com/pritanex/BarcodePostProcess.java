/*
 * Rewrites the text of a decoded barcode in place, according to its symbology byte and the user's
 * boolean preferences. postProcessBarcodeData is the only entry point. It first checks whether a
 * Code 128 read carries the EAN-128 prefix and, if so, changes the symbology. It then dispatches
 * on the symbology to the private converters, each of which replaces barcodeData.barcode with a
 * new string. Reformatting steps run before the steps that drop the number system or check digit,
 * so those removals act on the reformatted text.
 */
package com.pritanex;

import java.io.ByteArrayOutputStream;

/**
 * Stateless holder of static helpers; every helper reads and writes only the BarcodeDataType
 * passed in.
 */
final class BarcodePostProcess {

	/**
	 * Mutates barcodeData.barcode and possibly barcodeData.symbology; a symbology not matched by
	 * the switch is left unchanged.
	 */
	public static void postProcessBarcodeData(BarcodeDataType barcodeData) {
		// Must run before the switch: a Code 128 read starting with "]c1" is relabelled '8' so
		// that the EAN128 branch below handles it.
		Code128ToEAN128Conversion(barcodeData);
		
		switch(barcodeData.symbology) {
			case (byte)'8':
				// EAN128
				Ean128Conversion(barcodeData);
				break;
			case (byte)'A':
				// UPC-A
				if(PritanexBase.instance.getBoolPreference("Symb.UPCA.UPCAtoEAN13ReformatBool false")) {
					UpcaToEan13Conversion(barcodeData);
				}
				if(!PritanexBase.instance.getBoolPreference("Symb.UPCA.txNumberSystemDigitBool true")) {
					// With the reformat on, the leading "0" it added is removed here, and the next
					// line removes the number system digit, e.g. "036000291452" becomes
					// "0036000291452", then "36000291452".
					if(PritanexBase.instance.getBoolPreference("Symb.UPCA.UPCAtoEAN13ReformatBool false")) GenericRemoveFirstDigit(barcodeData);
					GenericRemoveFirstDigit(barcodeData);
				}
				// Runs after any reformat, so the last character is still the UPC check digit.
				if(!PritanexBase.instance.getBoolPreference("Symb.UPCA.txCheckDigitBool true")) {
					GenericRemoveLastDigit(barcodeData);
				}
				break;
			case (byte)'E':
				// UPC-E
				if(PritanexBase.instance.getBoolPreference("Symb.UPCE.UPCEtoUPCAReformatBool false")) {
					// Expansion needs exactly 8 characters; otherwise the text is unchanged and
					// the removals below act on the short form.
					UpceToUpcaConversion(barcodeData);
				}
				if(!PritanexBase.instance.getBoolPreference("Symb.UPCE.txNumberSystemDigitBool true")) {
					GenericRemoveFirstDigit(barcodeData);
				}
				if(!PritanexBase.instance.getBoolPreference("Symb.UPCE.txCheckDigitBool true")) {
					GenericRemoveLastDigit(barcodeData);
				}
				break;
			case (byte)'F':
				// EAN13
				if(PritanexBase.instance.getBoolPreference("Symb.EAN13.ISBNConversionBool false")) {
					// A 13-digit "978" code becomes a 10-character ISBN with a recomputed check
					// digit.
					Ean13ToIsbnConversion(barcodeData);
				}
				if(PritanexBase.instance.getBoolPreference("Symb.EAN13.ISSNConversionBool false")) {
					// After an ISBN conversion the text is 10 characters long, so this length-13
					// check fails; at most one of the two conversions applies.
					Ean13ToIssnConversion(barcodeData);
				}
				// Runs after the conversions, so it drops the recomputed ISBN or ISSN check digit
				// rather than the EAN-13 one.
				if(!PritanexBase.instance.getBoolPreference("Symb.EAN13.txCheckDigitBool true")) {
					GenericRemoveLastDigit(barcodeData);
				}
				break;
			case (byte)'G':
				// EAN8
				if(PritanexBase.instance.getBoolPreference("Symb.EAN8.EAN8toEAN13ReformatBool false")) {
					Ean8ToEan13Conversion(barcodeData);
				}
				if(!PritanexBase.instance.getBoolPreference("Symb.EAN8.txCheckDigitBool true")) {
					GenericRemoveLastDigit(barcodeData);
				}
				break;
			case (byte)'K':
				// Code 39
				if(PritanexBase.instance.getBoolPreference("Symb.Code39.calcCheckDigitBool false")) {
					if(!PritanexBase.instance.getBoolPreference("Symb.Code39.txCheckDigitBool false")) {
						GenericRemoveLastDigit(barcodeData);
					}
				}
				if(PritanexBase.instance.getBoolPreference("Symb.Code39.fullASCIIReformatBool false")) {
					Code39FullAsciiConversion(barcodeData);
				}
				if(PritanexBase.instance.getBoolPreference("Symb.Code39.txStartStopBool false")) {
					// Added after full-ASCII decoding, so the '*' delimiters are never read as
					// escape sequences.
					Code39AddStartStop(barcodeData);
				}
				
				break;
			case (byte)'P':
				// Plessey
				if(PritanexBase.instance.getBoolPreference("Symb.Plessey.xToAConversionBool false")) {
					// The preference picks one direction, so only one of the letters X and A can
					// appear in the output.
					barcodeData.barcode = barcodeData.barcode.replace("X", "A");
				} else {
					barcodeData.barcode = barcodeData.barcode.replace("A", "X");
				}
				break;
		}
	}

	private static void plesseyAddCheckDigits(BarcodeDataType barcodeData) {

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte currentByte = 0;
		for(int i = 0; i < barcodeData.barcode.length(); i++) {
			if(i % 2 == 0) {
				currentByte = (byte) (plesseyConvertDigitToBits(barcodeData.barcode.charAt(i)) << 4);
			} else {
				currentByte = (byte) (plesseyConvertDigitToBits(barcodeData.barcode.charAt(i)) & 0x0F | currentByte);
				byteStream.write(currentByte);
				currentByte = (byte) 0xFF;

			}
		}
		if(Util.unsigned(currentByte) != 0xFF) {
			byteStream.write(currentByte);
		}
		byte crc = plesseyGetCRC8(byteStream.toByteArray());
		barcodeData.barcode += plesseyConvertNibbleToString((byte)((crc & 0xF0) >>> 4));
		barcodeData.barcode += plesseyConvertNibbleToString((byte)(crc & 0x0F));
	}

	private static byte plesseyGetCRC8(byte[] inSet) {

		int crc = 0;

		for(int i = 0; i < inSet.length; i++) {
			byte currentByte = inSet[i];
			crc = crc ^ currentByte;
			for(int j = 0; j < 8; j++) {
				if((crc & 0x0080) != 0) {
					crc = (crc << 1) ^ 0x01E9;
				} else {
					crc = crc << 1;
				}
			}
			crc = crc & 0x00FF;
		}
		return (byte ) (crc & 0x00FF);
	}
	private static String plesseyConvertNibbleToString(byte digit) {
		String s;
		switch(digit) {
			case 0x00:
				s = "0";
				break;
			case 0x08:
				s = "1";
				break;
			case 0x04:
				s = "2";
				break;
			case 0x0C:
				s = "3";
				break;
			case 0x02:
				s = "4";
				break;
			case 0x0A:
				s = "5";
				break;
			case 0x06:
				s = "6";
				break;
			case 0x0E:
				s = "7";
				break;
			case 0x01:
				s = "8";
				break;
			case 0x09:
				s = "9";
				break;
			case 0x05:
				s = "A";
				break;
			case 0x0D:
				s = "B";
				break;
			case 0x03:
				s = "C";
				break;
			case 0x0B:
				s = "D";
				break;
			case 0x07:
				s = "E";
				break;
			case 0x0F:
				s = "F";
				break;
			default:
				s = "";
				break;
		}

		return s;
	}

	private static byte plesseyConvertDigitToBits(char digit) {
		int i;
		switch(digit) {
			case '0':
				i = 0x00;
				break;
			case '1':
				i = 0x08;
				break;
			case '2':
				i = 0x04;
				break;
			case '3':
				i = 0x0C;
				break;
			case '4':
				i = 0x02;
				break;
			case '5':
				i = 0x0A;
				break;
			case '6':
				i = 0x06;
				break;
			case '7':
				i = 0x0E;
				break;
			case '8':
				i = 0x01;
				break;
			case '9':
				i = 0x09;
				break;
			case 'X':
			case 'A':
				i = 0x05;
				break;
			case 'B':
				i = 0x0D;
				break;
			case 'C':
				i = 0x03;
				break;
			case 'D':
				i = 0x0B;
				break;
			case 'E':
				i = 0x07;
				break;
			case 'F':
				i = 0x0F;
				break;
			default:
				i = 0x00;
				break;
		}
		return (byte) i;
	}

	/**
	 * An input of length 0 or 1 yields the empty string.
	 */
	private static void GenericRemoveLastDigit(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() > 1) {
			barcodeData.barcode = barcodeData.barcode.substring(0, barcodeData.barcode.length() - 1);
		} else {
			barcodeData.barcode = "";
		}

	}

	/**
	 * As with removing the last digit, an input of length 0 or 1 becomes empty.
	 */
	private static void GenericRemoveFirstDigit(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() > 1) {
			barcodeData.barcode = barcodeData.barcode.substring(1);
		} else {
			barcodeData.barcode = "";
		}

	}

	private static void Code128ToEAN128Conversion(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() > 2) {
			// Case-insensitive, so "]C1" also matches; the barcode text itself is not changed
			// here.
			if(barcodeData.barcode.substring(0, 3).equalsIgnoreCase("]c1")) {
				barcodeData.symbology = (byte) '8';
			}
		}
	}

	private static void Ean8ToEan13Conversion(BarcodeDataType barcodeData) {
		// Only exactly 8 characters are padded, giving 13; any other length passes unchanged.
		if (barcodeData.barcode.length() == 8) {
			barcodeData.barcode = "00000" + barcodeData.barcode;
		}
	}

	/**
	 * Expects all 10 ISBN characters but weights only the first nine, 10 down to 2; any other
	 * length yields an empty check digit.
	 */
	private static String IsbnCalculateCheckDigit(String isbn) {
		if(isbn.length() != 10) {
			return "";
		}
		int total = 0;
		for(int i = 0; i < 9; i++) {
			total += (isbn.charAt(i) - '0') * (10 - i);
		}
		// For "0306406157" the weighted sum is 130, and 130 % 11 is 9, so chk is 2. The outer % 11
		// turns a remainder of 0 into 0 rather than 11, and 10 is written as "X".
		int chk = (11 - (total % 11)) % 11;
		if(chk == 10) {
			return "X";
		} else {
			return Integer.toString(chk);
		}
	}

	private static void Ean13ToIsbnConversion(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() == 13) {
			if(barcodeData.barcode.startsWith("978")) {
				// Dropping the "978" prefix leaves 10 characters; the old check digit at index 9
				// is replaced by the recomputed one.
				String ISBNCode = barcodeData.barcode.substring(3);
				barcodeData.barcode = ISBNCode.substring(0, 9) + IsbnCalculateCheckDigit(ISBNCode);
			}
		}
	}

	/**
	 * Uses weights 8 down to 2 over exactly seven digits. For "0317847" the sum is 120 and 120 %
	 * 11 is 10, so the result is "1".
	 */
	private static String IssnCalculateCheckDigit(String issn) {
		if(issn.length() != 7) {
			return "";
		}
		int total = 0;
		for(int i = 0; i < 7; i++) {
			total += (issn.charAt(i) - '0') * (8 - i);
		}
		int chk = (11 - (total % 11)) % 11;
		if(chk == 10) {
			return "X";
		} else {
			return Integer.toString(chk);
		}
	}

	private static void Ean13ToIssnConversion(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() == 13) {
			if(barcodeData.barcode.startsWith("977")) {
				// Takes the seven digits after "977" and discards the last three EAN-13
				// characters, including its check digit.
				String IssnCode = barcodeData.barcode.substring(3, 10);
				barcodeData.barcode = IssnCode + IssnCalculateCheckDigit(IssnCode);
			}
		}
	}

	private static void UpcaToEan13Conversion(BarcodeDataType barcodeData) {
		// Only a 12-character UPC-A gets the leading "0"; other lengths are left alone.
		if (barcodeData.barcode.length() == 12) {
			barcodeData.barcode = "0" + barcodeData.barcode;
		}
	}

	/**
	 * Expands an 8-character UPC-E (number system, six data digits, check digit) to 12 UPC-A
	 * characters, keeping the number system and check digit. Other lengths, or a non-digit at
	 * index 6, leave the barcode unchanged.
	 */
	private static void UpceToUpcaConversion(BarcodeDataType barcodeData) {
		String upce = barcodeData.barcode;
		String upca;

		if(upce.length() != 8) {
			return;
		}

		// Index 6 is the last data digit, and it selects how the other five are spread. For
		// "04252614" it is '1', giving "042" + "1" + "0000" + "526" + "4" = "042100005264".
		char lastDigit = upce.charAt(6);

		if(lastDigit >= '0' && lastDigit <= '2') {
			// last digit follows the first two manufacturer digits,
			// the product digits follow 0000

			upca = 	upce.substring(0, 3) +
					lastDigit + "0000" +
					upce.substring(3, 6) +
					upce.charAt(7);
		} else if (lastDigit == '3') {

			// three manufacturer digits, two product digits after 00000

			upca = 	upce.substring(0, 4) +
					"00000" +
					upce.substring(4, 6) +
					upce.charAt(7);
		} else if (lastDigit == '4') {

			// four manufacturer digits, one product digit after 00000

			upca = 	upce.substring(0, 5) +
					"00000" +
					upce.charAt(5) +
					upce.charAt(7);

		} else if (lastDigit >= '5' && lastDigit <= '9') {

			// five manufacturer digits, the last digit is the product digit after 0000

			upca = 	upce.substring(0, 6) +
					"0000" +
					lastDigit +
					upce.charAt(7);

		} else {
			// invalid last digit
			return;
		}
		barcodeData.barcode = upca;
	}

	/**
	 * Decodes two-character Code 39 full-ASCII pairs, for example "+A" to 'a', "$A" to 0x01 and
	 * "%U" to NUL. Any character that does not start a recognised pair is copied as is.
	 */
	private static void Code39FullAsciiConversion(BarcodeDataType barcodeData) {
		final String barcode = barcodeData.barcode;
		StringBuffer newBarcode = new StringBuffer(barcode.length());

		int i = 0;
		while(i < barcode.length()) {
			char escapeChar = barcode.charAt(i);
			char follows = 0;
			boolean matched = false;

			// At the final character, follows stays 0; no case accepts 0, so a trailing escape
			// character is copied literally.
			if(i < barcode.length() - 1) {
				follows = barcode.charAt(i + 1);
			}

			switch(escapeChar) {
				case '$':
					if(follows>='A' && follows<='Z') {
						newBarcode.append((char)(follows-'A'+1));
						matched = true;
					}
					break;
				case '/':
					if(follows>='A' && follows<='L') {
						newBarcode.append((char)(follows-'A'+'!'));
						matched = true;
					} else if(follows=='O') {
						newBarcode.append('/');
						matched = true;
					} else if(follows=='Z') {
						newBarcode.append(':');
						matched = true;
					}
					break;
				case '+':
					if(follows>='A' && follows<='Z') {
						newBarcode.append((char)(follows-'A'+'a'));
						matched = true;
					}
					break;
				case '%':
					if(follows=='U') {
						newBarcode.append((char)0x00);
						matched = true;
					} else if(follows>='A' && follows<='E') {
						newBarcode.append((char)(follows-'A'+0x1B));
						matched = true;
					} else if(follows>='F' && follows<='J') {
						newBarcode.append((char)(follows-'F'+';'));
						matched = true;
					} else if(follows=='V') {
						newBarcode.append('@');
						matched = true;
					} else if(follows>='K' && follows<='O') {
						newBarcode.append((char)(follows-'K'+'['));
						matched = true;
					} else if(follows=='W') {
						newBarcode.append((char)0x60);
						matched = true;
					} else if(follows>='P' && follows<='T') {
						newBarcode.append((char)(follows-'P'+'{'));
						matched = true;
					} else if(follows=='X' || follows=='Y' || follows=='Z') {
						newBarcode.append((char)0x7F);
						matched = true;
					}
					break;
			}
			// A matched pair consumes both characters; otherwise one character is copied and the
			// scan moves on by one.
			if(matched) {
				i+=2;
			} else {
				newBarcode.append(escapeChar);
				i++;
			}
		}
		barcodeData.barcode = newBarcode.toString();
	}

	private static void Code39AddStartStop(BarcodeDataType barcodeData) {
		barcodeData.barcode = "*" + barcodeData.barcode + "*";
	}

	/**
	 * Guarantees the "]c1" prefix, then strips it again when the identifier is not to be
	 * transmitted; a barcode that is exactly "]c1" ends up empty.
	 */
	private static void Ean128Conversion(BarcodeDataType barcodeData) {
		if(barcodeData.barcode.length() < 3 || !barcodeData.barcode.substring(0, 3).equalsIgnoreCase("]c1")) {
			barcodeData.barcode = "]c1" + barcodeData.barcode;
		}

		// Stripping happens after the prefix is ensured, so exactly three characters are always
		// removed here.
		if(!PritanexBase.instance.getBoolPreference("Symb.Code128.txEan128IdentifierBool true")) {
			if(barcodeData.barcode.length() > 3) {
				barcodeData.barcode = barcodeData.barcode.substring(3);
			} else {
				barcodeData.barcode = "";
			}
		}
	}
}
