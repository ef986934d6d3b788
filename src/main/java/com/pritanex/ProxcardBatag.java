/*
 * Reads tags from a module that is switched by 0x89 commands. The module sends each serial number
 * as ASCII hex characters between STX (0x02) and ETX (0x03), inside chunks that start with 0xd1.
 * readPacket turns the first ten characters of a frame into five bytes, and
 * checkForReceivedProxcard reports them with type 20. formatAsString renders those five bytes as a
 * 13-digit decimal number.
 */
package com.pritanex;

import java.io.ByteArrayInputStream;

/**
 * Low (Radio Engine) Module: 7
 * 
 */
public class ProxcardBatag extends ProxcardTechnology {
    int getModelModuleNumber() {
        return 7;
    }

    protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {
        powerOn();
    }

    protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {
        powerOff();
    }

    /**
     * Sends 0x89 with 0x00 and then with 0x01, so the module is switched off before it is switched
     * on.
     */
    public void powerOn() throws PritanexNotConnectedException, PritanexBusyException {
        PritanexBase.send(this, (byte) 0x89, (byte) 0x00);
        PritanexBase.send(this, (byte) 0x89, (byte) 0x01);
    }

    public void powerOff() throws PritanexNotConnectedException, PritanexBusyException {
        PritanexBase.send(this, (byte) 0x89, (byte) 0x00);
    }

    /**
     * Any non-empty read counts as a card, so the UID is the five-byte serial from readPacket.
     */
    protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException,
            PritanexNotConnectedException {
        byte[] rec = readPacket(100);
        boolean found;

        if (rec.length > 0) {
            found = true;
            data.type = 20;
            data.uid = rec;
        } else {
            found = false;
        }

        return found;
    }

    public boolean isProxcardSupported() {
        return true;
    }

    String getDebugName() {
        return "ProxcardBatag";
    }

    void updatePrefs() throws PritanexNotConnectedException {
    }

    void handleStatusChange(byte[] earlierStatus, boolean wasSettingChange) {
    }

    protected byte[] getEnterPassthroughCommand() {
        return new byte[] {
            0x70,
        };
    }

    /**
     * Reads the five bytes as one unsigned big-endian number and pads it with zeros to 13 digits.
     * 2^40-1 is 1099511627775, which has 13 digits, so every value fits. Example: 00 00 00 01 00
     * gives 0000000000256. Any other length gives an empty string.
     */
    public String formatAsString(byte[] bytes_) {
        String out;

        if (bytes_.length != 5)
            out = "";
        else {
            ByteArrayInputStream bits = new ByteArrayInputStream(bytes_);
            long tagNumber = 0;

            for (int i = 4; i >= 0; i--)
                tagNumber |= (long) bits.read() << (i * 8);

            out = Long.toString(tagNumber);

            while (out.length() < 13)
                out = "0" + out;
        }

        return out;
    }

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' or 'a'-'f' to 10-15; any other byte counts as 0.
     */
    private int asciiNibbleToHex(byte asciiValue) {
        int out;

        if (asciiValue >= 0x30 && asciiValue <= 0x39) {
            out = asciiValue - 0x30;
        } else if (asciiValue >= 0x41 && asciiValue <= 0x46) {
            out = asciiValue - 0x41 + 10;
        } else if (asciiValue >= 0x61 && asciiValue <= 0x66) {
            out = asciiValue - 0x61 + 10;
        } else {
            out = 0;
        }

        return out;
    }

    /**
     * Collects a frame across chunks within one call. Bytes before STX are skipped, STX itself is
     * not stored, and ETX ends the frame. The loop goes on while a chunk is empty or its first
     * byte is 0xd1, which read() consumes. A chunk starting with any other byte ends the call with
     * no card, and so does an empty follow-up read. The frame state is local, so a frame cut off
     * at the end of a call is lost.
     */
    private byte[] readPacket(long timeout) throws PritanexBusyException, PritanexNotConnectedException {
        byte rec[];
        ByteArrayInputStream reader;
        ByteArrayOutputStream outputPacket = null;

        rec = PritanexBase.read(this, timeout);
        reader = new ByteArrayInputStream(rec);

        // Keep reading while chunks are empty or start with the D1 header
        while (reader.available() <= 0 || (byte) reader.read() == (byte) 0xd1) {
            while (reader.available() > 0) {
                byte currByte = (byte) reader.read();

                if (outputPacket == null) {
                    if (currByte == 0x02)
                        outputPacket = new ByteArrayOutputStream();
                } else {
                    if (currByte == 0x03) {
                        byte[] receivedPacket = outputPacket.toByteArray();
                        byte[] serial = new byte[5];
                        int i;

                        // A packet too short for the ten serial characters reads as no card.
                        if (receivedPacket.length < 10)
                            return new byte[0];

                        // Each pair of characters gives one byte, high nibble first: "1A" gives
                        // 0x1A. Ten characters make the five-byte serial, and characters after the
                        // tenth are ignored.
                        for (i = 0; i < 5; i++) {
                            serial[i] = 0;
                            serial[i] |= asciiNibbleToHex(receivedPacket[(i * 2)]) << 4;
                            serial[i] |= asciiNibbleToHex(receivedPacket[(i * 2) + 1]);
                        }

                        return serial;
                    }

                    outputPacket.write(currByte);
                }
            }

            rec = PritanexBase.read(this, 100);
            reader = new ByteArrayInputStream(rec);

            if (rec.length == 0)
                return new byte[0];
        }

        return new byte[0];
    }
}
