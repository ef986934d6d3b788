/*
 * Drives a smartcard reader on the headset jack through AudioHandler callbacks and reports events
 * to an AudioJackListener. A headset plug opens a question activity; a yes answer starts the
 * controller, whose success callback marks the device connected and starts a thread that polls for
 * a card while no card is powered. Card state moves between absent, present and powering via
 * handleTestCardResult, and APDU exchanges block on a lock until handleApduCmdResult delivers the
 * reply. The constructor registers two receivers, so dispose must be called to unregister them.
 */
package com.pritanex.audiojack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.melritra.audioic.AudioHandler;
import com.melritra.audioic.AudioMessager;
import com.melritra.audioic.CardData;
import com.melritra.audioic.DeviceFactory;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexSmartcardNoCardPresentException;
import com.pritanex.RestartableThread;
import com.pritanex.ui.AudioJackQuestionActivity;
import com.pritanex.utils.ConcurrentBoolean;

public class AudioJack extends AudioHandler {

	private static final String TAG = "AudioJack";

	private AudioJackListener listener = null;

	private boolean headsetConnected = false; 
	private volatile boolean deviceConnected = false;
	private boolean failedToConnect = false;

	/**
	 * 0 means no card, 1 a card seen by the poll, -1 a card being powered on and not yet confirmed
	 * by a test result.
	 */
	private int cardPresent = 0;
	/**
	 * While true the poll thread sends no card tests.
	 */
	private final ConcurrentBoolean cardPowered = new ConcurrentBoolean();

	private AudioMessager controller = null;
	private final Object cardPresentTestLock = new Object();
	private final ConcurrentBoolean paused = new ConcurrentBoolean();

	/**
	 * Written by handleApduCmdResult and read by exchangeAPDU, both under apduResponseLock.
	 */
	private volatile byte[] apduResponse = null;
	private final Object apduResponseLock = new Object();


	public AudioJack (Context context, AudioJackListener listener) {

		this.context = context;
		this.listener = listener;

		// listen for headset 
		context.registerReceiver (plugReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		// listen for user saying ok to plug in reader
		context.registerReceiver (answerReceiver, new IntentFilter("com.pritanex.AudioJackQuestionActivity.answerBroadcast"));	

	}

	public void dispose() {
		context.unregisterReceiver(plugReceiver);
		context.unregisterReceiver(answerReceiver);
	}

	
	public void pause() {
		paused.setState(true);
	}
	
	public void resume() {
		paused.setState(false);
	}

	public boolean isConnected() {
		return deviceConnected;
	}

	public boolean isCardPresent() {
		return cardPresent != 0;
	}

	public void powerCard() throws PritanexNotConnectedException, PritanexSmartcardNoCardPresentException {
		if (!deviceConnected) {
			throw new PritanexNotConnectedException();
		}
		else if (cardPresent == 0) {
			throw new PritanexSmartcardNoCardPresentException(); 
		}
		else {

			// Runs on its own thread so the caller does not block; setting cardPowered first stops
			// the poll thread from testing during power-on, and the outcome arrives through
			// handlePowerOnICResult.
			new Thread() {
				public void run() {
					synchronized (cardPresentTestLock) {
						cardPowered.setState(true);
						cardPresent = -1;

						controller.PowerOnIC();
					}
				};
			}.start();

		}
	}

	public void powerOffCard() {
		new Thread() {
			public void run() {
				if (deviceConnected) {
					controller.PowerOffIC();
					cardPowered.setState(false);
				}
			};
		}.start();
	}

	public byte[] exchangeAPDU (byte[] apdu) {
		byte[] ret;

		// Returns an empty array, not null, when there is no connected, present and powered card.
		if (!deviceConnected || cardPresent == 0 || !cardPowered.isTrue()) {
			ret = new byte[0];
		}
		else {

			synchronized (this.apduResponseLock) {

				apduResponse = null;
				// Sends the command at most twice, waiting up to 5 s each time; because the lock
				// is held from sending until wait releases it, a reply notified from another
				// thread cannot be missed.
				for (int i = 0; i < 2; i++) {

					controller.ApduCmd(apdu);

					try {
						apduResponseLock.wait(5000L);
					}
					catch (InterruptedException e) {
						ret = new byte[0];
						return ret;
					}

					if (apduResponse == null || apduResponse.length == 0) {
						// A second empty reply marks the card unpowered, which lets the poll
						// thread resume presence tests.
						if (i == 1) {
							cardPowered.setState(false);
							ret = new byte[0];
							return ret;
						}
					}
					else {

						break;
					}
				}

				ret = apduResponse;
				apduResponse = null;
			}

		}

		return ret;
	}

	private void resetState() {
		deviceConnected = false;
		cardPresent = 0;
		cardPowered.setState(false);
		
	}


	private void startDevice() {
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND); 


		resetState();
		controller = DeviceFactory.getController(this);
		controller.startDevice();
	}

