/*
 * Stand-in for the ThingMagic UHF reader module (model value [3] = 0x0D), a device that is not
 * rebuilt here. Behind the passthrough (70; 71 leaves it) it takes the reader's packets (FF,
 * length, opcode, data, CRC) and answers them from its settings and from the tags that the tester
 * puts in its field from a tag file (stubs/device/cards/): each tag with its memory banks, reserved,
 * EPC, TID and user memory.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class UHFReader extends Device.Module {
	static final int OK = 0, INVALID_OPCODE = 0x0101, NO_TAGS = 0x0400, MEMORY_OVERRUN = 0x0423;

	/** A tag: its memory banks 0 reserved, 1 EPC (CRC, PC, EPC), 2 TID and 3 user memory. */
	static final class Tag {
		final byte[][] banks = { new byte[8], null, new byte[0], new byte[0] };
		byte[] data = new byte[0];

		byte[] epc() {
			return Arrays.copyOfRange(banks[1], 4, 4 + ((banks[1][2] & 0xff) >> 3) * 2);
		}

		void setEpc(byte[] epc) {
			byte[] pcEpc = Device.concat(new byte[] { (byte) (epc.length / 2 << 3), 0 }, epc);
			int crc = ~crc(0xFFFF, pcEpc, false) & 0xFFFF;
			banks[1] = Device.concat(new byte[] { (byte) (crc >> 8), (byte) crc }, pcEpc);
		}
	}

	private final List<Tag> field = new ArrayList<>();
	private final List<Tag> buffer = new ArrayList<>();
	private int bufferRead;
	/**
	 * Region and the powers are only stored, for uhf state, and change no answer, while a real
	 * reader sets its radio's frequencies and output power from them.
	 */
	private int region, readPower, writePower, powerMode = -1;
	private final int[] configuration = new int[256];

	UHFReader(Device device) {
		super(device);
	}

	private boolean selected() {
		return (device.model[3] & 0xff) == 0x0D;
	}

	@Override
	boolean command(byte[] p) {
		if (!selected() || (p[0] & 0xff) != 0x70)
			return false;
		device.passthrough = this;
		return true;
	}

	/**
	 * CRC-16 with polynomial 1021 from the given start: the reader's (data bits shifted into the
	 * register) or Gen2's (each byte XORed into the top).
	 */
	static int crc(int crc, byte[] b, boolean reader) {
		for (byte x : b) {
			if (!reader)
				crc ^= (x & 0xff) << 8;
			for (int bit = 7; bit >= 0; bit--) {
				boolean top = (crc & 0x8000) != 0;
				crc = (crc << 1 | (reader ? x >> bit & 1 : 0)) & 0xFFFF;
				if (top)
					crc ^= 0x1021;
			}
		}
		return crc;
	}

	private void reply(int op, int status, byte[] data) {
		byte[] body = Device.concat(new byte[] { (byte) data.length, (byte) op, (byte) (status >> 8), (byte) status }, data);
		int crc = crc(0xFFFF, body, true);
		device.sendPassthrough(Device.concat(new byte[] { (byte) 0xFF }, body, new byte[] { (byte) (crc >> 8), (byte) crc }));
	}

	static int int32(byte[] d, int i) {
		return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff;
	}

	@Override
	void passthrough(byte[] p) {
		if (p.length < 5 || (p[0] & 0xff) != 0xFF)
			return;
		int op = p[2] & 0xff;
		byte[] d = Arrays.copyOfRange(p, 3, 3 + (p[1] & 0xff));
		Tag tag = field.isEmpty() ? null : field.get(0);
		switch (op) {
		case 0x04: // boot the application
		case 0x93: // tag protocol
			break;
		case 0x0C:
			reply(op, OK, new byte[] { 0x12 }); // the application is running
			return;
		case 0x97:
			region = d[0];
			break;
		case 0x9A:
			configuration[d[1] & 0xff] = d[2];
			break;
		case 0x92:
			readPower = (d[0] & 0xff) << 8 | d[1] & 0xff;
			break;
		case 0x94:
			writePower = (d[0] & 0xff) << 8 | d[1] & 0xff;
			break;
		case 0x98:
			powerMode = d[0];
			break;
		case 0x2A:
			buffer.clear();
			bufferRead = 0;
			break;
		case 0x21:
			reply(op, tag == null ? NO_TAGS : OK, tag == null ? new byte[0] : tag.epc());
			return;
		case 0x28:
			if (tag == null) {
				reply(op, NO_TAGS, new byte[0]);
				return;
			}
			byte[] words = read(tag, d[3], int32(d, 4), d[8] & 0xff);
			reply(op, words == null ? MEMORY_OVERRUN : OK, words == null ? new byte[0] : Device.concat(new byte[] { d[2] }, words));
			return;
		case 0x23:
		case 0x24:
			int at = 3 + (d[2] == 5 ? 4 : 0) + (op == 0x24 ? 5 : 0);
			byte[] data = Arrays.copyOfRange(d, at, d.length);
			if (tag == null) {
				reply(op, NO_TAGS, new byte[0]);
				return;
			}
			if (op == 0x23) {
				tag.setEpc(data);
			} else {
				byte[] bank = tag.banks[d[7]];
				int address = int32(d, 3) * 2;
				if (address + data.length > bank.length) {
					reply(op, MEMORY_OVERRUN, new byte[0]);
					return;
				}
				System.arraycopy(data, 0, bank, address, data.length);
			}
			break;
		case 0x22:
			inventory(d);
			return;
		case 0x29:
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (d.length == 3) { // with each tag's data
				out.write(d, 0, 3);
				out.write(buffer.size() - bufferRead);
			}
			int end = d.length == 3 ? buffer.size() : Math.min(buffer.size(), bufferRead + (d[1] & 0xff));
			for (; bufferRead < end; bufferRead++) {
				Tag t = buffer.get(bufferRead);
				byte[] epc = t.epc();
				if (d.length == 3)
					out.write(Device.concat(new byte[] { (byte) (t.data.length * 8 >> 8), (byte) (t.data.length * 8) }, t.data), 0, t.data.length + 2);
				out.write(0);
				out.write((epc.length + 2) * 8);
				out.write(Arrays.copyOfRange(t.banks[1], 2, 4), 0, 2); // PC
				out.write(epc, 0, epc.length);
				out.write(t.banks[1], 0, 2); // CRC
				if (d.length == 2)
					out.write(new byte[12 - epc.length], 0, 12 - epc.length);
			}
			reply(op, OK, out.toByteArray());
			return;
		default:
			reply(op, INVALID_OPCODE, new byte[0]);
			return;
		}
		reply(op, OK, new byte[0]);
	}

	/** Words of a bank from a word address, all from there for 0 words; null past the bank's end. */
	private static byte[] read(Tag tag, int bank, int address, int words) {
		byte[] b = tag.banks[bank];
		int end = words == 0 ? b.length : address * 2 + words * 2;
		return address * 2 > b.length || end > b.length ? null : Arrays.copyOfRange(b, address * 2, end);
	}

	/** Reads the tags in the field into the buffer: those that match the select, with any embedded read. */
	private void inventory(byte[] d) {
		int options = d[0], select = options & 7, i = 5, address = 0;
		byte[] match = new byte[0];
		if (select != 0)
			i += 4; // password
		if (select != 0 && select != 1 && select != 5) {
			address = int32(d, i);
			i += 4;
		}
		if (select != 0 && select != 5) {
			int bits = d[i++] & 0xff;
			match = Arrays.copyOfRange(d, i, i + (bits + 7) / 8);
			i += match.length;
		}
		boolean embeddedRead = i + 3 < d.length && d[i] == 1 && (d[i + 3] & 0xff) == 0x28;
		buffer.clear();
		bufferRead = 0;
		for (Tag t : field) {
			byte[] bank = select == 1 ? t.epc() : select >= 2 && select <= 4 ? t.banks[select == 4 ? 1 : select] : null;
			int from = select == 1 ? 0 : address / 8;
			boolean matches = bank == null || bank.length >= from + match.length
					&& Arrays.equals(Arrays.copyOfRange(bank, from, from + match.length), match);
			if (matches == ((options & 0x08) == 0)) {
				// embedded: 01, length, 28, timeout, flags, bank, address, words
				byte[] data = embeddedRead ? read(t, d[i + 7], int32(d, i + 8), d[i + 12] & 0xff) : null;
				t.data = data == null ? new byte[0] : data;
				buffer.add(t);
			}
		}
		reply(0x22, buffer.isEmpty() ? NO_TAGS : OK, new byte[] { d[0], d[1], d[2], (byte) buffer.size() });
	}

	@Override
	String typed(String[] w) {
		if (!w[0].equals("uhf") || w.length < 2 || !selected())
			return null;
		switch (w[1]) {
		case "present":
			field.clear();
			for (String line : IClassSEReader.cardFile(w[2])) {
				String[] l = line.replaceAll("#.*", "").trim().split("\\s+", 2);
				int bank = Arrays.asList("reserved", "epc", "tid", "user").indexOf(l[0]);
				if (l[0].equals("tag"))
					field.add(new Tag());
				else if (bank == 1)
					field.get(field.size() - 1).setEpc(Device.fromHex(l[1]));
				else if (bank >= 0)
					field.get(field.size() - 1).banks[bank] = Device.fromHex(l[1]);
			}
			return field.size() + " tags in the field";
		case "remove":
			field.clear();
			return "no tags in the field";
		case "state":
			StringBuilder s = new StringBuilder("region " + region + ", read power " + readPower + ", write power "
					+ writePower + ", power mode " + powerMode + ", configuration key 1 = " + configuration[1]);
			for (Tag t : field)
				s.append("\ntag EPC ").append(Device.toHex(t.epc())).append(", user ").append(Device.toHex(t.banks[3]));
			return s.toString();
		}
		return null;
	}

	@Override
	String help() {
		return "uhf present <tag file, e.g. tags>, uhf remove, uhf state (UHF reader)";
	}
}
