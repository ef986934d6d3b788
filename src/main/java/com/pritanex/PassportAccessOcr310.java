package com.pritanex;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Passport OCR module driven over serial passthrough; the baud rate in the enter command is 9600
 * except while a firmware upgrade is running.
 */
class PassportAccessOcr310 extends PassportTechnology {
    private int baudrate = 9600;

    public boolean isPassportSupported() {
        return true;
    }

    String getModelSuffix() {
        return "";
    }

    String getDebugName() {
        return "PassportAccessOcr310";
    }

    static PassportAccessOcr310 getInstance() throws PritanexFunctionNotSupportedException {
        PassportAccessOcr310 ret = null;
        try {
            // A different passport module type makes the cast fail and ends in the same
            // unsupported exception as a missing module.
            ret = (PassportAccessOcr310) PritanexBase.instance.passport.module;
        }
        catch (ClassCastException e) {
        }
        if (ret == null)
            throw new PritanexFunctionNotSupportedException();
        return ret;
    }
    
    protected byte[] getEnterPassthroughCommand() {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        // The baud rate follows as four little-endian bytes, e.g. 9600 (0x2580) is sent as 0x80
        // 0x25 0x00 0x00.
        command.write(117);
        command.write(baudrate & 0xFF);
        command.write((baudrate >>> 8) & 0xFF);
        command.write((baudrate >>> 16) & 0xFF);
        command.write((baudrate >>> 24) & 0xFF);  // baudrate
        command.write(1);   // Data format
        command.write(0);   // Parity  
        return command.toByteArray();
    }

    protected void dispose() {
    }

    void handleStatusChange(byte[] status, boolean wakeup) {
        // status:
        // b6 (0x40): Passport data ready
        
        boolean dataReady = (status[0] & 0x40) != 0;
        
        // If passport data is ready, read it!
        if (dataReady)
            new Thread() {
                // Reading runs on its own thread so the status handler returns at once; a
                // disconnect during reading is dropped.
                public void run() {
                    try {
                        handleDataReady();
                    }
                    catch (PritanexNotConnectedException e) {
                    }
                }
            }.start();
    }

    private void handleDataReady() throws PritanexNotConnectedException {
        // Despite the name this is a time limit in milliseconds: busy errors are retried every 50
        // ms for up to 10 seconds, then the data is left unread.
        final int RETRY_LIMIT = 10000;
        long startTime = System.currentTimeMillis();
        while((System.currentTimeMillis() - startTime) < RETRY_LIMIT) {
            try {
                readPassportDataAndDispatchEvent();
                break;
            }
            catch (PritanexBusyException e) {
                Util.sleep(50);
            }
        }
    }

    /**
     * Obtains the passport data from the OCR module and dispatches the event to all interested event listeners. If this function throws a
     * PritanexBusyException then it should be retried at a later time.
     */
    void readPassportDataAndDispatchEvent() throws PritanexNotConnectedException, PritanexBusyException {
        String outputString = "";

        // Flow is turned on only inside passthrough, and the finally turns it off before leaving
        // so the module stops sending when nothing is reading.
        enterPassthrough();
        turnFlowOn();
        try {
            // Read a single passport packet
            byte[] passportData = readPassportPacket(1000);
            if (passportData.length > 0)
                outputString = new String(passportData);
        } finally {
            // Turn flow off to stop data coming
            turnFlowOff();
            exitPassthrough();
            
            // The event runs in the finally after passthrough is released, so listeners can use
            // the device; it fires only for non-empty data without the row of asterisks that marks
            // a bad swipe.
            if (!outputString.equals("")) {
                // Check to make sure there is no error message within the passport
                // If not then light up pritanex, fire event and vibrate if neccessary

                int indexOfInvalidSwipe = outputString.indexOf("******************************");
                if (indexOfInvalidSwipe == -1) {
                    PritanexBase.turnOnBlueLED();
                    // Data is in the correct format, fire the event...
                    dispatchPassportReadEvent(outputString);

                    // Vibrate if required
                    if (PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.vibrateOnScanBool true")) {
                        Util.vibrate();
                    }
                    // Beep if required
                    if (PritanexBase.instance.getBoolPreference("PritanexMagstripePreferences.beepOnScanBool true")) {
                        Util.beep();
                    }
                }
            }
        }
    }

    private void turnFlowOff() throws PritanexNotConnectedException, PritanexBusyException {
        PritanexBase.sendPassthrough(this, XOFF);
    }

    private void turnFlowOn() throws PritanexNotConnectedException, PritanexBusyException {
        PritanexBase.sendPassthrough(this, XON);
    }

    private final Vector<byte[]> unreadPassportPackets = new Vector<byte[]>();
    private ByteArrayOutputStream partialPassportPacket = null;
    
