package com.pritanex;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Class to interact with a Pritanex Contactless Payment Scanner.
 *
 * This class is not designed to be created directly.  Instead, to obtain the instance of this class,
 * use the {@link #getInstance()} method.
 * @see PritanexBase
 */
public class ContactlessPayment
{
   private static final ContactlessPayment instance;
   private static final Hashtable<Integer, byte[]> processingDataOptionsList;

   static
   {
      instance = new ContactlessPayment();
      processingDataOptionsList = new Hashtable<Integer, byte[]>();

      /* Terminal Country Code */
      processingDataOptionsList.put(40730, new byte[] {});
      /* Transaction Currency Code */
      processingDataOptionsList.put(24362, new byte[] {});
      /* Amount, Authorised (Numeric) */
      processingDataOptionsList.put(40706, new byte[] {});
      /* Transaction Type */
      processingDataOptionsList.put(156, new byte[] {});
      /* Terminal Transaction Qualifiers */
      processingDataOptionsList.put(40806, new byte[] {});
      processingDataOptionsList.put(40789, new byte[] {});
      processingDataOptionsList.put(3842, new byte[] {});
   }

   /**
    * Stores a card provider's name and its AID (Application ID).
    *
    */
   static class CardProvider
   {
	   CardProvider(String providerName, byte[] theAID) {
		   this.providerName = providerName;
		   this.AID = theAID;
	   }
	   String providerName;
	   byte[] AID;
   }  

   static boolean isSupported()
   {
      return ProxcardPhilips.isPhilipsSupported();
   }

   private final RestartableThread scanThread;

   private ContactlessPayment()
   {
      scanThread = new RestartableThread()
      {
         @Override
         public void run()
         {
            scanProcess();
         }
      };
   }

   private void scanProcess()
   {
      try
      {
         try
         {
            PritanexBase.turnOnOrangeLED();
         }
         catch (PritanexNotConnectedException e)
         {
            return;
         }

         long scanStartTime = System.currentTimeMillis();
         try
         {
            ProxcardPhilips instance = ProxcardPhilips.getInstance();
            synchronized (PritanexBase.instance)
            {
               instance.startScanning();
               dispatchTriggeredEvent();
            }
         }
         catch (PritanexException e1)
         {
            scanThread.stopThread();
         }

         while (scanThread.isThreadStillRunning())
         {
            Thread.yield();

            if (scanThread.isThreadStillRunning())
            {
               try
               {
                  ProxcardPhilips instance = ProxcardPhilips.getInstance();
                  synchronized (PritanexBase.instance)
                  {
                     PritanexProxcardDataType type = new PritanexProxcardDataType();
                     if (instance.philipsFindCard(type))
                     {
                        processCardInField(type.uid, type.type);
                        break;
                     }
                  }
               }
               catch (PritanexFunctionNotSupportedException e)
               {
                  /* this should never happen, as we have already confirmed the function is supported
                   */
                  break;
               }
               catch (PritanexNotConnectedException e)
               {
                  /* if the pritanex goes away causing the service locks to get dropped,
                  ** we should exit here.
                   */
                  break;
               }

               if (System.currentTimeMillis() - scanStartTime > PritanexBase.instance.getIntPreference("PritanexProxcardPreferences.scanTimeoutInt 5000"))
               {
                  dispatchTimeoutEvent();
                  break;
               }
            }
         }

         try
         {
            ProxcardPhilips instance = ProxcardPhilips.getInstance();
            synchronized (PritanexBase.instance)
            {
               instance.enterPassthrough();
               instance.stopScanning();
            }
         }
         catch (PritanexException e)
         {
         }

         scanThread.stopThread();

         try
         {
            synchronized (PritanexBase.instance)
            {
               PritanexBase.turnOffOrangeLED();
            }
         }
         catch (PritanexNotConnectedException e)
         {
         }
      }
      finally
      {
         dispatchStoppedEvent();
      }
   }

   private void processCardInField(byte[] serialNumber, int cardType)
   {
      synchronized (PritanexBase.instance)
      {
         boolean isISO14443APaymentCard = false;

         if (cardType == 27 || cardType == 28)
         {
            isISO14443APaymentCard = true;
         }

         if (isISO14443APaymentCard)
         {
            byte[] rs = new byte[0];

            int retryCount = 3;

            while (retryCount-- > 0)
            {
               try
               {
                  rs = searchPaymentCard(true, false);
                  if (rs.length > 0)
                     break;
               }
               catch (PritanexException e)
               {
               }
               finally
               {
                  try
                  {
                     ISO14443A.powerdownImpl();
                  }
                  catch (PritanexException e)
                  {
                  }
               }
            }

            if (rs.length > 0)
            {
               dispatchScannedEvent(rs, serialNumber, true, cardType);
            }
            else
            {
               dispatchScannedEvent(new byte[0], serialNumber, false, cardType);
            }
         }
         else
         {
            dispatchScannedEvent(new byte[0], serialNumber, false, cardType);
         }
      }
   }

   /**
    * Gets the global ContactlessPayment object.
    *
    * <strong>Class Use:</strong><br>
    * The ContactlessPayment class is used for scanning supporting contactless payment cards.
    * @return the global ContactlessPayment object.
    */
   public static ContactlessPayment getInstance()
   {
      return instance;
   }

   /**
    * Turns the device trigger on or off.
    * @param mode The mode to toggle the device trigger.
    * @throws PritanexBusyException The scanner is busy processing another command.
    * @throws PritanexIOException An IO error occurred with the scanner.  The scanner may go away.
    * @throws PritanexNotConnectedException The scanner is not connected.  Scanning will not work without the scanner connected.
    * @throws PritanexFunctionNotSupportedException This scanner can not read contactless payment cards.
    */
   public void trigger(boolean mode) throws PritanexBusyException, PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException
   {
      synchronized (PritanexBase.instance)
      {
         /* throws if the scanner cannot read contactless cards */
         ProxcardPhilips.getInstance();

         if (mode != scanThread.isThreadStillRunning())
         {
            if (mode)
            {
               scanThread.startThread("PritanexContactlessPayments scan thread");
            }
            else
            {
               scanThread.stopThread();
            }
         }
      }
   }

   /**
    * Reads the track 2 equivalent data from a contactless payment card in the scanner field.
    * @throws PritanexFunctionNotSupportedException This scanner does not support contactless payment cards.
    * @throws PritanexIOException An IO error occurred with the scanner.  The scanner may go away.
    * @throws PritanexNotConnectedException The scanner is not connected.  Scanning will not work without the scanner connected.
    * @throws PritanexBusyException The scanner is busy processing another command.
    * @throws PritanexProxcardNoCardInFieldException No contactless payment card was found in the scanner field.
    * @return the track 2 equivalent data, or an empty array if none was found
    */
   public byte[] getTrack2Data() throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException
   {
      synchronized (PritanexBase.instance)
      {
         /* throws if the scanner cannot read contactless cards */
         ProxcardPhilips.getInstance();

         byte[] rs = new byte[0];

         try
         {
            byte[] res = searchPaymentCard(false, true);
            rs = res;
         }
         finally
         {
            try
            {
               ISO14443A.powerdownImpl();
            }
            catch (PritanexException e)
            {
            }
         }

         return rs;
      }
   }

   private byte[] searchPaymentCardApplication(byte[] applicationID, boolean searchForPan, boolean searchForTrack2) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException
   {
      byte[] rs = new byte[0];

      byte[] fci = selectApplication(applicationID);

      if (fci.length == 0)
         return rs;

      Vector applicationFileLocatorList = new Vector();

      byte[] gpoResponse = getProcessingOptions(fci);

      if (gpoResponse.length>0) {
        parseApplicationFileLocatorList(applicationFileLocatorList,gpoResponse);
      }

      if (applicationFileLocatorList.size() > 0)
      {
         for (int i = 0; i < applicationFileLocatorList.size(); i++)
         {
            AFLEntry entry = (AFLEntry)applicationFileLocatorList.elementAt(i);

            int j = entry.startRecord;
            while (j <= entry.endRecord)
            {
               byte[] record = readFromFileRecord(entry.SFI, j);
               if (searchForPan) {
                   rs = searchForPan(record);                  
               } else if (searchForTrack2) {
                   rs = searchForTrack2(record);                   
               }
               if (rs.length > 0)
                  return rs;
               j++;
            }
         }
      }

      if (searchForPan) {
          rs = readPanFromFiles();
      } else if (searchForTrack2) {
          rs = readTrack2FromFiles();
      }
      if (rs.length > 0)
         return rs;

      return new byte[0];
   }

   private byte[] searchPaymentCard(boolean searchForPan, boolean searchForTrack2) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException
   {
      Vector applicationList = buildApplicationList();
      
      if (applicationList.size() == 0) {
    	  populateApplicationListAmericanExpress(applicationList);
      }

      byte[] rs;

      for (int i = 0; i < applicationList.size(); i++)
      {
         byte[] applicationID = (byte[])applicationList.elementAt(i);

         rs = searchPaymentCardApplication(applicationID, searchForPan, searchForTrack2);
         if (rs.length > 0)
            return rs;
      }

      return new byte[0];
   }

   private void parseApplicationFileLocatorList(Vector applicationFileLocatorList, byte[] gpoResponse) {
       byte[] aflData = new byte[0];
       try {
           PritanexBerTlv gpoResponseObject = new PritanexBerTlv(gpoResponse);
           if (gpoResponseObject.isValuePrimitive()) {
               if (gpoResponseObject.getTag() != 0x80) {
                   throw new PritanexIOException("Expected Tag of 80 in primitive GPO response");
               }
               if (gpoResponseObject.getPrimitiveValue().length > 2) {
                   aflData = Util.subArray(gpoResponseObject.getPrimitiveValue(), 2);
               }
           } else {
               if (gpoResponseObject.getTag() != 0x77) {
                   throw new PritanexIOException("Expected Tag of 77 in constructed GPO response");
               }
               PritanexBerTlv aflObject = gpoResponseObject.findObjectByTag(0x94);
               if (aflObject != null && aflObject.getPrimitiveValue() != null) {
                   aflData = aflObject.getPrimitiveValue();
               }
           }
       } catch (PritanexIOException e1) {
           return;
       }
   
       ByteArrayInputStream aflStream = new ByteArrayInputStream(aflData);
       while (aflStream.available() >= 4) {
           AFLEntry aflEntry = new AFLEntry();
           aflEntry.SFI = aflStream.read() >>> 3;
           aflEntry.startRecord = aflStream.read();
           aflEntry.endRecord = aflStream.read();
           aflEntry.numRecordsForOfflineAuth = aflStream.read();
           applicationFileLocatorList.addElement(aflEntry);
       }
   }


   private void populateApplicationListAmericanExpress(Vector applicationList) {       
       applicationList.addElement(new byte[] {});
       applicationList.addElement(new byte[] {});
       applicationList.addElement(new byte[] {});
       applicationList.addElement(new byte[] {});
   }
   
   private byte[] getProcessingOptions(byte[] fci) throws PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexNotConnectedException, PritanexProxcardNoCardInFieldException
   {
      byte[] pdol = null;

      if (fci.length > 0)
      {
         PritanexBerTlv fciTlv = new PritanexBerTlv(fci);
         PritanexBerTlv pdolObject = fciTlv.findObjectByTag(0x9F38);
         if (pdolObject != null)
        	 pdol = pdolObject.getPrimitiveValue();
      }
      byte[] pdolRelatedData;

      if (pdol == null)
      {
         pdolRelatedData = new byte[] {(byte)0x83, 0x00};
      }
      else
      {
         ByteArrayInputStream bis = new ByteArrayInputStream(pdol);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         while (bis.available()>0)
         {
            int tag = parsePDOLTag(bis);
            int length = parsePDOLLength(bis);

            writeOptionForTag(bos,tag,length);
         }

         byte[] constructedOptions = bos.toByteArray();
         bos = new ByteArrayOutputStream();

         bos.write(0x83);

         if (constructedOptions.length <= 127)
            bos.write(constructedOptions.length);

         if (constructedOptions.length > 127)
         {
            bos.write(0x81);
            bos.write(constructedOptions.length);
         }

         bos.write(constructedOptions);

         pdolRelatedData = bos.toByteArray();
      }

      PritanexAPDU gpoAPDU = new PritanexAPDU(0x80, 0xA8, 0x00, 0x00, pdolRelatedData, 0);

      byte[] gpoResponseRaw = ISO14443Part4.exchangeData(gpoAPDU.getAPDU());

      PritanexResponseAPDU gpoResponse = new PritanexResponseAPDU(gpoResponseRaw);

      byte[] responseData = gpoResponse.isSuccessful() ? gpoResponse.getData() : new byte[0];

      return responseData;
   }

   private void writeOptionForTag(ByteArrayOutputStream bos, int tag, int length)
   {
      byte[] option;
      if (tag == 40759)
      {
         Random r = new Random();
         option = new byte[] {(byte)(r.nextInt(254) + 1), (byte)(r.nextInt(254) + 1), (byte)(r.nextInt(254) + 1), (byte)(r.nextInt(254) + 1)};
      }
      else if (tag == 0x9A)
      {
         Date d = new Date();
         SimpleDateFormat YYSDF = new SimpleDateFormat("yy");
         SimpleDateFormat MMSDF = new SimpleDateFormat("MM");
         SimpleDateFormat DDSDF = new SimpleDateFormat("dd");

         String YYString = YYSDF.format(d);
         String MMString = MMSDF.format(d);
         String DDString = DDSDF.format(d);

         int YY = Integer.parseInt(YYString,16);
         int MM = Integer.parseInt(MMString,16);
         int DD = Integer.parseInt(DDString,16);

         option = new byte[] {(byte)YY, (byte)MM, (byte)DD};
      }
      else
         option = (byte[])processingDataOptionsList.get(tag);

      if (option != null)
      {
         if (option.length > length)
         {
            byte[] shortOption = Util.subArray(option,0,length);
            option = shortOption;
         }

         bos.write(option);
         length -= option.length;
      }

      while (length > 0)
      {
         bos.write(0);
         length--;
      }
   }

   private byte[] readPanFromFiles()
   {
      for (int sfi = 1; sfi <= 30; sfi++)
      {
         for (int i = 1; i <= 1; i++)
         {
            byte[] recordRaw = readFromFileRecord(sfi, i);
            byte[] rs = searchForPan(recordRaw);
            if (rs.length > 0)
               return rs;
         }
      }
      return new byte[0];
   }
   
   private byte[] readTrack2FromFiles() {
      for (int sfi = 1; sfi <= 30; sfi++)
      {
         for (int i = 1; i <= 1; i++)
         {
            byte[] recordRaw = readFromFileRecord(sfi, i);
            byte[] rs = searchForTrack2(recordRaw);
            if (rs.length > 0)
               return rs;
         }
      }
      return new byte[0];
   }
   
   private byte[] searchForTrack2(byte[] recordRaw) {
       if (recordRaw.length == 0)
          return new byte[0];

       PritanexBerTlv recordObject;
       try
       {
          recordObject = new PritanexBerTlv(recordRaw);
       }
       catch (PritanexIOException e)
       {
          return new byte[0];
       }
       
       byte[] rs;
       PritanexBerTlv track2Data = recordObject.findObjectByTag(0x57);
       if (track2Data != null) {
           rs = track2Data.getPrimitiveValue();
       } else {
    	   rs = new byte[0];
       }
       return rs;

   }

   private byte[] searchForPan(byte[] recordRaw) {
      if (recordRaw.length == 0)
         return new byte[0];

      PritanexBerTlv recordObject;
      try
      {
         recordObject = new PritanexBerTlv(recordRaw);
      }
      catch (PritanexIOException e)
      {
         return new byte[0];
      }

      byte[] rs;

      PritanexBerTlv applicationPrimaryAccountNumber = recordObject.findObjectByTag(0x5A);
      if (applicationPrimaryAccountNumber != null)
      	 rs = applicationPrimaryAccountNumber.getPrimitiveValue();
      else {
          PritanexBerTlv track2Data = recordObject.findObjectByTag(0x57);
          if (track2Data != null) {
        	  rs = readPanFromTrack2Data(track2Data.getPrimitiveValue());
          } else {
              PritanexBerTlv track1Data = recordObject.findObjectByTag(0x56);
              if (track1Data != null) {
            	  rs = readPanFromTrack1Data(track1Data.getPrimitiveValue());
              } else {
            	  rs = new byte[0];
              }
          }
      }

      return rs;
   }

   private byte[] readFromFileRecord(int fileSFI, int record) {
	   byte[] file = readRecordFromEF_SEFI(fileSFI, record);
	   return file;
   }
   
   private byte[] readPanFromTrack1Data(byte[] trackData) {
	   byte[] rs;
	   
       String dataString = "";

       ByteArrayInputStream bis = new ByteArrayInputStream(trackData);

       if (trackData.length == 0)
          return new byte[0];

       /* read format code */
       int b = bis.read();
       if (b == 'B')
       {
          while (bis.available() > 0)
          {
             b = bis.read();
             if (b < '0' || b > '9')
                break;

             dataString += (char)b;
          }
          rs = convertNumericStringToCN(dataString);
       }
       else {
    	   rs = new byte[0];
       }

       return rs;
   }

   /* packs decimal digits two per byte, padding an odd final digit with 0xF */
   private byte[] convertNumericStringToCN(String number)
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      int b = 0;
      boolean highNibbleWritten = false;

      for (int i = 0; i < number.length(); i++)
      {
         char c = number.charAt(i);
         if (c < '0' || c > '9')
            break;

         int digit = c - '0';

         if (!highNibbleWritten)
         {
            b = digit << 4;
            highNibbleWritten = true;
         }
         else
         {
            b |= digit & 0x0f;
            highNibbleWritten = false;
            bos.write(b);
         }
      }

      if (highNibbleWritten)
      {
         b |= 0x0f;
         bos.write(b);
      }

      return bos.toByteArray();
   }
   
   private byte[] readPanFromTrack2Data(byte[] track2Data) {

       ByteArrayOutputStream bos = new ByteArrayOutputStream();

       ByteArrayInputStream bis = new ByteArrayInputStream(track2Data);

       while (bis.available()>0)
       {
          int b = bis.read();
          if ((b & 0x0f) == 0x0d)
          {
             bos.write(b | 0x0f);
             return bos.toByteArray();
          }

          if ((b & 0xf0) == 0xd0)
          {
             return bos.toByteArray();
          }

          bos.write(b);
       }
       return new byte[0];
   }

   private Vector buildApplicationList() throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException
   {
      Vector applicationList = new Vector();

      byte[] data = "".getBytes();
      PritanexAPDU selectCommand = new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, data, 0);
      ISO14443Part4.selectCard();

      byte[] raw = ISO14443Part4.exchangeData(selectCommand.getAPDU());

      PritanexResponseAPDU response = new PritanexResponseAPDU(raw);

      if (response.isSuccessful())
      {
         PritanexBerTlv fciTemplate = new PritanexBerTlv(response.getData());

         PritanexBerTlv adfNameTag = fciTemplate.findObjectByTag(0x4F);
         while (adfNameTag != null)
         {
            applicationList.addElement(adfNameTag.getPrimitiveValue());
            adfNameTag = fciTemplate.findNextObjectByTag(0x4F);
         }
      }

      return applicationList;
   }

   private byte[] selectApplication(byte[] applicationID) throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException
   {
      PritanexAPDU selectPayPassCommand = new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, applicationID, 0);

      byte[] cmdResponse = ISO14443Part4.exchangeData(selectPayPassCommand.getAPDU());

      if (cmdResponse == null || cmdResponse.length == 0)
         throw new PritanexIOException("Error: Card returned no data when attempting to select application.");

      PritanexResponseAPDU response = new PritanexResponseAPDU(cmdResponse);

      byte[] responseData = response.isSuccessful() ? response.getData() : new byte[0];

      return responseData;
   }

   private byte[] readRecordFromEF_SEFI(int fileSFI, int record) {
       byte cla = 0x00;
       byte ins = (byte)0xB2;
       byte p1 = (byte)(record);
       byte p2 = (byte)((fileSFI << 3) | 0x04);
       byte le = (byte)0x00;

       PritanexAPDU readRecordAPDU = new PritanexAPDU(cla, ins, p1, p2, le);
       try {
		   PritanexResponseAPDU response = new PritanexResponseAPDU(ISO14443Part4.exchangeData(readRecordAPDU.getAPDU()));
		   if (response.isSuccessful())
		      return response.getData();
       	} catch (PritanexException e) {}
          
       return new byte[0];
   }

   int readNonZero(ByteArrayInputStream dataStream)
   {
      int b = 0;

      while (b == 0)
      {
         b = dataStream.read();
      }
      return b;
   }

   int parsePDOLTag(ByteArrayInputStream dataStream) throws PritanexIOException
   {
      int b;

      int tag = b = readNonZero(dataStream);
      int tagLength = 1;

      if ((tag & 0x1f) == 0x1f)
      {
         do
         {
            if (tagLength > 3)
               throw new PritanexIOException("Tag length is greater than 3");

            b = readNonZero(dataStream);
            if (b < 0)
               throw new PritanexIOException("Unexpected end of data");

            tag = tag << 8;
            tag |= b;
            tagLength++;
         }
         while ((b & 0x80) != 0);
      }

      return tag;
   }

   int parsePDOLLength(ByteArrayInputStream bis) throws PritanexIOException
   {
      int length = 0;

      int b = readNonZero(bis);

      if (b < 0)
         throw new PritanexIOException("Unexpected end of data");

      if (b < 0x80)
      {
         length = b;
      }
      else
      {
         int nlb = b & ~0x80;

         if (nlb > 4)
            throw new PritanexIOException("Length is longer than 2GB - this is unsupported");

         long len = 0;

         for (int i = 0; i < nlb; i++)
         {
            b = readNonZero(bis);
            if (b < 0)
               throw new PritanexIOException("Unexpected end of data");
            len = (len << 8) | b;
         }

         if (len > 0x7FFFFFFFL)
            throw new PritanexIOException("Length is longer than 2GB - this is unsupported");

         length = (int)len;
      }
      return length;
   }

   final void dispatchTriggeredEvent()
   {
      PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner()
      {
         @Override
         public void run(IPritanexCallback callback) throws RemoteException
         {
            callback.pritanexContactlessPaymentTriggeredEvent();
         }
      });
   }

   final void dispatchScannedEvent(final byte[] pan, final byte[] cardID, final boolean isCreditCard, final int cardType)
   {
      PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner()
      {
         @Override
         public void run(IPritanexCallback callback) throws RemoteException
         {
            callback.pritanexContactlessPaymentScannedEvent(pan, cardID, isCreditCard, cardType);
         }
      });
   }

   final void dispatchTimeoutEvent()
   {
      PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner()
      {
         @Override
         public void run(IPritanexCallback callback) throws RemoteException
         {
            callback.pritanexContactlessPaymentTimeoutEvent();
         }
      });
   }

   final void dispatchStoppedEvent()
   {
      PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner()
      {
         @Override
         public void run(IPritanexCallback callback) throws RemoteException
         {
            callback.pritanexContactlessPaymentStoppedEvent();
         }
      });
   }

   static class AFLEntry
   {
      int SFI;
      int startRecord;
      int endRecord;
      int numRecordsForOfflineAuth;
   }
}
