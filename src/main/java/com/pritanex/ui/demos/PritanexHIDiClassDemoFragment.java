/*
 * Drives the HID iClass reader module through the `PritanexHIDiClass` singleton from a demo screen
 * with spinners, two hex entry fields and six buttons. Each button starts a new thread that runs
 * one private action. Each action clears the two status labels, makes one call on the singleton,
 * and writes either a success message or the exception text back through the inherited `setText`.
 * `getInputBytes` parses the hex typed for both key loading and block writing into exactly eight
 * bytes. `onPause` powers the module down on a background task.
 */
package com.pritanex.ui.demos;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.pritanex.PritanexException;
import com.pritanex.PritanexHIDiClass;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

import java.io.ByteArrayOutputStream;

public class PritanexHIDiClassDemoFragment extends PritanexDemoFragment {

	private EditText loadKeyText;
	private EditText writeDataText;

	/**
	 * Labels only; a spinner position maps to slot number position + 1 in `loadKey` and
	 * `selectKey`, so "Slot 1" sends 1.
	 */
	private String[] keySlotItems = {"Slot 1","Slot 2","Slot 3","Slot 4","Slot 5","Slot 6","Slot 7","Slot 8","Slot 9",
			"Slot 10","Slot 11","Slot 12","Slot 13","Slot 14","Slot 15","Slot 16"};
	private ArrayAdapter<String> keyList;

	private ArrayAdapter<String> keySelectList;

	/**
	 * The selected position is passed unchanged to `selectCard`, so 0 means no authentication and
	 * 1 or 2 picks an application area.
	 */
	private String[] AuthenticationItems = {"No Authentication","Application Area 1 (Block 3)","Application Area 2 (Block 4)"};
	private ArrayAdapter<String> authenticateList;

	/**
	 * The position equals the block number sent to `readBlock` and `writeBlock`, so "Block 19"
	 * sends 19.
	 */
	private String[] blockItems = {"Block 0","Block 1","Block 2","Block 3","Block 4","Block 5","Block 6","Block 7","Block 8","Block 9",
			"Block 10","Block 11","Block 12","Block 13","Block 14","Block 15","Block 16","Block 17","Block 18","Block 19",
			"Block 20","Block 21","Block 22","Block 23","Block 24","Block 25","Block 26","Block 27","Block 28","Block 29",
			"Block 30","Block 31"};
	private ArrayAdapter<String> blockList;

	private Spinner sprKeySlot = null;
	private Spinner sprKeySelect = null;
	private Spinner sprAuthenticate = null;
	private Spinner sprBlock = null;

	@Override
	public boolean isSupported() {
		return PritanexHIDiClass.getInstance().isPritanexHIDiClassSupported();
	}

	@Override
	public String toString() {
		return "HID iClass Demo";
	}

	@Override
	public void pritanexConnectedEvent() {}

