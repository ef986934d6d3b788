/*
 * Holds the numeric vocabulary for a fingerprint sensor reached over a serial link. It covers
 * timeouts and sizes, finger-placement feedback codes, framing bytes and packet-identifier bits,
 * receive and flow-control states, serial-layer and packet-layer return codes, command and field
 * identifier bytes, device error codes and result statuses. The class has no methods or state.
 * Other code compares received bytes and return values against these constants and builds outgoing
 * packets from them. Byte constants above 0x7F are cast, so they hold negative Java values, which
 * matters wherever they meet bytes widened to int.
 */
package com.pritanex;

/**
 * Every field is a static final primitive with a constant initializer, so each is a compile-time
 * constant copied into the classes that use it; changing a value means recompiling those classes
 * too.
 */
class FingerprintSagemCommands {

    /**
     * ACK_TIMEOUT has the same value, 2000, as SPRS232_TIMEOUT_ACK further down, so changing one
     * without the other makes the two disagree.
     */
    static final int READ_TIMEOUT = 3000;
    static final int ACK_TIMEOUT = 2000;
    static final int MAX_DATA_SIZE = 1024;

    /**
     * DIR_IN is a single top bit and equals -128 as a Java byte, so test it with a mask such as (b
     * & DIR_IN) != 0 rather than by comparing an unsigned int with it.
     */
    static final byte DIR_IN = (byte) 0x80;
    static final byte DIR_OUT = (byte) 0x00;

    /**
     * Finger-placement feedback codes run consecutively from 0 to 8, with MORPHO_FINGER_OK as the
     * highest value.
     */
    static final int MORPHO_MOVE_NO_FINGER = 0;
    static final int MORPHO_MOVE_FINGER_UP = 1;
    static final int MORPHO_MOVE_FINGER_DOWN = 2;
    static final int MORPHO_MOVE_FINGER_LEFT = 3;
    static final int MORPHO_MOVE_FINGER_RIGHT = 4;
    static final int MORPHO_PRESS_FINGER_HARDER = 5;
    static final int MORPHO_LATENT = 6;
    static final int MORPHO_REMOVE_FINGER = 7;
    static final int MORPHO_FINGER_OK = 8;

    //Parameters :
    static final short PARAM_SLEEP_TIMEOUT = (short) 0x0510;
    /**
     * Both parameter identifiers fit in a signed short, so the (short) cast leaves them positive.
     */
    static final short PARAM_SENSOR_WINDOW_POSITION = (short) 0x0E10;

    //Sagem
    static final int MAX_NUMBER_OF_ATTEMPT = 3;

    //*********************************************************
//  **************STT : Sagem, Simple Text Transfer******
//  *********************************************************

    static final byte DLE = 0x1b;
    /**
     * XON, XOFF, STX and ETX carry the standard ASCII control-character values; the receive states
     * further down are named after STX, DLE and ETX.
     */
    static final byte XON = 0x11;
    static final byte XOFF = 0x13;
    static final byte STX = 0x02;
    static final byte ETX = 0x03;

    /**
     * ACK 0x02, NACK 0x04, DATA 0x01, RFU 0x08, MBZ 0x10, LAST 0x20, FIRST 0x40 and DIR 0x80 are
     * each a distinct single bit, and the PACKET_ID constants below are ORs of them: 0x61 is
     * FIRST|LAST|DATA, 0x41 is FIRST|DATA and 0x21 is LAST|DATA.
     */
    static final byte SPRS232_ID_ID_PACKET_ACK = (byte) 0x02;
    static final byte SPRS232_ID_TYP_PACKET_FIRST = (byte) 0x40;
    static final byte SPRS232_ID_TYP_PACKET_LAST = (byte) 0x20;
    static final byte SPRS232_ID_TYP_PACKET_DIR = (byte) 0x80;
    /**
     * These byte flags are separate from the int return code SPRS232_FRAME_NOT_COMPLETE (-571);
     * don't compare one against the other.
     */
    static final byte SPRS232_FRAME_COMPLETE = (byte) 0x01;
    /**
     * Masking with 0x7F clears only the DIR bit: 0xE1 & 0x7F gives 0x61, and likewise 0xC1 becomes
     * 0x41, 0x81 becomes 0x01 and 0xA1 becomes 0x21.
     */
    static final byte SPRS232_MASK_PACKET_TYPE = (byte) 0x7F;
    /**
     * -1 marks an infinite timeout, so a timeout argument built from these constants can't be
     * treated as a plain non-negative count.
     */
    static final int SPRS232_TIMEOUT_INFINITE = -1;
    static final int SPRS232_TIMEOUT_INTERVAL = 100;

