/*
 * Parses a firmware package from a stream, checks its CRC, and then writes either its OS loader
 * image or its application image to the device over Comms in 64-byte blocks. upgradeFirmware
 * builds a FirmwarePackage, whose nested FirmwareReader reads the header and block data while
 * folding every byte after the stored checksum into a CRC. It then compares the device's versions
 * with the package version to pick a branch. loadApplicationImage erases the target, sends blocks
 * segment by segment with retries, and reports progress through a ProgressUpdater that forwards to
 * the FirmwareUpgradeScreen. Every exchange except the reset purges, sends, then reads a
 * three-byte acknowledgement.
 */
package com.pritanex;

import java.io.IOException;
import java.io.InputStream;

/**
 * FirmwareUpgrader is used to load a firmware image to a Pritanex.
 *
 * FirmwareUpgrader knows how to steer the firmware upgrade process on a Pritanex.
 *
 *
 */

final class FirmwareUpgrader
{
    /**
     * Shared by every helper below; each exchange that expects an answer purges it first so
     * leftover bytes from an earlier reply are not read as the new acknowledgement.
     */
    final Comms comms;

    FirmwareUpgrader(Comms comms)
    {
        this.comms = comms;
    }

    /**
     * Compares three-part versions component by component, most significant first, returning -1, 0
     * or 1 for older, equal or newer. result starts at -1 and is raised only when a component is
     * larger or all three are equal; for {1,2,3} against {1,3,0} the first components tie and 2 <
     * 3 leaves -1. Both arrays need at least three entries.
     */
    private int compareVersions(int[] version1, int[] version2)
    {
        int result = -1;
        if (version1[0] >= version2[0])
            if (version1[0] > version2[0])
                result = 1;
            else if (version1[1] >= version2[1])
                if (version1[1] > version2[1])
                    result = 1;
                else if (version1[2] >= version2[2])
                    result = version1[2] > version2[2] ? 1 : 0;

        return result;
    }

    /**
     * Erases the whole target image with operation byte 0 and treats only an exact three-byte
     * reply of the command code, 0x00 and 0x06 as success; a shorter, longer or empty read returns
     * false and lets the caller retry.
     */
    private boolean eraseApplication() throws PritanexNotConnectedException
    {
        comms.purge();
        comms.send(Firmware.UPGRADE_FIRMWARE_COMMAND, (byte)0xA5, (byte)0x0F, (byte)0);
        byte[] appEraseResponse = comms.read(500);

        return (appEraseResponse.length == 3 &&
                appEraseResponse[0] == Firmware.UPGRADE_FIRMWARE_COMMAND &&
                appEraseResponse[1] == (byte)0x00 &&
                appEraseResponse[2] == (byte)0x06);
    }

    /**
     * Operation byte 2 erases one segment, the index being truncated to a byte, and the reply must
     * echo 2 before the 0x06 status.
     */
    private boolean eraseApplicationSegment(int segmentIdx) throws PritanexNotConnectedException
    {
        comms.purge();
        comms.send(Firmware.UPGRADE_FIRMWARE_COMMAND, (byte)0xA5, (byte)0x0F, (byte)2, (byte)segmentIdx);
        byte[] response = comms.read(100);
        return (response.length == 3 &&
                response[0] == Firmware.UPGRADE_FIRMWARE_COMMAND &&
                response[1] == 2 &&
                response[2] == 6);
    }

    /**
     * Builds a packet of command code, 0xA5, 0x0F, operation 1, block index and a 0 byte, then the
     * block's 64 data bytes, 70 bytes in all; the acknowledgement must echo operation 1. Block
     * indices go up to 247, which still fits in the single written byte.
     */
    private boolean loadApplicationBlock(int blockIdx, byte[] blockData) throws PritanexNotConnectedException
    {
        ByteArrayOutputStream comm = new ByteArrayOutputStream();
        comm.write(Firmware.UPGRADE_FIRMWARE_COMMAND);
        comm.write(0xA5);
        comm.write(0x0F);
        comm.write(1);
        comm.write(blockIdx);
        comm.write(0);
        comm.write(blockData);
        comms.purge();
        comms.send(comm.toByteArray());
        byte[] response = comms.read(500);
        return (response.length == 3 &&
                response[0] == Firmware.UPGRADE_FIRMWARE_COMMAND &&
                response[1] == 1 &&
                response[2] == 6);
    }

    /**
     * Operation 0xFF resets the device, so no reply is read; both callers treat the device as
     * disconnected afterward.
     */
    private void forcePritanexReset() throws PritanexNotConnectedException
    {
        comms.send(Firmware.UPGRADE_FIRMWARE_COMMAND, (byte)0xA5, (byte)0x0F, (byte)0xFF);
    }

