/*
 * Adds extended-battery support checks and mode get and set to Technology; subclasses supply
 * dispose, preference updates and status handling.
 */
package com.pritanex;

abstract class ExtendedBatteryTechnology extends Technology
{
    public abstract boolean isExtendedBatterySupported();
    public abstract void setMode(int mode) throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException;
    public abstract int getMode() throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexIOException;
    
    @Override
    protected byte[] getEnterPassthroughCommand()
    {
        // An empty command, whereas FingerprintNone returns null.
        return new byte[]{  };    
    }
    
    @Override
    abstract void updatePrefs() throws PritanexNotConnectedException;
    
    @Override
    abstract void handleStatusChange(final byte[] data, final boolean initialStatus);
    
    @Override
    protected abstract void dispose();
}