    private byte[] readPassportPacket(final long timeout) throws PritanexNotConnectedException, PritanexBusyException {
        // Packets buffered by an earlier call are returned first without reading the port.
        if (unreadPassportPackets.isEmpty()) {
            long startTime = System.currentTimeMillis();
            long remainingTime;
            do {
                remainingTime = timeout - (System.currentTimeMillis() - startTime);
        
                // Reads in slices of at most 50 ms so the loop can re-check the deadline; any
                // received data restarts the timeout, so a steady stream can keep this waiting
                // past the timeout.
                byte[] rec = PritanexBase.read(this, Math.min(50, timeout));
                ByteArrayInputStream reader = new ByteArrayInputStream(rec);
                if (reader.available() > 0) {
                    // First byte must be the passthrough marker
                    byte currByte = (byte)reader.read();
                    // A read not starting with the 0xD1 marker drops any half-built packet and
                    // returns empty.
                    if (currByte != (byte)0xD1) {
                        partialPassportPacket = null;
                        return new byte[0];
                    }
                    startTime = System.currentTimeMillis();
                }
                while (reader.available() > 0) {
                    byte currByte = (byte)reader.read();
                    switch (currByte) {
                    // Bytes outside an STX...ETX pair are ignored, and a new STX discards an
                    // unfinished packet.
                    case STX:
                        partialPassportPacket = new ByteArrayOutputStream();
                        break;
                    case ETX:
                        if (partialPassportPacket != null) {
                            unreadPassportPackets.addElement(partialPassportPacket.toByteArray());
                            partialPassportPacket = null;
                        }
                        break;
                    default:
                        if (partialPassportPacket != null) {
                            partialPassportPacket.write(currByte);
                        }
                        break;
                    }
                }
            }
            while (remainingTime > 0 && unreadPassportPackets.size() == 0);  // Repeat until a packet is read or timeout

            // Return previously received packet
            if (!unreadPassportPackets.isEmpty()) {
                // Only the newest complete packet is returned; older ones received in the same
                // burst are discarded.
                byte[] ret = (byte[])unreadPassportPackets.lastElement();
                unreadPassportPackets.removeAllElements();
                return ret;
            }
            return new byte[0];
        }

        //else return the last read packet
        byte[] ret = (byte[])unreadPassportPackets.lastElement();
        unreadPassportPackets.removeAllElements();
        return ret;
    }

    public void setBaud115200() throws PritanexNotConnectedException, PritanexBusyException {
    }

