package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pritanex fingerprint user data record class
 */
public class PritanexFingerprintUserRecord implements Parcelable {

	/**
	 * Android looks up this field by name when unmarshalling, so it must stay static and named
	 * CREATOR for the record to cross process boundaries.
	 */
	public static Parcelable.Creator<PritanexFingerprintUserRecord> CREATOR =
			new Parcelable.Creator<PritanexFingerprintUserRecord>() {
				public PritanexFingerprintUserRecord[] newArray(int size) {
					return new PritanexFingerprintUserRecord[size];
				}
				public PritanexFingerprintUserRecord createFromParcel(Parcel in) {
					return new PritanexFingerprintUserRecord(in);
				}
			};
	private String userID;
	private byte[] userData;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor: user ID first, then
		// the user data bytes.
		dest.writeString(userID);
		dest.writeByteArray(userData);
	}

	public PritanexFingerprintUserRecord(Parcel src) {
		userID = src.readString();
		// createByteArray pairs with writeByteArray, so a null array written by writeToParcel
		// comes back as null rather than empty.
		userData = src.createByteArray();
	}

	/**
	 * Constructs a fingerprint user data record based on the database userid
	 * or the user data
	 * @param user the database user id
	 * @param data the user data record
	 */
	public PritanexFingerprintUserRecord(String user, byte[] data) {
		// The array is stored as given, so later changes to the caller's array show through this
		// record.
		userID = user;
		userData = data;
	}
	
	/**
	 * Gets the user ID stored in this fingerprint user data record
	 * @return Returns the database userID of the fingerprint
	 */
	public String getDatabaseUserID() {
		return userID;
	}
	
	/**
	 * Returns the user data stored in this fingerprint record
	 * @return Returns the user data record
	 */
	public byte[] getUserData() {
		return userData;
	}
	
	/**
	 * Sets or change the user ID of this fingerprint record
	 * @param user the new database user ID
	 */
	public void setDatabaseUserID(String user) {
		userID = user;
	}
	
	/**
	 * Sets or change the user data of this fingerprint record
	 * @param data the new user data record
	 */
	public void setUserData(byte[] data) {
		userData = data;
	}
}