    static final byte SPRS232_ID_ID_PACKET_NACK = (byte) 0x04;
    static final byte SPRS232_ID_ID_PACKET_DATA = (byte) 0x01;
    static final byte SPRS232_ID_ID_PACKET_RFU = (byte) 0x08;
    /**
     * None of the PACKET_ID constants in this class sets the 0x10 bit.
     */
    static final byte SPRS232_ID_MBZ = (byte) 0x10;

    static final byte SPRS232_FRAME_PARTIAL = (byte) 0x00;

    //*********************************************************
//  **************Return code/Error code*********************
//  *********************************************************

    static final int RS232_OK = 0; // ACK received
    /**
     * Serial-layer error codes are consecutive negatives from -520 to -553. The WRITE_CE group
     * runs from -530 to -540 and the READ_CE group from -541 to -551 with the same suffix order,
     * so each read code is its write counterpart minus 11 (BREAK: -530 and -541).
     */
    static final int RS232ERR_ERROR = -520; //ERROR
    static final int RS232ERR_BUSY = -521;
    static final int RS232ERR_INIT = -522;
    static final int RS232ERR_INVALID_HANDLE_VALUE = -523;
    static final int RS232ERR_IO_INCOMPLETE = -524;
    static final int RS232ERR_OUTSTANDING_ASYNCHRONOUS_IO_REQUEST = -525;
    static final int RS232ERR_IO_PENDING = -526;
    static final int RS232ERR_WRITE_OPERATION_ABORTED = -527;
    static final int RS232ERR_READ_OPERATION_ABORTED = -528;
    static final int RS232ERR_BADPARAM = -529; //Bad function parameter
    static final int RS232ERR_WRITE_CE_BREAK = -530;
    static final int RS232ERR_WRITE_CE_DNS = -531;
    static final int RS232ERR_WRITE_CE_FRAME = -532;
    static final int RS232ERR_WRITE_CE_IOE = -533;
    static final int RS232ERR_WRITE_CE_MODE = -534;
    static final int RS232ERR_WRITE_CE_OOP = -535;
    static final int RS232ERR_WRITE_CE_OVERRUN = -536;
    static final int RS232ERR_WRITE_CE_PTO = -537;
    static final int RS232ERR_WRITE_CE_RXOVER = -538;
    static final int RS232ERR_WRITE_CE_RXPARITY = -539;
    static final int RS232ERR_WRITE_CE_TXFULL = -540;
    static final int RS232ERR_READ_CE_BREAK = -541;
    static final int RS232ERR_READ_CE_DNS = -542;
    static final int RS232ERR_READ_CE_FRAME = -543;
    static final int RS232ERR_READ_CE_IOE = -544;
    static final int RS232ERR_READ_CE_MODE = -545;
    static final int RS232ERR_READ_CE_OOP = -546;
    static final int RS232ERR_READ_CE_OVERRUN = -547;
    static final int RS232ERR_READ_CE_PTO = -548;
    static final int RS232ERR_READ_CE_RXOVER = -549;
    static final int RS232ERR_READ_CE_RXPARITY = -550;
    static final int RS232ERR_READ_CE_TXFULL = -551;
    static final int RS232ERR_WRITE_TIMEOUT = -552;
    static final int RS232ERR_READ_TIMEOUT = -553;

    /**
     * A result of 0 is success in both the RS232 and the SPRS232 layer, so a zero alone doesn't
     * tell which layer answered. SPRS232_OK_EOP is 1, so a caller that tests result < 0 for
     * failure counts it as success.
     */
    static final int SPRS232_OK = 0; // Packet sent
    static final int SPRS232_OK_EOP = 1; // End of packet
    static final int SPRS232_ERR_ERROR = -560; //Unknown error
    static final int SPRS232_FRAME_NOT_COMPLETE = -571; // Frame not complete
    /**
     * This is a positive timeout value placed among the return codes, not a result.
     */
    static final int SPRS232_TIMEOUT_ACK = 2000;

