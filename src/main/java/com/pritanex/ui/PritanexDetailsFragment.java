/*
 * Shows the device details as one block of text that updateDetails rebuilds. It runs when the view
 * is created, on resume, and on every connection or exclusive-access change. The listeners are
 * added in onResume and removed in onPause, so those events trigger refreshes only while the
 * fragment is resumed.
 */
package com.pritanex.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pritanex.Pritanex;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexException;
import com.pritanex.PritanexExclusiveAccessListener;
import com.pritanex.R;

/**
 * General tab: the driver version, whether a Pritanex is connected and, while one is, its model,
 * serial number, firmware and hardware version.
 */
public class PritanexDetailsFragment extends SherlockFragment {
	private TextView detailsText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_pritanex_details, container, false);
		detailsText = (TextView) ret.findViewById(R.id.detailsText);
		// onResume calls this again, so the first display queries the device twice.
		updateDetails();
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		Pritanex.getInstance().addConnectionListener(pritanexConnectionListener);
		Pritanex.getInstance().addExclusiveAccessListener(pritanexExclusiveAccessListener);
		updateDetails();
	}

	@Override
	public void onPause() {
		Pritanex.getInstance().removeConnectionListener(pritanexConnectionListener);
		Pritanex.getInstance().removeExclusiveAccessListener(pritanexExclusiveAccessListener);
		super.onPause();
	}

	/**
	 * Connecting and disconnecting both just rebuild the whole text.
	 */
	private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {
		@Override
		public void pritanexConnectedEvent() {
			updateDetails();
		}

		@Override
		public void pritanexDisconnectedEvent() {
			updateDetails();
		}
	};

	/** The state is read again once this app holds the Pritanex, or another app has taken it. */
	private final PritanexExclusiveAccessListener pritanexExclusiveAccessListener = new PritanexExclusiveAccessListener() {
		@Override
		public void pritanexAcquiredExclusiveAccessEvent() {
			updateDetails();
		}

		// Being queued changes nothing shown, so this event is ignored.
		@Override
		public void pritanexExclusiveAccessQueuedEvent(String applicationTitle) {
		}

		@Override
		public void pritanexLostExclusiveAccessEvent(String applicationTitle) {
			updateDetails();
		}
	};

	/**
	 * The Pritanex is queried off the UI thread, and the text is set back on the UI thread.
	 */
	private void updateDetails() {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				Pritanex pritanex = Pritanex.getInstance();
				String s = "Driver version: " + pritanex.getDriverVersion() + "\n";
				try {
					// When disconnected only the driver line and status are shown, and none of the
					// model queries run.
					if (!pritanex.isConnected())
						return s + "Pritanex disconnected";
					s += "Pritanex connected\nModel: " + pritanex.getModel()
							+ "\nSerial number: " + pritanex.getSerialNumber()
							+ "\nFirmware version: " + pritanex.getFirmwareVersion()
							+ "\nHardware version: " + pritanex.getHardwareVersion()
							+ "\nBattery level: " + pritanex.getBatteryLevel() + "%";
				} catch (PritanexException e) {
					// The concatenation above is assigned only when every query succeeds, so if
					// one throws, the text is the driver line followed directly by the exception
					// message.
					s += e.getMessage();
				}
				return s;
			}

			protected void onPostExecute(String result) {
				// Runs on the UI thread, writing into the view found in onCreateView.
				detailsText.setText(result);
			}
		}.execute();
	}
}