    /**
     * Writes one image held as 248 slots of 64-byte blocks, null where the package has no block,
     * and returns false on any unrecoverable failure. totalBlocks is the count of non-null slots
     * and is used only to scale progress, so it must be nonzero.
     */
    boolean loadApplicationImage(byte[][] blockData, int totalBlocks,
                                 ProgressUpdater updateProgress) throws PritanexNotConnectedException
    {
        boolean applicationErased = false;
        // Up to three erase attempts; the loop ends on the first success because applicationErased
        // is tested before retries is decremented.
        for(int retries = 3; !applicationErased && retries-- > 0;)
        {
            applicationErased = eraseApplication();
        }
        if(!applicationErased)
            return false;

        boolean success = false;

        int loadedBlocks = 0;

        int percent = 0;
        // 31 segments of 8 blocks address the 248 slots; segment s covers absolute blocks 8s to
        // 8s+7, so segment 3 block 5 is slot 29.
        for (int segmentIdx = 0; segmentIdx < 31; ++segmentIdx)
        {
            // Each segment gets its own three attempts; success is cleared after a segment
            // finishes so this loop runs again for the next one.
            for (int retries = 3; !success && retries-- > 0;)
            {
                int tmpLoadedBlocks = 0;

                success = true;
                for (int blockIdx = 0; blockIdx < 8; ++blockIdx)
                {
                    // Progress counts blocks already confirmed plus those sent earlier in this
                    // attempt; with 200 total blocks and 3 done it is 100 * 3 / 200 = 1, and the
                    // callback fires only when the integer percent changes.
                    int newPercent = 100 * (loadedBlocks + tmpLoadedBlocks) / totalBlocks;
                    if(newPercent != percent)
                    {
                        percent = newPercent;
                        updateProgress.run(percent);
                    }

                    int absBlockIdx = segmentIdx * 8 + blockIdx;
                    // Null slots are skipped without a packet and do not count toward progress.
                    if (blockData[absBlockIdx] != null)
                    {
                        if(!(success = loadApplicationBlock(absBlockIdx, blockData[absBlockIdx])))
                            break;
                        ++tmpLoadedBlocks;
                    }
                }

                // After a failed attempt with retries left, the segment is erased before all its
                // blocks are resent; if that erase fails the whole load stops. Blocks from a
                // failed attempt are not added to loadedBlocks, so progress does not count them
                // twice. After the third failure no erase is sent and the check below returns
                // false.
                if(!success && retries > 0 &&
                        !eraseApplicationSegment(segmentIdx))
                    return false;
                else if (success)
                    loadedBlocks += tmpLoadedBlocks;
            }

            if (!success)
                return false;

            success = false;
        }

        return true;
    }

