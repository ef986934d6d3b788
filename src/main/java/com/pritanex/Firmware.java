/*
 * Holds the byte and int constants the driver uses to talk to a Pritanex: command codes that open
 * a request packet, status and model-value bit masks, identifiers for series, versions, barcode,
 * smartcard and proximity-card hardware, and settings for passthrough channels. The class has no
 * methods or state, so the values matter only where sending and receiving code writes or compares
 * them. In the code shown, FirmwareUpgrader and GTalkTest put UPGRADE_FIRMWARE_COMMAND,
 * TEST_PRITANEX_RX and TEST_PRITANEX_TX as the first byte of their packets, and GTalkTest bounds
 * its test lengths by MAX_SEND_PACKET_LEN.
 */
package com.pritanex;

final class Firmware {
    
    /***************************************************/
    /* Commands available across the N-, Q- and S-Series, and T-Series    */
    final static byte QUIT = (byte)0x01;
    final static byte SET_AUTOPOWEROFF_PREF = (byte)0x02;
    final static byte SET_CHARGING = (byte)0x03;
    final static byte SAVE_HASHED_PASSWORD = (byte)0x04;
    final static byte READ_LAST_ERROR = (byte)0x05;
    /**
     * Codes of 0x80 and above need a (byte) cast because Java bytes are signed: (byte)0xFD is
     * stored as -3, so it matches a raw byte taken from a response but not an int in the range 0
     * to 255 unless the code is masked with 0xFF first.
     */
    final static byte ANDROID_IGNORED = (byte)0xFD;
    final static byte RESERVED_CMD_EX = (byte)0xFE;
    /**
     * GTalkTest starts its loopback packets with these two codes; the RX code is expected back as
     * the first response byte, and the TX code as the first byte of the generated reply.
     */
    final static byte TEST_PRITANEX_RX = (byte)0xFB;
    final static byte TEST_PRITANEX_TX = (byte)0xFC;
    final static byte READ_VBATT = (byte)0x30;
    final static byte GET_STATUS = (byte)0x39;
    final static byte READ_MODEL_VALUES = (byte)0x3E;
    final static byte WRITE_MODEL_VALUES = 0x3F;
    final static byte READ_SERIAL_NUMBER = 0x40;
    final static byte WRITE_SERIAL_NUMBER = 0x41;
    final static byte TURN_ON_BLUE_LIGHT = 0x46;
    final static byte TURN_OFF_BLUE_LIGHT = 0x47;
    final static byte TURN_ON_ORANGE_LIGHT = 0x48;
    final static byte TURN_OFF_ORANGE_LIGHT = 0x49;
    final static byte GET_VERSIONS = 0x4A;
    /**
     * FirmwareUpgrader opens every erase, block-load and reset packet with this code and accepts
     * an acknowledgement only if its first byte echoes it.
     */
    final static byte UPGRADE_FIRMWARE_COMMAND = 0x62;
    /**
     * GTalkTest sends packets of every length up to this bound; a firmware block packet, six
     * header bytes plus 64 data bytes, is 70 bytes and fits well inside it.
     * GTALK_PACKET_MAX_LENGTH holds the same 261.
     */
    final static short MAX_SEND_PACKET_LEN = 261;
    
    /* enum identifiers for reading model information*/
    final static int VERSION_ID_HARDWARE = 0;
    /**
     * VERSION_ID values run from 0 to 5 with no gaps, so a table indexed by them needs six
     * entries.
     */
    final static int VERSION_ID_BOOTLOADER = 1;
    final static int VERSION_ID_FIRMWARE = 2;
    final static int VERSION_ID_APPLICATION = 3;
    final static int VERSION_ID_FIRMWARE_SERIES = 4;
    final static int VERSION_ID_HARDWARE_SERIES = 5;
    
    final static int MHJ_READER_AUDIOJACK_BLE = 10;
    final static int DEFTUN_AUDIO_JACK_READER = 12;
    final static int  Q_SERIES_APPLE_LIGHTNING = 9;
    /**
     * Each STATUS mask is a single distinct bit, so several can be set at once and each is tested
     * with (status & mask) != 0; a low status byte of 0x0C, for example, has both the
     * smartcard-present and AC-power-present bits set.
     */
    final static byte STATUS_HIGH_SIGNATURE_START_EVENT = (byte)0x01;
    final static byte STATUS_HIGH_ERROR_OCCURRED = (byte)0x02;
    final static byte STATUS_LOW_MAGSTRIPE_READY = (byte)0x01;
    final static byte STATUS_LOW_LEFT_BUTTON_PRESS = (byte)0x02;
    final static byte STATUS_LOW_SMARTCARD_PRESENT = (byte)0x04;
    final static byte STATUS_LOW_AC_POWER_PRESENT = 0x08;
    final static byte STATUS_LOW_RIGHT_BUTTON_PRESS = (byte)0x80;
    final static byte STATUS_LOW_PASSPORT_READER_READY = (byte)0x40;
    /**
     * EXTMODEL_0_INDEX picks byte position 5, and the four EXTMODEL_0 values that follow are
     * single-bit masks within that byte; a byte of 0x05 sets both the AUTOPOWERTIMER and
     * BUTTONS_RETROFITTED bits.
     */
    final static int EXTMODEL_0_INDEX = 5;
    final static byte EXTMODEL_0_AUTOPOWERTIMER_BIT = (byte)0x01;
    final static byte EXTMODEL_0_EXTENDEDBATTERY_BIT = (byte)0x02;
    final static byte EXTMODEL_0_BUTTONS_RETROFITTED_BIT = (byte)0x04;
    final static byte EXTMODEL_0_9700ChargeFix = (byte)0x08;
    final static short GTALK_PACKET_MAX_LENGTH = 261;
    final static byte MAGSTRIPE_GET_DATA = 0x53;
    final static byte MAGSTRIPE_SET_NONISO_MODE = 0x54;


