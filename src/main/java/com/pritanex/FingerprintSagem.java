/*
 * Drives a fingerprint module attached to the Pritanex by exchanging ILV records with it. Each
 * command claims the link with enterPassthrough, sends with send, waits in read, checks the reply
 * ID and status byte through checkRequestStatus, and releases the link with exitPassthrough in a
 * finally block. send and read pick USB or UART framing from useUSBPacketisation. Over UART, long
 * commands are chunked, each packet waits for ACK or NACK, and incoming bytes are reassembled into
 * a queue. Asynchronous messages that arrive while waiting become user-message, image and progress
 * events. fingerprintScanThread marks a running scan, and the volatile abort flag makes the next
 * read send a cancel.
 */
package com.pritanex;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Sagem fingerprint scanner functions
 */
class FingerprintSagem extends FingerprintTechnology {
	
	/**
	 * Thread for any fingerprint operations. When this thread is not null, new fingerprint operations are not allowed.
	 */
	private Thread fingerprintScanThread = null;
	/**
	 * abort() writes this from the caller's thread while the scan thread reads it in read() and
	 * displayAsyncEvents; volatile makes the write visible there. Each reader that finds it true
	 * sends a cancel and clears it, so one abort() produces one cancel.
	 */
	private volatile boolean abort = false; //Thread safe flag for aborting operations
	
	/**
	 * Stamped on UART command and cancel packets. checkUnreadSerialPackets moves it past the
	 * counter of each packet received, sendCancel post-increments it, and setBaudRate zeroes it.
	 * It is a byte, so it wraps from 0xFF to 0x00.
	 */
	private byte requestCounter = 0; //Current transaction ID.
	/**
	 * Written little-endian into the 0xEC enter-passthrough command. setBaudRate resets it to 9600
	 * and raises it to 115200 only after the module acknowledges the change.
	 */
	private int baudrate = 9600;
	/**
	 * Chooses between USB framing (one packet, no ACK wait) and UART framing (chunking, ACK/NACK,
	 * byte parser) in send, read, packet construction and dispatchImage.
	 */
	protected boolean useUSBPacketisation;
	//Reusable ACK/NACK response packets
	private FingerprintSagemPacket ACKpacket = new FingerprintSagemPacket((byte) 0x62);
	/**
	 * Only the request counter of these two packets is changed, in checkUnreadSerialPackets, just
	 * before each is encoded and sent.
	 */
	private FingerprintSagemPacket NACKpacket = new FingerprintSagemPacket((byte) 0x64);
	
	//Used for serial packet parsing
	private final Vector<byte[]> unreadSagemPackets = new Vector<byte[]>();
	/**
	 * Holds the bytes of a UART packet still being assembled. It is a field so that a packet split
	 * across two host reads resumes on the next call.
	 */
	private ByteArrayOutputStream partialSagemPacket = new ByteArrayOutputStream();
	/**
	 * State of the UART byte parser in readSerialSagemPacket: 0 idle, 1 after the 0x02 start byte,
	 * 2 to 3 length bytes, 4 to 5 data and closing escape, 6 after a finished packet.
	 * purgeUnreadPackets sets it back to 0.
	 */
	private int receiveState = 0;
	
	/**
	 * FingerprintSagem constructor
	 * 
	 * @param useUSBPacketisation true if the USB packetisation should be used, false if the UART packetisation should be used
	 */
	public FingerprintSagem(boolean useUSBPacketisation) {
		this.useUSBPacketisation = useUSBPacketisation;
	}

	@Override
	public boolean isFingerprintSupported() {
		return true;
	}
	
	/**
	 * Get an instance of the FingerprintSagem from the Pritanex
	 * 
	 * @return an instance of FingerprintSagem
	 * @throws PritanexFunctionNotSupportedException
	 */
	static FingerprintSagem getInstance() throws PritanexFunctionNotSupportedException
	{
		//Get the technology module. The class cast exception is valid way
		//  of checking if the module is one of the Sagem technologies.
		FingerprintSagem ret = null;
		try {
			ret = (FingerprintSagem)PritanexBase.instance.fingerprint.module;
		} catch (ClassCastException e) {}
		
		// A null module and a module of another class both end here as not supported.
		if (ret == null) throw new PritanexFunctionNotSupportedException();
		
		return ret;
	}
	
	@Override
	public void clearFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException, PritanexBusyException{
		if(getModelSuffix() == "") throw new PritanexFunctionNotSupportedException();
		
		FingerprintSagemILV clrdatabase = FingerprintSagemILVFactory.getClearAllDatabases();
		
		// enterPassthrough takes exclusive access to the Pritanex. The finally below releases it
		// even when send or read throws, so a failed command does not leave the device locked.
		enterPassthrough();
		FingerprintSagemILV response;
		try {
			send(clrdatabase);
		
			// read reports failure by returning an ILV with ID 0 rather than throwing; the cancel
			// tells the module to drop the command.
			response = read();
			if ((response.getI() == 0)) {
				Logging.log("Received invalid response from module in clear database. Aborting.");
				sendCancel();
			}
		}
		finally {
			exitPassthrough();
		}
		// The reply is already held in memory, so it is examined after the link has been released.
		byte[] value = response.getV();
		// The && short-circuits, so checkRequestStatus sees value[0] only when the reply ID
		// matches; an ID-0 failure reply goes straight to the else branch. Failure here is only
		// logged, never thrown.
		if(response.getI() == 0x34 && checkRequestStatus(value[0])){
			Logging.log("Clear fingerprint database success.");
		} else{
			Logging.log("Clear fingerprint database received unexpected ILV response.");
			Logging.log("" + response.getI());
		}
	}
	
	@Override
	public void resetDatabase() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException{
		Logging.log("Destroying database.");
		// Destroy runs before create, and each step enters and exits passthrough on its own.
		// Neither step throws on a bad status, so create still runs after a failed destroy.
		destroyDatabase();
		Logging.log("Creating new default database.");
		createDefaultDatabase();
	}
	
	/**
	 * Follows the same send, read and check pattern as clearFingerprintDatabase. Its two numeric
	 * arguments go unchanged to the factory.
	 */
	private void createDefaultDatabase() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException{
		FingerprintSagemILV createDatabase = FingerprintSagemILVFactory.getCreateDefaultFingerprintDatabase(500, 2);
		
		enterPassthrough();
		FingerprintSagemILV response;
		try {
			send(createDatabase);
		
			response = read();
			if ((response.getI() == 0)) {
				Logging.log("Received invalid response from module in clear database. Aborting.");
				sendCancel();
			}
		}
		finally {
			exitPassthrough();
		}
		byte[] value = response.getV();
		// 0x30 is the reply ID the log names ILV_CREATE_DB; any other ID or a non-OK status is
		// only logged.
		if(response.getI() == 0x30 && checkRequestStatus(value[0])){
			Logging.log("Create database success.");
		} else{
			Logging.log("Returned non ILV_CREATE_DB");
			Logging.log("" + response.getI());
		}
	}
	
	/**
	 * Same send, read and check pattern; the expected reply ID is 0x3B, and a mismatch is only
	 * logged.
	 */
	private void destroyDatabase() throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException{
		FingerprintSagemILV destroyDatabase = FingerprintSagemILVFactory.getDestroyFingerprintDatabase();
		
		enterPassthrough();
		FingerprintSagemILV response;
		try {
			send(destroyDatabase);
		
			response = read();
			if ((response.getI() == 0)) {
				Logging.log("Received invalid response from module in clear database. Aborting.");
				sendCancel();
			}
		}
		finally {
			exitPassthrough();
		}
		byte[] value = response.getV();
		if(response.getI() == 0x3B && checkRequestStatus(value[0])){
			Logging.log("Destroy database success.");
		} else{
			Logging.log("Destroy database received unexpected ILV response.");
		}
		
	}
	
	/**
	 * The _v2 methods return as soon as a worker thread starts, and results arrive only as events.
	 * The worker repeats the busy check inside sagemEnrolFingerprint, and a busy exception raised
	 * there becomes user message 28 instead of reaching this caller.
	 */
	@Override
	public void enrolFingerprintToDatabase_v2(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		if(getModelSuffix() == "") throw new PritanexFunctionNotSupportedException();
		//Image types 3 and 2 are not supported on this model
		if(getModelSuffix() == "" && imageType == 3) throw new PritanexFunctionNotSupportedException();
		if(getModelSuffix() == "" && imageType == 2) throw new PritanexFunctionNotSupportedException();
		
		// saveRecord is true here, so the factory builds a command that stores the enrolled finger
		// with userRecord.
		EnrolThread thread = new EnrolThread(templateType, imageType, numAcquisitions, numFingers, true, userRecord);
		thread.start();		
	}

