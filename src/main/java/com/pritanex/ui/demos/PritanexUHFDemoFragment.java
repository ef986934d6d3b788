/*
 * Runs a UHF tag demo. A memory bank spinner and fields for address, word count, timeout and hex
 * data feed three actions: read one tag, write one tag, and list every tag in range. Each button
 * runs its action on a new thread. Each action first resets the status and data labels with clear,
 * then calls the PritanexUHF singleton and writes the result or the error into those labels. The
 * spinner position is passed straight through as the bank number. getInputBytes turns the write
 * field's text into eight bytes.
 */
package com.pritanex.ui.demos;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.PritanexException;
import com.pritanex.PritanexProxcardDataType;
import com.pritanex.PritanexUHF;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

import java.io.ByteArrayOutputStream;

public class PritanexUHFDemoFragment extends PritanexDemoFragment {
    // Spinner
    private String[] memoryBankItems = { "Reserved", "EPC", "TID", "User Memory" };
    private ArrayAdapter<String> memoryBankList;
    private Spinner sprMemoryBank = null;

    // Text fields
    private TextView dataText;
    /**
     * These fields are assigned in onCreateView and read later on worker threads when a button is
     * pressed.
     */
    private EditText timeoutText;
    private EditText wordCountText;
    private EditText addressText;
    private EditText writeDataText;
    
	@Override
	public boolean isSupported() {
		return PritanexUHF.getInstance().isPritanexUHFSupported();
	}

	@Override
	public String toString() {
		return "UHF Demo";
	}

