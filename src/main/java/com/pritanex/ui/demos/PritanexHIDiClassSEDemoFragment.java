/*
 * Drives an HID iClass SE reader from a form: the user loads keys into numbered slots, selects a
 * card by book and page, authenticates with a slot, and reads or writes single blocks. Each button
 * handler hides the keyboard and calls clear() to wipe the previous status and data. The handler
 * then runs the reader call on a new thread and reports the outcome through setText. The key-slot
 * spinners map a position to the third byte of a key reference, so load and authenticate must use
 * matching slot numbers. Leaving the screen powers the reader down.
 */
package com.pritanex.ui.demos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.PritanexException;
import com.pritanex.PritanexHIDiClassSE;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

import java.io.ByteArrayOutputStream;

public class PritanexHIDiClassSEDemoFragment extends PritanexDemoFragment {

    private TextView statusText;
    private TextView dataText;
    private Button loadKeyButton;
    private Button selectCardButton;
    private Button authenticateButton;
    private Button readBlockButton;
    private Button writeBlockButton;
    private Button clearButton;
    private EditText loadKeyField;
    private EditText writeDataField;
    private EditText blockNumberField;
    private Spinner sprAuthenticateKeySelection;
    private Spinner sprLoadKeySelection;
    private Spinner sprBookNumber;
    private Spinner sprPageNumber;
    private CheckBox isPersistentKey;

    /**
     * Eighteen entries; a spinner position p becomes key reference byte 0x23 + p, so slot 0 gives
     * 0x23 and slot 17 gives 0x34.
     */
    private String[] keyListItems = new String[]{"Key slot 0", "Key slot 1", "Key slot 2", "Key slot 3",
            "Key slot 4", "Key slot 5", "Key slot 6", "Key slot 7", "Key slot 8", "Key slot 9", "Key slot 10",
            "Key slot 11", "Key slot 12", "Key slot 13", "Key slot 14", "Key slot 15", "Key slot 16",
            "Key slot 17"};

    /**
     * The spinner position, not the label text, is what selectCard sends, so the book is 0–1 and
     * the page (below) is 0–7.
     */
    private String[] bookNumberItems = new String[]{"Book 0", "Book 1"};

    private String[] pageNumberItems = new String[]{"Page 0", "Page 1", "Page 2", "Page 3", "Page 4", "Page 5",
											"Page 6", "Page 7"};

    private ArrayAdapter<String> keyList;

    private ArrayAdapter<String> bookNumberList;

    private ArrayAdapter<String> pageNumberList;

    /**
     * Set from getActivity in onCreateView; when that is null no view is looked up, so every view
     * field and inputManager stay null.
     */
    private Context context;

    InputMethodManager inputManager;

    @Override
    public boolean isSupported() {
        return PritanexHIDiClassSE.getInstance().isPritanexHIDiClassSESupported();
    }

    @Override
    public String toString() {
        return "HID iClass SE Demo";
    }

