/*
 * A pass-through activity with no UI of its own that finishes as soon as it has rebroadcast the
 * intent.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by Android when a Pritanex is attached over USB (device or accessory): hands the intent
 * on, with its extras, as the broadcast the USB transports wait for, then closes itself.
 */
public class UsbAttachedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// android.hardware.usb.action.USB_DEVICE_ATTACHED becomes com.pritanex.ACTION_USB_DEVICE_ATTACHED
		String action = getIntent().getAction();
		Intent intent = new Intent(getIntent());
		// The copy keeps this activity as its component; clearing it lets the broadcast reach any
		// receiver for the new action.
		intent.setComponent(null);
		// Only the text after the last dot is kept, so the device and accessory attach actions
		// each map to their own broadcast name.
		intent.setAction("com.pritanex.ACTION_" + action.substring(action.lastIndexOf('.') + 1));
		sendBroadcast(intent);

		finish();
	}
}