	@Override
	public void enrolFingerprint_v2(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		//Image types 3 and 2 are not supported on this model
		if(getModelSuffix() == "" && imageType == 3) throw new PritanexFunctionNotSupportedException();
		if(getModelSuffix() == "" && imageType == 2) throw new PritanexFunctionNotSupportedException();
		
		// saveRecord false with a null record: the module enrols and returns data without storing
		// it.
		EnrolThread thread = new EnrolThread(templateType, imageType, numAcquisitions, numFingers, false, null);
		thread.start();	
	}
	
	@Override
	public void verifyFingerprint_v2(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException{
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		
		// VerifyThread runs the blocking verifyFingerprint on its own thread and turns its
		// exceptions into user messages.
		VerifyThread thread = new VerifyThread(data, templateType);
		thread.start();
	}
	
	@Override
	public void identifyFingerprint_v2() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException{
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		
		if(getModelSuffix() == "") throw new PritanexFunctionNotSupportedException();
		
		// IdentifyThread runs the blocking identifyFingerprint and reports its exceptions as user
		// messages.
		IdentifyThread thread = new IdentifyThread();
		thread.start();
	}
	
	/**
	 * Synchronous. The module compares inputTemplate against the records in templateList, and the
	 * method returns the matching index or -1. An invalid reply or an error status raises
	 * PritanexIOException after the passthrough is released.
	 */
	@Override
	public int compareTemplates(byte[] inputTemplate, PritanexFingerprintUserRecord[] templateList, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		if(templateList == null) throw new IllegalArgumentException("Template list cannot be null.");
		if(!(templateList.length < 20 && templateList.length > 0)) throw new IllegalArgumentException("Template list must contain 0 to 20 fingerprints.");
		
		FingerprintSagemILV compareTemplates = FingerprintSagemILVFactory.compareTemplates(inputTemplate, templateList, templateType);
		
		try{
			// The orange LED marks the operation; exitPassthrough in the finally turns it off
			// again.
			PritanexBase.turnOnOrangeLED();
			enterPassthrough();
				send(compareTemplates);
				FingerprintSagemILV response = read();
				// An ID-0 reply is a failed read. The cancel stops the module, and the throw still
				// passes through the finally.
				if ((response.getI() == 0)) {
					Logging.log("Received invalid response from module in enrol fingerprint. Aborting.");
					sendCancel();
					throw new PritanexIOException("Received invalid response from module.");
				}
				byte[] value = response.getV();
				// When the ID is 0x23 and the status is OK, value[1] is the match flag and
				// value[2] the index. For example, value {0, 1, 3} returns 3, and value {0, 0, …}
				// returns -1.
				if(response.getI() == 0x23 && checkRequestStatus(value[0])){
					int foundTemplateIndex = -1; //-1 for no template found, otherwise template index
					
					if(value[1] == 0x01) foundTemplateIndex = value[2];
					
					return foundTemplateIndex;
				} else{
					Logging.log("Returned non ILV_VERIFY_MATCH");
					Logging.log("ILV_VERIFY_MATCH ID was: " + response.getI());
					//Explicitly handle specific match errors
					switch(value[0]){
					// Reached when the ID is wrong or the status is not OK. The status byte in
					// value[0] picks the message, and any code other than -3 or -2 is reported by
					// its number.
					case -3:
						throw new PritanexIOException("Input template was invalid or corrupted.");
					case -2:
						throw new PritanexIOException("Invalid input parameters.");
					default:
						throw new PritanexIOException("An unexpected error occurred, error code: " + value[0]);
					}
				}
		}
		finally{
			fingerprintScanThread = null;
			exitPassthrough();
		}
	}

	/**
	 * Blocking variant: it runs the whole enrol on the calling thread and returns only after the
	 * reply has been processed.
	 */
	@Override
	public void enrolFingerprintToDatabase(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		if(getModelSuffix() == "") throw new PritanexFunctionNotSupportedException();
		
		sagemEnrolFingerprint(templateType, imageType, numAcquisitions, numFingers, true, userRecord);
	}
	
	@Override
	public void enrolFingerprint(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		sagemEnrolFingerprint(templateType, imageType, numAcquisitions, numFingers, false, null);
	}
	
	/**
	 * Enrol a fingerprint.
	 * <p>
	 * Dispatches the finger state change event, and image/template data events.
	 * 
	 * @param templateType Template type to return data in
	 * @param imageType Image type to return data in
	 * @param numAcquisitions How many times the user should place their finger on the scanner.
	 * @param numFingers How many fingers the user should scan.
	 * @param saveRecord If true, the fingerprint will be saved to the database with the given userRecord
	 * @param userRecord The username and association data to be saved to the database with this fingerprint
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexFunctionNotSupportedException 
	 */
	private void sagemEnrolFingerprint(int templateType,  int imageType, int numAcquisitions, int numFingers, boolean saveRecord, PritanexFingerprintUserRecord userRecord) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		//Image types 3 and 2 are not supported on this model
		if(getModelSuffix() == "" && imageType == 3) throw new PritanexFunctionNotSupportedException();
		if(getModelSuffix() == "" && imageType == 2) throw new PritanexFunctionNotSupportedException();
		// Registers the running scan. The finally clears it, so the next operation can start even
		// after an exception.
		fingerprintScanThread = Thread.currentThread();
		
		FingerprintSagemILV enrolFingerprint = FingerprintSagemILVFactory.getEnrolFingerprint(templateType, imageType, numAcquisitions, numFingers, saveRecord, userRecord);
		
		try
		{
			PritanexBase.turnOnOrangeLED();
			enterPassthrough();
				send(enrolFingerprint);
					
				FingerprintSagemILV response = read();
				// On a failed read a cancel is sent but nothing is thrown. The ID-0 reply then
				// fails the 0x21 test below, and only a log results.
				if ((response.getI() == 0)) {
					Logging.log("Received invalid response from module in enrol fingerprint. Aborting.");
					sendCancel();
				}
				byte[] value = response.getV();
				// 0x21 is the enrol reply ID (logged as ILV_ENROL). processEnrolResponse calls
				// checkRequestStatus on value[0] a second time before parsing.
				if(response.getI() == 0x21 && checkRequestStatus(value[0])){
					processEnrolResponse(response.getV(), templateType, imageType);
					Logging.log("Enrol fingerprint success.");
				} else{
					Logging.log("Returned non ILV_ENROL");
					Logging.log("" + response.getI());
				}
		}
		finally
		{
			fingerprintScanThread = null;
			exitPassthrough();
		}
	}
	
