/*
 * Drives a barcode engine over a passthrough link. It switches the engine on and off with
 * single-byte commands, reads framed scan packets and turns them into a barcode string plus a
 * symbology code, and recomputes the check digit for three symbology codes. Configuration packets
 * are framed by sendConfigPacket with start and end bytes and an XOR checksum. waitForEngineAwake
 * and readEnginePrefs use that framing to query the engine and read its settings back.
 * getPreferences builds a settings block from stored symbology preferences followed by a fixed
 * byte table.
 */
package com.pritanex;

import java.io.ByteArrayOutputStream;

class BarcodeChamptekMCR14 extends BarcodeTechnology {
   private static final byte CMD_SEND_CONFIG_DATA = 0;
   private static final byte CMD_SEND_AND_SAVE_CONFIG_DATA = 1;
   private static final byte CMD_GET_STATUS = -125;
   private static final byte CMD_PC_UPLOAD = -128;
   private static final byte CMD_PC_DOWNLOAD = -127;
   private static final byte STX = 2;
   private static final byte ETX = 3;
   private static final byte ACK = 6;

   @Override
   public boolean isBarcodeSupported() {
      return true;
   }

   @Override
   public boolean isImagerSupported() {
      return false;
   }

   @Override
   public boolean isOCRSupported() {
      return false;
   }

   @Override
   protected boolean checkForReceivedBarcode(BarcodeDataType data) throws PritanexNotConnectedException, PritanexBusyException {
      boolean ret = true;
      // A scan packet is accepted only if it has at least four bytes, starts with 2 and ends with
      // 3; anything else, including an empty read, makes the method return false and leaves data
      // untouched.
      byte[] rec = PritanexBase.readPassthroughUntilSilent(this, 0, 100L);
      if(rec.length >= 4 && rec[0] == 2 && rec[rec.length - 1] == 3) {
         // The payload excludes the start byte, the symbology ID at index 1 and the end byte, so
         // [2,'A','1','2','3',3] yields "123". The bytes are decoded with the platform default
         // charset.
         byte[] barcodeDataBytes = new byte[rec.length - 3];
         System.arraycopy(rec, 2, barcodeDataBytes, 0, barcodeDataBytes.length);
         String barcodeData = new String(barcodeDataBytes);
         char symbologyID = (char)rec[1];
         data.barcode = barcodeData;
         data.symbology = this.getSymbologyFromID(symbologyID);
         // For these three symbology codes the barcode text is replaced by fixCheckDigit's output
         // rather than the engine's raw text.
         if(data.symbology == 82 || data.symbology == 87 || data.symbology == 89) {
            data.barcode = this.fixCheckDigit(barcodeData, data.symbology);
         }
      } else {
         ret = false;
      }

      return ret;
   }

   // Recomputes the trailing check digit; summing stops at the first non-digit character.
   private String fixCheckDigit(String barcodeData, int symbology) {
      int len = 0;
      // Except for code 89, the last character is treated as the existing check digit and dropped
      // before summing. For 89 the whole string is summed and a digit is appended.
      if(symbology != 89) {
         barcodeData = barcodeData.substring(0, barcodeData.length() - 1);
      }

      int sum = 0;
      len = barcodeData.length();

      int temp;
      // Walks from the right. Digits at even indexes are tripled and, if the result has two
      // digits, reduced to their digit sum (7 gives 21, which adds 3). Digits at odd indexes are
      // added as is.
      for(int res = len - 1; res >= 0; --res) {
         try {
            temp = Integer.parseInt(String.valueOf(barcodeData.charAt(res)));
         } catch (NumberFormatException e) {
            break;
         }
         if(res % 2 == 0) {
            temp *= 3;
            if(temp > 9) {
               String digits = String.valueOf(temp);
               temp = Integer.parseInt(String.valueOf(digits.charAt(0)));
               temp += Integer.parseInt(String.valueOf(digits.charAt(1)));
               sum += temp;
            } else {
               sum += temp;
            }
         } else {
            sum += temp;
         }
      }

      // Check digit is (10 - sum % 10) folded so that 10 becomes 0. Example: "12345" loses its
      // last character to become "1234", and 4 + 9 + 2 + 3 = 18, so the digit is 2 and the result
      // is "12342".
      temp = sum % 10;
      temp = 10 - temp;
      if(temp == 10) {
         temp = 0;
      }

      String corrected = barcodeData + String.valueOf(temp);
      return corrected;
   }

   /**
    * Maps the engine's one-letter symbology ID from the packet header to the codes stored in
    * BarcodeDataType.symbology.
    */
   private int getSymbologyFromID(char cRef) {
      switch(cRef) {
      case 'A':
         return 65;
      case 'B':
         return 69;
      case 'C':
         return 71;
      case 'D':
         return 70;
      case 'E':
         return 75;
      case 'F':
         return 66;
      case 'G':
         return 73;
      case 'H':
         return 83;
      case 'I':
         return 88;
      case 'J':
         return 67;
      case 'K':
         return 76;
      case 'L':
         return 74;
      case 'M':
         return 81;
      case 'N':
         return 80;
      case 'O':
         return 78;
      case 'P':
         return 86;
      case 'Q':
      // 'Q', 'R', 'S' and any letter not listed fall through to 90.
      case 'R':
      case 'S':
      default:
         return 90;
      case 'T':
         return 84;
      case 'U':
         return 82;
      case 'V':
         return 87;
      case 'W':
         return 89;
      }
   }

