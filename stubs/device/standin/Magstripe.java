/*
 * Stand-in for the device's magstripe reader (a Magtek head), a device part: a typed swipe of up
 * to three tracks raises status bit 01; command 53 answers 53 and the three raw tracks of the
 * swipe, 76 bytes each, and the bit drops. A raw track holds the track's characters as the card
 * carries them (less 0x20 in 6 bits on track 1, less 0x30 in 4 bits on tracks 2 and 3, each with
 * an odd-parity bit), then their LRC, from bit 0 on, LSB first; a swipe the other way round gives
 * the bits in reverse order. 54 sets the reader's non-ISO mode.
 */
package standin;

class Magstripe extends Device.Module {
	private byte[][] tracks = new byte[3][76];
	boolean nonIso;

	Magstripe(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] packet) {
		switch (packet[0]) {
		case 0x53:
			device.send(Device.concat(new byte[] { 0x53 }, tracks[0], tracks[1], tracks[2]));
			tracks = new byte[3][76];
			device.setStatus(0, Device.MAGSTRIPE_READY, false);
			return true;
		case 0x54:
			nonIso = packet[1] != 0;
			device.log("magstripe non-ISO mode " + (nonIso ? "on" : "off"));
			return true;
		}
		return false;
	}

	/** A track as the head reads it: with bits per character 7 (track 1) or 5 (tracks 2 and 3). */
	static byte[] encode(String text, int bits, boolean reverse) {
		int offset = bits == 7 ? 0x20 : 0x30, lrc = 0;
		int[] characters = new int[text.length() + 1];
		for (int i = 0; i < characters.length; i++) {
			int v = i < text.length() ? text.charAt(i) - offset : lrc;
			if (v < 0 || v >= 1 << (bits - 1))
				throw new IllegalArgumentException("a track " + (bits == 7 ? "1" : "2 or 3") + " can't hold " + text.charAt(i));
			lrc ^= v;
			characters[i] = v | (Integer.bitCount(v) % 2 == 0 ? 1 << (bits - 1) : 0);
		}
		int n = characters.length * bits;
		if (n > 76 * 8)
			throw new IllegalArgumentException("too long for a track: " + text);
		byte[] track = new byte[76];
		for (int k = 0; k < n; k++) {
			int at = reverse ? n - 1 - k : k;
			track[at / 8] |= (characters[k / bits] >> (k % bits) & 1) << (at % 8);
		}
		return track;
	}

	@Override
	String typed(String[] w) {
		if (!w[0].equals("swipe"))
			return null;
		boolean reverse = w.length > 1 && w[1].equals("reverse");
		int first = reverse ? 2 : 1;
		byte[][] swiped = new byte[3][76];
		for (int i = 0; i < 3 && first + i < w.length; i++)
			if (!w[first + i].equals("-"))
				swiped[i] = encode(w[first + i], i == 0 ? 7 : 5, reverse);
		tracks = swiped;
		device.setStatus(0, Device.MAGSTRIPE_READY, true);
		return "card swiped";
	}

	@Override
	String help() {
		return "swipe [reverse] <track 1> [<track 2> [<track 3>]] (a card's tracks as they read, e.g. %B123^A/B^25? ;123=25?; - for none)";
	}
}
