/*
 * Runs a battery drain test from a fragment. Start launches a worker thread that parses the
 * intervals and calls startBatteryTest, which loops switching the spinner-selected technology on
 * for onInterval ms and off for offInterval ms. Before looping, it starts a log thread that writes
 * a header and then appends a CSV row of Pritanex and Android battery readings about once a
 * second. The running flag and testGeneration are shared by the UI, test and log threads: Stop
 * clears running, and each Start bumps testGeneration so loops from an earlier run exit.
 * pausedForBatteryRoleSwap lets the test loop pause the log thread.
 */
package com.pritanex.ui.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.Pritanex;
import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexBarcode;
import com.pritanex.PritanexBusyException;
import com.pritanex.PritanexException;
import com.pritanex.PritanexExtendedBattery;
import com.pritanex.PritanexFingerprint;
import com.pritanex.PritanexFunctionNotSupportedException;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexMifare;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexProxcardNoCardInFieldException;
import com.pritanex.PritanexResponseAPDU;
import com.pritanex.PritanexSmartcard;
import com.pritanex.PritanexSmartcardException;
import com.pritanex.PritanexSmartcardNoCardPresentException;
import com.pritanex.PritanexSmartcardSession;
import com.pritanex.PrivateAPI;
import com.pritanex.R;
import com.pritanex.Util;
import com.pritanex.ui.demos.PritanexDemoFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Cycles one Pritanex technology on and off until stopped, while a second thread logs Pritanex and
 * Android battery levels to a file about once a second.
 */
public class PritanexBatteryTestFragment extends PritanexDemoFragment{

	
	Button clearButton;
	Button startButton;
	TextView status;
	EditText onIntervalField;
	EditText offIntervalField;
	Context context;
	
	/**
	 * Read from system settings on each Start and written to the log header; it keeps its last
	 * value if the setting is not found.
	 */
	float screenBrightness;
	
	private ArrayAdapter<String> testList;
	/**
	 * Order matters: the spinner position is passed on as technologyType, so indexes 0 to 5 select
	 * the matching case in toggleTechnology.
	 */
	private String [] testTechnologies = {"Barcode","Proxcard","Fingerprint","Smartcard","Idle","xx2 RF field"};
	private Spinner sprTests = null;
	
	/**
	 * Cleared in onCreateView when the external storage write permission is not granted;
	 * isSupported and the Start button both check it.
	 */
	boolean enabled = true;
	
	
	@Override
	public boolean isSupported() {
		return enabled;
	}
	
	boolean running = false;
	/**
	 * Bumped on each Start. Every test and log loop captures the value it started with and exits
	 * once the value changes, so a quick Stop then Start does not leave the old loops running.
	 */
	volatile int testGeneration = 0;
	boolean rfFieldEnabled = false;
	boolean roleSwapDelayEnabled = false;
	/**
	 * Set by the test loop during a battery switch or role swap delay; while it is set, the log
	 * thread sleeps sleepInterval before its next sample.
	 */
	boolean pausedForBatteryRoleSwap = false;
	/**
	 * Only ever set to true, so the low Android battery switch happens at most once for this
	 * fragment instance.
	 */
	boolean roleSwitchedAtLowPower = false;
	/**
	 * Cleared when the smartcard is toggled off; checkContactAID checks it before each APDU and
	 * returns once it is false.
	 */
	boolean smartcardRunning = false;
	
	int currentTechnology = 0;
	
