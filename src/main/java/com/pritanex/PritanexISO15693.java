package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The PritanexISO15693 class gives access to ISO15693 proxcard functions.
 *
 * <h3>Usage</h3>
 * 
 * <p>For normal operation, the following function calls can be executed subsequently:
 * <ol>
 * 		<li>powerup</li>
 * 		<li>findVICC</li>
 * 		<li>readBlock or readMultiBlock and respectively writeBlock or writeMultiBlock</li>
 * 		<li>powerdown</li>
 * </ol>
 * </p>
 * 
 * <p>If there are several cards in the field, selectVICC can be used to choose a specific card.</p>
 */
public class PritanexISO15693 {
	
	/**
	 * Instance for internally storing functions of this Object. 
	 */
	static PritanexISO15693 instance  = new PritanexISO15693();
	
	
	/**
	 * Returns instance of this class. Required for Singleton.
	 * @return Instance of PritanexISO15693 class 
	 */
	public static PritanexISO15693 getInstance()
	{
		return instance;
	}

	
	/**
	 * Hidden constructor for Singleton
	 */
	private PritanexISO15693()
	{
		
	}		
	

	/**
	 * Check if Pritanex has this functionality
	 * 
	 * @return true if exists this functionality, otherwise false
	 */
	public boolean isPritanexISO15693Supported()
	{
		RemotePritanexException exception = new RemotePritanexException();
		boolean supported = false;
		try
		{			
			// Support is queried without reading exception, so a reported error still returns the
			// service's value or false.
			supported = PritanexRemote.getServiceAPI().PritanexISO15693_isPritanexISO15693Supported(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) {}
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		return supported;
	}
	
	
	/**
	 * <p>Finds the proxcards in the field that support the ISO15693 interface.</p>
	 *
	 * @return Returns the UIDs of the cards in the field supporting the ISO15693 interface.
	 * @throws PritanexNotConnectedException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexBusyException
	 * @throws PritanexNoExclusiveAccessException
	 */
	public byte[] findVICC() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// The UIDs of all cards found come back together in one array; their split is decided
			// by the service.
			ret = PritanexRemote.getServiceAPI().PritanexISO15693_findVICC(Pritanex.getToken(), exception);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		// Only four errors are checked here, so an empty field or IO failure is reported, if at
		// all, through the returned data.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		return ret;
	}
	
	
	/**
	 * <p>Applies the UID to choose a proxcard.<p>
	 *
	 * @param UID  bytes representing the card to select.
	 * @return Set of AFI bytes
	 * @throws PritanexBusyException
	 * @throws PritanexFunctionNotSupportedException
	 * @throws PritanexNotConnectedException
	 * @throws PritanexNoExclusiveAccessException
	 */
	public byte[] selectVICC(byte[] UID) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexNoExclusiveAccessException
	{
		RemotePritanexException exception = new RemotePritanexException();
		byte[] ret;
		try
		{			
			// UID is forwarded as given; passing one of the UIDs from findVICC narrows later reads
			// and writes to that card.
			ret = PritanexRemote.getServiceAPI().PritanexISO15693_selectVICC(Pritanex.getToken(), exception, UID);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		return ret;
	}
	
	
	/**
	 * <p>If the number of cards in the field is two or more, use the method selectVICC in order to choose one single card. </p>

	 * <p>Read the content of one block of a proxcard.</p>
	 *
	 * @param blockNumber  specifies the block number, the content of which should be returned.
	 * @return returns the content of the block.
	 * @throws PritanexIOException 
	 * @throws PritanexFunctionNotSupportedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 */
	public byte[] readBlock(byte blockNumber) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
    {
		RemotePritanexException exception = new RemotePritanexException();
		byte[] ret;
		try
		{			
			// blockNumber is a signed byte, so block numbers above 127 must be passed as negative
			// values, for example 200 as (byte)200, which is -56.
			ret = PritanexRemote.getServiceAPI().PritanexISO15693_readBlock(Pritanex.getToken(), exception, blockNumber);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		// IO is checked before card-in-field, so when both are reported the caller sees
		// PritanexIOException.
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		return ret;
    }
	
	
	/**
	 * <p>If the number of cards in the field is two or more, use the method selectVICC in order to choose one single card. </p>

	 * <p>Read the content of several blocks of a proxcard.</p>
	 *
	 * @param startBlockNumber  specifies the first block to read.
	 * @param blockCount  specifies the number of blocks to read.
	 * @return returns the content of the blocks.
	 * @throws PritanexIOException 
	 * @throws PritanexFunctionNotSupportedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 */
	public byte[] readMultiBlock(int startBlockNumber, int blockCount) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
    {
		RemotePritanexException exception = new RemotePritanexException();;
		byte[] ret;
		try
		{			
			// Unlike readBlock, the block numbers are int and are not range-checked here; the
			// service decides what values it accepts.
			ret = PritanexRemote.getServiceAPI().PritanexISO15693_readMultiBlock(Pritanex.getToken(), exception, startBlockNumber, blockCount);
				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();
		// The result is the blocks joined in order; its length depends on the card's block size
		// times blockCount.
		return ret;
    }
	
	
	/**
	 * <p>If the number of cards in the field is two or more, use the method selectVICC in order to choose one single card.</p>

	 * <p>Write one block to a proxcard.</p>
	 *
	 * @param blockNumber  specifies the block number.
	 * @param data  the bytes to be written to the block.
	 * @throws PritanexIOException 
	 * @throws PritanexFunctionNotSupportedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 */
	public void writeBlock(byte blockNumber, byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
    {
		RemotePritanexException exception = new RemotePritanexException();
		try
		{			
			 // data is sent without a length check against the card's block size; a size mismatch
			 // can only come back as a reported error.
			 PritanexRemote.getServiceAPI().PritanexISO15693_writeBlock(Pritanex.getToken(), exception, blockNumber, data);				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();		
    }
	
	
	/**
	 * <p>If the number of cards in the field is two or more, use the method selectVICC in order to choose one single card. </p>

	 * <p>Write several blocks to a proxcard.</p>
	 *
	 * @param startBlockNumber  specifies the first block to write.
	 * @param blockCount  specifies the number of blocks to write.
	 * @param data  the bytes to be written to the blocks.
	 * @throws PritanexIOException 
	 * @throws PritanexFunctionNotSupportedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 * @throws PritanexProxcardNoCardInFieldException 
	 */
	public void writeMultiBlock(int startBlockNumber, int blockCount, byte[] data) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException
    {
		RemotePritanexException exception = new RemotePritanexException();
		try
		{			
			 // blockCount and data.length are not checked against each other here, so the service
			 // must reject inconsistent input.
			 PritanexRemote.getServiceAPI().PritanexISO15693_writeMultiBlock(Pritanex.getToken(), exception, startBlockNumber, blockCount, data);				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexBusyException();
		exception.throwsPritanexIOException();
		exception.throwsPritanexProxcardNoCardInFieldException();
    }
	
	
	/**
	 * <p>Lower the HF RF supply of the current port.</p>
	 *
	 * @throws PritanexFunctionNotSupportedException 
	 * @throws PritanexBusyException 
	 * @throws PritanexNotConnectedException 
	 * @throws PritanexNoExclusiveAccessException 
	 */
	public void powerdown() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException
    {
		RemotePritanexException exception = new RemotePritanexException();
		try
		{			
			 // Power-down skips IO and card-in-field checks, so it works with no card present.
			 PritanexRemote.getServiceAPI().PritanexISO15693_powerdown(Pritanex.getToken(), exception);				
		}
		catch (DeadObjectException e) { throw new PritanexNoExclusiveAccessException(); }
		catch (RemoteException e) { throw new PritanexNotOpenException(); }

		// Exclusive access comes first, so a lost device hides any other reported error.
		exception.throwsPritanexNoExclusiveAccessException();
		exception.throwsPritanexFunctionNotSupportedException();
		exception.throwsPritanexNotConnectedException();
		exception.throwsPritanexBusyException();
    }		
};
