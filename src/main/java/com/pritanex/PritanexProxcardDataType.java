package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card data passed across the service boundary; the field order in writeToParcel must match the
 * Parcel constructor exactly.
 */
public class PritanexProxcardDataType implements Parcelable
{
    /**
     * Starts empty rather than null so writeToParcel can read its length; setting it to null later
     * breaks writeToParcel.
     */
    public byte[] uid = {};
    
    public int type = PritanexProxcard.TYPE.UNKNOWN;

    public byte[] extraData = {};

    public PritanexProxcardDataType()
    {

    }

    public PritanexProxcardDataType(byte[] pIdentifier, int pType)
    {
        uid = pIdentifier;
        type = pType;
    }

    /**
     * A negative length read from the parcel makes the array allocation below throw.
     */
    public static Parcelable.Creator<PritanexProxcardDataType> CREATOR = new Parcelable.Creator<PritanexProxcardDataType>()
    {
        public PritanexProxcardDataType[] newArray(int size)
        {
            return new PritanexProxcardDataType[size];
        }

        public PritanexProxcardDataType createFromParcel(Parcel in)
        {
            return new PritanexProxcardDataType(in);
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * Each array is read as an explicit length followed by the array data, matching what
     * writeToParcel writes.
     */
    public PritanexProxcardDataType(Parcel in)
    {
        int len;

        len = in.readInt();
        uid = new byte[len];
        in.readByteArray(uid);

        type = in.readInt();

        len = in.readInt();
        extraData = new byte[len];
        in.readByteArray(extraData);
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(uid.length);
        parcel.writeByteArray(uid);

        parcel.writeInt(type);

        parcel.writeInt(extraData.length);
        parcel.writeByteArray(extraData);
    }

    /**
     * Get the Proxcard ID
     * @return The Proxcard ID
     */
    public byte[] getUID()
    {
        return uid;
    }

    /**
     * Get the Proxcard type
     * @return The Proxcard type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Get the Proxcard type in string format
     * @return The Proxcard type as a string
     */
    public String getTypeString()
    {
        return PritanexProxcard.TYPE.getString(type);
    }


    public void setUID(byte[] pUUID)
    {
        uid = pUUID;
    }


    public void setType(int pType)
    {
        type = pType;
    }

    /**
     * Set the extra data sent with the Proxcard
     *
     * @param data  byte[] of data
     */
    public void setExtraData(byte[] data)
    {
        extraData = data;
    }

    /**
     * Get the extra data sent with the Proxcard
     * @return The additional data from the reader
     */
    public byte[] getExtraData()
    {
        return extraData;
    }

}
