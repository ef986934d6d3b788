/*
 * Runs a guided hardware production test for the connected reader and shows a green mark for each
 * check that passes. The start button starts a worker thread that splits the model string into
 * per-technology digits and suffixes, then runs the checks in a fixed order. Each check registers
 * a device listener and blocks on a shared monitor. A callback sets testSuccess and wakes the
 * worker, and the worker then reads the flag and throws if it is false. Pressing the stop button,
 * pausing the fragment, or some failing callbacks wake the worker with testSuccess false, which
 * ends the run through the worker's catch block.
 */
package com.pritanex.ui.utilities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.Pritanex;
import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexBarcode;
import com.pritanex.PritanexBarcodeListener;
import com.pritanex.PritanexBusyException;
import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexException;
import com.pritanex.PritanexFingerprint;
import com.pritanex.PritanexFingerprintListener;
import com.pritanex.PritanexFingerprintUserRecord;
import com.pritanex.PritanexFunctionNotSupportedException;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexMagstripe;
import com.pritanex.PritanexMagstripeListener;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexPassport;
import com.pritanex.PritanexPassportListener;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexProxcardListener;
import com.pritanex.PritanexResponseAPDU;
import com.pritanex.PritanexSignatureCapture;
import com.pritanex.PritanexSignatureCaptureListener;
import com.pritanex.PritanexSignatureCapturePoint;
import com.pritanex.PritanexSmartcard;
import com.pritanex.PritanexSmartcardException;
import com.pritanex.PritanexSmartcardListener;
import com.pritanex.PritanexSmartcardNoCardPresentException;
import com.pritanex.PritanexSmartcardSession;
import com.pritanex.PritanexUtil;
import com.pritanex.Logging;
import com.pritanex.R;
import com.pritanex.Util;
import com.pritanex.ui.demos.PritanexDemoFragment;

import java.util.Arrays;

/**
 * Production Test
 * 
 * This will do an automated check of the Pritanex.
 * The automation process asks user to press buttons and scan cards dependent on the ODC model
 */
public class PritanexProductionTestFragment extends PritanexDemoFragment {
	Button startButton;
	Button scanButton;
	/**
	 * Set from the device on connect and cleared to empty on disconnect. runTestProcess parses it,
	 * so an empty value makes the test fail at once.
	 */
	String model = "";
	Context context;
	/**
	 * Shared between the worker thread and the listener callbacks. A callback sets it true before
	 * calling unlock. Each check reads it after waking, then resets it to false so a passed check
	 * cannot carry a true into the next one.
	 */
	private boolean testSuccess = false;
	/**
	 * Decides whether the start button starts or stops a run. It is cleared on stop, pause,
	 * disconnect, failure and completion.
	 */
	private boolean testRunning = false;
	/**
	 * Proxcard type a scan must match while useExpectedType is true. Only testRFID case 2 sets it,
	 * to 27 and then 28.
	 */
	private int expectedType = -1;
	private boolean useExpectedType = false;
	/**
	 * Tells the scan button which device to trigger. The checks set it before waiting and put it
	 * back to None afterwards.
	 */
	private enum TestType {
		None,
		Barcode, 
		Proxcard
	}

	@Override
	public void pritanexConnectedEvent() {
		setText(R.id.productiontest_connectedLabel, "Pritanex connected");
		try {
			// If the device reports not connected, model keeps its earlier value, which is empty
			// after a disconnect.
			model = Pritanex.getInstance().getModel();
		} catch (PritanexNotConnectedException e) {}
		setText(R.id.productiontest_modelLabel, "Model: "+model);
	}
	
	@Override
	public void pritanexDisconnectedEvent() {
		setText(R.id.productiontest_connectedLabel, "Pritanex disconnected");
		setText(R.id.productiontest_modelLabel, "Model:");
		model = "";
		// The run state and labels are reset only while a test is running. An idle screen just
		// shows the new connection status.
		if(testRunning){
			testRunning = false;
			testSuccess = false;
			setText(R.id.productiontest_startbutton, "Start test");
			setText(R.id.productiontest_errortext, "Pritanex disconnected");
		}
	}
	
	@Override
	public boolean isSupported() {
		return true;
	}
	
	@Override
	public String toString() {
		return "Production Test";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_pritanex_productiontest, container, false);
		