    /**
     * The OR is an int expression. It is accepted for a byte field only because both operands are
     * constants and the result fits. It yields 0x64, because 0x64 already has the 0x04 bit set,
     * and that is PACKET_ID_SAGEM_NACK (0xE4) with DIR cleared.
     */
    static final byte PACKET_ID_NACK = SPRS232_ID_ID_PACKET_NACK | (byte) 0x64;                       //"d"

    /**
     * Command and identifier tables overlap: ILV_ERASE_ALL_BASE and ID_ASYNCHRONOUS_EVENT are both
     * 0x34, and ILV_INVALID and ID_X509_CERTIFICATE are both 0x50. A byte can only be matched
     * against the table that fits where it was read.
     */
    static final byte ILV_ERASE_ALL_BASE = (byte) 0x34;           // Erase all database
    static final byte ILV_CONFIG_UART = (byte) 0xEE;           // Set UART settings

    static final int ILV_BUFFER_SIZE = 10000;

    //*********************************************************
//  **************IL commands*********************************
//  *********************************************************
    static final byte ILV_SAGEM_PROPRIETARY = (byte) 0xFE;
    /**
     * ILV_SECU_GET_CONFIG, ILV_GET_MSO_CONFIG, ILV_MODIFY_MSO_CONFIG, ILV_CONFIG_UART and
     * ILV_SAGEM_PROPRIETARY exceed 0x7F and are negative as Java bytes.
     */
    static final byte ILV_GET_DESCRIPTOR = (byte) 0x05;
    static final byte ILV_SECU_GET_CONFIG = (byte) 0x80;
    static final byte ILV_VERIFY = (byte) 0x20;
    static final byte ILV_IDENTIFY = (byte) 0x22;
    static final byte ILV_VERIFY_MATCH = (byte) 0x23;
    static final byte ILV_IDENTIFY_MATCH = (byte) 0x24;

    static final byte ILV_GET_BASE_CONFIG = (byte) 0x07;
    static final byte ILV_CREATE_DB = (byte) 0x30;
    static final byte ILV_DESTROY_DB = (byte) 0x3B;
    static final byte ILV_FIND_USER_DB = (byte) 0x38;
    static final byte ILV_GET_DATA_DB = (byte) 0x3F;
    static final byte ILV_ADD_RECORD = (byte) 0x35;
    static final byte ILV_ENROL = (byte) 0x21;
    static final byte ILV_ERASE_BASE = (byte) 0x32;
    static final byte ILV_DESTROY_ALL_BASE = (byte) 0x33;
    static final byte ILV_REMOVE_RECORD = (byte) 0x36;

    static final byte ILV_LIST_PUBLIC_FIELDS = (byte) 0x3E;

    static final byte ILV_GET_MSO_CONFIG = (byte) 0x90;
    static final byte ILV_MODIFY_MSO_CONFIG = (byte) 0x91;
    static final byte ILV_ASYNC_MESSAGE = (byte) 0x71;
    static final byte ILV_CANCEL = (byte) 0x70;
    static final byte ILV_INVALID = (byte) 0x50;
    /**
     * ILV_OK shares 0x00 with ID_INVALID, ID_DEFAULT_IMAGE and ILVSTS_OK.
     */
    static final byte ILV_OK = (byte) 0x00;

