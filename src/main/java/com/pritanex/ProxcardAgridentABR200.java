/*
 * Drives a reader module whose traffic is framed by ProxcardAgridentABR200Packet. Scanning
 * switches the module on and off with 0x89 commands. checkForReceivedProxcard pulls frames from
 * the 0xd1-prefixed stream that readPacket splits into a queue, and the DLE escapes are kept so
 * the packet constructor can remove them. The numbered commands bypass that queue: exchangeCommand
 * sends one packet in passthrough, purges, reads until the line goes quiet and parses one response
 * packet. getEnterPassthroughCommand carries the baudrate field, so that value must be set before
 * passthrough is entered.
 */
package com.pritanex;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Module number 6
 * 
 */
public class ProxcardAgridentABR200 extends ProxcardTechnology {
    private static final int GET_VERSION = 9;
    private static final int GET_SERIALNUMBER = 10;
    private static final int GET_RSSI = 133;

    private static final int CONFIG_GET_ALL = 39;
    private static final int CONFIG_SET = 40;
    private static final int CONFIG_GET = 41;
    private static final int CONFIG_RESET_ALL = 24;
    private static final int CONNECT_REQUEST = 1;
    private static final int GET_AMPLITUDE = 131;
    private static final int SET_RF_ACTIVATION = 150;

    /**
     * Put into the passthrough entry command as four little-endian bytes; it is read each time
     * that command is built.
     */
    int baudrate = 9600;

    /**
     * Complete frames that still hold their DLE escapes, oldest first; purgeUnreadPackets empties
     * the queue.
     */
    private final Vector<byte[]> unreadPackets = new Vector<byte[]>();
    private ByteArrayOutputStream partialPacket = null;
    /**
     * Escape state kept across reads, so a DLE at the end of one chunk still makes the first byte
     * of the next chunk literal.
     */
    private boolean partialPacketDLE = false;

    int getModelModuleNumber() {
        return 6;
    }

    protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {
        powerUp();
    }

    /**
     * Drops queued and partial frames before powering down, so frames from this session are not
     * returned after scanning restarts.
     */
    protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {
        purgeUnreadPackets();
        powerDown();
    }

    /**
     * Waits up to 500 ms for a frame and reports a card only when the frame parses as a packet
     * with command 0x23. A malformed frame is logged and reads as no card, while an empty read
     * skips parsing.
     */
    protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException,
            PritanexNotConnectedException {

        // Check if there is a card in the buffer
        boolean found = false;
        byte[] tagData = readPacket(500);

        if (tagData.length != 0) {

            try {
                ProxcardAgridentABR200Packet packet = new ProxcardAgridentABR200Packet(tagData);
                if (packet.getCommand() == 0x23) {

                    // In the data, byte 0 is a length T and the UID is bytes 1 to T-1. Byte T
                    // gives the length of the type field that starts at T+1, and the type code is
                    // that field's second byte, tagData[T+2]. Example: T = 9 gives UID bytes 1..8,
                    // the type length at index 9 and the type code at index 11.
                    tagData = packet.getData();

                    // set the tag UID
                    int tagLength = tagData[0];
                    data.uid = Util.subArray(tagData, 1, tagLength - 1);

                    int idLength = tagData[tagLength];
                    byte[] typeData = Util.subArray(tagData, tagLength + 1, idLength - 1);

                    data.type = convertTagType(typeData[1]);

                    found = true;
                }
            } catch (PritanexIOException e) {
                // If the received packet couldn't be created and no card was
                // found, catch the exception.
                Logging.log("Encountered IO error: invalid packet received");
            }
        }

        return found;
    }

    /**
     * Maps the tag type code: 0x31 gives 20, 0x32 gives 34, 0x35 gives 35, and any other value
     * gives -1.
     */
    private int convertTagType(int type) {
        int pritanexType;

        switch (type) {
        case 0x31:
            pritanexType = 20;
            break;
        case 0x32:
            pritanexType = 34;
            break;
        case 0x35:
            pritanexType = 35;
            break;
        default:
            pritanexType = -1;
            break;
        }

        return pritanexType;
    }

