/*
 * Runs a proxcard reader demo screen. A scan button starts a read on a new thread, and the results
 * come back through one listener object. That listener is registered in onCreateView and removed
 * in onDestroyView. Its callbacks write the status, the formatted serial/ID and the card type name
 * into text views, and clear resets those views to their labels. isSupported asks the
 * PritanexProxcard singleton whether proxcard reading is available.
 */
package com.pritanex.ui.demos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexISO14443Part4;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexProxcardListener;
import com.pritanex.PritanexResponseAPDU;
import com.pritanex.Logging;
import com.pritanex.R;

/**
 * Demo fragment for the proxcard reader.
 */
public class PritanexProxcardDemoFragment extends PritanexDemoFragment
{
	public PritanexProxcardDemoFragment()
	{
	}	
	
	@Override
	public boolean isSupported()
	{
		// Uses the same PritanexProxcard singleton that the listener is registered with and that
		// scan triggers.
		return PritanexProxcard.getInstance().isProxcardSupported();
	}	
	

	@Override
	public String toString()
	{
		return "Proxcard Demo";
	}	
	
	private void setupUI(View v)
	{
		// Both ids must exist in fragment_proxcard_demo, or findViewById returns null and the
		// setOnClickListener calls below throw.
		Button bScan = (Button) v.findViewById(R.id.scanButton);
		Button bClear = (Button) v.findViewById(R.id.clearButton);		
		
		bScan.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each click starts its own thread, so the trigger call stays off the UI thread,
				// and repeated clicks run separate threads.
				new Thread()
				{
					public void run()
					{
						scan();
					}
				}.start();				
			}
		});
		
		bClear.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// clear only sets text, so it runs directly on the click thread, unlike scan.
				clear();
			}
		});
		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_proxcard_demo, container, false);

		// The freshly inflated view is passed in because the fragment's own view is not available
		// until onCreateView returns.
		setupUI(ret);
		
		// Add proxcard listener
		PritanexProxcard.getInstance().addEventListener(listener);
		
		return ret;
	}
	
	@Override
	public void onDestroyView() {
		// Matches the add in onCreateView, so the listener stops writing into views after they are
		// torn down.
		PritanexProxcard.getInstance().removeEventListener(listener);
		super.onDestroyView();
	}
	
	/**
	 * A single final instance, so the same reference can be passed to both addEventListener and
	 * removeEventListener.
	 */
	private final PritanexProxcardListener listener = new PritanexProxcardListener()
	{
		
		@Override
		public void proxcardScanningStopped()
		{
			setText(R.id.textViewStatus, "Scanning stopped");
		}
		
		@Override
		public void proxcardScannedEvent(byte[] data, int type)
		{
			setText(R.id.textViewStatus, "Scan complete");			
			try {
				// If formatAsString throws either caught exception, the data views keep their old
				// text while the status already reads "Scan complete".
				setText(R.id.textViewDemoData1, "Serial/ID #: " + PritanexProxcard.getInstance().formatAsString(data));
				// TYPE.getString maps the numeric type code carried by the event to a readable
				// name.
				setText(R.id.textViewDemoData2, "Type: " + PritanexProxcard.TYPE.getString(type));
				Logging.log("Type: " + PritanexProxcard.TYPE.getString(type));
				
			} 
			catch (PritanexNotConnectedException e) {
			} 
			catch (PritanexNoExclusiveAccessException e) 
			{
			}

			boolean payWithPhone = false;
			if(payWithPhone)
			{
				try {
					// 2PAY.SYS.DDF01
					byte[] bData = "2PAY.SYS.DDF01".getBytes();
					
			         PritanexAPDU selectPPSE = new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, bData, 0x00);
			         PritanexISO14443Part4.getInstance().selectCard();
			         PritanexResponseAPDU response = PritanexISO14443Part4.getInstance().exchangeAPDU(selectPPSE);
			         if (response.isSuccessful())
			         {
			           Logging.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Selected PPSE successfully");
					   setText(R.id.textViewStatus, "Selected PPSE successfully");
			         }
				} catch (Exception e) {
					setText(R.id.textViewStatus, e.toString());
				}
			}
		}
		
		@Override
		public void proxcardScanTriggerEvent()
		{
			setText(R.id.textViewStatus, "Scan triggered");			
		}
		
		@Override
		public void proxcardScanTimeoutEvent()
		{
			setText(R.id.textViewStatus, "Scan timed out");			
		}
	};

	@Override
	public void pritanexConnectedEvent()
	{
		// Pritanex was connected. 
	}
	
	/**
	 * Clears the screen
	 */
	private void clear()
	{
		// Only the status is emptied; the two data views go back to their label text.
		setText(R.id.textViewStatus, "");
		setText(R.id.textViewDemoData1, "Serial/ID #");
		setText(R.id.textViewDemoData2, "Type:");		
	}	
	
	/**
	 * Triggers a proxcard scan.
	 */
	private void scan()
	{
		try 
		{
			// If starting the scan fails, the exception text is shown in the status view; the scan
			// outcome itself arrives later through the listener callbacks.
			PritanexProxcard.getInstance().trigger(true);
		}
		catch(Exception ex)
		{
			setText(R.id.textViewStatus, ex.toString());
		}
	}
	
}