	private void stopDevice() {
		// The poll thread gets up to one second to finish before state is reset and the controller
		// is dropped.
		cardPresentPollThread.stopThread();
		cardPresentPollThread.join(1000);

		resetState();
		if (controller != null)
			controller.stopDevice();
		controller = null;
	}

	private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
		public void onReceive (Context context, Intent intent) {
			// Starts the device only on a yes answer while the headset is still plugged in.
			if (intent != null && intent.getBooleanExtra("smartcard", false) && headsetConnected) {
				startDevice();
			}
		}
	};
	private final BroadcastReceiver plugReceiver = new BroadcastReceiver () {
		public void onReceive (Context context, Intent intent) {
			int state = intent.getIntExtra("state", 0);
			if (state == 0) {
				headsetConnected = false;
				// disconnected is reported only after a connection has succeeded or failed, not
				// for an unplug while the question was pending.
				if (deviceConnected || failedToConnect)
					listener.disconnected();
				stopDevice();
			}
			else {
				headsetConnected = true;
				Intent newIntent = new Intent (context, AudioJackQuestionActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(newIntent);
			}
		}
	};

	private final Context context;
	private final RestartableThread cardPresentPollThread = new RestartableThread() {
		public void run () {
			try {
				// Blocks while a card is powered or polling is paused, and ends once the device is
				// no longer connected.
				while(this.isThreadStillRunning() && deviceConnected) {
					
					cardPowered.waitForFalse();
					paused.waitForFalse();
					
					synchronized (cardPresentTestLock) {
						// Rechecked under the lock because powerCard may have set it between the
						// wait and here.
						if (cardPowered.isFalse()) {
							try {
								controller.TestCard();
							}
							catch (NullPointerException dontcare) {}
							// Waits up to 2.5 s for handleTestCardResult to notify before the next
							// round.
							cardPresentTestLock.wait(2500);
						}
					}
					
					Thread.sleep(50);
				}
			}
			catch (InterruptedException dontcare) {}
		}
	};


	@Override
	public Context getMyContext() {
		return context;
	}


	@Override
	protected void handleGetVersionResult(String version) {
	}


	@Override
	protected void handleOvertime() {
		Log.i(TAG, "handleOvertime()");
	}


	@Override
	protected void handleStopResult() {
	}


	@Override
	protected void onPowerOn()
	{
		controller.executeConfig();
	}

	@Override
	protected void onStartSuccess()
	{
		deviceConnected = true;
		listener.connected();
		
		// Started after deviceConnected is set, since the poll loop exits while it is false.
		cardPresentPollThread.startThread("poll card present");
	}
	
	@Override
	protected void onStartFailure()
	{
		failedToConnect = true;
		stopDevice();
		listener.connectionFailed();
	}

	@Override
	protected void handleTestCardResult (byte[] respond) {
		synchronized (cardPresentTestLock) {
			boolean cardPres = respond.length > 0 && respond[0] != 0x00;

			// Example: state -1 with a card still seen becomes 1 with no new cardInserted, while
			// state -1 with no card reports cardRemoved and returns to 0.
			if ((cardPresent == 0) && cardPres) {
				cardPresent = 1;
				listener.cardInserted();
			}
			else if ((cardPresent == 1 || cardPresent == -1) && !cardPres) {
				cardPresent = 0;
				listener.cardRemoved();
			}
			else if (cardPresent == -1 && cardPres) {
				cardPresent = 1;
			}
			
			cardPresentTestLock.notifyAll();
		}
	}


	@Override
	protected void handlePowerOnICResult (byte[] respond) {
		// An empty reply or a single byte 0xBB is treated as failure; anything else is passed on
		// as a copy of the ATR.
		if (respond.length != 0 && !(respond.length == 1 && (respond[0] & 0xFF) == 0xBB)) {
			byte[] atr = respond.clone();
			listener.powerCardSuccess(atr);
		}
		else {
			cardPowered.setState(false);
			listener.powerCardFailed();
		}
	}


	@Override
	protected void handlePowerOffICResult(int result) {
	}


	@Override
	protected void handleApduCmdResult(byte[] respond) {
		// The same failure replies leave the response null, so exchangeAPDU retries once or gives
		// up.
		if (respond.length == 0 || (respond.length == 1 && respond[0] == (byte)0xBB)) {
			synchronized (apduResponseLock) {
                apduResponse = null;
				apduResponseLock.notifyAll();
			}
		}
		else {
			synchronized (apduResponseLock) {
				apduResponse = respond;
				apduResponseLock.notifyAll();
			}
		}
	}


	@Override
	protected void handleGetKsnResult(byte[] respond) {
	}
	@Override
	protected void handleGetBatteryResult(byte[] respond) {
	}

	@Override
	protected void handleKeyboardCmdResult(byte[] respond) {
	}

	@Override
	protected void handleSetLEDResult(int result) {
	}

	@Override
	protected void handleSelectKaZuoCmdResult(byte[] respond) {
	}

	@Override
	protected void handleSetKSN(int result) {   
	}

	@Override
	protected void onSwipeCompleted(CardData data) {
	}

	@Override
	protected void onSwipeError(int messageCode) {
	}


}
