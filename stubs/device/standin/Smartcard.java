/*
 * Stand-in for the accessory's contact smartcard reader and the cards put into it (a device, not
 * rebuilt here). The reader answers the firmware commands that SmartcardProprietary sends (C0 session
 * timing, C2 card present, C3 power up, C4 power down, C6 PPS, C7/C8 T=0 exchanges, C9 T=1 blocks);
 * "insert <card file>" and "remove" raise and clear status bit 04. A card is described by a plain text
 * file (stubs/device/cards/*.txt): its ATR and protocol, the speed it accepts, its applications, files
 * and records. It answers its APDUs from them, and a card with an MRZ does basic access control
 * (GET CHALLENGE, MUTUAL AUTHENTICATE, then secure messaging: SecureChip) with keys from that MRZ.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Smartcard extends Device.Module {
	static final int NO_CARD = 0xFC, NOT_POWERED = 0xF9, NO_ANSWER = 0xFE;

	Card card;
	boolean powered;

	Smartcard(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] p) {
		int cmd = p[0] & 0xff;
		if (cmd == 0xC0) { // the timing after a PPS: no reply
			device.log("smartcard bit delay " + ((p[1] & 0xff) | (p[2] & 0xff) << 8) + ", extra guard time " + (p[3] & 0xff)
					+ ", waiting time " + (p[4] & 0xff) + ", card " + (p[5] & 0xff));
			return true;
		}
		if (cmd == 0xC2) {
			device.send(0xC2, card != null ? 1 : 0);
			return true;
		}
		if (cmd < 0xC3 || cmd > 0xC9 || cmd == 0xC5)
			return false;
		byte[] answer;
		if (card == null)
			answer = new byte[] { (byte) NO_CARD };
		else if (cmd == 0xC3) {
			powered = true;
			card.reset();
			answer = Device.concat(new byte[] { 0 }, card.atr);
		} else if (cmd == 0xC4) {
			powered = false;
			answer = new byte[] { 0 };
		} else if (!powered)
			answer = new byte[] { (byte) NOT_POWERED };
		else
			answer = exchange(cmd, Arrays.copyOfRange(p, 1, p.length));
		device.send(Device.concat(new byte[] { (byte) cmd }, answer));
		return true;
	}

	/** Passes a PPS, an APDU or a block to the card; the card that does not answer times out. */
	private byte[] exchange(int cmd, byte[] data) {
		byte[] reply = null;
		if (cmd == 0xC6)
			reply = card.pps(data);
		else if (cmd == 0xC7 && card.protocol == 0)
			reply = card.t0(data, false);
		else if (cmd == 0xC8 && card.protocol == 0)
			reply = card.t0(data, true);
		else if (cmd == 0xC9 && card.protocol == 1)
			reply = card.t1(data);
		return reply == null ? new byte[] { (byte) NO_ANSWER } : Device.concat(new byte[] { 0 }, reply);
	}

	@Override
	String typed(String[] w) {
		switch (w[0]) {
		case "insert":
			File file = new File(w[1]);
			if (!file.exists())
				file = new File("stubs/device/cards", w[1] + ".txt");
			try {
				card = new Card(file);
			} catch (IOException | RuntimeException e) {
				return "! card file " + file + ": " + e;
			}
			powered = false;
			device.setStatus(0, Device.SMARTCARD, true);
			return "card " + file.getName() + " inserted";
		case "remove":
			card = null;
			powered = false;
			device.setStatus(0, Device.SMARTCARD, false);
			return "card removed";
		}
		return null;
	}

	@Override
	String help() {
		return "insert <card file, or its name in stubs/device/cards>, remove";
	}

	/** A contact card, answering from its card file. */
	static class Card {
		final File dir;
		byte[] atr;
		int protocol;
		/** The PPS1 (TA1) the card accepts besides the default 11. */
		int speed = 0x11;
		boolean waitingTimeExtension, selfTest;
		int announcedIFSC;
		String mrz;
		final List<byte[]> apps = new ArrayList<>();
		final Map<Integer, byte[]> files = new HashMap<>();
		final Map<Integer, byte[]> records = new HashMap<>();
		byte[] photo;
		int slice;
		int[] photoCommands = new int[0];

		byte[] selectedApp;
		byte[] selectedFile;
		/** T=0: the data waiting for GET RESPONSE. */
		byte[] waiting = new byte[0];
		/** T=1 state: the card's N(S), the reader's IFSD, the command being received, the answer being sent. */
		int ns, ifsd, announced, wtxAsked;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] sending, lastBlock;
		int sent;
		/** Basic access control and secure messaging. */
		final SecureChip chip = new SecureChip();

		Card(File file) throws IOException {
			dir = file.getParentFile();
			for (String line : Files.readAllLines(file.toPath())) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] w = line.split("\\s+", 2);
				String rest = w.length > 1 ? w[1] : "";
				switch (w[0]) {
				case "atr": atr = Device.fromHex(rest); break;
				case "protocol": protocol = Integer.parseInt(rest.replace("T=", "")); break;
				case "speed": speed = Integer.parseInt(rest, 16); break;
				case "wtx": waitingTimeExtension = true; break;
				case "ifsc": announcedIFSC = Integer.parseInt(rest, 16); break;
				case "selftest": selfTest = true; break;
				case "mrz": mrz = rest; break;
				case "app": apps.add(Device.fromHex(rest)); break;
				case "file": files.put(Integer.parseInt(rest.substring(0, 4), 16), tlv(rest.substring(4), new int[1])); break;
				case "record": records.put(Integer.parseInt(rest.substring(0, 2), 16), tlv(rest.substring(2), new int[1])); break;
				case "photo":
					String[] p = rest.split("\\s+");
					photo = Files.readAllBytes(new File(dir, p[0]).toPath());
					slice = Integer.parseInt(p[1]);
					photoCommands = new int[p.length - 2];
					for (int i = 2; i < p.length; i++)
						photoCommands[i - 2] = Integer.parseInt(p[i], 16);
					break;
				default: throw new IllegalArgumentException("unknown line " + line);
				}
			}
		}

		/**
		 * The card file's notation for data: a sequence of "text", hex digits, @file (the bytes of a
		 * file beside the card file) and TAG{...} (a BER object holding the sequence in the braces).
		 */
		byte[] tlv(String s, int[] at) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (at[0] < s.length() && s.charAt(at[0]) != '}') {
				char c = s.charAt(at[0]);
				int end = at[0];
				if (Character.isWhitespace(c)) {
					at[0]++;
				} else if (c == '"') {
					end = s.indexOf('"', at[0] + 1);
					out.writeBytes(s.substring(at[0] + 1, end).getBytes(StandardCharsets.ISO_8859_1));
					at[0] = end + 1;
				} else {
					while (end < s.length() && " \t\"{}".indexOf(s.charAt(end)) < 0)
						end++;
					String word = s.substring(at[0], end);
					at[0] = end;
					if (word.startsWith("@")) {
						try {
							out.writeBytes(Files.readAllBytes(new File(dir, word.substring(1)).toPath()));
						} catch (IOException e) {
							throw new IllegalArgumentException(e);
						}
					} else if (at[0] < s.length() && s.charAt(at[0]) == '{') {
						at[0]++;
						byte[] value = tlv(s, at);
						at[0]++;
						int n = value.length;
						out.writeBytes(Device.fromHex(word));
						out.writeBytes(n < 0x80 ? new byte[] { (byte) n }
								: n < 0x100 ? new byte[] { (byte) 0x81, (byte) n } : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n });
						out.writeBytes(value);
					} else {
						out.writeBytes(Device.fromHex(word));
					}
				}
			}
			return out.toByteArray();
		}

		/** Power up: everything but the card's files is forgotten. */
		void reset() {
			selectedApp = selectedFile = chip.challenge = chip.sessionEnc = chip.sessionMac = null;
			waiting = new byte[0];
			ns = announced = 0;
			ifsd = 32;
			received.reset();
			sending = lastBlock = null;
		}

		/** A PPS request FF PPS0 PPS1 PCK: echoed when accepted, else PPS0 alone (the default speed). */
		byte[] pps(byte[] r) {
			if (r.length != 4 || (r[0] ^ r[1] ^ r[2] ^ r[3]) != 0)
				return null;
			int pps1 = r[2] & 0xff;
			if ((r[1] & 0x0f) == protocol && (pps1 == speed || pps1 == 0x11))
				return r;
			return new byte[] { (byte) 0xFF, (byte) protocol, (byte) (0xFF ^ protocol) };
		}

		// ---- T=0: the reader sends the header (and data) of a command, or the header with Le ----

		byte[] t0(byte[] c, boolean withLe) {
			int ne = withLe ? length(c[4]) : 256;
			byte[] data = withLe || c.length == 5 && c[4] == 0 ? new byte[0] : Arrays.copyOfRange(c, 5, c.length);
			byte[] r;
			if ((c[1] & 0xff) == 0xC0) {
				r = Device.concat(waiting, sw(waiting.length > 0 ? 0x9000 : 0x6985));
				// The waiting data is handed out whole and then cleared. With a shorter Le it is
				// cut to Ne and answered with 9000, so the rest is lost, whereas under ISO 7816-4
				// the rest stays waiting and the card answers 61xx for a further GET RESPONSE.
				waiting = new byte[0];
			} else {
				r = answer(c[0] & 0xff, c[1] & 0xff, c[2] & 0xff, c[3] & 0xff, data, ne);
			}
			int n = r.length - 2;
			if (!withLe && n > 0) {
				// no Le: the data waits for GET RESPONSE
				waiting = Arrays.copyOf(r, n);
				return sw(0x6100 | n & 0xff);
			}
			if (withLe && n > 0 && n < ne)
				return sw(0x6C00 | n);
			if (n > ne)
				return Device.concat(Arrays.copyOf(r, ne), Arrays.copyOfRange(r, n, n + 2));
			return r;
		}

		static int length(byte le) {
			return le == 0 ? 256 : le & 0xff;
		}

		// ---- T=1: blocks NAD PCB LEN INF LRC ----

		byte[] t1(byte[] b) {
			int pcb = b[1] & 0xff, len = b[2] & 0xff;
			byte[] inf = Arrays.copyOfRange(b, 3, 3 + len);
			int lrc = 0;
			for (byte x : b)
				lrc ^= x;
			if (b.length != len + 4 || lrc != 0)
				return block(0x81, new byte[0]); // R-block: error
			// The reader's N(S) in the I-block is never compared with the one expected, so a
			// repeated I-block is run as a new command, whereas ISO 7816-3 has the card recognise
			// a repeat by its sequence number.
			if ((pcb & 0x80) == 0) { // I-block
				received.writeBytes(inf);
				if ((pcb & 0x20) != 0)
					return block(0x80 | (pcb & 0x40 ^ 0x40) >> 2, new byte[0]); // R(N(R)): send the next
				byte[] c = received.toByteArray();
				received.reset();
				sending = command(c);
				sent = 0;
				wtxAsked = 0;
				return next();
			}
			if ((pcb & 0xC0) == 0x80) // R-block: the next part of the answer, or the last block again
				return ((pcb >> 4 & 1) == ns && sending != null && sent < sending.length) ? next()
						: lastBlock != null ? lastBlock : block(0x82, new byte[0]);
			switch (pcb) {
			case 0xC1: // IFS request
				ifsd = inf[0] & 0xff;
				return block(0xE1, inf);
			case 0xC0: // RESYNCH request
				// reset() also forgets the selected application and file and ends secure
				// messaging, whereas an ISO 7816-3 RESYNCH restarts only the block protocol
				// (sequence numbers and IFSD) and keeps the application's state.
				reset();
				return block(0xE0, new byte[0]);
			case 0xC2: // ABORT request
				sending = null;
				return block(0xE2, new byte[0]);
			case 0xE1: // answers to the card's own requests
			case 0xE3:
				return next();
			}
			return block(0x82, new byte[0]); // R-block: other error
		}

		/** Asks for a larger IFSC and for more time first if the card file says so, then sends its answer. */
		private byte[] next() {
			if (announcedIFSC > 0 && announced == 0) {
				announced = 1;
				return block(0xC1, new byte[] { (byte) announcedIFSC });
			}
			if (waitingTimeExtension && wtxAsked == 0) {
				wtxAsked = 1;
				return block(0xC3, new byte[] { 1 });
			}
			int n = Math.min(ifsd, sending.length - sent);
			byte[] inf = Arrays.copyOfRange(sending, sent, sent + n);
			sent += n;
			int pcb = ns << 6 | (sent < sending.length ? 0x20 : 0);
			ns ^= 1;
			return lastBlock = block(pcb, inf);
		}

		static byte[] block(int pcb, byte[] inf) {
			byte[] b = new byte[inf.length + 4];
			b[1] = (byte) pcb;
			b[2] = (byte) inf.length;
			System.arraycopy(inf, 0, b, 3, inf.length);
			for (int i = 0; i < b.length - 1; i++)
				b[b.length - 1] ^= b[i];
			return b;
		}

		/** A whole short APDU: CLA INS P1 P2 [Lc data] [Le]. */
		byte[] command(byte[] c) {
			int nc = c.length > 5 ? c[4] & 0xff : 0;
			int ne = c.length == 5 ? length(c[4]) : c.length == 6 + nc ? length(c[5 + nc]) : 0;
			byte[] r = answer(c[0] & 0xff, c[1] & 0xff, c[2] & 0xff, c[3] & 0xff, Arrays.copyOfRange(c, 5, 5 + nc), ne);
			int n = r.length - 2;
			return n > ne ? Device.concat(Arrays.copyOf(r, ne), Arrays.copyOfRange(r, n, n + 2)) : r;
		}

		// ---- the card's application ----

		static byte[] sw(int sw) {
			return new byte[] { (byte) (sw >> 8), (byte) sw };
		}

		/** Answers a command: response data, then SW1 SW2. */
		byte[] answer(int cla, int ins, int p1, int p2, byte[] data, int ne) {
			if ((cla & 0x0C) == 0x0C && chip.sessionMac != null)
				return secure(cla, ins, p1, p2, data);
			chip.sessionMac = null; // a plain command ends secure messaging
			if (ins == 0xA4 && p1 == 4) {
				for (byte[] aid : apps)
					if (Arrays.equals(aid, data)) {
						selectedApp = aid;
						return sw(0x9000);
					}
				return sw(0x6A82);
			}
			if (ins == 0x84 && mrz != null)
				return chip.challenge(8);
			if (ins == 0x82 && mrz != null) // the key seed is from the MRZ's characters 2 to 29 (a driving licence's line of 30)
				return chip.authenticate(mrz.substring(1, 29), data);
			if (mrz != null && (ins == 0xA4 || ins == 0xB0))
				return sw(0x6982); // files are read through secure messaging only
			return plain(ins, p1, p2, data, ne);
		}

		byte[] plain(int ins, int p1, int p2, byte[] data, int ne) {
			if (ins == 0xA4 && (p1 == 0 || p1 == 2) && data.length == 2) {
				selectedFile = selectedApp == null ? null : files.get((data[0] & 0xff) << 8 | data[1] & 0xff);
				return sw(selectedFile != null ? 0x9000 : 0x6A82);
			}
			if (ins == 0xB0) {
				// All of P1 counts as the offset's high byte here, whereas under ISO 7816-4 a P1
				// with bit 8 set names a short EF identifier in bits 5 to 1, and P2 alone is then
				// the offset.
				int offset = p1 << 8 | p2;
				if (selectedFile == null)
					return sw(0x6986);
				if (offset >= selectedFile.length)
					return sw(0x6B00);
				return Device.concat(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + ne)),
						sw(offset + ne > selectedFile.length ? 0x6282 : 0x9000));
			}
			if (records.containsKey(ins) && selectedApp != null)
				return Device.concat(records.get(ins), sw(0x9000));
			for (int i = 0; i < photoCommands.length && selectedApp != null; i++)
				if (photoCommands[i] == ins) {
					int from = Math.min(photo.length, i * slice);
					if (from == photo.length)
						return sw(0x6B00);
					return Device.concat(Arrays.copyOfRange(photo, from, Math.min(photo.length, from + Math.min(ne, slice))), sw(0x9000));
				}
			if (selfTest && ins == 0xAC) // succeeds only with P1 55
				return sw(p1 == 0x55 ? 0x9000 : 0x6B00);
			if (selfTest && ins == 0xAB) // echoes its data
				return Device.concat(data, sw(0x9000));
			if (selfTest && ins == 0xAA) { // counts up
				byte[] r = new byte[ne];
				for (int i = 0; i < ne; i++)
					r[i] = (byte) i;
				return Device.concat(r, sw(0x9000));
			}
			return sw(0x6D00);
		}

		/** A command under secure messaging: the answer to the plain command it holds, cut to the Ne that it gives. */
		byte[] secure(int cla, int ins, int p1, int p2, byte[] body) {
			return chip.secure(new byte[] { (byte) cla, (byte) ins, (byte) p1, (byte) p2 }, body, (header, data, ne) -> {
				byte[] r = plain(ins, p1, p2, data, ne);
				int n = Math.min(ne, r.length - 2);
				return Device.concat(Arrays.copyOf(r, n), Arrays.copyOfRange(r, r.length - 2, r.length));
			});
		}
	}
}