   @Override
   protected void turnOnEngine() throws PritanexNotConnectedException, PritanexBusyException {
      // The LED is switched on before the engine command and switched off only after the off
      // command in turnOffEngine, so the LED stays lit for the whole time the engine can scan.
      PritanexBase.turnOnOrangeLED();
      PritanexBase.send(this, (byte)114, (byte)1);
   }

   @Override
   protected void turnOffEngine() throws PritanexNotConnectedException, PritanexBusyException {
      PritanexBase.send(this, (byte)114, (byte)0);
      PritanexBase.turnOffOrangeLED();
   }

   @Override
   String getDebugName() {
      return "BarcodeChamptekMCR14";
   }

   @Override
   int getModelModuleNumber() {
      return 2;
   }

   @Override
   void handleStatusChange(byte[] barcodeStatus, boolean turnedOn) {
   }

   @Override
   void updatePrefs() throws PritanexNotConnectedException {
      // Passthrough must be entered before turnOffEngine and exited after it. The busy exception
      // is swallowed, so the method then skips both the remaining calls and the 1300 ms pause.
      try {
         this.enterPassthrough();
         this.turnOffEngine();
         this.exitPassthrough();
         Util.sleep(1300L);
      } catch (PritanexBusyException e) {
         ;
      }

   }

   /**
    * bit0 is the least significant bit. For example, bit0, bit2 and bit7 set give 0x85, which is
    * -123 as a signed byte.
    */
   private byte buildConfigByte(boolean bit0, boolean bit1, boolean bit2, boolean bit3, boolean bit4, boolean bit5, boolean bit6, boolean bit7) {
      byte ret = 0;
      if(bit0) {
         ret = 1;
      }

      if(bit1) {
         ret |= 2;
      }

      if(bit2) {
         ret |= 4;
      }

      if(bit3) {
         ret |= 8;
      }

      if(bit4) {
         ret |= 16;
      }

      if(bit5) {
         ret |= 32;
      }

      if(bit6) {
         ret |= 64;
      }

      if(bit7) {
         ret = (byte)(ret | 128);
      }

      return ret;
   }

   /**
    * Frame layout: 2, command byte, then for commands below 128 unsigned a length byte and data,
    * then 3, then the checksum of everything before it.
    */
   private void sendConfigPacket(byte uploadOrDownload, byte[] data) throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
      outBytes.write(2);
      outBytes.write(uploadOrDownload);
      // Commands with the top bit set (such as -125 and -128 as signed bytes) carry no data block.
      // Lower commands must carry 1 to 256 bytes or an IllegalArgumentException is thrown.
      if(Util.unsigned(uploadOrDownload) < 128) {
         if(data != null && data.length != 0) {
            if(data.length > 256) {
               throw new IllegalArgumentException("Data block cannot be greater than 256 bytes in length");
            }

            // The length is sent minus one, so 256 data bytes fit in one byte as 255.
            outBytes.write((byte)(data.length - 1));
            outBytes.write(data, 0, data.length);
         } else {
            throw new IllegalArgumentException("Command indicates data but no data is supplied");
         }
      }

