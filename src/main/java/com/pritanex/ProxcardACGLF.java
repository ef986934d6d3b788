package com.pritanex;

import java.io.ByteArrayOutputStream;

/**
 * Tag identifiers returned by the reader:
 * 0x55 = iCLASS 16k or 2k  returns F0,1,2 uid (CSN)
 * 0x5A = iCLASS2k (SE)     returns F0-7 uid (CSN). F0-2 is the iCLASS UID (CSN). F3-7 = 0
 * 0x48 = iCLASS Legacy     returns F0-7 chip serial number, F0-2 card CSN
 * 0x68 = iCLASS Felica - does not have a CSN
 * 0x54 = NFC 14443a        returns F0-x UID
 * 0x51 = NFC 14443-4A      returns F0-x UID
 * 0x52 = NFC 14443b        returns F0-x UID
 */
public class ProxcardACGLF extends ProxcardTechnology {

    private int stationID = 0xff;


    /**
     * Sends a command to the proxcard hardware.
     * @param command
     * 		A command byte array containing data.
     * @return
     * 		A byte array of reply data from proxcard hardware.
     * @throws PritanexIOException
     * 		Thrown if there is I/O difficulty sending/receiving data to/from the proxcard hardware.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex our proxcard hardware is attached to is not open.
     * @throws PritanexProxcardNoCardInFieldException
     * 		Thrown if there is no card in front of proxcard hardware.
     */
    private byte[] sendCommand(byte[] command) throws PritanexIOException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexBusyException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xD1);
        buffer.write(0x02); /* Magic */
        buffer.write((byte)stationID); /* Station ID */
        buffer.write(command.length);
        buffer.write(command, 0, command.length); /* Command, does not include length byte or checksum, or ACK or start/stop bytes */
        buffer.write(computeChecksum(command));
        buffer.write(0x03);

        PritanexBase.send(this, buffer.toByteArray());
        byte[] message = readPacket(500);

        if (message.length == 1 && Util.unsigned(message[0]) == 'N')
            throw new PritanexProxcardNoCardInFieldException();

        return message;
    }


    /**
     * Computes the checksum byte.
     * @param command
     * 		Command byte array.
     * @return
     * 		The computed checksum byte.
     */
    private int computeChecksum(byte[] command) {
        int chk = 0;

        chk ^= stationID;
        chk ^= command.length;

        for (int i = 0; i < command.length; ++i)
            chk ^= Util.unsigned(command[i]);

        return chk;
    }


    /**
     * Sends the SELECT CARD command (command byte 0x73).
     * @return
     * 		Replies received.
     * @throws PritanexIOException
     * 		Thrown if there is an I/O error condition from sending/receiving the data.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex is no longer connected.
     * @throws PritanexProxcardNoCardInFieldException
     * 		Thrown if there is no card in field during execution of this command.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     */
    private byte[] selectCard() throws PritanexIOException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexBusyException {
        return sendCommand(new byte[] {'s'});
    }


    /**
     * Reads in one packet from the proxcard hardware.
     * @param timeout
     * 		Timeout period in milliseconds in between each block.
     * @return
     * 		The data of the packet received, if one was received in its entirety. Otherwise, an empty array.
     * @throws PritanexIOException
     * 		Thrown when there is I/O difficulty communicating data with proxcard hardware.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex the proxcard hardware is connected to is no longer open.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     */
    private byte[] readPacket(int timeout) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
        ByteArrayOutputStream currentOutputStream = new ByteArrayOutputStream();

        while (currentOutputStream.size() < 3) {
            byte[] recPart = PritanexBase.read(this, timeout);

            if (recPart.length < 2)
                return new byte[0];

            // copy data to output stream (without report ID)
            currentOutputStream.write(recPart, 1, recPart.length - 1);
        }

        int messageLength = Util.unsigned(currentOutputStream.toByteArray()[2]);

        while (currentOutputStream.size() < messageLength + 5) {
            byte[] recPart = PritanexBase.read(this, timeout);

            if (recPart.length < 2)
                return new byte[0];

            currentOutputStream.write(recPart, 1, recPart.length - 1);
        }

        byte[] wholePacket = currentOutputStream.toByteArray();
        byte[] message = new byte[messageLength];
        System.arraycopy(wholePacket, 3, message, 0, messageLength);
        return message;
    }


    /**
     * Starts scanning operation on the proxcard hardware.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex our proxcard hardware is attached to is no longer open.
     */
    protected void startScanning() throws PritanexBusyException, PritanexNotConnectedException {
        PritanexBase.send(this, (byte) 0x8b, (byte) 0x01);
    }


    /**
     * Stops scanning operation on the hardware.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex our proxcard hardware is attached to is no longer open.
     */
    protected void stopScanning() throws PritanexBusyException, PritanexNotConnectedException {
        try {
            sendCommand("poff".getBytes());
        }
        catch (PritanexIOException e) {
            Logging.log("PritanexIOException");
        }
        catch (PritanexProxcardNoCardInFieldException e) {
            Logging.log("PritanexProxcardNoCardInFieldException");
        }
    }


    /**
     * Checks for received proxcard data.
     * @param data
     * 		If a proxcard is detected, data will be copied into this object.
     * @return
     * 		True if data was copied into the given parameter. Otherwise, false.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex our proxcard hardware is attached to is no longer open.
     */
    protected boolean checkForReceivedProxcard(PritanexProxcardDataType data) throws PritanexBusyException, PritanexNotConnectedException {
        try {
            byte[] rec = selectCard();

            if (rec.length > 1) {
                data.type = getTagType(rec[0]);
                data.uid = Util.subArray(rec, 1);
                return true;
            }
        }
        catch (PritanexIOException e) {
            Logging.log("PritanexIOException in checkForReceivedProxcard");
        }
        catch (PritanexProxcardNoCardInFieldException e) {
            Logging.log("PritanexProxcardNoCardInFieldException in checkForReceivedProxcard");
        }

        return false;
    }


    /**
     * Puts the proxcard hardware into binary mode.
     * @throws PritanexIOException
     * 		Thrown if there is I/O issue talking to the proxcard hardware.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex's connection has been lost.
     * @throws PritanexProxcardNoCardInFieldException
     * 		Thrown if no proxcard is in front of the proxcard hardware.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     */
    private void putReaderIntoBinaryMode() throws PritanexIOException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexBusyException {
        int retry;
        byte[] version = {};

        for (retry = 2; version.length == 0 && --retry > 0; version = sendCommand("".getBytes())) {}

        // If we didn't get any response, try going into ASCII mode
        // This is testing for the ASCII version
        if (version.length == 0) {
            for (retry = 2; version.length == 0 && --retry > 0; version = PritanexBase.readPassthroughUntilSilent(this, 500, 100)) {
                PritanexBase.purge(this);
                PritanexBase.sendPassthrough(this, (byte)'v');
            }

            // If we now got a response, reader was previously in ASCII mode, so go back to binary mode
            if (version.length > 0) {
                PritanexBase.sendPassthrough(this, "".getBytes());
                PritanexBase.readPassthroughUntilSilent(this, 500, 100);
                PritanexBase.sendPassthrough(this, "".getBytes());
                Util.sleep(500);
            }
        }
    }


    /**
     * Maps the tag type byte received from proxcard hardware
     * @param tagIdentifier
     * 		Single byte tag identifier.
     * @return
     * 		The tag type, or -1 if the tag is unknown.
     */
    private int getTagType(byte tagIdentifier) {
        switch (Util.unsigned(tagIdentifier)) {
            case 'U': return 20;
            case 'Z': return 21;
            case 'H': return 24;
            case 'h': return 23;
            case 'R': return 31;
            case 'Q': return 25;
            case 'T': return 22;
        }

        return -1;
    }


    public boolean isProxcardSupported() { return true; }


    String getDebugName() {
        return "ProxcardACGLF";
    }


    int getModelModuleNumber() {
        return 5;
    }


    /**
     * Checks the reader settings. If they are different to what we require, set them
     * @throws PritanexIOException
     * 		Thrown if there is I/O issue talking to the proxcard hardware.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex's connection has been lost or turned off.
     * @throws PritanexBusyException
     * 		Thrown if the Pritanex is busy.
     * @throws PritanexProxcardNoCardInFieldException
     * 		Thrown if no proxcard is in front of the proxcard hardware.
     */
    private void checkReaderSettings() throws PritanexIOException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexBusyException {
        byte[] regiters = new byte[] {0x0b, 0x10};          // Registers to check
        byte[] values = new byte[] {0x02, 0x00};            // Required value for each register
        boolean written = false;

        for (int i = 0; i < regiters.length; i++) {
            byte[] check = new byte[] { 'r', 'p', regiters[i] };

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(0xD1);
            buffer.write(0x02); /* Magic */
            buffer.write((byte) stationID); /* Station ID */
            buffer.write(check.length);
            buffer.write(check, 0, check.length); /* Command, does not include length byte or checksum, or ACK or start/stop bytes */
            buffer.write(computeChecksum(check));
            buffer.write(0x03);

            PritanexBase.send(this, buffer.toByteArray());

            byte[] data = PritanexBase.readPassthroughUntilSilent(this, 1000, 100);
            byte c = 0;

            if (data.length > 3)
                c = data[data.length - 3];

            if (data.length <= 3 || c != values[i]) {
                sendCommand(new byte[] { 'w', 'p', regiters[i], values[i] });
                written = true;
            }
        }

        if (written) {
            sendCommand("".getBytes());
            Util.sleep(500);
        }
    }


    /**
     * Update configuration on the proxcard hardware.
     * @throws PritanexNotConnectedException
     * 		Thrown if the Pritanex is attached to has no longer open.
     */
    void updatePrefs() throws PritanexNotConnectedException {
        try {
            enterPassthrough();
            PritanexBase.send(this, (byte) 0x8b, (byte) 0x01);
            Util.sleep(200);
            putReaderIntoBinaryMode();
            checkReaderSettings();
            sendCommand("poff".getBytes());
        }
        catch (PritanexBusyException e) {
            Logging.log("PritanexBusyException in updatePrefs");
        }
        catch (PritanexIOException e) {
            Logging.log("PritanexIOException in updatePrefs");
        }
        catch (PritanexProxcardNoCardInFieldException e) {
            Logging.log("PritanexProxcardNoCardInField in updatePrefs");
        }
        finally {
            exitPassthrough();
        }
    }


    void handleStatusChange(byte[] output, boolean usedInProxcardEmulation) {}


    protected byte[] getEnterPassthroughCommand() { return new byte[] { 'p' }; }
}
