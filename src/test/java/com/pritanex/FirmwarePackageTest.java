/*
 * Tests FirmwareUpgrader's private FirmwarePackage, which reads a firmware package from a stream,
 * by reaching it through reflection. It checks the packaged firmware files, a package built by
 * hand and damaged copies of it. A package begins with a CRC over everything after it, then the
 * version and header fields, then the OS and application data offsets with bitmaps of the blocks
 * present, and finally 64-byte blocks stored one after another.
 */
package com.pritanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class FirmwarePackageTest {

	/** The package: CRC, version, maximum hardware revision, OS and application offsets and block maps, blocks. */
	private static Object parse(byte[] firmware) throws Exception {
		// The nested class and its InputStream constructor are private, so they are looked up by
		// name and made accessible.
		Constructor<?> c = Class.forName("com.pritanex.FirmwareUpgrader$FirmwarePackage").getDeclaredConstructor(InputStream.class);
		c.setAccessible(true);
		try {
			return c.newInstance(new ByteArrayInputStream(firmware));
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper, so callers see the constructor's own exception, such
			// as IOException.
			throw (Exception) e.getCause();
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int crc(byte[] b, int from) {
		// CRC-16 with polynomial 0x1021 and start value 0xFFFF, most significant bit first, over
		// the bytes from 'from' to the end.
		int crc = 0xFFFF;
		for (int i = from; i < b.length; i++) {
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
		}
		return crc;
	}

	@Test
	public void packagesAreReadBlockByBlockAndCheckedByTheirCrc() throws Exception {
		for (String series : new String[] { "rim", "otg", "rim_on_otg" }) {
			// The app's three packaged firmware files, one per series.
			Object p = parse(Files.readAllBytes(Paths.get("src/main/res/raw/sseries_" + series + ".bin")));
			assertArrayEquals(new int[] { 2, 0, 0 }, (int[]) field(p, "version"));
			assertEquals(0xFF, field(p, "maxHwRevision"));
			assertEquals(1, field(p, "osLoaderTotalBlocks"));
			assertEquals(1, field(p, "applicationTotalBlocks"));
		}

		// blocks 0 and 9 of the OS after a gap, block 2 of the application
		byte[] b = new byte[100 + 3 * 64];
		// Version 3.1.7 in bytes 2-4.
		b[2] = 3;
		b[3] = 1;
		b[4] = 7;
		// OS data starts at offset 100. Map bytes 8 and 9 are 01 and 02: bit 0 sets block 0, and
		// bit 1 of the second byte sets block 9 (8 + 1).
		b[6] = 100;
		b[8] = 0x01;
		b[9] = 0x02;
		// Application data starts at 228, after the two OS blocks at 100 and 164; map byte 04 sets
		// block 2.
		b[40] = (byte) (100 + 2 * 64);
		b[42] = 0x04;
		// A first byte of 9 at 164 and of 2 at 228 shows where each block's data was taken from;
		// the file ends at 292.
		b[100 + 64] = 9;
		b[100 + 128] = 2;
		// CRC over byte 2 to the end, stored low byte first in bytes 0 and 1.
		b[0] = (byte) crc(b, 2);
		b[1] = (byte) (crc(b, 2) >> 8);
		Object p = parse(b);
		assertArrayEquals(new int[] { 3, 1, 7 }, (int[]) field(p, "version"));
		byte[][] os = (byte[][]) field(p, "osLoaderBlockData");
		byte[][] application = (byte[][]) field(p, "applicationBlockData");
		assertNotNull(os[0]);
		assertEquals(9, os[9][0]);
		assertEquals(2, application[2][0]);
		// Counts the blocks present, not the highest block number.
		assertEquals(2, field(p, "osLoaderTotalBlocks"));
		assertEquals(1, field(p, "applicationTotalBlocks"));

		// a changed byte, even in the gap, or a missing one makes it corrupt
		byte[] changed = b.clone();
		// Byte 80 lies between the header and the block data, yet the CRC covers it.
		changed[80]++;
		// Each copy, changed or one byte short, must throw IOException.
		for (byte[] corrupt : new byte[][] { changed, Arrays.copyOf(b, b.length - 1) }) {
			try {
				parse(corrupt);
				fail();
			} catch (IOException expected) {
			}
		}
	}
}
