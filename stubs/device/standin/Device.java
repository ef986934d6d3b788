/*
 * Stand-in for the Pritanex accessory, which is a device and is not rebuilt here: a plain program
 * that connects to the app's network-bridge ports (heartbeat 2013, comms 2014), frames and unframes
 * packets as the bridge does, acknowledges every frame, answers every heartbeat byte and answers
 * the accessory's commands from its own state. Lines typed on its standard input do what a user
 * does to the device (see help()). Each module (imager, magstripe, ...) answers its own commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Device {
	static final int STX = 2, ETX = 3, DLE = 16;
	static final int TO_PRITANEX = 17, FROM_PRITANEX = 18, ACK_PACKET = 19;
	static final int PASSTHROUGH = 0xD1;

	/** Status bits, first status byte. */
	static final int MAGSTRIPE_READY = 0x01, LEFT_BUTTON = 0x02, SMARTCARD = 0x04, CHARGER = 0x08,
			PASSPORT_READY = 0x40, RIGHT_BUTTON = 0x80;

	final String host;
	final int heartbeatPort;
	final int commsPort;
	byte[] serial;
	byte[] model = new byte[118];
	int series;
	int hardwareRevision = 1;
	/** The application's and the OS loader's firmware versions. */
	public int[] version = { 1, 0, 0 };
	public int[] osVersion = { 1, 0, 0 };
	double batteryVolts = 3.9;
	int[] status = new int[2];
	int powerOffTime = 300;
	int extendedBattery = -1;
	boolean verbose;

	final List<Module> modules = new ArrayList<>();
	/** How often each command has been received. */
	public final int[] received = new int[256];
	/** The module whose engine is in passthrough, or null. */
	Module passthrough;

	private Socket heartbeatSocket;
	private Socket commsSocket;
	private OutputStream commsOut;
	private volatile boolean plugged;

	public Device(String host, int heartbeatPort, int commsPort, String serial, int[] modelValues, int series) {
		this.host = host;
		this.heartbeatPort = heartbeatPort;
		this.commsPort = commsPort;
		this.serial = Arrays.copyOf(serial.getBytes(), 8);
		for (int i = 0; i < modelValues.length; i++)
			model[i] = (byte) modelValues[i];
		this.series = series;
		// the modules, each answering its own commands
		new IClassSEReader(this);
		new UHFReader(this);
		new PhilipsReader(this);
		new Passport(this);
		new SignaturePad(this);
		new Imager(this);
		new Magstripe(this);
		new Smartcard(this);
		new Fingerprint(this);
		new FirmwareLoader(this);
	}

	/** Options: --host, --serial, --model (comma-separated first model values), --series, --hw. */
	public static void main(String[] args) throws Exception {
		String host = "localhost", serial = "12345678", modelValues = "7,1,1,4,0";
		int series = 5, hw = 1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--host": host = args[i + 1]; break;
			case "--serial": serial = args[i + 1]; break;
			case "--model": modelValues = args[i + 1]; break;
			case "--series": series = Integer.decode(args[i + 1]); break;
			case "--hw": hw = Integer.decode(args[i + 1]); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		String[] v = modelValues.split(",");
		int[] values = new int[v.length];
		for (int i = 0; i < v.length; i++)
			values[i] = Integer.decode(v[i].trim());
		Device device = new Device(host, 2013, 2014, serial, values, series);
		device.hardwareRevision = hw;
		device.verbose = true;
		device.plug();
		System.out.println("Stand-in device; type help for the commands");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (!line.trim().isEmpty())
				System.out.println(device.command(line.trim()));
		}
		device.unplug();
		System.exit(0);
	}

	void log(String s) {
		if (verbose)
			System.out.println("[device] " + s);
	}

	// ---- typed commands ----

	public String help() {
		StringBuilder s = new StringBuilder("left press|release, right press|release, battery <volts>, charger on|off, unplug, plug, state, quit");
		for (Module m : modules)
			s.append("\n").append(m.help());
		return s.toString();
	}

	/** Does what a user does to the device; returns what happened. */
	public synchronized String command(String line) {
		String[] w = line.split("\\s+");
		try {
			switch (w[0]) {
			case "help":
				return help();
			case "left":
			case "right":
				setStatus(0, w[0].equals("left") ? LEFT_BUTTON : RIGHT_BUTTON, w[1].equals("press"));
				return w[0] + " button " + (w[1].equals("press") ? "pressed" : "released");
			case "battery":
				batteryVolts = Double.parseDouble(w[1]);
				return "battery at " + batteryVolts + " V";
			case "charger":
				setStatus(0, CHARGER, w[1].equals("on"));
				return "charger " + w[1];
			case "unplug":
				unplug();
				return "unplugged";
			case "plug":
				plug();
				return "plugged in";
			case "state":
				return "serial " + new String(serial) + ", model values " + toHex(Arrays.copyOf(model, 8)) + "..., series "
						+ series + ", version " + version[0] + "." + version[1] + "." + version[2] + ", battery "
						+ batteryVolts + " V, status " + toHex(new byte[] { (byte) status[0], (byte) status[1] })
						+ ", power-off time " + powerOffTime + " s, extended battery " + extendedBattery;
			}
			for (Module m : modules) {
				String answer = m.typed(w);
				if (answer != null)
					return answer;
			}
			return "unknown command; type help";
		} catch (RuntimeException | IOException e) {
			return "! " + e;
		}
	}

	/** Sets or clears a status bit and sends the new status. */
	synchronized void setStatus(int index, int bit, boolean on) {
		status[index] = on ? status[index] | bit : status[index] & ~bit;
		send(0x39, status[0], status[1]);
	}

	// ---- link ----

	/** Connects to the app's heartbeat and comms ports, retrying until the app listens. */
	public synchronized void plug() throws IOException {
		if (plugged)
			return;
		for (int attempt = 0;; attempt++) {
			try {
				heartbeatSocket = new Socket(host, heartbeatPort);
				commsSocket = new Socket(host, commsPort);
				break;
			} catch (IOException e) {
				if (heartbeatSocket != null)
					heartbeatSocket.close();
				if (attempt == 300)
					throw e;
				sleep(100);
			}
		}
		commsOut = commsSocket.getOutputStream();
		plugged = true;
		final Socket hb = heartbeatSocket, comms = commsSocket;
		startThread("heartbeat", () -> {
			InputStream in = hb.getInputStream();
			OutputStream out = hb.getOutputStream();
			for (int b; (b = in.read()) != -1;)
				out.write(b);
		});
		startThread("comms", () -> {
			InputStream in = comms.getInputStream();
			ByteArrayOutputStream frame = null;
			boolean escaped = false;
			for (int b; (b = in.read()) != -1;) {
				if (b == STX) {
					frame = new ByteArrayOutputStream();
					escaped = false;
				} else if (frame == null) {
					continue;
				} else if (escaped) {
					frame.write(b - 48);
					escaped = false;
				} else if (b == DLE) {
					escaped = true;
				} else if (b == ETX) {
					received(frame.toByteArray());
					frame = null;
				} else {
					frame.write(b);
				}
			}
		});
		log("plugged in");
	}

	private void startThread(String name, IORunnable r) {
		Thread t = new Thread(() -> {
			try {
				r.run();
			} catch (IOException ignored) {
			}
		}, "standin " + name);
		t.setDaemon(true);
		t.start();
	}

	interface IORunnable {
		void run() throws IOException;
	}

	public synchronized void unplug() {
		plugged = false;
		passthrough = null;
		for (Socket s : new Socket[] { commsSocket, heartbeatSocket }) {
			try {
				if (s != null)
					s.close();
			} catch (IOException ignored) {
			}
		}
		log("unplugged");
	}

	/** Restarts: the link drops and comes back. */
	void reset() {
		new Thread(() -> {
			unplug();
			sleep(500);
			try {
				plug();
			} catch (IOException e) {
				log("could not plug in again: " + e);
			}
		}, "standin reset").start();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}

	/** Frames one packet: STX, FROM_PRITANEX, counter 0, payload, ETX; STX, ETX and DLE escaped. */
	static byte[] frame(int identifier, int counter, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(identifier);
		body.write(counter);
		body.write(payload, 0, payload.length);
		for (byte b : body.toByteArray()) {
			if (b == STX || b == ETX || b == DLE) {
				out.write(DLE);
				out.write(b + 48);
			} else {
				out.write(b);
			}
		}
		out.write(ETX);
		return out.toByteArray();
	}

	private synchronized void write(byte[] bytes) {
		try {
			if (plugged)
				commsOut.write(bytes);
		} catch (IOException e) {
			log("send failed: " + e);
		}
	}

	/** Sends one packet to the phone. */
	public void send(byte[] payload) {
		write(frame(FROM_PRITANEX, 0, payload));
	}

	public void send(int... payload) {
		byte[] b = new byte[payload.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) payload[i];
		send(b);
	}

	/** Sends data from an engine behind the passthrough: D1 packets of at most 260 data bytes. */
	void sendPassthrough(byte[] data) {
		for (int i = 0; i < data.length; i += 260) {
			byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + 260));
			send(concat(new byte[] { (byte) PASSTHROUGH }, chunk));
		}
	}

	private void received(byte[] frame) {
		if (frame.length < 2 || (frame[0] & 0xff) != TO_PRITANEX)
			return;
		write(frame(ACK_PACKET, frame[1], new byte[0]));
		byte[] packet = Arrays.copyOfRange(frame, 2, frame.length);
		if (packet.length > 0) {
			try {
				handle(packet);
			} catch (RuntimeException e) {
				log("error handling " + toHex(packet) + ": " + e);
			}
		}
	}

	/** Answers one command from the phone. */
	synchronized void handle(byte[] p) {
		int cmd = p[0] & 0xff;
		received[cmd]++;
		if (cmd == PASSTHROUGH) {
			if (passthrough != null)
				passthrough.passthrough(Arrays.copyOfRange(p, 1, p.length));
			return;
		}
		switch (cmd) {
		case 0x71: // leave passthrough; no reply
			if (passthrough != null)
				passthrough.exit();
			passthrough = null;
			return;
		case 0x4A:
			send(concat(new byte[] { 0x4A, 0, 0, 0, (byte) hardwareRevision, 1, 1, 0, 0, 2, (byte) osVersion[0],
					(byte) osVersion[1], (byte) osVersion[2], 3, (byte) version[0], (byte) version[1], (byte) version[2],
					4, 0, 0, (byte) series }));
			return;
		case 0x40:
			send(concat(new byte[] { 0x40 }, serial));
			return;
		case 0x3E:
			send(concat(new byte[] { 0x3E }, model));
			return;
		case 0x30:
			int adc = (int) Math.round(batteryVolts * 4096 / 4.26);
			send(0x30, adc & 0xff, adc >> 8);
			return;
		case 0x39:
			if (p.length == 1)
				send(0x39, status[0], status[1]);
			return; // a longer one is the phone's echo of a status
		case 0x46:
			log(p.length > 1 ? "blue LED on (connected)" : "blue LED on");
			return;
		case 0x48:
			log("orange LED on");
			return;
		case 0x49:
			log("orange LED off");
			return;
		case 0x01:
			log("powered down");
			return;
		case 0x02:
			powerOffTime = (p[2] & 0xff) | (p[3] & 0xff) << 8;
			log("power-off time " + powerOffTime + " s");
			return;
		case 0x03:
			extendedBattery = p[1];
			log("extended battery charge " + (p[1] != 0 ? "on" : "off"));
			return;
		case 0x41:
			serial = Arrays.copyOfRange(p, 1, 9);
			send(0x41);
			log("serial written: " + new String(serial));
			return;
		case 0x3F:
			model = Arrays.copyOfRange(p, 1, 119);
			send(0x3F);
			log("model values written");
			return;
		}
		for (Module m : modules) {
			if (m.command(p)) {
				return;
			}
		}
		if (cmd == 0x62 && p.length == 4 && (p[3] & 0xff) == 0xFF) {
			log("reset");
			reset();
			return;
		}
		log("no answer to " + toHex(p));
	}

	// ---- helpers ----

	static byte[] concat(byte[]... arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a : arrays)
			out.write(a, 0, a.length);
		return out.toByteArray();
	}

	static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X ", x & 0xff));
		return s.toString().trim();
	}

	static byte[] fromHex(String hex) {
		String h = hex.replaceAll("[^0-9A-Fa-f]", "");
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * A module of the device: answers its commands, the data sent to its engine while it is in
	 * passthrough, and typed commands.
	 */
	abstract static class Module {
		final Device device;

		Module(Device device) {
			this.device = device;
			device.modules.add(this);
		}

		/** Answers a command packet; false if it is not this module's. */
		abstract boolean command(byte[] packet);

		/** Data sent to the engine behind the passthrough. */
		void passthrough(byte[] data) {
		}

		/** The passthrough ends (71). */
		void exit() {
		}

		/** A typed command; null if it is not this module's. */
		abstract String typed(String[] words);

		abstract String help();
	}
}