    /* Barcode device installed on unit*/
    final static byte BARCODE_NONE = (byte)0x00;            /* "None" */
    final static byte BARCODE_LASER = (byte)0x01;           /* "1D laser barcode scanners" */
    final static byte BARCODE_PROPRIETRY = (byte)0x02;      /* "N4000 proprietary barcode scanner" */
    final static byte BARCODE_INTERMEC = (byte)0x03;        /* "Intermec Unit present" */
    final static byte BARCODE_HHP = (byte)0x04;             /* "Honeywell N4313 / N4603 only Honeywell unit available for N5600 at the moment" */
    final static byte BARCODE_METROLOGICIS4920 = (byte)0x05;/* "MetrologicS4920 linear imager" */
    final static byte BARCODE_CHAMPTEK_MCR14 = (byte)0x06;  /* "CHAMPTEK MCR14 Magntic Combination Reader" */
    final static byte BARCODE_N5600 = (byte)0x07;           /* "Honeywell N5600" */
    final static byte BARCODE_N5600LASER = (byte)0x08;      /* "N5600 + Laser barcode scanners" */
    /* Smartcard reader installed on unit */
    final static byte SMARTCARD_NONE = (byte)0x00;               /* "None" */
    final static byte SMARTCARD_PROPRIETARY_SSERIES = (byte)0x01;        /* "Pritanex-style proprietary smartcard reader" */
    final static byte SMARTCARD_PROPRIETARY_SSERIES_SAM = (byte)0x02; /* "Pritanex-style proprietary smartcard reader with SAM slots" */
    final static byte SMARTCARD_AUDIOJACK_DEFTUN = (byte)0x03;  /* "Pritanex-style smartcard reader connected via audiojack (DEFTUN)"*/
    /**
     * These int identifiers, together with MHJ_READER_AUDIOJACK_BLE, DEFTUN_AUDIO_JACK_READER and
     * Q_SERIES_APPLE_LIGHTNING, cover 0 to 12, but 0 is shared by S_SERIES, SUB_SERIES_S_SERIES
     * and S_SERIES_APPLE_30_PIN, and 1 by T_SERIES and SUB_SERIES_Z_SERIES, so a value can only be
     * told apart by the field it was read from.
     */
    final static int S_SERIES = 0;
    final static int Q_SERIES = 4;
    final static int T_SERIES = 1;
    final static int N_SERIES = 2;
    final static int ENTERMO_SERIES = 3;
    final static int SUB_SERIES_S_SERIES = 0;
    final static int SUB_SERIES_Z_SERIES = 1;
    final static int S_SERIES_BTS = 5;
    final static int S_SERIES_OTG = 6;
    final static int S_SERIES_RIM_ON_OTG = 7;
    final static int S_SERIES_APPLE_LIGHTNING = 8;
    final static int S_SERIES_APPLE_30_PIN = 0;
    final static int S_SERIES_V2 = 11;

    final static byte AREA_IMAGER_START_PASSTHROUGH_DATA_COMMAND = 0x6B;
    final static byte INTERMEC_START_PASSTHROUGH_DATA_COMMAND = 0x6A;

    final static byte RFID_START_PASSTHROUGH_DATA_COMMAND = 0x70;
    final static byte GENERIC_STOP_PASSTHROUGH_DATA_COMMAND = 0x71;
    final static byte BARCODE_TRIGGER = 0x72;
    final static byte SPI_START_PASSTHROUGH_DATA_COMMAND = 0x73;
    final static byte PROXCARD_PHILIPS_IOCONTROL = 0x74;
    final static byte GENERIC_START_PASSTHROUGH_COMMAND = 0x75;

    /* GPIO commands*/
    final static byte RFID_RESET_CONTROL = (byte) 0x8b;
    final static byte RFID_HOLD_CONTROL = (byte) 0x89;

    /* Serial commands*/
    final static byte SERIAL_ZIGBEE = (byte) 0x80;
    final static byte SERIAL_START_PASSTHROUGH = (byte) 0xEB;