		context = getActivity();
		// Without an activity the buttons are never wired, so the test cannot be started from this
		// view.
		if(context!=null){
			startButton = (Button)ret.findViewById(R.id.productiontest_startbutton);
			scanButton = (Button)ret.findViewById(R.id.productiontest_scanbutton);
			startButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!testRunning){
						clear();
						testRunning = true;
						setText(R.id.productiontest_startbutton, "Stop test");
						// The checks block in lock(), so they run on their own thread to keep the
						// click handler from waiting on the hardware.
						new Thread()
						{
							public void run() {
								try {
									runTestProcess();
								} catch (PritanexException e) {
									// Only PritanexException is handled here. Runtime exceptions
									// from parsing the model string are not caught by this block.
									testRunning = false;
									testSuccess = false;
									setText(R.id.productiontest_errortext, e.toString());
									setText(R.id.productiontest_startbutton, "Start test");
								}
							};
						}.start();
					}
					else {
						// Stop path: clearing testSuccess before unlock makes the waiting check
						// wake, find false and throw. For example, stopping during the left-button
						// step throws "Left button test failed", and the worker's catch shows that
						// text.
						testRunning = false;
						testSuccess = false;
						unlock();
						setText(R.id.productiontest_startbutton, "Start test");
					}
				}
		    });
			scanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A trigger call goes to the device on a separate thread. Its failures are
					// dropped, so the user can simply press scan again.
					new Thread()
					{
						public void run() {
							try {
								// Only barcode and proxcard steps set testType. Outside those
								// steps it is None, and pressing scan does nothing.
								switch(testType){
								case Barcode:
									PritanexBarcode.getInstance().trigger(true);
									break;
								case Proxcard:
									PritanexProxcard.getInstance().trigger(true);
									break;
								default:
									break;
								}
								
							} catch (PritanexException e) {
								//ignore
							}
						};
					}.start();
				}
		    });
		}
		
		return ret;
	}
	
	/**
	 * Monitor shared by every check. The worker waits on it, and callbacks, stop and onPause
	 * notify it.
	 */
	private final Object lock = new Object(); 
	/**
	 * Wakes every thread waiting in lock(). It sets no result itself, so callers set testSuccess
	 * first.
	 */
	private void unlock(){
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	/**
	 * Blocks the calling thread until unlock() runs on another thread. An interrupt also returns,
	 * leaving testSuccess unchanged.
	 */
	private void lock(){
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				//ignore
			}
		}
	}
	
	/**
	 * Hides every pass mark and result panel and empties the message, so a new run starts from a
	 * blank screen.
	 */
	private void clear(){
		hideView(R.id.productiontest_buttonsok);
		hideView(R.id.productiontest_barcodeok);
		hideView(R.id.productiontest_smartcardok);
		hideView(R.id.productiontest_magstripeok);
		hideView(R.id.productiontest_ocrok);
		hideView(R.id.productiontest_rfidok);
		hideView(R.id.productiontest_fingerprintok);
		hideView(R.id.productiontest_sigcapok);
		
		hideView(R.id.productiontest_barcoderesult);
		hideView(R.id.productiontest_smartcardresult);
		hideView(R.id.productiontest_magstriperesult);
		hideView(R.id.productiontest_ocrresult);
		
		setText(R.id.productiontest_errortext, "");
	}
	
	/**
	 * The model's second dash-separated part holds one digit per technology after its first
	 * character. Later parts are suffixes. For example, "X-A123-SE" gives barcode "1", other tech
	 * "2", RFID "3" and suffixes ["SE"]. A second part shorter than four characters, or a
	 * non-digit there, throws a runtime exception rather than a PritanexException.
	 */
	void runTestProcess() throws PritanexIOException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
		hideView(R.id.productiontest_success);
		String[] modelParts = model.split("-");
		// A disconnected device leaves model empty. "".split("-") gives one element, so the run
		// stops here with a PritanexIOException that the worker shows.
		if(modelParts.length<2)
			throw new PritanexIOException("Model number processing error, please check connection");
		String barcodeType = modelParts[1].substring(1, 2);
		String otherTechType = modelParts[1].substring(2, 3);
		String rfidType = modelParts[1].substring(3, 4);
		String suffixes[] = new String[0];
		if(modelParts.length>2)
			suffixes = Arrays.copyOfRange(modelParts, 2, modelParts.length);
		// Each check throws on failure, so the first failing check ends the run. The success mark
		// and reset below are reached only when every check passes.
		testTechnologies(barcodeType, otherTechType, rfidType, suffixes);
		showView(R.id.productiontest_success);
		setText(R.id.productiontest_startbutton, "Start test");
		testRunning = false;
	}
	
	void testTechnologies(String barcodeType, String otherTechType, String rfidType, String[] suffixes) 
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexIOException 
	{
		// Buttons are always tested first. The barcode and RFID checks are skipped when their
		// digit is 0. The other-tech digit is always passed on, and a 0 there selects no check.
		testButtons();
		if(Integer.parseInt(barcodeType)>0)
			testBarcode(barcodeType);
		testOtherTech(otherTechType);
		if(Integer.parseInt(rfidType)>0)
			testRFID(rfidType, suffixes);
		if(suffixes.length>0)
			testSuffixes(suffixes);
	}
	  
	/**
	 * The check is done in two stages, left then right. Each listener is added just before waiting
	 * and removed right after, so a press counts only for the stage being shown.
	 */
	void testButtons() throws PritanexIOException{
		showView(R.id.productiontest_errortext);
		setText(R.id.productiontest_errortext, "Press left button");
		Pritanex.getInstance().addButtonListener(leftButtonListener);
		lock();
		Pritanex.getInstance().removeButtonListener(leftButtonListener);
		if(!testSuccess)
			throw new PritanexIOException("Left button test failed");
		// Reset so that the left press cannot satisfy the right-button stage.
		testSuccess = false;
		setText(R.id.productiontest_errortext, "Press right button");
		Pritanex.getInstance().addButtonListener(rightButtonListener);
		lock();
		Pritanex.getInstance().removeButtonListener(rightButtonListener);
		if(!testSuccess)
			throw new PritanexIOException("Right button test failed");
		testSuccess = false;
		setText(R.id.productiontest_errortext, "");
		showView(R.id.productiontest_buttonsok);
	}
	
	/**
	 * The scan button handler reads this while the worker is blocked in a check.
	 */
	private TestType testType = TestType.None;
	/**
	 * The barcode digit is only echoed in the prompt, for example "Test barcode x1xx". Any scanned
	 * barcode passes, whatever its symbology.
	 */
	void testBarcode(String barcodeType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexIOException {
		setText(R.id.productiontest_errortext, "Test barcode x"+barcodeType+"xx");
		testType = TestType.Barcode;
		setText(R.id.productiontest_scanbutton, "Scan barcode");
		showView(R.id.productiontest_scanbutton);
		// Listener registration brackets the wait, so scans outside this step do not set
		// testSuccess.
		PritanexBarcode.getInstance().addEventListener(pritanexBarcodeListener);
		lock();
		PritanexBarcode.getInstance().removeEventListener(pritanexBarcodeListener);
		testType = TestType.None;
		setText(R.id.productiontest_scanbutton, "Scan");
		hideView(R.id.productiontest_scanbutton);
		Util.sleep(100);
		if(!testSuccess)
			throw new PritanexIOException("Barcode did not scan, check and restart test");
		testSuccess = false;
		setText(R.id.productiontest_errortext, "");
		showView(R.id.productiontest_barcodeok);
	}
	
	void testOtherTech(String otherTechType) throws PritanexNotConnectedException, PritanexNoExclusiveAccessException, PritanexIOException{
		boolean testMagstripe = false;
		boolean testPassportMRZ = false;
		boolean testSmartcard = false;
		
		// The digit works as three bit flags: 1 is smartcard, 2 is magstripe and 4 is MRZ. For
		// example, 5 runs smartcard and MRZ. 0, 8 and 9 select nothing, and this step then passes
		// silently.
		switch(Integer.parseInt(otherTechType)){
		case 1:
			testSmartcard = true;
			break;
		case 2:
			testMagstripe = true;
			break;
		case 3:
			testSmartcard = true;
			testMagstripe = true;
			break;
		case 4:
			testPassportMRZ = true;
			break;
		case 5:
			testSmartcard = true;
			testPassportMRZ = true;
			break;
		case 6:
			testMagstripe = true;
			testPassportMRZ = true;
			break;
		case 7:
			testSmartcard = true;
			testMagstripe = true;
			testPassportMRZ = true;
			break;
		
		}
		
		// The selected checks run in a fixed order: smartcard, then magstripe, then MRZ.
		if(testSmartcard)
			testSmartcard();
		if(testMagstripe)
			testMagstripe();
		if(testPassportMRZ)
			testPassportMRZ();
	}
	
	void testSmartcard() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException, PritanexIOException{
		setText(R.id.productiontest_errortext, "Test smartcard");
		// If a card is already inserted, no insertion event would arrive, so the session and APDU
		// exchange run directly here without waiting.
		if(PritanexSmartcard.getInstance().isSmartcardInserted()){
			try {
				getATRandSelectApp(); //smartcard session started
			} catch (PritanexException e) {
				throw new PritanexIOException("Smartcard session could not start");
			}
		}
		else{
			// Otherwise the worker waits for the insert callback, which runs the same exchange and
			// always wakes the worker.
			PritanexSmartcard.getInstance().addEventListener(pritanexSmartcardListener);
			lock();
			PritanexSmartcard.getInstance().removeEventListener(pritanexSmartcardListener);
		}
		if(!testSuccess)
			throw new PritanexIOException("Smartcard test failed");
		testSuccess = false;
		showView(R.id.productiontest_smartcardok);
		setText(R.id.productiontest_errortext, "");
	}
	
	void testMagstripe() throws PritanexIOException{
		setText(R.id.productiontest_errortext, "Test magstripe, please swipe magstripe");
		PritanexMagstripe.getInstance().addEventListener(pritanexMagstripeListener);
		lock();
		PritanexMagstripe.getInstance().removeEventListener(pritanexMagstripeListener);
		if(!testSuccess)
			throw new PritanexIOException("Magstripe test failed");
		testSuccess = false;
		showView(R.id.productiontest_magstripeok);
		setText(R.id.productiontest_errortext, "");
	}
	
	void testPassportMRZ() throws PritanexIOException{
		setText(R.id.productiontest_errortext, "Test Passport MRZ, please swipe MRZ");
		PritanexPassport.getInstance().addEventListener(pritanexPassportListener);
		lock();
		PritanexPassport.getInstance().removeEventListener(pritanexPassportListener);
		if(!testSuccess)
			throw new PritanexIOException("Passport MRZ test failed");
		testSuccess = false;
		showView(R.id.productiontest_ocrok);
		setText(R.id.productiontest_errortext, "");
	}
	  
	/**
	 * The SE suffix only changes the prompt text and whether case 3 asks for a second card. The
	 * result is checked after the switch, so a digit outside 2 to 8 registers no listener, leaves
	 * testSuccess false and throws "RFID test failed.".
	 */
	void testRFID(String rfidType, String[] suffixes) throws PritanexIOException{
		boolean hasSeSuffix = false;
		// Only an exact "SE" suffix counts. For example, "SEX" does not match.
		for(int i=0; i<suffixes.length; i++){
			if ( suffixes[i].equals("SE")){
				hasSeSuffix = true;   
			}
		}
		if(hasSeSuffix)
			setText(R.id.productiontest_errortext, "Test RFID xxx"+rfidType+"-SE");
		else
			setText(R.id.productiontest_errortext, "Test RFID xxx"+rfidType);
		
		// Reset on each entry, so only case 2 filters scans by type. The proxcard listener then
		// ignores other card types and keeps waiting.
		useExpectedType = false;
		switch(Integer.parseInt(rfidType)){
		// Two scans are needed, each filtered by expectedType. The first result is checked here,
		// and the second is checked by the common check after the switch.
		case 2:
			testType = TestType.Proxcard;
			useExpectedType  = true;
			expectedType = 27;
			setText(R.id.productiontest_scanbutton, "Scan ISO14443A");
			showView(R.id.productiontest_scanbutton);
			PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
			lock();
			PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
			hideView(R.id.productiontest_scanbutton);
			if(!testSuccess)
				throw new PritanexIOException("RFID test failed.");
			testSuccess = false;
			// A pause between the two scans before the prompt for the second card.
			Util.sleep(500);
			setText(R.id.productiontest_scanbutton, "Scan ISO14443B");
			showView(R.id.productiontest_scanbutton);
			expectedType = 28;
			PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
			lock();
			PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
			hideView(R.id.productiontest_scanbutton);
			testType = TestType.None;
			setText(R.id.productiontest_scanbutton, "Scan");
			break;
		case 3:
			testType = TestType.Proxcard;
			setText(R.id.productiontest_scanbutton, "Scan HF card");
			showView(R.id.productiontest_scanbutton);
			setText(R.id.productiontest_errortext,  "Please scan HF card");
			PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
			lock();
			PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
			// With SE, the HF scan is verified here and a second, LF card is requested. Without
			// SE, the single HF scan goes to the common check.
			if(hasSeSuffix){
				if(!testSuccess)
					throw new PritanexIOException("RFID test failed.");
				testSuccess = false;
				setText(R.id.productiontest_scanbutton, "Scan LF card");
				hideView(R.id.productiontest_scanbutton);
				Util.sleep(500);
				setText(R.id.productiontest_errortext,  "Please scan LF card");
				showView(R.id.productiontest_scanbutton);
				PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
				lock();
				PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
			}
			testType = TestType.None;
			setText(R.id.productiontest_scanbutton, "Scan");
			hideView(R.id.productiontest_scanbutton);
			break;
		// These digits accept one scan of any card type.
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			testType = TestType.Proxcard;
			setText(R.id.productiontest_scanbutton, "Scan proxcard");
			showView(R.id.productiontest_scanbutton);
			PritanexProxcard.getInstance().addEventListener(pritanexProxcardListener);
			lock();
			PritanexProxcard.getInstance().removeEventListener(pritanexProxcardListener);
			testType = TestType.None;
			setText(R.id.productiontest_scanbutton, "Scan");
			hideView(R.id.productiontest_scanbutton);
			break;
		}
		
		if(!testSuccess)
			throw new PritanexIOException("RFID test failed.");
		testSuccess = false;
		showView(R.id.productiontest_rfidok);
		setText(R.id.productiontest_errortext, "");
	}
	
	void testSuffixes(String[] suffixes) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexIOException {
		// Each suffix is checked independently. SFP takes priority over WSQ and PIV within one
		// suffix, while SIG can also match the same suffix. "SE" matches none of these and is
		// ignored here.
		for(int i=0; i<suffixes.length; i++){
			if(suffixes[i].contains("SFP")){
				setText(R.id.productiontest_errortext, "Test fingerprint -SFP");					
				// The fingerprint database is reset and one enrolment is started with a sample
				// user record. The worker then waits for a template or a qualifying image event,
				// and the database is cleared before the result is checked.
				PritanexFingerprint.getInstance().resetFingerprintDatabase();
				PritanexFingerprintUserRecord userRecord = new PritanexFingerprintUserRecord("Tester", new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06});
				PritanexFingerprint.getInstance().enrolFingerprintToDatabase_v2(5, 0, 0, 0x01, userRecord);
				PritanexFingerprint.getInstance().addEventListener(fingerprintListener);
				lock();
				PritanexFingerprint.getInstance().removeEventListener(fingerprintListener);
				PritanexFingerprint.getInstance().clearFingerprintDatabase();
				if(!testSuccess)
					throw new PritanexIOException("Fingerprint test failed");
				testSuccess = false;
				showView(R.id.productiontest_fingerprintok);
				setText(R.id.productiontest_errortext, "");
			}
			else if((suffixes[i].contains("WSQ")) || (suffixes[i].contains("PIV"))){
				setText(R.id.productiontest_errortext, "Test fingerprint -WSQ or -PIV");					
				PritanexFingerprint.getInstance().enrolFingerprint_v2(0, 3, 1, 0x01);
				PritanexFingerprint.getInstance().addEventListener(fingerprintListener);
				lock();
				PritanexFingerprint.getInstance().removeEventListener(fingerprintListener);
				if(!testSuccess)
					throw new PritanexIOException("Fingerprint test failed");
				testSuccess = false;
				showView(R.id.productiontest_fingerprintok);
				setText(R.id.productiontest_errortext, "");
			}
			if (suffixes[i].contains("SIG")){
				//sign in signature box
				setText(R.id.productiontest_errortext, "Test signature capture");
				// Capture is started before the listener is added. Any pen point, pen-up or stop
				// press passes.
				PritanexSignatureCapture.getInstance().startCapture();
				PritanexSignatureCapture.getInstance().addEventListener(signatureListener);
				lock();
				PritanexSignatureCapture.getInstance().removeEventListener(signatureListener);
				if(!testSuccess)
					throw new PritanexIOException("Signature capture test failed");
				testSuccess = false;
				showView(R.id.productiontest_sigcapok);
				setText(R.id.productiontest_errortext, "");
			}
		}
	}
	
	/**
	 * Opens a session, reads the ATR and exchanges one fixed APDU. Success depends only on the ATR
	 * being non-empty. The status words are displayed but not checked.
	 */
	void getATRandSelectApp() throws PritanexIOException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
		PritanexSmartcardSession session = PritanexSmartcard.getInstance().startSession();
		byte [] atr = session.getATR();
		PritanexResponseAPDU response = PritanexSmartcard.getInstance().exchangeAPDU(session, new PritanexAPDU(0,0xa4,0x04,0, new byte[]{0x00,(byte)0xa4,0x00,0x04,0x02,0x3F,0x00}, 0));
		if(atr.length>0){
			testSuccess = true;
			showView(R.id.productiontest_smartcardresult);
			setText(R.id.productiontest_smartcardresult, "Smartcard ATR: "+PritanexUtil.getHexString(atr)+"\nResponse: "+response.getSW1()+" "+response.getSW2());
		}
		else
			throw new PritanexIOException("Could not retrieve smartcard ATR or exchange APDU");
	}
	
	/**
	 * Only the key-down edge of the left button counts. Releases and right presses are ignored.
	 */
	final PritanexButtonListener leftButtonListener = new PritanexButtonListener() {
		public void pritanexLeftButtonEvent(boolean isDown) {
			if(isDown){
				testSuccess = true;
				//stop left button test by unlock!
				unlock();
			}
		}
		public void pritanexRightButtonEvent(boolean isDown) {
			//ignore
		}
	};
	
	final PritanexButtonListener rightButtonListener = new PritanexButtonListener() {
		public void pritanexLeftButtonEvent(boolean isDown) {
			//ignore
		}
		public void pritanexRightButtonEvent(boolean isDown) {
			if(isDown){
				testSuccess = true;
				//stop right button test by unlock!
				unlock();
			}
		}
	};

	/**
	 * A timeout only restores the scan label so the user can trigger again. It does not wake the
	 * worker.
	 */
	final PritanexBarcodeListener pritanexBarcodeListener = new PritanexBarcodeListener(){
		@Override
		public void barcodeTriggeredEvent() {}
		@Override
		public void barcodeTimeoutEvent() {
			setText(R.id.productiontest_scanbutton, "Scan barcode");
		}
		@Override
		public void barcodeScanningStopped() {}
		@Override
		public void barcodeScannedEvent(String barcode, int symbology) {
			showView(R.id.productiontest_barcoderesult);
			setText(R.id.productiontest_barcoderesult, "Barcode: "+barcode);
			testSuccess = true;
			//stop barcode test by unlock! (only 1 barcode needed in test)
			unlock();
		}
	};
	
	/**
	 * Inserting a card runs the exchange inside the callback. On failure the message is shown, but
	 * testSuccess stays false.
	 */
	final PritanexSmartcardListener pritanexSmartcardListener = new PritanexSmartcardListener(){
		@Override
		public void smartcardRemovedEvent() {}

		@Override
		public void smartcardInsertedEvent() {
			try {
				getATRandSelectApp();//test exchange APDU as well
			} catch (PritanexException e) {
				setText(R.id.productiontest_errortext, e.toString());
			}
			// The worker is woken whether or not the exchange succeeded. A failure then surfaces
			// as "Smartcard test failed", which replaces the text set above.
			unlock();
		}
	};
	
	final PritanexMagstripeListener pritanexMagstripeListener = new PritanexMagstripeListener(){
		@Override
		public void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3) {
			// Missing tracks are shown as empty text. Bytes are decoded with the platform default
			// charset.
			String t1 = new String();
			String t2 = new String();
			String t3 = new String();
			showView(R.id.productiontest_magstriperesult);
			if(track1!=null)
				t1 = new String(track1);
			if(track2!=null)
				t2 = new String(track2);
			if(track3!=null)
				t3 = new String(track3);
			setText(R.id.productiontest_magstriperesult, "Track 1: "+t1+"\nTrack 2: "+t2+"\nTrack 3: "+t3);
			testSuccess = true;
			//stop magstripe test by unlock! (only 1 magstripe read needed in test)
			unlock();
		}
		@Override
		public void magstripeRawReadEvent(byte[] track1raw, byte[] track2raw, byte[] track3raw) {
			String t1 = new String();
			String t2 = new String();
			String t3 = new String();
			showView(R.id.productiontest_magstriperesult);
			if(track1raw!=null)
				t1 = new String(track1raw);
			if(track2raw!=null)
				t2 = new String(track2raw);
			if(track3raw!=null)
				t3 = new String(track3raw);
			setText(R.id.productiontest_magstriperesult, "Track 1: "+t1+"\nTrack 2: "+t2+"\nTrack 3: "+t3);
			testSuccess = true;
			//stop magstripe test by unlock! (only 1 magstripe read needed in test)
			unlock();
		}
	};
	
	final PritanexPassportListener pritanexPassportListener = new PritanexPassportListener(){
		@Override
		public void passportReadEvent(String passport) {
			showView(R.id.productiontest_ocrresult);
			setText(R.id.productiontest_ocrresult, "MRZ: "+passport);
			testSuccess = true;
			//stop ocr test by unlock! (only 1 mrz line needed in test)
			unlock();
		}
	};
	
	final PritanexProxcardListener pritanexProxcardListener = new PritanexProxcardListener(){
		@Override
		public void proxcardScanningStopped() {}
		@Override
		public void proxcardScannedEvent(byte[] serialNumber, int type) {
			if(useExpectedType){
				if(expectedType==type){
					testSuccess = true;
					unlock();
				}
				else
					Logging.log("Production test scan card found: "+ PritanexProxcard.TYPE.getString(type)+" instead of "+ PritanexProxcard.TYPE.getString(expectedType));
			}
			else{
				testSuccess = true;
				//stop proxcard test by unlock!
				unlock();
			}
		}
		@Override
		public void proxcardScanTriggerEvent() {}
		@Override
		public void proxcardScanTimeoutEvent() {}
	};
	
	final PritanexFingerprintListener fingerprintListener = new PritanexFingerprintListener(){
		@Override
		public void userMessageEvent(int messageType, int messageParameter, int pritanexOperationType, PritanexFingerprintUserRecord user) {}
		
		@Override
		public void templateDataEvent(byte[] templateData, int templateType) {
			testSuccess = true;
			unlock();
		}
		
		@Override
		public void imageDataEvent(byte[] data, int imageType, int numberRows, int numberColumns) {
			// Only image type 3 completes the check. Every other type is ignored, and the worker
			// keeps waiting.
			if(imageType == 4)
				return;
			if(imageType == 1)
				return;
			if(imageType == 3){
				testSuccess = true;
				//stop fingerprint test by unlock!
				unlock();
			}
			else{
				return;
			}
		}
	};

	final PritanexSignatureCaptureListener signatureListener = new PritanexSignatureCaptureListener() {
		@Override
		public void signatureCaptureStopPressed() {
			testSuccess = true;
			//stop signature capture test by unlock
			unlock();
			try {
				PritanexSignatureCapture.getInstance().stopCapture();
			} catch (PritanexException e) {}
		}
		@Override
		public void signatureCaptureStartPressed() {}
		@Override
		public void signatureCapturePenUp() {
			testSuccess = true;
			//stop signature capture test by unlock
			unlock();
			try {
				PritanexSignatureCapture.getInstance().stopCapture();
			} catch (PritanexException e) {}
		}
		@Override
		public void signatureCapturePenPoints(PritanexSignatureCapturePoint[] points) {
			testSuccess = true;
			//stop signature capture test by unlock
			unlock();
			try {
				PritanexSignatureCapture.getInstance().stopCapture();
			} catch (PritanexException e) {}
		}
	};

	@Override
	public void onPause() {
		// Leaving the screen aborts a running check the same way as the stop button: testSuccess
		// is false when the worker wakes, so that check throws.
		testRunning = false;
		testSuccess = false;
		unlock();
		setText(R.id.productiontest_startbutton, "Start test");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
