/*
 * Stand-in for the accessory's Philips contactless reader (model value [3] = 04), a device: its
 * IO-control layer, "74 ii [frame waiting integer, for 05 only] data" answered by "74 ii status ...".
 * The reader's firmware frames, adds and checks the CRCs, runs the ISO 15693 inventory and Mifare's
 * cipher; here the cards and tags that the tester presents from card files (stubs/device/cards/*.txt)
 * answer from their own state: ISO 14443 A (anticollision, cascade, select, RATS, Mifare Classic
 * blocks behind their sector keys, HLTA), ISO 14443 B (REQB/WUPB, ATTRIB, HLTB), ISO 15693 (select,
 * block reads and writes), ISO 14443-4 blocks with chaining, and APDUs answered from the card's
 * files, among them an ICAO passport chip that does basic access control with keys from its MRZ and
 * then secure messaging (SecureChip).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PhilipsReader extends Device.Module {
	/** First answer byte: the frame went out and an answer came back; bit 0 flags a collision. */
	static final int OK = 0x40, COLLISION = 0x01;
	/** A one-byte answer: no card answered, or (Mifare authentication) the key was wrong. */
	static final int NO_ANSWER = 0xFF, KEY_ERROR = 0xFE;
	static final int PROTOCOL_A = 0x02, PROTOCOL_B = 0x12, PROTOCOL_15693 = 0x20;
	/** Frame sizes for FSDI and FSCI 0 to 8. */
	static final int[] FRAME_SIZE = { 16, 24, 32, 40, 48, 64, 96, 128, 256 };
	static final SecureRandom random = new SecureRandom();

	final List<Card> field = new ArrayList<>();
	boolean carrier;
	int protocol = PROTOCOL_A;

	PhilipsReader(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] p) {
		if (device.model[3] != 4 || (p[0] != 0x73 && p[0] != 0x74))
			return false;
		if (p[0] == 0x73 || p.length < 2) // enters the reader's passthrough: no answer
			return true;
		int ii = p[1] & 0xff;
		byte[] data = Arrays.copyOfRange(p, Math.min(p.length, ii == 5 ? 3 : 2), p.length);
		device.send(Device.concat(new byte[] { 0x74, p[1] }, ioControl(ii, data)));
		return true;
	}

	@Override
	String typed(String[] w) {
		try {
			if (w[0].equals("present") && w.length > 1) {
				Card card = Card.load(w[1]);
				field.add(card);
				card.state = carrier ? Card.IDLE : Card.OFF;
				return card.name + " presented to the contactless reader";
			}
		} catch (IOException e) {
			return "! no card file " + w[1] + ": " + e;
		}
		if (!w[0].equals("take"))
			return null;
		field.removeIf(c -> w.length == 1 || c.name.equals(w[1]));
		return w.length == 1 ? "every card taken away" : w[1] + " taken away";
	}

	@Override
	String help() {
		return "present <card>, take [<card>]: a card from stubs/device/cards/<card>.txt (or a file) enters or leaves the contactless field";
	}

	byte[] ioControl(int ii, byte[] d) {
		switch (ii) {
		case 0x01: // 00 switches the carrier on, 01 off
			carrier(d.length > 0 && d[0] == 0);
			break;
		case PROTOCOL_A:
		case PROTOCOL_B:
		case PROTOCOL_15693: // set up for a protocol: the carrier restarts, so every card is idle
			protocol = ii;
			carrier(false);
			carrier(true);
			break;
		case 0x03:
			return requestA(d[0]);
		case 0x04:
			return anticollision(d);
		case 0x05: // an empty frame is the ISO 15693 inventory; in ISO 14443 nothing goes out
			if (d.length == 0 && protocol != PROTOCOL_15693)
				return bytes(NO_ANSWER);
			return protocol == PROTOCOL_A ? frameA(d) : protocol == PROTOCOL_B ? frameB(d) : frame15693(d);
		case 0x06:
			return authenticate(d);
		}
		return bytes(OK, 0); // conductance and signalling settings
	}

	void carrier(boolean on) {
		for (Card c : field)
			if (!on || !carrier)
				c.state = on ? Card.IDLE : Card.OFF;
		carrier = on;
	}

	/** The cards of the protocol set up, in a carrier. */
	List<Card> live() {
		List<Card> cards = new ArrayList<>();
		for (Card c : field)
			if (c.state != Card.OFF && c.protocol == protocol)
				cards.add(c);
		return cards;
	}

	/** The card that is selected (ISO 14443 A and B) or in ISO 14443-4. */
	Card active() {
		for (Card c : live())
			if (c.state == Card.ACTIVE || c.state == Card.PROTOCOL)
				return c;
		return null;
	}

	/** REQA (26) wakes idle cards, WUPA (52) halted ones too; the ATQAs add up. */
	byte[] requestA(int command) {
		byte[] atqa = null;
		for (Card c : live())
			if (c.state == Card.IDLE || command == 0x52 && c.state == Card.HALT) {
				c.state = Card.READY;
				c.level = 1;
				atqa = atqa == null ? c.atqa.clone() : or(atqa, c.atqa);
			}
		return atqa == null ? bytes(NO_ANSWER) : Device.concat(bytes(OK, 0), atqa);
	}

	/**
	 * SEL, NVB and the known bits: the ready cards of that cascade level whose bits match answer the
	 * rest of their five bytes. Where the answers first differ the reader reports a collision, with
	 * the number of good bits (the colliding one, set, included) and those bits.
	 */
	byte[] anticollision(byte[] d) {
		int level = level(d[0]), known = ((d[1] >> 4 & 7) - 2) * 8 + (d[1] & 7);
		List<byte[]> answers = new ArrayList<>();
		for (Card c : live())
			if (c.state == Card.READY && c.level == level && startsWith(c.cascade(level), d, known))
				answers.add(c.cascade(level));
		if (answers.isEmpty())
			return bytes(NO_ANSWER);
		byte[] bits = new byte[5];
		for (int bit = known; bit < 40; bit++) {
			int ones = 0;
			for (byte[] a : answers)
				ones += a[bit / 8] >> bit % 8 & 1;
			if (ones > 0)
				bits[bit / 8] |= 1 << bit % 8;
			if (ones > 0 && ones < answers.size())
				return Device.concat(bytes(OK | COLLISION, bit + 1), Arrays.copyOfRange(bits, known / 8, 5));
		}
		return Device.concat(bytes(OK, 0), Arrays.copyOfRange(bits, known / 8, 5));
	}

	static boolean startsWith(byte[] cascade, byte[] d, int known) {
		for (int bit = 0; bit < known; bit++)
			if (2 + bit / 8 >= d.length || ((cascade[bit / 8] ^ d[2 + bit / 8]) >> bit % 8 & 1) != 0)
				return false;
		return true;
	}

	static int level(byte sel) {
		return sel == (byte) 0x93 ? 1 : sel == (byte) 0x95 ? 2 : sel == (byte) 0x97 ? 3 : 0;
	}

	byte[] frameA(byte[] d) {
		if (d.length == 7 && level(d[0]) > 0 && d[1] == 0x70) { // SELECT
			int level = level(d[0]);
			Card selected = null;
			for (Card c : live())
				if (c.state == Card.READY && c.level == level) {
					if (Arrays.equals(c.cascade(level), Arrays.copyOfRange(d, 2, 7)))
						selected = c;
					else
						c.state = Card.IDLE;
				}
			if (selected == null)
				return bytes(NO_ANSWER);
			if (level < selected.levels()) {
				selected.level++;
				return bytes(OK, 0, 0x04); // the UID goes on
			}
			selected.state = Card.ACTIVE;
			selected.authenticated = -1;
			return bytes(OK, 0, selected.sak);
		}
		Card c = active();
		return c == null ? bytes(NO_ANSWER) : c.state == Card.PROTOCOL ? c.block(d) : c.layer3(d);
	}

	byte[] frameB(byte[] d) {
		int command = d.length > 0 ? d[0] & 0xff : -1;
		if (command == 0x05 && d.length == 3) { // REQB, WUPB (bit 3); cards answer in one of 2^N slots, the first is heard
			int slots = 1 << (d[2] & 7), afi = d[1] & 0xff, heard = 0;
			byte[] atqb = null;
			for (Card c : live()) {
				int own = c.applicationData[0] & 0xff;
				boolean family = afi == 0 || afi == own || (afi & 0x0F) == 0 && (afi ^ own) < 0x10;
				if (family && (c.state == Card.IDLE || c.state == Card.READY || (d[2] & 8) != 0 && c.state == Card.HALT)) {
					c.state = Card.READY;
					if (random.nextInt(slots) == 0) {
						heard++;
						atqb = atqb == null ? c.atqb() : or(atqb, c.atqb());
					}
				}
			}
			return atqb == null ? bytes(NO_ANSWER) : Device.concat(heard > 1 ? bytes(OK | COLLISION, 1) : bytes(OK, 0), atqb);
		}
		if ((command == 0x1D && d.length >= 9) || (command == 0x50 && d.length == 5)) { // ATTRIB, HLTB
			for (Card c : live())
				if ((c.state == Card.READY || c.state == Card.PROTOCOL) && Arrays.equals(c.pupi, Arrays.copyOfRange(d, 1, 5))) {
					if (command == 0x50) {
						c.state = Card.HALT;
						return bytes(OK, 0, 0);
					}
					c.enterProtocol(d[6] & 0x0F);
					return bytes(OK, 0, d[8] & 0x0F); // MBLI 0, the CID given
				}
			return bytes(NO_ANSWER);
		}
		Card c = active();
		return c != null && c.state == Card.PROTOCOL ? c.block(d) : bytes(NO_ANSWER);
	}

	/** An empty frame is the firmware's inventory; else flags, command, [UID, LSB first,] data. */
	byte[] frame15693(byte[] d) {
		List<Card> tags = live();
		tags.removeIf(c -> c.state == Card.HALT);
		if (d.length == 0)
			return tags.isEmpty() ? bytes(NO_ANSWER) : Device.concat(bytes(OK, 0, 0, tags.get(0).dsfid), reverse(tags.get(0).uid));
		boolean addressed = (d[0] & 0x20) != 0;
		if (d.length < 2 || addressed && d.length < 10)
			return bytes(NO_ANSWER);
		Card tag = null;
		for (Card c : tags)
			if (tag == null && (addressed ? Arrays.equals(c.uid, reverse(Arrays.copyOfRange(d, 2, 10)))
					: (d[0] & 0x10) == 0 || c.state == Card.ACTIVE))
				tag = c;
		if (tag == null || d[1] == 0x25 && !addressed) // SELECT needs the address
			return bytes(NO_ANSWER);
		if (d[1] == 0x25)
			for (Card c : tags)
				c.state = c == tag ? Card.ACTIVE : Card.READY;
		return tag.command15693(d[1] & 0xff, Arrays.copyOfRange(d, addressed ? 10 : 2, d.length));
	}

	/** Key (6), 60 or 61 (key A or B), block, UID: the reader authenticates the sector with the card. */
	byte[] authenticate(byte[] d) {
		Card c = active();
		if (c == null || c.blocks == null || d.length < 8)
			return bytes(NO_ANSWER);
		int block = d[7] & 0xff;
		byte[] trailer = (block | 3) < c.blocks.length ? c.blocks[block | 3] : null;
		if (trailer == null || !Arrays.equals(c.uid, Arrays.copyOfRange(d, 8, d.length))
				|| !Arrays.equals(Arrays.copyOf(d, 6), Arrays.copyOfRange(trailer, (d[6] & 1) * 10, (d[6] & 1) * 10 + 6))) {
			c.state = Card.IDLE;
			return bytes(KEY_ERROR);
		}
		c.authenticated = block / 4;
		return bytes(OK, 0x08);
	}

	// ---- the cards ----

	static class Card {
		static final int OFF = 0, IDLE = 1, READY = 2, ACTIVE = 3, HALT = 4, PROTOCOL = 5;

		String name;
		int protocol, state = OFF, level, sak, dsfid;
		byte[] uid, atqa, ats, pupi, applicationData = new byte[4], protocolInfo = new byte[3];
		byte[][] blocks;
		int authenticated = -1, writing = -1;
		final List<byte[]> applications = new ArrayList<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		String mrz;

		/** ISO 14443-4: block number, frame size the reader takes, command and answer being chained. */
		int blockNumber, frameSize;
		final ByteArrayOutputStream command = new ByteArrayOutputStream();
		byte[] answer = new byte[0], lastBlock = new byte[0];

		/** The card's application: file selected, basic access control and secure messaging. */
		String file;
		final SecureChip chip = new SecureChip();

		/** Reads a card file: one "key values" line each; # starts a comment. */
		static Card load(String name) throws IOException {
			Path path = Paths.get(name);
			if (!Files.exists(path))
				path = Paths.get("stubs/device/cards", name + ".txt");
			Card c = new Card();
			c.name = name;
			for (String line : Files.readAllLines(path)) {
				String[] w = line.replaceAll("#.*", "").trim().split("\\s+", 2);
				String v = w.length > 1 ? w[1] : "";
				switch (w[0]) {
				case "": break;
				case "type": c.protocol = v.equals("14443A") ? PROTOCOL_A : v.equals("14443B") ? PROTOCOL_B : PROTOCOL_15693; break;
				case "uid": c.uid = Device.fromHex(v); break;
				case "atqa": c.atqa = Device.fromHex(v); break;
				case "sak": c.sak = Device.fromHex(v)[0] & 0xff; break;
				case "ats": c.ats = Device.fromHex(v); break;
				case "pupi": c.pupi = Device.fromHex(v); break;
				case "appdata": c.applicationData = Device.fromHex(v); break;
				case "protocol": c.protocolInfo = Device.fromHex(v); break;
				case "dsfid": c.dsfid = Device.fromHex(v)[0] & 0xff; break;
				case "blocks": {
					String[] n = v.split("\\s+");
					c.blocks = new byte[Integer.parseInt(n[0])][Integer.parseInt(n[1])];
					for (int i = 3; i < c.blocks.length && c.blocks[i].length == 16; i += 4) // Mifare's transport keys
						c.blocks[i] = Device.fromHex("FFFFFFFFFFFF FF078069 FFFFFFFFFFFF");
					break;
				}
				case "block": {
					String[] n = v.split("\\s+", 2);
					c.blocks[Integer.parseInt(n[0])] = Device.fromHex(n[1]);
					break;
				}
				case "application": c.applications.add(Device.fromHex(v)); break;
				case "file": {
					String[] n = v.split("\\s+", 2);
					c.files.merge(n[0].toUpperCase(), Device.fromHex(n[1]), Device::concat);
					break;
				}
				case "mrz": c.mrz = c.mrz == null ? v : c.mrz + "\n" + v; break;
				default: throw new IOException("unknown line: " + line);
				}
			}
			return c;
		}

		int levels() {
			return uid.length == 4 ? 1 : uid.length == 7 ? 2 : 3;
		}

		/** The five bytes of a cascade level: [cascade tag 88,] UID bytes, BCC. */
		byte[] cascade(int level) {
			byte[] part = level < levels() ? Device.concat(new byte[] { (byte) 0x88 }, Arrays.copyOfRange(uid, 3 * level - 3, 3 * level))
					: Arrays.copyOfRange(uid, uid.length - 4, uid.length);
			byte bcc = 0;
			for (byte b : part)
				bcc ^= b;
			return Device.concat(part, new byte[] { bcc });
		}

		byte[] atqb() {
			return Device.concat(new byte[] { 0x50 }, pupi, applicationData, protocolInfo);
		}

		void enterProtocol(int frameSizeIndex) {
			state = PROTOCOL;
			blockNumber = 1;
			frameSize = FRAME_SIZE[Math.min(8, frameSizeIndex)];
			command.reset();
			file = null;
			chip.sessionMac = null;
		}

		/** ISO 14443 A commands of a selected card: RATS, Mifare READ and WRITE, HLTA. */
		byte[] layer3(byte[] d) {
			int command = d.length > 0 ? d[0] & 0xff : -1;
			if (writing >= 0 && d.length == 16) {
				blocks[writing] = d;
				writing = -1;
				return bytes(OK, 0, 0x0A);
			}
			if (command == 0xE0 && ats != null && d.length == 2) {
				enterProtocol(d[1] >> 4 & 0x0F);
				return Device.concat(bytes(OK, 0), ats);
			}
			// Only the sector is checked here. A real Mifare Classic card also applies the access
			// bits of its sector trailer, refuses writes to block 0, and reads key A of a trailer
			// back as zeros. This card reads and writes every block of the authenticated sector
			// exactly as stored, keys included.
			if ((command == 0x30 || command == 0xA0) && blocks != null && d.length == 2) {
				int block = d[1] & 0xff;
				if (block >= blocks.length || block / 4 != authenticated)
					return bytes(OK, 0, 0x04); // NAK: not allowed
				if (command == 0xA0)
					writing = block;
				return command == 0xA0 ? bytes(OK, 0, 0x0A) : Device.concat(bytes(OK, 0), blocks[block]);
			}
			// HLTA, and anything else a card does not know, ends its selection unanswered
			state = command == 0x50 ? HALT : IDLE;
			return bytes(NO_ANSWER);
		}

		/** ISO 14443-4 I-, R- and S-blocks, without CID or NAD (the cards offer neither). */
		byte[] block(byte[] d) {
			int pcb = d.length > 0 ? d[0] & 0xff : 0, number = pcb & 1;
			if ((pcb & 0xC0) == 0xC0) { // S(DESELECT) is answered; the cards never ask for more time
				if ((pcb & 0x30) != 0)
					return bytes(NO_ANSWER);
				state = HALT;
				return bytes(OK, 0, pcb);
			}
			if ((pcb & 0xC0) == 0x80) { // R(ACK): the next part of the answer; its own number again: the last block again
				if (number != blockNumber && (pcb & 0x10) == 0) {
					blockNumber = number;
					lastBlock = nextPart();
				}
				return Device.concat(bytes(OK, 0), lastBlock);
			}
			blockNumber = number;
			command.write(d, 1, d.length - 1);
			if ((pcb & 0x10) != 0) {
				lastBlock = new byte[] { (byte) (0xA2 | blockNumber) };
			} else {
				answer = apdu(command.toByteArray());
				command.reset();
				lastBlock = nextPart();
			}
			return Device.concat(bytes(OK, 0), lastBlock);
		}

		/** An I-block with as much of the answer as the reader's frame holds (less PCB and CRC). */
		byte[] nextPart() {
			int n = Math.min(answer.length, frameSize - 3);
			byte[] part = Arrays.copyOf(answer, n);
			answer = Arrays.copyOfRange(answer, n, answer.length);
			return Device.concat(new byte[] { (byte) ((answer.length > 0 ? 0x12 : 0x02) | blockNumber) }, part);
		}

		/** A command APDU; secure messaging once basic access control has given keys. */
		byte[] apdu(byte[] c) {
			if (c.length < 4)
				return status(0x6700);
			if (chip.sessionMac != null && (c[0] & 0x0C) == 0x0C)
				return secure(c);
			chip.sessionMac = null; // a plain command ends secure messaging
			int ins = c[1] & 0xff;
			if (mrz != null && (ins == 0xB0 || ins == 0xD6 || ins == 0xA4 && c[2] != 4))
				return status(0x6982); // the files need basic access control
			return process(c);
		}

		byte[] process(byte[] c) {
			int ins = c[1] & 0xff, p1 = c[2] & 0xff, p2 = c[3] & 0xff;
			// Only short APDUs are parsed. An extended Lc of ISO 7816 (a 00 byte, then two length
			// bytes) is taken here as Lc 0, with the first length byte as Le, so the command's
			// data is left out.
			int lc = c.length > 5 ? c[4] & 0xff : 0, le = c.length == 5 ? c[4] & 0xff : c.length > 5 + lc ? c[5 + lc] & 0xff : -1;
			byte[] data = Arrays.copyOfRange(c, Math.min(c.length, 5), Math.min(c.length, 5 + lc));
			byte[] selected = file == null ? null : files.get(file);
			int offset = (p1 & 0x7F) << 8 | p2;
			switch (ins) {
			case 0xA4: // SELECT by name or file identifier
				if (p1 == 4) {
					for (byte[] a : applications)
						if (Arrays.equals(a, data))
							return status(0x9000);
					return status(0x6A82);
				}
				if (!files.containsKey(Device.toHex(data).replace(" ", "")))
					return status(0x6A82);
				file = Device.toHex(data).replace(" ", "");
				return status(0x9000);
			case 0xB0: // READ BINARY
				if (selected == null)
					return status(0x6986);
				if (offset > selected.length)
					return status(0x6B00);
				int wanted = le == 0 ? 256 : Math.max(le, 0), n = Math.min(wanted, selected.length - offset);
				return Device.concat(Arrays.copyOfRange(selected, offset, offset + n), status(n < wanted ? 0x6282 : 0x9000));
			case 0xD6: // UPDATE BINARY
				if (selected == null)
					return status(0x6986);
				if (offset + data.length > selected.length)
					return status(0x6B00);
				System.arraycopy(data, 0, selected, offset, data.length);
				return status(0x9000);
			case 0x84: // GET CHALLENGE
				// Le 00 gets 8 bytes here, although ISO 7816 reads it as 256. A command with no Le
				// also gets 8.
				return chip.challenge(le <= 0 ? 8 : le);
			case 0x82: // EXTERNAL AUTHENTICATE of basic access control
				return mrz == null ? status(0x6D00) : chip.authenticate(mrzInformation(), data);
			}
			return status(0x6D00);
		}

		/** Document number, birth date and expiry date with their check digits (second line of a passport). */
		String mrzInformation() {
			String line = mrz.split("\n")[1];
			return line.substring(0, 10) + line.substring(13, 20) + line.substring(21, 28);
		}

		/** A command under secure messaging, answered as the plain command, [Lc data] [Le], that it holds. */
		byte[] secure(byte[] c) {
			int lc = c.length > 5 ? c[4] & 0xff : 0;
			return chip.secure(Arrays.copyOf(c, 4), Arrays.copyOfRange(c, Math.min(c.length, 5), Math.min(c.length, 5 + lc)),
					(header, data, ne) -> process(Device.concat(header, data.length > 0 ? Device.concat(bytes(data.length), data) : data,
							ne > 0 ? bytes(ne) : new byte[0])));
		}

		/** Flags, data: ISO 15693 READ and WRITE SINGLE (20, 21) and MULTIPLE (23, 24) BLOCKS, SELECT (25). */
		byte[] command15693(int command, byte[] a) {
			if (command == 0x25)
				return bytes(OK, 0, 0);
			if (command < 0x20 || command > 0x24 || command == 0x22 || a.length < 1)
				return bytes(OK, 0, 1, 0x01); // error flag, command not supported
			boolean multiple = command >= 0x23;
			int first = a[0] & 0xff, n = multiple && a.length > 1 ? (a[1] & 0xff) + 1 : 1;
			if (first + n > blocks.length)
				return bytes(OK, 0, 1, 0x10); // block not available
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(OK);
			out.write(0);
			out.write(0);
			int at = multiple ? 2 : 1, size = blocks[0].length;
			if (command == 0x21 || command == 0x24) {
				if (a.length != at + n * size)
					return bytes(OK, 0, 1, 0x0F);
				for (int i = 0; i < n; i++)
					blocks[first + i] = Arrays.copyOfRange(a, at + i * size, at + i * size + size);
			} else {
				for (int i = 0; i < n; i++)
					out.write(blocks[first + i], 0, size);
			}
			return out.toByteArray();
		}
	}

	// ---- helpers ----

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] status(int sw) {
		return bytes(sw >> 8, sw);
	}

	static byte[] or(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < Math.min(a.length, b.length); i++)
			r[i] |= b[i];
		return r;
	}

	static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}
}
