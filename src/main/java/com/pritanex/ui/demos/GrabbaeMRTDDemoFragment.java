package com.pritanex.ui.demos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexException;
import com.pritanex.PritanexMRTD;
import com.pritanex.PritanexMRTDProgressListener;
import com.pritanex.PritanexPassport;
import com.pritanex.PritanexPassportListener;
import com.pritanex.PritanexUtil;
import com.pritanex.Logging;
import com.pritanex.R;

/**
 * Demo screen that reads the MRZ by swipe, then uses it to read the facial image from the passport
 * chip. The stored mrz is what gates the photo read.
 */
public class GrabbaeMRTDDemoFragment extends PritanexDemoFragment {
	String mrz = null;
	Button getPhotoButton;
	Context context;
	
	@Override
	public boolean isSupported() {
		// The demo is offered only when the attached unit reports passport support. Chip reading
		// is checked separately in getPhoto.
		return PritanexPassport.getInstance().isPassportSupported();
	}
	
	@Override
	public String toString() {
		return "Passport (eMRTD) Demo";
	}
	
	/**
	 * Not used
	 */
	@Override
	public void pritanexConnectedEvent() { }

	/**
	 * Listener for Pritanex MRZ
	 */
	private final PritanexPassportListener passportListener = new PritanexPassportListener(){
		@Override
		public void passportReadEvent(String passportData) {
			//Bring UI back to normal
			clear();
			
			//Store MRZ and display it
			mrz = passportData;
			// mrz keeps the raw text above, and this reformatting is only for display. Each
			// \r-separated line gets \r\n, so "A\rB" shows as "A\r\nB\r\n". Trailing empty lines
			// are dropped by split.
			String[] s = passportData.split("\\r");
			passportData = "";
			for(int i = 0; i < s.length; i++){
				passportData+= s[i] + "\r\n";
			}
			setText(R.id.dataField, passportData);

			//If the MRZ contains stars, flag the user to perform another read
			if(passportData.contains("*")){
				setText(R.id.statusField, "Warning: Possible bad swipe detected.");
			}
			else setText(R.id.statusField, "");
		}
	};
	
	/**
	 * Listener for Passport Readout
	 */
	private final PritanexMRTDProgressListener progressListener = new PritanexMRTDProgressListener(){
		@Override
		public void progressUpdate(int percentage) {
			// The bar is shown on every update because getPhoto hides it before each read.
			setProgress(R.id.icao_progressbar, percentage);
			showView(R.id.icao_progressbar);
		}
	};
	
