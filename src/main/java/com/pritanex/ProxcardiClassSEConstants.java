/*
 * Collects the one-byte and 16-bit codes for frames exchanged between the PRITANEX and SAM nodes:
 * node addresses, tags, frame protocols, message types, SAM command numbers, per-card API
 * operation numbers and error codes, plus the checksum table that ProxcardiClassSEPacket.updateCRC
 * reads. Each nested class is its own number space, and the same value recurs across them, e.g. 15
 * is SAM.SEC_CHANNEL_INIT_AUTH, CardAPI.SecureChannel.INIT_AUTH and
 * ErrorCode.PERSISTENT_MEMORY_OBJECT_NOT_FOUND, so a byte must be read against the class that fits
 * its place in the message. Apart from the table array, every member is a static final primitive.
 */
package com.pritanex;

public class ProxcardiClassSEConstants {
	/**
	 * The ProxcardiClassSEPacket(ASN1BER) constructor puts PRITANEX in the source and reply bytes
	 * and SAM in the destination byte.
	 */
	public static class NodeID {
		public static final byte PRITANEX = 0x44;
		public static final byte SAM = 0x0A;
	}
	
	/**
	 * Tags run 0 to 10 with 6 and 9 unassigned, so anything indexed by tag must allow for those
	 * gaps.
	 */
	public static class Tag {
		public static final byte PROTOCOL = 0;
		public static final byte CSN = 1;
		public static final byte ATS_ATQB_ATR = 2;
		public static final byte SAK = 3;
		public static final byte CID = 4;
		public static final byte FWI = 5;
		public static final byte DOTCL = 7;
		public static final byte FSD = 8;
		public static final byte SAM_RESPONSE = 10;
	}
	
	/**
	 * Consecutive codes 0 to 13, where 0 (HF_FIELD_OFF) is not a card protocol, so a test for an
	 * active protocol must exclude it.
	 */
	public static class FrameProtocol {
		public static final byte HF_FIELD_OFF = 0;
		public static final byte ISO15693 = 1;
		public static final byte ISO14443A = 2;
		public static final byte ISO14443B = 3;
		public static final byte ICLASS15693 = 4;
		public static final byte ICLASS14443B = 5;
		public static final byte FELICAOCTOC = 6;
		public static final byte FELICAOCTONONC = 7;
		public static final byte FELICAEASYLINK = 8;
		public static final byte MODULATIONFSK = 9;
		public static final byte MODULATIONASK = 10;
		public static final byte MODULATIONPSK = 11;
		public static final byte ISO14443A3 = 12;
		public static final byte ISO14443_2 = 13;
	}
	
	/**
	 * RESPONSE and ERRRESPONSE are 29 and 30 in decimal, the same numbers as
	 * SAM.SET_CONTENT_ELEMENT and SAM.GET_CONTENT_ELEMENT2.
	 */
	public static class MessageType {
		public static final byte SAM = 0;
		
		public static final byte RESPONSE = 0x1D;
		public static final byte ERRRESPONSE = 0x1E;
	}
	
	/**
	 * Values are listed out of numeric order and mix hex and decimal: 0x0F to 0x11 are 15 to 17,
	 * SCAN_FIELD_FOR_CARD and SCAN_FIELD_AND_PROCESS (6 and 7) sit at the end, and 5 is not used
	 * here but is CardAPI.PROCESS_CARD_API.
	 */
	public static class SAM {
		public static final byte GET_CONTENT_ELEMENT = 1;
		public static final byte GET_VERSION_INFO = 2;
		public static final byte SUSPEND_AUTONOMOUS_MODE = 3;
		public static final byte RESUME_AUTONOMOUS_MODE = 4;
	
		public static final byte SEC_CHANNEL_INIT_AUTH = 0x0F;
		public static final byte SEC_CHANNEL_CONTINUE_AUTH = 0x10;
		public static final byte SEC_CHANNEL_TERMINATE = 0x11;
		
		public static final byte TRACK_CARD = 18;
		
		public static final byte PROCESS_SNMP_MESSAGE = 20;
		
		public static final byte GET_SERIAL_NUMBER = 22;
		
		public static final byte GET_RANDOM_NUMBER = 28;
		public static final byte SET_CONTENT_ELEMENT = 29;
		public static final byte GET_CONTENT_ELEMENT2 = 30;
		
