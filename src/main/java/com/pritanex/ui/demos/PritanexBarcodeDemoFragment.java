/*
 * Demo screen for the barcode scanner: buttons start a scan, toggle presentation mode or OCR-read
 * a passport or Netherlands driving licence. Results come back through barcodeListener, which
 * writes status, data and symbology into the layout's text views. Actions that call
 * PritanexBarcode run on new threads and update the UI through the base class's setText, which
 * posts to the view. The hardware buttons drive the scan trigger only while the fragment is
 * resumed. When the Pritanex connects, the imager-only and OCR-only controls are shown or hidden
 * according to what the device reports.
 */
package com.pritanex.ui.demos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.pritanex.Pritanex;
import com.pritanex.PritanexBarcode;
import com.pritanex.PritanexBarcodeListener;
import com.pritanex.PritanexBarcodeSymbology;
import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexException;
import com.pritanex.R;

public class PritanexBarcodeDemoFragment extends PritanexDemoFragment
{
	/**
	 * Root view of the fragment layout
	 */
	View window;

	/**
	 * Local copy of the scanner's presentation-mode state; it flips only after presentationMode()
	 * returns without throwing, and it drives the button label.
	 */
	boolean presentationModeOn = false;

	private Button scanBarcodeButton;
	private Button clearButton;
	private Button presentationModeButton;
	private CheckBox chkLight;
	private Button scanPassportButton;
	private Button scanNetherlandsDLButton;

	@Override
	public boolean isSupported()
	{
		return PritanexBarcode.getInstance().isBarcodeSupported();
	}

	@Override
	public String toString()
	{
		return "Barcode Demo";
	}

	@Override
	public void onPause()
	{
		// Presentation mode is switched off when leaving the screen; a failure is ignored but the
		// flag and label are still reset, so the next toggle tries to turn it on.
		if (presentationModeOn)
		{
			try
			{
				PritanexBarcode.getInstance().presentationMode(false);
			}
			catch (final Exception e)
			{}
			presentationModeOn = false;
			setText(R.id.presentationModeButton, getResources().getString(R.string.enablepresentationmode));
		}
		// Removed before the base class releases the Pritanex, matching onResume where the listener
		// is added after acquisition.
		Pritanex.getInstance().removeButtonListener(buttonListener);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Pritanex.getInstance().addButtonListener(buttonListener);
	}

