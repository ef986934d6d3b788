/*
 * Stand-in for the HID iClass SE reader module (model value [3] = 0x0E), a device that is not
 * rebuilt here. It also stands for the plain HID iClass reader (0x0B), which the app drives with
 * the same commands. Behind the passthrough (70 and the baud rate; 71 leaves it) it takes SAM
 * frames (length, addresses, BER command, CRC-16/KERMIT) and answers each a little after the
 * packet's acknowledgement, as the module does. Its SAM keeps the keys it is loaded with; the card
 * that the tester presents from a card file (stubs/device/cards/) answers from its own pages, keys,
 * blocks and files: iClass, Mifare Classic and DESFire. The SAM's configuration messages reach it
 * blank and are acknowledged.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IClassSEReader extends Device.Module {
	static final File CARDS = new File("stubs/device/cards");
	/** Frame protocols the SAM reports for a card. */
	static final int ISO14443A = 0x02, ICLASS = 0x04;

	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private final Map<String, byte[]> volatileKeys = new HashMap<>(), persistentKeys = new HashMap<>();
	private boolean modulePower, field;
	private Card card;
	/** The card in the field answers (after a scan) until the field goes off, it leaves or halts. */
	private boolean active;
	private Page page;
	/** iClass: 1 after a debit-key authentication, 2 after a credit-key one. */
	private int iClassAuth;
	private int mifareSector = -1;
	private byte[] nonce;
	private Map<Integer, byte[]> app;
	private String appName;
	private boolean desfireAuth;

	IClassSEReader(Device device) {
		super(device);
	}

	private boolean selected() {
		int m = device.model[3] & 0xff;
		return m == 0x0E || m == 0x0B;
	}

	/** A SAM or card error: an error code, and for code 3C the module's 16-bit code. */
	static final class SamError extends RuntimeException {
		final byte[] tlvs;

		SamError(int code) {
			tlvs = tlv(0x80, new byte[] { (byte) code });
		}

		SamError(int code, int moduleCode) {
			tlvs = Device.concat(tlv(0x80, new byte[] { (byte) code }),
					tlv(0x81, new byte[] { (byte) (moduleCode >> 8), (byte) moduleCode }));
		}
	}

	@Override
	boolean command(byte[] p) {
		int cmd = p[0] & 0xff;
		if (!selected() || (cmd != 0x70 && cmd != 0x89 && cmd != 0x8B))
			return false;
		if (cmd == 0x70) {
			device.passthrough = this;
			in.reset();
		} else if (cmd == 0x8B) {
			modulePower = p[1] != 0;
			if (!modulePower) {
				volatileKeys.clear();
				field = false;
				deactivate();
			}
		} else {
			field = p[1] != 0 && modulePower;
			if (!field)
				deactivate();
		}
		return true;
	}

	@Override
	void exit() {
		in.reset();
	}

	private void deactivate() {
		active = false;
		page = null;
		iClassAuth = 0;
		mifareSector = -1;
		nonce = null;
		app = null;
		desfireAuth = false;
	}

	// ---- frames ----

	@Override
	void passthrough(byte[] data) {
		in.write(data, 0, data.length);
		byte[] b = in.toByteArray();
		if (b.length < 2 || b.length < ((b[0] & 0xff) << 8 | b[1] & 0xff) + 4)
			return;
		int end = ((b[0] & 0xff) << 8 | b[1] & 0xff) + 2;
		in.reset();
		byte[] ber;
		if (kermit(b, end) != ((b[end] & 0xff) | (b[end + 1] & 0xff) << 8)) {
			ber = tlv(0xBE, tlv(0x80, new byte[] { 0 }));
		} else {
			try {
				byte[] value = answer(parse(Arrays.copyOfRange(b, 8, end)).get(0).children().get(0));
				ber = tlv(0xBD, tlv(0x8A, value));
			} catch (SamError e) {
				ber = tlv(0xBE, e.tlvs);
			} catch (RuntimeException e) {
				ber = tlv(0xBE, tlv(0x80, new byte[] { 5 })); // malformed TLV
			}
		}
		byte[] frame = Device.concat(new byte[] { (byte) ((ber.length + 6) >> 8), (byte) (ber.length + 6), 0x0A, 0x44, 0x0A, 0, 0, 0 }, ber);
		int crc = kermit(frame, frame.length);
		final byte[] reply = Device.concat(frame, new byte[] { (byte) crc, (byte) (crc >> 8) });
		// the module acknowledges the packet at once and answers when it has done the work
		new Thread(() -> {
			Device.sleep(100);
			device.sendPassthrough(reply);
		}, "standin iClass SE").start();
	}

	/** CRC-16/KERMIT of the first n bytes. */
	static int kermit(byte[] b, int n) {
		int crc = 0;
		for (int i = 0; i < n; i++) {
			crc ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return crc;
	}

	/** One BER TLV: its first byte (class, form and tag number) and its value. */
	static final class Tlv {
		final int tag;
		final byte[] value;

		Tlv(int tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		int number() {
			return tag & 0x1F;
		}

		List<Tlv> children() {
			return parse(value);
		}

		byte[] child(int number) {
			for (Tlv t : children())
				if (t.number() == number)
					return t.value;
			return null;
		}
	}

	static List<Tlv> parse(byte[] b) {
		List<Tlv> list = new ArrayList<>();
		for (int i = 0; i < b.length;) {
			int tag = b[i++] & 0xff, length = b[i++] & 0xff;
			if (length > 0x80) {
				int n = length & 0x7F;
				for (length = 0; n > 0; n--)
					length = length << 8 | b[i++] & 0xff;
			}
			list.add(new Tlv(tag, Arrays.copyOfRange(b, i, i + length)));
			i += length;
		}
		return list;
	}

	static byte[] tlv(int tag, byte[]... values) {
		byte[] v = Device.concat(values);
		byte[] length = v.length < 0x80 ? new byte[] { (byte) v.length }
				: v.length < 0x100 ? new byte[] { (byte) 0x81, (byte) v.length }
						: new byte[] { (byte) 0x82, (byte) (v.length >> 8), (byte) v.length };
		return Device.concat(new byte[] { (byte) tag }, length, v);
	}

	/** An index or length, lowest byte first. */
	static int number(byte[] b) {
		int n = 0;
		for (int i = b.length - 1; i >= 0; i--)
			n = n << 8 | b[i] & 0xff;
		return n;
	}

	// ---- commands ----

	/** Answers one SAM command; returns the value of the reply (empty: an acknowledgement). */
	private byte[] answer(Tlv command) {
		switch (command.number()) {
		case 3: // suspend autonomous mode
		case 20: // SNMP message (configuration)
			return new byte[0];
		case 6:
			return scanField(command.child(0));
		case 7:
			return scanAndProcess();
		case 5:
			Tlv api = command.children().get(0);
			Tlv op = api.number() == 5 ? api : api.children().get(0);
			switch (api.number()) {
			case 0:
				return iClass(op);
			case 1:
				return mifare(op);
			case 2:
				return desfire(op);
			case 5:
				String oid = Device.toHex(op.child(1));
				(op.child(0)[0] != 0 ? persistentKeys : volatileKeys).put(oid, op.child(2));
				device.log("SAM key " + oid + " loaded");
				return new byte[0];
			}
		}
		throw new SamError(3); // not supported
	}

	private byte[] key(byte[] oid, int notFound) {
		byte[] key = volatileKeys.get(Device.toHex(oid));
		if (key == null)
			key = persistentKeys.get(Device.toHex(oid));
		if (key == null)
			throw new SamError(0x3C, notFound);
		return key;
	}

	private Card cardInField() {
		if (card == null || !field)
			throw new SamError(1);
		return card;
	}

	private Card activeCard(String kind) {
		if (!active || !cardInField().kind.equals(kind))
			throw new SamError(1);
		return card;
	}

	private byte[] scanField(byte[] protocols) {
		Card c = cardInField();
		int protocol = c.kind.equals("iclass") ? ICLASS : ISO14443A;
		if (protocols != null && !new String(protocols, java.nio.charset.StandardCharsets.ISO_8859_1)
				.contains(String.valueOf((char) protocol)))
			throw new SamError(1);
		deactivate();
		active = true;
		return Device.concat(tlv(0x80, new byte[] { 0, (byte) protocol }), tlv(0x81, c.uid));
	}

	private byte[] scanAndProcess() {
		Card c = cardInField();
		if (c.pacs == null)
			throw new SamError(0x22); // no access control data to process
		return tlv(0x81, c.pacs);
	}

	private byte[] iClass(Tlv op) {
		Card c = activeCard("iclass");
		if (op.number() == 0) {
			page = c.pages.get(op.child(0)[0] + " " + op.child(1)[0]);
			iClassAuth = 0;
			if (page == null)
				throw new SamError(0x3C, 0xA101);
			return page.blocks[1];
		}
		if (page == null)
			throw new SamError(0x3C, 0xA101);
		switch (op.number()) {
		case 1:
		case 2:
			int first = op.child(0)[0] & 0xff;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int block = first; block < first + (op.number() == 1 ? 1 : 4); block++) {
				if (block >= page.blocks.length || block >= 6 && iClassAuth != page.area(block))
					throw new SamError(0x3C, op.number() == 1 ? 0xA102 : 0xA103);
				byte[] b = block == 3 || block == 4 ? new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 } : page.blocks[block];
				out.write(b, 0, 8);
			}
			return out.toByteArray();
		case 4:
			boolean debit = op.child(0)[0] != 0;
			// Authentication is a plain comparison of the loaded key with the page's stored debit
			// or credit key. A real iClass card authenticates through a MAC exchange over a card
			// challenge.
			iClassAuth = Arrays.equals(key(op.child(1), 0xA201), debit ? page.debit : page.credit) ? debit ? 1 : 2 : 0;
			if (iClassAuth == 0)
				throw new SamError(0x3C, 0xA106);
			return new byte[0];
		case 5:
			int block = op.child(0)[0] & 0xff;
			if (block < 6 || block >= page.blocks.length || iClassAuth != page.area(block))
				throw new SamError(0x3C, 0xA110);
			page.blocks[block] = op.child(1);
			return new byte[0];
		}
		throw new SamError(3);
	}

	private byte[] mifare(Tlv op) {
		Card c = activeCard("mifare");
		switch (op.number()) {
		case 0:
		case 1:
			nonce = new byte[4];
			new SecureRandom().nextBytes(nonce);
			return nonce;
		case 3:
			byte[] rnd = op.child(1), blockIndex = op.child(2), type = op.child(3);
			byte[] key = key(op.child(0), 0xA601);
			boolean fresh = nonce != null && (rnd == null || Arrays.equals(rnd, nonce));
			int sector = (blockIndex == null ? 0 : number(blockIndex)) / 4;
			boolean keyB = type != null && type[0] == 0x61;
			// Authentication here only compares the SAM key with key A (bytes 0-5) or key B (bytes
			// 10-15) of the sector trailer. A real Mifare Classic card runs a Crypto1
			// challenge-response and also checks the trailer's access bits, which this stub
			// ignores, so either key passes whenever it matches.
			mifareSector = fresh && sector < c.blocks.length / 4 && Arrays.equals(key,
					Arrays.copyOfRange(c.blocks[sector * 4 + 3], keyB ? 10 : 0, keyB ? 16 : 6)) ? sector : -1;
			nonce = null;
			if (mifareSector < 0)
				throw new SamError(0x3C, 0xA503);
			return new byte[0];
		case 2:
			int first = number(op.child(0));
			int count = op.child(1) == null ? 1 : op.child(1)[0];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Any key authenticated for the sector reads every block of that sector here,
			// including key B in the trailer. On a real Mifare Classic card, the trailer's access
			// bits decide what each key may read, and key B reads back only under some access
			// settings.
			for (int block = first; block < first + count; block++) {
				if (block >= c.blocks.length || block / 4 != mifareSector)
					throw new SamError(0x3C, 0xA504);
				byte[] b = c.blocks[block].clone();
				if (block % 4 == 3)
					Arrays.fill(b, 0, 6, (byte) 0); // key A never reads back
				out.write(b, 0, 16);
			}
			return out.toByteArray();
		case 5:
			first = number(op.child(0));
			byte[] data = op.child(1);
			// Writes also ignore the access bits, so any authenticated key can rewrite both the
			// data blocks and the trailer. A real card accepts a write only where the sector's
			// access bits grant it to the key that authenticated.
			for (int block = first; block < first + data.length / 16; block++) {
				if (block == 0 || block >= c.blocks.length || block / 4 != mifareSector)
					throw new SamError(0x3C, 0xA505);
				c.blocks[block] = Arrays.copyOfRange(data, (block - first) * 16, (block - first + 1) * 16);
			}
			return new byte[0];
		case 4:
			deactivate();
			return new byte[0];
		}
		throw new SamError(3);
	}

	private byte[] desfire(Tlv op) {
		Card c = activeCard("desfire");
		if (op.number() == 0) {
			appName = Device.toHex(op.child(0));
			app = c.apps.get(appName);
			desfireAuth = false;
			if (app == null)
				throw new SamError(0x3C, 0xA2A0);
			return new byte[0];
		}
		if (app == null)
			throw new SamError(0x3C, 0xA2A0);
		switch (op.number()) {
		case 1:
		case 2:
			byte[] cardKey = app.get(0x100 + (op.child(0)[0] & 0xff));
			byte[] key = key(op.child(1), 0xA301);
			if (cardKey == null)
				throw new SamError(0x3C, 0xA240);
			// Authentication is key equality, with no cryptographic exchange. A real DESFire card
			// authenticates by challenge-response and derives a session key from it.
			desfireAuth = Arrays.equals(key, cardKey);
			if (!desfireAuth)
				throw new SamError(0x3C, 0xA2AE);
			return new byte[0];
		case 3:
		case 4:
			byte[] file = app.get(op.child(0)[0] & 0xff);
			if (file == null)
				throw new SamError(0x3C, 0xA2F0);
			// In this stub, every file read or write needs authentication. A real DESFire file's
			// access rights can grant free access, letting it be read or written without
			// authenticating.
			if (!desfireAuth)
				throw new SamError(0x3C, 0xA29D);
			int offset = number(op.child(1));
			byte[] data = op.child(2);
			int length = op.number() == 4 ? data.length : number(data) == 0 ? file.length - offset : number(data);
			if (offset + length > file.length)
				throw new SamError(0x3C, 0xA2BE);
			if (op.number() == 3)
				return Arrays.copyOfRange(file, offset, offset + length);
			System.arraycopy(data, 0, file, offset, length);
			return new byte[0];
		}
		throw new SamError(3);
	}

	// ---- cards ----

	/** The lines of a card file: a path, or a name in stubs/device/cards/. */
	static List<String> cardFile(String name) {
		File f = new File(name).exists() ? new File(name) : new File(CARDS, name + ".txt");
		try {
			return Files.readAllLines(f.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** An iClass page: its debit and credit keys and its 32 blocks of 8 bytes. */
	static final class Page {
		byte[] debit, credit;
		final byte[][] blocks = new byte[32][];

		/** Application area 1 runs from block 6 to the limit in the configuration block, area 2 on. */
		int area(int block) {
			return block <= (blocks[1][0] & 0xff) ? 1 : 2;
		}
	}

	/** A card as its card file gives it. */
	static final class Card {
		String kind = "iclass";
		byte[] uid, pacs;
		final Map<String, Page> pages = new HashMap<>();
		/** Mifare Classic 1K: 64 blocks of 16 bytes. */
		final byte[][] blocks = new byte[64][];
		/** DESFire applications: files by number, keys by 0x100 + number. */
		final Map<String, Map<Integer, byte[]>> apps = new HashMap<>();

		static Card read(List<String> lines) {
			Card c = new Card();
			Page page = null;
			Map<Integer, byte[]> app = null;
			for (String line : lines) {
				String[] w = line.replaceAll("#.*", "").trim().split("\\s+", 3);
				String rest = line.replaceAll("#.*", "").trim().replaceFirst("^\\S+\\s*", "");
				switch (w[0]) {
				case "kind": c.kind = w[1]; break;
				case "uid": c.uid = Device.fromHex(rest); break;
				case "pacs": c.pacs = Device.fromHex(rest); break;
				case "page":
					page = new Page();
					c.pages.put(Integer.parseInt(w[1]) + " " + Integer.parseInt(w[2]), page);
					break;
				case "debit": page.debit = Device.fromHex(rest); break;
				case "credit": page.credit = Device.fromHex(rest); break;
				case "app":
					app = new HashMap<>();
					c.apps.put(Device.toHex(Device.fromHex(rest)), app);
					break;
				case "key": app.put(0x100 + Integer.decode(w[1]), Device.fromHex(w[2])); break;
				case "file": app.put(Integer.decode(w[1]), Device.fromHex(w[2])); break;
				case "block":
					if (page != null)
						page.blocks[Integer.decode(w[1])] = Device.fromHex(w[2]);
					else
						c.blocks[Integer.decode(w[1])] = Device.fromHex(w[2]);
					break;
				}
			}
			byte[] transport = Device.fromHex("FF FF FF FF FF FF FF 07 80 69 FF FF FF FF FF FF");
			for (int i = 0; i < c.blocks.length; i++)
				if (c.blocks[i] == null)
					c.blocks[i] = i % 4 == 3 ? transport.clone() : new byte[16];
			for (Page p : c.pages.values()) {
				p.blocks[0] = c.uid;
				for (int i = 1; i < p.blocks.length; i++)
					if (p.blocks[i] == null)
						p.blocks[i] = Device.fromHex("FF FF FF FF FF FF FF FF");
			}
			return c;
		}
	}

	// ---- typed ----

	@Override
	String typed(String[] w) {
		if (!w[0].equals("hid") || w.length < 2 || !selected())
			return null;
		switch (w[1]) {
		case "present":
			card = Card.read(cardFile(w[2]));
			deactivate();
			return card.kind + " card " + Device.toHex(card.uid) + " presented";
		case "remove":
			card = null;
			deactivate();
			return "card removed";
		case "state":
			return "module " + (modulePower ? "on" : "off") + ", field " + (field ? "on" : "off") + ", keys "
					+ volatileKeys.keySet() + " (persistent " + persistentKeys.keySet() + "), card "
					+ (card == null ? "none" : card.kind + " " + Device.toHex(card.uid)) + (active ? " active" : "")
					+ (page != null ? ", page selected, authenticated " + iClassAuth : "")
					+ (mifareSector >= 0 ? ", Mifare sector " + mifareSector : "")
					+ (app != null ? ", DESFire application " + appName + (desfireAuth ? " authenticated" : "") : "");
		}
		return null;
	}

	@Override
	String help() {
		return "hid present <card file, e.g. iclass, mifare, desfire>, hid remove, hid state (iClass SE / iClass reader)";
	}
}
