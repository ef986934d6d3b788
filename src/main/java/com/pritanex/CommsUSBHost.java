/*
 * Manages a link to the hardware through the Android USB host API. The constructor starts a
 * background connection thread only when the platform reports USB host support. That thread
 * registers attach and detach receivers, waits while paused, and scans for matching devices it has
 * permission to use. Once a device is open, it reads bulk input and hands each packet to the
 * arbitrator until the detach receiver clears the connected flag. openPritanexUsbDevice fills the
 * volatile connection, interface and endpoint fields, and it can run on either the thread or the
 * attach receiver; sendImpl reads those fields from the caller's thread.
 */
package com.pritanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.util.Log;

import com.pritanex.reflection.UsbDevice;
import com.pritanex.reflection.UsbDeviceConnection;
import com.pritanex.reflection.UsbEndpoint;
import com.pritanex.reflection.UsbInterface;
import com.pritanex.reflection.UsbManager;
import com.pritanex.utils.ConcurrentBoolean;

import java.util.HashMap;
import java.util.Iterator;

/**
 * USB Host {@link CommsModule} module implementation. This class enables
 * communication with the Pritanex hardware through Android USB Host API.
 */
class CommsUSBHost extends CommsModule {

	private final CommsUSBHostConnectionThread connectionThread = new CommsUSBHostConnectionThread();
	/**
	 * Starts true, so the connection thread blocks in waitWhileTrue until resumeImpl clears it.
	 */
	private final ConcurrentBoolean connectionThreadPaused = new ConcurrentBoolean(true);

	/**
	 * These four fields are assigned together in openPritanexUsbDevice; closeResources nulls only
	 * the connection and interface, leaving the endpoints set.
	 */
	private volatile UsbInterface pritanexUsbInterface = null;
	private volatile UsbDeviceConnection pritanexUsbDeviceConnection = null;
	private volatile UsbEndpoint pritanexOutputEndpoint = null;
	private volatile UsbEndpoint pritanexInputEndpoint = null;

	/**
	 * Set true only after an interface is claimed, and cleared by the detach receiver and at the
	 * end of processUsbInput; it gates sendImpl and the thread's waitForTrue.
	 */
	private final ConcurrentBoolean pritanexConnected = new ConcurrentBoolean(false);

	/**
	 * Handles the custom attach action registered by the connection thread; attach events are
	 * ignored while connected, and a device without permission is left for a later
	 * lookForAttachedDevice scan, which also opens only permitted devices.
	 */
	private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Look for Pritanex
			Log.i("PritanexSDK", "USB event received, checking for permissions.");
			