    //definition of specific IL identifiers
    static final byte ID_INVALID = (byte) 0x00;
    static final byte ID_ISO_PK = (byte) 0x3F;
    static final byte ID_PK_MOC = (byte) 0x7B;
    static final byte ID_PK_DIN_V66400 = (byte) 0x7D;
    static final byte ID_PK_DIN_V66400_AA = (byte) 0x7E;
    /**
     * ID_USB_VALID and ID_PKCOMP are both 0x02, so even two identifiers can't be told apart by
     * value.
     */
    static final byte ID_USB_VALID = (byte) 0x02;
    static final byte ID_COM1 = (byte) 0x06;
    static final byte ID_ASYNCHRONOUS_EVENT = (byte) 0x34;
    static final byte ID_BIO_ALGO_PARAM = (byte) 0x38;
    static final byte ID_CRYPTOGRAM_MUTUAL_AUTH = (byte) 0x52;
    static final byte ID_FIELD_SIZE = (byte) 0x10;
    static final byte ID_PUBLIC_FIELD = (byte) 0x0F;
    static final byte ID_TIME_STAMP = (byte) 0x11;
    static final byte ID_PKCOMP = (byte) 0x02;
    static final byte ID_PKCOMP_NORM = (byte) 0x37;
    static final byte ID_PKMAT = (byte) 0x03;
    static final byte ID_PKMAT_NORM = (byte) 0x35;
    static final byte ID_USER_ID = (byte) 0x04;
    static final byte ID_USER_DATA = (byte) 0x05;
    static final byte ID_USER_INDEX = (byte) 0x36;
    static final byte ID_FIELD_CONTENT = (byte) 0x32;
    static final byte ID_PRIVATE_FIELD = (byte) 0x31;
    static final byte ID_FORMAT_TEXT = (byte) 0x2F;
    static final byte ID_PUC_DATA = (byte) 0x14;
    static final byte ID_FIND_USER_DATA = (byte) 0x39;
    static final byte ID_PKBASE = (byte) 0x3A;
    static final byte ID_PKCS12_TOKEN = (byte) 0x51;
    static final byte ID_X509_CERTIFICATE = (byte) 0x50;
    static final byte ID_TKB_SETTINGS = (byte) 0x53;
    static final byte ID_X984_PARAM = (byte) 0x54;
    static final byte ID_X984 = (byte) 0x55;
    static final byte ID_MATCHING_SCORE = (byte) 0x56;
    static final byte ID_TKB = (byte) 0x57;
    static final byte ID_DESC_PRODUCT = (byte) 0x29;
    static final byte ID_DESC_SOFTWARE = (byte) 0x2A;
    static final byte ID_DESC_SENSOR = (byte) 0x2B;
    // Compression
    static final byte ID_COMPRESSION_V1 = (byte) 0x3C;
    static final byte ID_EXPORT_IMAGE = (byte) 0x3D;
    static final byte ID_COMPRESSION = (byte) 0x3E;
    static final byte ID_COMPRESSION_NULL = (byte) 0x2C;
    /**
     * This is the only identifier above 0x7F, so it is the one ID constant with a negative Java
     * value.
     */
    static final byte ID_COMPRESSION_WSQ = (byte) 0x9C;
    static final byte ID_DEFAULT_IMAGE = (byte) 0x00;
    // ISO PK
    static final byte ID_ISO_PK_DATA_ANSI_378 = (byte) 0x41;
    static final byte ID_ISO_PK_PARAM = (byte) 0x40;
    static final byte ID_ISO_PK_DATA_MINEX_A = (byte) 0x6F;
    static final byte ID_ISO_PK_DATA_ISO_FMR = (byte) 0x6E;
    static final byte ID_ISO_PK_DATA_ISO_FMC_CS = (byte) 0x6C;
    static final byte ID_ISO_PK_DATA_ISO_FMC_NS = (byte) 0x6D;

    //definition of IL Error codes
    static final byte ILVERR_ERROR = (byte) 0xFF;
    /**
     * Every IL error code lies between 0x9D and 0xFF and is negative as a Java byte (ILVERR_ERROR
     * is -1). A code read as an unsigned int must be cast back to byte, or the constant masked
     * with 0xFF, before comparing.
     */
    static final byte ILVERR_BADPARAMETER = (byte) 0xFE;
    static final byte ILVERR_INVALID_MINUTIAE = (byte) 0xFD;
    static final byte ILVERR_INVALID_USER_ID = (byte) 0xFC;
    static final byte ILVERR_INVALID_USER_DATA = (byte) 0xFB;

    /**
     * The codes are not in numeric order: 0xF9 and 0xF1 have no constant, and ILVERR_BAD_SIGNATURE
     * (0xF0) sits between 0xFA and 0xF8.
     */
    static final byte ILVERR_TIMEOUT = (byte) 0xFA;
    static final byte ILVERR_BAD_SIGNATURE = (byte) 0xF0; // TKB Signature !!
    static final byte ILVERR_ALREADY_ENROLLED = (byte) 0xF8;
    static final byte ILVERR_BASE_NOT_FOUND = (byte) 0xF7;
    static final byte ILVERR_BASE_ALREADY_EXISTS = (byte) 0xF6;

