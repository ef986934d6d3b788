/*
 * Checks the serial link to a Pritanex with two loopback exchanges repeated for every packet
 * length. testPritanexRX sends random bytes and compares the device's returned 16-bit CRC with one
 * computed locally; testPritanexTX sends a seed and a length and compares the reply with bytes
 * generated here from the same seed. test runs all RX lengths, then all TX lengths, pausing
 * between packets and stopping at the first failure, which it logs.
 */
package com.pritanex;

import java.util.Random;

/**
 * Utility for testing the serial communication parts of a Pritanex.
 *
 * This will write sequences of bytes of increasing length back and forth and check the result on
 * each side.
 *
 *
 */
class GTalkTest
{
    private final Comms comms;

    private GTalkTest(Comms comms)
    {
        this.comms = comms;
    }

    static boolean test(Comms comms)
    {
        GTalkTest tester = new GTalkTest(comms);

        // RX lengths start at 1, the command byte alone; TX starts at 2 because testPritanexTX
        // rejects anything shorter.
        for(int length = 1; length <= Firmware.MAX_SEND_PACKET_LEN; ++length)
        {
            boolean success;
            Util.sleep(20);
            Logging.log("RX " + length);
            if(!(success = tester.testPritanexRX(length)))
            {
                Logging.log("Failed Pritanex RX " + length + " bytes");
                return false;
            }
        }

        for(int length = 2; length <= Firmware.MAX_SEND_PACKET_LEN; ++length)
        {
            boolean success;
            Util.sleep(20);
            Logging.log("TX " + length);
            if(!(success = tester.testPritanexTX(length)))
            {
                Logging.log("Failed Pritanex TX " + length + " bytes");
                return false;
            }
        }

        Util.sleep(250);
        Logging.log("All tests ok");
        Util.sleep(250);
        Logging.log("All tests ok");

        return true;
    }

    boolean testPritanexRX(int length)
    {
        try
        {
            if(length < 1)
                throw new IllegalArgumentException();

            Random random = new Random();
            byte[] cmd = new byte[length];
            cmd[0] = Firmware.TEST_PRITANEX_RX;
            int i;
            for(i = 1; i < length; ++i)
                cmd[i] = (byte)random.nextInt(256);
            // The expected CRC covers the whole command, command byte included, starting from
            // 0xFFFF.
            int expectedCRC = CRC.computeChecksum(0xffff, cmd);

            // Send command and receive echo.
            comms.purge();
            comms.send(cmd);
            byte[] resp = comms.read(1000);
            if(resp.length < 3)
                return false;

            // Check echo data.
            if(resp[0] != Firmware.TEST_PRITANEX_RX)
                return false;

            // The reply carries the CRC low byte first: bytes 0x34 and 0x12 give 0x1234. Bytes
            // after the third are ignored.
            int receivedCRC = (resp[1] & 0xff) + (resp[2] & 0xff) * 256;
            return receivedCRC == (expectedCRC & 0xffff);
        }
        catch(PritanexException e)
        {
            return false;
        }
    }

    void bosWrite32(ByteArrayOutputStream bos, int value)
    {
        bos.write(value & 0xff);
        bos.write((value >>> 8) & 0xff);
        bos.write((value >>> 16) & 0xff);
        bos.write((value >>> 24) & 0xff);
    }

    void bosWrite16(ByteArrayOutputStream bos, int value)
    {
        bos.write(value & 0xff);
        bos.write((value >>> 8) & 0xff);
    }


    boolean testPritanexTX(int length)
    {
        try
        {
            if(length < 2)
                throw new IllegalArgumentException();

            // The reply is predicted with a 32-bit linear congruential step, seed = seed * 214013
            // + 2531011 with int overflow wrapping, which the device must reproduce from the same
            // seed.
            final int PRIME = 214013;
            final int CONST = 2531011;

            int seed = new Random().nextInt();

            // Throw the first byte into the command.
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(Firmware.TEST_PRITANEX_TX);
            bosWrite32(cmd, seed);
            // The command is 7 bytes: code, seed low byte first, then the requested reply length
            // low byte first.
            bosWrite16(cmd, length);
            byte[] command = cmd.toByteArray();


            byte[] expected = new byte[length];
            expected[0] = command[0];
            for(int i = 1; i < length; ++i)
            {
                // Compute the 32 bit random number.
                seed *= PRIME;
                seed += CONST;

                long us = seed & 0xffffffffL;
                // Each output byte is bits 16 to 23 XOR bits 24 to 31 of the new seed; for
                // 0x12345678, 0x1234 ^ 0x12 = 0x1226, keeping 0x26.
                int c = (int)(((us >>> 16 ^ us >>> 24) & 0xffL));

                expected[i] = (byte)c;
            }

            comms.purge();
            comms.send(command);
            byte[] resp = comms.read(1000);
            // The reply must be exactly length bytes: the echoed code, then length - 1 generated
            // bytes.
            if(resp.length != expected.length)
                return false;

            for(int i = 0; i < expected.length; ++i)
                if(resp[i] != expected[i])
                    return false;

            return true;
        }
        catch(PritanexException e)
        {
            return false;
        }
    }
}