    /**
     * The OS loader is upgraded first. Either upgrade path ends by resetting the device and
     * throwing PritanexNotConnectedException, because the caller must reconnect before any app
     * upgrade.
     */
    void upgradeFirmware(InputStream firmwareStream, CorePritanex pritanex,
                         FirmwareUpgradeScreen firmwareUpgradeScreen,
                         boolean osOnly, boolean downgradeAllowed) throws PritanexNotConnectedException
    {
        FirmwarePackage fp;
        try
        {
            fp = new FirmwarePackage(firmwareStream);
        }
        catch (IOException ex)
        {
            firmwareUpgradeScreen.displayAlert("Pritanex driver is corrupt! Please reinstall pritanex driver.");
            return;
        }

        // A device whose hardware revision is above the package's maximum gets no upgrade; the
        // screen is closed without an alert.
        if (pritanex.getHardwareVersion() > fp.maxHwRevision)
        {
            firmwareUpgradeScreen.close();
            return;
        }

        // With osOnly, an OS that already matches the package leaves nothing to do and is
        // reported; without osOnly the call goes on to the application check.
        if (compareVersions(pritanex.getOSVersion(), fp.version) == 0 && osOnly)
        {
            firmwareUpgradeScreen.displayAlert("Cannot load the same firmware version");
            return;
        }

        int compareOSVersion = compareVersions(pritanex.getOSVersion(), fp.version);
        int compareAppVersion = compareVersions(pritanex.getAppVersion(), fp.version);
        // compareVersions(device, package) is -1 when the device is older, so the OS loader is
        // written when it is older, or when it differs at all and downgrades are allowed. The
        // application version is compared against the same package version.
        if (compareOSVersion == -1 || compareOSVersion != 0 && downgradeAllowed)
        {
            firmwareUpgradeScreen.show();
            firmwareUpgradeScreen.update(0, 0, "");

            boolean success;
            try
            {
                // OS loader progress drives the first percentage of the screen while the second
                // stays 0.
                success = loadApplicationImage(fp.osLoaderBlockData, fp.osLoaderTotalBlocks,
                        new ProgressUpdater()
                        {
                            @Override
                            public void run(int percent)
                            {
                                firmwareUpgradeScreen.update(percent, 0, "");
                            }
                        });
            }
            catch(PritanexNotConnectedException ex)
            {
                firmwareUpgradeScreen.close();
                throw ex;
            }

            // The reset is sent whether or not loading succeeded; on failure the screen is closed
            // instead of showing the wait message.
            forcePritanexReset();

            if(success)
            {
                firmwareUpgradeScreen.update(100, 0, "Please wait...");
            }
            else
            {
                firmwareUpgradeScreen.close();
            }

            throw new PritanexNotConnectedException();
        }

        // By Java precedence this is (!osOnly && app older) || (app differs && downgradeAllowed),
        // so with downgradeAllowed a differing application is written even when osOnly is set.
        if ((!osOnly && compareAppVersion == -1 || compareAppVersion != 0 && downgradeAllowed))
        {
            firmwareUpgradeScreen.show();
            firmwareUpgradeScreen.update(100, 0, "");

            boolean success;
            try
            {
                success = loadApplicationImage(fp.applicationBlockData, fp.applicationTotalBlocks,
                        new ProgressUpdater()
                        {
                            @Override
                            public void run(int percent)
                            {
                                firmwareUpgradeScreen.update(100, percent, "");
                            }
                        });
            }
            catch(PritanexNotConnectedException ex)
            {
                firmwareUpgradeScreen.close();
                throw ex;
            }

            forcePritanexReset();

            if(success)
            {
                firmwareUpgradeScreen.update(100, 100, "Please wait...");
            }
            else
            {
                firmwareUpgradeScreen.close();
            }

            throw new PritanexNotConnectedException();
        }

        // Reached when neither image needs writing; the device is not reset.
        firmwareUpgradeScreen.close();
    }

    private interface ProgressUpdater
    {
        void run(int percent);
    }

    /**
     * Parses the package layout: a little-endian CRC, three version bytes, the maximum hardware
     * revision, then for each image a 16-bit offset, a 31-byte block bitmap and one reserved byte,
     * 74 header bytes in all, followed by the 64-byte blocks each bitmap marks, starting at their
     * offsets. Offsets count from the first byte of the stream, checksum included.
     */
    private static final class FirmwarePackage
    {
        private static final class FirmwareReader
        {
            // MUST be 16 elements long
            private final static int[] CRCLookupHigh = {0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x81, 0x91,
                    0xa1, 0xb1, 0xc1, 0xd1, 0xe1, 0xf1};
            private final static int[] CRCLookupLow = {0x00, 0x21, 0x42, 0x63, 0x84, 0xa5, 0xc6, 0xe7, 0x08, 0x29,
                    0x4a, 0x6b, 0x8c, 0xad, 0xce, 0xef};

            private InputStream firmwareBinary;
            /**
             * Counts every byte consumed from the stream, including the stored checksum and bytes
             * skipped by seek, so offsets from the header line up with stream positions.
             */
            private int firmwareBinaryOffset = 0;
            private int CRC16 = 0xffff; // CRC-16-CCITT uses 0xffff init
            private boolean crcCalcEnabled = false;

            FirmwareReader(InputStream firmwareBinary) throws IOException
            {
                this.firmwareBinary = firmwareBinary;
            }

            /**
             * A stream that ends early throws IOException, which upgradeFirmware reports with a
             * corrupt-driver alert; each byte read while the CRC is enabled is folded in as its
             * high nibble, then its low nibble.
             */
            byte read() throws IOException
            {
                int value = firmwareBinary.read();
                if (value == -1)
                    throw new IOException();

                if (crcCalcEnabled)
                {
                    utilCRCUpdateNibble((byte) (value >>> 4));
                    utilCRCUpdateNibble((byte) value);
                }
                ++firmwareBinaryOffset;
                return (byte) value;
            }

            void read(byte[] array) throws IOException
            {
                for (int i = 0; i < array.length; ++i)
                {
                    array[i] = read();
                }
            }

            /**
             * Reads two bytes low first: 0x34 then 0x12 gives 0x1234.
             */
            int read16() throws  IOException
            {
                int ret = Util.unsigned(read());
                ret |= Util.unsigned(read()) << 8;
                return ret & 0xffff;
            }

