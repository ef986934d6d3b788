/*
 * Presents a non-cancelable AlertDialog for another caller and reports the answer back by
 * broadcast. show() starts the activity with the token, title, message and flag as extras, and
 * onCreate reads them. Each onResume acquires the Pritanex under the token, builds and shows the
 * dialog and registers the close receiver; onPause dismisses the dialog, releases the Pritanex and
 * unregisters the receiver. The supplemental-charge and high-charge prompts get Yes and No buttons
 * that send an ordered RETURN_BROADCAST_INTENT with the answer, and any other text gets only OK.
 * Every button then calls close(), whose broadcast reaches this activity's receiver and finishes
 * it.
 */
package com.pritanex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pritanex.Pritanex;
import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.Logging;
import com.pritanex.PrivateAPI;
import com.pritanex.R;

/**
 * Shows a blocking AlertDialog on behalf of another caller, holding the Pritanex under that caller's
 * impersonation token while visible, and closes itself when a broadcast with "close" set arrives.
 */
public class PopupDialogActivity extends Activity implements DialogInterface.OnCancelListener
{

	/**
	 * Read from the launch extras in onCreate; when the intent has no extras the token stays 0,
	 * the strings null and the flag false.
	 */
	private long impersonationToken;
	private String title;
	private String message;
	/**
	 * Arrives as the "highBattery" extra and decides which "highBattery" value each Yes/No button
	 * sends back.
	 */
	private boolean value;
	private AlertDialog dialog;

	/**
	 * close() broadcasts this action and the receiver registered in onResume listens for it;
	 * RETURN_BROADCAST_INTENT carries the dialog answer out.
	 */
	private static final String BROADCAST_INTENT = "com.pritanex.popupdialog";
	private static final String RETURN_BROADCAST_INTENT = "com.pritanex.returnpopupdialog";

	// ------------------------------------------------------------------------
	/**
	 * Receiver for broadcasted messages
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

		/**
		 ** onReceive
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// close() sends an ordered broadcast, so a result code is set on it; the activity
			// finishes only when the extra "close" is true, and other broadcasts on this action
			// are acknowledged and ignored.
			setResultCode(Activity.RESULT_OK);

			if (intent != null)
			{
				final Bundle extras = intent.getExtras();

				if ((extras != null) && extras.getBoolean("close"))
				{
					finish();
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// read data from intent
		final Intent intent = getIntent();

		if (intent != null)
		{
			final Bundle extras = intent.getExtras();

			if (extras != null)
			{
				impersonationToken = extras.getLong("impersonationToken");
				title = extras.getString("title");
				message = extras.getString("message");
				value = extras.getBoolean("highBattery");
			}
		}

		try
		{
			// A missing driver is caught and ignored, so creation continues and the dialog is
			// still built in onResume.
			Pritanex.open(this, "Popup dialog activity");
		}
		catch (final PritanexDriverNotInstalledException e)
		{
			// Should never End up here..
		}
	}

	/**
	 ** onCancel
	 * @param dialog
	 */
	@Override
	public void onCancel(final DialogInterface dialog)
	{
		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// The dialog is rebuilt on every resume, so it is dismissed and cleared here and each
		// resume shows one fresh dialog.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		// Undoes the acquisition and receiver registration made in onResume, which always runs
		// before onPause.
		Pritanex.getInstance().releasePritanex();
		unregisterReceiver(broadcastReceiver);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		PrivateAPI.internalAcquirePritanex(impersonationToken);

		// Create dialog
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// set dialogue title and description
		alert.setTitle(title);
		alert.setMessage(message);

		final Intent dialogReturn = new Intent(RETURN_BROADCAST_INTENT);

		final Context activity = this;

		// Only these two exact title/message pairs, compared with the string resources, get the
		// Yes/No choice; any other pair takes the OK-only branch, which sends no answer broadcast.
		if ((title.equals(getString(R.string.supplementalchargetitle)) && message.equals(getString(R.string.supplementalchargeprompt)))
				|| (title.equals(getString(R.string.highChargeTitle)) && message.equals(getString(R.string.highChargePropmt))))
		{
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton)
				{
					// Yes sends dismissedDialog=false and setCharge=true and echoes value as
					// highBattery (value true gives highBattery true).
					dialogReturn.putExtra("dismissedDialog", false);
					dialogReturn.putExtra("setCharge", true);

					if (value)
					{
						dialogReturn.putExtra("highBattery", true);
						Logging.log("pass 1");
					}
					else
					{
						dialogReturn.putExtra("highBattery", false);
					}

					activity.sendOrderedBroadcast(dialogReturn, null);

					close(activity);
				}
			});

			alert.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton)
				{
					// No sends dismissedDialog=true and setCharge=false with the opposite of value
					// as highBattery, e.g. value false gives highBattery true.
					dialogReturn.putExtra("dismissedDialog", true);
					dialogReturn.putExtra("setCharge", false);

					if (value)
					{
						dialogReturn.putExtra("highBattery", false);
						Logging.log("pass 2");
					}
					else
					{
						dialogReturn.putExtra("highBattery", true);
					}

					activity.sendOrderedBroadcast(dialogReturn, null);
					close(activity);
				}
			});
		}
		else
		{
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton)
				{
					close(activity);
				}
			});
		}

		dialog = alert.create();
		// Neither outside touches nor the back key dismiss the dialog, so while resumed only a
		// button press or a close broadcast ends it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		// Paired with unregisterReceiver in onPause, so a close broadcast sent while the activity
		// is paused finds no receiver here.
		registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_INTENT));
	}

	// ------------------------------------------------------------------------
	/**
	 ** show
	 * @param context
	 * @param impersonationToken
	 * @param title
	 * @param message
	 * @param value
	 */
	public static void show(final Context context, final long impersonationToken, final String title, final String message, final boolean value)
	{
		final Intent myIntent = new Intent(context, PopupDialogActivity.class);

		// NEW_TASK lets callers start this from a non-activity context; CLEAR_TOP clears
		// activities above an existing instance in its task.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		myIntent.putExtra("impersonationToken", impersonationToken);
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", message);
		myIntent.putExtra("highBattery", value);

		context.startActivity(myIntent);
	}

	// ------------------------------------------------------------------------
	/**
	 ** close
	 * @param context
	 */
	public static void close(final Context context)
	{
		// Can be called from any context: the ordered broadcast reaches the receiver of a resumed
		// PopupDialogActivity, which then finishes.
		final Bundle bundle = new Bundle();
		bundle.putBoolean("close", true);

		// send intent (broadcast it)
		final Intent broadcastUpdate = new Intent(BROADCAST_INTENT);
		broadcastUpdate.putExtras(bundle);
		context.sendOrderedBroadcast(broadcastUpdate, null);
	}
}
