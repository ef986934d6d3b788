/*
 * Shows the live state of the device's left and right buttons: button events write Pressed or
 * Released into two text views. On each connection, updateUI reads both states in the background
 * and replays them through the same two handlers. The listener lives from onCreateView to
 * onDestroyView, separately from the acquire and release that the base class does on resume and
 * pause.
 */
package com.pritanex.ui.demos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritanex.Pritanex;
import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.R;

public class PritanexButtonsDemoFragment extends PritanexDemoFragment implements PritanexButtonListener
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View ret = inflater.inflate(R.layout.fragment_buttons_demo, container, false);
		// Added on view creation and removed when the view is destroyed.
		Pritanex.getInstance().addButtonListener(this);
		return ret;
	}

	@Override
	public void onDestroyView()
	{
		Pritanex.getInstance().removeButtonListener(this);
		super.onDestroyView();
	}

	@Override
	public boolean isSupported()
	{
		// Listed always, with no capability check.
		return true;
	}

	@Override
	public String toString()
	{
		return "Buttons Demo";
	}

	@Override
	public void pritanexLeftButtonEvent(final boolean pushed)
	{
		setText(R.id.textViewDemoData, "Left button: " + (pushed ? "Pressed" : "Released"));
	}

	@Override
	public void pritanexRightButtonEvent(final boolean pushed)
	{
		setText(R.id.textViewDemoData1, "Right button: " + (pushed ? "Pressed" : "Released"));
	}

	@Override
	public void pritanexConnectedEvent()
	{
		updateUI();
	}

	private void updateUI()
	{
		// start a new thread to get information about the Pritanex
		new AsyncTask<Void, Void, Boolean[]>()
		{
			@Override
			protected Boolean[] doInBackground(final Void... params)
			{
				// Both start false and stay false when a read throws, so onPostExecute then
				// reports both buttons as released.
				final Boolean[] ret = { false, false };
				try
				{
					ret[0] = Pritanex.getInstance().getLeftButtonState();
					ret[1] = Pritanex.getInstance().getRightButtonState();
				}
				catch (final PritanexNotConnectedException e)
				{
					setText(R.id.textViewDemoData, "Pritanex not connected");
					setText(R.id.textViewDemoData1, "");
				}
				catch (final Throwable t)
				{
					// shouldn't happen
					setText(R.id.textViewDemoData, t.toString());
					setText(R.id.textViewDemoData1, "");
				}
				return ret;
			}

			@Override
			protected void onPostExecute(final Boolean[] result)
			{
				// Runs on the main thread and reuses the event handlers, so the first display
				// matches what a press or release would show.
				pritanexLeftButtonEvent(result[0]);
				pritanexRightButtonEvent(result[1]);
			}
		}.execute();
	}
}