		public static final byte GET_LAST_REPORTED_CARD_INFO = 32;
		
		public static final byte SCAN_FIELD_FOR_CARD = 6;
		public static final byte SCAN_FIELD_AND_PROCESS = 7;
		
	}
	
	/**
	 * Every nested class but SecureChannel carries a distinct CARD_API number from 0 to 4, and
	 * operation codes restart at 0 in each, so an operation byte only has meaning beside its
	 * CARD_API byte; e.g. 2 is IClass.READ_4BLOCK but Mifare.READ_BLOCK.
	 */
	public static class CardAPI {
		public static final byte PROCESS_CARD_API = 5;
		/**
		 * CARD_API and SELECT are both 0, and operation 3 is unassigned, so MUTUAL_AUTH is 4.
		 */
		public static class IClass {
			public static final byte CARD_API = 0;
			
			public static final byte SELECT = 0;
			public static final byte READ_BLOCK = 1;
			public static final byte READ_4BLOCK = 2;
			public static final byte MUTUAL_AUTH = 4;
			public static final byte WRITE_BLOCK = 5;
		}
		
		public static class Mifare {
			public static final byte CARD_API = 1;
			
			public static final byte GET_RANDOM = 0;
			public static final byte GET_ENCRYPTED_RANDOM = 1;
			public static final byte READ_BLOCK = 2;
			public static final byte MUTUAL_AUTH = 3;
			public static final byte HALT = 4;
			public static final byte WRITE_BLOCK = 5;
		}
		
		public static class Desfire {
			public static final byte CARD_API = 2;
		
			public static final byte SELECT_APP = 0;
			public static final byte AUTH_NATIVE = 1;
			public static final byte AUTH_ISO = 2;
			public static final byte READ_DATA = 3;
			public static final byte WRITE_DATA = 4;
		}
		
		/**
		 * This class and Transmit_TCL define only a CARD_API number and no operation codes.
		 */
		public static class PCSC_Contactless {
			public static final byte CARD_API = 3;
		}
		
		public static class Transmit_TCL {
			public static final byte CARD_API = 4;
		}
		
		/**
		 * Has no CARD_API number, and LOAD_KEY (5) has the same value as PROCESS_CARD_API.
		 */
		public static class SecureChannel {
			public static final byte LOAD_KEY = 5;
			public static final byte INIT_AUTH = 15;
			public static final byte CONTINUE_AUTH = 16;
			public static final byte TERMINATE = 17;
		}
	}
	
	/**
	 * Holds one-byte codes (general, SIO, SNMP) and 16-bit ARTEMIS_ codes. Most 16-bit codes are a
	 * group base plus a low byte, so the high byte picks the group: 0xA0 PIV, 0xA1 ICLASS, 0xA2
	 * DESFIRE, 0xA4 PCSC_CONTACTLESS, 0xA5 MIFARE and MIFARE_PLUS, 0xA6 TAGIT, 0xA7 SEOS, 0xC0
	 * SNMP, 0xF0 last-processed status. Values of 0x8000 and above are cast to short and stored
	 * negative, e.g. 0xA605 is -23035, so a code read from two bytes into an int must be cast to
	 * short, or the constant masked with 0xFFFF, before comparing.
	 */
	public static class ErrorCode {
		/**
		 * Codes run 0 to 18 with 12 unused; STORAGE_FULL (16) is listed after 17 but keeps its own
		 * value.
		 */
		public static final byte COMMS = 0;
		public static final byte CARD_NOT_FOUND = 1;
		public static final byte LIST_READER = 2;
		public static final byte NOT_SUPPORTED = 3;
		public static final byte TLV_NOT_FOUND = 4;
		public static final byte TLV_MALFORMED = 5;
		public static final byte ISO7816EXCEPTION = 6;
		public static final byte PERSISTENT_UPDATE_ERROR = 7;
		public static final byte OUT_OF_VOLATILE_MEMORY = 8;
		public static final byte VOLATILE_MEMORY_TOO_FRAGMENTED = 9;
		public static final byte VOLATILE_MEMORY_OBJECT_NOT_FOUND = 10;
		public static final byte PERSISTENT_TRANSACTION_ERROR = 11;
		public static final byte OUT_OF_PERSISTENT_MEMORY = 13;
		public static final byte PERSISTENT_MEMORY_TOO_FRAGMENTED = 14;
		public static final byte PERSISTENT_MEMORY_OBJECT_NOT_FOUND = 15;
		public static final byte INVALID_STORE_OPERATION = 17;
		public static final byte STORAGE_FULL = 16;
		public static final byte STORE_ACCESS_LOCKED = 18;
		
