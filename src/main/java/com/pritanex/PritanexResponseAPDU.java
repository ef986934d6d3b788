/*
 * Holds a card response as data bytes plus the two status bytes SW1 and SW2, and turns it back
 * into raw bytes, a hex string or a readable status message. It can be built from a raw byte
 * stream, from separate parts, or as an empty response. It crosses process boundaries as a
 * Parcelable, so writeToParcel and the private Parcel constructor must keep the same field order:
 * data, then SW1, then SW2. isSuccessful and getAPDUStatus both work from the stored status bytes.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;

/**
 * This class represents a response APDU received from a card.
 * It consists of optional response data followed by the
 * two status bytes SW1 and SW2.
 *
 */
public final class PritanexResponseAPDU implements Parcelable
{
    /**
     * Android calls this to rebuild instances from a Parcel; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PritanexResponseAPDU> CREATOR = new Parcelable.Creator<PritanexResponseAPDU>() 
    {
		public PritanexResponseAPDU[] newArray(int size) 
		{
			return new PritanexResponseAPDU[size];
		}
		
		@Override
		public PritanexResponseAPDU createFromParcel(Parcel source) 
		{
			return new PritanexResponseAPDU(source);
		}
	};
	
	@Override
	public int describeContents() 
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// This order must match the reads in the Parcel constructor; swapping any two writes would
		// mix up data and status bytes on the receiving side.
		dest.writeByteArray(data);
		dest.writeInt(SW1);
		dest.writeInt(SW2);
	}
	
	private PritanexResponseAPDU(Parcel source)
	{
		// Reads back in the exact order writeToParcel wrote: byte array, then SW1, then SW2. SW
		// values are taken as written, with no masking.
		data = source.createByteArray();
		SW1 = source.readInt();
		SW2 = source.readInt();
	}
	
	// Creates a 0-length, invalid APDU
	PritanexResponseAPDU()
	{
		// Empty response with status 0x00 0x00, so isSuccessful returns false and getAPDU yields
		// just two zero bytes.
		data = new byte[0];
		SW1 = 0;
		SW2 = 0;
	}
	
    /**
     * Creates an PritanexResponseAPDU object using exactly the elements of data 
     * as the data bytes and the provided SW1/SW2.
     * SW1 and SW2 are constrained to the range 0x00 to 0xFF (inclusive).
     */
    public PritanexResponseAPDU(byte[] data, int SW1, int SW2)
    {
        // The array is stored as given, not copied, so later changes by the caller show up in
        // getAPDU and toString; getData still hands out a copy.
        this.data = data;
        // Masking keeps only the low byte: a sign-extended byte such as -112 becomes 0x90 (144),
        // and 0x190 also becomes 0x90.
        this.SW1 = SW1 & 0xFF;
        this.SW2 = SW2 & 0xFF;
    }
    
    public PritanexResponseAPDU(byte[] stream)
    {
		// A response needs at least its two status bytes, so an empty or one-byte stream is
		// rejected; a null stream fails here with a NullPointerException.
		if(stream.length < 2)
			throw new IllegalArgumentException("stream must be >= 2 bytes long");

		// Everything before the last two bytes is data: for {0x01, 0x02, 0x90, 0x00}, data becomes
		// {0x01, 0x02}, SW1 0x90 and SW2 0x00. A two-byte stream gives empty data.
		data = new byte[stream.length-2];
		System.arraycopy(stream, 0, data, 0, data.length);

		SW1 = Util.unsigned(stream[stream.length-2]);
		SW2 = Util.unsigned(stream[stream.length-1]);
    }
    
    public int getSW1()
    {
        return SW1;
    }
    
    public int getSW2()
    {
        return SW2;
    }

    public byte[] getData()
    {
        // Returns a copy, so callers cannot change this response's stored bytes through the
        // returned array.
        return (byte[])data.clone();
    }
    
    public byte[] getAPDU()
    {
        // Rebuilds the raw form that the stream constructor parses: data followed by SW1 and SW2.
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, which hold SW1 and SW2
        // exactly when they lie in 0..255.
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();        

        apdu.write(data, 0, data.length);
        apdu.write(SW1);
        apdu.write(SW2);
        return apdu.toByteArray();
    }
    
    public boolean isSuccessful()
    {
		// Only the exact pair 0x90 0x00 counts as success; any other pair, including 0x9F with
		// data available, returns false.
		return (SW1==0x90 && SW2==0);
	}
    
