/*
 * Lets an operator set a connected Pritanex's serial number and model options, either typed in or
 * taken from a scanned QR code, and writes them through PrivateAPI on background tasks. Each write
 * reports its outcome as a toast and then refreshes the model-and-serial info line. That line also
 * refreshes on connect and disconnect events while the fragment is resumed. Model writes run on a
 * worker thread because a model ending in 6 blocks that thread on a shared flag until the user
 * picks a module in a dialog.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pritanex.Pritanex;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.ModelInfo;
import com.pritanex.PrivateAPI;
import com.pritanex.R;
import com.pritanex.utils.ConcurrentBoolean;

/**
 * Screen for writing a serial number and model options to a connected Pritanex, filled in by hand or
 * from a scanned QR code.
 */
public class PritanexConfigurationFragment extends SherlockFragment {
	/**
	 * Taken from the inflated view in onCreateView and used for toasts, dialogs and the package
	 * manager, so those calls depend on the view having been created.
	 */
	private Context context;
	private TextView textPritanexInfo;
	private EditText editSerial;
	private EditText editModel;
	private Button btnScanData;
	private Button btnWriteSerial;
	private Button btnIncrementWriteSerial;
	private Button btnWriteModel;
	private CheckBox chkx003SE;
	private CheckBox chkx006PET;
	private CheckBox chkSIG;
	private CheckBox chkSFP;
	private CheckBox chkWSQ;
	private CheckBox chkPIV;

	private CheckBox chkExtBat;

	private Button btnUtilities;
	private CheckBox chkZSeries;
	/**
	 * Holds the button label picked in the module dialog; popUpdialogComplete is set false before
	 * the dialog is shown and set true by either button, which releases the thread waiting in
	 * writeModel.
	 */
	private String popUpResponse;
	private ConcurrentBoolean popUpdialogComplete = new ConcurrentBoolean(false);

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int SCAN_REQUEST = 0;
	public static final int LOAD_PIV_LICENSE_REQUEST = 1;

	/**
	 * Posts the toast to the UI thread so worker threads can call it; once the fragment is
	 * detached getActivity() returns null and nothing is shown.
	 */
	private void makeToast(final String text) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// The scan text is split into a serial line and a dash-separated model line. For
				// example, a second line Z-(106)-SIG+ checks Z-series, takes model 106 by dropping
				// the first and last characters of (106), and checks SIG and extended battery from
				// SIG+.
				String contents = data.getStringExtra("SCAN_RESULT");
				String delims = "\n";
				String[] results = contents.split(delims);
				if (results.length < 2) {
					makeToast("Unrecognised scan data");
					return;
				}

				// set serial
				editSerial.setText(results[0]);

				// set model
				delims = "-";
				results = results[1].split(delims);
				if (results.length < 2) {
					makeToast("Unrecognised scan data");
					return;
				}

				// Z-series is checked only when the first field equals Z, ignoring case.
				chkZSeries.setChecked(false);
				if (results[0].compareToIgnoreCase("Z") == 0) {
					chkZSeries.setChecked(true);
				}

				editModel.setText(results[1].substring(1,
						results[1].length() - 1));

				// Every option box is cleared first so only options named in this scan stay
				// checked. Each field from the third on is matched by substring, so one field can
				// set several boxes. Because SFP, WSQ and PIV clear each other when checked,
				// whichever of them is set last stays checked.
				chkx003SE.setChecked(false);
				chkx006PET.setChecked(false);
				chkSIG.setChecked(false);
				chkPIV.setChecked(false);
				chkWSQ.setChecked(false);
				chkSFP.setChecked(false);
				chkExtBat.setChecked(false);