	public PritanexUHFDemoFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_uhf_demo, container, false);
		
        // Buttons
        final Button readButton = (Button)ret.findViewById(R.id.uhf_readButton);
		final Button writeButton = (Button)ret.findViewById(R.id.uhf_writeButton);
        final Button clearButton = (Button)ret.findViewById(R.id.uhf_clearButton);
		final Button readAllTagsButton = (Button)ret.findViewById(R.id.uhf_readAllButton);
		
        // Set up text fields
        dataText = (TextView)ret.findViewById(R.id.uhf_dataText);
        timeoutText = (EditText)ret.findViewById(R.id.uhf_timeoutText);

		sprMemoryBank = (Spinner)ret.findViewById(R.id.uhf_readMemory);
		Context context = getActivity();
		// All the field lookups and button listeners below need an attached activity; without one,
		// the text fields stay null and the buttons get no listeners.
		if (context != null) {
		    memoryBankList = new ArrayAdapter<String>(context,	R.layout.dropdown_item, memoryBankItems);
		    sprMemoryBank.setAdapter(memoryBankList);
		    
		    addressText = (EditText)ret.findViewById(R.id.uhf_addressTextField);
		    wordCountText = (EditText)ret.findViewById(R.id.uhf_readlength);
	        //Read/Write Data EditText Field;
	        writeDataText = (EditText)ret.findViewById(R.id.uhf_dataTextField);
	        
			// Don't allow anything except any digits 0-9 in word count and address fields
			addressText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			wordCountText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

		    // Force uppercase on all characters entered.
			final InputFilter[] FilterArray = new InputFilter[2];
			// 23 characters allowed: 8 hex bytes with separators
			FilterArray[0] = new InputFilter.LengthFilter(23);
			FilterArray[1] = new InputFilter()
			{
			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			    {
			    	// parseInt with radix 16 accepts either case, so uppercasing changes only the
			    	// text shown and stored in the field.
			    	return source.toString().toUpperCase();
			    }
			};
			writeDataText.setFilters(FilterArray);

			// Default to user memory bank
			sprMemoryBank.setSelection(3);
			
			
			readButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					new Thread()
					{
						public void run()
						{		 
							readTagData();
						}
					}.start();				
				}
			});
			
			writeButton.setOnClickListener(new View.OnClickListener() 
			{					
				@Override
				public void onClick(View v) {
					new Thread()
					{
						public void run()
						{
							writeTagData();
						}
					}.start();						
				}
			});
			
			clearButton.setOnClickListener(new View.OnClickListener() 
			{					
				@Override
				public void onClick(View v) {
					new Thread()
					{
						public void run()
						{
							clear();
						}
					}.start();							
					
				}
			});
			
			readAllTagsButton.setOnClickListener(new View.OnClickListener() 
			{					
				@Override
				public void onClick(View v) {
					new Thread()
					{
						public void run()
						{
							readAllTags();
						}
					}.start();							
				}
			});
		}
		
		return ret;
	}

	@Override
	public void pritanexConnectedEvent()
	{
		
	}
	
	
	/**
	 * Clears the screen
	 */
	private void clear()
	{
		// Every action starts here, so a result left from an earlier action never sits beside a
		// new error.
		setText(R.id.uhf_statusText, "Status:");
		setText(R.id.uhf_dataText, "Data:");
	}
	
	
    
    
    
    private void readTagData()
	{
		clear();
		try {
			// Bank, address and word count come from the spinner and the digit-only fields; an
			// empty address or length leads to the "valid block" prompt.
			byte[] data = PritanexUHF.getInstance().readTagData(sprMemoryBank.getSelectedItemPosition(), Integer.parseInt(addressText.getText().toString()), Integer.parseInt(wordCountText.getText().toString()), 0);
			setText(R.id.uhf_statusText, "Status: Read success.");
			setText(R.id.uhf_dataText, "Data: " + PritanexUtil.getHexString(data));
		} catch(NumberFormatException ex){
			setText(R.id.uhf_statusText, "Status: Please enter a valid block to read and a read length.");
		} catch (PritanexException e) {
			setText(R.id.uhf_statusText, "Status: " + e.toString());
		}		
	}
	
	private void writeTagData() {
		clear();
		try
		{				         
			// The address and the result of getInputBytes are passed through; a part that is not
			// valid hex makes getInputBytes throw NumberFormatException, which is reported below
			// as "Write failed."
			PritanexUHF.getInstance().writeTagData( sprMemoryBank.getSelectedItemPosition(), Integer.parseInt(addressText.getText().toString()), getInputBytes(writeDataText.getText().toString()), 0);
			
			setText(R.id.uhf_statusText, "Status: Write success.");
		}
		catch (NumberFormatException e) {
			// Both kinds of failure show the same message, with no detail.
			setText(R.id.uhf_statusText, "Status: Write failed.");
		}
		catch (PritanexException e) {
			setText(R.id.uhf_statusText, "Status: Write failed.");
		}
	}
	
	private void readAllTags()
	{
		clear();
		// The match arguments are fixed here (bank 0, address 0, length 0, empty data); none of
		// them come from the UI.
		byte matchBank = 0;
		try {
			String sTimeout = timeoutText.getText().toString();
			// 1000 is used when the field is empty; non-numeric text throws NumberFormatException,
			// which is caught below.
			int timeout = 1000;
			if(sTimeout.length() > 0) {
				timeout = Integer.parseInt(sTimeout);
			}
			int matchAddress = 0;
			int matchLength = 0;
			byte[] matchData = {};
					
			PritanexProxcardDataType[] data = PritanexUHF.getInstance().readMultipleTags(matchBank, timeout, matchAddress, matchLength, matchData, false, 0);
			
			// For example, two tags give "Data: Tags found: 2" followed by each UID in hex on its
			// own line; on success the status label stays "Status:".
			String status = "Data: Tags found: " + data.length + "\n";
			for(int i = 0; i < data.length; i++) {
				status += PritanexUtil.getHexString(data[i].getUID()) + "\n";
			}
			setText(R.id.uhf_dataText, status);
		} catch (NumberFormatException e) {
			setText(R.id.uhf_statusText, "Status: Please enter a valid timeout.");
		} catch (PritanexException e) {
			setText(R.id.uhf_statusText, "Status: " + e.toString());
		}		
	}
	
	/**
	 * Accepts 16 characters with no separators, or 23 characters split into eight parts by '-' or
	 * ' '; any other length sets an error status and returns null.
	 */
	private byte[] getInputBytes(String key) {
		
		//If no "-". Add them in.		
		if(key.length() == 16) {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i < key.length(); i++) {
			        // A dash goes before each even index except 0, so 16 characters gain 7 dashes
			        // and the result is 23 long.
			        if(i%2 == 0 && i!=0) {
			            sb.append("-");
			        }
			        sb.append(key.charAt(i));
			}
			key = sb.toString();
		}
				
		if(key.length() == 23) {
			// Spaces become dashes, so "00 11 AA ..." and mixed separators split the same way.
			key = key.replace(" ", "-");		
			String[] parts = key.split("-");
			
			// 23 characters can still give a different part count; for example,
			// "0011AABB-22CC33DD-00000" splits into 3 parts and is rejected.
			if(parts.length != 8)
			{
				setText(R.id.uhf_statusText, "Status: Error: Invalid key");
				return null;
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for(int i = 0; i < parts.length; i++)
			{
				// Each part is read as hex; "FF" becomes 255 and the cast makes it -1, and a
				// three-digit part such as "123" keeps only its low byte, 0x23. A non-hex or empty
				// part throws NumberFormatException to the caller.
				bos.write((byte)Integer.parseInt(parts[i], 16));
			}
			return bos.toByteArray();
		}
		// Reached for any length other than 16 or 23, including an empty field.
		setText(R.id.uhf_statusText, "Status: Error: Invalid key");
		return null;
	}
}
