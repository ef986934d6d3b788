/*
 * Demo screen for contactless payment cards: the scan button triggers the reader on a new thread.
 * paymentListener turns each scanned card into PAN, card ID and card type lines, and it shows
 * trigger and timeout events in the status view. The listener is created and registered in
 * onCreateView, then unregistered and cleared in onDestroyView, so each view has one listener.
 */
package com.pritanex.ui.demos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritanex.PritanexContactlessPayment;
import com.pritanex.PritanexContactlessPaymentListener;
import com.pritanex.PritanexException;
import com.pritanex.PritanexProxcard;
import com.pritanex.PritanexUtil;
import com.pritanex.R;

public class PritanexContactlessPaymentsDemoFragment extends PritanexDemoFragment
{
	/**
	 * Non-null only between onCreateView and onDestroyView; the null check in onDestroyView limits
	 * removal to one per registration.
	 */
	private PritanexContactlessPaymentListener paymentListener;
	@Override
	public boolean isSupported()
	{
		return PritanexContactlessPayment.getInstance().isPritanexContactlessPaymentsSupported();
	}

	@Override
	public String toString()
	{
		return "Contactless Payments Demo";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View ret = inflater.inflate(R.layout.fragment_contactlesspayments_demo, container, false);
		final Button scanButton = (Button) ret.findViewById(R.id.scanButton);

		scanButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						scanForCard();
					}
				}.start();
			}
		});

		// A new listener is added each time the view is created and is removed in onDestroyView.
		paymentListener = new PritanexContactlessPaymentListener()
		{
			@Override
			public void paymentCardScanTriggerEvent()
			{
				setText(R.id.textViewStatus, "Triggered");
			}

			@Override
			public void paymentCardScannedEvent(final byte[] pan, final byte[] cardID, final boolean isCreditCard, final int cardType)
			{
				// Only a credit card changes the status; other cards leave it as it was.
				if (isCreditCard)
				{
					setText(R.id.textViewStatus, "Credit card found");
				}

				// An empty array means the field was not read; non-empty bytes are shown as hex
				// through PritanexUtil.
				if (pan.length > 0)
				{
					setText(R.id.textViewDemoData1, "PAN: " + PritanexUtil.getHexString(pan));
				}
				else
				{
					setText(R.id.textViewDemoData1, "PAN: Not available");
				}

				if (cardID.length > 0)
				{
					setText(R.id.textViewDemoData2, "Card ID: " + PritanexUtil.getHexString(cardID));
				}
				else
				{
					setText(R.id.textViewDemoData2, "Card ID: Not available");
				}

				// cardType is an index that PritanexProxcard.TYPE maps to a name.
				setText(R.id.textViewDemoData3, "Card type: " + PritanexProxcard.TYPE.getString(cardType));
			}

			@Override
			public void paymentCardScanTimeoutEvent()
			{
				setText(R.id.textViewStatus, "Scan timed out");
			}

			@Override
			public void paymentCardScanningStopped()
			{
				// ignore
			}
		};
		PritanexContactlessPayment.getInstance().addEventListener(paymentListener);

		final Button clearButton = (Button) ret.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Clear runs on its own thread like the scan, and setText posts each change to its
				// view.
				new Thread()
				{
					@Override
					public void run()
					{
						clear();
					}
				}.start();
			}
		});
		return ret;
	}

	/**
	 * Only starts the reader; results and timeouts come back through paymentListener, and a
	 * trigger failure is shown as the exception text.
	 */
	private void scanForCard()
	{
		try
		{
			PritanexContactlessPayment.getInstance().trigger(true);
		}
		catch (final PritanexException e)
		{
			setText(R.id.textViewStatus, e.toString());
		}
	}

	private void clear()
	{
		setText(R.id.textViewStatus, "");
		setText(R.id.textViewDemoData1, "PAN: ");
		setText(R.id.textViewDemoData2, "Card ID: ");
		setText(R.id.textViewDemoData3, "Card type: ");
	}

	@Override
	public void onDestroyView()
	{
		if (paymentListener != null)
		{
			PritanexContactlessPayment.getInstance().removeEventListener(paymentListener);
			paymentListener = null;
		}
		super.onDestroyView();
	}

	/**
	 * Nothing to refresh on connect, since this screen shows only the results of scans.
	 */
	@Override
	public void pritanexConnectedEvent()
	{
	}
}
