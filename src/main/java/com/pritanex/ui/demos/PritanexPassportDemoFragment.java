/*
 * A passport demo screen that shows machine-readable-zone text sent by the PritanexPassport
 * singleton. Its listener writes each read into a text view. The listener is added when the view
 * is created and removed when the view is destroyed. The clear button empties the text.
 */
package com.pritanex.ui.demos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexPassport;
import com.pritanex.PritanexPassportListener;
import com.pritanex.R;

public class PritanexPassportDemoFragment extends PritanexDemoFragment {

	/**
	 * Kept in a final field so that the same instance passed to addEventListener can be passed to
	 * removeEventListener.
	 */
	private final PritanexPassportListener passportListener = new PritanexPassportListener() {

		@Override
		public void passportReadEvent(String passportData) {
			setText(R.id.textViewDemoData1, passportData);
		}
	};

	@Override
	public boolean isSupported() {
		return PritanexPassport.getInstance().isPassportSupported();
	}

	@Override
	public String toString() {
		return "Passport (MRZ) Demo";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View ret = inflater.inflate(R.layout.fragment_passport_demo, container, false);

		Button clearButton = (Button) ret.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clear();
			}
		});

		// The listener is added every time the view is created and removed in onDestroyView.
		PritanexPassport.getInstance().addEventListener(passportListener);
		return ret;
	}

	@Override
	public void onDestroyView() {
		// The listener is removed before the view goes away, so no further reads write to the
		// destroyed view.
		PritanexPassport.getInstance().removeEventListener(passportListener);
		super.onDestroyView();
	}

	private void clear() {
		setText(R.id.textViewDemoData1, "");
	}

	/**
	 * There is no setup to do on connection; reads arrive through the listener.
	 */
	@Override
	public void pritanexConnectedEvent() {
	}
}
