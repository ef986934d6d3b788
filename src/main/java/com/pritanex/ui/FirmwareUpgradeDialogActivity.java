/*
 * Shows a firmware upgrade dialog with OS progress, application progress and a status line, and
 * closes it on request. Callers use the static methods: show starts the activity with starting
 * values in intent extras. update and close send ordered broadcasts on BROADCAST_INTENT. The
 * receiver is registered only from onResume to onPause, so updates sent outside that window are
 * not seen. Pausing or cancelling the dialog finishes the activity.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritanex.R;

public class FirmwareUpgradeDialogActivity extends Activity implements OnCancelListener {
	private static final String BROADCAST_INTENT = "com.pritanex.firmwaredialogupdate";
	
	// extra names
	private static final String APP_PROGRESS_ID = "appprogress";
	private static final String OS_PROGRESS_ID = "osprogress";
	private static final String STATUS_ID = "status";
	
	private FirmwareDialog dialog = null;
	
	/**
	 * Runs only while registered, which is after onCreate has built the dialog, so dialog is
	 * non-null here.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Setting a result code is allowed because update and close send ordered broadcasts.
			setResultCode(Activity.RESULT_OK);
			
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// A missing "close" extra reads as false, and a missing progress extra reads
					// as 0.
					boolean close = bundle.getBoolean("close");
					if (close) {
						finish();
					}
					else {
						int osProgress = bundle.getInt(OS_PROGRESS_ID);
						int appProgress = bundle.getInt(APP_PROGRESS_ID);
						String text = bundle.getString(STATUS_ID);
						// A missing status becomes empty text rather than null.
						if (text == null) text = "";

						// update dialog
						dialog.setOsProgress(osProgress);
						dialog.setAppProgress(appProgress);
						dialog.setStatus(text);
					}
				}						
			}
	    }
	};	
	
	/**
	 * Holds the starting values until onCreate has inflated the layout, then applies them through
	 * the same setters that later updates use.
	 */
	public class FirmwareDialog extends Dialog {
		// pass through values
		int osProgress;
		int appProgress;
		String status;
		
		public FirmwareDialog(Context context, int osProgress, int appProgress, String status) {
			super(context);
			
			// pass through values
			this.osProgress = osProgress;
			this.appProgress = appProgress;
			this.status = status;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_grabbafirmwareupgrade);
	        //setup the dialog
	        setTitle("Pritanex Firmware Upgrade");
	        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// init dialog values
			setOsProgress(osProgress);
			setAppProgress(appProgress);
			setStatus(status);
		}
		
	    /**
	     * Each setter looks up its view on every call and skips the update when findViewById finds
	     * no such view.
	     */
	    public void setOsProgress(int progress) {
	    	ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarOS);
	    	if (progressBar != null) progressBar.setProgress(progress);
	    }
	    
	    public void setAppProgress(int progress) {
	    	ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarApplication);
	    	if (progressBar != null) progressBar.setProgress(progress);
	    }
	    
	    public void setStatus(String status) {
	    	TextView statusText = (TextView)findViewById(R.id.statusText);
	    	if (statusText != null) statusText.setText(status);
	    }
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These defaults stand when show(Context) was used without extras.
		int osProgress = 0, appProgress = 0;
		String status = "";
		
		// get extras from intent
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				osProgress = bundle.getInt(OS_PROGRESS_ID);
				appProgress = bundle.getInt(APP_PROGRESS_ID);
				status = bundle.getString(STATUS_ID);
				if (status == null) status = "";
			}
		}
		
		// create dialog
		dialog = new FirmwareDialog(this, osProgress, appProgress, status);
		// The activity listens for cancel so that dismissing the dialog also ends the activity.
		dialog.setOnCancelListener(this);
		dialog.show();	
	}
	
	// if cancelled by user close this activity
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// unregister broadcast receiver
		unregisterReceiver(broadcastReceiver);		
		
        // The activity finishes whenever it is paused, so an update sent while it is away reaches
        // no receiver.
        finish();        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// register broadcast receiver
		registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_INTENT));	
	}	
	
	///////////////////////////////////////////////////////////////////////////////////	
	// external interface for launching/updating the dialog
	public static void show(Context context) {
		Intent intent = new Intent(context, FirmwareUpgradeDialogActivity.class);
		// NEW_TASK lets a non-Activity context, such as a service, start this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}	
	
	public static void show(Context context, int osProgress, int appProgress, String status) {
		Intent intent = new Intent(context, FirmwareUpgradeDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(OS_PROGRESS_ID, osProgress);
		intent.putExtra(APP_PROGRESS_ID, appProgress);
		intent.putExtra(STATUS_ID, status);
		
		context.startActivity(intent);
	}	
	
	/**
	 * Reaches only a dialog that is already showing, so call show first. For example, update(ctx,
	 * 40, 10, "Writing") sets the bars to 40 and 10.
	 */
	public static void update(Context context, int osProgress, int appProgress, String status) {
		// set up data
		Bundle data = new Bundle();
		data.putBoolean("close", false);
		data.putInt(OS_PROGRESS_ID, osProgress);
		data.putInt(APP_PROGRESS_ID, appProgress);
		data.putString(STATUS_ID, status);

		// broadcast update to receiver in dialog
		Intent intent = new Intent(BROADCAST_INTENT);
		intent.putExtras(data); 
		context.sendOrderedBroadcast(intent, null);			
	}
	
	/**
	 * Sends the same broadcast as update, but with "close" set to true, so the receiver finishes
	 * the activity instead of reading progress.
	 */
	public static void close(Context context) {
		// set up data
		Bundle data = new Bundle();
		data.putBoolean("close", true);
		
		Intent intent = new Intent(BROADCAST_INTENT);
		intent.putExtras(data); 
		context.sendOrderedBroadcast(intent, null);		
	}
}