    static final byte ILVERR_BIO_IN_PROGRESS = (byte) 0xF5;
    static final byte ILVERR_CMD_INPROGRESS = (byte) 0xF4;
    static final byte ILVERR_FLASH_INVALID = (byte) 0xF3;

    static final byte ILVERR_NO_SPACE_LEFT = (byte) 0xF2;

    static final byte ILVERR_FIELD_NOT_FOUND = (byte) 0xE9;
    static final byte ILVERR_FIELD_INVALID = (byte) 0xE8;
    static final byte ILVERR_OUT_OF_FIELD = (byte) 0xEB;

    static final byte ILVERR_USER_NOT_FOUND = (byte) 0xE6;

    static final byte ILVERR_CMDE_ABORTED = (byte) 0xE5; // command aborted
    static final byte ILVERR_SAME_FINGER = (byte) 0xE4;
    /**
     * This error code is distinct from the status ILVSTS_NO_HIT (0x02) further down.
     */
    static final byte ILVERR_NO_HIT = (byte) 0xE3;

    //Sagem IL error codes
    static final byte ILVERR_NOT_IMPLEMENTED = (byte) 0x9D;                                     // Command not implemented

    //TKB
    static final byte ILVERR_OPERATION_NOT_SUPPORTED = (byte) 0xC7;                                     // Operation not supported
    static final byte ILVERR_NO_LICENSE = (byte) 0xC3;                                     // No license
    /**
     * The security error codes form the unbroken run 0xDD to 0xE2, directly below ILVERR_NO_HIT
     * (0xE3).
     */
    static final byte ILVERR_SECU_ANTIREPLAY = (byte) 0xE0;                                     // Security error : antireplay
    static final byte ILVERR_SECU_ASN1 = (byte) 0xDF;                                     // Security error : bad ASN1 encoding
    static final byte ILVERR_SECU = (byte) 0xDE;                                     // Security error
    static final byte ILVERR_SECU_AUTHENTICATION = (byte) 0xDD;                                     // Security error : wrong authentication
    static final byte ILVERR_SECU_BAD_STATE = (byte) 0xE1;                                     // Security error : bad state
    static final byte ILVERR_SECU_CERTIF_NOT_EXIST = (byte) 0xE2;                                     // Security error : certificate doesn't exist

    //Sagem Internal Data/Information Description Constants
    static final byte ILVSTS_OK = (byte) 0x0;                                     // Verification : SUCCESS, Identification : Number of biometric models matchinng the induced one is zero
    /**
     * All status values are small non-negative bytes, while all ILVERR codes are negative, so no
     * status constant equals an error constant.
     */
    static final byte ILVSTS_HIT = (byte) 0x01;                                    // Verification Match
    static final byte ILVSTS_NO_HIT = (byte) 0x02;                                   // Verification No Match
    static final byte ILVSTS_LATENT = (byte) 0x03;                                    // Biometric model is a Latent biometric model
    static final byte ILVSTS_DB_FULL = (byte) 0x04;                                    // Model cannot be enrolled/added because the database is already full.
    static final byte ILVSTS_DB_EMPTY = (byte) 0x05;                                    // Model cannot be found/matched in the database because the database is empty
    static final byte ILVSTS_DB_OK = (byte) 0x07;                                    // Database format OK
    static final byte ILVSTS_DB_KO = (byte) 0x0a;                                    // Database format KO
    static final byte ILVSTS_MOIST_FINGER = (byte) 0x23;                                    // Finger is too moist to be processed
    static final byte ILVSTS_FFD = (byte) 0x22;

