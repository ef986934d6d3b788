/*
 * Stand-in for the accessory's Sagem fingerprint module (a device, not rebuilt), behind the serial
 * passthrough (EC baud). It frames as the module's serial link does (STX, ID, counter, data,
 * CRC-16 low byte first, DLE ETX, DLE doubled; ACK and NACK short frames), answers ILV commands
 * and sends the asynchronous messages of a capture. The sensor is a typed command: "finger
 * <file>" places the finger of a PGM or WSQ image file (the next capture takes it). Images go
 * out raw or WSQ (WsqEncoder). Templates are the ridge orientation of 8 x 8 cells; the database
 * keeps user id, user data and the templates of each finger.
 * Model value 4: 0x10 the plain module (no WSQ), 0x08 WSQ, 0x18 PIV (WSQ; a licence is refused).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

class Fingerprint extends Device.Module {
	static final int STX = 0x02, ETX = 0x03, DLE = 0x1B;
	static final int OK = 0, BAD_PARAMETER = 0xFE, INVALID_TEMPLATE = 0xFD, ALREADY_ENROLLED = 0xF8,
			NO_DATABASE = 0xF7, DATABASE_EXISTS = 0xF6, IN_PROGRESS = 0xF4, TIMEOUT = 0xFA, ABORTED = 0xE5,
			NOT_SUPPORTED = 0xC7, NO_LICENCE = 0xC3;
	static final int HIT = 1, NO_HIT = 2, DATABASE_EMPTY = 5;
	static final int CELLS = 8;

	int baud = 9600;
	private volatile int passthroughBaud;
	private volatile boolean open;
	final String serial;

	// receiving frames
	private int state, frameId, frameCounter, lastCounter = -1;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();

	// sending frames
	private int counter, nextBaud;
	private final Object link = new Object(), sending = new Object();
	private byte[] pending;

	// the command being carried out, and the fingers placed on the sensor for it, in turn
	private Thread operation;
	private volatile boolean cancelled;
	private final ArrayDeque<Image> fingers = new ArrayDeque<>();

	List<Record> database = new ArrayList<>();
	int capacity = 500;

	static class Image {
		int width, height;
		byte[] pixels;
	}

	static class Record {
		String user;
		byte[] data;
		List<byte[]> templates = new ArrayList<>();
	}

	Fingerprint(Device device) {
		super(device);
		serial = String.format("%24s", "SAGEM" + new String(device.serial)).replace(' ', '0');
	}

	boolean present() {
		return (device.model[4] & 0x18) != 0;
	}

	@Override
	boolean command(byte[] p) {
		int cmd = p[0] & 0xff;
		if (!present() || (cmd != 0xEC && cmd != 0xEE))
			return false;
		if (cmd == 0xEE) { // a break on the module's serial line: it starts again at 9600
			stopOperation();
			baud = 9600;
			lastCounter = -1;
			counter = 0;
			device.log("fingerprint module reset, 9600 baud");
		} else {
			passthroughBaud = (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
			state = 0;
			open = true;
			device.passthrough = this;
		}
		return true;
	}

	@Override
	void exit() {
		open = false;
		synchronized (link) {
			link.notifyAll();
		}
	}

	@Override
	String typed(String[] w) {
		if (!present() || !w[0].equals("finger") && !w[0].equals("fingerprint"))
			return null;
		if (w[0].equals("fingerprint"))
			return "fingerprint module " + serial + ", " + baud + " baud, "
					+ (database == null ? "no database" : "database of " + database.size() + " of " + capacity + " records");
		if (w.length < 2)
			return "finger <image file>";
		Image image;
		try {
			image = read(new File(w[1]));
		} catch (IOException e) {
			return "! cannot read " + w[1] + ": " + e.getMessage();
		}
		synchronized (this) {
			if (operation == null)
				return "the sensor is not capturing";
			fingers.add(image);
			notifyAll();
		}
		return "finger placed (" + image.width + " x " + image.height + ")";
	}

	@Override
	String help() {
		return "finger <PGM or WSQ file>: places a finger on the fingerprint sensor (several in turn)\n"
				+ "fingerprint: the fingerprint module's serial number, baud rate and database";
	}

	// ---- the serial link ----

	@Override
	void passthrough(byte[] data) {
		if (passthroughBaud != baud) {
			device.log("fingerprint module: " + data.length + " bytes at " + passthroughBaud + " baud, module at " + baud);
			return;
		}
		for (byte x : data) {
			int b = x & 0xff;
			switch (state) {
			case 0: // start
				if (b == STX)
					state = 1;
				break;
			case 1: // identifier
				frameId = b;
				frame.reset();
				state = 2;
				break;
			case 2: // counter, or DLE before it
			case 3:
				if (b == DLE && state == 2) {
					state = 3;
					break;
				}
				frameCounter = b;
				if ((frameId & 0x7F) == 0x62 || (frameId & 0x7F) == 0x64) {
					acknowledged(frameId == 0x62);
					state = 0;
				} else {
					state = 4;
				}
				break;
			case 4: // data and CRC
				if (b == DLE)
					state = 5;
				else
					frame.write(b);
				break;
			case 5: // after DLE: ETX ends the frame, anything else is data
				if (b == ETX) {
					received();
					state = 0;
				} else {
					frame.write(b);
					state = 4;
				}
				break;
			}
		}
	}

	private void received() {
		byte[] b = frame.toByteArray();
		byte[] data = Arrays.copyOf(b, Math.max(0, b.length - 2));
		if (b.length < 2 || crc(frameId, frameCounter, data) != ((b[b.length - 2] & 0xff) | (b[b.length - 1] & 0xff) << 8)) {
			device.sendPassthrough(escape(new byte[] { STX, (byte) 0xE4 }, frameCounter));
			return;
		}
		device.sendPassthrough(escape(new byte[] { STX, (byte) 0xE2 }, frameCounter));
		if (frameCounter == lastCounter)
			return; // sent again: acknowledged, carried out once
		lastCounter = frameCounter;
		if ((frameId & 0x40) != 0)
			command.reset();
		command.write(data, 0, data.length);
		if ((frameId & 0x20) != 0)
			carryOut(command.toByteArray());
	}

	private void acknowledged(boolean ack) {
		synchronized (link) {
			if (pending == null || (pending[2] & 0xff) != frameCounter)
				return;
			if (ack) {
				pending = null;
				if (nextBaud != 0)
					baud = nextBaud;
				nextBaud = 0;
			} else
				device.sendPassthrough(pending);
			link.notifyAll();
		}
	}

	/** Sends an ILV in frames of at most 1024 bytes, each once acknowledged; false if the phone stops listening. */
	boolean send(byte[] ilv) {
		synchronized (sending) {
			for (int i = 0; i == 0 || i < ilv.length; i += 1024) {
				int end = Math.min(ilv.length, i + 1024);
				int id = ilv.length <= 1024 ? 0xE1 : i == 0 ? 0xC1 : end == ilv.length ? 0xA1 : 0x81;
				counter = counter + 1 & 0xff;
				byte[] data = Arrays.copyOfRange(ilv, i, end);
				int crc = crc(id, counter, data);
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				f.write(STX);
				f.write(id);
				byte[] body = Device.concat(new byte[] { (byte) counter }, data, new byte[] { (byte) crc, (byte) (crc >> 8) });
				f.writeBytes(escape(new byte[0], body));
				f.write(DLE);
				f.write(ETX);
				if (!sendFrame(f.toByteArray()))
					return false;
			}
			return true;
		}
	}

	private boolean sendFrame(byte[] f) {
		synchronized (link) {
			pending = f;
		}
		for (int attempt = 0; attempt < 3; attempt++) {
			if (!open)
				return false;
			if (passthroughBaud == baud)
				device.sendPassthrough(f);
			long end = System.currentTimeMillis() + 2000;
			synchronized (link) {
				while (pending != null && open && System.currentTimeMillis() < end) {
					try {
						link.wait(100);
					} catch (InterruptedException e) {
						return false;
					}
				}
				if (pending == null)
					return true;
			}
		}
		return false;
	}

	/** The bytes after the prefix, a DLE sent twice. */
	static byte[] escape(byte[] prefix, int... bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(prefix);
		for (int b : bytes) {
			if ((b & 0xff) == DLE)
				out.write(DLE);
			out.write(b);
		}
		return out.toByteArray();
	}

	static byte[] escape(byte[] prefix, byte[] bytes) {
		int[] b = new int[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = bytes[i] & 0xff;
		return escape(prefix, b);
	}

	/** CRC-16, polynomial 0x1021, starting at 0, over identifier, counter and data. */
	static int crc(int id, int counter, byte[] data) {
		int crc = 0;
		for (byte x : Device.concat(new byte[] { (byte) id, (byte) counter }, data)) {
			crc ^= (x & 0xff) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xffff : crc << 1 & 0xffff;
		}
		return crc;
	}

	// ---- ILV commands ----

	/** The ILV at pos: identifier, start and length of its value. */
	static int[] ilvAt(byte[] b, int pos) {
		int length = (b[pos + 1] & 0xff) | (b[pos + 2] & 0xff) << 8;
		if (length == 0xFFFF)
			return new int[] { b[pos] & 0xff, pos + 7, (b[pos + 3] & 0xff) | (b[pos + 4] & 0xff) << 8 | (b[pos + 5] & 0xff) << 16 | (b[pos + 6] & 0xff) << 24 };
		return new int[] { b[pos] & 0xff, pos + 3, length };
	}

	/** The ILVs that follow one another from pos on. */
	static List<int[]> ilvs(byte[] b, int pos) {
		List<int[]> list = new ArrayList<>();
		while (pos + 3 <= b.length) {
			int[] ilv = ilvAt(b, pos);
			list.add(ilv);
			pos = ilv[1] + ilv[2];
		}
		return list;
	}

	static byte[] value(byte[] b, int[] ilv) {
		return Arrays.copyOfRange(b, ilv[1], ilv[1] + ilv[2]);
	}

	static byte[] ilv(int id, byte[]... parts) {
		byte[] v = Device.concat(parts);
		byte[] length = v.length < 0xFFFF ? new byte[] { (byte) v.length, (byte) (v.length >> 8) }
				: new byte[] { -1, -1, (byte) v.length, (byte) (v.length >> 8), (byte) (v.length >> 16), (byte) (v.length >> 24) };
		return Device.concat(new byte[] { (byte) id }, length, v);
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] le32(int v) {
		return bytes(v, v >> 8, v >> 16, v >> 24);
	}

	private synchronized void carryOut(final byte[] ilv) {
		final int[] head = ilvAt(ilv, 0);
		if (head[0] == 0x70) { // cancel: the command under way answers that it was aborted
			cancelled = true;
			notifyAll();
			return;
		}
		final boolean busy = operation != null;
		Thread t = new Thread(() -> {
			byte[] v = value(ilv, head);
			byte[] answer = busy ? bytes(IN_PROGRESS) : answer(head[0], v);
			synchronized (this) {
				if (!busy)
					operation = null;
				fingers.clear();
			}
			if (head[0] == 0xEE && answer[0] == OK) // the new rate once the answer is acknowledged
				nextBaud = (v[3] & 0xff) | (v[4] & 0xff) << 8 | (v[5] & 0xff) << 16 | (v[6] & 0xff) << 24;
			send(ilv(head[0], answer));
		}, "standin fingerprint");
		if (!busy) {
			cancelled = false;
			operation = t;
		}
		t.start();
	}

	private synchronized void stopOperation() {
		cancelled = true;
		notifyAll();
	}

	/** Carries out a command; returns the value of the answer. */
	byte[] answer(int id, byte[] v) {
		device.log("fingerprint module: ILV " + Integer.toHexString(id) + " " + Device.toHex(Arrays.copyOf(v, Math.min(v.length, 16))));
		switch (id) {
		case 0xEE: // serial settings: nested ILV 06 with the baud rate
			return bytes(OK);
		case 0x91: // sensor window position
			return bytes(OK);
		case 0x80: // security configuration, which holds the serial number
			return Device.concat(bytes(OK), serial.getBytes(), bytes(0));
		case 0xFE: // licences: none is accepted
			return bytes(NO_LICENCE);
		case 0x34: // erase all records
			if (database == null)
				return bytes(NO_DATABASE);
			database.clear();
			return bytes(OK);
		case 0x3B:
			if (database == null)
				return bytes(NO_DATABASE);
			database = null;
			return bytes(OK);
		case 0x30:
			if (database != null)
				return bytes(DATABASE_EXISTS);
			database = new ArrayList<>();
			capacity = (v[2] & 0xff) | (v[3] & 0xff) << 8;
			return bytes(OK);
		case 0x21:
			return enrol(v);
		case 0x20:
			return verify(v);
		case 0x22:
			return identify(v);
		case 0x23:
			return compare(v);
		default:
			return bytes(BAD_PARAMETER);
		}
	}

	byte[] enrol(byte[] v) {
		int timeout = (v[1] & 0xff) | (v[2] & 0xff) << 8, acquisitions = v[4] == 0 ? 3 : v[4], fingers = Math.max(1, v[5]);
		boolean save = v[6] != 0, export = v[7] != 0;
		int events = 0, format = -1, compression = -1, ratio = 0;
		String user = null;
		byte[] userData = new byte[0];
		for (int[] i : ilvs(v, 8)) {
			byte[] x = value(v, i);
			if (i[0] == 0x04)
				user = new String(x);
			else if (i[0] == 0x14)
				userData = x;
			else if (i[0] == 0x34)
				events = (x[0] & 0xff) | (x[1] & 0xff) << 8;
			else if (i[0] == 0x38)
				format = x[0];
			else if (i[0] == 0x3D) {
				byte[] c = value(x, ilvAt(x, 1));
				compression = c[0] & 0xff;
				ratio = c[1] & 0xff;
			}
		}
		if (compression == 0x3C || compression == 0x9C && (device.model[4] & 0x18) == 0x10)
			return bytes(NOT_SUPPORTED);
		if (save && database == null)
			return bytes(NO_DATABASE);
		if (save && database.size() >= capacity)
			return bytes(OK, 4, 0, 0, 0, 0);
		for (Record r : database == null ? new ArrayList<Record>() : database)
			if (save && r.user.equals(user))
				return bytes(ALREADY_ENROLLED);
		Record record = new Record();
		record.user = user;
		record.data = userData;
		Image last = null;
		for (int f = 0; f < fingers; f++) {
			if (fingers > 1)
				event(events, 0x04, bytes(f, fingers, 0));
			for (int a = 1; a <= acquisitions; a++) {
				event(events, 0x04, bytes(a, acquisitions, 1));
				Object got = capture(events, timeout);
				if (got instanceof byte[])
					return (byte[]) got;
				last = (Image) got;
				if (a < acquisitions)
					event(events, 0x01, le32(7)); // remove the finger
			}
			record.templates.add(template(last));
		}
		if (save)
			database.add(record);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.writeBytes(Device.concat(bytes(OK, 0), le32(save ? database.size() - 1 : 0)));
		if (export) {
			int templateId = format == -1 ? 0x02 : format == 1 ? 0x37 : format == 2 ? 0x03 : format == 3 ? 0x35 : format & 0xff;
			for (byte[] t : record.templates)
				answer.writeBytes(ilv(templateId, bytes(templateId), t));
		}
		if (compression >= 0) {
			boolean wsq = compression == 0x9C;
			byte[] data = wsq ? WsqEncoder.encode(last.pixels, last.width, last.height, Math.min(5, Math.max(0.1, ratio / 10.0)))
					: last.pixels;
			byte[] header = imageHeader(last.width, last.height, compression, ratio);
			answer.writeBytes(ilv(0x3D, header, wsq ? Device.concat(le32(data.length), new byte[8]) : new byte[0], data));
		}
		return answer.toByteArray();
	}

	byte[] verify(byte[] v) {
		int timeout = (v[0] & 0xff) | (v[1] & 0xff) << 8, events = 0;
		byte[] reference = null;
		for (int[] i : ilvs(v, 5)) {
			if (i[0] == 0x34)
				events = v[i[1]] & 0xff;
			else
				reference = templateOf(v, i);
		}
		if (reference == null)
			return bytes(INVALID_TEMPLATE);
		Object got = capture(events, timeout);
		if (got instanceof byte[])
			return (byte[]) got;
		return bytes(OK, match(template((Image) got), reference) ? HIT : NO_HIT);
	}

	byte[] identify(byte[] v) {
		if (database == null)
			return bytes(NO_DATABASE);
		if (database.isEmpty())
			return bytes(OK, DATABASE_EMPTY);
		int timeout = (v[1] & 0xff) | (v[2] & 0xff) << 8, events = 0;
		for (int[] i : ilvs(v, 6))
			if (i[0] == 0x34)
				events = v[i[1]] & 0xff;
		Object got = capture(events, timeout);
		if (got instanceof byte[])
			return (byte[]) got;
		byte[] t = template((Image) got);
		for (int r = 0; r < database.size(); r++)
			for (byte[] reference : database.get(r).templates)
				if (match(t, reference))
					return Device.concat(bytes(OK, HIT), le32(r), ilv(0x04, database.get(r).user.getBytes()),
							ilv(0x14, database.get(r).data));
		return bytes(OK, NO_HIT);
	}

	byte[] compare(byte[] v) {
		List<int[]> templates = ilvs(v, 2);
		byte[] input = templates.isEmpty() ? null : templateOf(v, templates.get(0));
		if (input == null)
			return bytes(INVALID_TEMPLATE);
		for (int i = 1; i < templates.size(); i++) {
			byte[] t = templateOf(v, templates.get(i));
			if (t == null)
				return bytes(INVALID_TEMPLATE);
			if (match(input, t))
				return bytes(OK, HIT, i - 1);
		}
		return bytes(OK, NO_HIT);
	}

	/** The cells of a template ILV (in a 3F container for the ISO formats); null if it is not a template. */
	static byte[] templateOf(byte[] b, int[] ilv) {
		if (ilv[0] == 0x3F) {
			for (int[] inner : ilvs(b, ilv[1]))
				if (inner[0] != 0x40 && inner[1] + inner[2] <= ilv[1] + ilv[2])
					return templateOf(b, inner);
			return null;
		}
		byte[] t = value(b, ilv);
		return t.length == CELLS * CELLS + 1 && (t[0] & 0xff) == ilv[0] ? Arrays.copyOfRange(t, 1, t.length) : null;
	}

	/** Sends an asynchronous message if the phone asked for it. */
	void event(int events, int id, byte[] value) {
		if ((events & id) != 0)
			send(ilv(0x71, bytes(OK), ilv(id, value)));
	}

	/** Waits for a finger, asking for it every second; the image, or the answer that ends the command. */
	Object capture(int events, int timeout) {
		long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
		Image image;
		while (true) {
			synchronized (this) {
				try {
					if (fingers.isEmpty() && !cancelled)
						wait(1000);
				} catch (InterruptedException e) {
					return bytes(ABORTED);
				}
				image = fingers.poll();
			}
			if (cancelled || !open)
				return bytes(ABORTED);
			if (image != null)
				break;
			if (System.currentTimeMillis() > end)
				return bytes(TIMEOUT);
			event(events, 0x01, le32(0)); // no finger
		}
		if ((events & 0x02) != 0)
			event(events, 0x02, liveImage(image));
		event(events, 0x40, bytes(quality(image)));
		event(events, 0x01, le32(8)); // finger OK
		return image;
	}

	static byte[] imageHeader(int width, int height, int compression, int ratio) {
		return bytes(0, 12, height, height >> 8, width, width >> 8, 500 & 0xff, 500 >> 8, 500 & 0xff, 500 >> 8, compression, ratio);
	}

	/** Half the resolution, one bit a pixel (white above the mean), most significant bit first. */
	static byte[] liveImage(Image image) {
		int w = image.width / 2, h = image.height / 2, mean = 0;
		for (byte p : image.pixels)
			mean += p & 0xff;
		mean /= image.pixels.length;
		byte[] bits = new byte[(w * h + 7) / 8];
		for (int i = 0; i < w * h; i++)
			if ((image.pixels[2 * (i / w) * image.width + 2 * (i % w)] & 0xff) > mean)
				bits[i / 8] |= 0x80 >> (i % 8);
		return Device.concat(imageHeader(w, h, 0, 0), bits);
	}

	/** Ridge orientation of each cell (0..179 degrees, 255 where no ridges run). */
	static byte[] template(Image image) {
		byte[] t = new byte[CELLS * CELLS];
		for (int cy = 0; cy < CELLS; cy++) {
			for (int cx = 0; cx < CELLS; cx++) {
				double[] o = orientation(image, cx, cy);
				t[cy * CELLS + cx] = (byte) (o[1] < 0.3 ? 255 : (int) Math.round(Math.toDegrees(o[0])) % 180);
			}
		}
		return t;
	}

	/** Orientation (radians, 0..pi) and coherence of one cell, from the pixel gradients. */
	static double[] orientation(Image image, int cx, int cy) {
		double xx = 0, xy = 0, energy = 0;
		for (int y = Math.max(1, cy * image.height / CELLS); y < Math.min(image.height - 1, (cy + 1) * image.height / CELLS); y++) {
			for (int x = Math.max(1, cx * image.width / CELLS); x < Math.min(image.width - 1, (cx + 1) * image.width / CELLS); x++) {
				int i = y * image.width + x;
				double gx = (image.pixels[i + 1] & 0xff) - (image.pixels[i - 1] & 0xff);
				double gy = (image.pixels[i + image.width] & 0xff) - (image.pixels[i - image.width] & 0xff);
				xx += gx * gx - gy * gy;
				xy += 2 * gx * gy;
				energy += gx * gx + gy * gy;
			}
		}
		double angle = (Math.atan2(xy, xx) / 2 + Math.PI) % Math.PI;
		return new double[] { angle, energy < 1 ? 0 : Math.hypot(xx, xy) / energy };
	}

	static int quality(Image image) {
		double sum = 0;
		for (int cy = 0; cy < CELLS; cy++)
			for (int cx = 0; cx < CELLS; cx++)
				sum += orientation(image, cx, cy)[1];
		return (int) Math.round(100 * sum / (CELLS * CELLS));
	}

	/** Two templates match where the orientations of the cells with ridges in both agree. */
	static boolean match(byte[] a, byte[] b) {
		double sum = 0;
		int cells = 0;
		for (int i = 0; i < a.length && i < b.length; i++) {
			if ((a[i] & 0xff) == 255 || (b[i] & 0xff) == 255)
				continue;
			sum += Math.cos(Math.toRadians(2 * ((a[i] & 0xff) - (b[i] & 0xff))));
			cells++;
		}
		return cells >= a.length / 4 && sum / cells >= 0.8;
	}

	/** A PGM (plain or binary) or a WSQ file. */
	static Image read(File file) throws IOException {
		byte[] b = Files.readAllBytes(file.toPath());
		Image image = new Image();
		if (b.length > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xA0) {
			org.jnbis.api.model.Bitmap bitmap = org.jnbis.api.Jnbis.wsq().decode(b).asBitmap();
			image.width = bitmap.getWidth();
			image.height = bitmap.getHeight();
			image.pixels = bitmap.getPixels();
		} else {
			if (b.length < 2 || b[0] != 'P' || b[1] != '2' && b[1] != '5')
				throw new IOException("neither PGM nor WSQ");
			Scanner s = new Scanner(new String(b, "ISO-8859-1").replaceAll("#[^\n]*", " "));
			s.next();
			image.width = s.nextInt();
			image.height = s.nextInt();
			int max = s.nextInt();
			image.pixels = new byte[image.width * image.height];
			for (int i = 0; i < image.pixels.length; i++)
				image.pixels[i] = (byte) (b[1] == '2' ? s.nextInt() * 255 / max : b[b.length - image.pixels.length + i]);
		}
		return image;
	}
}
