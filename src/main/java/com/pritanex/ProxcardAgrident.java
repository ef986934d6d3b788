/*
 * Drives a reader that uses a framed serial protocol through the base connection. Each request is
 * wrapped in an STX/ETX frame with two addresses, DLE byte stuffing and an 8-bit CRC. Every
 * received chunk must open with a 0xd1 byte before its frames are unstuffed and queued. readPacket
 * fills and drains the frame queue and the partial-frame state. sendPacket empties that queue
 * through purgeUnreadPackets before each request, so frames queued from earlier traffic are
 * dropped. Tuning and preference updates run between enterPassthrough and exitPassthrough, while
 * scanning polls the queue with a zero timeout and turns a tag frame into a type code and a UID.
 */
package com.pritanex;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Low (Radio Engine) Module: 6
 * 
 */

class ProxcardAgrident extends ProxcardTechnology {
    private static final byte STX = 0x02;
    private static final byte DLE = 0x10;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;

    /**
     * Written after STX in every outgoing frame, following the broadcast address, and both
     * addresses are folded into the CRC.
     */
    private static final byte myAddress = (byte) 0xf0;
    private static final byte broadcastAddress = (byte) 0xff;

    private static final byte Connect_RQ = 0x01;
    private static final byte Set_Config = 0x28;
    private static final byte Get_Config = 0x29;
    private static final byte Save_Config = 0x2a;
    private static final byte Cfg_Mode = 0x31;
    private static final byte Cfg_Mode_Slave_Request = 0x02;
    private static final byte Get_Single_ID = 0x22;
    private static final byte Get_Amplitude = (byte) 0x83;

    /**
     * Complete frames in arrival order, each starting with STX and ending with ETX, with the DLE
     * escapes removed; one chunk can add several frames, and later readPacket calls return them
     * one at a time.
     */
    private final Vector<byte[]> unreadPackets = new Vector<byte[]>();
    /**
     * Frame being assembled; it is null between frames, so bytes before an STX are ignored. It and
     * the escape flag survive across reads, so a frame or an escape pair split over two chunks is
     * still joined.
     */
    private ByteArrayOutputStream partialPacket = null;
    private boolean partialPacketDLE = false;

    int getModelModuleNumber() {
        return 6;
    }

    /**
     * Maps the type number parsed from a tag frame: 1 and 5 give 21, 2 gives 20, and anything else
     * gives -1.
     */
    private int convertABR005TypeToPritanexType(int type) {
        int pritanexType;

        switch (type) {
        case 1:
        case 5:
            pritanexType = 21;
            break;
        case 2:
            pritanexType = 20;
            break;
        default:
            pritanexType = -1;
            break;
        }

        return pritanexType;
    }

    /**
     * Returns the oldest complete frame and reads more chunks only while none is queued. It
     * returns an empty array when the time runs out or when a chunk lacks the 0xd1 lead byte.
     */
    private byte[] readPacket(long timeout) throws PritanexException {
        long startTime;
        long remainingTime = timeout;
        byte[] ret;

        // Time is charged per chunk: the elapsed time of each read is subtracted, and the loop
        // ends only once the total goes below zero. With a timeout of 0 it therefore keeps polling
        // until at least one millisecond has passed or a frame is queued.
        while (unreadPackets.isEmpty()) {
            startTime = System.currentTimeMillis();

            byte rec[] = PritanexBase.read(this, remainingTime);
            ByteArrayInputStream reader = new ByteArrayInputStream(rec);

            // A chunk whose first byte is not 0xd1 is dropped whole, and the partial frame and
            // escape flag are left as they were.
            if (reader.available() > 0)
                if ((byte) reader.read() != (byte) 0xd1) {
                    Logging.log("Error: No D1 header");
                    reader.reset();
                    ret = new byte[0];
                    return ret;
                }

            while (reader.available() > 0) {
                byte currByte = (byte) reader.read();

                // An unescaped STX restarts the frame and drops any unfinished one. The STX then
                // falls through and is stored as the frame's first byte, so index 3 of a frame is
                // the first byte after the two addresses.
                if (currByte == STX && !partialPacketDLE)
                    partialPacket = new ByteArrayOutputStream();

                if (partialPacket != null) {
                    if (!partialPacketDLE) {
                        // The DLE is not stored; it only makes the next byte literal, so an
                        // escaped STX or ETX neither restarts nor ends the frame.
                        if (currByte == DLE) {
                            partialPacketDLE = true;
                        } else if (currByte == ETX) {
                            partialPacket.write(ETX);
                            unreadPackets.addElement(partialPacket.toByteArray());
                            partialPacket = null;
                        } else {
                            partialPacket.write(currByte);
                        }
                    } else {
                        partialPacket.write(currByte);
                        partialPacketDLE = false;
                    }
                }
            }
            remainingTime = remainingTime - (System.currentTimeMillis() - startTime);
            if (remainingTime < 0)
                break;
        }

        if (!unreadPackets.isEmpty()) {
            ret = unreadPackets.firstElement();
            ret = (byte[]) ret;
            unreadPackets.removeElementAt(0);
        } else {
            ret = new byte[0];
        }

        return ret;
    }