		public static final byte SIO = 34;

		/**
		 * 60 is a one-byte code and is not the high byte of any 16-bit ARTEMIS_ value here.
		 */
		public static final byte ARTEMIS = 60;
		/**
		 * 0xA601 to 0xA605 lie outside ARTEMIS_MIFARE_BASE's 0xA5 group, and 0xA601, 0xA604 and
		 * 0xA605 equal ARTEMIS_TAGIT_HALT_ERROR, ARTEMIS_TAGIT_READ_BLOCK_ERROR and
		 * ARTEMIS_TAGIT_WRITE_BLOCK_ERROR, so a code alone cannot tell such a pair apart and one
		 * switch cannot name both as case labels.
		 */
		public static final short ARTEMIS_MIFARE_NO_BLOCK_ERROR = (short)0xA605;
		public static final short ARTEMIS_MIFARE_MAD_CRC_ERROR = (short)0xA604;
		public static final short ARTEMIS_MIFARE_NO_MAD_ERROR = (short)0xA603;
		public static final short ARTEMIS_MIFARE_KEY_SIZE_ERROR = (short)0xA602;
		public static final short ARTEMIS_MIFARE_KEYOID_NOT_FOUND = (short)0xA601;
		public static final short ARTEMIS_ISO7816_SW_INS_NOT_SUPPORTED = (short)0x6D00;
		public static final short ARTEMIS_ISO7816_SW_SECURITY_STATUS_NOT_SATISFIED = (short)0x6982;
		public static final short ARTEMIS_ISO7816_SW_COMMAND_NOT_ALLOWED= (short)0x6986;
		public static final short ARTEMIS_ISO7816_SW_CONDITIONS_NOT_SATISFIED = (short)0x6985;
		
		/**
		 * Operation errors add low bytes 0x01 to 0x09 to ARTEMIS_MIFARE_BASE, e.g. 0xA500 + 0x04 =
		 * 0xA504 for READ_BLOCK.
		 */
		public static final short ARTEMIS_MIFARE_READ_BLOCK_ERROR = (short)0xA504;
		public static final short ARTEMIS_MIFARE_WRITE_BLOCK_ERROR = (short)0xA505;
		public static final short ARTEMIS_MIFARE_MUTUAL_AUTH_ERROR = (short)0xA503;
		public static final short ARTEMIS_MIFARE_INCREMENT_BLOCK_ERROR = (short)0xA506;
		public static final short ARTEMIS_MIFARE_DECREMENT_BLOCK_ERROR = (short)0xA507;
		public static final short ARTEMIS_MIFARE_TRANSFER_BLOCK_ERROR = (short)0xA508;
		public static final short ARTEMIS_MIFARE_RESTORE_BLOCK_ERROR = (short)0xA509;
		public static final short ARTEMIS_MIFARE_HALT_ERROR = (short)0xA501;
		public static final short ARTEMIS_MIFARE_GET_RANDOM_ERROR = (short)0xA502;
		
		/**
		 * Low byte 0x11 marks command-not-allowed in five groups: 0xA111 ICLASS, 0xA211 DESFIRE,
		 * 0xA411 PCSC_CONTACTLESS, 0xA511 MIFARE and 0xA711 SEOS.
		 */
		public static final short ARTEMIS_MIFARE_COMMAND_NOT_ALLOWED_ERROR = (short) 0xA511;

		public static final short ARTEMIS_MIFARE_BASE = (short)0xA500;
		
		public static final short ARTEMIS_SEOS_BASE = (short)0xA700;
		public static final short ARTEMIS_SEOS_TOO_LONG = (short)0xA705;
		public static final short ARTEMIS_SEOS_COMMUNICATION_ERROR = (short)0xA704;
		public static final short ARTEMIS_SEOS_AUTHENTICATION_ERROR = (short)0xA703;
		public static final short ARTEMIS_SEOS_WRONG_STATUS = (short)0xA702;
		public static final short ARTEMIS_SEOS_INVALID_COMMAND_SEQUENCE = (short)0xA706;
		public static final short ARTEMIS_SEOS_COMMAND_NOT_ALLOWED = (short)0xA711;
		