	@Override
	public void onDestroyView()
	{
		PritanexBarcode.getInstance().removeEventListener(barcodeListener);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		window = inflater.inflate(R.layout.fragment_barcode_demo, container, false);

		scanBarcodeButton = (Button) window.findViewById(R.id.scanBarcodeButton);
		clearButton = (Button) window.findViewById(R.id.clearButton);
		scanPassportButton = (Button) window.findViewById(R.id.scanPassportButton);
		scanNetherlandsDLButton = (Button) window.findViewById(R.id.scanNetherlandsDLButton);
		presentationModeButton = (Button) window.findViewById(R.id.presentationModeButton);
		chkLight = (CheckBox) window.findViewById(R.id.chkLight);

		chkLight.setChecked(true);
		// Scan, presentation-mode and OCR actions each run on a fresh thread and reach the UI only
		// through setText, which posts to the view when it is attached.
		scanBarcodeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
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
		});

		presentationModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						togglePresentationMode();
					}
				}.start();
			}
		});

		scanPassportButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						scanPassport();
					}
				}.start();
			}
		});

		scanNetherlandsDLButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						scanNetherlandsDL();
					}
				}.start();
			}
		});

		// Clear stays on the click thread because it only sets text.
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				clear();
			}
		});

		// Registered on every view creation and removed in onDestroyView.
		PritanexBarcode.getInstance().addEventListener(barcodeListener);
		return window;
	}

	/**
	 * Scan outcomes arrive here rather than as a return value of trigger(); symbologyType is an
	 * index that PritanexBarcodeSymbology turns into a readable name.
	 */
	private PritanexBarcodeListener barcodeListener = new PritanexBarcodeListener()
	{

		@Override
		public void barcodeTriggeredEvent()
		{
			setText(R.id.textViewStatus, "Triggered");
		}

		@Override
		public void barcodeTimeoutEvent()
		{
			setText(R.id.textViewStatus, "Timed out");
		}

		@Override
		public void barcodeScannedEvent(final String barcode, final int symbologyType)
		{
			setText(R.id.textViewDemoData, "Barcode data: " + barcode);
			setText(R.id.barcodeSymbology, "Symbology: " + PritanexBarcodeSymbology.getSymbologyStringFromIndex(symbologyType));
		}

		@Override
		public void barcodeScanningStopped()
		{
			// ignore
		}
	};

	private PritanexButtonListener buttonListener = new PritanexButtonListener()
	{

		@Override
		public void pritanexRightButtonEvent(final boolean pressed)
		{
			try
			{
				// Pass the trigger through to start or stop the scan
				PritanexBarcode.getInstance().trigger(pressed);
			}
			catch (final PritanexException e)
			{
				setText(R.id.textViewStatus, e.toString());
			}

		}

		// The left button does exactly what the right one does, so either button triggers the
		// scanner.
		@Override
		public void pritanexLeftButtonEvent(final boolean pressed)
		{
			pritanexRightButtonEvent(pressed);
		}

	};

	/**
	 * clear() runs first so old data is gone before the new trigger; trigger(true) only starts the
	 * scan, and the data arrives later through barcodeListener.
	 */
	private void scan()
	{
		clear();

		try
		{
			PritanexBarcode.getInstance().trigger(true);
		}
		catch (final Exception e)
		{
			setText(R.id.textViewStatus, e.toString());
		}
	}

	private void togglePresentationMode()
	{
		// On an exception neither the flag nor the label changes, and the error text goes to the
		// status view.
		try
		{
			// if presentation-mode is OFF; switch it ON
			if (!presentationModeOn)
			{
				PritanexBarcode.getInstance().presentationMode(true);
				presentationModeOn = true;

				setText(R.id.presentationModeButton, getResources().getString(R.string.disablepresentationmode));
			}
			// if presentation-mode is ON; switch it OFF
			else
			{
				PritanexBarcode.getInstance().presentationMode(false);
				presentationModeOn = false;

				setText(R.id.presentationModeButton, getResources().getString(R.string.enablepresentationmode));
			}
		}
		catch (final Exception e)
		{
			setText(R.id.textViewStatus, e.toString());
		}
	}

	private void scanPassport()
	{
		clear();

		// Starts empty, so a failed OCR read shows the error in the status view and leaves the
		// data view blank.
		String MRZ = "";
		try
		{
			// The light checkbox value (checked by default in onCreateView) is passed along with
			// the document kind string.
			MRZ = PritanexBarcode.getInstance().scanOCR(chkLight.isChecked(), "Passport");
		}
		catch (final Exception e)
		{
			setText(R.id.textViewStatus, e.toString());
		}
		setText(R.id.textViewDemoData2, MRZ);
	}

	private void scanNetherlandsDL()
	{
		clear();

		String MRZ = "";
		try
		{
			// Same flow as scanPassport, with "NDL" as the document kind.
			MRZ = PritanexBarcode.getInstance().scanOCR(chkLight.isChecked(), "NDL");
		}
		catch (final Exception e)
		{
			setText(R.id.textViewStatus, e.toString());
		}
		setText(R.id.textViewDemoData2, MRZ);
	}

	/**
	 * Resets the four result views to their empty labels; every scan calls it first so results
	 * from different scans never mix.
	 */
	private void clear()
	{
		setText(R.id.textViewStatus, "");
		setText(R.id.textViewDemoData, "Barcode data:");
		setText(R.id.barcodeSymbology, "Symbology:");
		setText(R.id.textViewDemoData2, "");
	}

	@Override
	public void pritanexConnectedEvent()
	{

		// The support queries run in the background, and onPostExecute runs on the main thread, so
		// it touches the views directly.
		new AsyncTask<Void, Void, Boolean[]>()
		{
			@Override
			protected Boolean[] doInBackground(final Void... params)
			{
				final Boolean[] Supported = { PritanexBarcode.getInstance().isImagerSupported(), PritanexBarcode.getInstance().isOCRSupported() };
				return Supported;
			}

			@Override
			protected void onPostExecute(final Boolean[] result)
			{
				scanPassportButton.setVisibility(View.GONE);
				scanNetherlandsDLButton.setVisibility(View.GONE);
				presentationModeButton.setVisibility(View.GONE);
				chkLight.setVisibility(View.GONE);

				// All four optional controls are hidden first, then shown again per result: imager
				// true and OCR false shows only the presentation-mode button, and OCR true brings
				// back both document scans and the light checkbox.
				if (result[0])
				{
					presentationModeButton.setVisibility(View.VISIBLE);
				}

				if (result[1])
				{
					scanPassportButton.setVisibility(View.VISIBLE);
					scanNetherlandsDLButton.setVisibility(View.VISIBLE);
					chkLight.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}
}
