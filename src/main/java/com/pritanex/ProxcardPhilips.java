/*
 * Drives a contactless card reader module through one command channel: sendIOControl frames each
 * command as 't', a command byte and parameters, and accepts a reply only when it echoes those
 * same two bytes. On top of that channel sit ISO 14443A wake-up, anticollision and selection; ISO
 * 14443-4 block exchange with chaining, WTX and deselect; ISO 15693 and iCLASS serial reads that
 * sweep antenna conductance settings until a card answers; and MIFARE Classic authenticate, read
 * and write. philipsFindCard probes the technologies in a fixed order and stores the first UID
 * found in the caller's details. The static iSO14443CardInfo holds the selected card's session
 * state (CID, block number, frame waiting time), which every block sender reads, and powerDown
 * clears it.
 */
package com.pritanex;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class ProxcardPhilips extends ProxcardTechnology {

    /**
     * Conductance pair that last made an ISO 15693 card answer in getISO15693_UID; initISO15693
     * reapplies it, and both start at 0 until a scan succeeds.
     */
    private int _iso15693_cwConductance;
    private int _iso15693_modConductance;

    /**
     * One decoded ISO 14443-4 block, built only by receiveBlockFromResponse; blockType is 'I', 'R'
     * or 'S', and stays the char zero when the PCB's top bits match none of these.
     */
    private static class Block {
        boolean chained;
        boolean S_deselect;
        byte[] appData;
        char blockType;
        int blockNumber;
    }

    /**
     * The frame size limit of 50 sets how many INF bytes exchangeDataISO14443Part4 puts in each
     * outgoing I-block.
     */
    ProxcardPhilips() {
        iso14443FSD = 50;
        _iso15693_cwConductance = 0;
        _iso15693_modConductance = 0;
    }

    /**
     * True exactly when getInstance succeeds, meaning the current proxcard module is an instance
     * of this class.
     */
    static boolean isPhilipsSupported() {
        try {
            getInstance();
        } catch (PritanexFunctionNotSupportedException e) {
            return false;
        }
        return true;
    }

    @Override
    int getModelModuleNumber() {
        return 0x2;
    }

    @Override
    void updatePrefs() {
        //No prefs for this technology.
    }

    /**
     * Tries ISO 14443A, then ISO 14443B, then ISO 15693, then iCLASS, and stops at the first probe
     * that returns a non-empty UID. A lost connection is passed on to the caller at once, while
     * any other PritanexException from a probe only moves on to the next technology. If nothing
     * answers, it returns false and leaves details untouched.
     */
    boolean philipsFindCard(PritanexProxcardDataType details)
            throws PritanexNotConnectedException {
        byte[] uid;

        try {
            uid = ISO14443A.findPICCImpl();

            if (uid.length > 0) {
                details.uid = uid;
                details.type = 27;
                return true;
            }
        } catch (PritanexNotConnectedException notConnected) {
            throw notConnected;
        } catch (PritanexException e) {
            // We'll try again with other technologies
        }

        try {
            uid = ISO14443BHelper.findPICCImpl();

            if (uid.length > 0) {
                details.uid = Util.subArray(uid, 0, 4); // the PUPI
                details.type = 28;
                return true;
            }
        } catch (PritanexNotConnectedException notConnected) {
            throw notConnected;
        } catch (PritanexException e) {
            // We'll try again with other technologies
        }

        try {
            uid = ISO15693.findVICCImpl();

            if (uid.length > 0) {
                details.uid = uid;
                details.type = 13;
                return true;
            }
        } catch (PritanexNotConnectedException notConnected) {
            throw notConnected;
        } catch (PritanexException e) {
            // We'll try again with other technologies
        }

        // The iCLASS probe runs only when this boolean preference is set.
        if (PritanexBase.instance.getBoolPreference(
                "PritanexProxcardPreferences.x002_scaniClassCSNBool false")) {
            try {
                uid = find_iCLASS_PICC();

                if (uid.length > 0) {
                    details.uid = uid;
                    details.type = 0;
                    return true;
                }
            } catch (PritanexNotConnectedException notConnected) {
                throw notConnected;
            } catch (PritanexException e) {
                // We'll try again with other technologies
            }
        }


        return false;
    }

    /**
     * Sends data as a single byte, so only the low 8 bits of data are used.
     */
    byte[] sendIOControl(byte iocontrol, int data)
            throws PritanexNotConnectedException, PritanexBusyException {
        return sendIOControl(iocontrol, new byte[]{(byte) data});
    }

    byte[] sendIOControl(byte iocontrol)
            throws PritanexNotConnectedException, PritanexBusyException {
        return sendIOControl(iocontrol, null);
    }

    /* The rule for receiving data back from the device is:
     * - If we get an ACK, and the echoed command matches what
     *   we sent then it's interpreted as an ACK to that command.
     * - If we get an ACK, but it's not for the command we sent,
     *   it is an ACK to some other command (e.g. a stale ACK).
     *   In which case we drop the data and try to keep reading.
     */
    private byte[] readIOControlResponse(byte iocontrol, long timeout)
            throws PritanexNotConnectedException, PritanexBusyException {

        long startTime = System.currentTimeMillis();
        for (; (System.currentTimeMillis() - startTime) < timeout; ) {
            byte[] bs = PritanexBase.read(this, 0);

            if (bs == null || bs.length == 0) {
                // Timeout or more likely error.
                break;
            }

            if (bs.length >= 2 && bs[0] == 't' && bs[1] == iocontrol) {
                // ACK
                return bs;
            }
        }

        long remainingTimeout = timeout - (System.currentTimeMillis() - startTime);

        if (remainingTimeout == 0) {
            /* Whoops. Out of time. Return empty byte array.
             * The length check in sendIOControl will say error.
             */
            return new byte[0];
        } else {
            return PritanexBase.read(this, remainingTimeout);
        }
    }

    byte[] sendIOControl(byte iocontrol, byte[] data)
            throws PritanexNotConnectedException, PritanexBusyException {
        return sendIOControl(iocontrol, data, 0x4);
    }

    /**
     * Builds the frame 't', iocontrol, a wait byte (only for command 5), then the data. For
     * command 5 with a card selected, the wait grows from 500 ms by the card's frame waiting time,
     * and the card's own FWI replaces responseWaitInteger. The reply has the two echo bytes
     * removed. For example, {'t',5,0x00,0x00,0x20} becomes {0x00,0x00,0x20}. A missing or
     * mismatched echo gives an empty array, which every caller treats as failure by checking the
     * length.
     */
    byte[] sendIOControl(byte iocontrol, byte[] data, int responseWaitInteger)
            throws PritanexNotConnectedException, PritanexBusyException {
        ByteArrayOutputStream bOS = new ByteArrayOutputStream();
        int responseWaitTime = 500;

        bOS.write('t');
        bOS.write(iocontrol);
        if (iocontrol == 5) {
            if (iSO14443CardInfo != null) {
                responseWaitTime += iSO14443CardInfo.getFrameWaitingTimeMilliseconds();
                responseWaitInteger = iSO14443CardInfo.getFrameWaitingTimeInteger();
            }
            bOS.write(responseWaitInteger);
        }
        if (data != null && data.length > 0) {
            bOS.write(data);
        }

        //Make sure there isn't any old ACKs hanging about which we
        //could get mixed up with the ACK to this command.
        PritanexBase.purge(this);

        PritanexBase.send(this, bOS.toByteArray());
        byte[] response = readIOControlResponse(iocontrol, responseWaitTime);
        byte[] reply;
        if (response.length >= 2 && response[0] == 't' && response[1] == iocontrol) {
            reply = new byte[response.length - 2];
            if (reply.length > 0) {
                System.arraycopy(response, 2, reply, 0, reply.length);
            }
        } else {
            //Error
            reply = new byte[0];
        }

        return reply;
    }

    /**
     * The reply starts with two status bytes, and the ATQA follows low byte first. For example,
     * bytes 0x44 0x00 at offsets 2 and 3 give 0x0044. Fewer than 4 bytes means no card answered.
     */
    int sendREQA()
            throws PritanexProxcardNoCardInFieldException, PritanexNotConnectedException, PritanexBusyException {
        byte[] response = sendIOControl((byte) 3, ISO14443A_REQA);

        if (response.length < 4) {
            throw new PritanexProxcardNoCardInFieldException("REQA response was too short.");
        }

        int ATQA = Util.unsigned(response[2]);
        int tmp = Util.unsigned(response[3]);
        ATQA |= tmp << 8;

        return ATQA;
    }

    /**
     * Same as sendREQA but with the WUPA byte, which ISO 14443A also lets halted cards answer.
     */
    int sendWUPA()
            throws PritanexException {
        byte[] response = sendIOControl((byte) 3, ISO14443A_WUPA);

        if (response.length < 4) {
            throw new PritanexProxcardNoCardInFieldException("WUPA response was too short.");
        }

        int ATAQ = Util.unsigned(response[2]);
        int tmp = Util.unsigned(response[3]);
        ATAQ |= (tmp << 8);

        return ATAQ;

    }

    /**
     * Resets the reader to ISO 14443A mode before sending HLTA, and ignores the reply.
     */
    void sendHLTA()
            throws PritanexException {
        initISO14443A();
        sendIOControl((byte) 5, ISO14443A_HLTA);
    }

    /**
     * Builds the RATS parameter byte as FSDI in the high nibble and CID in the low nibble. For
     * example, fsdi 5 with cid 2 gives 0x52. The returned ATS is the reply after the two status
     * bytes, and at least one ATS byte is required.
     */
    byte[] sendRATS(int fsdi, int cid)
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexBusyException {
        byte param = (byte) (fsdi << 4);
        param |= (cid & 0xF);

        byte[] response = sendIOControl((byte) 5, new byte[]{(byte) 0xE0, param});

        if (response.length < 3) {
            throw new PritanexProxcardNoCardInFieldException("RATS response was too short.");
        }

        byte[] ats = new byte[response.length - 2];

        System.arraycopy(response, 2, ats, 0, ats.length);

        return ats;
    }

    /**
     * Needs a selected card, because a null session throws before anything is sent. When the data
     * is longer than the frame size, it is cut into full-size chained I-blocks, each of which must
     * be answered by an R-block. The last piece goes out unchained. With FSD 50, 120 bytes go as
     * 50+50 chained and then 20; 100 bytes go as 50 chained and then 50; 50 bytes go as one block.
     * A chained I-block answer is collected by sending R(ACK) until an unchained I-block arrives.
     * An R-block answer throws, and any other block type returns an empty array.
     */
    byte[] exchangeDataISO14443Part4(byte[] data)
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException,
            PritanexIOException, PritanexBusyException {
        Block respBlock;

        if (iSO14443CardInfo == null) {
            throw new PritanexIOException("No card selected.");
        }

        if (data.length > iso14443FSD) {
            byte[] remainingData;
            if (data.length % iso14443FSD > 0) {
                //Every chained I block must be acknowledged with an R block
                for (int i = 0; i < data.length / iso14443FSD; i++) {
                    byte[] sendData = new byte[iso14443FSD];
                    System.arraycopy(data, i * iso14443FSD, sendData, 0, iso14443FSD);
                    if (send_I_Block(sendData, true).blockType != 'R') {
                        throw new PritanexIOException("14443B: Expected R block");
                    }
                }
                remainingData = new byte[(data.length % iso14443FSD)];
                System.arraycopy(data, data.length - (data.length % iso14443FSD), remainingData, 0, (data.length % iso14443FSD));
            } else {
                for (int i = 0; i < (data.length / iso14443FSD) - 1; i++) {
                    byte[] sendData = new byte[iso14443FSD];
                    System.arraycopy(data, i * iso14443FSD, sendData, 0, iso14443FSD);
                    if (send_I_Block(sendData, true).blockType != 'R') {
                        throw new PritanexIOException("14443B: Expected R block");
                    }
                }
                remainingData = new byte[iso14443FSD];
                System.arraycopy(data, data.length - iso14443FSD, remainingData, 0, iso14443FSD);
            }
            respBlock = send_I_Block(remainingData, false);
        } else {
            respBlock = send_I_Block(data, false);
        }

        byte[] result;
        switch (respBlock.blockType) {
            case 'I':
                if (respBlock.chained) {
                    boolean chainComplete = false;
                    ByteArrayOutputStream chainedStream = new ByteArrayOutputStream();
                    chainedStream.write(respBlock.appData);
                    while (!chainComplete) {
                        respBlock = send_R_Block(true);
                        // If a non-I block interrupts the incoming chain, the bytes gathered so
                        // far are returned as the result.
                        if (respBlock.blockType != 'I') {
                            result = chainedStream.toByteArray();
                            return result;
                        } else {
                            if (!respBlock.chained) {
                                chainComplete = true;
                            }
                            chainedStream.write(respBlock.appData);
                        }
                    }
                    result = chainedStream.toByteArray();
                } else {
                    result = respBlock.appData;
                }
                break;
            case 'R':
                throw new PritanexIOException("Invalid R block received.");
            default: {
                result = new byte[0];
            }
        }

        return result;
    }

    /**
     * Answers a card's S(WTX) request by echoing WTXM, with PCB 0xF2, or 0xFA when a CID byte
     * follows. The session multiplier is set only for this exchange and restored to 1 in the
     * finally block even if the send throws. The card's next block is decoded by
     * receiveBlockFromResponse, so a further WTX request is answered recursively.
     */
    Block send_WTX_S_Block(int WTXM)
            throws PritanexNotConnectedException,
            PritanexProxcardNoCardInFieldException, PritanexIOException,
            PritanexBusyException {
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        byte pcb = (byte) 0xF2;
        if (iSO14443CardInfo.isCIDSupported())
            pcb = (byte) 0xFA;
        sendStream.write(pcb);
        //No NAD EVER! Ha!
        if (iSO14443CardInfo.isCIDSupported()) {
            byte cidByte = (byte) ISO14443CardInfo.getAssignedCID();
            sendStream.write(cidByte);
        }

        sendStream.write(WTXM);

        byte[] response;
        if (iSO14443CardInfo == null)
            throw new PritanexIOException("Can't send an S-Block without having an ISO14443 Session");
        else {
            try {
                iSO14443CardInfo.setFrameWaitingTimeMultiplier(WTXM);
                response = sendIOControl((byte) 0x5, sendStream.toByteArray());
            } finally {
                //Reset it to 1 for all other comms.
                iSO14443CardInfo.setFrameWaitingTimeMultiplier(1);
            }
        }

        return receiveBlockFromResponse(response);
    }

    /**
     * Sends S(DESELECT) with PCB 0xC2, or 0xCA when a CID byte follows, and returns the card's
     * decoded reply.
     */
    Block send_Deselect_S_Block()
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexIOException,
            PritanexBusyException {
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        byte pcb = (byte) 0xC2;
        if (iSO14443CardInfo.isCIDSupported())
            pcb = (byte) 0xCA;
        sendStream.write(pcb);
        //No NAD EVER! Ha!
        if (iSO14443CardInfo.isCIDSupported()) {
            byte cidByte = (byte) ISO14443CardInfo.getAssignedCID();
            sendStream.write(cidByte);
        }

        byte[] response = sendIOControl((byte) 0x5, sendStream.toByteArray());

        return receiveBlockFromResponse(response);
    }

    /**
     * Builds the PCB from 0x02, the current block number in bit 0, 0x08 when a CID byte follows
     * and 0x10 for chaining. For example, block 1, with a CID and chained, gives 0x1B. Never sets
     * the NAD bit, so no NAD byte is written.
     */
    Block send_I_Block(byte[] appData, boolean chained)
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException, PritanexIOException,
            PritanexBusyException {
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        byte pcb = 0x02;//actually the PCB is 00000010xa NO NAD Baby!
        pcb |= (byte) iSO14443CardInfo.getCurrentBlockNumber();
        if (iSO14443CardInfo.isCIDSupported())
            pcb |= 0x08;
        if (chained)
            pcb |= 0x10;
        sendStream.write(pcb);
        //No NAD EVER! Ha!
        if (iSO14443CardInfo.isCIDSupported()) {
            byte cidByte = (byte) ISO14443CardInfo.getAssignedCID();
            sendStream.write(cidByte);
        }

        sendStream.write(appData);

        byte[] response = sendIOControl((byte) 0x5, sendStream.toByteArray());

        return receiveBlockFromResponse(response);
    }

    /**
     * 0xA2 is R(ACK), and setting 0x10 makes it R(NAK). For example, ACK for block 0 with no CID
     * is 0xA2, and NAK is 0xB2.
     */
    Block send_R_Block(boolean sendACK)
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException,
            PritanexBusyException, PritanexIOException {
        //Create an R Block with the current block number and send it.
        ByteArrayOutputStream sendStream = new ByteArrayOutputStream();

        byte pcb = (byte) 0xA2;//1010.0.0.0 NO NAD Baby!
        pcb |= iSO14443CardInfo.getCurrentBlockNumber();
        if (iSO14443CardInfo.isCIDSupported())
            pcb |= 0x08;
        if (!sendACK)
            pcb |= 0x10;
        sendStream.write(pcb);

        if (iSO14443CardInfo.isCIDSupported()) {
            byte cidByte = (byte) ISO14443CardInfo.getAssignedCID();
            sendStream.write(cidByte);
        }

        byte[] response = sendIOControl((byte) 0x5, sendStream.toByteArray());

        return receiveBlockFromResponse(response);
    }

    /**
     * The reply must hold the two status bytes plus at least a PCB. After the PCB, a CID byte
     * (flag 0x08) and a NAD byte (flag 0x04) are skipped when present, and everything left is the
     * INF data. The block type comes from the top two PCB bits: 00 is I, 10 is R, 11 is S. For I-
     * and R-blocks, a block number equal to the session's current one toggles it, which keeps the
     * alternating numbering in step with the card.
     */
    private Block receiveBlockFromResponse(byte[] response)
            throws PritanexProxcardNoCardInFieldException, PritanexNotConnectedException, PritanexIOException,
            PritanexBusyException {
        if (response.length <= 2)
            throw new PritanexProxcardNoCardInFieldException("Received response block was too short.");

        //Decode the block received from the card
        ByteArrayInputStream responseStream = new ByteArrayInputStream(response);
        responseStream.read();//Get the header off
        responseStream.read();

        Block block = new Block();
        int pcb = responseStream.read();
        if ((pcb & 0x08) != 0)
            responseStream.read();
        if ((pcb & 0x04) != 0)
            responseStream.read();

        block.blockNumber = (pcb & 0x01);
        block.appData = new byte[responseStream.available()];
        try {
            responseStream.read(block.appData);
        } catch (IOException e) {
            //Cannot happen for an in-memory stream
        }

        // Each PCB bit tested below follows the ISO 14443-4 block coding.
        if ((pcb & 0xC0) == 0) {
            block.blockType = 'I';
            block.chained = ((pcb & 0x10) == 0x10);
            if (block.blockNumber == iSO14443CardInfo.getCurrentBlockNumber())
                iSO14443CardInfo.toggleBlockNumber();
        } else if ((pcb & 0xC0) == 0x80) {
            block.blockType = 'R';
            if (block.blockNumber == iSO14443CardInfo.getCurrentBlockNumber())
                iSO14443CardInfo.toggleBlockNumber();
        } else if ((pcb & 0xC0) == 0xC0) {
            block.blockType = 'S';
            // An S-block with bits 0x30 clear is DESELECT. Any other S-block is treated as WTX,
            // and the WTX reply's result replaces this block.
            if ((pcb & 0x30) == 0)
                block.S_deselect = true;
            else {
                //Other than DESELECT, only S(WTX) blocks are handled.
                if (block.appData.length < 1)
                    throw new PritanexIOException("ISO14443 S(WTX) block received without INF field");
                int WTXM = (Util.unsigned(block.appData[0]) & 0x3F);
                //If WTX(M) is out of this range, then it is invalid behaviour
                if (WTXM < 1 || WTXM > 59)
                    throw new PritanexIOException("WTXM is out of range!");
                block = send_WTX_S_Block(WTXM);
            }
        }

        return block;
    }

    /**
     * Rejects UID lengths that isISO14443AUIDLengthValid does not accept. For each cascade level
     * it sends SEL, NVB 0x70 (a full 7-byte frame), the UID part and its BCC. A low nibble other
     * than zero in status byte 0 means failure. The SAK from the last level is returned.
     */
    int iso14443ASelectCard(byte[] uid)
            throws PritanexNotConnectedException, PritanexProxcardNoCardInFieldException,
            PritanexBusyException {
        if (!isISO14443AUIDLengthValid(uid.length))
            throw new IllegalArgumentException("UID length is incorrect");

        int UIDCascadeLevels;
        UIDCascadeLevels = getCascadeLevelFromUIDLength(uid.length);
        int SAK = 0;
        for (int cascadeLevel = 1; cascadeLevel <= UIDCascadeLevels; cascadeLevel++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(getSELForCascadeLevel(cascadeLevel));
            data.write((byte) 0x70);
            byte[] uidBCCPart = getUIDBCCPartForCascadeLevel(uid, cascadeLevel);
            data.write(uidBCCPart);
            //Send the SELECT command for this cascade level
            byte[] response = sendIOControl((byte) 0x5, data.toByteArray());
            if (response.length < 3 || (Util.unsigned(response[0]) & 0x0F) != 0)
                throw new PritanexProxcardNoCardInFieldException("Invalid response length to select command or transmission error in card selection.");

            SAK = Util.unsigned(response[2]);
        }

        return SAK;
    }

    /**
     * UID lengths 4 and 5 use one level, 7 and 9 use two, and 10 and 13 use three; any other
     * length falls back to one.
     */
    private int getCascadeLevelFromUIDLength(int uidLen) {
        int UIDCascadeLevels = 1;
        switch (uidLen) {
            case 7:
            case 9:
                UIDCascadeLevels = 2;
                break;
            case 10:
            case 13:
                UIDCascadeLevels = 3;
                break;
            default:
                break;
        }
        return UIDCascadeLevels;
    }

    /**
     * Each part is 4 UID bytes, or the cascade tag 0x88 plus 3 bytes when more levels follow, and
     * is ended by the XOR of the part. The read offset is (3 + bccOffset) × (level − 1), where
     * bccOffset is 1 when the UID is longer than 4 bytes per level. For example, a 7-byte UID
     * gives 0x88,u0,u1,u2 at level 1 and u3..u6 at level 2. A 9-byte UID reads u4..u7 at level 2,
     * so u3 is not sent.
     */
    private byte[] getUIDBCCPartForCascadeLevel(byte[] uid, int cascadeLevel) {
        ByteArrayOutputStream uidCln = new ByteArrayOutputStream();
        int uidLengthRequired = 4;
        int uidLengthClass = getCascadeLevelFromUIDLength(uid.length);
        int bccOffset = (uid.length > uidLengthClass * 4) ? 1 : 0;
        if (uidLengthClass < cascadeLevel) {
            throw new IllegalArgumentException("UID is not long enough for this cascade level");
        }

        if (uidLengthClass > cascadeLevel) {
            //Cascade tag
            uidCln.write(0x88);
            uidLengthRequired = 3;
        }

        uidCln.write(uid, (3 + bccOffset) * (cascadeLevel - 1), uidLengthRequired);

        uidCln.write(calculateBCCForUIDPart(uidCln.toByteArray()));
        return uidCln.toByteArray();
    }

    /**
     * XOR of all bytes, so a part followed by its own BCC XORs to zero.
     */
    private byte calculateBCCForUIDPart(byte[] UIDPart) {
        byte BCC = 0;
        for (int i = 0; i < UIDPart.length; i++)
            BCC ^= UIDPart[i];
        return BCC;
    }

    /**
     * Level 1, and any level not listed, maps to 0x93.
     */
    private byte getSELForCascadeLevel(int cascadeLevel) {
        int sel;
        switch (cascadeLevel) {
            case 2:
                sel = 0x95;
                break;
            case 3:
                sel = 0x97;
                break;
            default:
                sel = 0x93;
                break;
        }
        return (byte) sel;
    }

    /**
     * Starts with SEL and NVB 0x20, meaning no UID bits are known yet, and sends through command
     * 4. Each reply's data is OR-ed into the 5-byte buffer aligned to its end. When the collision
     * flag in status byte 0 is set, status byte 1 is taken as the count of valid bits. The NVB is
     * rebuilt from it and the known bytes are resent. For example, 12 bits gives byteCount 3 and
     * bitCount 4, so NVB 0x34 with 2 UID bytes. With no collision, the 4 UID bytes and BCC must
     * XOR to zero. The card is then selected with NVB 0x70, up to readUID.length bytes are copied
     * out (the BCC included when readUID has room), and the SAK is returned.
     */
    int anticollisionLoop_ISO14443A(int cascadeLevel, byte[] readUID)
            throws PritanexException {
        final int anticollisionLoopLen = 5;//10 nybbles per loop
        int nvb;
        int byteCount;
        int bitCount;

        byte[] knownUIDBits = new byte[anticollisionLoopLen];

        ByteArrayOutputStream commandData = new ByteArrayOutputStream();
        commandData.write(getSELForCascadeLevel(cascadeLevel));
        commandData.write((byte) 0x20);// Anticollision command;
        do {
            byte[] response = sendIOControl((byte) 0x4, commandData.toByteArray());

            if (response.length <= 2)
                throw new PritanexProxcardNoCardInFieldException("Response to anticollision was too short.");

            byte[] responseData = new byte[response.length - 2];
            System.arraycopy(response, 2, responseData, 0, responseData.length);

            if (responseData.length > anticollisionLoopLen)
                throw new PritanexException("ISO14443A Card returned too much data during Anticolision");

            for (int i = 0; i < responseData.length; i++)
                knownUIDBits[i + anticollisionLoopLen - responseData.length] |= responseData[i];

            int errorFlag = Util.unsigned(response[0]);
            if ((errorFlag & CLR632_CollErr_Mask) != 0) {
                int collPos = Util.unsigned(response[1]);

                int knownUIDBitCount = collPos;
                byteCount = (knownUIDBitCount / 8) + 2;
                // Adding 16 does not change the remainder, so this equals the valid bit count mod
                // 8.
                bitCount = (knownUIDBitCount + 16) % 8;

                if (byteCount < 2 || byteCount > (anticollisionLoopLen + 2))
                    throw new RuntimeException("ISO14443A bytecount in NVB out of range");
                if (bitCount < 0 || bitCount > (8 - 1))
                    throw new RuntimeException("ISO14443A bitcount in NVB out of range");

                nvb = (byteCount << 4);
                nvb |= bitCount;

                int uidBytesToSend = (knownUIDBitCount + 7) / 8;//include the extra bits from collPos
                commandData.reset();
                commandData.write(getSELForCascadeLevel(cascadeLevel));
                commandData.write(nvb);
                commandData.write(knownUIDBits, 0, uidBytesToSend);
            } else {
                byte BCC = 0x0;

                for (int i = 0; i < knownUIDBits.length; i++)
                    BCC ^= knownUIDBits[i];

                //Validate the BCC on the UID received thus far
                if (BCC != 0)
                    throw new PritanexException("UID Fails BCC check");

                commandData.reset();
                commandData.write(getSELForCascadeLevel(cascadeLevel));
                commandData.write((byte) 0x70);
                commandData.write(knownUIDBits);

                response = sendIOControl((byte) 0x5, commandData.toByteArray());

                if (response.length < 3)
                    throw new PritanexProxcardNoCardInFieldException();
                if ((Util.unsigned(response[0]) & 0x0F) != 0)
                    throw new PritanexProxcardNoCardInFieldException();

                System.arraycopy(knownUIDBits, 0, readUID, 0, Math.min(readUID.length, knownUIDBits.length));

                return Util.unsigned(response[2]);
            }
        } while (true);
    }

    /**
     * Only these lengths are accepted by iso14443ASelectCard.
     */
    private boolean isISO14443AUIDLengthValid(int UIDlen) {
        boolean result;
        switch (UIDlen) {
            case 4://old UIDs
            case 5://MAD Cards
            case 7://NXP UIDs
            case 9:
            case 10:
            case 13:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Accepts a reply longer than 4 bytes whose first three bytes are 0x40, 0x00, 0x00. The UID is
     * every byte after the first four, taken in reverse, so the last byte received becomes UID
     * byte 0. For example, a 12-byte reply gives an 8-byte UID made of bytes 11 down to 4.
     */
    byte[] getISO15693_UID_inner()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        byte[] resp = sendIOControl((byte) 5, new byte[]{});
        byte[] iso15693_uid;

        if (resp.length > 4 && resp[0] == 0x40 && resp[1] == 0x00 && resp[2] == 0x00) {
            iso15693_uid = new byte[resp.length - 4];

            for (int i = 0; i < iso15693_uid.length; i++) {
                iso15693_uid[i] = resp[resp.length - i - 1];
            }
        } else {
            iso15693_uid = new byte[0];
        }

        return iso15693_uid;
    }

    /**
     * Sweeps the pairs in order: for each cw value, mod runs from 1 up to cw − 1, which is 33
     * tries in all. The first pair that yields a UID is stored in the fields for later
     * initISO15693 calls. An empty array means no card answered at any setting.
     */
    byte[] getISO15693_UID()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        byte[] iso15693_uid;
        initISO15693();

        final int[] currentCw_Conductance       = {4, 5, 6, 7, 8, 9};
        final int[] minimumModConductance       = {1, 1, 1, 1, 1, 1};
        final int[] maximumModConductance       = {3, 4, 5, 6, 7, 8};

        for (int condIdx = 0; condIdx < currentCw_Conductance.length; condIdx++) {
            int cwConductance = currentCw_Conductance[condIdx];

            for (int modConductance = minimumModConductance[condIdx]; modConductance <= maximumModConductance[condIdx]; modConductance++) {
                setConductance(cwConductance, modConductance);
                iso15693_uid = getISO15693_UID_inner();
                if (iso15693_uid.length > 0) {
                    _iso15693_cwConductance = cwConductance;
                    _iso15693_modConductance = modConductance;
                    return iso15693_uid;
                }
            }
        }

        iso15693_uid = new byte[0];

        return iso15693_uid;
    }

    /**
     * Runs a reflected CRC-16 (polynomial 0x8408, start 0xFFFF) from offset to the end of the
     * array, including the frame's own CRC bytes. The frame passes when the register ends at the
     * fixed value 0xC316.
     */
    boolean check_iCLASS_CRC(byte[] data, int offset) {
        int crc = 0xFFFF;
        for (int i = offset; i < data.length; i++) {
            crc ^= (data[i] & 0xFF);
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc >>>= 1;
                    crc ^= 0x8408;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc == 0xC316;
    }

    /**
     * Both replies need 2 status bytes, 8 serial bytes and 2 CRC bytes, which is why 12 is the
     * minimum and the CRC is checked from offset 2. The select command echoes the 8 serial bytes
     * from the first reply. The result is the 8 serial bytes from the select reply, or empty if
     * either step fails.
     */
    byte[] find_iCLASS_PICC_inner()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        sendIOControl((byte) 0x7, new byte[]{});
        byte[] ASNB = sendIOControl((byte) 5, new byte[]{});

        byte[] iclass_serial;

        if (ASNB.length >= 12
                && check_iCLASS_CRC(ASNB, 2)) {
            //Select

            ByteArrayOutputStream bOS = new ByteArrayOutputStream();
            bOS.write((byte) 0x81);//Use classic CSN
            bOS.write(ASNB, 2, 8);
            byte[] serialNumber = sendIOControl((byte) 5, bOS.toByteArray());

            if (serialNumber.length >= 12
                    && check_iCLASS_CRC(serialNumber, 2)) {
                iclass_serial = Util.subArray(serialNumber, 2, 8);
            } else {
                iclass_serial = new byte[0];
            }
        } else {
            iclass_serial = new byte[0];
        }

        return iclass_serial;
    }

    /**
     * Tries cw 7 to 10 against mod 5 to 13, which is 36 combinations, and unlike the ISO 15693
     * sweep it does not store the winning pair. exitPassthrough runs in the finally block whether
     * a serial is found, none is found or a command throws.
     */
    byte[] find_iCLASS_PICC()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        byte[] result;

        try {
            enterPassthrough();
            powerUp();

            //Set 3V Signal
            sendIOControl((byte) 0x30);

            for (int cwConductance = 7; cwConductance <= 10; cwConductance++) {
                for (int modConductance = 5; modConductance <= 13; modConductance++) {
                    //Try each conductance combination until a card answers
                    setConductance(cwConductance, modConductance);
                    result = find_iCLASS_PICC_inner();
                    if (result.length > 0) {
                        return result;
                    }
                }
            }

            result = new byte[0];
        } finally {
            exitPassthrough();
        }

        return result;
    }

    /**
     * Clearing the session means any later ISO 14443-4 exchange needs a fresh selection.
     */
    void powerDown()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        sendIOControl((byte) 1, 1);

        iSO14443CardInfo = null;
    }

    void powerUp()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        sendIOControl((byte) 1, 0);
    }


    /**
     * The single byte 's' is returned as this module's passthrough-entry command.
     */
    @Override
    protected byte[] getEnterPassthroughCommand() 
    {
        return new byte[]{ 's' };
    }


    @Override
    protected void startScanning() 
            throws PritanexNotConnectedException, PritanexBusyException
    {
        //Do nothing
    }


    /**
     * Powers the field down inside passthrough, and the finally block leaves passthrough even if
     * powerDown throws.
     */
    @Override
    protected void stopScanning()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        enterPassthrough();
        try {
            powerDown();
        } finally {
            exitPassthrough();
        }
    }


    /**
     * Throws when the current proxcard module is null or of another class, because a
     * ClassCastException is caught and treated as null.
     */
    static ProxcardPhilips getInstance() throws PritanexFunctionNotSupportedException {
        ProxcardPhilips ret = null;
        try {
            ret = (ProxcardPhilips)PritanexBase.instance.proxcard.module;
        }
        catch (ClassCastException e) {
            //Nothing to do here, ret remains set to null
        }
        if (ret == null)
            throw new PritanexFunctionNotSupportedException();
        return ret;
    }

    /**
     * Implements SET_CONDUCTANCE
     * @param cwConductanceIndex
     * @param modConductanceIndex
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    void setConductance(int cwConductanceIndex, int modConductanceIndex)
            throws PritanexNotConnectedException, PritanexBusyException
    {
        // Each index is cast to a byte, so only its low 8 bits are sent.
        sendIOControl((byte)0x0a, new byte[] {(byte)cwConductanceIndex, (byte)modConductanceIndex});
    }

    void initISO14443A()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        sendIOControl((byte) 0x2);
        setConductance(60, 0);
    }

    void initISO14443B()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        // After setting the mode and conductance, it pauses briefly before returning.
        sendIOControl((byte) 0x12);
        setConductance(60, 25);
        Util.sleep(6);
    }

    void initISO15693()
            throws PritanexNotConnectedException, PritanexBusyException
    {
        sendIOControl((byte) 0x20);
        // Reapplies the pair stored by the last successful getISO15693_UID, or 0 and 0 before any
        // success.
        setConductance(_iso15693_cwConductance, _iso15693_modConductance);
    }

    /**
     * Checks a selected card with a UID of at least 4 bytes, then a 6-byte key, then keyType 0 or
     * 1, in that order. The command data is the key, the MIFARE auth code 0x60 or 0x61, the block
     * and the UID. Reply byte 0 of 0xFF means no card and 0xFE means a bad key. Otherwise bit 0x08
     * of byte 1 must be set, or authentication is reported as failed.
     */
    public void mifareClassicAuthenticate(byte[] key, int block, int keyType) 
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
                PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException
    {
        if (iSO14443CardInfo == null || iSO14443CardInfo.getUID().length < 4) {
            throw new PritanexProxcardNoCardInFieldException(
                    "UID is not valid for mifare classic card or card has not been selected");
        } else if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        } else if (key.length != 6) {
            throw new IllegalArgumentException("Key must be 6 bytes in length.");
        } else if(keyType != 0 && keyType != 1) {
            throw new IllegalArgumentException("keyType must be 0 for Sector A or 1 for Sector B");
        }

        powerUp();

        ByteArrayOutputStream commandData = new ByteArrayOutputStream();
        commandData.write(key);
        commandData.write(0x60 | keyType);
        commandData.write((byte)block);
        commandData.write(iSO14443CardInfo.getUID());

        byte result[] = sendIOControl((byte)0x6, commandData.toByteArray());

        if(result.length < 1) {
            throw new PritanexIOException("No response received.");
        } else if (Util.unsigned(result[0]) == 0xFF) {
            throw new PritanexProxcardNoCardInFieldException("Authenticated failed, no card found.");
        } else if (Util.unsigned(result[0]) == 0xFE) {
            throw new PritanexIOException("Authentication failed, invalid key");
        } else if(result.length < 2 || (Util.unsigned(result[1]) & 0x08) == 0) {
            throw new PritanexIOException("Authentication failed");
        }
    }

    /**
     * Sends MIFARE READ (0x30) and returns the reply without its two status bytes. The length of
     * the returned data is not checked.
     */
    public byte[] mifareClassicReadBlock(int block) 
            throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException
    {
        powerUp();
        byte result[] = sendIOControl((byte) 0x05, new byte[] {0x30, (byte)block});
        if (result.length <= 2) {
            throw new PritanexIOException("No response received.");
        } else {
            byte[] ret = new byte[result.length-2];
            System.arraycopy(result, 2, ret, 0, ret.length);
            return ret;
        }
    }

    /**
     * Writing takes two steps, and the card must ACK each: first WRITE (0xA0) with the block
     * number, then the 16 data bytes.
     */
    public void mifareClassicWriteBlock(int block, byte[] data)
        throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException
     {
        if (data == null || data.length != 16) {
            throw new IllegalArgumentException("data must be 16 bytes");
        }

         powerUp();

        byte[] response = sendIOControl((byte) 0x05, new byte[] {(byte)0xA0, (byte)block});

         mifareWriteErrorCheck(response);

        response = sendIOControl((byte) 0x05, data);

         mifareWriteErrorCheck(response);
    }

     /**
      * Byte 2 is the card's answer after the two status bytes: 0x0A is the MIFARE ACK, and 0x05
      * and 0x04 are mapped to their own messages. Any other value, or a reply shorter than 3
      * bytes, is reported as no response.
      */
     private void mifareWriteErrorCheck(byte[] response) throws PritanexIOException {
         if (response.length < 3) {
             throw new PritanexIOException("No response received.");
         } else {
             switch (response[2]) {
                 case 0x0A:
                     break;//Write Success
                 case 0x05:
                     throw new PritanexIOException("Transmission error.");
                 case 0x04:
                     throw new PritanexIOException("Not authorised to write, please authenticate");
                 default:
                     throw new PritanexIOException("No response received.");
             }
         }
     }

     /**
      * Unlike sendHLTA, this sends HLTA without first resetting the reader to ISO 14443A mode.
      */
     public void mifareHalt()
             throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
         sendIOControl((byte) 0x05, ISO14443A_HLTA);
    }


    /********************************************************************************

        ProxcardTechnology implementation

     ********************************************************************************/

    @Override
    public boolean isProxcardSupported() { return true; }


    @Override
    String getDebugName() {
        return "ProxcardPhilips";
    }


    /**
     * Logs around philipsFindCard and passes its result through unchanged.
     */
    @Override
    protected boolean checkForReceivedProxcard(PritanexProxcardDataType data)
            throws PritanexBusyException, PritanexNotConnectedException {
        Logging.log("                             philipsFindCard");
        boolean ret = philipsFindCard(data);
        Logging.log("                             philipsFindCard returned " + ret);
        return ret;
    }


    @Override
    void handleStatusChange(byte[] status, boolean finalChange) {
    }

    /*************************************************************************************************
     * 
     * Constants for the ISO14443A protocol.
     * 
     *************************************************************************************************/

    private static final byte[] ISO14443A_HLTA = new byte[]{ 0x50, 0x00 };
    /**
     * Static, so the selected card's session is shared by every instance. The block senders
     * dereference it directly, so they require a selected card.
     */
    static ISO14443CardInfo iSO14443CardInfo;

    final int iso14443FSD;

    /**
     * Bit of reply status byte 0 that anticollisionLoop_ISO14443A reads as a collision.
     */
    private static final int CLR632_CollErr_Mask = 0x01;
    private static final int CLR632_ParityErr_Mask = 0x01;

    private static final byte ISO14443A_REQA = 0x26;
    private static final byte ISO14443A_WUPA = 0x52;
    /**
     * These are the same values that getSELForCascadeLevel returns for levels 1 to 3.
     */
    private static final byte ISO14443A_ANTICOLL1 = (byte) 0x93;
    private static final byte ISO14443A_ANTICOLL2 = (byte) 0x95;
    private static final byte ISO14443A_ANTICOLL3 = (byte) 0x97;
}
