/*
 * Backs the demos list. The fixed array of demo fragments is the adapter's data, so a list
 * position indexes it directly, and each row shows the demo's toString. A tap goes through open,
 * which checks support off the UI thread and, when the demo is supported, stores it in the static
 * currentDemoFragment before starting PritanexDemoActivity. The utility list calls the same open,
 * so both lists hand over their fragments the same way.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.pritanex.ui.demos.GrabbaeMRTDDemoFragment;
import com.pritanex.ui.demos.PritanexBarcodeDemoFragment;
import com.pritanex.ui.demos.PritanexButtonsDemoFragment;
import com.pritanex.ui.demos.PritanexContactlessPaymentsDemoFragment;
import com.pritanex.ui.demos.PritanexDemoFragment;
import com.pritanex.ui.demos.PritanexEUDLDemoFragment;
import com.pritanex.ui.demos.PritanexFingerprintDemoFragment;
import com.pritanex.ui.demos.PritanexHIDiClassDemoFragment;
import com.pritanex.ui.demos.PritanexHIDiClassSEDemoFragment;
import com.pritanex.ui.demos.PritanexISO15693DemoFragment;
import com.pritanex.ui.demos.PritanexImagerDemoFragment;
import com.pritanex.ui.demos.PritanexMagstripeDemoFragment;
import com.pritanex.ui.demos.PritanexMifareDemoFragment;
import com.pritanex.ui.demos.PritanexPassportDemoFragment;
import com.pritanex.ui.demos.PritanexProxcardDemoFragment;
import com.pritanex.ui.demos.PritanexSignatureCaptureDemoFragment;
import com.pritanex.ui.demos.PritanexSmartcardDemoFragment;
import com.pritanex.ui.demos.PritanexUHFDemoFragment;

/**
 * Demos tab: lists every demo by its name; a tapped demo opens in PritanexDemoActivity when the
 * connected Pritanex supports it.
 */
public class PritanexDemoListFragment extends SherlockListFragment {
	/** The demo that PritanexDemoActivity shows. */
	static PritanexDemoFragment currentDemoFragment = null;

	/**
	 * The order here is the row order on screen; a demo is listed only once it is added to this
	 * array.
	 */
	private final PritanexDemoFragment[] demos = {
			new PritanexBarcodeDemoFragment(),
			new PritanexButtonsDemoFragment(),
			new PritanexContactlessPaymentsDemoFragment(),
			new PritanexEUDLDemoFragment(),
			new PritanexFingerprintDemoFragment(),
			new PritanexHIDiClassDemoFragment(),
			new PritanexHIDiClassSEDemoFragment(),
			new PritanexISO15693DemoFragment(),
			new PritanexImagerDemoFragment(),
			new PritanexMagstripeDemoFragment(),
			new PritanexMifareDemoFragment(),
			new PritanexPassportDemoFragment(),
			new GrabbaeMRTDDemoFragment(),
			new PritanexProxcardDemoFragment(),
			new PritanexSignatureCaptureDemoFragment(),
			new PritanexSmartcardDemoFragment(),
			new PritanexUHFDemoFragment() };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<PritanexDemoFragment>(getActivity(),
				android.R.layout.simple_list_item_1, demos));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter shows this same array, so position maps straight to the demo.
		open(getActivity(), demos[position]);
	}

	/**
	 * Asks the Pritanex off the UI thread whether it supports the demo, then opens it or says that
	 * it is not supported.
	 */
	static void open(final Activity activity, final PritanexDemoFragment demo) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				// Runs in the background so the support query does not block the UI thread.
				return demo.isSupported();
			}

			protected void onPostExecute(Boolean supported) {
				if (supported) {
					// Set before the activity is started, so the chosen demo is already in place
					// when the activity starts.
					currentDemoFragment = demo;
					activity.startActivity(new Intent(activity, PritanexDemoActivity.class));
				} else {
					// The toast names the demo by its toString, the same text its list row shows.
					Toast.makeText(activity, demo + " is not supported", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