		/**
		 * The DESFIRE_SW_ codes put a one-byte value in the low byte of this base, e.g. 0xAF gives
		 * 0xA2AF; the general DESFIRE codes further down use low bytes 0x02 to 0x06 and 0x11, none
		 * of which repeat an SW_ low byte.
		 */
		public static final short ARTEMIS_DESFIRE_BASE = (short)0xA200;
		public static final short ARTEMIS_DESFIRE_SW_NO_SUCH_KEY = (short)0xA240;
		public static final short ARTEMIS_DESFIRE_SW_AUTHENTICATION_ERROR = (short)0xA2AE;
		public static final short ARTEMIS_DESFIRE_SW_ADDITIONAL_FRAME = (short)0xA2AF;
		public static final short ARTEMIS_DESFIRE_SW_PERMISSION_DENIED = (short)0xA29D;
		public static final short ARTEMIS_DESFIRE_SW_PARAMETER_ERROR = (short)0xA29E;
		public static final short ARTEMIS_DESFIRE_SW_APPLICATION_NOT_FOUND = (short)0xA2A0;
		public static final short ARTEMIS_DESFIRE_SW_APPL_INTEGRITY_ERROR = (short)0xA2A1;
		public static final short ARTEMIS_DESFIRE_SW_BOUNDARY_ERROR = (short)0xA2BE;
		public static final short ARTEMIS_DESFIRE_SW_COMMAND_ABORTED = (short)0xA2CA;
		public static final short ARTEMIS_DESFIRE_SW_COUNT_ERROR = (short)0xA2CE;
		public static final short ARTEMIS_DESFIRE_SW_DUPLICATE_ERROR = (short)0xA2DE;
		public static final short ARTEMIS_DESFIRE_SW_EEPROM_ERROR = (short)0xA2EE;
		public static final short ARTEMIS_DESFIRE_SW_FILE_INTEGRITY_ERROR = (short)0xA2F1;
		public static final short ARTEMIS_DESFIRE_SW_FILE_NOT_FOUND = (short)0xA2F0;
		public static final short ARTEMIS_DESFIRE_SW_ILLEGAL_COMMAND_CODE = (short)0xA21C;
		public static final short ARTEMIS_DESFIRE_SW_INTEGRITY_ERROR = (short)0xA21E;
		public static final short ARTEMIS_DESFIRE_SW_LENGTH_ERROR = (short)0xA27E;
		public static final short ARTEMIS_DESFIRE_SW_NO_CHANGES = (short)0xA20C;
		public static final short ARTEMIS_DESFIRE_SW_OUT_OF_EEPROM_ERROR = (short)0xA20E;
		public static final short ARTEMIS_DESFIRE_SW_PICC_INTEGRITY_ERROR = (short)0xA2C1;
		public static final short ARTEMIS_DESFIRE_SW_PICC_DISABLED_ERROR = (short)0xA2CD;
		
		public static final short ARTEMIS_DESFIRE_COMMUNICATION_ERROR = (short)0xA206;
		public static final short ARTEMIS_DESFIRE_AUTHENTICATION_ERROR = (short)0xA203;
		
		/**
		 * These two have high byte 0xA3, not the 0xA2 of ARTEMIS_DESFIRE_BASE, so a high-byte
		 * group test does not place them with DESFIRE.
		 */
		public static final short ARTEMIS_DESFIRE_KEYOID_NOT_FOUND = (short)0xA301;
		public static final short ARTEMIS_DESFIRE_WRONG_CMAC = (short)0xA204;
		public static final short ARTEMIS_DESFIRE_WRONG_CRC = (short)0xA205;
		public static final short ARTEMIS_DESFIRE_COMMAND_NOT_ALLOWED_ERROR = (short)0xA211;
		public static final short ARTEMIS_DESFIRE_WRONG_FILE_TYPE = (short)0xA302;
		public static final short ARTEMIS_DESFIRE_WRONG_STATUS = (short)0xA202;
		
		/**
		 * The short is hex 0x31 (49) while APPLICATION_EXCEPTION below is decimal 31 (0x1F), so
		 * the two names hold different numbers.
		 */
		public static final short ARTEMIS_APPLICATION_EXCEPTION = (short)0x31;
		public static final byte APPLICATION_EXCEPTION = 31;

