/*
 * Stand-in for the accessory's signature pad, a module of the stand-in device. Its start key sets
 * bit 01 of the second status byte while it is pressed. Once the phone starts capture (91, after
 * the SPI passthrough 73) until the passthrough ends (71), a typed pen stroke is sent as the pad
 * samples it: 100 samples along the stroke, 3 bytes each (12-bit x, then 12-bit y, in the pad's
 * units 0 to 4095), then FF FF FF at pen-up, in D1 packets of 10 samples. The pad's OK area is its
 * corner of high x and high y.
 */
package standin;

import java.io.ByteArrayOutputStream;

class SignaturePad extends Device.Module {
	static final int START_CAPTURE = 0x91, START_KEY = 0x01, SAMPLES = 100, SAMPLES_A_PACKET = 10;
	static final int[] OK_AREA = { 3800, 3900 };

	SignaturePad(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] p) {
		if ((p[0] & 0xff) != START_CAPTURE)
			return false;
		device.passthrough = this;
		device.log("signature pad capturing");
		return true;
	}

	/** Sends a stroke through these points, sampled evenly along its length, and the pen-up. */
	void stroke(int[][] points) {
		double[] at = new double[points.length];
		for (int i = 1; i < points.length; i++)
			at[i] = at[i - 1] + Math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1]);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int segment = 0;
		for (int n = 0; n < SAMPLES; n++) {
			double d = at[at.length - 1] * n / (SAMPLES - 1);
			while (segment + 2 < points.length && at[segment + 1] < d)
				segment++;
			int[] a = points[segment], b = points[Math.min(segment + 1, points.length - 1)];
			double length = at[Math.min(segment + 1, at.length - 1)] - at[segment];
			double t = length > 0 ? (d - at[segment]) / length : 0;
			sample(packet, (int) Math.round(a[0] + t * (b[0] - a[0])), (int) Math.round(a[1] + t * (b[1] - a[1])));
			if (packet.size() == 1 + 3 * SAMPLES_A_PACKET)
				packet = flush(packet);
		}
		if (packet.size() > 1)
			flush(packet);
		sample(packet, 0xfff, 0xfff);
		flush(packet);
	}

	private static void sample(ByteArrayOutputStream packet, int x, int y) {
		if (packet.size() == 0)
			packet.write(Device.PASSTHROUGH);
		packet.write(x >> 4);
		packet.write((x & 0x0f) << 4 | y >> 8);
		packet.write(y);
	}

	private ByteArrayOutputStream flush(ByteArrayOutputStream packet) {
		device.send(packet.toByteArray());
		packet.reset();
		return packet;
	}

	@Override
	String typed(String[] w) {
		if (!w[0].equals("pad") || w.length < 2)
			return null;
		if (w[1].equals("start")) {
			device.setStatus(1, START_KEY, true);
			device.setStatus(1, START_KEY, false);
			return "pad's start key pressed";
		}
		if (device.passthrough != this)
			return "the pad is not capturing: nothing sent";
		if (w[1].equals("ok")) {
			stroke(new int[][] { OK_AREA });
			return "pad's OK area tapped";
		}
		if (w[1].equals("stroke") && w.length > 2) {
			int[][] points = new int[w.length - 2][];
			for (int i = 2; i < w.length; i++) {
				String[] xy = w[i].split(",");
				points[i - 2] = new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
			}
			stroke(points);
			return "stroke of " + SAMPLES + " samples sent";
		}
		return null;
	}

	@Override
	String help() {
		return "pad start (the pad's start key), pad stroke <x,y> <x,y>... (a pen stroke, 0 to 4095), pad ok (taps the pad's OK area)";
	}
}
