package com.pritanex.ui.demos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pritanex.Pritanex;
import com.pritanex.PritanexConnectionListener;

/**
 * Base for demo fragments: acquires the Pritanex while resumed, releases it on pause, and offers
 * helpers that update views from any thread.
 */
public abstract class PritanexDemoFragment extends SherlockFragment implements PritanexConnectionListener
{
	@Override
	public void onPause()
	{
		super.onPause();

		Pritanex.getInstance().releasePritanex();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registered on every resume and never removed in this class.
		Pritanex.getInstance().addConnectionListener(this);

		// acquire the Pritanex (or wait until it's acquired)
		Pritanex.getInstance().acquirePritanex();
	}

	@Override
	public void pritanexDisconnectedEvent()
	{
		// override this method in order to be notified when the Pritanex is disconnected
	}

	/**
	 ** isSupported
	 * @return
	 */
	public abstract boolean isSupported();

	/**
	 ** toString
	 * @return
	 */
	@Override
	public abstract String toString();

	protected View findViewById(final int id)
	{
		final View rootview = getView();
		// Returns null before the view exists or after it is destroyed, so every helper silently
		// does nothing then.
		return (rootview == null) ? null : rootview.findViewById(id);
	}

	/**
	 * The typed block number, or -1 for text that is no number, such as a lone "-", so that the
	 * caller's range check reports it as an invalid block number.
	 */
	protected static int parseBlockNumber(final String text)
	{
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	protected void setText(final int id, final String text)
	{
		final View v = findViewById(id);
		if (v != null)
		{
			// check if we're in the main thread
			if (v.getHandler() == null)
			{
				if (v instanceof TextView)
				{
					((TextView) v).setText(text);
				}
				else if (v instanceof TextSwitcher)
				{
					((TextSwitcher) v).setText(text);
				}
			}
			else
			{
				// post the runnable to the main thread
				v.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (v instanceof TextView)
						{
							((TextView) v).setText(text);
						}
						else if (v instanceof TextSwitcher)
						{
							((TextSwitcher) v).setText(text);
						}
					}
				});
			}
		}
	}

	protected void appendText(final int id, final String text)
	{
		final View v = findViewById(id);
		if (v != null)
		{
			// check if we're in the main thread
			if (v.getHandler() == null)
			{
				((TextView) v).append(text);
			}
			else
			{
				// post the runnable to the main thread
				v.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (v instanceof TextView)
						{
							((TextView) v).append(text);
						}
					}
				});
			}
		}
	}

	protected void toast(final String text)
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	protected void setProgress(final int id, final int progress)
	{
		final View v = findViewById(id);
		if (v != null)
		{
			// check if we're in the main thread
			if (v.getHandler() == null)
			{
				((ProgressBar) v).setProgress(progress);
			}
			else
			{
				final View finalv = v;
				// post the runnable to the main thread
				v.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (finalv instanceof ProgressBar)
						{
							((ProgressBar) finalv).setProgress(progress);
						}
					}
				});
			}
		}
	}

	protected void hideView(final int id)
	{
		final View v = findViewById(id);
		if (v != null)
		{
			// check if we're in the main thread
			if (v.getHandler() == null)
			{
				v.setVisibility(View.GONE);
			}
			else
			{
				// post the runnable to the main thread
				v.post(new Runnable()
				{
					@Override
					public void run()
					{
						v.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	protected void showView(final int id)
	{
		final View v = findViewById(id);
		// Already visible views are skipped, so no runnable is posted for them.
		if ((v != null) && (v.getVisibility() != View.VISIBLE))
		{
			// check if we're in the main thread
			if (v.getHandler() == null)
			{
				v.setVisibility(View.VISIBLE);
			}
			else
			{
				// post the runnable to the main thread
				v.post(new Runnable()
				{
					@Override
					public void run()
					{
						v.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	protected void setBitmap(final int id, final Bitmap bitmap)
	{
		// The cast throws ClassCastException if the id names a view that is not an ImageView.
		final ImageView iv = (ImageView) findViewById(id);
		if (iv != null)
		{
			// check if we're in the main thread
			if (iv.getHandler() == null)
			{
				iv.setImageBitmap(bitmap);
			}
			else
			{
				// post the runnable to the main thread
				iv.post(new Runnable()
				{
					@Override
					public void run()
					{
						iv.setImageBitmap(bitmap);
					}
				});
			}
		}
	}
}
