package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/** Class used to keep track of the state of a contact smartcard session */
public final class PritanexSmartcardSession implements Parcelable {

    /**
     * Rebuilds a session from a parcel; fields must be read in exactly the order writeToParcel
     * writes them.
     */
    public static final Parcelable.Creator<PritanexSmartcardSession> CREATOR
            = new Parcelable.Creator<PritanexSmartcardSession>() {

        /* (non-Javadoc)
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public PritanexSmartcardSession[] newArray(final int size) {
            return new PritanexSmartcardSession[size];
        }

        /* (non-Javadoc)
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public PritanexSmartcardSession createFromParcel(final Parcel source) {
            PritanexSmartcardSession ret = new PritanexSmartcardSession();
            ret.readFromParcel(source);
            return ret;
        }
    };

    byte[] ATR = new byte[0];
    int firmwareBitDelay = 605;
    int firmwareExtraGuardTime = 0;
    int firmwareWaitingTime = 91;
    int firmwareSelectedCard = 0;
    int protocol = 0;
    /** Maximum size for information fields that are sent to the smartcard */
    int IFSC = 32;
    /** Maximum size for information fields that are sent to the terminal */
    int IFSD = 32;
    int ifdNS = 0;
    int iccNS = 0;
    /** Whether to use CRC checksum instead of using LRC checksum */
    boolean useCRC;

    PritanexSmartcardSession() { }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either method alone
     * corrupts every field after the change.
     */
    void readFromParcel(final Parcel source) {
        // Takes the ATR as a length-prefixed byte array, so it must stay the first field on both
        // sides.
        ATR = source.createByteArray();
        firmwareBitDelay = source.readInt();
        firmwareExtraGuardTime = source.readInt();
        firmwareWaitingTime = source.readInt();
        firmwareSelectedCard = source.readInt();
        protocol = source.readInt();
        iccNS = source.readInt();
        ifdNS = source.readInt();
        IFSC = source.readInt();
        IFSD = source.readInt();
        // Any value other than 1 reads back as false, matching the 1/0 encoding used when writing.
        useCRC = source.readInt() == 1;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int parcelableWriteReturnValue) {
        dest.writeByteArray(ATR);
        dest.writeInt(firmwareBitDelay);
        dest.writeInt(firmwareExtraGuardTime);
        dest.writeInt(firmwareWaitingTime);
        dest.writeInt(firmwareSelectedCard);
        dest.writeInt(protocol);
        dest.writeInt(iccNS);
        dest.writeInt(ifdNS);
        dest.writeInt(IFSC);
        dest.writeInt(IFSD);
        dest.writeInt(useCRC ? 1 : 0);
    }

    /**
     * Get ATR for the smartcard represented by this session
     *
     * @return A copy of the ATR
     */
    public byte[] getATR() {
        // Returns a copy so callers cannot alter the session's stored ATR.
        return ATR.clone();
    }

    /**
     * The ICC sequence number is one bit: it alternates 0, 1, 0 rather than counting up, and any
     * nonzero value goes back to 0.
     */
    void incrementIccSequenceNumber() {
        if (iccNS == 0) {
            iccNS = 1;
        } else {
            iccNS = 0;
        }
    }

    /**
     * The terminal-side sequence number also alternates between 0 and 1, independent of the ICC
     * number.
     */
    void incrementIfdSequenceNumber() {
        if (ifdNS == 0) {
            ifdNS = 1;
        } else {
            ifdNS = 0;
        }
    }
}
