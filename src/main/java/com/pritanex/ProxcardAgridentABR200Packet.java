package com.pritanex;

import java.io.ByteArrayInputStream;

/**
 * A packet used for communications with an ABR200
 * 
 * Format: 02 <address> <address> <command> <data> <CRC> 03
 */
public class ProxcardAgridentABR200Packet {
    // - - - - CONSTANTS - - - -
    static final byte ACK = 0x06;
    static final byte NACK = 0x15;
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte DLE = 0x10;
    static final byte ADDRESS_HOST = (byte) 0xf0;
    static final byte ADDRESS_BROADCAST = (byte) 0xff;
    static final byte ADDRESS_DEFAULT = 0x01;
    static final byte ADDRESS_RFU = 0x00;

    /** The minimum length a packet can have */
    public static final byte MIN_PACKET_LENGTH = 6;

    // - - - - VARIABLES - - - -
    private int command;
    private byte[] additionalData;
    private int crc;

    /**
     * Constructs the packet from the given array
     * 
     * @param packet the received packet
     * @throws PritanexIOException when packet has invalid headers, is too short,
     *             or misses trailers
     */
    public ProxcardAgridentABR200Packet(byte[] packet) throws PritanexIOException {
        if (packet.length < MIN_PACKET_LENGTH) {
            throw new PritanexIOException("Received invalid response, response was too short.");
        }

        if (packet[0] != STX
                || packet[1] != ADDRESS_HOST
                || packet[2] != ADDRESS_DEFAULT
                || packet[packet.length - 1] != ETX) {
            throw new PritanexIOException("Received invalid response.");
        }

        // Copy the array to a new one, while removing for byte stuffing
        ByteArrayInputStream data = new ByteArrayInputStream(packet, 3, packet.length - 3 - 2);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        boolean isDLE = false;

        while (data.available() > 0) {
            int currentByte = data.read();

            if (currentByte == DLE && !isDLE) {
                isDLE = true;
            } else {
                isDLE = false;
                message.write(currentByte);
            }
        }

        byte[] messageBytes = message.toByteArray();

        // First byte is command
        this.command = messageBytes[0];

        if (messageBytes.length > 1) {
            this.additionalData = Util.subArray(messageBytes, 1, messageBytes.length - 1);
        }
    }

    /**
     * Constructs the packet from the given parameters
     * 
     * @param command the command part of the packet
     * @param data the data part of the packet, can be an empty array
     */
    public ProxcardAgridentABR200Packet(int command, byte[] data) {
        this.command = command;
        this.additionalData = data;
    }

    /**
     * Gets the command part of the packet
     * 
     * @return the command
     */
    public int getCommand() {
        return command;
    }

    /**
     * Gets the additional data part of the packet
     * 
     * @return the data, null if a received packet contained no data
     */
    public byte[] getData() {
        return this.additionalData;
    }

    /**
     * Returns an array containing the data of this packet
     * 
     * @return the packet as a byte array that can be send over to the ABR200
     */
    public byte[] toByteArray() {
        /* Create the packet, by creating the header with the correct CRC
         * First byte of data is command.
         * For each next byte, add CRC and byte-stuffing when required */

        ByteArrayOutputStream sendpacket = new ByteArrayOutputStream();
        sendpacket.write(STX);
        crc = calcCRC8(crc, STX);
        sendpacket.write(ADDRESS_BROADCAST);
        crc = calcCRC8(crc, ADDRESS_BROADCAST);
        sendpacket.write(ADDRESS_HOST);
        crc = calcCRC8(crc, ADDRESS_HOST);

        // Create data packet
        ByteArrayOutputStream tempData = new ByteArrayOutputStream();
        tempData.write(this.command);
        tempData.write(this.additionalData);
        byte[] data = tempData.toByteArray();

        for (int i = 0; i < data.length; i++) {
            if (data[i] == STX || data[i] == ETX || data[i] == DLE) {
                sendpacket.write(DLE);
                crc = calcCRC8(crc, DLE);
            }
            sendpacket.write(data[i]);
            crc = calcCRC8(crc, data[i]);
        }

        if (crc == STX || crc == ETX || crc == DLE) {
            sendpacket.write(DLE);
            crc = calcCRC8(crc, DLE);
        }

        // Add CRC and end flag
        sendpacket.write(crc);
        sendpacket.write(ETX);

        return sendpacket.toByteArray();
    }

    /**
     * Gets whether the packetdata is an ACK response
     * 
     * @return true if it is an ACK packet, false otherwise
     */
    public boolean isACKPacket() {
        return this.command == ACK;
    }

    /**
     * Gets whether the packetdata is an NACK response
     * 
     * @return true if it is an NACK packet, false otherwise
     */
    public boolean isNACKPacket() {
        return this.command == NACK;
    }

    private int calcCRC8(int crc, int value) {
        for (int count = 0; count < 8; count++) {
            if (((crc & 0x01) ^ (value & 0x01)) != 0) {
                crc = ((crc ^ 0x70) >>> 1 | 0x80);
            } else {
                crc = ((crc >>> 1) & 0x7f);
            }
            value >>>= 1;
        }
        return crc;
    }
}
