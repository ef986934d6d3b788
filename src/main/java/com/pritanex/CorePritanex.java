/*
 * Wraps the core device: the constructor purges comms, sends an opening command, then reads
 * version records, the serial number and the model values. Between these steps, it may run a
 * firmware upgrade chosen by the series identifier. The firmware series identifier drives both
 * which bundled firmware stream is opened and how battery levels are reported. A background thread
 * polls the battery voltage, turns it into a 5%-step percentage through lookup tables, and smooths
 * it into the static batteryStatus, which getBatteryLevel returns for series 0, 6 and 7. Status
 * updates feed the button events and the on-charge flag used by that lookup.
 */
package com.pritanex;

import android.content.Context;
import android.os.RemoteException;

import com.pritanex.ui.FirmwareUpgradeDialogActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

class CorePritanex extends Technology {	
	
	private final Comms comms;	
	/**
	 * Filled in place by readVersionNumbers; each holds three unsigned byte values.
	 */
	private int[] _bootloaderVersion = new int[3];
	private int[] _osVersion         = new int[3];
	private int[] _appVersion        = new int[3];
	private int _firmwareSeriesIdentifier;
	private int _hwRevision;
	private String _serialNumber;
	private int[] _modelValues;
	private final Context context;
	
	private boolean _pritanexOnCharge=false;
	
	CorePritanex(Context context, Comms comms) throws PritanexIOException, PritanexNotConnectedException {
		this.comms = comms;
		this.context = context;
		
		comms.purge();
		comms.send((byte) 0x71);
		
		// Read version numbers
		readVersionNumbers();
		
		_serialNumber = readSerialNumber();
		
		// readVersionNumbers must run before this line, because it sets the series identifier that
		// selects the firmware stream.
		InputStream firmwareStream = getFirmwareResourceStream(getFirmwareSeriesIdentifier());
		if (firmwareStream != null) {
			// Upgrade firmware if needed
			final FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(comms);
			// An upgrade runs only for series 0, 6 or 7, because any other series yields a null
			// stream.
			firmwareUpgrader.upgradeFirmware(firmwareStream, this, firmwareScreen, false, true);
		}
			
		_modelValues = readModelValues();
	}
	
	/**
	 * Differs from the constructor's upgrade call only in the fourth argument passed to
	 * upgradeFirmware.
	 */
	void upgradeFirmware(int softwareSeriesIdentifier) throws PritanexNotConnectedException {
		InputStream firmwareStream = getFirmwareResourceStream(softwareSeriesIdentifier);
		if (firmwareStream != null) {
			final FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(comms);
			firmwareUpgrader.upgradeFirmware(firmwareStream, this, firmwareScreen, true, true);
        }
	}

	public String firmwareVersion() {
		return _appVersion[0] + "." + _appVersion[1] + "." + _appVersion[2];
	}

	private final InputStream getFirmwareResourceStream(int firmwareSeriesIdentifier){
		// Series 0 maps to sseries_rim, 6 to sseries_otg and 7 to sseries_rim_on_otg; every other
		// value returns null.
		return firmwareSeriesIdentifier == 0 ? context.getResources().openRawResource(R.raw.sseries_rim):(firmwareSeriesIdentifier == 6 ? context.getResources().openRawResource(R.raw.sseries_otg):(firmwareSeriesIdentifier == 7 ? context.getResources().openRawResource(R.raw.sseries_rim_on_otg) : null));
	}
	