    /**
     * Queries the firmware data for the OCR310 / OCR310E.
     * 
     * @return A String containing the type and version of firmware installed in the OCR310/310E module.
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     *             If Pritanex is already communicating with a passport reader.
     * @throws PritanexIOException
     *             If an IO error occurs when communicating with the passport reader
     */
    public String getFirmwareVersion() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        String version;
        try {
            enterPassthrough();
            turnFlowOn();
            // Reply is searched for "AKOCR" and the 15 characters starting there are kept,
            // trimmed; a shorter reply counts as invalid.
            PritanexBase.sendPassthrough(this, (byte)0x1B, (byte)0x4C, (byte)0x7E);
            // Read all returned data over passthrough
            byte[] data = PritanexBase.readPassthroughUntilSilent(this, 5000, 200);
            
            version = new String(data);
            
            int firmwareIndex = version.indexOf("AKOCR");
            if (firmwareIndex < 0 || version.length() <= 15 || version.length() < firmwareIndex + 15)
                throw new PritanexIOException("Module returned invalid response");
            version = version.substring(firmwareIndex, firmwareIndex + 15).trim();
            
            // Sent only after a valid reply; it is skipped when parsing throws.
            PritanexBase.sendPassthrough(this, (byte)'X');
        }
        finally {
            turnFlowOff();
            exitPassthrough();
        }
        return version;
    }

    /**
     * Updates the firmware on the currently attached OCR310 / OCR310E passport reader. The Pritanex is reset afterwards.
     * 
     * @param ocr310Data
     *            The firmware for an OCR310 module.
     * @param ocr310eData
     *            The firmware for an OCR310E module.
     * 
     * @throws PritanexNotConnectedException
     *             Always thrown once the upgrade has finished, as the Pritanex is reset.
     * @throws PritanexBusyException
     *             If Pritanex is already communicating with this passport reader.
     * @throws PritanexIOException
     *             If the module type is not recognised or if there is an IO error communicating with the passport reader (incl. XModem transfer
     *             errors)
     */
    public void upgradeFirmware(byte[] ocr310Data, byte[] ocr310eData) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        try {

            // The firmware version decides which image is sent
            String firmwareVersion = getFirmwareVersion();

            enterPassthrough();

            turnFlowOn();
            Logging.log("Sending enter bootloader");

            PritanexBase.purge(this);
            PritanexBase.sendPassthrough(this, (byte)0x1B, (byte)0x4C, (byte)0x21, (byte)0x1B, (byte)0x4C, (byte)0x7E);
            // Re-entering passthrough resends the enter command so the link switches to 115200
            // after the bootloader command.
            baudrate = 115200;
            exitPassthrough();
            enterPassthrough();

            Util.sleep(200);
            PritanexBase.purge(this);
            PritanexBase.sendPassthrough(this, (byte)'x');

            // Send firmware with XModem
            if (firmwareVersion.contains("AKOCRS26A")) // 310
                sendXmodem1K(ocr310Data);
            else if (firmwareVersion.contains("AKOCRS56A")) // 310E
                sendXmodem1K(ocr310eData);
            else
                throw new PritanexIOException("Unrecognised module type, please check loader version.");
        }
        finally {

            Logging.log("Resetting Pritanex");
            // Sent in the finally so the Pritanex is reset and the baud restored to 9600 whether the
            // transfer succeeds or fails; the method therefore never returns normally.
            PritanexBase.send(this, (byte)0x62, (byte)0xA5, (byte)0x0F, (byte)0xFF);
            baudrate = 9600;
            Util.sleep(1000);
            exitPassthrough();
        }
        // The Pritanex has been reset, so the connection is gone
        throw new PritanexNotConnectedException();
    }

    private void sendXmodem1K(byte[] data) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
        if (data.length == 0)
            throw new PritanexIOException("No firmware available.");

        int filepos = 0;
        int payloadSize = 1024;
        int retries = 0;

        // Pad data to be evenly divisible by packet size
        ByteArrayOutputStream paddedData = new ByteArrayOutputStream();
        paddedData.write(data);
        // Pads to a whole number of 1024-byte blocks, e.g. 2500 bytes become 3072 with 572 padding
        // bytes.
        while ((paddedData.size() % payloadSize) != 0)
            paddedData.write(XModemPacket.PADDING);

        byte[] payload = paddedData.toByteArray();
        // Block numbers start at 1 and wrap within a byte, as XModem allows.
        byte packetNumber = 1;
        byte[] promptResponse = PritanexBase.readPassthroughUntilSilent(this, 3000, 100);

        // The receiver must first send 'C' (0x43) to request CRC mode before any block is sent.
        if (promptResponse.length <= 0 || promptResponse[0] != 0x43)
            throw new PritanexIOException("XModem transfer failed, did not receive module prompt");

        Logging.log("Received 'C', sending file data:");
        while (filepos < payload.length) {
            XModemPacket packet = new XModemPacket(packetNumber, Util.subArray(payload, filepos, payloadSize));
            byte[] packetData = packet.toByteArray();
            PritanexBase.purge(this);
            PritanexBase.sendPassthrough(this, packetData);

            byte[] resp = PritanexBase.readPassthrough(this, 1, 10000);
            if (resp.length <= 0)
                throw new PritanexIOException("XModem transfer failed");
            PritanexBase.purge(this);
            Logging.log("Response was: " + PritanexUtil.getHexString(resp));
            if (resp[0] == XModemPacket.ACK) {
                filepos += payloadSize;
                packetNumber++;
            }
            else if (++retries > 5)
                throw new PritanexIOException("XModem returned too many NAK's - aborting.");
        }

        PritanexBase.sendPassthrough(this, XModemPacket.EOT);
        byte[] resp = PritanexBase.readPassthrough(this, 1, 2000);
        Logging.log("Final response to EOT: " + PritanexUtil.getHexString(resp));
    }

    private class XModemPacket {
        /**
         * SOH here is 0x02, which in XModem marks a 1024-byte block.
         */
        public static final byte SOH = 0x02;
        public static final byte EOT = 0x04;
        public static final byte ACK = 0x06;
        public static final byte NAK = 0x15;
        public static final byte PADDING = (byte)0xA1;

        byte packetNumber;
        byte[] packetData;

        XModemPacket(byte packetNumber, byte[] data) {
            this.packetNumber = packetNumber;
            this.packetData = data;
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(SOH);
            stream.write(packetNumber);
            // The block number's ones' complement lets the receiver check the header, e.g. 1 is
            // followed by 0xFE.
            stream.write(~packetNumber);
            stream.write(packetData);
            stream.write(calcCRC(packetData));
            return stream.toByteArray();
        }

        private byte[] calcCRC(byte[] data) {
            int sum = CRC.computeChecksum(0, data);
            // The 16-bit check value is sent high byte first.
            return new byte[] { (byte)((sum >>> 8) & 0xFF), (byte)(sum & 0xFF), };
        }
    }
    private static final byte STX = (byte)2;
    private static final byte ETX = (byte)3;

    private static final byte XON = (byte)0x11; // Software flow control on
    private static final byte XOFF = (byte)0x13; // Software flow control
                                                 // off

    public int getModelModuleNumber() {
        return 4;
    }

    @Override
    void updatePrefs() throws PritanexNotConnectedException {
        // beep and vibrate preferences are read when a passport is read
    }
}