	@Override
	public void onPause() {
		// `powerDown` runs off the UI thread, and any `PritanexException` is swallowed.
		// `super.onPause` runs at once without waiting for the power-down to finish.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try
				{
					// Power down the HIDiClass module
					PritanexHIDiClass.getInstance().powerDown();
				} 
				catch (PritanexException e)
				{

				}
				return null;
			}
		}.execute();

		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		View ret = inflater.inflate(R.layout.fragment_hidiclass_demo, container, false);		
		Button loadKeyButton = (Button) ret.findViewById(R.id.iclass_loadKeyButton);
		Button SelectKeyButon = (Button) ret.findViewById(R.id.iclass_selectKeyButton);
		Button selectCardButton = (Button) ret.findViewById(R.id.iclass_selectCardButton);
		Button readBlockButton = (Button) ret.findViewById(R.id.iclass_readBlockButton);
		Button writeBlockButton = (Button) ret.findViewById(R.id.iclass_writeBlockButton);
		Button clearButton = (Button) ret.findViewById(R.id.clearButton);

		sprKeySlot = (Spinner) ret.findViewById(R.id.iclass_loadKeySlot);
		sprKeySelect = (Spinner) ret.findViewById(R.id.iclass_selectKeySlot);
		sprAuthenticate = (Spinner) ret.findViewById(R.id.iclass_authentication);
		sprBlock = (Spinner) ret.findViewById(R.id.iclass_selectBlock);

		// Create adapter and attach it to the spinner
		Context context = getActivity();
		// Without an attached activity, no adapters, filters or listeners are set. The view is
		// returned bare, and `loadKeyText` and `writeDataText` stay null.
		if(context != null)
		{
			keyList = new ArrayAdapter<String>(context,
					R.layout.dropdown_item, keySlotItems );
			keySelectList= new ArrayAdapter<String>(context,
					R.layout.dropdown_item, keySlotItems );
			authenticateList= new ArrayAdapter<String>(context,
					R.layout.dropdown_item, AuthenticationItems );
			blockList = new ArrayAdapter<String>(context,
					R.layout.dropdown_item, blockItems );

			sprKeySlot.setAdapter(keyList);
			sprKeySelect.setAdapter(keySelectList);
			sprAuthenticate.setAdapter(authenticateList);
			sprBlock.setAdapter(blockList);

			loadKeyText = (EditText)ret.findViewById(R.id.iclass_hexKeyTextField);
			writeDataText = (EditText)ret.findViewById(R.id.iclass_writeBlockTextField);

			// The limit of 23 characters fits eight two-digit pairs plus seven delimiters, the
			// longest form `getInputBytes` accepts. The second filter replaces every inserted
			// piece of text with an upper-case copy.
			InputFilter[] FilterArray = new InputFilter[2];
			FilterArray[0] = new InputFilter.LengthFilter(23);
			FilterArray[1] = new InputFilter()
			{
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					return source.toString().toUpperCase();
				}

			};
			loadKeyText.setFilters(FilterArray);
			writeDataText.setFilters(FilterArray);

			// Opens the block spinner on "Block 19" rather than "Block 0".
			sprBlock.setSelection(19);

			// Every click starts a fresh thread, and nothing here serializes them. Rapid clicks
			// can therefore run several actions against the singleton at the same time.
			loadKeyButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							loadKey();
						}
					}.start();
				}
			});

			SelectKeyButon.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							selectKey();
						}
					}.start();
				}
			});

			selectCardButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							selectCard();
						}
					}.start();
				}
			});

			readBlockButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							readBlock();
						}
					}.start();
				}
			});

			writeBlockButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							writeBlock();
						}
					}.start();
				}
			});

			clearButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					new Thread() 
					{
						public void run() 
						{
							clear();
						}
					}.start();
				}
			});
		}
		return ret;
	}

	/**
	 * Runs at the start of every action so that a previous status or data value never sits beside
	 * a new result. It is called from worker threads, so it relies on `setText` to reach the
	 * views.
	 */
	private void clear()
	{
		// Print to UI
		setText(R.id.iclass_statusText, "Status:");
		setText(R.id.iclass_dataText, "Data:");
	}

	private void loadKey()
	{
		clear();
		// `getInputBytes` already writes an error status on failure. The message below then
		// overwrites it.
		byte[] keyBytes = getInputBytes(loadKeyText.getText().toString());
		if (keyBytes == null)
		{
			setText(R.id.iclass_statusText, "Status: Invalid key input.");
		}
		else
		{
			// The slot is sent 1-based: spinner position 0 becomes slot 1.
			try
			{
				// Load reader key
				PritanexHIDiClass.getInstance().loadKey(sprKeySlot.getSelectedItemPosition()+1, keyBytes);

				// Print to UI
				setText(R.id.iclass_statusText, "Status: Load key success");
			}
			catch(PritanexException e)
			{
				setText(R.id.iclass_statusText, "Status: " + e.toString());
			}
		}		
	}

	private void selectKey()
	{
		clear();
		try
		{
			//select reader key
			PritanexHIDiClass.getInstance().selectReaderKey(sprKeySelect.getSelectedItemPosition()+1);

			// Print to UI
			setText(R.id.iclass_statusText, "Status: Select key success");
		}
		catch(PritanexException e)
		{
			setText(R.id.iclass_statusText, "Status: " + e.toString());
		}
	}

	private void selectCard()
	{
		clear();
		try
		{
			// Select card
			PritanexHIDiClass.getInstance().selectCard(sprAuthenticate.getSelectedItemPosition());

			// Print to UI
			setText(R.id.iclass_statusText, "Status: Authentication success");
		}
		catch(PritanexException e)
		{
			setText(R.id.iclass_statusText, "Status: " + e.toString());
		}
	}

	private void readBlock()
	{
		clear();
		try
		{
			// Read block
			byte[] data = PritanexHIDiClass.getInstance().readBlock(sprBlock.getSelectedItemPosition());
			// Print to UI
			setText(R.id.iclass_statusText, "Status: Read block success");
			// Shows the returned bytes as hex. The status line is written first and is not touched
			// again on success.
			setText(R.id.iclass_dataText, "Data: " + PritanexUtil.getHexString(data));
		}
		catch(PritanexException e)
		{
			setText(R.id.iclass_statusText, "Status: " + e.toString());
		}
	}

	private void writeBlock()
	{
		clear();
		// The block data goes through the same eight-byte parser as keys, so only exactly eight
		// bytes can be written, and a parse failure reports "Invalid key input."
		byte[] keyBytes = getInputBytes(writeDataText.getText().toString());
		if (keyBytes == null)
		{
			setText(R.id.iclass_statusText, "Status: Invalid key input.");
		}
		else
		{
			try
			{
				// Write block
				PritanexHIDiClass.getInstance().writeBlock(sprBlock.getSelectedItemPosition(),keyBytes);
				// Print result to UI
				setText(R.id.iclass_statusText, "Status: Write block success");
			}
			catch(PritanexException e)
			{
				setText(R.id.iclass_statusText, "Status: " + e.toString());
			}
		}
	}

	/**
	 * Accepts either 16 hex characters with no delimiter or 23 characters where pairs are
	 * separated by spaces or dashes. It returns an eight-byte array, or null for any other input.
	 */
	private byte[] getInputBytes(String key)
	{
		byte npw[] = null;
		String newKey = key;

		//User input is 8 hex bytes without delimiter
		if(key.length() == 16)
		{
			//Delimit user input
			StringBuilder builder = new StringBuilder();
			// Inserts a dash before every even index except 0. For example, "0011223344556677"
			// becomes "00-11-22-33-44-55-66-77", length 23, which then passes the next check.
			for (int i = 0; i < key.length(); i++) 
			{
				if (i % 2 == 0 && i != 0) 
				{
					builder.append("-");
				}
				builder.append(key.charAt(i));
			}
			newKey = builder.toString();
		}

		//User input is 8 hex bytes with space or "-" delimiter
		if(newKey.length() == 23)
		{
			// Spaces are turned into dashes first, so mixed delimiters such as "00 11-22 33-44
			// 55-66 77" still split into eight parts.
			String[] splitKey = newKey.replace(" ", "-").split("-");
			if(splitKey.length == 8)
			{
				ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
				try
				{
					for(int i = 0; i < splitKey.length; i++)
					{
						// Rejects uneven groupings that still total 23 characters, such as
						// "001-22-...", by forcing the same `NumberFormatException` path as bad
						// hex.
						if(splitKey[i].length() != 2) throw new NumberFormatException();
						// Two hex digits give 0 to 255. "FF" parses to 255 and is stored as the
						// byte 0xFF.
						keyBytes.write((byte)(Integer.parseInt(splitKey[i], 16) & 0xff));
					}
					npw = keyBytes.toByteArray();
				}
				catch(NumberFormatException e)
				{
					// Input is not valid hex
				}
			}
		}

		//Error: invalid user input
		if(npw == null)
		{
			// The calling action replaces this status with its own message right after.
			setText(R.id.iclass_statusText, "Status: Error: Invalid key");
		}

		return npw;
	}
}
