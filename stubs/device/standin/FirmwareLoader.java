/*
 * Part of the stand-in device (see Device.java): its firmware loader. It takes the phone's upgrade
 * commands (62 A5 0F: 00 erase, 01 write a 64-byte block, 02 erase an 8-block segment, FF reset)
 * into a flash of 248 blocks. At the reset the device starts the image it was sent: the image's
 * first block names its version (bytes 0-2) and its area (byte 3: 0 the OS loader, 1 the
 * application), and the device reports that version for that area from then on.
 */
package standin;

import java.util.Arrays;

class FirmwareLoader extends Device.Module {
	static final int UPGRADE = 0x62, ERASE = 0, BLOCK = 1, ERASE_SEGMENT = 2, RESET = 0xFF;
	static final int BLOCKS = 248, BLOCK_SIZE = 64, ACK = 6, NAK = 0x15, ERASE_TIME = 300;

	/** The flash, block by block; null where nothing is written since the erase. */
	byte[][] flash = new byte[BLOCKS][];
	int blocksWritten;

	FirmwareLoader(Device device) {
		super(device);
	}

	@Override
	boolean command(byte[] p) {
		if ((p[0] & 0xff) != UPGRADE || p.length < 4 || (p[1] & 0xff) != 0xA5 || p[2] != 0x0F)
			return false;
		switch (p[3] & 0xff) {
		case ERASE:
			// erasing the flash takes a while; the phone waits half a second for the answer
			Device.sleep(ERASE_TIME);
			flash = new byte[BLOCKS][];
			blocksWritten = 0;
			device.log("flash erased");
			device.send(UPGRADE, ERASE, ACK);
			return true;
		case BLOCK:
			int block = p.length > 5 ? p[4] & 0xff : BLOCKS;
			if (block >= BLOCKS || p.length != 6 + BLOCK_SIZE) {
				device.send(UPGRADE, BLOCK, NAK);
				return true;
			}
			flash[block] = Arrays.copyOfRange(p, 6, p.length);
			blocksWritten++;
			device.send(UPGRADE, BLOCK, ACK);
			return true;
		case ERASE_SEGMENT:
			int segment = p.length > 4 ? p[4] & 0xff : BLOCKS;
			for (int i = segment * 8; i < segment * 8 + 8 && i < BLOCKS; i++)
				flash[i] = null;
			device.send(UPGRADE, ERASE_SEGMENT, segment * 8 < BLOCKS ? ACK : NAK);
			return true;
		case RESET:
			start();
			device.log("reset");
			device.reset();
			return true;
		}
		return false;
	}

	/** Starts the image in the flash, if one was written since the last erase. */
	private void start() {
		byte[] first = flash[0];
		if (first == null)
			return;
		int[] version = { first[0] & 0xff, first[1] & 0xff, first[2] & 0xff };
		if (first[3] == 0)
			device.osVersion = version;
		else
			device.version = version;
		device.log((first[3] == 0 ? "OS loader " : "application ") + version[0] + "." + version[1] + "."
				+ version[2] + " loaded from " + blocksWritten + " blocks");
		flash = new byte[BLOCKS][];
		blocksWritten = 0;
	}

	@Override
	String typed(String[] w) {
		if (!w[0].equals("firmware"))
			return null;
		return "OS loader " + join(device.osVersion) + ", application " + join(device.version) + ", "
				+ blocksWritten + " blocks written since the erase";
	}

	private static String join(int[] v) {
		return v[0] + "." + v[1] + "." + v[2];
	}

	@Override
	String help() {
		return "firmware: shows the versions of the OS loader and the application, and the blocks written";
	}
}