    /* UART mux commands*/
    final static byte PASSTHROUGH_UART_SELECT_BARCODE = 0;
    /**
     * Selector values 0 to 4 and 7 are defined; 5 and 6 have no name here.
     */
    final static byte PASSTHROUGH_UART_SELECT_PASSPORT_READER = 1;
    final static byte PASSTHROUGH_UART_SELECT_PROXCARD = 2;
    final static byte PASSTHROUGH_UART_SELECT_FINGERPRINT = 3;
    final static byte PASSTHROUGH_UART_SELECT_SIGNATURE_CAPTURE = 4;
    final static byte PASSTHROUGH_UART_SELECT_SERIAL = 7;

    // Passthrough parity
    final static byte PASSTHROUGH_PARITY_NONE = 0;
    /**
     * Parity uses the low two bits, data length the 4 bit and stop bits the 8 bit, so one value
     * from each of the three groups can be ORed without overlap: even parity, 7-bit, two stop bits
     * gives 2 | 4 | 8 = 0x0E, and the 0 value of each group adds nothing.
     */
    final static byte PASSTHROUGH_PARITY_ODD = 1;
    final static byte PASSTHROUGH_PARITY_EVEN = 2;

    // Passthrough length
    final static byte PASSTHROUGH_LENGTH_8BIT = 0;
    final static byte PASSTHROUGH_LENGTH_7BIT = 4;

    // Passthrough stopbit
    final static byte PASSTHROUGH_STOPBIT_ONE = 0;
    final static byte PASSTHROUGH_STOPBIT_TWO = 8;

    /* Passport Reader commands */
    final static byte PASSPORTREADER_START_PASSTHROUGH_DATA_COMMAND = (byte)0xED;

    /* Proximity card reader types */
    final static byte PROXCARD_125K = 7;
    /**
     * Proximity card type codes are not contiguous: 4, 7, 8 and 10 to 16 are named, so a range
     * check cannot stand in for matching a listed value.
     */
    final static byte PROXCARD_EPROX = 8;
    final static byte PROXCARD_MIFARE_SPI = 4;
    final static byte PROXCARD_AGRIDENT = 10;
    final static byte PROXCARD_ICLASS_OEM75 = 11;
    final static byte PROXCARD_BATAG = 12;
    final static byte PROXCARD_THINGMAGIC = 13;
    final static byte PROXCARD_ICLASS_SE = 14;
    final static byte PROXCARD_AGRIDENT_PETDONUT = 15;
    final static byte PROXCARD_AGRIDENT_ABR200 = 16;

    // RFID 1039Z commands
    final static byte EPROX_ACQUIRE_SCAN = (byte)0x8A;

    /* Philips Proximity Card commands */
    final static byte PHILIPS_IOCTL_ISO14443A_INIT = (byte)2;
    final static byte PHILIPS_IOCTL_ISO14443A_SHORTFRAME = (byte)3;
    final static byte PHILIPS_IOCTL_ISO14443A_ANTICOLLISION = (byte)4;
    final static byte PHILIPS_IOCTL_TRANSCEIVE = (byte)5;
    final static byte PHILIPS_IOCTL_MIFARE_CLASSIC_AUTHENTICATE = (byte)6;
    final static byte PHILIPS_IOCTL_TRANSMIT = (byte)7;

    final static byte PHILIPS_IOCTL_WRITE_REGISTER = (byte)8;
    final static byte PHILIPS_IOCTL_READ_REGISTER = (byte)9;
    final static byte PHILIPS_IOCTL_SET_CONDUCTANCE = (byte)10;

    final static byte PHILIPS_IOCTL_ISO15693_INIT = (byte)0x20;
    final static byte PHILIPS_IOCTL_ICLASS_INIT = (byte)0x30;
    final static byte PHILIPS_IOCTL_ISO14443B_INIT = (byte)0x12;
    final static byte PHILIPS_IOCTL_RESET = (byte)1;

    /* Pritanex SCP commands */
    final static byte SCP_SETUP_SESSION_PARAMS = (byte)0xC0;
    /**
     * SCP codes fill 0xC0 to 0xC9 with no gaps, although they are listed out of numeric order.
     */
    final static byte SCP_READ_SESSION_PARAMS = (byte)0xC1;
    final static byte SCP_GET_CARD_STATE = (byte)0xC2;
    final static byte SCP_POWER_DOWN_CARD = (byte)0xC4;
    final static byte SCP_POWER_UP_CARD = (byte)0xC3;
    final static byte SCP_SOFT_RESET_CARD = (byte)0xC5;
    final static byte SCP_T1_SEND_RECEIVE_BLOCK = (byte)0xC9;
    final static byte SCP_T0_RECEIVE_DATA = (byte)0xC8;
    final static byte SCP_T0_SEND_DATA = (byte)0xC7;
    final static byte SCP_EXCHANGE_PPS = (byte)0xC6;

    /* Fingerprint Reader commands */
    final static byte FINGERPRINT_START_PASSTHROUGH_DATA_COMMAND = (byte)0xEC;
    final static byte FINGERPRINT_SEND_BREAK_CONDITION = (byte)0xEE;

	/* Signature Capture Device commands */
    final static byte SIGNATURE_CAPTURE_START_COMMAND = (byte)0x91;

    /* Transfer data to/from Passport Reader, SCP, etc */
    final static byte TRANSFER_DATA_COMMAND = (byte)0xD1;

}
