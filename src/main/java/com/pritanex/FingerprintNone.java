/*
 * Stands in for a unit without fingerprint support. isFingerprintSupported returns false, and the
 * lifecycle, preference and status hooks do nothing. Each fingerprint operation first calls
 * PritanexBase.throwsPritanexNotConnectedException and then throws
 * PritanexFunctionNotSupportedException, so no operation completes normally. decodeWSQFile follows
 * the same pattern while its UNLICENSED constant is false.
 */
package com.pritanex;

import android.graphics.Bitmap;

class FingerprintNone extends FingerprintTechnology
{
    @Override
    String getDebugName()
    {
        return "FingerprintNone";
    }

    /**
     * There are no receivers or other resources to release.
     */
    @Override
    protected void dispose()
    {

    }
    
    @Override
    protected byte[] getEnterPassthroughCommand()
    {
        // Returns null, whereas the extended-battery base returns an empty array.
        return null;
    }
    
    @Override
    void updatePrefs() throws PritanexNotConnectedException
    {
        
    }
    
    /**
     * Status data is ignored.
     */
    @Override
    void handleStatusChange(byte[] data, boolean initialStatus)
    {
        
    }

    @Override
    String getModelSuffix()
    {
        // An empty suffix, whereas the proprietary battery handler returns a plus sign.
        return "";
    }
    
    @Override
    public boolean isFingerprintSupported()
    {
        // Callers can check this before invoking the operations below, all of which end in
        // PritanexFunctionNotSupportedException.
        return false;
    }
    
    @Override
    public void resetDatabase() throws PritanexNotConnectedException, PritanexBusyException, PritanexFunctionNotSupportedException
    {
        // The connection check comes first, so callers see PritanexNotConnectedException before
        // PritanexFunctionNotSupportedException.
        PritanexBase.throwsPritanexNotConnectedException();
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void clearFingerprintDatabase() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        PritanexBase.throwsPritanexNotConnectedException();
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void enrolFingerprintToDatabase(final int templateType, final int imageType, final int desiredTemplateQuality, final int numPerfectScans, final PritanexFingerprintUserRecord record)
        throws  PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    /**
     * The _v2 variants also declare PritanexBusyException, but this body only reaches the same two
     * exceptions as the plain versions.
     */
    @Override
    public void enrolFingerprintToDatabase_v2(final int templateType, final int imageType, final int desiredTemplateQuality, final int numPerfectScans, final PritanexFingerprintUserRecord record)
        throws  PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void enrolFingerprint(final int templateType, final int imageType, final int desiredTemplateQuality, final int numPerfectScans)
        throws  PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void enrolFingerprint_v2(final int templateType, final int imageType, final int desiredTemplateQuality, final int numPerfectScans)
        throws  PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void verifyFingerprint(final byte[] dataFromDatabase, int templateType)
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void verifyFingerprint_v2(final byte[] dataFromDatabase, int templateType)
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public int compareTemplates(byte[] t1, PritanexFingerprintUserRecord[] userRecordArray, int templateType)
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException
    {
        // Never returns a value; the declared busy and IO exceptions are not raised by this body.
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void identifyFingerprint()
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public void identifyFingerprint_v2()
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException
    {
        PritanexBase.throwsPritanexNotConnectedException();        
        throw new PritanexFunctionNotSupportedException();
    }
    
    @Override
    public Bitmap decodeWSQFile(byte[] wsqData, boolean downsample)
        throws PritanexFunctionNotSupportedException, PritanexNotConnectedException
    {
        // While this constant is false, the method throws like the other operations and no decoder
        // is created.
        final boolean UNLICENSED = false;
        if (!UNLICENSED)
        {    
            PritanexBase.throwsPritanexNotConnectedException();        
            throw new PritanexFunctionNotSupportedException();
        }
        
        final WsqDecoder decoder = new WsqDecoder();
        Bitmap ret = null;
        try
        {
            // Decodes with the caller's downsample choice and a null third argument, then wraps
            // the pixels in an ARGB_8888 bitmap of the reported width and height.
            final WsqDecoder.DecodedImage image = decoder.decode(wsqData, downsample, null);
            ret = Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888);
        }
        catch (PritanexIOException e)
        {
            
        }
        // Null when decoding fails with PritanexIOException.
        return ret;

    }
}