	private final FirmwareUpgradeScreen firmwareScreen = new FirmwareUpgradeScreen() {
		// close replaces this timer, because a cancelled java.util.Timer cannot schedule further
		// tasks.
		private Timer screenShutdownTimer = new Timer();
		private TimerTask screenShutdownTask = null;
		
        @Override
        public void displayAlert(String s) {
            show();
            // The one-second pause comes between showing the dialog and sending the alert text as
            // a code-0 update.
            Util.sleep(1000);
            update(0, 0, s);
        }
        
		@Override
		public void update(int msgCode, int progress, String extraInfo) {
			FirmwareUpgradeDialogActivity.update(context, msgCode, progress, extraInfo);
			// Each update cancels the pending shutdown task before it schedules a new one, so the
			// dialog closes 10 s after the most recent update.
			if (screenShutdownTask != null) {
				screenShutdownTask.cancel();
			}
			// Automatically cancel the screen after 10 seconds without updates
			screenShutdownTask = new TimerTask() {
				@Override
				public void run() {
					close();
				}
			};
			screenShutdownTimer.schedule(screenShutdownTask, 10000);
		}
		
		@Override
		public void close() {
			FirmwareUpgradeDialogActivity.close(context);
			screenShutdownTimer.cancel();
			screenShutdownTimer = new Timer();
		}
		
		@Override
		public void show() {
			FirmwareUpgradeDialogActivity.show(context);
		}
	};

	/**
	 * Defaults the series to 0, so a response without an id-4 record is treated as series 0.
	 */
	private void readVersionNumbers() throws PritanexIOException, PritanexNotConnectedException {
		_firmwareSeriesIdentifier = 0;
		
		comms.purge();
		comms.send((byte) 0x4A);
		final byte[] versionCommandResponse = comms.read(500);
		
		// The first response byte must echo the command byte; anything else, or an empty reply, is
		// an I/O failure.
		if (versionCommandResponse.length <= 0 || versionCommandResponse[0] != 0x4A) {
			throw new PritanexIOException();
		}
		
		final ByteArrayInputStream versionStream = new ByteArrayInputStream(versionCommandResponse);
		versionStream.read(); // cmd
		// The records are 4 bytes each, an id followed by three version bytes; trailing bytes
		// shorter than a record are ignored, and unknown ids are skipped.
		while(versionStream.available() >= 4) {
			final int id = versionStream.read();
			final int[] version = new int[] { versionStream.read(), versionStream.read(), versionStream.read() };
			
			switch(id) {
			case 0x00:
				// Hardware revision
				this._hwRevision = version[2];
				
				break;
			case 0x01:
				Util.arraycopy(version, _bootloaderVersion);
				break;
			case 0x02:
				Util.arraycopy(version, _osVersion);
				break;
			case 0x03:
				Util.arraycopy(version, _appVersion);
				break;
			case 0x04:
				_firmwareSeriesIdentifier = version[2];
				break;
			}
		}
	}


	public String readSerialNumber() throws PritanexIOException, PritanexNotConnectedException {
		comms.purge();
		comms.send((byte) 0x40);
		final byte[] serialCommandResponse = comms.read(500);
		
		// Exactly 9 bytes are required, the echoed command plus 8 serial characters, which are
		// decoded with the platform default charset.
		if (serialCommandResponse.length != 9 || serialCommandResponse[0] != 0x40) {
			throw new PritanexIOException();
		}
		
		return new String(serialCommandResponse, 1, 8);
	}
	
	private int[] readModelValues() throws PritanexIOException, PritanexNotConnectedException {
		comms.purge();
		comms.send((byte) 0x3E);
		final byte[] modelValueCommandResponse = comms.read(500);
		
		// At least one data byte after the echo is required; each data byte is converted through
		// Util.unsigned.
		if (modelValueCommandResponse.length <= 1 || modelValueCommandResponse[0] != 0x3E) {
			throw new PritanexIOException();
		}
		
		final int[] ret = new int[modelValueCommandResponse.length - 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = Util.unsigned(modelValueCommandResponse[i + 1]);
		}
		
		return ret;
	}
	
	public int getHardwareVersion() {
		return _hwRevision;
	}
	
	public int[] getOSVersion() {
		return _osVersion;
	}
	
	public int[] getAppVersion() {
		return _appVersion;
	}

	public int getFirmwareSeriesIdentifier() {
		return _firmwareSeriesIdentifier;
	}
	
	@Override
	public void updatePrefs() throws PritanexNotConnectedException {
		writePowerOffPrefs();
	}
	
	@Override
	String getModelSuffix() {
		return "";
	}

	@Override
	String getDebugName() {
		return "PritanexDevice";
	}