    //Sagem RS232 receive states
    static final byte SPRS232_WAIT_STX = (byte) 0x00;
    /**
     * Receive states are consecutive values 0 to 6, one per step of reading a frame: start marker,
     * ID, RC, data, the byte after DLE or ETX, and the packet read.
     */
    static final byte SPRS232_WAIT_ID = (byte) 0x01;
    static final byte SPRS232_WAIT_RC = (byte) 0x02;
    static final byte SPRS232_WAIT_RC_AFTER_DLE = (byte) 0x03;
    static final byte SPRS232_WAIT_DATA = (byte) 0x04;
    static final byte SPRS232_WAIT_DATA_AFTER_DLE_OR_ETX = (byte) 0x05;
    static final byte SPRS232_WAIT_READ_PACKET = (byte) 0x06;

    // flow control:
    static final byte SPRS232_TX_READY = (byte) 0x00;
    static final byte SPRS232_TX_WAIT_ACK = (byte) 0x01;

    /**
     * The MESSAGE_*_CMD values are single bits (1, 2, 4, 8, 64, 128), so they can be OR-ed into
     * one mask. Bits 16 and 32 have no constant. MESSAGE_DETECT_QUALITY_CMD needs its cast because
     * 128 does not fit a signed byte, so it becomes -128.
     */
    static final byte MESSAGE_COMMAND_CMD = 0x01;                        //1

    static final byte MESSAGE_IMAGE_CMD = 0x02;                        //2

    static final byte MESSAGE_ENROLLMENT_CMD = 0x04;                        //4

    static final byte MESSAGE_DETECT_QUALITY_CMD = (byte) 0x80;                        //128

    static final byte MESSAGE_CODE_QUALITY_CMD = 0x40;                        //64

    static final byte MESSAGE_IMAGE_FULL_RES_CMD = 0x08;                        //8

    /**
     * This has the same value as SPRS232_ID_ID_PACKET_RFU.
     */
    static final byte PACKET_ID_RFU = (byte) 0x08;         //RFU

    static final byte PACKET_ID_SINGLE_PACKET = (byte) 0x61;                       //"a"

    static final byte PACKET_ID_FIRST_PACKET = (byte) 0x41;                       //"A"

    /**
     * Only the DATA bit is set here, neither FIRST nor LAST.
     */
    static final byte PACKET_ID_INTERMEDIATE_PACKET = (byte) 0x01;

    static final byte PACKET_ID_LAST_PACKET = (byte) 0x21;

    /**
     * 0x62 is FIRST|LAST|ACK (0x40|0x20|0x02).
     */
    static final byte PACKET_ID_ACK = (byte) 0x62;                       //"b"

    /**
     * Each SAGEM identifier is its plain counterpart with DIR 0x80 set: 0x61 becomes 0xE1, 0x41
     * becomes 0xC1, 0x01 becomes 0x81, 0x21 becomes 0xA1, 0x62 becomes 0xE2 and 0x64 becomes 0xE4.
     */
    static final byte PACKET_ID_SAGEM_SINGLE_PACKET = (byte) 0xE1;

    static final byte PACKET_ID_SAGEM_FIRST_PACKET = (byte) 0xC1;

    static final byte PACKET_ID_SAGEM_INTERMEDIATE_PACKET = (byte) 0x81;

    static final byte PACKET_ID_SAGEM_LAST_PACKET = (byte) 0xA1;

    static final byte PACKET_ID_SAGEM_ACK = (byte) 0xE2;

    static final byte PACKET_ID_SAGEM_NACK = (byte) 0xE4;

    /**
     * These codes are declared out of numeric order (-563 follows -564). Across this class, every
     * value from -560 to -573 is already taken.
     */
    static final int SPRS232_ERR_INIT = -561;
    static final int SPRS232_BAD_STUFFING = -562;
    static final int SPRS232_ERR_BADPARAM = -564;//Bad function parameter.
    static final int SPRS232_ERR_OPERATION_ABORTED = -563;//Operation has been canceled
    static final int SPRS232_ERR_BADSTX = -565;
    static final int SPRS232_ERR_BADDATA = -566;
    static final int SPRS232_ERR_BADID = -567;
    static final int SPRS232_ERR_CRC = -568;
    static final int SPRS232_ERR_NO_EOP = -569;
    static final int SPRS232_ERR_EOP = -570;// End of packet reached and packet has been ignored.
    static final int SPRS232_ERR_CONFIG_UART = -572;// Function call to configure the serial port cannot be completed.
    static final int SPRS232_ERR_SMALL_BUF = -573;
}