		/**
		 * Only two 16-bit SNMP codes exist, 0xC001 and 0xC002; the byte codes 21 to 30 below are a
		 * separate one-byte space, adjacent to APPLICATION_EXCEPTION at 31.
		 */
		public static final short ARTEMIS_SNMP_ERROR_BASE = (short)0xC000;
		
		public static final short ARTEMIS_SNMP_ERROR_PROCESSING_NOT_ALLOWED = (short)0xC002;

		public static final short ARTEMIS_SNMP_ERROR_APPLICATION_NOT_FOUND = (short)0xC001;
		
		public static final byte SNMP_INVALID_ENGINE_ID = 21;
		public static final byte SNMP_INVALID_MESSAGE_SECURITY_FLAGS = 22;
		public static final byte SNMP_INVALID_MESSAGE_VERSION = 23;
		public static final byte SNMP_INSUFFICIENT_BUFFER = 24;
		public static final byte SNMP_INVALID_MESSAGE_AUTHENTICATION = 25;
		public static final byte SNMP_NOT_IN_TIME_WINDOW = 26;
		public static final byte SNMP_INVALID_BOOT_AND_TIME = 27;
		public static final byte SNMP_INVALID_USERNAME = 28;
		public static final byte SNMP_INVALID_MESSAGE = 29;
		public static final byte SNMP_INVALID_SECURITY_MODEL = 30;
		
		public static final short ARTEMIS_TAGIT_BASE = (short)0xA600;

		public static final short ARTEMIS_TAGIT_HALT_ERROR = (short)0xA601;
		public static final short ARTEMIS_TAGIT_READ_BLOCK_ERROR = (short)0xA604;
		public static final short ARTEMIS_TAGIT_WRITE_BLOCK_ERROR = (short)0xA605;

		/**
		 * MIFARE_PLUS shares the 0xA5 high byte with MIFARE but uses low bytes 0x56 to 0x5F, clear
		 * of MIFARE's 0x01 to 0x11, so the low byte separates the two groups.
		 */
		public static final short ARTEMIS_MIFARE_PLUS_BASE = (short)0xA550;
		public static final short ARTEMIS_MIFARE_PLUS_LENGTH_ERROR = (short)0xA55C;
		public static final short ARTEMIS_MIFARE_PLUS_INVALID_CMD = (short)0xA55B;
		public static final short ARTEMIS_MIFARE_PLUS_ABSENT_BLOCK = (short)0xA55A;
		public static final short ARTEMIS_MIFARE_PLUS_CMD_OVERFLOW = (short)0xA557;
		public static final short ARTEMIS_MIFARE_PLUS_INVALID_BLOCK = (short)0xA559;
		public static final short ARTEMIS_MIFARE_PLUS_INVALID_MAC = (short)0xA558;
		public static final short ARTEMIS_MIFARE_PLUS_AUTH_ERROR = (short)0xA556;
		public static final short ARTEMIS_MIFARE_PLUS_GENERAL_ERROR = (short)0xA55F;

		public static final short ARTEMIS_PCSC_CONTACTLESS_BASE = (short)0xA400;
		public static final short ARTEMIS_PCSC_CONTACTLESS_CARD_NOT_SUPPORTED_ERROR = (short)0xA412;
		public static final short ARTEMIS_PCSC_CONTACTLESS_COMMAND_NOT_ALLOWED_ERROR = (short)0xA411;
		
		public static final short ARTEMIS_ICLASS_BASE = (short)0xA100;
		public static final short ARTEMIS_ICLASS_PAGE_SELECT_ERROR = (short)0xA101;
		
		/**
		 * The low byte 0 to 3 gives unknown, success, failure or antipassback-rejected; as shorts
		 * these are negative too, e.g. 0xF001 (success) is -4095, so the sign alone does not mark
		 * an error.
		 */
		public static final short ARTEMIS_LAST_PROCESSED_APPLICATION_STATUS_UNKNOWN = (short)0xF000;
		public static final short ARTEMIS_LAST_PROCESSED_APPLICATION_STATUS_SUCCESS = (short)0xF001;
		public static final short ARTEMIS_LAST_PROCESSED_APPLICATION_STATUS_FAILURE = (short)0xF002;
		public static final short ARTEMIS_LAST_PROCESSED_APPLICATION_STATUS_ANTIPASSBACK_REJECTED = (short)0xF003;
		