    /**
     * Each chunk must begin with 0xd1 or it is dropped whole. An unescaped STX restarts the frame
     * and ETX queues it. The call returns the oldest queued frame, or an empty array when the time
     * runs out.
     */
    private byte[] readPacket(long timeout) throws PritanexNotConnectedException, PritanexBusyException {
        long startTime;
        long remainingTime = timeout;
        byte[] ret;

        while (unreadPackets.isEmpty()) {
            startTime = System.currentTimeMillis();

            byte rec[] = PritanexBase.read(this, remainingTime);
            ByteArrayInputStream reader = new ByteArrayInputStream(rec);

            if (reader.available() > 0)
                if ((byte) reader.read() != (byte) 0xd1) {
                    Logging.log("Error: No D1 header");
                    reader.reset();
                    ret = new byte[0];
                    return ret;
                }

            while (reader.available() > 0) {
                byte currByte = (byte) reader.read();

                // STX starts a frame only when it is not escaped; it is then stored as the frame's
                // first byte, which the packet constructor requires.
                if (currByte == ProxcardAgridentABR200Packet.STX && !partialPacketDLE)
                    partialPacket = new ByteArrayOutputStream();

                if (partialPacket != null) {
                    if (!partialPacketDLE) {
                        if (currByte == ProxcardAgridentABR200Packet.DLE) {
                            // Kept: the packet's constructor removes the byte stuffing.
                            partialPacket.write(currByte);
                            partialPacketDLE = true;
                        } else if (currByte == ProxcardAgridentABR200Packet.ETX) {
                            partialPacket.write(ProxcardAgridentABR200Packet.ETX);
                            unreadPackets.addElement(partialPacket.toByteArray());
                            partialPacket = null;
                        } else {
                            partialPacket.write(currByte);
                        }
                    } else {

                        // The escaped byte is stored literally, so it can neither start nor end a
                        // frame.
                        partialPacket.write(currByte);
                        partialPacketDLE = false;
                    }
                }
            }
            // The loop stops only after the summed read time passes the timeout, so a frame
            // arriving within 500 ms is still collected across several chunks.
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

    public boolean isProxcardSupported() {
        return true;
    }

    String getDebugName() {
        return "ProxcardABR200";
    }

    /**
     * Only powers the module down, inside passthrough. PritanexBusyException is swallowed,
     * PritanexNotConnectedException from powerDown propagates, and exitPassthrough always runs.
     */
    void updatePrefs() throws PritanexNotConnectedException {
        // Power down ProxCard module
        try {
            enterPassthrough();

            powerDown();
        } catch (PritanexBusyException ex) {
        } finally {
            exitPassthrough();
        }
    }

    /**
     * Builds 0x75, the four baudrate bytes low byte first, then 0x02 and 0x00. For 9600 (0x2580)
     * the command is 75 80 25 00 00 02 00.
     */
    protected byte[] getEnterPassthroughCommand() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x75);
        command.write(baudrate & 0xff);
        command.write((baudrate >>> 8) & 0xff);
        command.write((baudrate >>> 16) & 0xff);
        command.write((baudrate >>> 24) & 0xff);
        command.write(0x02);
        command.write(0x00);
        return command.toByteArray();
    }

    void handleStatusChange(byte[] earlierStatus, boolean wasSettingChange) {
    }

    public String formatAsString(byte[] data) throws PritanexNotConnectedException {
        return new String(data);
    }

    /**
     * Power up the Proxcard module
     * 
     * @throws PritanexBusyException
     * @throws PritanexNotConnectedException
     */
    void powerUp() throws PritanexNotConnectedException, PritanexBusyException {
        // Sends 0x89 with argument 0x01, then holds the caller for Util.sleep(500) before scanning
        // goes on.
        PritanexBase.send(this, (byte) 0x89, (byte) 0x01);
        Util.sleep(500);
    }

    /**
     * Power down the Proxcard module
     * 
     * @throws PritanexBusyException
     * @throws PritanexNotConnectedException
     */
    void powerDown() throws PritanexNotConnectedException, PritanexBusyException {
        // Sends 0x89 with argument 0x00; powerUp sends 0x01 to switch the module back on.
        PritanexBase.send(this, (byte) 0x89, (byte) 0x00);
    }