	/**
	 * Reply value layout: value[0] is the status, value[1] the enrol result, and from offset 6 a
	 * run of nested ILVs that carry templates and images. value[1] codes 34, 35 and 4 become user
	 * messages 17, 18 and 29. Code 0 walks the nested ILVs and dispatches their data as events.
	 */
	private void processEnrolResponse(byte[] value, int templateType, int imageType) throws PritanexBusyException, PritanexFunctionNotSupportedException{		
		Logging.log("In Request status returned");
			if(checkRequestStatus(value[0])){
				// The label lets the inner switch leave this outer switch directly, which also
				// ends the while loop over the nested ILVs.
				enrolStatus:
				switch(value[1]){
					//Match not successful
					case 34:
						Logging.log("Dispatching match unsuccessful");
						dispatchUserMessageEvent(17, 0, 0, null);
						break;
					//Moist finger
					case 35:
						Logging.log("Dispatching moist finger.");
						dispatchUserMessageEvent(18, 0, 0, null);
						break;
					//Database full.
					case 4:
						Logging.log("Dispatching database full");
						dispatchUserMessageEvent(29, 0, 0, null);
						break;
					case -2:
						Logging.log("Request status returned enrol status received bad parameter.");
						break;
					case 0:
						Logging.log("ProcessEnrolResponse ILVSTS_OK");
						// Nested ILVs start at offset 6 of the reply value; the bytes before that
						// are not read here.
						byte[] data = Util.subArray(value, 6);
						FingerprintSagemILV currentILV;
						int index = 0;
						Logging.log("ProcessEnrolResponse value length is: " + data.length);
						while(index < data.length){ //Loop through the nested ILVs and dispatch their data
							// Parses the ILV that begins at index inside data; index must land
							// exactly on an ILV boundary, which the advance at the bottom keeps.
							currentILV = new FingerprintSagemILV(data, index);
							Logging.log("Processing enrol response position is " + index);
							Logging.log("Processing enrol response current ILV length: " + currentILV.getL());
							// Copies exactly getL() bytes of the value into the buffer handed to
							// the event.
							ByteArrayOutputStream fileData = new ByteArrayOutputStream();
							fileData.write(currentILV.getV(), 0, currentILV.getL());
							// Any requested image type counts. When no image was requested, the
							// loop stops after the first template ILV.
							boolean fullImage = (imageType != 0) ? true : false;
							//After a template, processing stops unless an image is also expected
							switch(currentILV.getI()){
							case 0x02:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 1);
								if(!fullImage) break enrolStatus;
								break;
							case 0x03:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 3);
								if(!fullImage) break enrolStatus;
								break;
							case 0x37:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 2);
								if(!fullImage) break enrolStatus;
								break;
							case 0x35:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 4);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x6E:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 7);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x41:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 5);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x6F:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 6);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x6D:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 8);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x6C:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 9);
								if(!fullImage) break enrolStatus;
								break;
								
							case 0x7D:
								if(templateType != 0) dispatchTemplateDataEvent(fileData.toByteArray(), 10);
								if(!fullImage) break enrolStatus;
								break;
								
							// An image ILV is dispatched through dispatchImage and ends
							// processing, whatever follows it.
							case 0x3D:
								Logging.log("ILV is ID_EXPORT_IMAGE");
								dispatchImage(currentILV);
								break enrolStatus;
							// An unknown ID is skipped; the advance below still steps over it
							// using its own length.
							default:
								Logging.log("Encountered unknown ILV in processEnrolResponse");
								break;
							}
							
							// Next offset = 1 ID byte + length-field size + value length. For
							// example, with sizeofLength() of 1 and getL() of 20, index goes from
							// 0 to 22.
							index = index + currentILV.sizeofLength() + 1 + currentILV.getL();
						}
						break;
					default:
						Logging.log("Request status returned enrol status switch hit default case");
						break;
				}
			}
	}
	
	/**
	 * Checks request status and dispatches user messages
	 * @param returnCode The request status byte
	 * @return true if the status is OK, false otherwise
	 * @throws PritanexFunctionNotSupportedException 
	 */
	private boolean checkRequestStatus(byte returnCode) throws PritanexFunctionNotSupportedException{
		// Status 0 is the only code that returns true. Each known negative code logs its name, and
		// these also dispatch a user message: -1→30, -3→32, -9→27, -6→25, -11 and -12→28, -57→31,
		// -4→20, -28→26, -8→19, -5→21. Unknown codes log their hex value and return false.
		switch(returnCode){
			
			case -1:
				Logging.log("Request status returned ILVERR_ERROR");
				dispatchUserMessageEvent(30, 0, 0, null);
				return false;
			case -2:
				Logging.log("Request status returned ILVERR_BADPARAMETER");
				return false;
			case -3:
				// This code dispatches message 32 without a log line.
				dispatchUserMessageEvent(32, 0, 0, null);
				return false;
			case -10:
				Logging.log("Request status returned ILVERR_BASE_ALREADY_EXISTS");
				return false;
			case -9:
				Logging.log("Request status returned ILVERR_BASE_NOT_FOUND");
				dispatchUserMessageEvent(27, 0, 0, null);
				return false;
				
			case -14:
				Logging.log("Request status returned ILVERR_NO_SPACE_LEFT");
				return false;
				
			case -21:
				Logging.log("Request status returned ILVERR_OUT_OF_FIELD");
				return false;
				
			case -61:
				Logging.log("Request status returned ILVERR_NO_LICENSE");
				return false;
				
			case -27:
				Logging.log("Request status returned ILVERR_CMDE_ABORTED");
				return false;
				
			case -6: 
				Logging.log("Request status returned ILVERR_TIMEOUT");
				dispatchUserMessageEvent(25, 0, 0, null);
				return false;
				
			case -24:
				Logging.log("Request status returned ILVERR_FIELD_INVALID");
				return false;
			
			case -23:
				Logging.log("Request status returned ILVERR_FIELD_NOT_FOUND");
				return false;
				
			case -11:
				Logging.log("Request status returned ILVERR_BIO_IN_PROGRESS");
				dispatchUserMessageEvent(28, 0, 0, null);
				return false;
				
			case -12:
				Logging.log("Request status returned ILVERR_CMD_INPROGRESS");
				dispatchUserMessageEvent(28, 0, 0, null);
				return false;
				
			case -57:
				Logging.log("Request status returned ILVERR_OPERATION_NOT_SUPPORTED");
				dispatchUserMessageEvent(31, 0, 0, null);
				return false;
				
			case -4:
				Logging.log("Request status returned ILVERR_INVALID_USER_ID");
				dispatchUserMessageEvent(20, 0, 0, null);
				return false;
				
			case -28:
				Logging.log("Request status returned ILVERR_SAME_FINGER");
				dispatchUserMessageEvent(26, 0, 0, null);
				return false;
				
			case -8:
				Logging.log("Request status returned ILVERR_ALREADY_ENROLLED");
				dispatchUserMessageEvent(19, 0, 0, null);
				return false;
				
			case -5:
				Logging.log("Request status returned ILVERR_INVALID_USER_DATA");
				dispatchUserMessageEvent(21, 0, 0, null);
				return false;
				
			case -34:
				Logging.log("Request status returned ILVERR_SECU");
				return false;
				
			case 0:
				Logging.log("Request status returned ILV_OK.");
				return true;
				
			default:
				Logging.log("Check request status failed: Unknown status: " + PritanexUtil.getHexString(returnCode));
				return false;
					
		}
	}

	@Override
	public void verifyFingerprint(byte[] data, int templateType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException{
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		// The calling thread becomes the registered scan thread, whether that is the caller itself
		// or a VerifyThread.
		fingerprintScanThread = Thread.currentThread();
		
		// The timeout comes from a stored integer preference and goes straight into the verify
		// command.
		FingerprintSagemILV verifyFingerprint = FingerprintSagemILVFactory.getVerifyFingerprint(data, templateType, PritanexBase.instance.getIntPreference("PritanexFingerprintPreferences.verifyTimeoutInt 0"));
		
		try
		{
			enterPassthrough();
				send(verifyFingerprint);
				
				FingerprintSagemILV response = read();
				if ((response.getI() == 0)) {
					Logging.log("Received invalid response from module in verify fingerprint. Aborting.");
					sendCancel();
				}
				byte[] value = response.getV();
				// 0x20 is the verify reply ID. processMatchingResults is told not to parse user
				// records, so a match dispatches message 14 with a null record.
				if(response.getI() == 0x20 && checkRequestStatus(value[0])){
					processMatchingResults(value, false);
					Logging.log("Verify fingerprint complete.");
				} else{
					Logging.log("Returned non ILV_VERIFY");
					Logging.log("" + response.getI());
				}
		}
		finally
		{
			fingerprintScanThread = null;
			exitPassthrough();
		}
	}
	
	@Override
	public void identifyFingerprint() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException{
		//Check if scan thread is active
		if (fingerprintScanThread != null) throw new PritanexBusyException();
		
		if(getModelSuffix() == "") throw new PritanexFunctionNotSupportedException();
		// Registers the scan thread, as verifyFingerprint does; the finally clears it.
		fingerprintScanThread = Thread.currentThread();
		
		FingerprintSagemILV identifyFingerprint = FingerprintSagemILVFactory.getIdentifyFingerprint(PritanexBase.instance.getIntPreference("PritanexFingerprintPreferences.identifyTimeoutInt 0"));
		
		try
		{
			enterPassthrough();
				send(identifyFingerprint);
				
				FingerprintSagemILV response = read();
				if ((response.getI() == 0)) {
					Logging.log("Received invalid response from module in identify fingerprint. Aborting.");
					sendCancel();
				}
				byte[] value = response.getV();
				// 0x22 is the identify reply ID. Records are parsed here, so a match can carry the
				// stored username and data.
				if(response.getI() == 0x22 && checkRequestStatus(value[0])){
					processMatchingResults(value, true);
					Logging.log("Identify fingerprint complete.");
				} else{
					Logging.log("Returned non ILV_IDENTIFY");
					Logging.log("" + response.getI());
				}
		}
		finally
		{
			fingerprintScanThread = null;
			exitPassthrough();
		}
	}
	
	/**
	 * value[1] is the matching result: 1 gives message 14, 2 gives 15, 5 gives 16, 34 gives 17, 35
	 * gives 18, and any other value dispatches nothing. Only result 1 with dispatchRecords reads
	 * the user ILVs from offset 6.
	 */
	private void processMatchingResults(byte[] value, boolean dispatchRecords){		
		switch(value[1]){
		case 1:
			if(dispatchRecords){
				// An ILV with ID 0x4 at offset 6 carries the username in its first getL() bytes.
				FingerprintSagemILV userID = new FingerprintSagemILV(value, 6); //Start at index 6 for user ID/data
				if(userID.getI() == 0x4){
					byte[] data = userID.getV();
					ByteArrayOutputStream username = new ByteArrayOutputStream();
					// Copies only the first getL() bytes, because getV() can hold more bytes after
					// the username.
					for(int i = 0; i < userID.getL(); i++){
						username.write(data[i]);
					}
					Logging.log("Username is: " + username.toString());
					//User data is present, parse value for data and create PritanexFingerprintUserRecord
					//Else dispatch without a user record
					if(data.length - userID.getL() > 0){
						// Bytes of getV() beyond the username are parsed as a second ILV; ID 0x14
						// holds the user data attached to the record. For example, getL() of 5 and
						// a 12-byte getV() give a second ILV parsed from offset 5.
						FingerprintSagemILV userData = new FingerprintSagemILV(data, userID.getL());
						if(userData.getI() == 0x14){
							PritanexFingerprintUserRecord userRecord = new PritanexFingerprintUserRecord(username.toString(), userData.getV());
							Logging.log("Data is: " + PritanexUtil.getHexString(userData.getV()));
							dispatchUserMessageEvent(14, 0, 0, userRecord);
						}
					}else{
						dispatchUserMessageEvent(14, 0, 0, null);
					}
				}
			}else dispatchUserMessageEvent(14, 0, 0, null);
			break;
			
		// Non-match results carry no record, so each dispatches its message with null.
		case 2:
			dispatchUserMessageEvent(15, 0, 0, null);
			break;
			
		case 5:
			dispatchUserMessageEvent(16, 0, 0, null);
			break;
			
		case 34:
			dispatchUserMessageEvent(17, 0, 0, null);
			break;
			
		case 35:
			dispatchUserMessageEvent(18, 0, 0, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs entirely on the host, with no passthrough or device access. The decoder yields an ARGB
	 * pixel array plus its dimensions.
	 */
	@Override
	public Bitmap decodeWSQFile(byte[] wsqData, boolean downsample) throws PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException
	{
		try
		{
			WsqDecoder.DecodedImage image = new WsqDecoder().decode(wsqData, downsample, null);
			Bitmap bmp = Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888);
			return bmp;
		}
		catch (Exception e)
		{
			// Any failure in decoding or bitmap creation is reported as this one I/O exception,
			// and the cause is dropped.
			throw new PritanexIOException("Error: WSQ image may be corrupt.");
		}
	}

	@Override
	public void abort() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException
	{
		// The flag is set only while a scan is registered; the scan thread acts on it at its next
		// packet read by sending a cancel.
		if(fingerprintScanThread != null){
			try{
				abort = true;
			}catch(Throwable e){
			}
		}else{
			Logging.log("Fingerprint scan thread was null when attempting to abort");
		}
	}
	
	@Override
	String getModelSuffix()
	{
		return "-SFP";
	}

	@Override
	String getDebugName()
	{
		return "FingerprintSagem";
	}
	
	/**
	 * Acquires exclusive access, which is held until exitPassthrough. If the send fails, access is
	 * released here before rethrowing, so callers whose try begins after this call are not left
	 * holding it.
	 */
	@Override
	protected void enterPassthrough() throws PritanexBusyException, PritanexNotConnectedException
	{
		//Transition to passthrough mode
		//command:  1 byte = 0xEC
		//bytes:    4 bytes, serial port baudrate, least significant byte first
		PritanexBase.acquireExclusiveAccess(this);

		try {
			// Stale packets and host-side input are dropped first, so that a leftover reply from
			// an earlier transaction is not read as the answer to this one.
			purgeUnreadPackets(); //Empty stored packets in Sagem packet parser queue
			
			ByteArrayOutputStream input = new ByteArrayOutputStream();
			input.write((byte) 0xEC);
			// For example, 115200 is 0x0001C200, which is sent as 0xEC, 0x00, 0xC2, 0x01, 0x00;
			// 9600 is sent as 0xEC, 0x80, 0x25, 0x00, 0x00.
			input.write(baudrate & 0xFF);
			input.write(baudrate >>> 8 & 0xFF);
			input.write(baudrate >>> 16 & 0xFF);
			input.write(baudrate >>> 24 & 0xFF);
			PritanexBase.send(this, input.toByteArray());
		} catch (PritanexNotConnectedException | PritanexBusyException e) {
			PritanexBase.releaseExclusiveAccess(this);
			throw e;
		}
	}
	
	/**
	 * Clears both the local parser state (queue, partial buffer, state 0) and the Pritanex's
	 * buffered input. Called only while exclusive access is held.
	 */
	private void purgeUnreadPackets() throws PritanexNotConnectedException, PritanexBusyException
	{
		unreadSagemPackets.removeAllElements();
		partialSagemPacket.reset();
		receiveState = 0;

		//Purge INs on the Pritanex as well so there's no junk responses to read.
		PritanexBase.purge(this);
	}
	
	@Override
	protected void exitPassthrough()
	{
		try
		{
			// The LED is switched off before the base class leaves passthrough, and any error from
			// it is swallowed so the base exit still runs.
			PritanexBase.turnOffOrangeLED();
		}
		catch (Exception e)
		{
			//Failing to turn off the LED is ignored.
		}
		
		super.exitPassthrough();
	}

	private void setBaudRate(int baudrate) throws PritanexBusyException
	{
		// The link is opened at 9600 regardless of the current value, with the transaction counter
		// restarted at 0.
		this.baudrate = 9600;
		requestCounter = 0;
		
		try
		{
			enterPassthrough();
		
			//Set the baudrate
			// 0xEE		1 byte
			PritanexBase.send(this, (byte)0xEE);
			// Waits 1.5 seconds after the 0xEE byte before the change-baud ILV is sent.
			Util.sleep(1500);
			
			FingerprintSagemILV changebaud = FingerprintSagemILVFactory.getChangeBaudRate(baudrate);
			send(changebaud);
			
			FingerprintSagemILV response = read();
			// Only a reply with ID 0xEE and status 0 switches the stored rate; otherwise later
			// passthroughs keep using 9600.
			if (response.getI() == (byte)0xEE && response.getV()[0] == 0x00)
			{
				Logging.log("Set baud rate success.");
				this.baudrate = 115200;
			}
		}
		catch (PritanexNotConnectedException e)
		{
			//There is no way to know if this worked.
		}
		finally
		{
			exitPassthrough();
		}
	}
	
	void setSensorWindowPosition() throws PritanexNotConnectedException, PritanexBusyException
	{
		// enterPassthrough is inside the try, so exitPassthrough runs even when entering fails.
		try
		{

			FingerprintSagemILV ilv = FingerprintSagemILVFactory.getSetWindowPosition();
			enterPassthrough();
			send(ilv);
			FingerprintSagemILV response = read();
			// getI() is a byte, so it widens with sign extension: (byte)0x91 becomes the int
			// 0xFFFFFF91, which is why the literal is written this way.
			if (response.getI() == 0xFFFFFF91 && response.getV()[0] == 0x00)
			{
				Logging.log("Set sensor window orientation success.");
			}
			else
			{
				Logging.log("Returned non ILV_MODIFY_MSO_CONFIG");
				Logging.log("" + response.getI());
			}
		}
		finally
		{
			exitPassthrough();
		}
	}
	
	@Override
	void updatePrefs() throws PritanexNotConnectedException
	{
		try {
			// UART modules have their baud rate changed first. A busy exception from setBaudRate
			// skips the window step, and any PritanexException from either step is swallowed.
			if(useUSBPacketisation == false) setBaudRate(115200); //Do not change baud rate on USB packetisation modules
			//Set other preferences.
			setSensorWindowPosition();
		} catch (PritanexException e) {
		}
	}
	
	/**
	 * Gets the serial number from the fingerprint module
	 * @return The serial number as a String
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	String getSerialNumber() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException{
		// Sends the security-configuration request with an empty parameter. The serial number is
		// read from the reply value through Util.subArray(value, 1, 24), and the reply must be
		// longer than 25 bytes.
		FingerprintSagemILV ilv = FingerprintSagemILVFactory.getSecurityConfiguration(new byte[] {});
		try{
			enterPassthrough();
			send(ilv);
			FingerprintSagemILV response = read();
			// A shorter reply yields a zero-length String instead of an exception.
			if(response.getV().length > 25 ){
				return new String(Util.subArray(response.getV(), 1, 24));
			}else{
				return new String();
			}
		}
		finally{
			exitPassthrough();
		}
	}
	
	/**
	 * Attempts to set the license for the device, throws if the license is wrong
	 * @param licenseData - SerialNumber PIN HashFile
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 * @throws PritanexFunctionNotSupportedException
	 */
	void setLicense(String licenseData) throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException{
		// The license string is split on single spaces into serial number, PIN and a hex hash
		// file. At least three parts are required.
		String[] license = licenseData.split(" ");
		if(license.length < 3) throw new IllegalArgumentException("Invalid license data");
		
		//Serial number must be 24 characters long
		while(license[0].length() < 24){
			// Left-pads with zeros to the 24 characters read from the module; for example "12345"
			// becomes nineteen zeros followed by "12345".
			license[0] = "0" + license[0];
		}
		
		FingerprintSagemILV ilv = FingerprintSagemILVFactory.getSecurityConfiguration(new byte[] {});
		try{
			enterPassthrough();
			send(ilv);
			FingerprintSagemILV response = read();
			// The serial comparison takes place only when the reply is long enough; with a short
			// reply the load continues without it.
			if(response.getV().length > 25 ){
				byte[] serial_serial = Util.subArray(response.getV(), 1, 24);
				String serialNumber = new String(serial_serial);
				if(!license[0].equals(serialNumber)){
					throw new IllegalArgumentException("Serial number did not match license information");
				}
			}
			
			// First 0xFE request with a two-byte value. Its reply is only logged.
			FingerprintSagemILV licenseILV = new FingerprintSagemILV((byte)0xFE);
			licenseILV.setV((byte)0x32, (byte)0x01);
			send(licenseILV);
			response = read();
			Logging.log("Response was: " + PritanexUtil.getHexString(response.toByteArray()));
			
			//Get license data===================================
			FingerprintSagemILV getLicenseDataILV = new FingerprintSagemILV((byte)0xFE);
			// Second 0xFE request. Its reply must have ID 0xFE and more than 3 value bytes before
			// the license is loaded.
			getLicenseDataILV.concatToValue(new byte[] {});
			send(getLicenseDataILV);
			response = read();
			
			if(response.getI() == (byte)0xFE && response.getV().length > 3){
				//Load licence =====================================
				FingerprintSagemILV loadILV = new FingerprintSagemILV((byte)0xFE);
				loadILV.concatToValue(new byte[] {});
				// Load payload: the padded serial, the PIN as raw string bytes, and the hash
				// decoded from hex.
				loadILV.concatToValue(license[0].getBytes());
				loadILV.concatToValue(license[1].getBytes());
				loadILV.concatToValue(Util.hexStringToByteArray(license[2].trim()));
				send(loadILV);
				response = read();
				
				// Success is a reply whose value contains no bytes. Any returned value is logged
				// and causes an IllegalArgumentException, and the finally still exits passthrough.
				if(Arrays.equals(response.getV(), new byte[] {})){
					Logging.log("Load license success");
				}else{
					Logging.log("Error: Load licence returned inner ILV: " + PritanexUtil.getHexString(response.getV()));
					throw new IllegalArgumentException("Load license failed, invalid license");
				}
				
			}else{
				Logging.log("Get license data failed, aborting");
			}
		}
		finally{
			exitPassthrough();
		}	
	}

	@Override
	protected void dispose()
	{
		// Pauses the calling thread for one second and does nothing else.
		Util.sleep(1000);
	}

	@Override
	void handleStatusChange(byte[] status, boolean finalChange)
	{
	}

	@Override
	protected byte[] getEnterPassthroughCommand()
	{
		// enterPassthrough in this class builds and sends its own 0xEC command.
		return null;
	}
	
	/**
	 * Parses a SAFRAN ILV to check for image data and dispatch accordingly.
	 * @param currentILV The ILV to parse
	 */
	private void dispatchImage(FingerprintSagemILV currentILV) {
		// Image header: rows are little-endian in bytes 2–3, columns in bytes 4–5, and byte 10
		// selects the encoding. Pixel data starts at offset 12, or at 24 for 0x9C (WSQ per the
		// log). Values shorter than 12 bytes are ignored.
		if(useUSBPacketisation){
			//Check for image header
			byte[] value = currentILV.getV();
			if(value.length >= 12){	
				// For example, value[2] = 0x90 and value[3] = 0x01 give 1 × 256 + 144 = 400 rows.
				// Util.unsigned keeps bytes above 0x7F positive.
				int rows = Util.unsigned(value[3]) * 256 + Util.unsigned(value[2]);
				int columns = Util.unsigned(value[5]) * 256 + Util.unsigned(value[4]);

				// Encoding byte → image type: 0x9C→3 (WSQ), 0x3C→2 (compressed), anything else→1
				// (uncompressed).
				switch(value[10]){
				case (byte) 0x9C:
					dispatchImageDataEvent(Util.subArray(value, 24), 3, rows, columns);
					break;
				case (byte) 0x3C:
					dispatchImageDataEvent(Util.subArray(value, 12), 2, rows, columns);
					break;
				default:
					dispatchImageDataEvent(Util.subArray(value, 12), 1, rows, columns);
					break;
				}
			}
		}else{ //Uart fingerprint Sagem
			// Over UART, ID 0x02 is dispatched as image type 4 without checking the encoding byte,
			// while 0x08 and 0x3D go through the encoding switch.
			if(currentILV.getI() == 0x02){
				//Check for image header
				byte[] value = currentILV.getV();
				if(value.length >= 12){	
					int rows = Util.unsigned(value[3]) * 256 + Util.unsigned(value[2]);
					int columns = Util.unsigned(value[5]) * 256 + Util.unsigned(value[4]);

					dispatchImageDataEvent(Util.subArray(value, 12), 4, rows, columns);
				}
			}else if(currentILV.getI() == 0x08 || currentILV.getI() == 0x3D){
				//Check for image header
				Logging.log("Dispatching full image");
				byte[] value = currentILV.getV();
				if(value.length >= 12){	
					int rows = Util.unsigned(value[3]) * 256 + Util.unsigned(value[2]);
					int columns = Util.unsigned(value[5]) * 256 + Util.unsigned(value[4]);

					switch(value[10]){
					case (byte) 0x9C:
						Logging.log("Returning WSQ image");
						dispatchImageDataEvent(Util.subArray(value, 24), 3, rows, columns);
						break;
					case (byte) 0x3C:
						Logging.log("Returning V1 compressed image");
						dispatchImageDataEvent(Util.subArray(value, 12), 2, rows, columns);
						break;
					default:
						Logging.log("Returning uncompressed image");
						dispatchImageDataEvent(Util.subArray(value, 12), 1, rows, columns);
						break;
					}
				}
			}else{
				Logging.log("Dispatch image function received unknown ILV or image header");
			}
		}//End UART	
	}
	
	/**
	 * Processes an ILV based on it's asynchronous message ID and dispatches the appropriate events.
	 * @param currentILV
	 * @return true if the operation should continue, false if it should be broken off.
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 */
	private boolean displayAsyncEvents(FingerprintSagemILV currentILV) throws PritanexNotConnectedException, PritanexBusyException{
		// Only ID 0x71 messages are examined; any other ILV returns true so the caller keeps
		// reading. A false return tells the caller to abandon the transaction.
		if(currentILV.getI() == 0x71){
			FingerprintSagemILV message;
			byte[] value;
			
			// A first value byte of -1 ends the operation at once.
			if(currentILV.getV()[0] == -1){
				return false;
			}
			// Abort is checked on every async message, so a cancel requested during a long scan
			// goes out at the next progress report.
			if(abort)
			{
				sendCancel();
				abort = false;
				return false;
			}
			// The inner message is an ILV that starts at offset 1 of the outer value.
			message = new FingerprintSagemILV(currentILV.getV(1));
			if(message.getI() == 0x01){
				int message_id = 0;
				value = message.getV();
				// Assembles a little-endian ID from getL() bytes; for example, value {0x03, 0x00}
				// gives 3, which dispatches message 4. IDs 0 to 8 map to messages 1 to 9, and
				// others dispatch nothing.
				for(int i = 0; i < message.getL(); i++){
					message_id = message_id | (value[i] << (i*8));
				}
				
				switch(message_id){
				case 0x00:
					dispatchUserMessageEvent(1, 0, 0, null);
					break;
				case 0x01:
					dispatchUserMessageEvent(2, 0, 0, null);
					break;
				case 0x02:
					dispatchUserMessageEvent(3, 0, 0, null);
					break;
				case 0x03:
					dispatchUserMessageEvent(4, 0, 0, null);
					break;
				case 0x04:
					dispatchUserMessageEvent(5, 0, 0, null);
					break;
				case 0x05:
					dispatchUserMessageEvent(6, 0, 0, null);
					break;
				case 0x06:
					dispatchUserMessageEvent(7, 0, 0, null);
					break;
				case 0x07:
					dispatchUserMessageEvent(8, 0, 0, null);
					break;
				case 0x08:
					dispatchUserMessageEvent(9, 0, 0, null);
					break;
				}
			}else if(message.getI() == 0x02){
				dispatchImage(message);
			}else if(message.getI() == 0x04){
				value = message.getV();
				// value[0] and value[1] are passed as the event parameters. When value[2] is 0,
				// value[0] of 0 gives message 12 and 1 gives 13; every other combination gives 11.
				if(value[0] == 0x00 && value[2] == 0x00){
					dispatchUserMessageEvent(12, value[0], value[1], null);
				}else if(value[0] == 0x01 && value[2] == 0x00){
					dispatchUserMessageEvent(13, value[0], value[1], null);
				}else{
					dispatchUserMessageEvent(11, value[0], value[1], null);
				}
			}else if(message.getI() == 0x08){ // Complete image
				dispatchImage(message);
			}else if(message.getI() == 0x40){
				// 0x40 and 0x80 carry a single unsigned byte, reported as messages 23 and 24.
				dispatchUserMessageEvent(23, Util.unsigned(message.getV()[0]), 0, null);
			}else if(message.getI() == (byte)0x80){
				dispatchUserMessageEvent(24, Util.unsigned(message.getV()[0]), 0, null);
			}else {
				Logging.log("Received unknown async message. Breaking operation.");
				Logging.log("Async message ID was: " + PritanexUtil.getHexString(message.getI()));
				// An unrecognised inner ID stops the whole transaction, not just this message.
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Read SAFRAN ILV
	 * @return The received ILV, or an ILV with ID 0 if the read failed
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexBusyException 
	 */
	private FingerprintSagemILV read() throws PritanexNotConnectedException, PritanexBusyException{
		// USB: each packet is read with a 3-second timeout. Async packets go to displayAsyncEvents
		// and the loop continues; the first non-async valid packet is returned, and an invalid
		// packet or a false from displayAsyncEvents yields an ID-0 ILV.
		if(useUSBPacketisation){ // USB
			FingerprintSagemPacket packet;
			do{
				packet = readUSBSagemPacket(3000);
				// After a cancel is sent the loop keeps reading, so the module's next packet still
				// decides the outcome.
				if(abort)
				{
					sendCancel();
					abort = false;
				}
				if(packet.isValidPacket())
				{
					Logging.log("FingerprintSagem read valid packet");
					if(!packet.isAsyncMessage())
					{
						Logging.log("Returning valid ILV");
						return packet.getILV();
					}
					else
					{
						Logging.log("Packet is async message");
					}
				}
				else
				{
					Logging.log("Received invalid packet in FingerprintSagem read() over USB, aborting");
					return new FingerprintSagemILV((byte)0x00);
				}
			} while(displayAsyncEvents(packet.getILV()));
			//displayAsyncEvents returned false, return invalid ILV to signify bad transaction
			Logging.log("Packet was not valid async message, aborting");
			return new FingerprintSagemILV((byte)0x00);
		}else{ //UART
			//Read packets until a complete ILV is received
			FingerprintSagemILV message;
			// UART: attempts counts invalid or unrecognised packets, and the fifth one returns an
			// ID-0 ILV. A first or intermediate packet resets the count.
			int attempts = 0;
			ByteArrayOutputStream value = new ByteArrayOutputStream();
			FingerprintSagemPacket packet;
			do{
				packet = readSerialSagemPacket(3000);
				if(abort)
				{
					sendCancel();
					abort = false;
				}
				//Check packet status
				if(packet.isValidPacket()){
					if(packet.isSinglePacket()){ //Valid, single packet
						
						if(!packet.isAsyncMessage())
						{
							//Return message
							value.reset();
							return(packet.getILV());
						}
						else if(displayAsyncEvents(packet.getILV()) == false)
						{
							return new FingerprintSagemILV((byte)0x00);
						}
						
					}else if(packet.isFirstPacket() || packet.isIntermediatePacket()){ //Valid packet, may be followed by more
						// Data from first and intermediate packets accumulates in value, and the
						// last packet completes the ILV.
						value.write(packet.getData());
						attempts = 0;
						// The partial buffer is parsed as an ILV only to read its ID and declared
						// length for the progress report.
						message = new FingerprintSagemILV(value.toByteArray());
						if(message.getI() == 0x21){
							// Progress on an enrol reply: for example, a declared length of 10000
							// and 5007 bytes so far give (5007 − 7) / 10000 × 100 = 50%. The
							// result is clamped to 0–100.
							float percentage = ((float)(value.size() - 7)) / ((float)message.getL()) * 100;
							int percent = (int)percentage;
							if(percent < 0)  percent = 0;
							else if(percent > 100) percent = 100;
							dispatchUserMessageEvent(22, percent, 100, null);
						}
						
					}else if(packet.isLastPacket()){
						value.write(packet.getData());
						message = new FingerprintSagemILV(value.toByteArray());
						// The buffer is cleared so that a multi-packet async message does not leak
						// into the next ILV.
						value.reset();
						
						if(message.getI() == 0x71){
							if(displayAsyncEvents(message) == false)
							{
								return new FingerprintSagemILV((byte)0x00);
							}
						}else{
							// A completed enrol reply reports 100% before it is returned.
							if(message.getI() == 0x21) dispatchUserMessageEvent(22, 100, 100, null);
							return(message);
						}
					}else{
						Logging.log("Received packet with unknown ID.");
						attempts = attempts + 1;
					}
				}else{
					Logging.log("Received empty or invalid packet, incremented attempts.");

					attempts++;
				}
			}while(attempts < 5);
			Logging.log("Failed 5 times, returning invalid ILV");
			return new FingerprintSagemILV((byte)0x00); 
		}
	}
	
	/**
	 * Reads one USB Sagem Packet and parses it into a packet object
	 * @param waitTime Read timeout in milliseconds
	 * @return One packet of type FingerprintSagemPacket
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private FingerprintSagemPacket readUSBSagemPacket(int waitTime) throws PritanexNotConnectedException, PritanexBusyException{
		// Each host read must be longer than 13 bytes and start with 0xD1, which is stripped. A
		// packet is complete when it ends with EN; otherwise further reads, each with a 1.5-second
		// timeout, are stripped of their 0xD1 and appended until EN arrives.
		FingerprintSagemPacket packet;
		byte[] data = PritanexBase.read(this, waitTime);
		if(data.length > 13 && data[0] == (byte)0xD1){
			if(data[1] == 0x53 && data[2] == 0x59 && data[3] == 0x4E && data[4] == 0x43){ //SYNC
				Logging.log("ReadUSBSagemPacket found packet SYNC header");
				if(!(data[data.length - 2] == 0x45 && data[data.length - 1] == 0x4E)){
					//Did not receive EN on response packet
					Logging.log("Did not receive EN on response packet, reading more packets");
					ByteArrayOutputStream fullPacket = new ByteArrayOutputStream();
					fullPacket.write(Util.subArray(data, 1));
					byte[] responseExt;
					do{
						responseExt = PritanexBase.read(this, 1500);
						// A continuation without the 0xD1 prefix, or with fewer than 2 bytes,
						// abandons the whole packet with an ID-0 result.
						if(responseExt.length > 1 && responseExt[0] == (byte)0xD1){
							fullPacket.write(Util.subArray(responseExt, 1));
						}
						else{
							Logging.log("Breaking operation - responseExt was: " + PritanexUtil.getHexString(responseExt));
							return new FingerprintSagemPacket((byte)0x00);
						}
					}while(!(responseExt[responseExt.length - 2] == 0x45 && responseExt[responseExt.length - 1] == 0x4E)); //Check for EN
					packet = new FingerprintSagemPacket(fullPacket.toByteArray(), useUSBPacketisation);
				}
				else //Found SYNC header and EN
				{
					Logging.log("ReadUSBSagemPacket found EN, returning packet");
					packet = new FingerprintSagemPacket(Util.subArray(data, 1), useUSBPacketisation);
				}
			}else{
				Logging.log("Did not find SYNC at start of packet: " + PritanexUtil.getHexString(data));
				packet = new FingerprintSagemPacket((byte)0x00);
			}
		}else{
			Logging.log("Read did not contain D1 header or length was less than 13 bytes: " + PritanexUtil.getHexString(data));
			packet = new FingerprintSagemPacket((byte)0x00);
		}

		return packet;
	}

	/**
	 * Reads one serial port Sagem Packet and parses it into a packet object
	 * @return One packet of type FingerprintSagemPacket
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private FingerprintSagemPacket readSerialSagemPacket(long timeout) throws PritanexNotConnectedException, PritanexBusyException{
		// A single host read can hold several packets, so queued ones from an earlier call are
		// handed out first. Otherwise bytes are read and parsed until at least one packet is
		// queued or the timeout runs out; on timeout the queue is empty and an ID-0 packet
		// results.
		FingerprintSagemPacket packet = checkUnreadSerialPackets();
		if(packet.isValidPacket()){
			return packet;
		}else{
			long startTime = System.currentTimeMillis(); 
			
	    	byte[] rec;
	    	ByteArrayInputStream reader;
			do{
				// The remaining wait is recomputed on each pass, so the timeout covers all reads
				// in this call together.
				long timeToWait = timeout - (System.currentTimeMillis() - startTime);
				if (timeToWait <= 0)
				{
					break;
				}
				
				//Read a packet
				rec = PritanexBase.read(this, timeToWait); //Wait for a packet
				
				reader = new ByteArrayInputStream(rec);

				//Each read must begin with the 0xD1 header
				if(reader.available() > 0){
					// The 0xD1 prefix is consumed here. A read without it discards the packet
					// being assembled and is skipped entirely.
					if((byte)reader.read() != (byte)0xD1){
						
						//Bad packet began. Throw it out.
						partialSagemPacket.reset();
						continue;
					}
				}

				//Parse bytes
				byte currByte;
	            while(reader.available() > 0){
	                currByte = (byte)reader.read();
	                // A full packet is 0x02, a header byte, a length byte (escaped by 0x1B when
	                // needed), data, then 0x1B 0x03. For example, 0x02, 0x61, 0x10, data…, 0x1B,
	                // 0x03 moves the state 0→1→2→4, goes to 5 on 0x1B and queues the packet on
	                // 0x03.
	                switch (receiveState)
	                {
	                	case 0: //Waiting for start of packet.
	                    case 6: //Just finished a packet, waiting for next packet.
	                        if (currByte == (byte)0x02)
	                        {
	                            partialSagemPacket.reset();
	                            partialSagemPacket.write((byte)currByte);
	                            receiveState = 1;
	                        }
	                        break;

	                    case 1: //Waiting for end of fixed header.
	                        partialSagemPacket.write((byte)currByte);
	                        // Marker 0xE2 or 0xE4 right after 0x02 denotes a short packet: one
	                        // more byte, or two when the first is 0x1B, completes it without a
	                        // length or a 0x1B 0x03 end.
	                        if (currByte == (byte)0xE2 || currByte == (byte)0xE4)
	                        {
	                            //Short packet, one more byte follows (two if it is escaped).
	                            currByte = (byte) reader.read();
	                            partialSagemPacket.write((byte)currByte);

	                            if (currByte == (byte)0x1B)
	                            {
	                                currByte = (byte) reader.read();
	                                partialSagemPacket.write((byte)currByte);
	                            }

	                            unreadSagemPackets.addElement(partialSagemPacket.toByteArray());
	                            partialSagemPacket.reset();
	                            receiveState = 6;
	                        }
	                        else
	                        {
	                            //Those are the length bytes.
	                            receiveState = 2;
	                        }
	                        break;

	                    // After a 0x1B in the length, the next byte is taken unconditionally in
	                    // state 3.
	                    case 2: //Waiting for ESC in length.
	                        partialSagemPacket.write((byte)currByte);
	                        if (currByte == (byte)0x1B)
	                        {
	                            //Length has an ESC, escaped length bytes.
	                            receiveState = 3;
	                        }
	                        else
	                        {
	                            //Not escaped length bytes.
	                            receiveState = 4;
	                        }
	                        break;

	                    case 3: //Waiting for length escaped second byte.
	                        partialSagemPacket.write((byte)currByte);

	                        //Always not escaped after.
	                        receiveState = 4;
	                        break;

	                    // Data bytes are stored as they come; only 0x1B can start the end
	                    // sequence.
	                    case 4: //Waiting for ESC in data.
	                        partialSagemPacket.write((byte)currByte);
	                        if (currByte == (byte)0x1B)
	                        {
	                            //Probably closing data, but escaped ESC could be in data so check next.
	                            receiveState = 5;
	                        }
	                        break;

	                    // 0x1B followed by 0x03 closes the packet; 0x1B followed by anything else
	                    // was data, and parsing resumes in state 4.
	                    case 5: //Waiting for end of packet.
	                        partialSagemPacket.write((byte)currByte);
	                        if (currByte == (byte)0x03)
	                        {
	                            //End of packet, store it and reset for next.
	                        	unreadSagemPackets.addElement(partialSagemPacket.toByteArray());
	                            partialSagemPacket.reset();
	                            receiveState = 6;
	                        }
	                        else
	                        {
	                            //False alarm, escaped ESC in data.
	                            receiveState = 4;
	                        }
	                        break;
	                }
	            }
			}while(unreadSagemPackets.size() == 0);
			
			// Takes the oldest packet queued by the loop; it also sends the ACK or NACK for it.
			packet = checkUnreadSerialPackets();
			
		}
		
		return packet;
	}
	
	
	/**
	 * Dequeues the oldest raw packet. A valid packet that is not itself an ACK or NACK is
	 * acknowledged with its own request counter, and an invalid one is NACKed; requestCounter is
	 * then moved forward. An empty queue yields an ID-0 packet.
	 */
	private FingerprintSagemPacket checkUnreadSerialPackets() throws PritanexNotConnectedException, PritanexBusyException{
		FingerprintSagemPacket packet;
		if(!unreadSagemPackets.isEmpty()){
			byte[] data = unreadSagemPackets.firstElement();
			unreadSagemPackets.removeElementAt(0);
			packet = new FingerprintSagemPacket(data, useUSBPacketisation);
			//Send ACK for a valid packet, NACK for an invalid one
			if(packet.isValidPacket()){
				// The counter moves only when RC is at or ahead of it, compared unsigned, or on
				// the 0xFF→0x00 wrap; it becomes RC + 1. For example, 5 and RC 5 give 6, 0xFF and
				// RC 0x00 give 1, and 0xFE and RC 0xFF give 0x00.
				byte RC = packet.getRequestCounter();
				//Check if packet has been acked or NACKED.
				if(!packet.isACK() && !packet.isNACK()){
					//Not been ACK'd already, send ack now.
					ACKpacket.setRequestCounter(RC);
					
					// Host input is purged before the ACK is sent so that stale bytes are not read
					// as the next response.
					PritanexBase.purge(this);
					PritanexBase.sendPassthrough(this, ACKpacket.processILVToSend(useUSBPacketisation));
				}

				//Always fast forward.
				if((requestCounter & 0xFF) <= (RC & 0xFF) || (requestCounter == (byte)0xFF && RC == 0x00) ){
					RC++;
					requestCounter = RC;
				}
			}else{
				// An invalid packet is NACKed with the counter it carried, and requestCounter is
				// set to RC itself rather than RC + 1.
				byte RC = packet.getRequestCounter();
				if(!packet.isACK() && !packet.isNACK()){
					NACKpacket.setRequestCounter(RC);
					PritanexBase.purge(this);
					PritanexBase.sendPassthrough(this, NACKpacket.processILVToSend(useUSBPacketisation));
				}
				if((requestCounter & 0xFF) <= (RC & 0xFF) || (requestCounter == (byte)0xFF && RC == 0x00) ){

					requestCounter = RC;
				}
				Logging.log("checkUnreadPacket found invalid packet in queue.");
				packet = new FingerprintSagemPacket((byte)0x00);
			}
		}else{
			packet = new FingerprintSagemPacket((byte)0x00);
		}
		
		return packet;
	}	
	
	

	/**
	 * Sends one SAFRAN ILV
	 * @param data The ILV to be sent
	 * @throws PritanexNotConnectedException
	 * @throws PritanexBusyException
	 */
	private void send(FingerprintSagemILV data) throws PritanexNotConnectedException, PritanexBusyException{
		// USB: one packet with ID 0 and counter 0, sent without waiting for an acknowledgement.
		// UART: up to 1024 bytes go in a single packet, while longer ILVs are split into first,
		// middle and last packets that share the current requestCounter. Each UART packet waits
		// for its ACK in sendSerialSagemPacket.
		if(useUSBPacketisation){ //USB
			FingerprintSagemPacket packet  = new FingerprintSagemPacket((byte)0x00, (byte)0x00, data);
			PritanexBase.sendPassthrough(this, packet.processILVToSend(useUSBPacketisation));
		}else{ //UART
			FingerprintSagemPacket packet;
			
			if(data.size() <= 1024){
				packet = new FingerprintSagemPacket((byte)0x61, requestCounter, data);
				//send single packet
				sendSerialSagemPacket(packet);
			}else{ //Multi-packet command set
				//Break packet into chunks of 1024 bytes
				int numPackets = (int)Math.ceil((float)data.size() / (float)1024);
				ByteArrayOutputStream fullPacket = new ByteArrayOutputStream();
				// For example, 2500 bytes give ceil(2500 / 1024) = 3 packets: bytes 0–1023,
				// 1024–2047 and 2048–2499 (452 bytes); 1025 bytes give 2 packets, the second
				// holding 1 byte.
				for(int j = 0; j < numPackets; j++){
					int startIndex = j * 1024;
					if(j == 0){ //First packet
						//Send the first 1024 bytes of data
						fullPacket.write(data.toByteArray(), startIndex, 1024);
						packet = new FingerprintSagemPacket((byte)0x41, requestCounter, fullPacket.toByteArray());
						fullPacket.reset();
						sendSerialSagemPacket(packet);
					}else if(j == numPackets - 1){ //Last packet
						//Last packet won't necessarily have 1024 bytes of data, read to the end of array
						fullPacket.write(data.toByteArray(), startIndex, data.size() - startIndex);
						packet = new FingerprintSagemPacket((byte)0x21, requestCounter, fullPacket.toByteArray());
						fullPacket.reset();
						sendSerialSagemPacket(packet);
					}else{ //Mid packet
						//Middle packet will always have 1024 bytes of data
						fullPacket.write(data.toByteArray(), startIndex, 1024);
						packet = new FingerprintSagemPacket((byte)0x01, requestCounter, fullPacket.toByteArray());
						fullPacket.reset();
						sendSerialSagemPacket(packet);
					}
				}
				
			}
		}
	}
	
	/**
	 * Send Sagem packet over UART
	 * @param packet
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexBusyException 
	 */
	private void sendSerialSagemPacket(FingerprintSagemPacket packet) throws PritanexNotConnectedException, PritanexBusyException{
		// Sends and waits up to 2 seconds for an answer, repeating until an ACK arrives. An async
		// message triggers a resend without counting an attempt; a NACK or invalid reply counts
		// one. Five counted attempts end in PritanexNotConnectedException.
		FingerprintSagemPacket response;
		int attempts = 0;
		do{
			// Input is purged before each transmission so that an old ACK is not taken for this
			// one.
			PritanexBase.purge(this);
			PritanexBase.sendPassthrough(this, packet.processILVToSend(useUSBPacketisation));
			response = readSerialSagemPacket(2000);
			if(response.isValidPacket()){
				if(response.isAsyncMessage()){
					Logging.log("sendSagemPacket received async message while waiting for ACK");
					if(displayAsyncEvents(response.getILV())){
						// continue in a do-while jumps to the attempts test, so resends after
						// async messages are still bounded by the attempt limit.
						continue; //Try the send again.
					}else{
						Logging.log("sendSagemPacket displayAsyncEvents returned error, aborting.");
						return;
					}
				}else if(response.isACK()){
					return; //Great, command was successful.
				}else if(response.isNACK()){
					Logging.log("FingerprintSagem sendSagemPacket command recieved NACK");
					attempts++;
					continue;
				}else{
					Logging.log("sendSagemPacket received unexpected response to a sent message");
				}
			}else{
				Logging.log("FingerprintSagem sendSagemPacket command received unknown ID while waiting for ACK/NACK: " + PritanexUtil.getHexString(packet.getPacketID()));
				attempts++;
				// From the third invalid reply on, the local counter is bumped once per failure.
				if(attempts > 2) requestCounter++; //increase counter to sync with module
			}

		}while(attempts <5);
		Logging.log("FingerprintSagem send command failed 5 times");

		throw new PritanexNotConnectedException();
	}
	

	/**
	 * Sends a cancel command.
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexBusyException 
	 */
	private void sendCancel() throws PritanexNotConnectedException, PritanexBusyException{
		// Sent as a single packet with no wait for an ACK. Input is purged first so the next read
		// starts clean.
		FingerprintSagemILV ilv = FingerprintSagemILVFactory.getCancel();
		FingerprintSagemPacket packet;
		// The packet uses the current counter, and requestCounter is then incremented for the next
		// transaction.
		packet = new FingerprintSagemPacket((byte)0x61, requestCounter++, ilv);
		PritanexBase.purge(this);
		PritanexBase.sendPassthrough(this, packet.processILVToSend(useUSBPacketisation));
	}
	
	/**
	 * Carries the enrol arguments to a worker that runs sagemEnrolFingerprint. Not-supported and
	 * busy exceptions become user messages 31 and 28, and a lost connection is ignored.
	 */
	private class EnrolThread extends Thread
	{
		int templateType;
		int imageType;
		int numAcquisitions;
		int numFingers;
		boolean saveRecord;
		PritanexFingerprintUserRecord userRecord;
		
		EnrolThread(int templateType, int imageType, int numAcquisitions, int numFingers, boolean saveRecord, PritanexFingerprintUserRecord userRecord)
		{
			this.templateType = templateType;
			this.imageType = imageType;
			this.numAcquisitions = numAcquisitions;
			this.numFingers = numFingers;
			this.saveRecord = saveRecord;
			this.userRecord = userRecord;
		}
		
		@Override
		public void run()
		{
			try
			{
				sagemEnrolFingerprint(templateType, imageType, numAcquisitions, numFingers, saveRecord, userRecord);
			}
			catch (PritanexFunctionNotSupportedException e)
			{
				dispatchUserMessageEvent(31, 0, 0, null);
			}
			catch (PritanexNotConnectedException e)
			{
				//That's ok
			}
			catch (PritanexBusyException e)
			{
				dispatchUserMessageEvent(28, 0, 0, null);
			}
		}
	}
	
	/**
	 * Runs verifyFingerprint on a worker thread and maps its exceptions to user messages the same
	 * way EnrolThread does.
	 */
	private class VerifyThread extends Thread
	{
		byte[] data;
		int templateType;
		
		VerifyThread(byte[] data, int templateType)
		{
			this.data = data;
			this.templateType = templateType;
		}
		
		@Override
		public void run()
		{
			try
			{
				verifyFingerprint(data, templateType);
			}
			catch (PritanexFunctionNotSupportedException e)
			{
				dispatchUserMessageEvent(31, 0, 0, null);
			}
			catch (PritanexNotConnectedException e)
			{
				//That's ok
			}
			catch (PritanexBusyException e)
			{
				dispatchUserMessageEvent(28, 0, 0, null);
			}
		}
	}
	
	/**
	 * Runs identifyFingerprint on a worker thread with the same exception-to-message mapping as
	 * the other workers.
	 */
	private class IdentifyThread extends Thread
	{		
		IdentifyThread()
		{
		}
		
		@Override
		public void run()
		{
			try
			{
				identifyFingerprint();
			}
			catch (PritanexFunctionNotSupportedException e)
			{
				dispatchUserMessageEvent(31, 0, 0, null);
			}
			catch (PritanexNotConnectedException e)
			{
				//That's ok
			}
			catch (PritanexBusyException e)
			{
				dispatchUserMessageEvent(28, 0, 0, null);
			}
		}
	}
}