		public static final short ARTEMIS_ICLASS_PROCESSING_NOT_ALLOWED_ERROR = (short)0xA112;
		public static final short ARTEMIS_ICLASS_COMMAND_NOT_ALLOWED_ERROR = (short)0xA111;
		public static final short ARTEMIS_ICLASS_WRITE_NOT_ALLOWED_ERROR = (short)0xA110;
		public static final short ARTEMIS_ICLASS_CSN_OUT_OF_HID_RANGE = (short)0xA10A;
		public static final short ARTEMIS_ICLASS_DATA_FORMAT_ERROR = (short)0xA108;
		public static final short ARTEMIS_ICLASS_WRITE_BLOCK_ERROR = (short)0xA109;
		public static final short ARTEMIS_ICLASS_HALT_ERROR = (short)0xA107;
		public static final short ARTEMIS_ICLASS_MUTUAL_AUTH_ERROR = (short)0xA106;
		public static final short ARTEMIS_ICLASS_CHECK_ERROR = (short)0xA105;
		public static final short ARTEMIS_ICLASS_READCHECK_ERROR = (short)0xA104;
		public static final short ARTEMIS_ICLASS_READ_BLOCK_ERROR = (short)0xA102;
		public static final short ARTEMIS_ICLASS_READ_4BLOCKS_ERROR = (short)0xA103;
		/**
		 * 0xA201 has the high byte of ARTEMIS_DESFIRE_BASE, not ARTEMIS_ICLASS_BASE.
		 */
		public static final short ARTEMIS_ICLASS_KEYOID_NOT_FOUND = (short)0xA201;

		public static final short ARTEMIS_PIV_BASE = (short)0xA000;
		public static final short ARTEMIS_PIV_TAG_STRUCTURE_ERROR = (short)0xA001;
		public static final short ARTEMIS_PIV_FASCN_NOT_FOUND_ERROR = (short)0xA002;
		public static final short ARTEMIS_PIV_FORMAT_CONIFG_ERROR = (short)0xA003;
		
		/**
		 * These are negative as Java bytes (0x80 is -128, 0x85 is -123), so an int holding an
		 * unsigned byte read from a buffer must be cast back to byte, or both masked with 0xFF,
		 * before comparing.
		 */
		public static final byte SIO_INCONSISTENT_CONTENT_ELEMENT_CIPHERING = (byte) 0x80;
		public static final byte SIO_INVALID_IDENTIFIER_TAG = (byte) 0x81;
		public static final byte SIO_INVALID_CONTENT_ELEMENT_TAG = (byte) 0x82;
		
		public static final byte SIO_INVALID_SO_TAG = (byte) 0x83;
		public static final byte SIO_INVALID_SO_SIGNATURE = (byte) 0x84;
		public static final byte SIO_INVALID_SO_SENTINEL_TAG = (byte) 0x85;
	}
	
