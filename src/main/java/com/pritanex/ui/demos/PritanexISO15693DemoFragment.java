/*
 * Scans for an ISO 15693 tag and shows its serial number and first blocks. The scan button runs
 * scan() on a new thread, which reads the UID with findVICC and then blocks from readMultiBlock(0,
 * 5), writing hex text into the demo views; any exception goes to the status line. clear() resets
 * all four text views to their labels and also runs when the view is built. Pausing powers the
 * reader down in the background.
 */
package com.pritanex.ui.demos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexException;
import com.pritanex.PritanexISO15693;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

public class PritanexISO15693DemoFragment extends PritanexDemoFragment{

	@Override
	public boolean isSupported() {
		return PritanexISO15693.getInstance().isPritanexISO15693Supported();
	}

	@Override
	public String toString() {
		return "ISO15693 Demo";
	}

	@Override
	public void onPause() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Errors while powering down are ignored so onPause always reaches super.onPause.
				try { PritanexISO15693.getInstance().powerdown(); } catch (PritanexException e) {}
				return null;
			}
		}.execute();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_iso15693_demo, container, false);

		Button scanButton = (Button)ret.findViewById(R.id.scanButton);
		Button clearButton = (Button)ret.findViewById(R.id.clearButton);

		scanButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new Thread()
					{
						@Override
						public void run()
						{
							scan();
						}
					}.start();
				}
			}
		);

		clearButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clear();
				}
			}
		);

		clear();
		
		return ret;
	}
	
	private void scan()
	{
		try{
			// If no tag answers and this throws, the block read is skipped and only the status
			// text changes.
			byte[] UID = PritanexISO15693.getInstance().findVICC();

			setText(R.id.textViewDemoData1, "Serial/ID #: " + PritanexUtil.getHexString(UID));

			setText(R.id.textViewDemoData3, PritanexUtil.getHexString(PritanexISO15693.getInstance().readMultiBlock(0,5)));
			
		} catch (Exception e) {
			setText(R.id.textViewStatus, e.toString());
		}
	}

	private void clear()
	{
		setText(R.id.textViewStatus, "");
		setText(R.id.textViewDemoData1, "Serial/ID #: ");
		setText(R.id.textViewDemoData2, "Card contents: ");
		setText(R.id.textViewDemoData3, "");
	}

	@Override
	public void pritanexConnectedEvent() {

	}

}
