package com.pritanex;

/**
 * Represents a pritanex technology
 * 
 */
abstract class Technology {
	
	protected void enterPassthrough() throws PritanexNotConnectedException, PritanexBusyException {
		PritanexBase.acquireExclusiveAccess(this);
		byte[] cmd = getEnterPassthroughCommand();
		// Taking access happens even when there is no command, so exitPassthrough must always
		// follow to release it.
		if (cmd != null) {
			try {
				PritanexBase.send(this, cmd);
			} catch (PritanexNotConnectedException | PritanexBusyException e) {
				PritanexBase.releaseExclusiveAccess(this);
				throw e;
			}
		}
	}
	
	protected void exitPassthrough() {
		try
		{
			Logging.log("Exit passthrough");
			// Sent even if entering sent nothing.
			PritanexBase.send(this, (byte)113);
		}
		catch(PritanexNotConnectedException|PritanexBusyException ignoredException) 
		{
			// If we get disconnected while we are in passthrough mode this will fail.
			// In that case just ignore the error
		}
		finally
		{
			// Exclusive access taken in enterPassthrough is released here, whatever happened with
			// the send.
			PritanexBase.releaseExclusiveAccess(this);
		}
	}

	protected abstract byte[] getEnterPassthroughCommand();

	protected abstract void dispose();
	
	abstract void updatePrefs() throws PritanexNotConnectedException;

	abstract void handleStatusChange(byte[] status, boolean finalChange);

	abstract String getModelSuffix();
	
	abstract String getDebugName();
}