    public String toString()
    {
        // The status values are cast back to byte for the hex helper; 0x90 stored as 144 casts
        // back to the byte 0x90.
        return PritanexUtil.getHexString(data) + " " + PritanexUtil.getHexString((byte)SW1, (byte)SW2);
    }
    
    /* Describes the status bytes of the response */
    public String getAPDUStatus()
    {
    	// Every path below assigns result, because each inner and outer switch has a default, so
    	// the method never returns null.
    	String result = null;
    	    	
    	// Dispatches first on SW1 and, for the families with detailed codes, then on SW2. Within a
    	// known SW1, an unlisted SW2 gives a generic message with the data and both status bytes
    	// in hex. An unknown SW1 gives a message with the status bytes only.
    	switch (SW1)
    	{
    		case 0x62:
    		{
    			switch (SW2)
    			{
    				case 0x00:
    					result = "card returned no information given error";
    					break;

    				case 0x81:
    					result = "card returned corrupted data";
    					break;

    				case 0x82:
    					result = "card returned end of file before end of read";
    					break;

    				case 0x83:
    					result = "card returned invalid DF";
    					break;

    				case 0x84:
    					result = "card returned selected file is not valid, file descriptor error";
    					break;

    				default:
    					result = "encountered card error in response: "+
    		    			PritanexUtil.getHexString(data) +
    		    			PritanexUtil.getHexString((byte)SW1) +
    		    			PritanexUtil.getHexString((byte)SW2);
    			}

    			break;
    		}

    		case 0x63:
    		{
    			switch (SW2)
    			{
    				case 0x00:
    					result = "card returned authentication failed, invalid secret code or forbidden value.";
    					break;
    					
    				case 0x81:
    					result = "card returned file full from last write.";
    					break;
    					
    				default:
    					result = "encountered card error in response: "+
    		    			PritanexUtil.getHexString(data) +
    		    			PritanexUtil.getHexString((byte)SW1) +
    		    			PritanexUtil.getHexString((byte)SW2);
    			}

    			break;
    		}

    		case 0x65:
    		{
    			result = "card returned memory failure.";
    			break;
    		}

    		case 0x67:
    		{
    			// Only SW2 0x00 is told apart; any other SW2 under 0x67 gives the P3 parameter
    			// message.
    			result = (SW2 == 0x00) ? "card returned incorrect length or address range error"
    					: "card returned error, incorrect parameter P3 (ISO code)";
    			break;
    		}

    		case 0x68:
    		{
    			switch (SW2)
    			{
    				case 0x00:
    					result = "The request function is not supported by the card";
    					break;

    				case 0x81:
    					result = "card returned logical channel not supported";
    					break;

    				case 0x82:
    					result = "card returned secure messaging not supported";
    					break;

    				default:
    					result = "encountered card error in response: "+
    		    			PritanexUtil.getHexString(data) +
    		    			PritanexUtil.getHexString((byte)SW1) +
    		    			PritanexUtil.getHexString((byte)SW2);
    			}

    			break;
    		}

    		case 0x69:
    		{
    			switch (SW2)
    			{
    				case 0x00:
    					result = "card returned no successful transaction executed during session";
    					break;

    				case 0x81:
    					result = "card returned unable to select indicated file, command not compatible with file organisation";
    					break;

    				case 0x82:
    					result = "card returned access conditions not fulfilled";
    					break;

    				case 0x83:
    					result = "card returned secret code locked";
    					break;

    				case 0x84:
    					result = "card returned reference data invalidated";
    					break;

    				case 0x85:
    					result = "card returned no currently selected EF, no command to monitor/no transaction manager file";
    					break;

    				case 0x86:
    					result = "card returned command not allowed (No current EF)";
    					break;

    				case 0x87:
    					result = "card returned expected SM data objects missing";
    					break;

    				case 0x88:
    					result = "card returned SM data objects incorrect";
    					break;
    					
    				default:
    					result = "encountered card error in response: "+
    		    			PritanexUtil.getHexString(data) +
    		    			PritanexUtil.getHexString((byte)SW1) +
    		    			PritanexUtil.getHexString((byte)SW2);
    			}
    			
    			break;
    		}
    		
    		case 0x6A:
    		{
    			switch (SW2)
    			{
    				case 0x00:
    					result = "card returned P1 and/or P2 bytes are incorrect.";
    					break;

    				case 0x80:
    					result = "card returned Incorrect parameters in data field error.";
    					break;

    				case 0x81:
    					result = "card returned command not supported or blocked.";
    					break;
    					
    				case 0x82:
    					result = "card returned File not found.";
    					break;
    					
    				case 0x83:
    					result = "card returned Record not found.";
    					break;
    					
    				case 0x84:
    					result = "card returned Insufficient memory space in record or file.";
    					break;
    					
    				case 0x85:
    					result = "card returned Lc inconsistent with TLV structure.";
    					break;
    					
    				case 0x86:
    					result = "card returned Incorrect P1-P2 parameters.";
    					break;
    					
    				case 0x87:
    					result = "card returned P3 value is inconsistent with P1 and P2 values.";
    					break;
    					
    				case 0x88:
    					result = "card returned Referenced data not found";
    					break;
    					
    				default:
    					result = "encountered card error in response: "+
    						PritanexUtil.getHexString(data) +
    						PritanexUtil.getHexString((byte)SW1) +
    						PritanexUtil.getHexString((byte)SW2);
    			}
    			
    			break;
    		}
    		
    		case 0x6B:
    		{
    			result = "card returned illegal address error.";
    			break;
    		}
    		
    		case 0x6C:
    		{
    			result = "card returned incorrect P3 length error";
    			break;
    		}
    		
    		case 0x6D:
    		{
    			result = "card returned illegal command error";
    			break;
    		}
    		
    		case 0x6E:
    		{
    			result = "card returned Incorrect application CLA";
    			break;
    		}
    		
    		case 0x6F:
    		{
    			result = "card returned checking error";
    			break;
    		}
    		
    		case 0x90:
    		{
    			result = "command executed without error";
    			break;
    		}
    		
    		case 0x91:
    		{
    			result = "card returned purse balance error";
    			break;
    		}
    		
    		case 0x92:
    		{
    			// Only SW2 0x02 gets its own text; 0x40 and every other SW2 under 0x92 give the
    			// same memory error message.
    			switch (SW2)
    			{
	    			case 0x02:
	    				result = "card returned memory error while writing";
	    				break;
	    				
	    			case 0x40:
	    				result = "card returned memory error";
	    				break;
	    				
	    			default:
	    				result = "card returned memory error";
    			}
    			
    			break;
    		}
    		case 0x94:
    		{
    			switch (SW2)
    			{
	    			case 0x04:
	    				result = "card returned purse selection error or invalid purse";
	    				break;
	    				
	    			case 0x06:
	    				result = "card returned invalid purse detected during replacement debit step";
	    				break;
	    				
	    			case 0x08:
	    				result = "card returned key file selection error";
	    				break;
	    				
	    			// Unlisted SW2 values under 0x94 and 0x98 fall back to a family message,
	    			// without the hex dump used for 0x62 to 0x6A.
	    			default:
	    				result = "card returned file error";
    			}
    			
    			break;
    		}
    		
    		case 0x98:
    		{
    			switch (SW2)
    			{
	    			case 0x00:
	    				result = "card returned security warning";
	    				break;
	    				
	    			case 0x04:
	    				result = "card returned access authorisation not fulfilled";
	    				break;
	    				
	    			case 0x06:
	    				result = "card returned access authorisation in debit not fulfilled for the replacement debit step";
	    				break;
	    				
	    			case 0x20:
	    				result = "card returned no temporary transaction key established";
	    				break;
	    				
	    			case 0x34:
	    				result = "card returned error due to invalid SSD order sequence";
	    				break;
	    				
	    			default:
	    				result = "card returned security error";
    			}
    			
    			break;
    		}
    		
    		case 0x9F:
    		{
    			// SW2 is appended as a decimal int, so SW2 0x10 appears as 16 in the message.
    			result = "success, "+SW2+"bytes of data available to be read";
    			break;
    		}
    		
    		default:
    			result = "encountered unrecognised SW in response: "+
    				PritanexUtil.getHexString((byte)SW1) +
    				PritanexUtil.getHexString((byte)SW2);
    	}

    	return result;
    }
    
    /**
     * data holds the response body without the status bytes; SW1 and SW2 are kept as ints, in
     * 0..255 when built by the byte-based constructors.
     */
    private final byte[] data;
    private final int SW1;
    private final int SW2;    
}