    private void purgeUnreadPackets() throws PritanexNotConnectedException, PritanexBusyException {
        unreadPackets.removeAllElements();
        partialPacket = null;
        PritanexBase.purge(this);
    }

    /**
     * One step of a bitwise 8-bit CRC over the low eight bits of value, least significant bit
     * first. With crc in 0..255 the result stays in 0..255. Sign-extended byte arguments give the
     * same result as their unsigned value. Example: calcCRC8(0, 0x02) gives 0xC8.
     */
    private int calcCRC8(int crc, int value) {
        for (int count = 0; count < 8; count++) {
            if (((crc & 0x01) ^ (value & 0x01)) != 0)
                crc = (((crc ^ 0x70) >>> 1) | 0x80);
            else
                crc = ((crc >>> 1) & 0x7f);
            value = value >>> 1;
        }
        return crc;
    }

    /**
     * Builds and sends one request frame: 0xd1, STX, the broadcast address, myAddress, the stuffed
     * data, the CRC and ETX. The CRC covers STX, both addresses, every data byte and every
     * inserted DLE, but not 0xd1 or ETX.
     */
    private void sendPacket(byte[] data) throws PritanexException {
        purgeUnreadPackets();

        int crc = 0;

        ByteArrayOutputStream sendpacket = new ByteArrayOutputStream();
        sendpacket.write(0xd1);
        sendpacket.write(STX);
        crc = calcCRC8(crc, STX);
        sendpacket.write(broadcastAddress);
        crc = calcCRC8(crc, broadcastAddress);
        sendpacket.write(myAddress);
        crc = calcCRC8(crc, myAddress);

        for (int i = 0; i < data.length; i++) {
            // Data bytes equal to STX, ETX or DLE get a DLE in front, so the receiver does not
            // take them as frame control.
            if (data[i] == STX || data[i] == ETX || data[i] == DLE) {
                sendpacket.write(DLE);
                crc = calcCRC8(crc, DLE);
            }
            sendpacket.write(data[i]);
            crc = calcCRC8(crc, data[i]);
        }

        // When the CRC equals a control byte, the DLE is written and folded into the CRC, and the
        // byte written next is the updated CRC value.
        if (crc == STX || crc == ETX || crc == DLE) {
            sendpacket.write(DLE);
            crc = calcCRC8(crc, DLE);
        }

        sendpacket.write(crc);
        sendpacket.write(ETX);

        byte[] sendBytes = sendpacket.toByteArray();
        PritanexBase.send(this, sendBytes);
    }

    /**
     * Sends empty requests at most 19 times, because the pre-decrement stops the loop before retry
     * reaches 0. Each request is followed by a 100 ms read, and the loop stops early once
     * Util.compareArrays reports the reply equal to an empty array.
     */
    private void wakeupEngine() throws PritanexException {
        byte rec[];
        int retry = 20;

        while (--retry > 0) {
            byte[] sendBytes = new byte[] {};
            sendPacket(sendBytes);

            rec = readPacket(100);
            byte[] expected = new byte[] {};

            if (Util.compareArrays(rec, expected))
                break;
        }
    }

