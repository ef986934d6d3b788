/*
 * Drives a card reader over a byte-command protocol. Most device operations take exclusive access,
 * purge stale input, send a frame whose first byte is an opcode, and read a reply within 1500 ms
 * that must echo that opcode and carry a status byte second. startSession powers the card and
 * builds the session that exchangeAPDU and exchangePPS then read and update. exchangeAPDU sends
 * T=0 commands one frame per APDU case and runs T=1 as a block loop, where handlers pick each next
 * block and share sequence counters and the last sent I-block. Card presence is cached from status
 * changes, and insert or remove events are dispatched when it flips.
 */
package com.pritanex;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;

class SmartcardProprietary extends SmartcardTechnology {

   /**
    * Used as INS of the follow-up APDU that case4APDU sends to collect response data the card
    * holds back.
    */
   protected static final int INS_GET_RESPONSE = 0xC0;

   /**
    * Status codes found in byte 1 of a reply. They are compared after Util.unsigned, because a raw
    * Java byte 0xFC reads as -4 and would never equal the int constant.
    */
   protected static final int SCP_ERR_NONE = 0x00;
   protected static final int SCP_ERR_INVALID_CARD_SELECTED = 0xF8;
   protected static final int SCP_ERR_CARD_NOT_POWERED = 0xF9;
   protected static final int SCP_ERR_REQUEST_TOO_LARGE = 0xFA;
   protected static final int SCP_SLE_WRITE_PROTECTED = 0xFB;
   protected static final int SCP_ERR_NO_CARD_INSERTED = 0xFC;
   protected static final int SCP_ERR_INVALID_COMMAND_DATA = 0xFD;
   protected static final int SCP_ERR_WAITING_TIME_EXCEEDED = 0xFE;
   protected static final int SCP_ERR_TC_EXCEEDED = 0xFF;
   /**
    * A reply head is the echoed opcode plus the status byte, so any payload starts at index 2.
    */
   protected static final int RESPONSE_HEAD_LEN = 2;
   /**
    * Sent as the second byte of the power-up command, in the order A, B, C, until one yields a
    * valid ATR.
    */
   protected static final byte CLASS_A = 0x01;
   protected static final byte CLASS_B = 0x02;
   protected static final byte CLASS_C = 0x04;
   /**
    * Last known presence, written by updatePrefs and by handleStatusChange under this object's
    * lock, and read by isSmartcardInserted without talking to the device.
    */
   private boolean cardPresent = false;
   /**
    * Kept across handler calls so that an R-block from the card asking for a resend can be
    * answered with the same I-block. It becomes null once generateIBlock returns null.
    */
   private T1Block lastSentIBlock = null;

   @Override
   protected void dispose() {
   }

   @Override
   void updatePrefs() throws PritanexNotConnectedException {
      try {
         // If the device is busy, the cached value is kept as it was.
         cardPresent = updateSmartcardState();
      }
      catch (PritanexBusyException ex) {
         //Ignore, update will happen through events anyway
      }
   }

   @Override
   int getModelModuleNumber() {
      return 1;
   }

   @Override
   public boolean isSmartcardSupported() {
      return true;
   }

   /**
    * A module of another type fails the cast and leaves ret null, so both a missing module and a
    * different one end in PritanexFunctionNotSupportedException.
    */
   static SmartcardProprietary getInstance() throws PritanexFunctionNotSupportedException {
      SmartcardProprietary ret = null;
      try {
         ret = (SmartcardProprietary) PritanexBase.instance.smartcard.module;
      }
      catch (ClassCastException ex) {
      }
      if (ret == null) {
         throw new PritanexFunctionNotSupportedException();
      }
      return ret;
   }

