/*
 * Creates one instance of each of the five communication modules when constructed, which starts
 * the background threads of the modules that have them. Each module is stored at the array index
 * equal to its selector constant, so a selector value looks up its module directly. The selected
 * value is read and written under the object's lock.
 */
package com.pritanex;

import android.content.Context;

/**
 * Holds the available communication modules and the currently selected one
 */
public class CommsSelector 
{	
	/**
	 * Stays NONE until setSelector is called; setSelector stores any int as given.
	 */
	private int selector = NONE; // The current selector (the one being used)
	private CommsArbitrator arbitrator;
	
	public static final int NONE = -1;
	public static final int USB = 0;
	public static final int BLUETOOTH = 1;
	public static final int USBHOST = 2;
	public static final int NETWORKBRIDGE = 3;
	public static final int AUDIOJACKDEFTUN = 4;
	
	private final CommsModule[] communicators; // List of all the possible communicators
	
	CommsSelector(Context context, CommsArbitrator arbitratorReference)
	{
		// Five slots cover selectors 0 to 4; NONE (-1) has no slot.
		communicators = new CommsModule[5];
		this.arbitrator = arbitratorReference;
		
		//The module index matches its selector value
		communicators[USB] = new CommsUSBAccessory(context, arbitrator, USB);
		communicators[BLUETOOTH] = new CommsBluetooth(context, arbitrator, BLUETOOTH);
		communicators[USBHOST] = new CommsUSBHost(context, arbitrator, USBHOST);
		communicators[NETWORKBRIDGE] = new CommsNetworkBridge(context, arbitrator, NETWORKBRIDGE);
		communicators[AUDIOJACKDEFTUN] = new CommsAudioJack(context,arbitrator, AUDIOJACKDEFTUN);
	}
	
	public synchronized int getSelector(){
		return this.selector;
	}
	
	public synchronized void setSelector(int selector){
		this.selector = selector;
	}
	
	/**
	 * Callers get the array itself, not a copy.
	 */
	public CommsModule[] getModuleList(){
		return this.communicators;
	}
	
	public String getModuleName(int channel)
	{
		String channelName;
		// Labels are the selector values written as numbers, so 3 gives "NetworkBridge" and 7
		// gives "Unknown".
		switch (channel) {
			case -1: channelName = "None"; break;
			case 0: channelName = "USBAccessory"; break;
			case 1 : channelName = "Bluetooth"; break;
			case 2: channelName = "USB Host"; break;
			case 3: channelName = "NetworkBridge"; break;
			case 4: channelName = "AudioJackDeftun"; break;
			default: channelName = "Unknown"; break;
		}
		return channelName;
	}
}