    /**
     * Returns unsigned byte 6 of the reply. It returns 0 when the reply is not a nine-byte frame
     * with ACK at index 3 and Get_Amplitude at index 4, or when any PritanexException is thrown.
     * exitPassthrough runs in every case.
     */
    int getAmplitudeForTuning() {
        int ret;

        ret = 0;

        try {
            enterPassthrough();

            wakeupEngine();

            byte[] sendBytes = new byte[] {};
            sendPacket(sendBytes);

            byte[] rec = readPacket(100);

            if (rec.length == 9)
                if (rec[3] == ACK)
                    if (rec[4] == Get_Amplitude)
                        ret = Util.unsigned(rec[6]);
        } catch (PritanexException ex) {
        } finally {
            exitPassthrough();
        }

        return ret;
    }

    /**
     * Inside passthrough, sends a request and reads its reply. When the reply is shorter than 8
     * bytes or byte 5 is not Cfg_Mode_Slave_Request, two further requests follow and their replies
     * are discarded. PritanexException is swallowed, and exitPassthrough always runs.
     */
    void updatePrefs() throws PritanexNotConnectedException {
        try {
            enterPassthrough();

            // Wakeup engine
            wakeupEngine();

            byte[] sendBytes = new byte[] {};
            sendPacket(sendBytes);

            byte[] cfgMode = readPacket(100);
            if (cfgMode.length < 8 || cfgMode[5] != Cfg_Mode_Slave_Request) {

                sendBytes = new byte[] {};
                sendPacket(sendBytes);

                // response we dont care about
                readPacket(100);

                sendBytes = new byte[] {};
                sendPacket(sendBytes);

                // response we dont care about
                readPacket(100);
            }
        } catch (PritanexException ex) {
        } finally {
            exitPassthrough();
        }
    }

    protected byte[] getEnterPassthroughCommand() {
        byte command[] = {
            (byte) 0x70,
        };
        return command;
    }

    /**
     * Decodes the bytes with the platform default charset; null gives an empty string.
     */
    public String formatAsString(byte[] bytes_) {
        if (bytes_ != null) {
            return new String(bytes_);
        } else {
            return new String();
        }
    }

    /**
     * Sends a request and then calls dispatchTriggeredEvent; a PritanexException from either call
     * is swallowed.
     */
    protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {
        try {
            byte[] sendBytes = new byte[] {};
            sendPacket(sendBytes);
            dispatchTriggeredEvent();
        } catch (PritanexException ex) {
        }
    }

    protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {
    }

    /**
     * Polls with a zero timeout. A tag frame is longer than 10 bytes with 0x23 at index 3, and
     * index 4 holds a length L. Because L is a signed byte, values of 0x80 and above fail the L >
     * 1 test; like 0 and 1, they only trigger a new request and report no card. For L = 11 the UID
     * is bytes 5..14, and the type is parsed from the two ASCII hex characters at indices 16 and
     * 17.
     */
    protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException,
            PritanexNotConnectedException {
        byte[] rec = null;

        try {
            rec = readPacket(0);
            if (rec.length > 10 && rec[3] == 0x23) {
                if (rec[4] > 1) {
                    byte[] packet = rec;
                    final int typeID = convertABR005TypeToPritanexType(Integer.parseInt(new String(packet, packet[4] + 5, 2), 16));
                    byte[] scannedTag;
                    // For type 21 with this preference set, a leading '0' character (0x30) at
                    // index 5 is dropped, so the UID starts at index 6 and is one byte shorter.
                    if (typeID == 21 && PritanexBase.instance.getBoolPreference("PritanexProxcardPreferences.EM4x05_removeLeadingZeroBool true") && packet[5] == 0x30) {
                        scannedTag = new byte[packet[4] - 2];
                        System.arraycopy(packet, 6, scannedTag, 0, packet[4] - 2);
                    } else {
                        scannedTag = new byte[packet[4] - 1];
                        System.arraycopy(packet, 5, scannedTag, 0, packet[4] - 1);
                    }
                    data.type = typeID;
                    data.uid = scannedTag;
                    return true;
                } else {
                    byte[] sendBytes = new byte[] {};
                    sendPacket(sendBytes);
                }
            }
        } catch (PritanexException e) {
        }

        return false;
    }

    public boolean isProxcardSupported() {
        return true;
    }

    String getDebugName() {
        return "ProxcardAgrident";
    }

    void handleStatusChange(byte[] earlierStatus, boolean wasSettingChange) {
    }
}
