/*
 * Part of the stand-in fingerprint module: the module's WSQ compression (no served library
 * writes WSQ). The 9/7 wavelet filters in 20 passes over the WSQ tree of 64 subbands, one bin
 * width for every subband, and one Huffman table of fixed-length codes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class WsqEncoder {
	/** Analysis filters, from the centre tap outwards. */
	static final double[] LOW = { 0.852698679009, 0.377402855613, -0.110624404418, -0.023849465020, 0.037828455507 };
	static final double[] HIGH = { 0.788485616406, -0.418092273222, -0.040689417609, 0.064538882629 };
	static final double BIN_CENTRE = 0.44;

	/** Encodes 8-bit grey pixels (row by row); a larger bin width compresses more. */
	static byte[] encode(byte[] pixels, int width, int height, double binWidth) {
		double mean = 0, min = 255, max = 0;
		for (byte p : pixels) {
			mean += p & 0xff;
			min = Math.min(min, p & 0xff);
			max = Math.max(max, p & 0xff);
		}
		mean /= pixels.length;
		double scale = Math.max(Math.max(max - mean, mean - min) / 128, 0.01);
		double[] c = new double[pixels.length];
		for (int i = 0; i < c.length; i++)
			c[i] = ((pixels[i] & 0xff) - mean) / scale;

		// the wavelet passes: a region x, y, width, height, horizontal and vertical phase
		int[][] pass = new int[20][];
		pass[0] = new int[] { 0, 0, width, height, 0, 0 };
		pass[1] = quadrant(pass[0], 0);
		pass[2] = quadrant(pass[0], 1);
		pass[3] = quadrant(pass[0], 2);
		pass[14] = quadrant(pass[1], 0);
		pass[4] = quadrant(pass[1], 1);
		pass[5] = quadrant(pass[1], 2);
		for (int q = 0; q < 4; q++) {
			pass[6 + q] = quadrant(pass[4], q);
			pass[10 + q] = quadrant(pass[5], q);
			pass[15 + q] = quadrant(pass[14], q);
		}
		pass[19] = quadrant(pass[15], 0);
		for (int[] p : pass) {
			for (int y = 0; y < p[3]; y++)
				analyse(c, (p[1] + y) * width + p[0], 1, p[2], p[4]);
			for (int x = 0; x < p[2]; x++)
				analyse(c, p[1] * width + p[0] + x, width, p[3], p[5]);
		}

		int[][] subband = new int[64][];
		tree(subband, 3, pass[14]);
		tree(subband, 19, pass[4]);
		tree(subband, 48, pass[0]);
		tree(subband, 35, pass[5]);
		for (int q = 0; q < 4; q++)
			subband[q] = quadrant(pass[19], q);

		// quantise subband by subband, then code runs of zeros and values as symbols
		double zeroBin = 1.2 * binWidth;
		List<int[]> symbols = new ArrayList<>(); // symbol, extra bits, number of extra bits
		int zeros = 0;
		for (int[] s : subband) {
			for (int y = s[1]; y < s[1] + s[3]; y++) {
				for (int x = s[0]; x < s[0] + s[2]; x++) {
					double v = c[y * width + x];
					int q = Math.abs(v) < zeroBin / 2 ? 0 : (int) ((Math.abs(v) - zeroBin / 2) / binWidth) + 1;
					if (q == 0) {
						zeros++;
						continue;
					}
					zeroRun(symbols, zeros);
					zeros = 0;
					if (q <= 73)
						symbols.add(new int[] { 180 + (v < 0 ? -q : q), 0, 0 });
					else
						symbols.add(new int[] { (q < 256 ? 101 : 103) + (v < 0 ? 1 : 0), q, q < 256 ? 8 : 16 });
				}
			}
		}
		zeroRun(symbols, zeros);

		// the most frequent symbols first; a code length holds at most 127 of them, and the code
		// of all ones stays free for the padding
		int[] frequency = new int[256];
		for (int[] s : symbols)
			frequency[s[0]]++;
		List<Integer> used = new ArrayList<>();
		for (int s = 0; s < 256; s++)
			if (frequency[s] > 0)
				used.add(s);
		used.sort((a, b) -> frequency[b] - frequency[a]);
		int codeLength = 1;
		while ((1 << codeLength) <= used.size() && codeLength < 8)
			codeLength++;
		int shorter = Math.min(used.size(), 127);
		int[] code = new int[256], length = new int[256];
		for (int i = 0; i < used.size(); i++) {
			code[used.get(i)] = i < shorter ? i : (shorter << 1) + i - shorter;
			length[used.get(i)] = i < shorter ? codeLength : codeLength + 1;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShort(out, 0xFFA0);
		// transform table
		writeShort(out, 0xFFA4);
		writeShort(out, 4 + 6 * (LOW.length + HIGH.length));
		out.write(2 * LOW.length - 1);
		out.write(2 * HIGH.length - 1);
		for (double[] filter : new double[][] { LOW, HIGH }) {
			for (double tap : filter) {
				out.write(tap < 0 ? 1 : 0);
				out.write(9);
				writeInt(out, Math.round(Math.abs(tap) * 1e9));
			}
		}
		// quantisation table
		writeShort(out, 0xFFA5);
		writeShort(out, 5 + 6 * 64);
		out.write(2);
		writeShort(out, (int) Math.round(BIN_CENTRE * 100));
		for (int i = 0; i < 64; i++) {
			for (double value : new double[] { binWidth, zeroBin }) {
				out.write(4);
				writeShort(out, (int) Math.round(value * 1e4));
			}
		}
		// Huffman table 0
		writeShort(out, 0xFFA6);
		writeShort(out, 3 + 16 + used.size());
		out.write(0);
		for (int l = 1; l <= 16; l++)
			out.write(l == codeLength ? shorter : l == codeLength + 1 ? used.size() - shorter : 0);
		for (int s : used)
			out.write(s);
		// frame
		writeShort(out, 0xFFA2);
		writeShort(out, 17);
		out.write(0);
		out.write(255);
		writeShort(out, height);
		writeShort(out, width);
		out.write(2);
		writeShort(out, (int) Math.round(mean * 100));
		out.write(2);
		writeShort(out, (int) Math.round(scale * 100));
		out.write(2);
		writeShort(out, 1);
		// one block of coded coefficients
		writeShort(out, 0xFFA3);
		writeShort(out, 3);
		out.write(0);
		long bits = 0;
		int count = 0;
		for (int[] s : symbols) {
			bits = bits << length[s[0]] | code[s[0]];
			count += length[s[0]];
			bits = bits << s[2] | s[1];
			count += s[2];
			while (count >= 8) {
				count -= 8;
				writeCodedByte(out, (int) (bits >> count));
			}
		}
		if (count > 0)
			writeCodedByte(out, (int) (bits << (8 - count) | (1 << (8 - count)) - 1));
		writeShort(out, 0xFFA1);
		return out.toByteArray();
	}

	/** One of the four parts (top left, top right, bottom left, bottom right) of a region. */
	static int[] quadrant(int[] r, int q) {
		int left = r[4] == 0 ? (r[2] + 1) / 2 : r[2] / 2;
		int top = r[5] == 0 ? (r[3] + 1) / 2 : r[3] / 2;
		boolean right = q % 2 == 1, bottom = q / 2 == 1;
		return new int[] { r[0] + (right ? left : 0), r[1] + (bottom ? top : 0), right ? r[2] - left : left,
				bottom ? r[3] - top : top, q % 2, q / 2 };
	}

	/** Sixteen subbands from base on: the four parts of each of the four parts of a region. */
	static void tree(int[][] subband, int base, int[] region) {
		for (int part = 0; part < 4; part++)
			for (int q = 0; q < 4; q++)
				subband[base + 4 * part + q] = quadrant(quadrant(region, part), q);
	}

	/**
	 * Splits n samples into low (even) and high (odd) band, mirrored at the ends; phase 1 puts
	 * the high band first.
	 */
	static void analyse(double[] c, int start, int step, int n, int phase) {
		if (n < 2)
			return;
		int lows = (n + 1) / 2, highs = n / 2;
		double[] out = new double[n];
		for (int k = 0; k < lows; k++) {
			double sum = 0;
			for (int j = -4; j <= 4; j++)
				sum += LOW[Math.abs(j)] * c[start + step * mirror(2 * k + j, n)];
			out[(phase == 0 ? 0 : highs) + k] = sum;
		}
		for (int k = 0; k < highs; k++) {
			double sum = 0;
			for (int j = -3; j <= 3; j++)
				sum += HIGH[Math.abs(j)] * c[start + step * mirror(2 * k + 1 + j, n)];
			out[(phase == 0 ? lows : 0) + k] = sum;
		}
		for (int i = 0; i < n; i++)
			c[start + step * i] = out[i];
	}

	static int mirror(int i, int n) {
		while (i < 0 || i >= n)
			i = i < 0 ? -i : 2 * (n - 1) - i;
		return i;
	}

	static void zeroRun(List<int[]> symbols, int zeros) {
		for (; zeros > 0; zeros -= Math.min(zeros, 0xFFFF)) {
			int run = Math.min(zeros, 0xFFFF);
			symbols.add(run <= 100 ? new int[] { run, 0, 0 } : new int[] { run < 256 ? 105 : 106, run, run < 256 ? 8 : 16 });
		}
	}

	static void writeCodedByte(ByteArrayOutputStream out, int b) {
		out.write(b);
		if ((b & 0xff) == 0xff)
			out.write(0);
	}

	static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	static void writeInt(ByteArrayOutputStream out, long v) {
		writeShort(out, (int) (v >> 16));
		writeShort(out, (int) v);
	}
}