    @Override
    public void onPause() {
		// The power-down runs off the main thread; any PritanexException is ignored, so pausing
		// always continues to super.onPause.
		new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try { PritanexHIDiClassSE.getInstance().powerDown(); } catch (PritanexException e) {}
					return null;
				}
			}.execute();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_hidiclass_se_demo, container, false);

        // Looks up the views from the layout

        if((context = getActivity()) != null)
        {
            inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            isPersistentKey = (CheckBox)ret.findViewById(R.id.iclassse_persistent);
			// Checking the box opens a confirmation: Yes leaves it checked, Cancel unchecks it.
			// The box state is read at the moment loadKey's thread runs, not when it was ticked.
			isPersistentKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(context);
							alert.setTitle("Warning");
							alert.setMessage("Enabling this option will permanently change the keys loaded in your device.\n\nAre you sure you wish to continue?");
							
							CharSequence cs = "Yes";
							alert.setPositiveButton(cs, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// User clicked Yes; do nothing
										return;
									}
								});
							
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// User clicked Cancel; set checkbox to false
										isPersistentKey.setChecked(false);
									}
								});
							
							AlertDialog dialog = alert.create();
							dialog.show();
						}
					}
				});
			
            statusText = (TextView) ret.findViewById(R.id.iclassse_statusText);
            dataText = (TextView) ret.findViewById(R.id.iclassse_dataText);
            loadKeyField = (EditText) ret.findViewById(R.id.iclassse_hexKeyTextField);
            writeDataField = (EditText) ret.findViewById(R.id.iclassse_writeBlockTextField);
			
			// Shared by both hex fields: 23 characters is the longest accepted form, eight
			// two-digit bytes with seven separators, and every typed character is upper-cased.
			InputFilter[] FilterArray = new InputFilter[2];
			
			//Here we add the length filter
			FilterArray[0] = new InputFilter.LengthFilter(23);
			//Here we add the make upper case filter
			FilterArray[1] = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
											   Spanned dest, int dstart, int dend) {
						return source.toString().toUpperCase();
					}
			};
			loadKeyField.setFilters(FilterArray);
			writeDataField.setFilters(FilterArray);
			
            blockNumberField = (EditText) ret.findViewById(R.id.iclassse_blockNumberTextField);
			
			InputFilter[] filterArray = new InputFilter[1];
			
			// Three characters allow up to 999; readBlock and writeBlock reject anything outside
			// 0–255 afterwards.
			filterArray[0] = new InputFilter.LengthFilter(3);
			blockNumberField.setFilters(filterArray);
			
            sprAuthenticateKeySelection = (Spinner) ret.findViewById(R.id.iclassse_authenticateKeySpinner);
            sprLoadKeySelection = (Spinner) ret.findViewById(R.id.iclassse_loadKeySpinner);

            // One adapter backs both key spinners, so both list the same eighteen slots and
            // positions line up between loading and authenticating.
            keyList = new ArrayAdapter<String>(context, R.layout.dropdown_item, keyListItems);
            sprAuthenticateKeySelection.setAdapter(keyList);
            sprLoadKeySelection.setAdapter(keyList);

            sprAuthenticateKeySelection.setPadding(0, 0, 0, 0);
            sprLoadKeySelection.setPadding(0, 0, 0, 0);

            sprBookNumber = (Spinner) ret.findViewById(R.id.iclassse_bookNumberSpinner);
            sprPageNumber = (Spinner) ret.findViewById(R.id.iclassse_pageNumberSpinner);

            bookNumberList = new ArrayAdapter<String>(context, R.layout.dropdown_item, bookNumberItems);
            pageNumberList = new ArrayAdapter<String>(context, R.layout.dropdown_item, pageNumberItems);

            sprBookNumber.setAdapter(bookNumberList);
            sprPageNumber.setAdapter(pageNumberList);

            sprBookNumber.setPadding(0, 0, 0, 0);
            sprPageNumber.setPadding(0, 0, 0, 0);

            // Sets up the click handlers of the buttons

            loadKeyButton = (Button) ret.findViewById(R.id.iclassse_loadKeyButton);
            loadKeyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hiding the keyboard before each action keeps the status line visible;
                        // every button follows the same pattern.
                        inputManager.hideSoftInputFromWindow(loadKeyButton.getWindowToken(), 0);
                        loadKey();
                    }
                });

            selectCardButton = (Button) ret.findViewById(R.id.iclassse_selectCard);
            selectCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputManager.hideSoftInputFromWindow(selectCardButton.getWindowToken(), 0);
                        selectCard();
                    }
                });

            authenticateButton = (Button) ret.findViewById(R.id.iclassse_authenticateButton);
            authenticateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputManager.hideSoftInputFromWindow(authenticateButton.getWindowToken(), 0);
                        authenticate();
                    }
                });

            readBlockButton = (Button) ret.findViewById(R.id.iclassse_readBlockButton);
            readBlockButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputManager.hideSoftInputFromWindow(readBlockButton.getWindowToken(), 0);
                        readBlock();
                    }
                });

            writeBlockButton = (Button) ret.findViewById(R.id.iclassse_writeBlockButton);
            writeBlockButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputManager.hideSoftInputFromWindow(writeBlockButton.getWindowToken(), 0);
                        writeBlock();
                    }
                });

            clearButton = (Button) ret.findViewById(R.id.iclassse_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputManager.hideSoftInputFromWindow(clearButton.getWindowToken(), 0);
                        clear();
                    }
                });
        }

        return ret;
    }

    @Override
    public void pritanexConnectedEvent() {

    }

    private void loadKey()
    {
        // Clearing first means a stale status or data value from an earlier action never survives
        // into this one.
        clear();

        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    byte[] key = getInputBytes(loadKeyField.getText().toString());

                    // getInputBytes has already written "Error: Invalid hex input"; the message
                    // below replaces it.
                    if(key != null) //If getInputBytes returns a null pointer, then there is a syntax error
                    {
                        // Slot 5, for example, sends reference {0x03, 0x00, 0x28}; the persistent
                        // flag comes from the checkbox at the time the thread runs.
                        PritanexHIDiClassSE.getInstance().loadKey(isPersistentKey.isChecked(), new byte[] { 0x03, 0x00, (byte)((byte)0x23 + sprLoadKeySelection.getSelectedItemPosition())}, key);

                        setText(R.id.iclassse_statusText, "Load key success");
                    } else {
                        setText(R.id.iclassse_statusText, "Please enter 8 hex bytes for a key");
                    }
                } catch (PritanexException e) {
                    setText(R.id.iclassse_statusText, e.toString());
                } catch(IllegalArgumentException e) {
                    setText(R.id.iclassse_statusText, "Error: Invalid parameters");
                }
            }
        }.start();
    }
	
    private void selectCard()
    {
        clear();

        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // Spinner positions, e.g. book 1 page 3, are passed as 1 and 3; the returned
                    // bytes are shown as hex in the data view.
                    byte[] data = PritanexHIDiClassSE.getInstance().iClassSelect(sprBookNumber.getSelectedItemPosition(), sprPageNumber.getSelectedItemPosition());

                    setText(R.id.iclassse_dataText, PritanexUtil.getHexString(data));
                    setText(R.id.iclassse_statusText, "Select card success, returning block 1 of book " + sprBookNumber.getSelectedItemPosition() + " page " + sprPageNumber.getSelectedItemPosition());
                } catch (Exception e) {
                    setText(R.id.iclassse_statusText, e.toString());
                }
            }
        }.start();
    }

    private void authenticate()
    {
        clear();
        new Thread()
        {
            @Override
            public void run()
            {
                try {
					boolean isDebitKey = false;
                    // Odd slot positions set the debit-key flag and even ones do not: slot 3 gives
                    // 3 % 2 = 1, so isDebitKey is true and the reference byte is 0x26.
                    if (sprAuthenticateKeySelection.getSelectedItemPosition() % 2 > 0)
						isDebitKey = true;
					
                    // Uses the same slot-to-reference mapping as loadKey; the last argument is an
                    // empty byte array.
                    PritanexHIDiClassSE.getInstance().iClassAuthenticate(isDebitKey, new byte[] { 0x03, 0x00, (byte)((byte)0x23 + sprAuthenticateKeySelection.getSelectedItemPosition())}, new byte[] {});

                    setText(R.id.iclassse_statusText, "Authentication success");
                } catch (Exception e) {
                    setText(R.id.iclassse_statusText, e.toString());
                }
            }
        }.start();
    }

    private void readBlock()
    {
        clear();

		String blockString = blockNumberField.getText().toString();
		
		// The empty check runs before parsing, so a blank field gets its own message instead of
		// the generic invalid-number one.
		if (blockString.length() == 0)
		{
			setText(R.id.iclassse_statusText, "Please enter a block number to read.");
			return;
		}
		
        // Text that is not a number, such as a lone "-", is reported as an invalid block number.
        final int blockNumber = parseBlockNumber(blockNumberField.getText().toString());
		
        // No thread starts unless the number is within 0–255, so the reader only ever receives a
        // single-byte block index.
        if (blockNumber > 255 || blockNumber < 0)
			setText(R.id.iclassse_statusText, "Error: Invalid block number");
		else
			new Thread()
			{
				@Override
				public void run()
				{
					try {
						byte[] data = PritanexHIDiClassSE.getInstance().iClassReadBlock(blockNumber);
						setText(R.id.iclassse_dataText, PritanexUtil.getHexString(data));
						setText(R.id.iclassse_statusText, "Read block success");
					} catch (Exception e) {
						setText(R.id.iclassse_statusText, e.toString());
					}
				}
			}.start();
    }
	
    private void writeBlock()
    {
        clear();

		String blockString = blockNumberField.getText().toString();
		
		if (blockString.length() == 0)
		{
			setText(R.id.iclassse_statusText, "Please enter a block number to write.");
			return;
		}
		
        final int blockNumber = parseBlockNumber(blockNumberField.getText().toString());
		
        if (blockNumber > 255 || blockNumber < 0)
        {
            setText(R.id.iclassse_statusText, "Error: Invalid block number");
        } else {
            new Thread()
            {
                @Override
                public void run()
                {
                    byte[] data;
                    try {
                        // NumberFormatException from a non-hex pair is folded into null here, so
                        // bad hex and wrong length both produce the same eight-byte message.
                        data = getInputBytes(writeDataField.getText().toString());
                    } catch (NumberFormatException e) {
                        data = null;
                    }
                    if(data == null)
                    {
                        setText(R.id.iclassse_statusText, "Error: Invalid data, data to write must be 8 bytes");
                    } else {
                        try {
                            PritanexHIDiClassSE.getInstance().iClassWriteBlock(blockNumber, data);
                            // Success only means the write call returned without throwing; reading
                            // the block back is how to confirm the contents.
                            setText(R.id.iclassse_statusText, "Write block success, read data back to verify.");
                        } catch (Exception e) {
                            setText(R.id.iclassse_statusText, e.toString());
                        }
                    }

                }
            }.start();
        }
    }

    /**
     * Forces the activity's soft-input mode to always hidden; public, but here called only from
     * clear().
     */
    public void suppressKeyboard()
    {
        ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void clear()
    {
        statusText.setText("");
        dataText.setText("");
        suppressKeyboard();
    }
	
    // Accepts 16 hex digits or 8 hex bytes separated by '-' or ' '
    private byte[] getInputBytes(String key)
    {
		String newKey = key;
		
		// Sixteen bare digits get a '-' inserted before every even index after 0:
		// "0123456789ABCDEF" becomes "01-23-45-67-89-AB-CD-EF", 23 characters, so both accepted
		// forms reach the same split below.
		if (newKey.length() == 16)
		{
			StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < key.length(); i++)
			{
				if (i % 2 == 0 && i != 0)
					builder.append("-");
				
				builder.append(key.charAt(i));
			}
			
			newKey = builder.toString();
		}

        if(newKey.length() == 23)
        {
            // Spaces are turned into dashes so space-separated and mixed input split alike. A
            // 23-character string without seven separators splits into fewer than eight parts and
            // is rejected.
            String[] splitKey = newKey.replace(" ", "-").split("-");

            if(splitKey.length == 8)
            {
				ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
				
				for (int i = 0; i < splitKey.length; i++)
					keyBytes.write((byte)Integer.parseInt(splitKey[i], 16));
				
				return keyBytes.toByteArray();
			}
        }

        // Reached for any length other than 16 or 23 and for the wrong number of parts; callers
        // treat null as the failure signal.
        setText(R.id.iclassse_statusText, "Error: Invalid hex input");
		
        return null;
    }
}
