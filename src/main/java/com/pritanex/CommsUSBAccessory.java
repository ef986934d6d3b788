package com.pritanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;

import com.pritanex.reflection.UsbAccessory;
import com.pritanex.reflection.UsbManager;
import com.pritanex.utils.ConcurrentBoolean;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* This class holds the code required for communicating with the Pritanex through the USB accessory protocol
*/
class CommsUSBAccessory extends CommsModule {
	static final String PRITANEX_MODEL = "S-5000 Series Pritanex";
	
	private ParcelFileDescriptor	usbFileDescriptor = null;
	private FileInputStream		usbInputStream = null;
	private FileOutputStream	usbOutputStream = null;
	private UsbManager usbManagerInstance;
	
	/** Use a background thread to asynchronously issue connected and
	disconnected events. */
	private final USBAccessoryCommsConnectionThread connectionThread = new USBAccessoryCommsConnectionThread();
	
	private final ConcurrentBoolean connectionThreadPaused = new ConcurrentBoolean(true);
	private final ConcurrentBoolean pritanexConnected = new ConcurrentBoolean();
	
	/* (non-Javadoc)
	 * @see com.pritanex.CommsModule#isConnected()
	 */
	@Override
	public boolean isConnected() 
	{
		return connectionThread.isPritanexConnected();
	}
	
	private class USBAccessoryCommsConnectionThread extends RestartableThread
	{
		private void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
		{
			while (this.isThreadStillRunning())
			{
				try
				{
					// Retries every 100 ms on NullPointerException until registration succeeds or
					// the thread is stopped.
					context.registerReceiver(receiver, intentFilter);
					break;
				}
				catch (NullPointerException npe)
				{
					Util.sleep(100);
				}
			}
		}
		
		@Override
		public void run()
		{
			/* Check that the UsbManager class exists. If it doesn't we can stop this
			thread */
			try
			{
				usbManagerInstance = UsbManager.getInstance(context); 
			}
			catch (ClassNotFoundException cnfe)
			{
				Logging.log("USBAccessoryComms " + cnfe.toString());
				Logging.log("USBAccessoryComms thread stopped");
				return;
			}
			
			registerReceiver(attachReceiver, new IntentFilter("com.pritanex.ACTION_USB_ACCESSORY_ATTACHED"));
			registerReceiver(detachReceiver, new IntentFilter("android.hardware.usb.action.USB_ACCESSORY_DETACHED"));
			try {
				while (isThreadStillRunning()) {
			
					// One connect cycle per pass: wait until resumed, try an already attached
					// accessory, then block until connected. The attach receiver can also set the
					// connected flag.
					connectionThreadPaused.waitWhileTrue();
					
					lookForAttachedDevice();
				
					pritanexConnected.waitForTrue();
					
					issueConnectedEvent();
					processUsbInput();
					
					Util.sleep(1000);
				}
			}
			catch (InterruptedException e) {}
			finally {
				// Runs even when the thread is interrupted, so the streams are closed and both
				// receivers are unregistered on exit.
				closeResources();
				context.unregisterReceiver(attachReceiver);
				context.unregisterReceiver(detachReceiver);
			}
		}
		
		private void lookForAttachedDevice() {
			//Look for an already attached Pritanex accessory that we have permission to use
			UsbAccessory[] accessories = usbManagerInstance.getAccessoryList();
			for(int i = 0; i < accessories.length; i++) {
				// Only the first attached accessory whose model matches exactly and that we hold
				// permission for is opened.
				if (accessories[i].getModel().equals(PRITANEX_MODEL)
						&& usbManagerInstance.hasPermission(accessories[i])) {
					openPritanexUsbAccessory(accessories[i]);
					break;
				}
			}
		}

		private void processUsbInput() {
			final int packetMaxLength = 16384;
			int readLength = 0;
			byte[] recPacket;
			byte[] readBuffer = new byte[packetMaxLength];
			
			//Processing the data received happens in here
			//until either the thread is stopped or the Pritanex disconnects
			while (isThreadStillRunning()) {
				try {
					/* Read can return a packet larger than 64 bytes.
					The max packet length is 0x4000 - which is 16384 bytes */
					readLength = usbInputStream.read(readBuffer);				
					if (readLength > 0) {
							recPacket = new byte[readLength];
							System.arraycopy(readBuffer, 0, recPacket, 0, recPacket.length);
							
							// A lone -3 byte is the ignored filler that the other side sends. It
							// is never passed to the arbitrator, even when more bytes follow it.
							if (recPacket[0] == -3) {
								if (readLength > 1) {
									Logging.log("ANDROID_IGNORED received but packet length > 1");
								}
							} else {
								arbitrator.packetReceived(recPacket);
							}
					}
				} catch (IOException ioe) {
					Logging.log("got IOException from usbInputStream.read:" + ioe.getMessage());
					//this will stop us processing input from the Pritanex
					pritanexConnected.setState(false);
				}	
								
				// The flag may have been cleared by a read error or by the detach receiver. Either
				// way, resources are closed and a single disconnect event is issued here.
				if (pritanexConnected.isFalse()) {
					closeResources();
					issueDisconnectedEvent();
					break;
				}
			} //while isThreadStillRunning 
			
			//if we've dropped out of the loop then we need to set the pritanexConnected var
			//so we exit the outer loop too
			pritanexConnected.setState(false);
		}		

		public boolean isPritanexConnected() {
			return pritanexConnected.isTrue();
		}
	}
	