	@Override
	public String toString(){
		return "Battery Test";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View ret = inflater.inflate(R.layout.fragment_pritanex_batterytest, container, false);
		
		this.context = getActivity();
		if(context != null){
			PackageManager pm = context.getPackageManager();
			
			// 0 is PackageManager.PERMISSION_GRANTED; any other result disables the test.
			if(pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) != 0){
				enabled = false;
			}
		
			//Keep screen on
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			startButton = (Button) ret.findViewById(R.id.batteryStartButton);
			clearButton = (Button) ret.findViewById(R.id.batteryClearButton);
			
			status = (TextView) ret.findViewById(R.id.batteryTestStatus );
			
			onIntervalField = (EditText) ret.findViewById(R.id.batteryOnInterval);
			// Defaults: the technology is on for 4000 ms and then off for 1000 ms in each cycle.
			onIntervalField.setText("4000");
			offIntervalField = (EditText) ret.findViewById(R.id.batteryOffInterval);
			offIntervalField.setText("1000");
			
			
			sprTests = (Spinner) ret.findViewById(R.id.testType);
			testList = new ArrayAdapter<String>(context,R.layout.dropdown_item, testTechnologies);
			sprTests.setAdapter(testList);
			
			clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clear empties the status text only; the log file is left as it is.
					setText(R.id.batteryTestStatus ,"");
				}
			});
			
			startButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(enabled){
						if(running){
							
							//Running so stop it.
							running = false;
							new Thread(){
								
								public void run() {
									try {
										// The technology is switched off on a worker thread so
										// that Pritanex calls stay off the UI thread.
										toggleTechnology(false,currentTechnology);
									} catch (Exception e) {
										
									}
								}
							}.start();
							
							startButton.setText("Start test");
						}else{
							//Starting
							
							testGeneration++;
							running = true;
							
							startButton.setText("Stop test");
							
							try {
								screenBrightness = android.provider.Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
							} catch (Settings.SettingNotFoundException e) {
							}
							
							new Thread(){
								public void run() {
									
									// Both interval fields are parsed here. Non-numeric text
									// resets the Start button and no test starts.
									currentTechnology = sprTests.getSelectedItemPosition();
									int onInterval;
									int offInterval;
									try{
										onInterval = Integer.parseInt(onIntervalField.getText().toString());
										offInterval = Integer.parseInt(offIntervalField.getText().toString());
									}catch(NumberFormatException e){
										running = false;
										setText(R.id.batteryStartButton ,"Start test");
										setText(R.id.batteryTestStatus ,"Invalid interval.");
										return;
									}
									// Blocks this worker thread until the test stops.
									startBatteryTest(onInterval,offInterval,sprTests.getSelectedItemPosition());
								}
							}.start();
						}
					}else{
						setText(R.id.batteryTestStatus ,"Writing to external storage is disabled.");
					}
				
				}
			});
		}
		
		return ret;
	}


	@Override
	public void onDestroyView() {
		// Removes the keep-screen-on flag added in onCreateView.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroyView();
	}

	public void startBatteryTest(final int onInterval, final int offInterval, final int technologyType){
		// Captured so that this loop ends if a newer Start bumps testGeneration.
		final int generation = testGeneration;
		int intervalTracker = 1;
		// In role swap delay mode, a pause of 70000 ms happens after every 600000 ms of elapsed
		// time; the log thread uses the same 70000 ms as its pause.
		long roleSwapInterval = 600000;
		int sleepInterval = 70000;
		
		setText(R.id.batteryTestStatus ,"");
		
		// When the extended battery is supported and the delay mode is off, its mode is set to 2
		// before testing; a failure here is ignored.
		if(!roleSwapDelayEnabled && PritanexExtendedBattery.getInstance().isExtendedBatterySupported()){
			try {
				PritanexExtendedBattery.getInstance().setMode(2);
			} catch (PritanexException e) {
			}
		}
		
		// The log thread starts before the first toggle, so the header and the early samples cover
		// the whole run.
		startLogThread(technologyType, sleepInterval);
		
		long startTime = System.currentTimeMillis();
		try{
			while(running && generation == testGeneration){
				
				//Make sure that we are not at critical battery capacity for the USB cable.
				if(!roleSwapDelayEnabled && !roleSwitchedAtLowPower && PritanexExtendedBattery.getInstance().isExtendedBatterySupported()){
					
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = context.registerReceiver(null, ifilter);

					int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Example: level 45 with scale 100 gives 45.0 percent.
					float androidBatteryPct = (level / (float)scale) * 100;
					
					int threshold = Pritanex.getInstance().getIntPreference("PritanexPreferences.extendedBatteryWarningThresholdInt 20");
					// Once the Android battery falls to the threshold preference, the log thread
					// is paused, the extended battery mode is switched to 1, and the test waits 12
					// seconds in total before it resumes.
					if(androidBatteryPct <= threshold){
						pausedForBatteryRoleSwap = true;
						roleSwitchedAtLowPower = true;
						
						Util.sleep(2000);
						PritanexExtendedBattery.getInstance().setMode(1);
						
						Util.sleep(10000);
						pausedForBatteryRoleSwap = false;
					}
					
					
				}
				
				
				
				//Retry while the Pritanex is busy
				while(true){
					// A PritanexBusyException is retried at once with no sleep; any other
					// exception leaves the loop and reaches the outer catch, which stops the test.
					try{
						toggleTechnology(true, technologyType);
						break;
					}catch(PritanexBusyException e){
					}
				}
				Util.sleep(onInterval);
				
				
					
				while(true){
					try{
						toggleTechnology(false, technologyType);
						break;
					}catch(PritanexBusyException e){
					}
				}
				
				Util.sleep(offInterval);
				
				
				if(roleSwapDelayEnabled){
					// Example: with intervalTracker at 1, the pause waits until more than 600000
					// ms have elapsed; intervalTracker then becomes 2, so the next pause needs
					// more than 1200000 ms.
					if(System.currentTimeMillis() - startTime > intervalTracker * roleSwapInterval){
						intervalTracker++;
						
						pausedForBatteryRoleSwap = true;
						Util.sleep(sleepInterval);
						pausedForBatteryRoleSwap = false;
					}
				}
				
				
			}
			
		}catch(Exception e){
			// Clearing running here also ends the log thread, which loops only while running is
			// true.
			setText(R.id.batteryTestStatus ,status.getText().toString() + "\nPritanex from main technology toggle thread exception: " + e.toString() + "\nstopping test.");
			setText(R.id.batteryStartButton ,"Start test");
			running = false;
		}
		
		// Appended after a normal stop and also after an exception.
		setText(R.id.batteryTestStatus ,status.getText().toString() + "\nTest stopped.");
	}
	
	
	private String writeLogHeader(int technologyType){
		Calendar c = Calendar.getInstance(); 
		// Calendar.MONTH is zero-based and Calendar.HOUR uses the 12-hour clock. Second, minute
		// and hour are joined with no separator or padding, so second 7, minute 30 and hour 4 give
		// 7304.
		String filename = "sdcard/PritanexBatteryTest-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR) 
				+ "-" + c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) + c.get(Calendar.HOUR) + ".txt";
		String model = "";
		
		// If Pritanex is not connected, the serial line of the header is left empty.
		try {
			model =  Pritanex.getInstance().getModel();
		} catch (PritanexNotConnectedException e1) {
		}
		
		setText(R.id.batteryTestStatus ,"Creating log file: " + filename);
		setText(R.id.batteryTestStatus ,"Current brightness: " + screenBrightness);
		setText(R.id.batteryTestStatus ,"Pritanex serial: " + model);
		setText(R.id.batteryTestStatus ,"Using: " + testList.getItem(technologyType));
		
		File logFile = new File(filename);
		
		if(!logFile.exists()){
			try {logFile.createNewFile();} catch (IOException e) {}
		}
		
		try {
			// Opened in append mode, so an existing file with the same name keeps its contents and
			// gets a second header.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));
				
			buf.append("Pritanex battery test log\n" +
						"Current brightness: " + screenBrightness + "\n" +
						"Serial: " + model + "\n" +
						"On interval: " + onIntervalField.getText().toString() + "\n" +
						"Off interval: " + offIntervalField.getText().toString() + "\n" +
						"Using: " + testList.getItem(technologyType) + "\n" +
						"Time,PritanexPercentage,PritanexVoltage,AndroidPercentage");
			buf.newLine();
			buf.close();
		} catch (IOException e) {
		}
		
		return filename;
	}
	
	private void startLogThread(final int technologyType,final int sleepInterval){
		// Taken before the header is written, this is the zero point for the elapsed time of every
		// logged row.
		final long startTime = System.currentTimeMillis();
		final int generation = testGeneration;
		final String filename = writeLogHeader(technologyType);
		
		//Start a different thread for the log.
		new Thread(){
			public void run() {
				
				while(running && generation == testGeneration){
					
					// The pause flag is checked once per pass, so a pause that starts just after
					// this check takes effect on the next pass.
					if(pausedForBatteryRoleSwap){
						Util.sleep(sleepInterval);
					}
					
					try {
						updateLog(startTime,filename);
					} catch (PritanexNotConnectedException e) {
						writeErrorLog(startTime, filename, e);
						
						setText(R.id.batteryTestStatus ,status.getText().toString() + "\nPritanex from log thread exception: " + e.toString() + "\nstopping test.");
						setText(R.id.batteryStartButton ,"Start test");
						running = false;
						return;
					}catch(Exception e){}
					
					Util.sleep(1000);
				}
				
				// One last sample is taken after the loop ends, so the log finishes with the
				// battery state when the test stopped.
				try {
					updateLog(startTime,filename);
				} catch (PritanexException e) {
					writeErrorLog(startTime, filename, e);
					
					setText(R.id.batteryTestStatus ,status.getText().toString() + "\nPritanex from log thread exception: " + e.toString() + "\nstopping test.");
					setText(R.id.batteryStartButton ,"Start test");
				 }
				
				//Make sure the RF is off
				if(rfFieldEnabled){
					try {
						PritanexMifare.getInstance().powerDown();
					} catch (PritanexException e) {}
				}
				
			}
		}.start();
	}
	
	/**
	 * Appends a single row with the elapsed ms and the exception text; an IOException drops the
	 * row without notice.
	 */
	private void writeErrorLog(long startTime,String filename, PritanexException e ){
		File logFile = new File(filename);
		
		try {
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));
			
			buf.append((int)(System.currentTimeMillis() - startTime) + "," + "Error from log thread, stopping test: " + e.toString());
			buf.newLine();
			buf.close();
		} catch (IOException e1) {
		}
	}
	
	/**
	 * If the Pritanex is busy, the sample is skipped and nothing is logged for that second.
	 */
	private void updateLog(long startTime, String filename) throws PritanexNotConnectedException, PritanexIOException, PritanexNoExclusiveAccessException{
		// The voltage is read before the level, so when Pritanex is busy the voltage has already
		// been read but the whole sample is dropped.
		float currentVoltage = PrivateAPI.getBatteryVoltage();
		int currentPercentage;
		
		try{
			currentPercentage = Pritanex.getInstance().getBatteryLevel();
		}catch(PritanexBusyException e){
			return;
		}
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		float androidBatteryPct = (level / (float)scale) * 100;
		
		// Example: 3725000 ms elapsed shows as [1:2:5], that is 1 hour, 62 % 60 = 2 minutes and
		// 3725 % 60 = 5 seconds, with no zero padding.
		long currentTime = System.currentTimeMillis() - startTime;
		
		
		// The new sample goes in front of the existing status text, so the newest reading is at
		// the top.
		setText(R.id.batteryTestStatus ,"[" + (int)(currentTime/1000/60/60) + ":" + (int)(currentTime/1000/60 %60) + ":" + (int)(currentTime/1000 %60) + "] GPercentage: " + currentPercentage + "% GVoltage: " + currentVoltage + "V APercentage: " + androidBatteryPct + "%\n" + status.getText().toString());
		
		writeLog(startTime,currentVoltage,currentPercentage,androidBatteryPct,filename);
	}
	
	private void writeLog(long startTime, float currentVoltage, int currentPercentage, float batteryPct,String filename){
		File logFile = new File(filename);
		
		try {
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			
			// A writer is opened and closed for each row, so each row is written out before the
			// method returns, unless an IOException drops it.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,true));
			
			// Each row is elapsed ms, Pritanex percent, Pritanex volts and Android percent, matching
			// the header.
			buf.append((int)(System.currentTimeMillis() - startTime) + "," + currentPercentage + "," + currentVoltage + "," +  batteryPct);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Maps the spinner index to one technology; an index outside 0 to 5 matches no case and does
	 * nothing.
	 */
	private void toggleTechnology(boolean enable, int technologyType) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexNoExclusiveAccessException{
		switch(technologyType){
			case 0: //Barcode
				if(enable){
					PritanexBarcode.getInstance().trigger(true);
				}else{
					PritanexBarcode.getInstance().trigger(false);
				}
				break;
				
			case 1: //Proxcard
				if(enable){
					PritanexProxcard.getInstance().trigger(true);
				}else{
					PritanexProxcard.getInstance().trigger(false);
				}
				break;
				
			case 2: //Fingerprint
				if(enable){
					// Enabling the fingerprint technology starts an enrolment, and disabling it
					// aborts the enrolment.
					PritanexFingerprint.getInstance().enrolFingerprint_v2(9, 0, 1, 1);
				}else{
					PritanexFingerprint.getInstance().abort();
				}
				break;
				
			case 3: //Smartcard
				if(enable){
					smartcardRunning = true;
					// Opens a session and runs the whole AID search on the calling thread, so this
					// call returns only when the search ends or when smartcardRunning or running
					// is cleared.
					checkContactAID(PritanexSmartcard.getInstance().startSession(),new byte[0]);
				}else{
					smartcardRunning = false;
				}
				break;
				
			case 4: //Idle
			case 5: // RF Field
				
				//Look for cards while the RF field is not enabled.
				if(!rfFieldEnabled){
					try{
						PritanexMifare.getInstance().mifareSelectCard();
					}catch(PritanexProxcardNoCardInFieldException e){}
				}
				break;
		}
	}
	
	/**
	 * Depth-first search: each byte value from 0 to 54 is appended in turn to the current AID and
	 * sent in a SELECT APDU, and a 90 00 response recurses with the longer AID. Starting from an
	 * empty AID it tries {0} to {54}; a success on {3} then tries {3,0} to {3,54} before moving on
	 * to {4}.
	 */
	private void checkContactAID(PritanexSmartcardSession session, byte [] AID) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException{
		
		//Try each next AID byte in turn.
		for(int i = 0; i < 55; i++){
			byte [] newAID = concat(AID,(byte)i);
			
			//Select the AID
			PritanexAPDU cmd = new PritanexAPDU(0x00,0xA4,0x04,0x00,newAID);
			
			int attempts = 5;
			if(attempts > 0){
				if(!running || !smartcardRunning){
					return;
				}
				
				// Exceptions from the exchange are not caught here; they pass up to the caller of
				// toggleTechnology.
				PritanexResponseAPDU resp = PritanexSmartcard.getInstance().exchangeAPDU(session, cmd);
				
				//If successful then recursively search for card choices.
				if(resp.getSW1() == 0x90 && resp.getSW2() == 0x00){
					checkContactAID(session,newAID);
				}
				
			}

		}
	}
	
	/**
	 * Example: in {0x01} with ad {0x05} returns {0x01, 0x05}; an empty in returns a copy of ad.
	 */
	private  byte [] concat(byte [] in, byte ...ad){
		byte [] ret = new byte [in.length + ad.length];
		
		//Copy the original array.
		System.arraycopy(in, 0, ret, 0, in.length);
		
		//Copy the supplied array.
		System.arraycopy(ad, 0, ret, in.length, ad.length);
		
		return ret;
	}
	
	
	


	/**
	 * A connection event triggers no action in this fragment.
	 */
	@Override
	public void pritanexConnectedEvent() {}

	
}