			if (pritanexConnected.isTrue()) {
				Logging.log("ignoring Usb device attach because we are already connected");
			} else {
				try {
					// getDevice can throw ClassNotFoundException; it is logged and the event is
					// dropped.
					final UsbDevice device = usbManagerInstance.getDevice(intent);
				
					// Only open the device if permission has been granted
					if (usbManagerInstance.hasPermission(device)) {
						Log.i("PritanexSDK", "Permission granted, proceeding with opening USB device.");
						Logging.log("We have permission to use the usb device");
						openPritanexUsbDevice(device);
					} else {
						Log.e("PritanexSDK", "Permission was not granted, connection will re-request permission later.");
					}
				} catch (ClassNotFoundException e) {					
					Logging.log(e.toString());
				}			
			}				
		}
	};

	/**
	 * Reacts to every platform detach broadcast, not only this device's; it just clears the flag,
	 * and processUsbInput notices within one read timeout.
	 */
	private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.log("got detach event");
			pritanexConnected.setState(false);
		}
	};

	private UsbManager usbManagerInstance;
	private CommsArbitrator arbitrator;
	private final Context context;

	/**
	 * UsbManager.getInstance throws ClassNotFoundException when the host API is absent; the module
	 * then stays unconnected, because no thread runs.
	 */
	CommsUSBHost(Context context, CommsArbitrator arbitrator, int priority) {
		super(context, arbitrator, priority, "CommsUSBHost");
		this.arbitrator = arbitrator;
		this.context = context;
		try {
			usbManagerInstance = UsbManager.getInstance(context);
			if (usbManagerInstance.supportsUSBHost()) {
				connectionThread.startThread("CommsUSBHost.connectionThread");
			}
		}
		catch (ClassNotFoundException e) {
			// USB host API not available; the connection thread is not started
		}
	}

	/**
	 * Each outer-loop pass runs a full connect cycle in order: wait while paused, scan, block
	 * until connected, announce, then read until detach or stop.
	 */
	private class CommsUSBHostConnectionThread extends RestartableThread {
		@Override
		public void run() {

			// Register connect broadcasts
			Log.i("PritanexSDK", "Pritanex registering for USB events");
			
			// Receivers are registered on this thread and unregistered in its finally block, so
			// they live exactly as long as run does.
			registerReceiver(attachReceiver, new IntentFilter("com.pritanex.ACTION_USB_DEVICE_ATTACHED"));
	        registerReceiver(detachReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
	        
	        Logging.log("connection thread starts");
			try {
				// Outer loop that retries connection if broken

				while (isThreadStillRunning()) {
					// The pause flag is checked once per cycle, so pausing does not interrupt a
					// processUsbInput loop already running.
					connectionThreadPaused.waitWhileTrue();
					
					// Look for attached devices and connect to them
					lookForAttachedDevice();

					// Wait for one to be connected
					pritanexConnected.waitForTrue();					

					// Tell someone it's connected
					issueConnectedEvent();

					// Inner loop that processes data received
					processUsbInput();					
				}
			} catch (InterruptedException ignored) {
			} finally {				
				// The finally block also runs on InterruptedException, so the USB connection is
				// closed and both receivers are removed on any exit.
				closeResources();
				
				// Unregister broadcasts
				context.unregisterReceiver(detachReceiver);
		        context.unregisterReceiver(attachReceiver);
		        
		        Logging.log("connection thread exits");
			}
		}
		
		/**
		 * Retries every 100 ms while registration throws NullPointerException; it gives up without
		 * registering if the thread stops first.
		 */
		private void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
			while (isThreadStillRunning()) {
		        try {
		        	context.registerReceiver(receiver, intentFilter);
		        	break;
		        } catch (NullPointerException e) {
		        	// Registration failed; retry shortly
		        	Util.sleep(100);
		        }
			}
		}

		/**
		 * Every matching device with permission is opened in turn, so if several match, the fields
		 * end up describing the last one opened.
		 */
		private void lookForAttachedDevice() {
			HashMap<String, UsbDevice> deviceList = usbManagerInstance.getDeviceList();
			Iterator<String> iterator = deviceList.keySet().iterator();
			
			while (iterator.hasNext()) {
				String deviceName = iterator.next();
				UsbDevice device = deviceList.get(deviceName);
				
				if ((device.getVendorId() == 0x6666 && device.getProductId() == 0x0F0F) ||
					device.getVendorId() == 0x2A13) {							

					// Only open the device if permission has been granted
					if (usbManagerInstance.hasPermission(device)) {					
						openPritanexUsbDevice(device);
					}
				}				
			}			
		}
		
		/**
		 * The 16384-byte buffer is reused for every read, so each packet is copied into an array
		 * of its exact length before it is handed on.
		 */
		private void processUsbInput()
		{
			final byte[] usbCommandIN = new byte[16384];
			
			Logging.log("starting to process usb input");
			
			while(isThreadStillRunning())
			{								
				// A timeout or error returns zero or less and is skipped; the 5000 ms timeout
				// bounds how long a detach goes unnoticed.
				int readCount = pritanexUsbDeviceConnection.bulkTransfer(pritanexInputEndpoint, usbCommandIN, usbCommandIN.length, 5000);
				if (readCount > 0) {
					byte[] recPacket = new byte[readCount];
					// For example, a 20-byte read produces a 20-element recPacket holding
					// usbCommandIN[0..19].
					System.arraycopy(usbCommandIN, 0, recPacket, 0, recPacket.length);			
					arbitrator.packetReceived(recPacket);
				}
						
				/*
				 * Stop processing once the device has been detached.
				 */
				if(pritanexConnected.isFalse())
				{
					// Resources are closed before the disconnected event, so listeners never see a
					// live connection.
					closeResources();
					/*
					 * Indicate the interface has been closed from Pritanex-side.
					 */
					issueDisconnectedEvent();
					break;
				}			
			}
			// Also reached when the thread is stopped, so a later cycle blocks again in
			// waitForTrue.
			pritanexConnected.setState(false);
		}
	}

	/**
	 * Uses interface 0 without forcing a claim; each failure is logged and leaves the connected
	 * flag and the fields unchanged.
	 */
	private void openPritanexUsbDevice(UsbDevice device) {
		final UsbDeviceConnection connection = usbManagerInstance.openDevice(device);
		if (connection == null) {
			Log.e("PritanexSDK",  "UsbManager.openDevice has returned null for the device " + device.getDeviceName() + ", hasPermission:" + usbManagerInstance.hasPermission(device));
		} else {
			Log.i("PritanexSDK", "USB device connection obtained.");
			
			UsbInterface intf = device.getInterface(0);
			if (intf == null) {
				Log.e("PritanexSDK", "device.getInterface(0) has returned null for the device " + device.getDeviceName() + ", hasPermission:" + usbManagerInstance.hasPermission(device));
			} else {
				Log.i("PritanexSDK", "USB interface connection obtained.");
				if (connection.claimInterface(intf, false)) {
					Log.i("PritanexSDK", "Claim interface success.");
					Logging.log("interface successfully claimed");
					this.pritanexUsbInterface = intf;
					this.pritanexUsbDeviceConnection = connection;
					
					// Make sure endpoints are set correct
					if (this.pritanexUsbInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT) {
						this.pritanexOutputEndpoint = this.pritanexUsbInterface.getEndpoint(0);
						this.pritanexInputEndpoint = this.pritanexUsbInterface.getEndpoint(1);
					} else {
						this.pritanexOutputEndpoint = this.pritanexUsbInterface.getEndpoint(1);
						this.pritanexInputEndpoint = this.pritanexUsbInterface.getEndpoint(0);
					}				
			
					// Set last, after every field is assigned, so threads released by waitForTrue
					// see a complete connection.
					pritanexConnected.setState(true);					
				} else {
					Log.e("PritanexSDK", "Failed to claim interface. Aborting Pritanex connection.");
				}
			}
		}
	}

	/**
	 * Once the connection is null, a repeat call only clears the interface field.
	 */
	private void closeResources() {
		if (this.pritanexUsbDeviceConnection != null) {
			this.pritanexUsbDeviceConnection.close();
			this.pritanexUsbDeviceConnection.releaseInterface(this.pritanexUsbInterface);
			this.pritanexUsbDeviceConnection = null;
		}		
		this.pritanexUsbInterface = null;
	}

	@Override
	public boolean isConnected() {
		return pritanexConnected.isTrue();
	}

	@Override
	protected void sendImpl(byte... data) throws PritanexNotConnectedException {
		
		if (!this.isConnected())
		{
			throw new PritanexNotConnectedException();
		}
		
		// Payloads over 261 bytes are dropped with only a log entry; no exception reaches the
		// caller.
		if(data.length>261)
		{
			Logging.log("In USBHostComms.sendImmediate: the data passed in was "+data.length+" bytes long, and was not sent because it was too big.");
			return;
		}
		
		// Send the data to Pritanex
		
		// Data transfer
		int result = this.pritanexUsbDeviceConnection.bulkTransfer(pritanexOutputEndpoint, data, data.length, 5000);
				
		// A negative result means the transfer failed, and it is reported as a lost connection.
		if(result<0)
		{
			Logging.log("in USBAccessoryComms.sendImmediate: error code "+result);
			throw new PritanexNotConnectedException();
		}

		/*
		 * Writes that are an exact multiple of the 64 byte packet size are
		 * followed by a zero-length transfer.
		 */
		if (data.length % 64 == 0) {
			// For example, a 128-byte write is followed by this zero-length transfer; a 130-byte
			// write is not.
			this.pritanexUsbDeviceConnection.bulkTransfer(pritanexOutputEndpoint, data, 0, 5000);
		}		
	
	}

	@Override
	protected void closeImpl() {
		connectionThread.stopThread();		
		// Waits at most 1000 ms for the thread to finish.
		connectionThread.join(1000);
	}
	
	@Override
	protected void pauseImpl() {
		// Takes effect only when the thread next reaches waitWhileTrue.
		connectionThreadPaused.setState(true);
	}
	
	@Override
	protected void resumeImpl() {
		connectionThreadPaused.setState(false);
	}


}
