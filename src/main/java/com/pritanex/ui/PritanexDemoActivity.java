/*
 * Shows the demo fragment stored in PritanexDemoListFragment.currentDemoFragment and finishes when
 * the Pritanex reports a disconnect, except while its state is saved. The connection listener is
 * added in onCreate and removed in onDestroy, so it stays active while the activity is stopped.
 */
package com.pritanex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pritanex.Pritanex;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.R;

/**
 * Hosts the currently selected demo fragment and closes itself when the Pritanex disconnects.
 */
public class PritanexDemoActivity extends SherlockFragmentActivity {
	/**
	 * False from onSaveInstanceState until onRestoreInstanceState or onResume, so a disconnect in
	 * that window does not finish the activity.
	 */
	private boolean closeActivity = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_linear_layout);

		Pritanex.getInstance().addConnectionListener(pritanexConnectionListener);

		// If no demo fragment is set, the layout stays empty.
		if (PritanexDemoListFragment.currentDemoFragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_placeholder,
					PritanexDemoListFragment.currentDemoFragment);
			ft.commit();
		}
		suppressKeyboard();
	}

	@Override
	protected void onDestroy() {
		Pritanex.getInstance().removeConnectionListener(pritanexConnectionListener);
		super.onDestroy();
	}

	private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {
		@Override
		public void pritanexDisconnectedEvent() {
			if (closeActivity)
				finish();
		}

		@Override
		public void pritanexConnectedEvent() {
		}
	};

	/**
	 * Keeps the soft keyboard hidden when this window gets focus.
	 */
	public void suppressKeyboard() {
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A disconnect after the state is saved would otherwise call finish on a stopped activity;
		// the flag holds this off until the activity is restored or resumed.
		closeActivity = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		closeActivity = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		closeActivity = true;
	}

}