      outBytes.write(3);
      // Only the low 8 bits of the checksum are written. For the no-data frame 2, -125, 3 it is
      // 0x02 ^ 0x83 ^ 0x03 = 0x82.
      int checkSum = this.computeChecksum(outBytes.toByteArray());
      outBytes.write(checkSum);
      // Purging first discards stale input so the reply read next belongs to this packet.
      PritanexBase.purge(this);
      PritanexBase.sendPassthrough(this, outBytes.toByteArray());
   }

   /**
    * XOR of the sign-extended bytes; the int may be negative, but its low 8 bits equal the XOR of
    * the raw bytes.
    */
   private int computeChecksum(byte[] array) {
      int value = 0;

      for(int i = 0; i < array.length; ++i) {
         value ^= array[i];
      }

      return value;
   }

   /**
    * Makes up to 20 attempts, each sending a no-data -125 command and waiting up to 300 ms for a
    * one-byte reply.
    */
   private void waitForEngineAwake() throws PritanexNotConnectedException, PritanexIOException, PritanexBusyException {
      int attemptsLeft = 20;

      while(attemptsLeft-- > 0) {
         this.sendConfigPacket((byte)-125, (byte[])null);
         byte[] rec = PritanexBase.readPassthrough(this, 1, 300L);
         // An ACK (6) must be followed by six more bytes within 300 ms to count as awake. An ACK
         // with a short follow-up retries at once without sleeping.
         if(rec.length == 1) {
            if(rec[0] == 6) {
               byte[] awakePacketBytes = PritanexBase.readPassthrough(this, 6, 300L);
               if(awakePacketBytes.length == 6) {
                  return;
               }
            } else {
               // Any other single byte waits 500 ms before retrying, and no reply waits 250 ms.
               Util.sleep(500L);
            }
         } else {
            Util.sleep(250L);
         }
      }

      // Reached only after all 20 attempts fail.
      throw new PritanexIOException("MCR14 failed to wakeup");
   }

   /**
    * Sends the no-data -128 command and expects a single ACK within 500 ms. It then reads until
    * the line goes quiet and returns true only if more than 260 bytes arrived. The received bytes
    * are not kept.
    */
   private boolean readEnginePrefs() throws PritanexIOException, PritanexNotConnectedException, PritanexBusyException {
      boolean hasReadPrefs = true;
      this.sendConfigPacket((byte)-128, (byte[])null);
      byte[] rec = PritanexBase.readPassthrough(this, 1, 500L);
      byte[] ACK = new byte[]{6};
      if(Util.compareArrays(rec, ACK)) {
         byte[] prefPacket = PritanexBase.readPassthroughUntilSilent(this, 1000, 100L);
         if(prefPacket.length <= 260) {
            hasReadPrefs = false;
         }
      } else {
         hasReadPrefs = false;
      }

      return hasReadPrefs;
   }

   /**
    * Byte order in the block is positional, so inserting, removing or reordering a write shifts
    * every later setting. Each stored preference sets only the bit passed for it, and the other
    * bits are fixed.
    */
   private byte[] getPreferences() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      byteStream.write(this.buildConfigByte(PritanexBase.instance.getBoolPreference("Symb.EAN8.enabledBool true"), PritanexBase.instance.getBoolPreference("Symb.EAN13.enabledBool true"), PritanexBase.instance.getBoolPreference("Symb.UPCA.enabledBool true"), true, true, true, false, false));
      byteStream.write(this.buildConfigByte(true, true, false, false, false, true, false, PritanexBase.instance.getBoolPreference("Symb.UPCE.enabledBool true")));
      byteStream.write(new byte[]{(byte)0, (byte)0}, 0, 2);
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Code39.enabledBool true")));
      // The Code128 preference controls both bit2 and bit7 of this byte.
      byteStream.write(this.buildConfigByte(false, false, PritanexBase.instance.getBoolPreference("Symb.Code128.enabledBool true"), false, false, false, true, PritanexBase.instance.getBoolPreference("Symb.Code128.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, true, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Interleaved25.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Industrial25.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Matrix25.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, false, true, false, PritanexBase.instance.getBoolPreference("Symb.Codabar.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, false, false, true, PritanexBase.instance.getBoolPreference("Symb.Code93.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Code11.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, false, true, false, PritanexBase.instance.getBoolPreference("Symb.ChinaPostage.enabledBool false")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.MSI.enabledBool false")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.BC412.enabledBool false")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Code26.enabledBool false")));
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, true));
      byteStream.write(0);
      byteStream.write(this.buildConfigByte(false, false, false, false, true, true, false, true));
      byteStream.write(this.buildConfigByte(false, false, false, true, true, true, false, PritanexBase.instance.getBoolPreference("Symb.Telepen.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, true, false, true, false, PritanexBase.instance.getBoolPreference("Symb.RSS14.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, true, false, true, false, PritanexBase.instance.getBoolPreference("Symb.RSS14Limited.enabledBool true")));
      byteStream.write(this.buildConfigByte(false, false, false, false, false, false, false, PritanexBase.instance.getBoolPreference("Symb.RSS14Expanded.enabledBool true")));
      byteStream.write(0);
      byteStream.write(this.buildConfigByte(false, false, true, true, true, true, true, true));
      byteStream.write(0);
      byteStream.write(144);
      // Appended verbatim after the preference-driven bytes; no preference affects it.
      byte[] tail = new byte[]{(byte)-80, (byte)-56, (byte)8, (byte)-1, (byte)-128, (byte)2, (byte)3, (byte)13, (byte)-128, (byte)-23, (byte)-1, (byte)5, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)65, (byte)66, (byte)32, (byte)32, (byte)69, (byte)70, (byte)71, (byte)72, (byte)73, (byte)74, (byte)75, (byte)76, (byte)77, (byte)78, (byte)79, (byte)80, (byte)81, (byte)82, (byte)83, (byte)84, (byte)85, (byte)86, (byte)87, (byte)32, (byte)68, (byte)67, (byte)88, (byte)89, (byte)90, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)4, (byte)2, (byte)4, (byte)3, (byte)1, (byte)2, (byte)1, (byte)3, (byte)1, (byte)11, (byte)12, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)-63, (byte)0, (byte)0, (byte)0, (byte)25, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)70, (byte)-101};
      byteStream.write(tail, 0, tail.length);
      return byteStream.toByteArray();
   }

   @Override
   protected byte[] getEnterPassthroughCommand() {
      // Single command byte that switches the link into passthrough mode.
      return new byte[]{(byte)107};
   }
}
