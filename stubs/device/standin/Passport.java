/*
 * Stand-in for the accessory's passport MRZ reader (an OCR310 on the serial passthrough), a module of
 * the stand-in device. A document typed as its MRZ lines is held and raises the "passport data
 * ready" status bit; once the phone opens the reader's passthrough (75, UART 1) and turns the flow
 * on (XON), the reader sends it as STX, each line ended by CR, ETX. At 9600 baud ESC L ~ answers the
 * firmware version and ESC L ! starts the boot loader, which at 115200 baud answers 'x' with 'C' and
 * then takes an XModem-1K image, checking each block's number and CRC-16.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Passport extends Device.Module {
	static final int ENTER = 0x75, UART = 1, XON = 0x11, XOFF = 0x13, ESC = 0x1B;
	static final int BLOCK_START = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, BLOCK_LENGTH = 1029;

	String firmwareVersion = "AKOCRS26A-V2.05";
	/** The MRZ of a swiped document that the phone has not read yet. */
	String document;
	int baud;
	boolean flowOn, bootLoader, receiving;
	/** Bytes of an unfinished command or XModem block. */
	final ByteArrayOutputStream input = new ByteArrayOutputStream();
	final ByteArrayOutputStream image = new ByteArrayOutputStream();
	int block = 1;
	String loaded = "none";

	Passport(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] p) {
		if ((p[0] & 0xff) != ENTER || p.length != 7 || p[5] != UART)
			return false;
		baud = (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
		device.passthrough = this;
		input.reset();
		return true;
	}

	@Override
	void passthrough(byte[] data) {
		if (baud != (bootLoader ? 115200 : 9600)) {
			device.log("passport reader: garbled bytes at " + baud + " baud");
			return;
		}
		for (byte b : data) {
			input.write(b);
			if (receiving)
				receive();
			else
				interpret();
		}
	}

	/** A command to the reader or to its boot loader. */
	private void interpret() {
		byte[] in = input.toByteArray();
		if (in[0] == ESC && in.length < 3)
			return;
		input.reset();
		if (bootLoader) {
			if (in[0] == 'x') {
				receiving = true;
				block = 1;
				image.reset();
				device.sendPassthrough(new byte[] { 'C' });
			}
		} else if (in[0] == XON) {
			flowOn = true;
			serve();
		} else if (in[0] == XOFF) {
			flowOn = false;
		} else if (in[0] == ESC && in[1] == 'L' && in[2] == '~') {
			device.sendPassthrough((firmwareVersion + "\r").getBytes());
		} else if (in[0] == ESC && in[1] == 'L' && in[2] == '!') {
			bootLoader = true;
			device.log("passport reader: boot loader started");
		}
	}

	/** The XModem-1K receiver: a whole block or EOT is answered with ACK or NAK. */
	private void receive() {
		byte[] in = input.toByteArray();
		if (in[0] == EOT) {
			input.reset();
			receiving = bootLoader = false;
			loaded = image.size() + " bytes, SHA-256 " + sha256(image.toByteArray());
			device.log("passport reader: firmware loaded, " + loaded);
			device.sendPassthrough(new byte[] { ACK });
		} else if (in[0] != BLOCK_START) {
			input.reset();
			device.sendPassthrough(new byte[] { NAK });
		} else if (in.length == BLOCK_LENGTH) {
			input.reset();
			boolean good = (in[1] & 0xff) == (block & 0xff) && (in[2] & 0xff) == (~block & 0xff)
					&& crc16(in, 3, 1024) == ((in[1027] & 0xff) << 8 | (in[1028] & 0xff));
			if (good) {
				image.write(in, 3, 1024);
				block++;
			}
			device.log("passport reader: block " + (in[1] & 0xff) + (good ? " taken" : " refused"));
			device.sendPassthrough(new byte[] { (byte) (good ? ACK : NAK) });
		}
	}

	/** CRC-16 of XModem: polynomial 0x1021, starting at 0, high bit first. */
	static int crc16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xffff;
		}
		return crc;
	}

	private static String sha256(byte[] data) {
		try {
			return Device.toHex(MessageDigest.getInstance("SHA-256").digest(data)).replace(" ", "").toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends the waiting document, if the flow is on. */
	private void serve() {
		if (document == null || !flowOn || device.passthrough != this)
			return;
		device.sendPassthrough(("\u0002" + document + "\u0003").getBytes());
		document = null;
		device.setStatus(0, Device.PASSPORT_READY, false);
	}

	@Override
	String typed(String[] w) {
		if (w[0].equals("mrz") && w.length > 1) {
			StringBuilder lines = new StringBuilder();
			for (int i = 1; i < w.length; i++)
				lines.append(w[i]).append('\r');
			document = lines.toString();
			device.setStatus(0, Device.PASSPORT_READY, true);
			serve();
			return "document swiped through the passport reader";
		}
		if (w[0].equals("passport"))
			return "passport reader " + firmwareVersion + (document != null ? ", a document waiting" : "")
					+ (bootLoader ? ", in its boot loader" : "") + ", firmware loaded: " + loaded;
		return null;
	}

	@Override
	String help() {
		return "mrz <line> <line> [<line>] (swipes a document through the passport reader), passport (its state)";
	}
}