	/**
	 * 256 entries, indexed in ProxcardiClassSEPacket.updateCRC by the low eight bits of the
	 * running checksum XOR the next data byte. Entries of 0x8000 and above are cast to short and
	 * read back negative, which is why updateCRC masks each one with 0xffff; validateCRC compares
	 * a received checksum against one computed from this table, so any changed entry makes frames
	 * fail that check.
	 */
	public static final short crc_tabkermit[] = {
		0x0000, 0x1189, 0x2312, 0x329b, 0x4624, 0x57ad, 0x6536, 0x74bf,
		(short)0x8c48, (short)0x9dc1, (short)0xaf5a, (short)0xbed3, (short)0xca6c, (short)0xdbe5, (short)0xe97e, (short)0xf8f7,
		0x1081, 0x0108, 0x3393, 0x221a, 0x56a5, 0x472c, 0x75b7, 0x643e,
		(short)0x9cc9, (short)0x8d40, (short)0xbfdb, (short)0xae52, (short)0xdaed, (short)0xcb64, (short)0xf9ff, (short)0xe876,
		0x2102, 0x308b, 0x0210, 0x1399, 0x6726, 0x76af, 0x4434, 0x55bd,
		(short)0xad4a, (short)0xbcc3, (short)0x8e58, (short)0x9fd1, (short)0xeb6e, (short)0xfae7, (short)0xc87c, (short)0xd9f5,
		0x3183, 0x200a, 0x1291, 0x0318, 0x77a7, 0x662e, 0x54b5, 0x453c,
		(short)0xbdcb, (short)0xac42, (short)0x9ed9, (short)0x8f50, (short)0xfbef, (short)0xea66, (short)0xd8fd, (short)0xc974,
		0x4204, 0x538d, 0x6116, 0x709f, 0x0420, 0x15a9, 0x2732, 0x36bb,
		(short)0xce4c, (short)0xdfc5, (short)0xed5e, (short)0xfcd7, (short)0x8868, (short)0x99e1, (short)0xab7a, (short)0xbaf3,
		0x5285, 0x430c, 0x7197, 0x601e, 0x14a1, 0x0528, 0x37b3, 0x263a,
		(short)0xdecd, (short)0xcf44, (short)0xfddf, (short)0xec56, (short)0x98e9, (short)0x8960, (short)0xbbfb, (short)0xaa72,
		0x6306, 0x728f, 0x4014, 0x519d, 0x2522, 0x34ab, 0x0630, 0x17b9,
		(short)0xef4e, (short)0xfec7, (short)0xcc5c, (short)0xddd5, (short)0xa96a, (short)0xb8e3, (short)0x8a78, (short)0x9bf1,
		0x7387, 0x620e, 0x5095, 0x411c, 0x35a3, 0x242a, 0x16b1, 0x0738,
		(short)0xffcf, (short)0xee46, (short)0xdcdd, (short)0xcd54, (short)0xb9eb, (short)0xa862, (short)0x9af9, (short)0x8b70,
		(short)0x8408, (short)0x9581, (short)0xa71a, (short)0xb693, (short)0xc22c, (short)0xd3a5, (short)0xe13e, (short)0xf0b7,
		0x0840, 0x19c9, 0x2b52, 0x3adb, 0x4e64, 0x5fed, 0x6d76, 0x7cff,
		(short)0x9489, (short)0x8500, (short)0xb79b, (short)0xa612, (short)0xd2ad, (short)0xc324, (short)0xf1bf, (short)0xe036,
		0x18c1, 0x0948, 0x3bd3, 0x2a5a, 0x5ee5, 0x4f6c, 0x7df7, 0x6c7e,
		(short)0xa50a, (short)0xb483, (short)0x8618, (short)0x9791, (short)0xe32e, (short)0xf2a7, (short)0xc03c, (short)0xd1b5,
		0x2942, 0x38cb, 0x0a50, 0x1bd9, 0x6f66, 0x7eef, 0x4c74, 0x5dfd,
		(short)0xb58b, (short)0xa402, (short)0x9699, (short)0x8710, (short)0xf3af, (short)0xe226, (short)0xd0bd, (short)0xc134,
		0x39c3, 0x284a, 0x1ad1, 0x0b58, 0x7fe7, 0x6e6e, 0x5cf5, 0x4d7c,
		(short)0xc60c, (short)0xd785, (short)0xe51e, (short)0xf497, (short)0x8028, (short)0x91a1, (short)0xa33a, (short)0xb2b3,
		0x4a44, 0x5bcd, 0x6956, 0x78df, 0x0c60, 0x1de9, 0x2f72, 0x3efb,
		(short)0xd68d, (short)0xc704, (short)0xf59f, (short)0xe416, (short)0x90a9, (short)0x8120, (short)0xb3bb, (short)0xa232,
		0x5ac5, 0x4b4c, 0x79d7, 0x685e, 0x1ce1, 0x0d68, 0x3ff3, 0x2e7a,
		(short)0xe70e, (short)0xf687, (short)0xc41c, (short)0xd595, (short)0xa12a, (short)0xb0a3, (short)0x8238, (short)0x93b1,
		0x6b46, 0x7acf, 0x4854, 0x59dd, 0x2d62, 0x3ceb, 0x0e70, 0x1ff9,
		(short)0xf78f, (short)0xe606, (short)0xd49d, (short)0xc514, (short)0xb1ab, (short)0xa022, (short)0x92b9, (short)0x8330,
		0x7bc7, 0x6a4e, 0x58d5, 0x495c, 0x3de3, 0x2c6a, 0x1ef1, 0x0f78,
	};

}
