/*
 * A demo screen that drives a MIFARE card through the PritanexMifare singleton: loading keys,
 * selecting, authenticating, reading, writing and halting. Each button handler first calls clear,
 * then checks its input fields and runs the device call on a new thread, writing results into the
 * status and data views through setText with a view id. When the device connects, a background
 * check of the model string for "3-SE" sets usingx003SE. That flag chooses between keys stored in
 * device slots and keys typed into the key field, and shows or hides the slot controls.
 * getInputBytes turns typed hex text into the byte arrays for keys and write data, and onPause
 * powers the reader down.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritanex.Pritanex;
import com.pritanex.PritanexException;
import com.pritanex.PritanexMifare;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

import java.io.ByteArrayOutputStream;

public class PritanexMifareDemoFragment extends PritanexDemoFragment {
	
	private TextView statusText, dataText, readLengthText;
	private EditText loadKeyField, writeDataField, blockNumberField, readBlockLengthField;
	private Button loadKeyButton, selectCardButton, authenticateButton, readBlockButton, writeBlockButton, clearButton, haltButton;
	private CheckBox isPersistentKey;
	
	private Spinner sprAuthenticateKeySelection, sprLoadKeySelection, sprKeyType;
	
	/**
	 * Taken from getActivity in onCreateView. It builds the dialog and the spinner adapters, and
	 * suppressKeyboard casts it to Activity.
	 */
	private Context context;
	
	private ArrayAdapter<String> keyList, keyTypeList;
	
	InputMethodManager inputManager;
	
	/**
	 * Eighteen slots. The chosen spinner position is added to 0x23 to form the third byte of the
	 * slot identifier sent to the device, so "Key slot 5" gives 0x28.
	 */
	private String[] keyListItems = {
			"Key slot 0",
			"Key slot 1",
			"Key slot 2",
			"Key slot 3",
			"Key slot 4",
			"Key slot 5",
			"Key slot 6",
			"Key slot 7",
			"Key slot 8",
			"Key slot 9",
			"Key slot 10",
			"Key slot 11",
			"Key slot 12",
			"Key slot 13",
			"Key slot 14",
			"Key slot 15",
			"Key slot 16",
			"Key slot 17"
	};
	
	/**
	 * The spinner position is passed unchanged as the key type argument: 0 for Key A, 1 for Key B
	 * and 2 for Unused.
	 */
	private String[] keyTypeItems = {
			"Key A",
			"Key B",
			"Unused"
	};

	/**
	 * Set once the model check in pritanexConnectedEvent completes; until then the fragment behaves
	 * as a non-3-SE device. It decides between slot-based keys and keys typed into the key field.
	 */
	private boolean usingx003SE = false;

	@Override
	public boolean isSupported() {
		return PritanexMifare.getInstance().isPritanexMifareSupported();
	}
	
	@Override
	public String toString() {
		return "MIFARE Demo";
	}
	
	@Override
	public void onPause() {
		// powerDown runs off the UI thread and any PritanexException is swallowed, so pausing
		// never fails. super.onPause is called at once, without waiting for the task to finish.
		new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                	try {
                		PritanexMifare.getInstance().powerDown();
                	} catch (PritanexException e) {
                	}
					return null;
                }
		}.execute();
		super.onPause();
	}
	
	@Override
	public void pritanexConnectedEvent() {
        // The model query runs in doInBackground. A not-connected device counts as false, and
        // onPostExecute applies the result to the views on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return Pritanex.getInstance().getModel().contains("3-SE");
				} catch (PritanexNotConnectedException e) {}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean checked) {
				usingx003SE = checked;

				// The slot spinners, the persistent checkbox, the load button and the read-length
				// controls are used only on 3-SE devices, so they are hidden otherwise.
				if (usingx003SE) {
		    		loadKeyButton.setVisibility(View.VISIBLE);
		    		isPersistentKey.setVisibility(View.VISIBLE);
		    		sprLoadKeySelection.setVisibility(View.VISIBLE);
		    		sprAuthenticateKeySelection.setVisibility(View.VISIBLE);
		    		readBlockLengthField.setVisibility(View.VISIBLE);
		    		readLengthText.setVisibility(View.VISIBLE);
		    	} else {
		    		loadKeyButton.setVisibility(View.GONE);
		    		isPersistentKey.setVisibility(View.GONE);
		    		sprLoadKeySelection.setVisibility(View.GONE);
		    		sprAuthenticateKeySelection.setVisibility(View.GONE);
		    		readBlockLengthField.setVisibility(View.GONE);
		    		readLengthText.setVisibility(View.GONE);
		    	}
			}

		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// If getActivity returns null, the inflated view is returned with none of the fields
		// looked up and no listeners attached.
		View ret = inflater.inflate(R.layout.fragment_mifare_demo, container, false);
		context = getActivity();
		if (context != null) {
			inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			isPersistentKey = (CheckBox) ret.findViewById(R.id.mifare_persistent);
			// Ticking the box opens a confirmation dialog. "Yes" keeps it ticked and "Cancel"
			// unticks it, while unticking raises no dialog. loadKey reads the box as the
			// persistent flag.
			isPersistentKey.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle("Warning");
						alert.setMessage("Enabling this option will permanently change the keys loaded in your device.\n\nAre you sure you wish to continue?");

						CharSequence cs = "Yes";
		
						alert.setPositiveButton(cs, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						  }
						});
		
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
							  isPersistentKey.setChecked(false);
						  }
						});
						AlertDialog dialog = alert.create();
						dialog.show();
					}
				}
			});
			
			statusText = (TextView) ret.findViewById(R.id.mifare_statusText);
			dataText = (TextView) ret.findViewById(R.id.mifare_dataText);
			readLengthText = (TextView) ret.findViewById(R.id.mifare_readlengthText);
			
			loadKeyField = (EditText) ret.findViewById(R.id.mifare_hexKeyTextField);
			InputFilter[] filterArray = new InputFilter[2];
			// 23 characters is the longest accepted key text: 8 bytes as 16 hex digits plus 7
			// separators. A 6-byte key in separated form is 17 characters.
			filterArray[0] = new InputFilter.LengthFilter(23);
			// Replaces each inserted piece of text with its upper-case form, so the hex always
			// shows in capitals.
			filterArray[1] = new InputFilter() {
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				    return source.toString().toUpperCase();
				 }
			};
			loadKeyField.setFilters(filterArray);
			
			writeDataField = (EditText) ret.findViewById(R.id.mifare_writeBlockTextField);
			InputFilter[] filterArray2 = new InputFilter[2];
			// 143 characters fits 48 bytes in separated form: 96 hex digits plus 47 separators.
			filterArray2[0] = new InputFilter.LengthFilter(143);
			filterArray2[1] = new InputFilter() {
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				    return source.toString().toUpperCase();
				 }
			};
			writeDataField.setFilters(filterArray2);
			
			blockNumberField = (EditText) ret.findViewById(R.id.mifare_blockNumberTextField);
			InputFilter[] filterArray3 = new InputFilter[1];
			// Three digits are enough for block numbers up to 255, and the two-digit read length
			// still allows "-1".
			filterArray3[0] = new InputFilter.LengthFilter(3);
			blockNumberField.setFilters(filterArray3);
			
			readBlockLengthField = (EditText) ret.findViewById(R.id.mifare_readLengthTextField);
			InputFilter[] filterArray4 = new InputFilter[1];
			filterArray4[0] = new InputFilter.LengthFilter(2);
			readBlockLengthField.setFilters(filterArray4);
			
			sprAuthenticateKeySelection = (Spinner) ret.findViewById(R.id.mifare_authenticateKeySpinner);
			sprLoadKeySelection = (Spinner) ret.findViewById(R.id.mifare_loadKeySpinner);
			sprKeyType = (Spinner) ret.findViewById(R.id.mifare_keyTypeSpinner);
	        
	        // keyList is shared by both slot spinners, so they offer the same eighteen entries.
	        keyList = new ArrayAdapter<String>(context, R.layout.dropdown_item, keyListItems);
	        keyTypeList = new ArrayAdapter<String>(context, R.layout.dropdown_item, keyTypeItems);

	        sprAuthenticateKeySelection.setAdapter(keyList);
	        sprLoadKeySelection.setAdapter(keyList);
	        sprKeyType.setAdapter(keyTypeList);
	        
	        sprAuthenticateKeySelection.setPadding(0, 0, 0, 0);
	        sprLoadKeySelection.setPadding(0, 0, 0, 0);
	        sprKeyType.setPadding(0,0,0,0);
			
			loadKeyButton = (Button) ret.findViewById(R.id.mifare_loadKeyButton);
			loadKeyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(loadKeyButton.getWindowToken(), 0);
					loadKey();
				}
				
			});
			
			selectCardButton = (Button) ret.findViewById(R.id.mifare_selectButton);
			selectCardButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectCard();
				}
				
			});
			
			authenticateButton = (Button) ret.findViewById(R.id.mifare_authenticateButton);
			authenticateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(authenticateButton.getWindowToken(), 0);
					authenticate();
				}
				
			});
			
			readBlockButton = (Button) ret.findViewById(R.id.mifare_readBlockButton);
			readBlockButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(readBlockButton.getWindowToken(), 0);
					readBlock();
				}
				
			});
			
			writeBlockButton = (Button) ret.findViewById(R.id.mifare_writeBlockButton);
			writeBlockButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(writeBlockButton.getWindowToken(), 0);
					writeBlock();
				}
				
			});
			
			clearButton = (Button) ret.findViewById(R.id.mifare_clear);
			clearButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(clearButton.getWindowToken(), 0);
					clear();
				}
			
			});
			
			haltButton = (Button) ret.findViewById(R.id.mifare_haltButton);
			haltButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputManager.hideSoftInputFromWindow(clearButton.getWindowToken(), 0);
					halt();
				}
			
			});
		}
		
		return ret;
	}
	
	/**
	 * Works only on 3-SE devices. The key text is parsed on the worker thread and then stored in
	 * the chosen slot, with the slot identifier {0x03, 0x00, 0x23 + position}; slot 2, for
	 * example, gives 0x25.
	 */
	private void loadKey() {
		clear();
		if (usingx003SE) {
			new Thread() {
				public void run() {
					try {
						byte[] key = getInputBytes(loadKeyField.getText().toString());
						// When parsing fails, getInputBytes has already posted its own message,
						// and the branch below replaces it with the expected key length.
						if (key != null) {
							PritanexMifare.getInstance().loadKey(isPersistentKey.isChecked(), new byte[] {
								0x03, 0x00, (byte) (0x23 + sprLoadKeySelection.getSelectedItemPosition())
							}, key);
							setText(R.id.mifare_statusText, "Load key success");
						} else {
							if (usingx003SE) {
								setText(R.id.mifare_statusText, "Please input 8 hex bytes for a key");
							} else {
								setText(R.id.mifare_statusText, "Please input 6 hex bytes for a key");
							}
						}
					} catch (PritanexException e) {
						setText(R.id.mifare_statusText, e.toString());
					} catch (IllegalArgumentException e) {
						setText(R.id.mifare_statusText, "Error: Invalid parameters");
					}
				}
			}.start();
		} else {
			setText(R.id.mifare_statusText, "Function not supported by x002 devices.");
		}
	}
	
	/**
	 * The outer thread only starts the inner one, and the select call runs there. The card's
	 * returned bytes are shown in hex in the data view.
	 */
	private void selectCard() {
		clear();
		new Thread() {
			public void run() {
				new Thread() {
					public void run() {
						try {
							byte[] data = PritanexMifare.getInstance().mifareSelectCard();
							setText(R.id.mifare_dataText, PritanexUtil.getHexString(data));
							setText(R.id.mifare_statusText, "Mifare card found");
						} catch (Exception e) {
							setText(R.id.mifare_statusText, e.toString());
						}
					}
				}.start();
			}
		}.start();
	}
	
	/**
	 * The block number is parsed on the worker thread and accepted from -1 to 255. A 3-SE device
	 * first fetches a random challenge for the block and key type, then authenticates with the
	 * slot identifier. Other devices pass the typed key and an empty challenge array.
	 */
	private void authenticate() {
		clear();
		new Thread() {
			public void run() {
				try {
					int blockNumber = Integer.parseInt(blockNumberField.getText().toString());
					if (blockNumber <= 0xFF && blockNumber >= -0x01) {
						if (usingx003SE) {
							byte[] random = PritanexMifare.getInstance().mifareGetRandom(blockNumber, sprKeyType.getSelectedItemPosition(), false);
							PritanexMifare.getInstance().mifareMutualAuth(new byte[] {
								0x03, 0x00, (byte) (0x23 + sprAuthenticateKeySelection.getSelectedItemPosition())
							}, random, blockNumber, sprKeyType.getSelectedItemPosition());
						} else {
							byte[] key = getInputBytes(loadKeyField.getText().toString());
							if (key != null) {
								PritanexMifare.getInstance().mifareMutualAuth(key, new byte[0], blockNumber, sprKeyType.getSelectedItemPosition());
							} else {
								setText(R.id.mifare_statusText, "Please input 6 hex bytes for a key");
								return;
							}
						}
						setText(R.id.mifare_statusText, "Authentication success");
					} else {
						setText(R.id.mifare_statusText, "Error: Invalid block number");
					}
				} catch (NumberFormatException e) {
					setText(R.id.mifare_statusText, "Please enter a valid block number");
				} catch (Exception e) {
					setText(R.id.mifare_statusText, e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Parsing and validation run on the UI thread, and only the card read runs in the background.
	 * A non-numeric block text is reported as an invalid block number.
	 */
	private void readBlock() {
		clear();
		String blockString = blockNumberField.getText().toString();
		if (blockString.length() == 0) {
			setText(R.id.mifare_statusText, "Please enter a block number to read");
		} else {
			final int blockNumber = parseBlockNumber(blockString);
			if (blockNumber <= 0xFF && blockNumber >= 0x00) {
				String readBlockLength = readBlockLengthField.getText().toString();
				if (readBlockLength.length() == 0) {
					// An empty length field reads one block by default. The accepted range is -1
					// to 15.
					readBlockLength = "1";
				}
				final int readLength = Integer.parseInt(readBlockLength);
				if (readLength <= 0x0F && readLength >= -0x01) {
					new Thread() {
						public void run() {
							try {
								byte[] data = PritanexMifare.getInstance().mifareReadBlock(blockNumber, readLength, false, false);
								setText(R.id.mifare_dataText, PritanexUtil.getHexString(data));
								setText(R.id.mifare_statusText, "Read block success");
							} catch (Exception e) {
								setText(R.id.mifare_statusText, e.toString());
							}
						}
					}.start();
				} else {
					setText(R.id.mifare_statusText, "Error: Read length is too long");
				}
			} else {
				setText(R.id.mifare_statusText, "Error: Invalid block number");
			}
		}
	}
	
	/**
	 * The block number is checked on the UI thread, but the data text is parsed on the worker
	 * thread. The data must be 16, 32 or 48 bytes, so the 6- and 8-byte lengths that getInputBytes
	 * also accepts are rejected here.
	 */
	private void writeBlock() {
		clear();
		String blockString = blockNumberField.getText().toString();
		if (blockString.length() == 0) {
			setText(R.id.mifare_statusText, "Please enter a block number to write");
		} else {
			final int blockNumber = parseBlockNumber(blockNumberField.getText().toString());
			if (blockNumber <= 0xFF && blockNumber >= 0x00) {
				new Thread() {
					public void run() {
						byte[] data;
						try {
							data = getInputBytes(writeDataField.getText().toString());
						} catch (NumberFormatException e) {
							setText(R.id.mifare_statusText, "Error: Invalid hex input");
							return;
						}
						if (data == null) {
							setText(R.id.mifare_statusText, "Error: Invalid data, data to write must be 16, 32 or 48 bytes");
						} else if (data.length != 16 && data.length != 32 && data.length != 48) {
							setText(R.id.mifare_statusText, "Error: Invalid data, data to write must be 16, 32 or 48 bytes");
						} else {
							try {
								PritanexMifare.getInstance().mifareWriteBlock(blockNumber, data, false, false);
								setText(R.id.mifare_statusText, "Write block success, read data back to verify.");
							} catch (Exception e) {
								setText(R.id.mifare_statusText, e.toString());
							}
						}
					}
				}.start();
			} else {
				setText(R.id.mifare_statusText, "Error: Invalid block number");
			}
		}
	}
	
	/**
	 * Sends the halt command off the UI thread and reports either success or the exception text.
	 */
	private void halt() {
		clear();
		new Thread() {
			public void run() {
				try {
					PritanexMifare.getInstance().mifareHalt();
					setText(R.id.mifare_statusText, "Mifare card halted");
				} catch (Exception e) {
					setText(R.id.mifare_statusText, e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Sets the window's soft input mode to always hidden, which keeps the keyboard from reopening
	 * after an action.
	 */
	public void suppressKeyboard() {
		((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Every action calls this first, so text from an earlier result never stays beside a new one.
	 */
	private void clear() {
		statusText.setText("");
		dataText.setText("");
		suppressKeyboard();
	}
	
	/**
	 * Accepts two forms of input. The first is plain hex of 12, 16, 32, 64 or 96 digits, which is
	 * 6, 8, 16, 32 or 48 bytes. The second is pairs separated by dashes or spaces, giving 17, 23,
	 * 47, 95 or 143 characters. Empty or other-length text posts a message and returns null.
	 */
	private byte[] getInputBytes(String key) {
		if (key.length() == 0) {
			setText(R.id.mifare_statusText, "Please input hex bytes");
		} else {
			String newKey = key;
			// Plain hex is turned into the dashed form first, so the separated-length check below
			// can handle both forms. For example, "A1B2C3D4E5F6" (12 characters) becomes
			// "A1-B2-C3-D4-E5-F6" (17 characters).
			if (newKey.length() == 0x0C || newKey.length() == 0x10 || newKey.length() == 0x20 || newKey.length() == 0x40 || newKey.length() == 0x60) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < key.length(); i++) {
					// A dash goes before each even index except 0, so it falls between every pair
					// of digits.
					if (i % 2 == 0 && i != 0) {
						builder.append("-");
					}
					builder.append(key.charAt(i));
				}
				newKey = builder.toString();
			}
			if (newKey.length() == 0x11 || newKey.length() == 0x17 || newKey.length() == 0x2F || newKey.length() == 0x5F || newKey.length() == 0x8F) {
				// Spaces become dashes, so either separator works. The piece count must still
				// match an accepted byte length, which rejects text of the right length that is
				// split in the wrong places.
				String[] splitKey = newKey.replace(" ", "-").split("-");
				if (splitKey.length == 6 || splitKey.length == 8 || splitKey.length == 16 || splitKey.length == 32 || splitKey.length == 48) {
					ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
					for (int i = 0; i < splitKey.length; i++) {
						// Integer.parseInt throws NumberFormatException, an
						// IllegalArgumentException, on a non-hex pair. Callers outside loadKey let
						// it reach their generic Exception handler, and writeBlock reports it as
						// invalid hex input.
						keyBytes.write((byte) Integer.parseInt(splitKey[i], 16));
					}
					return keyBytes.toByteArray();
				}
			}
			setText(R.id.mifare_statusText, "Error: Invalid hex input");
		}
		return null;
	}
}
