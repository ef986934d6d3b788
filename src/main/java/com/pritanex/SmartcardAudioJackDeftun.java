/*
 * Implements smartcard access through a one-byte command protocol. Each of startSession,
 * stopSession and exchangeAPDU takes exclusive access, purges, sends a command (0xC3 to power the
 * card, 0xC4 to power down, 0xC7 in front of an APDU) and reads a reply with a timeout. The reply
 * must echo the command byte, and the finally block releases access on every path. Card presence
 * is not queried from the device: handleStatusChange caches it in cardPresent and reports each
 * change to remote callbacks, and isSmartcardInserted returns that cache. PPS exchange is not
 * supported.
 */
package com.pritanex;

import android.os.RemoteException;

class SmartcardAudioJackDeftun extends SmartcardTechnology {

	/**
	 * Starts false and is written only by handleStatusChange, so it reads false until the first
	 * final status change reports a card.
	 */
	private boolean cardPresent = false;
	
	@Override
	public boolean isSmartcardInserted() throws PritanexNotConnectedException {
		return cardPresent;
	}

	@Override
	public boolean isSmartcardSupported() {
		return true;
	}

	@Override
	public PritanexSmartcardSession startSession() throws PritanexFunctionNotSupportedException,
			PritanexNotConnectedException, PritanexIOException,
			PritanexSmartcardException, PritanexSmartcardNoCardPresentException, PritanexBusyException {
		
		try {
			// Exclusive access is taken before any traffic so no other technology's bytes
			// interleave with this command and its reply; every return and throw below passes
			// through the finally release.
			PritanexBase.acquireExclusiveAccess(this);

			PritanexBase.purge(this);
	
			byte[] cmd = new byte[1];
			// Power card command
			cmd[0] = (byte) 0xC3;
			
			PritanexBase.send(this, cmd[0]);
			
			byte[] response = PritanexBase.read(this, 7500L);
			
			// The reply is echo, status, then ATR. Status 0x00 yields a session, and 0x01 means no
			// card. Any other status, a wrong echo or a reply shorter than two bytes falls through
			// to the generic failure. Example: C3 00 3B 8F gives ATR 3B 8F.
			if (response.length > 1 && response[0] == (byte) 0xC3) {
				if (response[1] == 0x0) {
					PritanexSmartcardSession session = new PritanexSmartcardSession();
					// The ATR is taken from index 2 on, after the echo and the 0x00 status
					// byte.
					session.ATR = Util.subArray(response, 2);
					return session;
				} else if (response[1] == 0x1) {
					throw new PritanexSmartcardNoCardPresentException();
				}
			}
			
			throw new PritanexSmartcardException("Failed to power card");
			
		} finally {
			PritanexBase.releaseExclusiveAccess(this);
		}
		
	}

	@Override
	public void stopSession(PritanexSmartcardSession session)
			throws PritanexFunctionNotSupportedException, PritanexNotConnectedException,
			PritanexIOException, PritanexBusyException {
		
		try {
			PritanexBase.acquireExclusiveAccess(this);
			
			PritanexBase.purge(this);
			
			byte[] cmd = new byte[1];
			// Power down command
			cmd[0] = (byte) 0xC4;
			
			PritanexBase.send(this, cmd[0]);
			
			@SuppressWarnings("unused")
			byte[] response = PritanexBase.read(this, 1000L);
			
		} finally {
			PritanexBase.releaseExclusiveAccess(this);
		}
	}

	@Override
	public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session,
			PritanexAPDU commandAPDU)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
			PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
			PritanexBusyException {
		
		try {
			PritanexBase.acquireExclusiveAccess(this);
			
			PritanexBase.purge(this);
	
			byte[] cmd = commandAPDU.getAPDU();
			// Prefix with the exchange APDU command
			cmd = Util.concat(new byte[]{(byte) 0xC7}, cmd);
			
			PritanexBase.send(this, cmd);
			
			try {
				byte[] response = PritanexBase.read(this, 11000L);
				
				// Three bytes are the echo plus the two status bytes every response APDU carries,
				// and everything after the echo becomes the response. A shorter reply or a wrong
				// echo ends in the failure below.
				if (response.length >= 3 && response[0] == (byte) 0xC7) {
					byte[] rapdu = Util.subArray(response, 1);
					PritanexResponseAPDU ret = new PritanexResponseAPDU(rapdu);
					return ret;
				}
			
			} catch(PritanexNotConnectedException e) {
				throw e;
			}
			
			throw new PritanexSmartcardException("Failed to exchange APDU");
			
		} finally {
			PritanexBase.releaseExclusiveAccess(this);
		}
		
	}

	@Override
	public void exchangePPS(PritanexSmartcardSession session, int pps1)
			throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
			PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
			PritanexBusyException {
		// PPS is never negotiated on this reader, so callers always get the unsupported exception.
		throw new PritanexFunctionNotSupportedException();
	}

	@Override
	String getDebugName() {
		return "Smartcard deftun";
	}

	@Override
	int getModelModuleNumber() {
		return 1;
	}

	@Override
	void updatePrefs() throws PritanexNotConnectedException {
		// Do nothing
	}

	@Override
	protected void dispose() {
	}

	private void dispatchCardEvent(final boolean present) {
		// The runner is handed to the service API, which supplies each callback. The captured
		// present flag picks the inserted or removed event.
		PritanexBase.instance.getServiceAPI().dispatchRemotePritanexEvent(new RemotePritanexEventRunner() {
			@Override
			public void run(IPritanexCallback callback) throws RemoteException {
				if (present) {
					callback.smartcardInsertedEvent();
				} else {
					callback.smartcardRemovedEvent();
				}
			}
		});
	}
	
	@Override
	void handleStatusChange(byte[] status, boolean finalChange) {
		// Intermediate changes are ignored, and any nonzero first status byte counts as a card.
		// The compare and update run under the instance lock so two concurrent notifications
		// cannot both dispatch the same transition. Example: {0x02} while absent sets cardPresent
		// and fires one insert event, and a repeated {0x02} fires nothing.
		if (finalChange) {
			boolean smartcardPresent = status[0] != (byte)0x00;
			
			synchronized(this) {
				if (smartcardPresent != cardPresent) {
					cardPresent = smartcardPresent;
					dispatchCardEvent(smartcardPresent);
				}
			}
		}
	}

	@Override
	protected byte[] getEnterPassthroughCommand() {
		// Returns an empty array rather than null, so Technology.enterPassthrough still calls send
		// with it, while SmartcardNone's null skips the send.
		return new byte[0];
	}

}
