/*
 * Stand-in for the device's area imager, a device engine (N5600 class) behind the passthrough,
 * entered with 6B. SYN M CR menu commands set and query its settings ("!" or "." at the end), and
 * take (IMGSNP) and ship (IMGSHP) photos; SYN T CR and SYN U CR switch its trigger on and off.
 * While it scans (triggered, or TRGMOD3: presentation mode) it decodes what the tester shows it,
 * a barcode of an enabled symbology or, with OCR on, a printed document that fits the OCR
 * template, and sends the decode in a MSGGET frame. Its photos are of an image file the tester
 * names (stubs/device/photo.jpg at first), seen as a 640x480 frame.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

class Imager extends Device.Module {
	static final byte SYN = 22, CR = 13, ACK = 6, ENQ = 5, NAK = 0x15;

	/** Symbology name; code ID, AIM ID and AIM modifier of its decodes; the setting that enables it. */
	static final String[][] SYMBOLOGIES = { { "UPCA", "cE0", "UPAENA" }, { "UPCE", "EE0", "UPEEN0" },
			{ "EAN13", "dE0", "E13ENA" }, { "EAN8", "DE4", "EA8ENA" }, { "CODE128", "jC0", "128ENA" },
			{ "EAN128", "IC1", "128ENA" }, { "CODE39", "bA0", "C39ENA" }, { "CODE93", "iG0", "C93ENA" },
			{ "CODE11", "hH1", "C11ENA" }, { "CODABAR", "aF0", "CBRENA" }, { "INTER2OF5", "eI0", "I25ENA" },
			{ "MSI", "gM0", "MSIENA" }, { "PLESSEY", "nP0", "PLSENA" }, { "TELEPEN", "tB0", "TELENA" },
			{ "PDF417", "rL0", "PDFENA" }, { "MICROPDF417", "RL0", "MPDENA" }, { "QR", "sQ1", "QRCENA" },
			{ "DATAMATRIX", "wd1", "IDMENA" }, { "AZTEC", "zz0", "AZTENA" }, { "MAXICODE", "xU0", "MAXENA" },
			{ "RSS14", "ye0", "RSSENA" }, { "OCR", "O00", "OCRENA" } };

	private final Map<String, String> settings = new HashMap<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private boolean triggered;
	/** What is in front of the engine: its row of SYMBOLOGIES and its text; null if nothing. */
	private String[] shown;
	private String scene = "stubs/device/photo.jpg";
	private BufferedImage snapshot;

	Imager(Device device) {
		super(device);
		settings.put("232BAD", "9");
		settings.put("232LPT", "120");
		settings.put("SDRTIM", "0");
		settings.put("ENGREV", " 6");
		settings.put("OCRENA", "0");
		settings.put("TRGMOD", "0");
	}

	@Override
	boolean command(byte[] packet) {
		if ((packet[0] & 0xff) != 0x6B)
			return false;
		device.passthrough = this;
		return true;
	}

	@Override
	void passthrough(byte[] data) {
		received.write(data, 0, data.length);
		byte[] b = received.toByteArray();
		if (b.length < 3)
			return;
		if (b[0] != SYN || b[2] != CR) {
			received.reset();
		} else if (b[1] == 'T' || b[1] == 'U') {
			received.reset();
			triggered = b[1] == 'T';
			decode();
		} else if (b[1] == 'M' && (b[b.length - 1] == '!' || b[b.length - 1] == '.')) {
			received.reset();
			menu(new String(b, 3, b.length - 3, StandardCharsets.ISO_8859_1));
		}
	}

	@Override
	void exit() {
		received.reset();
	}

	/**
	 * Carries out the menu commands (separated by ";", further settings of one tag by ","): sets or
	 * queries each setting and answers each with ACK (ENQ for an unknown query, NAK if it fails),
	 * a query with its value; a shipped photo is answered with the image alone.
	 */
	private void menu(String text) {
		StringBuilder reply = new StringBuilder();
		String[] commands = text.substring(0, text.length() - 1).split(";", -1);
		for (int i = 0; i < commands.length; i++) {
			if (i > 0)
				reply.append(';');
			String tag = null;
			String[] parts = commands[i].isEmpty() ? new String[0] : commands[i].split(",");
			for (int j = 0; j < parts.length; j++) {
				if (j == 0)
					tag = parts[0].substring(0, 3);
				String part = j == 0 ? parts[0].substring(3) : parts[j];
				String key = tag + part.substring(0, 3), value = part.substring(3);
				reply.append(j == 0 ? tag : ",").append(part, 0, 3);
				byte answer = ACK;
				if (value.equals("?")) {
					String v = settings.get(key);
					reply.append(v != null ? v : "");
					answer = v != null ? ACK : ENQ;
				} else {
					reply.append(value);
					if (key.equals("IMGSNP")) {
						answer = snap() ? ACK : NAK;
					} else if (key.equals("IMGSHP")) {
						byte[] photo = ship(value);
						if (photo != null) {
							device.sendPassthrough(photo);
							return;
						}
						answer = NAK;
					} else if (key.equals("ALLENA")) {
						for (String[] s : SYMBOLOGIES)
							settings.put(s[2], value);
					} else {
						settings.put(key, value);
					}
				}
				reply.append((char) answer);
			}
		}
		// the reply to one command line comes in one packet
		reply.insert(0, (char) Device.PASSTHROUGH).append(text.charAt(text.length() - 1));
		device.send(reply.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Decodes what is in front of the engine if it scans and reads it; a trigger ends with a decode. */
	private void decode() {
		if (shown == null || device.passthrough != this || !(triggered || "3".equals(settings.get("TRGMOD"))))
			return;
		boolean ocr = shown[0].equals("OCR");
		if (!settings.getOrDefault(shown[2], "1").equals("1") || ocr && !fitsTemplate(shown[3].split("\n")))
			return;
		byte[] data = shown[3].getBytes(StandardCharsets.ISO_8859_1);
		int length = 14 + data.length;
		device.sendPassthrough(Device.concat(
				new byte[] { SYN, (byte) 0xFE, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24), CR },
				("MSGGET" + String.format("%04d", data.length) + shown[1] + "\u001d").getBytes(StandardCharsets.ISO_8859_1), data));
		device.log("decoded " + shown[0] + " " + shown[3]);
		shown = null;
		triggered = false;
	}

	/** The OCR template (OCRATS): 2 reads a passport's two lines of 44 characters, the others one line. */
	private boolean fitsTemplate(String[] lines) {
		if (!"2".equals(settings.get("OCRATS")))
			return lines.length == 1;
		return lines.length == 2 && lines[0].length() == 44 && lines[1].length() == 44;
	}

	/** IMGSNP: takes a picture of the scene, the named image file, as a 640x480 frame. */
	private boolean snap() {
		snapshot = null;
		try {
			BufferedImage image = ImageIO.read(new File(scene));
			if (image != null) {
				snapshot = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = snapshot.createGraphics();
				g.drawImage(image, 0, 0, 640, 480, null);
				g.dispose();
			}
		} catch (IOException e) {
			device.log("no photo: " + e);
		}
		return snapshot != null;
	}

	/**
	 * IMGSHP: the last snapshot, cropped to columns L to R and rows T to B, every S-th pixel, as a
	 * JPEG (file format 6F) of quality J; null if there is none or the engine can't ship it so.
	 */
	private byte[] ship(String parameters) {
		Map<String, Integer> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\d+)(I[FRXY]|[A-Z])").matcher(parameters);
		while (m.find())
			p.put(m.group(2), Integer.parseInt(m.group(1)));
		int left = p.getOrDefault("L", 0), right = p.getOrDefault("R", 639), top = p.getOrDefault("T", 0),
				bottom = p.getOrDefault("B", 479), skip = Math.max(1, p.getOrDefault("S", 1));
		if (snapshot == null || p.getOrDefault("F", 6) != 6 || left > right || right > 639 || top > bottom || bottom > 479)
			return null;
		BufferedImage image = new BufferedImage((right - left) / skip + 1, (bottom - top) / skip + 1, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, snapshot.getRGB(left + x * skip, top + y * skip));
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.min(100, p.getOrDefault("J", 50)) / 100f);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(jpeg)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} catch (IOException e) {
			return null;
		} finally {
			writer.dispose();
		}
		device.log("photo shipped: " + image.getWidth() + "x" + image.getHeight());
		return jpeg.toByteArray();
	}

	@Override
	String typed(String[] w) {
		switch (w[0]) {
		case "barcode":
		case "document":
			String[] row = null;
			for (String[] s : SYMBOLOGIES)
				if (s[0].equalsIgnoreCase(w[0].equals("document") ? "OCR" : w[1]))
					row = s;
			if (row == null)
				return "no symbology " + w[1] + "; these are " + symbologies();
			String[] text = Arrays.copyOfRange(w, w[0].equals("document") ? 1 : 2, w.length);
			shown = Arrays.copyOf(row, 4);
			shown[3] = String.join(w[0].equals("document") ? "\n" : " ", text);
			decode();
			return shown == null ? "decoded" : "shown to the imager";
		case "photo":
			scene = w[1];
			return "the imager sees " + scene;
		}
		return null;
	}

	private static String symbologies() {
		StringBuilder s = new StringBuilder();
		for (String[] row : SYMBOLOGIES)
			s.append(s.length() > 0 ? " " : "").append(row[0]);
		return s.toString();
	}

	@Override
	String help() {
		return "barcode <symbology> <data> (symbologies: " + symbologies() + "),\n"
				+ "document <line> [<line>] (printed text for OCR, e.g. a passport's two lines), photo <image file>";
	}
}