	@Override
	protected void dispose() { }
	
	public String getSerialNumber() {
		return _serialNumber;
	}
		
	public int[] getModelValues() {
		return _modelValues;
	}
	
	private int _lastBattPercentage;
	/**
	 * Static, so batteryStatus and batteryLastPoll are shared by every instance.
	 */
	private static int batteryStatus = 0;
	private static TickTimer batteryLastPoll = null;
	private Thread batteryMonitorThread;
		
	/**
	 * Must run before startBatteryMonitorThread, which calls batteryLastPoll.reset and get without
	 * a null check; read errors leave batteryStatus at its previous value.
	 */
	public void setupBatteryMonitor() {
		
		try {
			batteryStatus = getBatteryLevelPrivate();
			Logging.log("Battery status set to: " + batteryStatus);
		} catch (PritanexBusyException ignored) {
		} catch (PritanexNotConnectedException ignored) {
		} catch (PritanexIOException ignored) {
		}
		
		batteryLastPoll = new TickTimer();
	}
	
	public void startBatteryMonitorThread(){			
		
		batteryMonitorThread = new Thread() {
			public void run() {
				final int errorBattLevel = -1;
				int battLevel = errorBattLevel;
				int maxDropForFirmwareOverestimatingDrain = 0;
								
				// Each pass holds the PritanexBase.instance lock only around the device read; any
				// exception leaves battLevel at -1, which the below-5 branch then discards.
				while(PritanexBase.instance.isPritanexAPIConnected()) {
					battLevel = errorBattLevel;
					
					//  Update in another thread and ignore exceptions
					
					synchronized (PritanexBase.instance) {
						try {
							battLevel = getBatteryLevelPrivate();
						} catch (Exception ignored) {
							
						}
					}
					/*
					 * Because often the pritanex is so flat that it is about to shut down we only really want to
					 * store it if it is a valid number.
					 * */
					if (battLevel >=5) {
						
						switch (getFirmwareSeriesIdentifier()) {
							case 0:
							case 6:
							case 7:
								if (batteryStatus <= battLevel) {
									batteryStatus = battLevel;
									batteryLastPoll.reset();
								} else {
									// Caps the allowed fall at 10 percentage points per started
									// 600 units of the timer since the last reading; the division
									// is done in floating point before the ceiling is applied.
									maxDropForFirmwareOverestimatingDrain = (int) (Math.ceil(batteryLastPoll.get()/600.0)*10);
									// For example, with 900 timer units elapsed, ceil(1.5)*10
									// gives 20; a stored 80 and a reading of 50 clamp the reading
									// to 60.
									if (battLevel < (batteryStatus - maxDropForFirmwareOverestimatingDrain)) {
										battLevel = batteryStatus - maxDropForFirmwareOverestimatingDrain;
									}
									// Continuing the example, 0.8*80 + 0.2*60 = 76, so a falling
									// reading moves batteryStatus only a fifth of the way toward
									// it.
									batteryStatus = (int) ((0.8 * batteryStatus) + (0.2 * battLevel));							
									batteryLastPoll.reset();
								}
								break;
								
							default:
								batteryStatus = battLevel;
								batteryLastPoll.reset();
								break;
						}
						// Poll every 30 seconds
						Util.sleep(30000);
					} else {
						// Poll every 10 seconds if battery level gets close to being shut down
						Util.sleep(10000);
					}
				}
			}
		};
		batteryMonitorThread.start();
	}
	
	/**
	 * Series 0, 6 and 7 return the smoothed cached value without touching the device; other series
	 * query the device on each call.
	 */
	public int getBatteryLevel() throws PritanexBusyException, PritanexNotConnectedException, PritanexIOException {
		int ret;
		
		switch (getFirmwareSeriesIdentifier()) {
			case 0:
			case 6:
			case 7:
				ret=batteryStatus;
				break;
				
			default:
				ret= getBatteryLevelPrivate();
				break;
		}
		
		return ret;
	}
	
