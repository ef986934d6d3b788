/*
 * Runs a signature pad demo. A start action, from a button or a start-press event, starts capture,
 * then loops to fetch the signature bitmap into the signature view every 50 ms. The shared
 * capturing flag links the threads: it is set after startCapture succeeds, and either stop path
 * clears it, which ends the loop. The listener is added in onCreateView and onResume, and removed
 * in onPause, where capture is also stopped. Pen events update a pen-state label only while
 * capturing is true.
 */
package com.pritanex.ui.demos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexException;
import com.pritanex.PritanexSignatureCapture;
import com.pritanex.PritanexSignatureCaptureListener;
import com.pritanex.PritanexSignatureCapturePoint;
import com.pritanex.R;
import com.pritanex.Util;

public class PritanexSignatureCaptureDemoFragment extends PritanexDemoFragment
{
	
	/**
	 * Shared by the button threads and the listener callbacks: it becomes true only after
	 * startCapture returns, and either stop path sets it false, which ends both polling loops.
	 */
	boolean capturing = false;	
		
	@Override
	public boolean isSupported()
	{
		return PritanexSignatureCapture.getInstance().isSignatureCaptureSupported();
	}	
		
	@Override
	public String toString()
	{
		return "Signature Capture Demo";
	}
	
	@Override
	public void onPause()
	{
		// On pause the listener is detached and capture stopped; any exception from stopCapture is
		// ignored so super.onPause still runs.
		PritanexSignatureCapture.getInstance().removeEventListener(signatureCaptureListener);
		
		try {
			PritanexSignatureCapture.getInstance().stopCapture();
		} catch (Exception e) {
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The listener removed in onPause is registered again; adding it twice keeps one entry.
		PritanexSignatureCapture.getInstance().addEventListener(signatureCaptureListener);
	}
	
	
	public PritanexSignatureCaptureDemoFragment()
	{
	}	
	
	void setupUI(View v)
	{
		Button bSignatureCapture_clear = (Button) v.findViewById(R.id.signatureCapture_clear);		
		bSignatureCapture_clear.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// clear calls stopCapture and possibly startCapture, so it runs on its own thread
				// like start and stop.
				new Thread()
				{
					public void run()
					{
						clear();
					}
				}.start();				
				
			}
		});

		Button bSignatureCapture_start = (Button) v.findViewById(R.id.signatureCapture_start);		
		bSignatureCapture_start.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				new Thread()
				{
					public void run()
					{
						// startcapture stays in its polling loop until capturing is cleared, so
						// this thread lives for the whole capture.
						startcapture();
					}
				}.start();				
				
			}
		});

		Button bSignatureCapture_stop = (Button) v.findViewById(R.id.signatureCapture_stop);		
		bSignatureCapture_stop.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				new Thread()
				{
					public void run()
					{
						// stopcapture clears capturing, which lets the start thread's loop exit on
						// its next check, within about one 50 ms sleep.
						stopcapture();
					}
				}.start();				
				
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_signaturecapture_demo, container, false);
			
		setupUI(ret);

		PritanexSignatureCapture.getInstance().addEventListener(signatureCaptureListener);		
		
		return ret;
	}
	
	final PritanexSignatureCaptureListener signatureCaptureListener = new PritanexSignatureCaptureListener()
	{
		
		@Override
		public void signatureCapturePenPoints(PritanexSignatureCapturePoint[] points)
		{
            // Pen events that arrive before a start or after a stop are ignored.
            if(capturing)
            {
            	setText(R.id.penEvents, "Pen down");
                try 
                {                	
					// Each pen-points event redraws the whole current signature image; the points
					// array itself is not read.
					Bitmap sig = PritanexSignatureCapture.getInstance().getSignatureBitmap();
					// Show the current signature bitmap
					showView(R.id.signaturefield);
					setBitmap(R.id.signaturefield, sig);
				} catch (PritanexException e) 
				{
					setText(R.id.statusText, e.toString());					
				}
            }			
		}
		
		@Override
		public void signatureCapturePenUp()
		{
            if(capturing)
            {
            	setText(R.id.penEvents, "Pen up");
            }
		}
		
		@Override
		public void signatureCaptureStartPressed()
		{
			// The status is set before startCapture, so if the start throws, the exception text
			// replaces this message.
			setText(R.id.statusText, "Signature capture started");
			
			try 
    		{	           
                PritanexSignatureCapture.getInstance().startCapture();
                // Set only after startCapture returns; if it throws, control jumps to the catch
                // and the loop never starts.
                capturing = true;
                
                // Refresh the bitmap continuously while capturing
                while(capturing)
                {
					// This loop runs on the thread that delivered the start-press callback until a
					// stop clears capturing; a PritanexException from getSignatureBitmap ends it
					// and shows the error.
					Bitmap sig = PritanexSignatureCapture.getInstance().getSignatureBitmap();
					// Show the current signature bitmap
					showView(R.id.signaturefield);
					setBitmap(R.id.signaturefield, sig);
					// a pause between refreshes, so the posted redraws don't pile up on the UI thread
					Util.sleep(50);
                }
    		}
            catch(PritanexException io)
    		{
                setText(R.id.statusText, io.toString());
    		}	
		}
		
		@Override
		public void signatureCaptureStopPressed()
		{
			// Cleared first, so a running polling loop ends even if stopCapture later throws.
			capturing = false;
			
			setText(R.id.statusText, "Signature capture stopped");
			setText(R.id.penEvents, "");
			capturing = false;
            try 
    		{
                PritanexSignatureCapture.getInstance().stopCapture();
    		}
            catch(PritanexException io)
    		{
                setText(R.id.statusText, io.toString());
    		}
			
		}
	};
	
	
	
	
	// Do work on demand
	
	private void startcapture() 
	{
		setText(R.id.statusText, "Signature capture started");
		
		try 
		{	           
            PritanexSignatureCapture.getInstance().startCapture();
            // From here the loop repeats until capturing turns false or getSignatureBitmap throws,
            // in which case the error goes to the status view.
            capturing = true;
            
            // Refresh the bitmap continuously while capturing
            while(capturing)
            {
				// The bitmap is fetched and redrawn every 50 ms, so the posted redraws don't pile up
				// on the UI thread.
				Bitmap sig = PritanexSignatureCapture.getInstance().getSignatureBitmap();

            	setBitmap(R.id.signaturefield, sig);
				Util.sleep(50);
            }
		}
        catch(PritanexException io)
		{
            setText(R.id.statusText, io.toString());
		}
	}

	private void stopcapture() 
	{
		// Cleared before stopCapture, so startcapture's loop exits on its next check whatever
		// stopCapture does.
		capturing = false;
		
		setText(R.id.statusText, "Signature capture stopped");
		setText(R.id.penEvents, "");
        try 
		{
            PritanexSignatureCapture.getInstance().stopCapture();            
		}
        catch(PritanexException io)
		{
            setText(R.id.statusText, io.toString());
		}
	}

	private void clear()
	{
		try 
		{
	       // When capturing is true, capture is stopped and started again, so the session goes on
	       // after the clear; otherwise it is only stopped.
	       PritanexSignatureCapture.getInstance().stopCapture();
	       if(capturing)
	    	   PritanexSignatureCapture.getInstance().startCapture();
		}
        catch(PritanexException io)
		{
            setText(R.id.statusText, io.toString());
		}
		// The field is hidden even if the stop or start threw; the pen-points handler calls
		// showView again on the next pen event while capturing.
		hideView(R.id.signaturefield);
	}
	
	
	
	
		
	/**
	 * Nothing happens on connection; this demo acts only on buttons and listener events.
	 */
	@Override
	public void pritanexConnectedEvent()
	{
		// Pritanex was connected. 
	}
	

}