   @Override
   void handleStatusChange(byte[] status, boolean finalChange) {
      boolean smartcardPresent = false;
      // Only final changes are acted on; intermediate updates leave cardPresent and the listeners
      // untouched.
      if (finalChange) {
         // Presence is bit 2 of the first status byte: 0x05 gives true, 0x03 gives false.
         smartcardPresent = ((status[0] & 4) != 0);
         // Comparing and storing under one lock means two concurrent final changes to the same
         // state dispatch only one event.
         synchronized (this) {
            if (smartcardPresent != cardPresent) {
               // Copied into a final local so the anonymous runner can capture the value.
               final boolean inserted = smartcardPresent;
               PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
                  @Override
                  public void run(IPritanexCallback callback) throws RemoteException {
                     if (inserted) {
                        callback.smartcardInsertedEvent();
                        Logging.log("smartcard inserted event dispatched");
                     }
                     else {
                        callback.smartcardRemovedEvent();
                        Logging.log("smartcard removed event dispatched");
                     }
                  }
               });
            }
            // Stored after dispatching, so the next change is compared against this state.
            cardPresent = smartcardPresent;
         }
      }
   }

   private boolean updateSmartcardState() throws PritanexBusyException, PritanexNotConnectedException {
      try {
         // Release sits in finally, so every exit path, including the early returns below, gives
         // up access.
         PritanexBase.acquireExclusiveAccess(this);
         final byte[] data = {(byte) 0xC2};
         // Purging first keeps a leftover byte from an earlier exchange from being read as this
         // reply.
         PritanexBase.purge(this);
         PritanexBase.send(this, data);
         byte[] response = PritanexBase.read(this, 1500L);
         // True only when a status byte exists at index 1; a one-byte or empty reply counts as no
         // card.
         if (response.length <= RESPONSE_HEAD_LEN - 1) {
            return false;
         }
         // The card is reported present only when byte 1 equals 1.
         if (response[1] != 1) {
            return false;
         }
         return true;
      }
      finally {
         PritanexBase.releaseExclusiveAccess(this);
      }
   }

   @Override
   public PritanexSmartcardSession startSession() throws PritanexIOException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      try {
         PritanexBase.acquireExclusiveAccess(this);
         // Start values for the case where no class produces an ATR; the validity check after the
         // loop then throws.
         byte[] ATR = new byte[0];
         SmartcardATR cardATR = new SmartcardATR();
         byte[] classArray = {CLASS_A, CLASS_B, CLASS_C};
         // Example: class A answers status 0 with an invalid ATR, so B is tried; if B times out
         // with 0xFE, C is tried. No card ends the search at once, and any other status raises
         // PritanexIOException.
         for (int classIdx = 0; classIdx < classArray.length; classIdx++) {
            byte[] command = {(byte) 0xC3, classArray[classIdx]};
            PritanexBase.purge(this);
            PritanexBase.send(this, command);
            final byte[] response = PritanexBase.read(this, 1500L);
            // A short reply, or one answering a different opcode, is treated as a transport error.
            if (response.length < RESPONSE_HEAD_LEN || response[0] != command[0]) {
               throw new PritanexIOException();
            }
            if (response[1] == SCP_ERR_NONE) {
               // The ATR is everything after the head: a 20-byte reply yields an 18-byte ATR.
               ATR = new byte[response.length - RESPONSE_HEAD_LEN];
               System.arraycopy(response, RESPONSE_HEAD_LEN, ATR, 0, ATR.length);
               cardATR = new SmartcardATR(ATR);
               if (cardATR.isValid()) {
                  break;
               }
            }
            else if (Util.unsigned(response[1]) == SCP_ERR_NO_CARD_INSERTED) {
               throw new PritanexSmartcardNoCardPresentException();
            }
            else if (Util.unsigned(response[1]) != SCP_ERR_WAITING_TIME_EXCEEDED && Util.unsigned(response[1]) != SCP_ERR_TC_EXCEEDED) {
               throw new PritanexIOException();
            }
         }
         // Reached after a break on a valid ATR or after all three classes; only the first case
         // builds a session.
         if (cardATR == null || !cardATR.isValid()) {
            throw new PritanexSmartcardException("Card returned invalid ATR");
         }
         // The session copies protocol, IFSC and checksum mode from the parsed ATR; exchangeAPDU
         // branches on protocol and the T=1 blocks use the checksum flag.
         PritanexSmartcardSession currentSession = new PritanexSmartcardSession();
         currentSession.ATR = ATR;
         currentSession.protocol = cardATR.firstOfferedProtocol;
         currentSession.IFSC = cardATR.IFSC;
         currentSession.useCRC = cardATR.useCRC;
         return currentSession;
      }
      finally {
         PritanexBase.releaseExclusiveAccess(this);
      }
   }

   /**
    * Builds an IFS request with the session's checksum mode and sends it as a single block
    * exchange, without running it through the T=1 handlers.
    */
   private void setIFSD(PritanexSmartcardSession session, int ifs) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
      T1Block ifsRequest = T1Block.generateSBlockIFSRequest(session.useCRC, ifs);
      sendReceiveT1Block(ifsRequest);
   }

   /**
    * Returns only for status 0. Every other code throws; invalid command data becomes an unchecked
    * IllegalArgumentException.
    */
   private void translateFirmwareErrorCode(byte errorCode) throws PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexSmartcardWaitingTimeExceededException {
      switch (Util.unsigned(errorCode)) {
         case SCP_ERR_NONE:
            return;
         case SCP_ERR_CARD_NOT_POWERED:
            throw new PritanexSmartcardException("The card is not powered");
         case SCP_ERR_INVALID_COMMAND_DATA:
            throw new IllegalArgumentException();
         case SCP_ERR_NO_CARD_INSERTED:
            throw new PritanexSmartcardNoCardPresentException();
         case SCP_ERR_WAITING_TIME_EXCEEDED:
            throw new PritanexSmartcardWaitingTimeExceededException();
         default:
            // Codes without their own case land here, and the byte is printed signed, so 0xFA
            // appears as -6 in the message.
            throw new PritanexSmartcardException("An unknown smartcard error has occurred: " + errorCode);
      }
   }

   /**
    * T=0 case 1: opcode 0xC7, the APDU bytes, then a zero byte. The reply must be exactly head
    * plus SW1 and SW2.
    */
   private PritanexResponseAPDU case1APDU(PritanexAPDU commandAPDU) throws PritanexIOException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      final byte[] commandHeader = {(byte) 0xC7};
      ByteArrayOutputStream pritanexCommand = new ByteArrayOutputStream();
      pritanexCommand.write(commandHeader);
      pritanexCommand.write(commandAPDU.getAPDU());
      pritanexCommand.write(0);
      PritanexBase.purge(this);
      PritanexBase.send(this, pritanexCommand.toByteArray());
      final byte[] response = PritanexBase.read(this, 1500L);
      if (response.length < RESPONSE_HEAD_LEN || response[0] != commandHeader[0]) {
         throw new PritanexIOException();
      }
      // The status is checked before the length, so a firmware error raises its own exception
      // rather than a generic I/O one.
      translateFirmwareErrorCode(response[1]);
      if (response.length != RESPONSE_HEAD_LEN + 2) {
         throw new PritanexIOException();
      }
      PritanexResponseAPDU ret = new PritanexResponseAPDU(new byte[0],
              response[RESPONSE_HEAD_LEN],
              response[RESPONSE_HEAD_LEN + 1]);
      return ret;
   }

   /**
    * T=0 case 2 under opcode 0xC8. Response data lies between the head and the last two bytes,
    * which hold SW1 and SW2.
    */
   private PritanexResponseAPDU case2APDU(PritanexAPDU commandAPDU) throws PritanexIOException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      final byte[] commandHeader = {(byte) 0xC8};
      ByteArrayOutputStream pritanexCommand = new ByteArrayOutputStream();
      pritanexCommand.write(commandHeader);
      pritanexCommand.write(commandAPDU.getAPDU());
      PritanexBase.purge(this);
      PritanexBase.send(this, pritanexCommand.toByteArray());
      final byte[] response = PritanexBase.read(this, 1500L);
      if (response.length < RESPONSE_HEAD_LEN || response[0] != commandHeader[0]) {
         throw new PritanexIOException();
      }
      translateFirmwareErrorCode(response[1]);
      if (response.length < (RESPONSE_HEAD_LEN + 2)) {
         throw new PritanexIOException();
      }
      // A 7-byte reply gives 3 data bytes at indexes 2 to 4, with the status word at indexes 5 and
      // 6.
      byte[] data = new byte[response.length - RESPONSE_HEAD_LEN - 2];
      if (data.length > 0) {
         System.arraycopy(response, RESPONSE_HEAD_LEN, data, 0, data.length);
      }
      final byte sw1 = response[response.length - 2];
      final byte sw2 = response[response.length - 1];
      final int Ne = commandAPDU.getNe();
      PritanexResponseAPDU ret;
      // Data is accepted as is on 90 00 or when its length matches the requested Ne.
      if ((sw1 == (byte) 0x90 && sw2 == 0x00) || data.length == Ne) {
         ret = new PritanexResponseAPDU(data, sw1, sw2);
      }
      else if (sw1 == 0x67 && sw2 == 0x00) {
         ret = new PritanexResponseAPDU(new byte[0], sw1, sw2);
      }
      else if (sw1 == 0x6C) {
         final int Na = Util.unsigned(sw2);
         final PritanexAPDU temp = new PritanexAPDU(commandAPDU.getCLA(), commandAPDU.getINS(), commandAPDU.getP1(), commandAPDU.getP2(), Na);
         ret = case2APDU(temp);
         if (ret.getData().length != Na) {
            throw new PritanexSmartcardException("The smartcard did not return the correct length");
         }
         if (Na > Ne) {
            byte[] newData = new byte[Ne];
            System.arraycopy(ret.getData(), 0, newData, 0, newData.length);
            ret = new PritanexResponseAPDU(newData, ret.getSW1(), ret.getSW2());
         }
      }
      else {
         // Any other status word is passed back with whatever data came with it.
         ret = new PritanexResponseAPDU(data, sw1, sw2);
      }
      return ret;
   }

   /**
    * T=0 case 3 reuses opcode 0xC7 without the trailing zero byte that case 1 appends, and like
    * case 1 returns only the status word.
    */
   private PritanexResponseAPDU case3APDU(PritanexAPDU commandAPDU) throws PritanexIOException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      final byte[] commandHeader = {(byte) 0xC7};
      ByteArrayOutputStream pritanexCommand = new ByteArrayOutputStream();
      pritanexCommand.write(commandHeader);
      pritanexCommand.write(commandAPDU.getAPDU());
      PritanexBase.purge(this);
      PritanexBase.send(this, pritanexCommand.toByteArray());
      final byte[] response = PritanexBase.read(this, 1500L);
      if (response.length < RESPONSE_HEAD_LEN || response[0] != commandHeader[0]) {
         throw new PritanexIOException();
      }
      translateFirmwareErrorCode(response[1]);
      if (response.length != RESPONSE_HEAD_LEN + 2) {
         throw new PritanexIOException();
      }
      final byte sw1 = response[RESPONSE_HEAD_LEN];
      final byte sw2 = response[RESPONSE_HEAD_LEN + 1];
      PritanexResponseAPDU ret = new PritanexResponseAPDU(new byte[0], sw1, sw2);
      return ret;
   }

   /**
    * T=0 case 4 is split: the header and command data go out under 0xC7 without Le, and any
    * response data is fetched afterwards by a case-2 exchange.
    */
   private PritanexResponseAPDU case4APDU(PritanexAPDU commandAPDU) throws PritanexIOException, PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      final ByteArrayOutputStream pritanexCommand = new ByteArrayOutputStream();
      pritanexCommand.write((byte) 0xC7);
      pritanexCommand.write(commandAPDU.getCLA());
      pritanexCommand.write(commandAPDU.getINS());
      pritanexCommand.write(commandAPDU.getP1());
      pritanexCommand.write(commandAPDU.getP2());
      // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so Nc goes out as one byte.
      pritanexCommand.write(commandAPDU.getNc());
      pritanexCommand.write(commandAPDU.getLcData());
      PritanexBase.purge(this);
      PritanexBase.send(this, pritanexCommand.toByteArray());
      final byte[] response = PritanexBase.read(this, 1500L);
      if (response.length < RESPONSE_HEAD_LEN || response[0] != (byte) 0xC7) {
         throw new PritanexIOException();
      }
      translateFirmwareErrorCode(response[1]);
      if (response.length < (RESPONSE_HEAD_LEN + 2)) {
         throw new PritanexIOException();
      }
      byte[] data = new byte[response.length - RESPONSE_HEAD_LEN - 2];
      if (data.length > 0) {
         System.arraycopy(response, RESPONSE_HEAD_LEN, data, 0, data.length);
      }
      byte sw1 = response[response.length - 2];
      byte sw2 = response[response.length - 1];
      int Ne = commandAPDU.getNe();
      PritanexResponseAPDU ret;
      // SW1 of 0x60 or 0x64 to 0x6F returns an empty response. SW1 0x90 is negative as a byte and
      // so never falls in this range; 6A 82, for example, is returned with no data.
      if (sw1 == 0x60 || (sw1 > 0x63 && sw1 < 0x70)) {
         ret = new PritanexResponseAPDU(new byte[0], sw1, sw2);
      }
      else if (sw1 == (byte) 0x90 && sw2 == 0x00) {
         PritanexAPDU temp = new PritanexAPDU("v2", commandAPDU.getCLA(), INS_GET_RESPONSE, 0x00, 0x00, commandAPDU.getNe());
         ret = case2APDU(temp);
      }
      else if (sw1 == 0x61) {
         final int Nx = Util.unsigned(sw2);
         int P3 = Math.min(Ne, Nx);
         // A one-byte length field carries 256 as 0, so P3 is mapped before the APDU is built.
         if (P3 == 256) {
            P3 = 0;
         }
         PritanexAPDU temp = new PritanexAPDU(commandAPDU.getCLA(), INS_GET_RESPONSE, 0x00, 0x00, P3);
         ret = case2APDU(temp);
      }
      else {
         // Other status words return the data read with the first frame.
         ret = new PritanexResponseAPDU(data, sw1, sw2);
      }
      return ret;
   }

   /**
    * Wraps one serialized T=1 block under opcode 0xC9 and parses the reply block from the bytes
    * after the head.
    */
   private T1Block sendReceiveT1Block(T1Block sendBlock) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException {
      final byte[] commandHeader = {(byte) 0xC9};
      ByteArrayOutputStream pritanexCommand = new ByteArrayOutputStream();
      T1Block ret;
      try {
         pritanexCommand.write(commandHeader);
         pritanexCommand.write(sendBlock.toByteArray());
         PritanexBase.purge(this);
         PritanexBase.send(this, pritanexCommand.toByteArray());
         byte[] response = PritanexBase.read(this, 1500L);
         ByteArrayInputStream responseStream = new ByteArrayInputStream(response);
         if (response.length < RESPONSE_HEAD_LEN || response[0] != commandHeader[0]) {
            throw new PritanexIOException();
         }
         // Skips the opcode already checked above, so the next read is the status byte and the
         // stream is left at the start of the block.
         responseStream.read(); //command
         this.translateFirmwareErrorCode((byte) responseStream.read());
         ret = new T1Block(responseStream);
      }
      catch (PritanexSmartcardWaitingTimeExceededException ex) {
         // A waiting-time timeout yields an empty block flagged waitingTimeExceeded instead of an
         // exception. Other firmware errors still propagate to the caller.
         ret = new T1Block(0, 0, new byte[0]);
         ret.waitingTimeExceeded = true;
      }
      return ret;
   }

   /**
    * Chooses the handler by the type of block this side sent last, and returns the next block to
    * send or null when the exchange is complete.
    */
   private T1Block processT1Blocks(PritanexSmartcardSession session, ByteArrayInputStream inputStream,
           T1Block sendBlock, T1Block receiveBlock, ByteArrayOutputStream responseStream) throws PritanexSmartcardException {
      Logging.log("in processT1Blocks");
      T1Block block;
      if (sendBlock.isRBlock()) {
         Logging.log("sendBlock.isRBlock()");
         block = handleExpectedResponsesToRBlock(session, inputStream, sendBlock, receiveBlock, responseStream);
      }
      else if (sendBlock.isIBlock() || sendBlock.isSBlockResponse()) {
         Logging.log("sendBlock.isIBlock() || sendBlock.isSBlockResponse()");
         block = handleExpectedResponsesToIBlockTransmit(session, inputStream, sendBlock, receiveBlock, responseStream);
      }
      else if (sendBlock.isSBlockRequest()) {
         Logging.log("sendBlock.isSBlockRequest()");
         block = handleExpectedResponsesToSBlockRequest(session, sendBlock, receiveBlock);
      }
      else {
         Logging.log("PritanexSmartcardException(T1 - Incorrect SendBlock Type)");
         throw new PritanexSmartcardException("T1 - Incorrect SendBlock Type");
      }
      return block;
   }

   private T1Block handleExpectedResponsesToRBlock(PritanexSmartcardSession session, ByteArrayInputStream inputStream,
           T1Block sendBlock, T1Block receiveBlock, ByteArrayOutputStream responseStream) throws PritanexSmartcardException {
      T1Block block;
      // EXPECTED RESPONSES TO TRANSMITTING AN R-BLOCK        
      if (receiveBlock.isValid(session.useCRC)) {
         // If the card's N(R) differs from ifdNS, the current I-block counts as acknowledged and
         // the next one is built. If they are equal, the card is asking for lastSentIBlock again.
         if (receiveBlock.isRBlock()) { // Rule 4.1, if not re-sending then re-send last block
            if (receiveBlock.getNr() != session.ifdNS) {
               session.incrementIfdSequenceNumber();
                  block = T1Block.generateIBlock(session, inputStream);
               // Set before the null check, so once input is used up lastSentIBlock is null and a
               // later resend request ends in the exception below.
               lastSentIBlock = block;
               if (block == null) {
                  // With no input left, an R-block carrying iccNS asks the card for its data.
                  block = T1Block.generateRBlock(session.useCRC, session.iccNS);
               }
            }//Rule 4.2 Card wants us to resend block 
            else {
               if (lastSentIBlock == null) {
                  throw new PritanexSmartcardException("T1 - Last Sent I-Block was null when attempting to re-transmit it");
               }
               block = lastSentIBlock.retransmit(session.useCRC);
            }
         }
         else if (receiveBlock.isIBlock()) {// Rule 6.1 Card is transmitting data
            // Only the expected N(S) is accepted. Its INF is appended, iccNS advances, and
            // chaining is acknowledged with an R-block; a final block returns null. A wrong N(S)
            // gets an R-block for the expected number, and any other or invalid block causes this
            // side's R-block to be resent.
            if (receiveBlock.getNs() == session.iccNS) {
               session.incrementIccSequenceNumber();
               responseStream.write(receiveBlock.inf);
               if (receiveBlock.indicatesChaining()) { // More data to process 
                  block = T1Block.generateRBlock(session.useCRC, session.iccNS);
               }
               else {
                  block = null;
               }
            }
            else {
               // Card Wants us to acknowledge a different sequence
               block = T1Block.generateRBlock(session.useCRC, session.iccNS);
            }
         }
         else { //Received some valid block other than R or I Block when expecting response to R block.
            // Re-send the last R-Block
            block = sendBlock.retransmit(session.useCRC);
         }
      }
      else { //Received Invalid Block
         // Re-send the last R-Block
         block = sendBlock.retransmit(session.useCRC);
      }
      return block;
   }

   /**
    * Accepts only a valid S-response of the same type as the request; anything else causes the
    * request to be resent.
    */
   private T1Block handleExpectedResponsesToSBlockRequest(PritanexSmartcardSession session,
           T1Block sendBlock, T1Block receiveBlock) throws PritanexSmartcardException {
      T1Block block;
      // EXPECTED RESPONSE TO TRANSMITTING AN S-BLOCK REQUEST
      if (receiveBlock.isValid(session.useCRC)
              && receiveBlock.isSBlockResponse()
              && (receiveBlock.getSBlockType() == sendBlock.getSBlockType())) {
         if (receiveBlock.getSBlockType() == 1) { // IFS response
            // IFSD is taken from the value this side requested, not from the card's reply.
            session.IFSD = sendBlock.getIfs();
            block = null;
         }
         else if (receiveBlock.getSBlockType() == 0) { // RESYNCH response
            // this a bit of cheat. Definitely not complinat
            session.iccNS = 0;
            session.ifdNS = 0;
            // Both sequence counters are reset, yet the exchange still ends in an exception, so
            // the caller must repeat the command.
            throw new PritanexSmartcardException("Resync of T1 Protocol");
         }// Rule 6.1 Handle other S-Request
         else {
            throw new PritanexSmartcardException("Unexpected S-Block response " + receiveBlock.toString());
         }
      }// Rule 6.2 re-transmit last block        
      else {
         block = sendBlock.retransmit(session.useCRC);
      }
      return block;
   }

   /**
    * A valid reply either acknowledges the last I-block, asks for it again, or starts the card's
    * own data. An invalid or unexpected block gets an R-block carrying iccNS.
    */
   private T1Block handleExpectedResponsesToIBlockTransmit(PritanexSmartcardSession session, ByteArrayInputStream inputStream,
           T1Block sendBlock, T1Block receiveBlock, ByteArrayOutputStream responseStream) throws PritanexSmartcardException {
      // EXPECTED RESPONSES TO TRANSMITTING AN I-BLOCK
      Logging.log("handleExpectedResponsesToIBlockTransmit");
      T1Block block;
      if (receiveBlock.isValid(session.useCRC)) {
         Logging.log("receiveBlock.isValid");
         if (receiveBlock.isRBlock()) {//Rule 5.1 send the next block of data
            Logging.log("receiveBlock.isRBlock");
            // If N(R) equals this side's N(S), the card did not take the block and it is resent
            // unchanged.
            if (receiveBlock.getNr() == sendBlock.getNs()) {
               Logging.log("receiveBlock.getNr() == sendBlock.getNs()");
               return sendBlock.retransmit(session.useCRC);
            }
            Logging.log("The card has acknowledged our I-block");
            session.incrementIfdSequenceNumber();
            // If generateIBlock returns null, exchangeT1Blocks stops and returns the response
            // bytes gathered so far.
            block = T1Block.generateIBlock(session, inputStream);
            lastSentIBlock = block;
         }
         else if (receiveBlock.isIBlock()) { //Rule 6.1 Card is transmitting data
            Logging.log("receiveBlock.isIBlock");
            // The card's I-block also acknowledges this side's last I-block, so both counters
            // advance before its INF is stored.
            if (receiveBlock.getNs() == session.iccNS) {
               Logging.log("receiveBlock.getNs() == session.iccNS");
               session.incrementIccSequenceNumber();
               session.incrementIfdSequenceNumber();
               responseStream.write(receiveBlock.inf);
               if (receiveBlock.indicatesChaining()) {
                  Logging.log("The card is sending us chained data - send an R-Block with the sequence number we expect next");
                  return T1Block.generateRBlock(session.useCRC, session.iccNS);
               }
               else {//We got all the data we are expecting
                  Logging.log("processing is done return null");
                  return null;
               }
            }// We received the wrong sequence number - this probably doesn't get reached
            else {
               Logging.log(" We received the wrong sequence number - this probably doesn't get reached, Send a R-Block with Ns of the ICC (expected sequence number of the ICC)");
               return T1Block.generateRBlock(session.useCRC, session.iccNS);
            }
         }
         else { //Received some valid block other than R or I Block when expecting response to I block.
            // Rule 7.1, Send a R-Block with Ns of the ICC (expected sequence number of the ICC)          
            Logging.log("Rule 7.1, Send a R-Block with Ns of the ICC (expected sequence number of the ICC)");
            block = T1Block.generateRBlock(session.useCRC, session.iccNS);
         }
      }
      else { //Received Invalid Block
         // Rule 7.1, Send a R-Block with Ns of the ICC (expected sequence number of the ICC)
         Logging.log("Rule 7.1, Send a R-Block with Ns of the ICC (expected sequence number of the ICC)");
         block = T1Block.generateRBlock(session.useCRC, session.iccNS);
      }
      return block;
   }

   /**
    * Sends the first I-block, then loops: S-requests from the card are answered directly, and
    * every other reply goes to the handlers, which name the next block.
    */
   private byte[] exchangeT1Blocks(PritanexSmartcardSession session, ByteArrayInputStream inputStream) throws PritanexSmartcardException,
           PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexSmartcardNoCardPresentException {
      ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
      T1Block sendBlock = T1Block.generateIBlock(session, inputStream);
      T1Block receiveBlock = sendReceiveT1Block(sendBlock);
      while (true) {
         // Only IFS (1), ABORT (2) and WTX (3) requests are answered. IFS stores the card's new
         // IFSC and echoes it, and WTX echoes the INF; any other type throws.
         while (receiveBlock.isSBlockRequest()) {
            T1Block sBlockResponse = null;
            Logging.log("exchangeT1Blocks: while(receiveBlock.isSBlockRequest())");
            if (receiveBlock.isSBlockRequest()) {
               Logging.log("exchangeT1Blocks: receiveBlock.isSBlockRequest()==true");
               if (receiveBlock.getSBlockType() == 1) { // IFS request
                  Logging.log("exchangeT1Blocks: receiveBlock.getSBlockType() == T1Block.S_IFS");
                  session.IFSC = receiveBlock.getIfs();
                  sBlockResponse = T1Block.generateSBlockIFSResponse(session.useCRC, 1, session.IFSC);
               }
               if (receiveBlock.getSBlockType() == 2) { // ABORT request
                  Logging.log("exchangeT1Blocks: receiveBlock.getSBlockType() == T1Block.S_ABORT");
                  sBlockResponse = T1Block.generateSBlockResponse(session.useCRC, 2, new byte[0]);
               }
               if (receiveBlock.getSBlockType() == 3) { // WTX request
                  Logging.log("exchangeT1Blocks: receiveBlock.getSBlockType() == T1Block.S_WTX");
                  sBlockResponse = T1Block.generateSBlockResponse(session.useCRC, 3, receiveBlock.inf);
               }
            }
            if (sBlockResponse == null) {
               throw new PritanexSmartcardException("exchangeT1Blocks: Card sent Invalid S Request" + receiveBlock.toString());
            }
            receiveBlock = sendReceiveT1Block(sBlockResponse);
         }
         // sendBlock still refers to the last handler block or the first I-block, not to an
         // S-response sent above, so the reply is judged against that block.
         sendBlock = processT1Blocks(session, inputStream, sendBlock, receiveBlock, responseStream);
         // A null next block means the card's final I-block arrived, and the collected INF bytes
         // are the whole response.
         if (sendBlock == null) {
            Logging.log("in exchangeT1Blocks: finished successfully");
            return responseStream.toByteArray();
         }
         receiveBlock = sendReceiveT1Block(sendBlock);
      }
   }

   private PritanexResponseAPDU exchangeAPDU_T1(PritanexSmartcardSession session, PritanexAPDU commandAPDU) throws PritanexIOException,
           PritanexNotConnectedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      try {
         // Pauses 10 ms before the exchange; an interrupt is swallowed and the exchange goes
         // ahead.
         Thread.sleep(10);
      }
      catch (InterruptedException ex) {
      }
      byte[] apduStream = commandAPDU.getAPDU();
      byte[] responseStream = exchangeT1Blocks(session, new ByteArrayInputStream(apduStream));
      PritanexResponseAPDU apdu;
      // The last two bytes are taken as SW1 and SW2: a 5-byte result gives 3 data bytes. Fewer
      // than 2 bytes yields empty data with status 0, 0.
      if (responseStream.length >= 2) {
         byte[] data = new byte[responseStream.length - 2];
         if (data.length > 0) {
            System.arraycopy(responseStream, 0, data, 0, data.length);
         }
         byte sw1 = responseStream[responseStream.length - 2];
         byte sw2 = responseStream[responseStream.length - 1];
         apdu = new PritanexResponseAPDU(data, sw1, sw2);
      }
      else {
         apdu = new PritanexResponseAPDU(new byte[0], 0, 0);
      }
      return apdu;
   }

   @Override
   public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session, PritanexAPDU commandAPDU) throws PritanexSmartcardException,
           PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
      PritanexResponseAPDU response;
      try {
         PritanexBase.acquireExclusiveAccess(this);
         response = null;
         // T=0 dispatches on the APDU case and rejects extended APDUs; T=1 runs the block loop.
         if (session.protocol == 0) { // They negotiated the T = 0 protocol.
            if (commandAPDU.isExtendedAPDU()) {
               throw new IllegalArgumentException("Extended APDU is not implemented for T=0 smartcard.");
            }
            else {
               int apduCase = commandAPDU.getCaseInteger();
               switch (apduCase) {
                  case 1:
                     response = case1APDU(commandAPDU);
                     break;
                  case 2:
                     response = case2APDU(commandAPDU);
                     break;
                  case 3:
                     response = case3APDU(commandAPDU);
                     break;
                  case 4:
                     response = case4APDU(commandAPDU);
                     break;
                  default:
                     throw new PritanexIOException("invalid APDU case");
               }
            }
         }
         else {
            if (session.protocol == 1) { // They negotiated the T = 1 protocol.
               response = exchangeAPDU_T1(session, commandAPDU);
            }
         }
         // Any protocol other than 0 or 1 leaves response null and ends here.
         if (response == null) {
            throw new PritanexSmartcardException("Protocol T=" + session.protocol + " is not supported.");
         }
      }
      finally {
         PritanexBase.releaseExclusiveAccess(this);
      }
      return response;
   }

   @Override
   public boolean isSmartcardInserted() throws PritanexNotConnectedException {
      // Returns the cached presence without querying the device.
      return cardPresent;
   }

   @Override
   String getDebugName() {
      return "SmartcardProprietary";
   }

   @Override
   protected byte[] getEnterPassthroughCommand() {
      return new byte[0];
   }

   /**
    * From the user guide (Fi / Di) must not be less than 31. When setting Di we
    * must make sure this is true.
    */
   @Override
   public void exchangePPS(PritanexSmartcardSession session, int PPS1)
           throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
           PritanexIOException, PritanexNotConnectedException,
           PritanexSmartcardNoCardPresentException, PritanexBusyException {
      // The check uses multiplication to avoid division: Fi 372 and Di 12 pass since 372 is not
      // above 372, while Fi 372 and Di 32 fail since 992 exceeds 372.
      int Fi = SmartcardATR.getFi(PPS1);
      int Di = SmartcardATR.getDi(PPS1);
      if (Di * 31 > Fi) {
         throw new PritanexSmartcardException("The given F/D ratio is smaller than 31");
      }
      try {
         PritanexBase.acquireExclusiveAccess(this);
         // Protocol goes in the low nibble and 0x10 flags that PPS1 follows: T=1 gives 0x11.
         byte PPS0 = (byte) ((session.protocol & 0x0F) | 0x10);
         // Makes the XOR of PPSS 0xFF, PPS0, PPS1 and PCK zero. With PPS0 0x11 and PPS1 0x95,
         // ~0x11 is 0xEE, and 0xEE ^ 0x95 is 0x7B.
         byte PCK = (byte) ((~PPS0) ^ PPS1);
         byte[] ppsRequest = {(byte) 0xC6, (byte) 0xFF, PPS0, (byte) PPS1, PCK};
         PritanexBase.purge(this);
         PritanexBase.send(this, ppsRequest);
         byte[] rec = PritanexBase.read(this, 1500L);
         // Needs at least six reply bytes and status 0; otherwise the speed change counts as
         // rejected.
         if (rec.length < RESPONSE_HEAD_LEN + 4
                 || rec[1] != 0x00) {
            throw new PritanexSmartcardException("PPS rejected");
         }
         session.firmwareBitDelay = getBitDelay(Fi, Di);
         // The delay is sent low byte first, then the guard time, waiting time and card selection,
         // each cut to one byte: a delay of 61 goes out as 0x3D, 0x00.
         byte[] setupSessionParams = {(byte) 0xC0,
            (byte) session.firmwareBitDelay, (byte) (session.firmwareBitDelay >>> 8),
            (byte) session.firmwareExtraGuardTime, (byte) session.firmwareWaitingTime,
            (byte) session.firmwareSelectedCard
         };
         // No reply is read for this frame; the 10 ms pause follows before any further command.
         PritanexBase.send(this, setupSessionParams);
         Util.sleep(10);
         if (session.protocol == 1) { // T=1 cards also get their IFSD set
            // IFSD is requested while exclusive access is still held, within the same finally
            // scope.
            setIFSD(session, 250);
         }
      }
      finally {
         PritanexBase.releaseExclusiveAccess(this);
      }
   }

   /**
    * Estimates the best bit delay for the F and D ratio of the smartcard. This
    * is done by processing the F/D ratio according the known ratio table in the
    * Pritanex user guide. Ratios not in the table are scaled linearly.
    *
    * @param Fi clock rate conversion factor
    * @param Di baud rate adjustment factor
    */
   private static int getBitDelay(int Fi, int Di) {
      // Parallel arrays: delay[i] belongs to smallRatios[i], so both must keep the same length and
      // order.
      double[] smallRatios = {31.0, 32.0, 34.875, 37.2, 38.4,
         42.66, 46.5, 48.0, 51.2, 55.8,
         58.125, 62.0, 64.0
      };
      int[] delay = {50, 52, 57, 61, 63, 69, 76, 78, 83, 91, 95, 101, 104};

      // Example: Fi 372 and Di 10 give 37.2, which matches index 3 and returns 61.
      double ratio = (double) Fi / (double) Di;
      int i;
      for (i = 0; i < smallRatios.length; i++) {
         double diff = ratio - smallRatios[i];
         // The first entry within 1 of the ratio wins: 32.5 is 1.5 from 31 but 0.5 from 32, so it
         // maps to 52.
         if (diff > -1.0f && diff < 1.0f) {
            break;
         }
      }
      // With no match, i equals the table length and the delay is scaled linearly: a ratio of 372
      // gives 605.
      return (i > delay.length - 1) ? (int) (1.6277807921866523 * ratio) : delay[i];
   }

   @Override
   public void stopSession(PritanexSmartcardSession session) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexIOException, PritanexBusyException {
      try {
         PritanexBase.acquireExclusiveAccess(this);
         byte[] command = new byte[]{(byte) 0xC4};
         PritanexBase.purge(this);
         PritanexBase.send(this, command);
         // The reply is read but not examined, so only exceptions raised by read itself reach the
         // caller.
         PritanexBase.read(this, 1500L);
      }
      finally {
         PritanexBase.releaseExclusiveAccess(this);
      }
   }
}