				for (int i = 2; i < results.length; i++) {
					if (results[i].contains("SE"))
						chkx003SE.setChecked(true);
					if (results[i].contains("PET"))
						chkx006PET.setChecked(true);
					if (results[i].contains("SIG"))
						chkSIG.setChecked(true);
					if (results[i].contains("WSQ"))
						chkWSQ.setChecked(true);
					if (results[i].contains("SFP"))
						chkSFP.setChecked(true);
					if (results[i].contains("PIV"))
						chkPIV.setChecked(true);
					if (results[i].contains("+"))
						chkExtBat.setChecked(true);
				}
				// immediately write data
				// launch an AsyncTask to write to pritanex
				new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params) {
						String s = "Pritanex not connected";
						try {
							PrivateAPI.writeSerial(editSerial.getText()
									.toString().getBytes());
							s = "Write serial success";
						} catch (PritanexNotConnectedException e) {
						}
						return s;
					}

					protected void onPostExecute(String result) {
						makeToast(result);
						updatePritanexInfo();

						// now write model
						new Thread() {
							public void run() {
								writeModel(editModel.getText().toString());
							}
						}.start();
					}
				}.execute();
			}
		}
		else if (requestCode == LOAD_PIV_LICENSE_REQUEST) {
			// Result from the PIV license loader started in writeModel; any code other than
			// RESULT_OK is reported as a failure.
			if (resultCode == Activity.RESULT_OK) {
				makeToast("PIV license loading success");
			}
			else {
				makeToast("Please check PIV license database");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View ret = inflater.inflate(R.layout.fragment_pritanex_configuration,
				container, false);

		context = ret.getContext();
		textPritanexInfo = (TextView) ret.findViewById(R.id.textPritanexInfo);
		editSerial = (EditText) ret.findViewById(R.id.editSerial);
		editModel = (EditText) ret.findViewById(R.id.editModel);
		btnScanData = (Button) ret.findViewById(R.id.btnScanData);
		btnWriteSerial = (Button) ret.findViewById(R.id.btnWriteSerial);
		btnIncrementWriteSerial = (Button) ret
				.findViewById(R.id.btnIncrementWrite);
		btnWriteModel = (Button) ret.findViewById(R.id.btnWriteModel);

		chkx003SE = (CheckBox) ret.findViewById(R.id.chkx003SE);
		chkx006PET = (CheckBox) ret.findViewById(R.id.chkx006PET);
		chkSIG = (CheckBox) ret.findViewById(R.id.chkSIG);
		chkSFP = (CheckBox) ret.findViewById(R.id.chkSFP);
		chkWSQ = (CheckBox) ret.findViewById(R.id.chkWSQ);
		chkPIV = (CheckBox) ret.findViewById(R.id.chkPIV);
		chkExtBat = (CheckBox) ret.findViewById(R.id.chkExtBat);
		chkZSeries = (CheckBox) ret.findViewById(R.id.chkZSeries);
		btnUtilities = (Button) ret.findViewById(R.id.btnUtilities);

		btnScanData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				// 0 equals SCAN_REQUEST, so the scan branch of onActivityResult handles the
				// result.
				startActivityForResult(intent, 0);
			}
		});

		btnIncrementWriteSerial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parses the field as an int and adds one, so 12345678 becomes 12345679, which is
				// then shown and written. Text that is not a valid int leaves the field unchanged
				// and writes nothing.
				String serialNumberString = editSerial.getText().toString();
				int serialNumber = 0;
				try {
					serialNumber = Integer.parseInt(serialNumberString);
					serialNumber++;
					serialNumberString = "" + serialNumber;
				} catch (Throwable e) {
					return;
				}

				editSerial.setText(serialNumberString);
				writeSerial(serialNumberString);
			}
		});

		btnWriteSerial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serialNumber = editSerial.getText().toString();
				writeSerial(serialNumber);
			}
		});

		btnWriteModel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs writeModel off the UI thread because it may block until the module dialog
				// is answered.
				new Thread() {
					public void run() {
						writeModel(editModel.getText().toString());
					}
				}.start();
			}
		});

		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the SE option only for a three-character model ending in 3, and the PET
				// option only for one ending in 6; for example, 106 shows PET and hides SE.
				// Changing visibility does not change a box's checked state.
				int len = s.toString().length();
				if (len == 3 && s.toString().endsWith("3")) {
					chkx003SE.setVisibility(View.VISIBLE);
				} else {
					chkx003SE.setVisibility(View.GONE);
				}

				if (len == 3 && s.toString().endsWith("6")) {
					chkx006PET.setVisibility(View.VISIBLE);
				} else {
					chkx006PET.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		editModel.addTextChangedListener(watcher);

		// SFP, WSQ and PIV are mutually exclusive: checking one unchecks the other two. The
		// unchecking calls go no further, because these listeners act only when isChecked is true.
		chkSFP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chkWSQ.setChecked(false);
					chkPIV.setChecked(false);
				}
			}
		});

		chkWSQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chkSFP.setChecked(false);
					chkPIV.setChecked(false);
				}
			}
		});

		chkPIV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chkWSQ.setChecked(false);
					chkSFP.setChecked(false);
				}
			}
		});
		

		btnUtilities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PritanexUtilityListActivity.class);
				startActivity(intent);
			}
		});

		// Fills the info line once on creation; later updates come from the connection listener
		// registered in onResume.
		updatePritanexInfo();

		return ret;
	}

	@Override
	public void onPause() {
		// Stops reacting to connection changes while paused; onResume adds the listener back.
		Pritanex.getInstance().removeConnectionListener(pritanexConnectionListener);
		super.onPause();
	}

	/**
	 * Refreshes the info line on any connection change.
	 */
	private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {
		@Override
		public void pritanexDisconnectedEvent() {
			updatePritanexInfo();
		}

		@Override
		public void pritanexConnectedEvent() {
			updatePritanexInfo();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Pritanex.getInstance().addConnectionListener(pritanexConnectionListener);
	}

	/**
	 * Must run off the UI thread. For a model ending in 6 it shows the module dialog on the UI
	 * thread and waits on popUpdialogComplete until a button is pressed. Only the ABR200 answer
	 * sets isABR200.
	 */
	private void writeModel(String modelType) {
		boolean isABR200 = false;
		
		if (modelType.length() != 3) {
			makeToast("Model must be 3 digits");
		} else {
			if (modelType.toString().length() == 3
					&& modelType.toString().endsWith("6")) {
				// Reset before the dialog is shown so that waitForTrue waits for this answer
				// rather than an earlier one.
				popUpdialogComplete.setState(false);
				showDialogForModuleSelection("Which xxx6 module?",
						"Is this ABR105 or ABR200?", "ABR200", "ABR105");
				// block this worker thread until the user answers the dialog
				try {
					popUpdialogComplete.waitForTrue();
				} catch (InterruptedException e) {
				}
				if (popUpResponse.contentEquals("ABR200")) {
					isABR200 = true;
					popUpResponse = "";
				}
			}
			// Checkbox states are read on this worker thread at the time of the write. The Z flag
			// and the barcode flag are always false, while Z-series comes from its own box.
			final ModelInfo model = new ModelInfo(modelType, // model
					chkSIG.isChecked(), // SIG
					chkSFP.isChecked(), // SF
					chkWSQ.isChecked(), // WSQ
					chkPIV.isChecked(), // PIV
					false, // Z
					chkExtBat.isChecked(), // extBattery
					false, // barcode
					chkx006PET.isChecked(), // PET
					chkx003SE.isChecked(), // SE
					isABR200,                  // is the module an ABR200?
					chkZSeries.isChecked()); // Z-series
			final byte[] modelInfo = PrivateAPI.getModelInfo(model);

			// launch an AsyncTask to write to pritanex
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					String s = "Pritanex not connected";
					try {
						PrivateAPI.writeModel(modelInfo);
						s = "Write model success";
					} catch (PritanexNotConnectedException e) {
					}
					return s;
				}

				protected void onPostExecute(String result) {
					makeToast(result);

					// launch PIV license loader if the +PIV checkbox is
					// checked
					if (model.isPIVFingerprint()) {
						PackageManager packageManager = context
								.getPackageManager();
						// getLaunchIntentForPackage returns null when the loader app is not
						// installed; putExtra then throws, and the catch shows a reminder toast
						// instead.
						try {
							Intent intent = packageManager
									.getLaunchIntentForPackage("com.pritanex.grabbapivlicenseloader");
							intent.putExtra("requestCode",
									LOAD_PIV_LICENSE_REQUEST);
							startActivityForResult(intent,
									LOAD_PIV_LICENSE_REQUEST);
						} catch (Exception e) {
							makeToast("Please remember to load -PIV license");
						}
					}

					updatePritanexInfo();
				}
			}.execute();
		}
	}

	private void writeSerial(String serialStr) {
		// Only the length is checked, not whether the characters are digits; the string's bytes
		// are what is sent to the device.
		if (serialStr.length() != 8) {
			makeToast("Serial number must be 8 digits");
		} else {
			final byte[] serial = serialStr.getBytes();

			// launch an AsyncTask to write to pritanex
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					String s = "Pritanex not connected";
					try {
						PrivateAPI.writeSerial(serial);
						s = "Write serial success";
					} catch (PritanexNotConnectedException e) {
					}
					return s;
				}

				protected void onPostExecute(String result) {
					makeToast(result);
					updatePritanexInfo();
				}
			}.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("DO NOT CRASH", "OK");
	}

	private void updatePritanexInfo() {
		new AsyncTask<Void, String, String>() {
			// Shows the model and the serial separated by a space, or Not connected if either
			// query throws PritanexNotConnectedException.
			protected String doInBackground(Void... params) {
				// Shown when the query throws PritanexNotConnectedException.
				String s = "Not connected";
				try {
					s = Pritanex.getInstance().getModel() + " "
							+ PrivateAPI.getSerialNumber();
				} catch (PritanexNotConnectedException e) {
				}
				return s;
			}

			protected void onPostExecute(String result) {
				textPritanexInfo.setText(result);
			};
		}.execute();
	}

	/**
	 * The dialog cannot be dismissed with back or an outside tap, so pressing one of its two
	 * buttons is the only way to release the thread waiting in writeModel. The pressed button's
	 * label becomes popUpResponse.
	 */
	private void showDialogForModuleSelection(final String title,
			final String message, final String positiveButton,
			final String negativeButton) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(title);
				alert.setMessage(message);

				alert.setPositiveButton(positiveButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								popUpResponse = positiveButton;
								popUpdialogComplete.setState(true);
							}
						});

				alert.setNegativeButton(negativeButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								popUpResponse = negativeButton;
								popUpdialogComplete.setState(true);
							}
						});

				AlertDialog dialog = alert.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				dialog.show();
			}
		});
	}
}