            /**
             * Seeks only forward by reading and discarding bytes, which still pass through the
             * CRC; a position at or behind the current offset changes nothing.
             */
            void seek(long position) throws IOException
            {
                while(firmwareBinaryOffset < position)
                    read();
            }

            /**
             * Compute the CRC-16-CCITT value nibble by nibble.
             * CRC-CCITT computation function. Poly: 0x1021, Init value: 0xFFFF.
             *
             * @param val
             *                byte holding the nibble
             */
            private void utilCRCUpdateNibble(byte val)
            {
                // The top four bits of the CRC, XORed with the incoming nibble, choose one of 16
                // table entries; the CRC is shifted left four bits, cut to 16 bits, and XORed with
                // that entry's high and low halves.
                int index = ((CRC16 >>> 12) & 0x0F);
                index = (index ^ (val & 0x0F)) & 0x0F;
                CRC16 = (CRC16 << 4) & 0xffff; // & keeps lower 16 bits
                CRC16 ^= (CRCLookupHigh[index] << 8);
                CRC16 ^= CRCLookupLow[index];
            }

            void enableCRCCalculation(boolean enable)
            {
                crcCalcEnabled = enable;
            }

            int getChecksum()
            {
                return CRC16;
            }


        }

        /**
         * Each 31-byte bitmap holds 248 bits, one per block slot.
         */
        private byte[] osLoaderBlocks = new byte[31];
        private byte[] applicationBlocks = new byte[31];

        private int RFU1;
        private int RFU2;
        private int applicationOffset;
        private int osLoaderOffset;
        private int chksum = 0xffff; // CRC-16-CCITT uses 0xffff init

        final int[] version = new int[3];
        int maxHwRevision;
        /**
         * Indexed by absolute block index; a slot stays null when its bitmap bit is clear.
         */
        byte[][] osLoaderBlockData = new byte[248][];
        int osLoaderTotalBlocks = 0;
        byte[][] applicationBlockData = new byte[248][];
        int applicationTotalBlocks = 0;

        FirmwarePackage(InputStream firmware) throws IOException
        {
            FirmwareReader fr = new FirmwareReader(firmware);

            // Read header.
            chksum = fr.read16();

            // The stored checksum was read before the CRC was enabled, so the CRC covers
            // everything after it: header, skipped gap bytes and all block data.
            fr.enableCRCCalculation(true);

            version[0] = Util.unsigned(fr.read());
            version[1] = Util.unsigned(fr.read());
            version[2] = Util.unsigned(fr.read());
            maxHwRevision = Util.unsigned(fr.read());

            osLoaderOffset = fr.read16();
            fr.read(osLoaderBlocks);
            RFU1 = fr.read();

            applicationOffset = fr.read16();
            fr.read(applicationBlocks);
            RFU2 = fr.read();
            RFU1 = RFU2;
            RFU2 = RFU1;


            // Skip header to points to the osLoaderOffset start and load blocks (if enabled by bitfield).
            fr.seek(osLoaderOffset);

            // Blocks are stored back to back in ascending slot order, only for set bits; a bitmap
            // byte 1 of 0x05 means slots 8 and 10 follow, 128 bytes in total.
            for(int blockIdx = 0; blockIdx < 248; ++blockIdx)
            {
                if(isBitSet(osLoaderBlocks, blockIdx))
                {
                    osLoaderBlockData[blockIdx] = new byte[64];
                    ++osLoaderTotalBlocks;
                    fr.read(osLoaderBlockData[blockIdx]);
                }
            }

            // Skip to applicationOffset and load blocks (if enabled by bitfield).
            fr.seek(applicationOffset);

            for(int blockIdx = 0; blockIdx < 248; ++blockIdx)
            {
                if(isBitSet(applicationBlocks, blockIdx))
                {
                    applicationBlockData[blockIdx] = new byte[64];
                    ++applicationTotalBlocks;
                    fr.read(applicationBlockData[blockIdx]);
                }
            }

            // A mismatch rejects the whole package before a single block is sent to the device.
            if (fr.getChecksum() != chksum)
            {
                throw new IOException();
            }
        }

        /**
         * Bit n lives in byte n / 8 at position n % 8, least significant first; bit 10 is byte 1
         * mask 0x04. Bits 248 and above report clear instead of indexing past the 31 bytes.
         */
        private boolean isBitSet(byte[] bitfield, int bit)
        {
            if(bit >= 248)
                return false;
            int idx = bit / 8;
            int bitInByte = bit % 8;
            return (bitfield[idx] & (1 << bitInByte)) != 0;
        }

    }
}