	CommsArbitrator arbitrator;
	private final Context context;
	
	/**
	* Construct a Pritanex communication module over a USB accessory link
	* @param contextReference context of the application running on the Pritanex.
	* @param arbitratorReference a reference to the arbitrator that communication modules must send the results to.
	*/
	CommsUSBAccessory(Context contextReference, CommsArbitrator arbitratorReference, int commsModuleId) {
		super(contextReference, arbitratorReference,  commsModuleId, "CommsUSBAccessory");
		arbitrator = arbitratorReference;
		context = contextReference;
			
		//Configures and connects to the Pritanex
		connectionThread.startThread("USBAccessoryComms.connectionThread");
	}
	
	private void openPritanexUsbAccessory(UsbAccessory accessory) {
		ParcelFileDescriptor fileDescriptor = usbManagerInstance.openAccessory(accessory);
		if (fileDescriptor == null) {
			Logging.log("fileDescriptor is null");
		} else {
			// Any streams left from an earlier connection are released before new ones are taken
			// from this descriptor.
			closeResources();
			usbFileDescriptor = fileDescriptor;
			FileDescriptor fd = usbFileDescriptor.getFileDescriptor();
			if (fd == null || !fd.valid()) {
				Logging.log("Failed to open the comms channel");				
				closeResources();
			} else {
				usbInputStream = new FileInputStream(fd);
				if (usbInputStream == null) {
					//TODO generate failed to connect to input stream event?
					Logging.log("Failed to open input stream");				
					closeResources();
				} else {
					usbOutputStream = new FileOutputStream(fd);
					if (usbOutputStream == null) {
						//TODO generate failed to connect to comms channel event?						
						Logging.log("Failed to open output stream");				
						closeResources();
					} else {
						boolean success = false;
						// Try to send a test byte a few times
						int retryCount = 10;
						// Sends the -3 filler byte up to 10 times, 100 ms apart. The link is
						// marked connected only after one write and flush succeed.
						while (retryCount-- > 0) {
							try {
								usbOutputStream.write(-3);
								usbOutputStream.flush();
								success = true;
								break;
							} catch (IOException ioe) {
								Logging.log("Failed to send test byte: " + ioe.toString());
							}
							Util.sleep(100);
						}
						
						if (success) {
							pritanexConnected.setState(true);
						} else {
							closeResources();
						}
					}
				}
			}
		}
	}
	
	private void closeResources()
	{		
		if (usbInputStream != null) {
			try {
				usbInputStream.close();
			} catch (IOException e) {}
			usbInputStream = null;
		}
		
		if (usbOutputStream != null) {
			try {
				usbOutputStream.close();
			} catch (IOException e) {}
			usbOutputStream = null;
		}
		
		if (usbFileDescriptor != null) {
			try {
				usbFileDescriptor.close();
			} catch (IOException e) {}
			usbFileDescriptor = null;
		}
	}
	
	@Override
	public void sendImpl(byte...data)
	throws PritanexNotConnectedException 
	{	
		if (isConnected() == false)
			throw new PritanexNotConnectedException();
		
		if(data.length > 261) {
			Logging.log("In USBAccessoryComms.sendImmediate: the data passed in was "+data.length+" bytes long, and was not sent because it was too big.");
		} else {
			//If the packet length to send is multiple of 64 bytes then send a special (ignored) byte first
			if(data.length % 64 == 0){
				byte[] androidOnlyData = new byte[data.length+1];
				androidOnlyData[0] = -3;
				System.arraycopy(data,0,androidOnlyData,1,androidOnlyData.length-1);
				data = androidOnlyData;
			}
			
			try {
				usbOutputStream.write(data);
				usbOutputStream.flush();
			}
			catch(IOException e){
				Logging.log("in USBAccessoryComms.sendImmediate: " + e.toString());
				pritanexConnected.setState(false);
				issueDisconnectedEvent();
								
				throw new PritanexNotConnectedException();
			}
		}
	}

	@Override
	public void closeImpl() {
		connectionThread.stopThread();
		connectionThread.join(1000);
	}
	
	@Override
	protected void pauseImpl() {
		connectionThreadPaused.setState(true);
	}
	
	@Override
	protected void resumeImpl() {
		connectionThreadPaused.setState(false);
	}

	/**
	 * This broadcast receiver is notified when a device using the
	 * USB accessory protocol is attached to the Android phone
	 */	
	private final BroadcastReceiver attachReceiver =
		new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A second attach while connected is ignored, so live streams are not replaced.
			if (pritanexConnected.isTrue()) {
				Logging.log("ignoring Usb accessory attach because we are already connected");
				return;
			}

			try {
				UsbAccessory accessory = usbManagerInstance.getAccessory(intent);		
				if (usbManagerInstance.hasPermission(accessory)) {
					Logging.log("We have permission to use the usb accessory");
					openPritanexUsbAccessory(accessory);
				}
			} catch (ClassNotFoundException cnfe) {
				Logging.log(cnfe.toString());
			}
		}
	};
	
	/**
	 * This broadcast receiver is notified when a device using the
	 * USB accessory protocol is detached from the Android phone
	 */
	private final BroadcastReceiver detachReceiver =
		new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logging.log("USBAccessoryComms got detach event");
			// Only clears the flag. The input loop sees this, then closes resources and issues the
			// disconnect event.
			pritanexConnected.setState(false);
		}
	};	
}