	private int getBatteryLevelPrivate() throws PritanexBusyException, PritanexNotConnectedException, PritanexIOException  {
		getFirmwareSeriesIdentifier();
		return batteryLevelSseries();
	}
	
	int batteryLevelSseries() throws PritanexBusyException, PritanexNotConnectedException, PritanexIOException  {
		/*
		 * Battery voltage thresholds (decivolts) for each 5% step while off charge.
		 */
		int[] percentageOffChargeConversion = new int[] {411, 408, 405, 401, 398, 395, 391, 387, 384, 382, 380, 379, 378, 377, 376, 374, 370, 369, 363, 345};
		/*
		 * Battery voltage thresholds (decivolts) for each 5% step while on charge.
		 */
		int[] percentageOnchargeConversion = new int[] {425, 422, 419, 416, 413, 409, 406, 403, 400, 397, 393, 390, 387, 384, 381, 377, 374, 371, 368, 365};
		
		int ret = 100;
		// Volts times 100, truncated; a reading of 4.00 V gives 400.
		int deciVolts = (int) (this.getBatteryVoltage() * 100);
				
		// Starting at 100, each threshold the reading is at or below removes 5 until the first one
		// it exceeds; for example, 390 off charge passes 411 down to 391 (seven steps) and stops
		// at 387, giving 65.
		for(int std = 0; std < 20; std++)
		{
			if(deciVolts <= percentageOffChargeConversion[std] && !this.isOnCharge())
			{
				ret-=5;
			}
			else if(deciVolts <= percentageOnchargeConversion[std] && this.isOnCharge())
			{
				ret-=5;
				
			}
			else
			{	
				break;
			}
		}
		
		// Suppress single-step jumps against the charging direction
		
		if(_pritanexOnCharge)
		{
			// For example, with a last value of 70 on charge, a new 65 is reported as 70; a drop
			// of 10 is reported as it is.
			if(ret==_lastBattPercentage-5)
			{
				ret=_lastBattPercentage;
			}
	
		}
		else
		{
			if(ret==_lastBattPercentage+5)
			{
				ret=_lastBattPercentage;
			}
		}
		// The stored value is the adjusted one, so the hysteresis compares against what was last
		// reported.
		_lastBattPercentage=ret;
		return ret;
	}
	
	float getBatteryVoltage() throws PritanexBusyException, PritanexNotConnectedException, PritanexIOException {
		// Exclusive access is released in finally, even when send or read throws.
		PritanexBase.acquireExclusiveAccess(this);
		final byte[] rec;
		try {
			PritanexBase.purge(this);
			PritanexBase.send(this, (byte) 0x30);
			
			rec = PritanexBase.read(this, 100);
		} finally {
			PritanexBase.releaseExclusiveAccess(this);
		}
	
		if (rec.length != 3 || rec[0] != 0x30) {
			throw new PritanexIOException();
		}
	
		// A little-endian value built from the two data bytes; its count out of 4096 is scaled to
		// 4.26, so 3846 gives about 4.00.
		final long adc12 = (rec[1] & 0xff) | ((rec[2] & 0xff) << 8);
		return (adc12 / ((float) (1 << 12))) * 4.26f;
	}
	
	public String getSeries() {
		// Needs at least 118 model values; index 117 is the last of the 118 bytes writeModel
		// sends.
		return _modelValues[117] == 1 ? "Z" : "S";
	}
	
	public String getModelType() {
		final String platform = getSeries();
		final String physicalType = AndroidDeviceProperties.getSuffixLetter();
		final int barcodeScannerType = PritanexBase.instance.barcode.module.getModelModuleNumber();
		final int smartCardReaderType = PritanexBase.instance.smartcard.module.getModelModuleNumber();
		
		int pritanexSeamstressModuleNumber = 0;
		// Bitwise OR of the three module numbers, so the digit combines their bits rather than
		// their sum.
		pritanexSeamstressModuleNumber |= PritanexBase.instance.magstripe.module.getModelModuleNumber();
		pritanexSeamstressModuleNumber |= PritanexBase.instance.passport.module.getModelModuleNumber();		
		pritanexSeamstressModuleNumber |= smartCardReaderType;
		
		final int rfidReaderProxcardNumber = PritanexBase.instance.proxcard.module.getModelModuleNumber();
		final String technologyNumbers = PritanexBase.instance.getModelSuffix();
		final String pritanexNumber = "" + barcodeScannerType + pritanexSeamstressModuleNumber + rfidReaderProxcardNumber;
		// For example, with barcode 1, combined module 2 and proxcard 0, the result starts
		// "S-5120", followed by the suffix letter and the technology numbers.
		return platform + "-5" + pritanexNumber + physicalType + technologyNumbers;
	}
	