    /**
     * 0x01 Connect request
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected boolean connectRequest() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        // True only when the response packet's command byte is ACK; a malformed response throws
        // PritanexIOException from the packet constructor.
        ProxcardAgridentABR200Packet response = exchangeCommand(CONNECT_REQUEST, new byte[] {});
        return response.isACKPacket();
    }

    /**
     * 0x09 Get version
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected String getVersion() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        ProxcardAgridentABR200Packet response = exchangeCommand(GET_VERSION, new byte[] {});

        // A non-ACK response gives an empty string; on ACK the data is decoded with the platform
        // default charset.
        return (response.isACKPacket() ? new String(response.getData()) : new String());
    }

    /**
     * 0x0A Get Serial number
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected String getSerialNumber() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {

        ProxcardAgridentABR200Packet response = exchangeCommand(GET_SERIALNUMBER, new byte[] {});

        return (response.isACKPacket() ? new String(response.getData()) : new String());

    }

    /**
     * 0x18 Reset all configurations
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected boolean resetConfigurations() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        ProxcardAgridentABR200Packet response = exchangeCommand(CONFIG_RESET_ALL, new byte[] {});
        return response.isACKPacket();
    }

    /**
     * 0x27 Get all configurations
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected byte[] getAllConfigurations() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        // Returns the response data whether or not the response was an ACK, and null when the
        // response held only a command byte.
        ProxcardAgridentABR200Packet response = exchangeCommand(CONFIG_GET_ALL, new byte[] {});
        return response.getData();
    }

    /**
     * 0x28 Set config
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected boolean setConfig(byte address, byte data) throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException {

        // Sends the address and then the value as the data, and reports success only on ACK.
        ProxcardAgridentABR200Packet response = exchangeCommand(CONFIG_SET, new byte[] {
                address, data, });
        boolean success = response.isACKPacket();

        return success;
    }

    /**
     * 0x29 Get config
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected byte[] getConfig(byte address) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        byte[] data = null;
        ProxcardAgridentABR200Packet response = exchangeCommand(CONFIG_GET, new byte[] {
            address,
        });

        // Unlike the other getters, a non-ACK response throws here instead of returning a default.
        if (response.isACKPacket()) {
            data = response.getData();
        } else
            throw new PritanexIOException("Invalid get configuration response.");

        return data;
    }

    /**
     * 0x83 Get reference amplitude
     * 
     * @return the amplitude on success, -1 on failure
     */
    protected int getAmplitude() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        ProxcardAgridentABR200Packet response = exchangeCommand(GET_AMPLITUDE, new byte[] {});
        // Combines the first two data bytes big-endian as unsigned values, so 0x01 and 0x2C give
        // 300.
        return (response.isACKPacket() ? (((response.getData()[0] & 0xff) << 8) | (response.getData()[1] & 0xff)) : -1);
    }

    /**
     * 0x85 Get RSSI level
     * 
     */
    protected byte getRSSI() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        ProxcardAgridentABR200Packet response = exchangeCommand(GET_RSSI, new byte[] {});
        // On ACK returns the first data byte as a signed byte, otherwise 0.
        return (response.isACKPacket() ? response.getData()[0] : 0);
    }

    /**
     * 0x96 Set RF activation
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    protected void setRFActivation(boolean activate) throws PritanexNotConnectedException, PritanexBusyException,
            PritanexIOException {
        byte value = 0x00;
        if (activate) {
            value = 0x01;
        }
        // The response is parsed, so a malformed one throws, but its ACK status is ignored.
        exchangeCommand(SET_RF_ACTIVATION, new byte[] {
            value,
        });
    }

    /**
     * Sends the request through passthrough, purges, then reads with
     * readPassthroughUntilSilent(this, 1500, 400) and parses the whole reply as one packet. The
     * packet constructor throws PritanexIOException when the reply is shorter than six bytes, does
     * not start with STX, 0xf0 and 0x01, or does not end with ETX.
     */
    private ProxcardAgridentABR200Packet exchangeCommand(int command, byte[] data)
            throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        ProxcardAgridentABR200Packet request = new ProxcardAgridentABR200Packet(command, data);
        PritanexBase.sendPassthrough(this, request.toByteArray());
        PritanexBase.purge(this);

        byte response[] = PritanexBase.readPassthroughUntilSilent(this, 1500, 400);

        ProxcardAgridentABR200Packet responsePacket = new ProxcardAgridentABR200Packet(response);

        return responsePacket;
    }
}