	@Override
	public void onPause() {
		//Powerdown on a background thread, we can ignore if it partially errors.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Power-down runs off the UI thread, and any PritanexException is dropped so
					// pausing never fails because of it.
					PritanexMRTD.getInstance().powerdown();
				} catch (PritanexException e) { }
				return null;
			}
		}.execute();
		
		//Remove the passport and progress listeners
		PritanexPassport.getInstance().removeEventListener(passportListener);
		// These removals pair with the adds in onResume, so each listener is registered at most
		// once while the fragment is visible.
		PritanexMRTD.getInstance().removeEventListener(progressListener);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Re-add the passport and progress listeners
		PritanexPassport.getInstance().addEventListener(passportListener);
		// Listeners are added after super.onResume and removed in onPause, so no events arrive
		// while the fragment is paused.
		PritanexMRTD.getInstance().addEventListener(progressListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// View lookups below depend on ids defined in fragment_icao_demo.
		View ret = inflater.inflate(R.layout.fragment_icao_demo, container, false); 
		
		Button clearButton = (Button)ret.findViewById(R.id.icao_clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Clear on its own thread
				new Thread(){
					@Override
					public void run() {
						clear();
					}				
				}.start();
			}
		});
		
		getPhotoButton = (Button)ret.findViewById(R.id.icao_getPhotoButton);
		getPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Perform the photo decoding on a new thread to keep the UI thread
				//responsive
				new Thread(){
					@Override
					public void run() {
						Logging.log("Get photo clicked");
						getPhoto();
					}
				}.start();
			}
		});
		
		//Store context for later
		context = getActivity().getApplicationContext();
		
		return ret;
	}
	
	/**
	 * Attempting to retrieve a photo from the passport
	 */
	private void getPhoto(){
		//Check the hardware can read from a passport at all
		if(!PritanexMRTD.getInstance().isPritanexMRTDSupported()){
			setText(R.id.statusField, "Error: Passport chip reading is not supported by the attached Pritanex.");
		}
		//Check we have an MRZ to use to gain access to the passport
		else if(mrz == null){
			setText(R.id.statusField, "Please swipe passport MRZ first.");
		}
		else{
			// Any previous image and progress are hidden first, so a failed read never leaves an
			// old photo on screen.
			hideView(R.id.icao_image);
			hideView(R.id.icao_progressbar);
			setText(R.id.statusField, "Attempting to retrieve photo.");
			
			try {
				//Retrieve facial image, if it exists
				PritanexBerTlv dataGroup = PritanexMRTD.getDataFromMRZ(mrz, 258);
				setText(R.id.statusField, "Data retrieved, attempting to decode image.");
				// A null data group ends the read silently, with the status left at the message
				// above. The same happens when neither tag is found.
				if(dataGroup != null){
					//Find the facial image data, trying tag 0x5F2E first and then 0x7F2E
					PritanexBerTlv dG2 = dataGroup.findObjectByTag(0x5F2E);
					if(dG2 == null) {	dG2 = dataGroup.findObjectByTag(0x7F2E); }
					
					if(dG2 != null){
						//Retrieve the raw image data
						byte[] imageData = dG2.getPrimitiveValue();
						// If no header is found the scan stops at length - 12, and decoding starts
						// there. Arrays of 12 bytes or fewer are decoded from 0.
						int dataOffset = 0;
						
						//Scan through a few common image header formats
						while(dataOffset < imageData.length - 12){
							//JPEG
							if((imageData[dataOffset] & 0xFF) == 0xFF && (imageData[dataOffset + 1] & 0xFF) == 0xD8) break;
							//JPEG2000 signature box
							if((imageData[dataOffset] & 0xFF) == 0x00 && (imageData[dataOffset + 1] & 0xFF) == 0x00 && (imageData[dataOffset + 2] & 0xFF) == 0x00 &&
									(imageData[dataOffset + 3] & 0xFF) == 0x0C && (imageData[dataOffset + 4] & 0xFF) == 0x6A && (imageData[dataOffset + 5] & 0xFF) == 0x50 &&
									(imageData[dataOffset + 6] & 0xFF) == 0x20 && (imageData[dataOffset + 7] & 0xFF) == 0x20 && (imageData[dataOffset + 8] & 0xFF) == 0x0D &&
									(imageData[dataOffset + 9] & 0xFF) == 0x0A && (imageData[dataOffset + 10] & 0xFF) == 0x87 && (imageData[dataOffset + 11] & 0xFF) == 0x0A) break;
							//Tail of the JPEG2000 signature
							if((imageData[dataOffset] & 0xFF) == 0x0D && (imageData[dataOffset + 1] & 0xFF) == 0x0A && (imageData[dataOffset + 2] & 0xFF) == 0x87 &&
									(imageData[dataOffset + 3] & 0xFF) == 0x0A) break;
							//JPEG2000 codestream
							if((imageData[dataOffset] & 0xFF) == 0xFF && (imageData[dataOffset + 1] & 0xFF) == 0x4F && (imageData[dataOffset + 2] & 0xFF) == 0xFF &&
									(imageData[dataOffset + 3] & 0xFF) == 0x51) break;
							// The loop bound keeps offset + 11 in range. For 20 bytes, offsets
							// 0..7 are tried and the highest index read is 18.
							dataOffset++;
						}
						
						Bitmap bitmap;
						String type = "JPEG";
						
						//Assume the decoding is for a JPEG
						bitmap = BitmapFactory.decodeByteArray(imageData, dataOffset, imageData.length - dataOffset);
						//If bitmap is null, attempt to decode the image as JPEG 2000
						if(bitmap == null){
							type = "JPEG2000";
							// decodeJpeg2k returns a new buffer, so the next decode starts at 0
							// rather than dataOffset.
							imageData = PritanexUtil.decodeJpeg2k(imageData, dataOffset, imageData.length - dataOffset);
							bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
							if(bitmap == null){
								setText(R.id.statusField, "Image transfer was corrupted or image decoding was unsuccessful.");
								// Returning here leaves the image hidden and the progress bar as
								// it was.
								return;
							}
						}
						
						//Image now extracted
						setBitmap(R.id.icao_image, bitmap);
						showView(R.id.icao_image);
						setText(R.id.statusField, "Image decoded, type " + type + ".");
					}
				}
			} catch (IllegalArgumentException e) {
				//MRZ failed a basic validity check
				setText(R.id.statusField, "MRZ read was invalid, please swipe and try again.");
			} catch (Exception e) {
				//Something went wrong
				setText(R.id.statusField, e.toString());
			}
		}
	}
	
	/**
	 * Reset UI to its original state
	 */
	private void clear(){
		setText(R.id.statusField, "");
		setText(R.id.dataField, "");
		hideView(R.id.icao_progressbar);
		hideView(R.id.icao_image);
		// Clearing mrz means a new swipe is needed before another photo read.
		mrz = null;
	}
	
}