	private void writePowerOffPrefs() throws PritanexNotConnectedException {
		final byte[] command = new byte[]
				{ 2, 1, 0, 0 };
		
		final int offTime =
				PritanexBase.instance.getIntPreference("PritanexPreferences.autoPowerOffTimeInt 300");
		
		// Auto power-off time, low byte first
		command[2] = (byte) offTime;
		// For example, an offTime of 300 sets the bytes to 44 and 1, giving {2, 1, 44, 1}.
		command[3] = (byte) (offTime / 256);
		
		// Write power-off settings
		comms.purge();
		comms.send(command);
		
	}
	
	@Override
	protected byte[] getEnterPassthroughCommand() {
		return new byte[] {};
	}
	
	boolean leftButtonDown = false;
	boolean rightButtonDown = false;
	
	private void handleLeftButtonStatus(final boolean pressed) {
		// Events are dispatched only when the state changes, so repeated status reports with the
		// same bit send nothing.
		if (pressed != leftButtonDown) {
			leftButtonDown = pressed;
			PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
				@Override
				public void run(IPritanexCallback callback) throws RemoteException {
					callback.pritanexLeftButtonEvent(pressed);
				}
			});
		}
	}
	
	private void handleRightButtonStatus(final boolean pressed) {
		if (pressed != rightButtonDown) {
			rightButtonDown = pressed;
			PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
				@Override
				public void run(IPritanexCallback callback) throws RemoteException {
					callback.pritanexRightButtonEvent(pressed);
				}
			});
		}
	}
	
	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {

		
		if (status.length > 0) {
			// Bit 0x02 of the first status byte is the left button and bit 0x80 is the right
			// button.
			handleLeftButtonStatus((status[0] & 0x02) != 0);
			handleRightButtonStatus((status[0] & 0x80) != 0);
		}
		
		if (finalChange) {
			if (status.length > 0) {
				// The charge flag is updated only on final changes, and it drives both the lookup
				// table and the hysteresis direction in batteryLevelSseries.
				_pritanexOnCharge = ((status[0] & 0x08) != 0);				
			}
		}

	}
	
	public void writeSerial(byte[] serial) throws PritanexNotConnectedException {
		if (serial.length != 8) {
			throw(new IllegalArgumentException("serial number must be 8 bytes"));
		}
		
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		// The command byte is followed by the 8 serial bytes, giving 9 bytes in all; the reply is
		// read only to consume it.
		cmd.write(0x41);
		cmd.write(serial, 0, serial.length);
		
		comms.purge();
		comms.send(cmd.toByteArray());
		
		comms.read(500);  //  TODO: Perhaps check what actually was received and if the commands was successful?
	}

	public void writeModel(byte[] model) throws PritanexNotConnectedException {
		if (model.length != 118) {
			throw(new IllegalArgumentException("model info must be 118 bytes"));
		}
		
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(0x3F);
		cmd.write(model, 0, model.length);
		
		comms.purge();
		comms.send(cmd.toByteArray());
		
		comms.read(1000);  //  TODO: Perhaps check what actually was received and if the commands was successful?
		
		comms.purge();
		// After the model write, this fixed 4-byte command is sent without waiting for any reply.
		comms.send((byte) 0x62, (byte) 0xA5, (byte) 0x0F, (byte) 0xFF);
	}

	public boolean isOnCharge()
	{
		return _pritanexOnCharge;
	}
}
