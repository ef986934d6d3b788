/*
 * Parses BER-TLV bytes into a tree of objects that can be searched by tag and passed through
 * Android Parcels. Each object reads a tag, then a length, then that many value bytes; when the
 * tag marks a constructed value, the value bytes are parsed again as a run of child objects,
 * recursively. The raw tag-and-length bytes are kept so getRawData can rebuild the encoding.
 * Searches walk the tree depth-first and flag each match, so findObjectByTag must start a search
 * before findNextObjectByTag continues it.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PritanexBerTlv implements Parcelable {
	public static final Creator<PritanexBerTlv> CREATOR = new Creator<PritanexBerTlv>() {

		@Override
		public PritanexBerTlv[] newArray(int size) {
			return new PritanexBerTlv[size];
		}

		@Override
		public PritanexBerTlv createFromParcel(Parcel source) {
			return new PritanexBerTlv(source);
		}
	};
	
	/**
	 * Fields are read in the same order writeToParcel writes them, so changing one order means
	 * changing the other.
	 */
	public PritanexBerTlv(Parcel source) {
		objectFoundAlready = (source.readByte() == 1);
		tagLengthRawData = source.createByteArray();
		tag = source.readInt();
		length = source.readInt();
		valueIsPrimitive = (source.readByte() == 1);
		primitiveValue = source.createByteArray();
		bertlvValue = source.createTypedArray(CREATOR);
	}
	/**
	 * Set when a search returns this object, so the next search skips it; findObjectByTag clears
	 * it across the whole subtree.
	 */
	private boolean objectFoundAlready = false;

	/**
	 * The tag and length bytes as read, including any leading zero bytes that parseTag skips.
	 */
	private byte[] tagLengthRawData = null;

	private int tag = 0;
	private int length = 0;
	private boolean valueIsPrimitive = false;
	/**
	 * Holds the value bytes for constructed objects as well as primitive ones; after parsing,
	 * bertlvValue is an empty array rather than null for primitive objects.
	 */
	private byte[] primitiveValue = null;
	private PritanexBerTlv[] bertlvValue = null;

	/**
	 * Leaves the stream just after this object's value, so repeated calls read consecutive sibling
	 * objects.
	 */
	public PritanexBerTlv(ByteArrayInputStream dataStream) throws PritanexIOException {
		readObject(dataStream);
	}

	/**
	 * Any bytes after the first complete object are ignored.
	 */
	public PritanexBerTlv(byte[] data) throws PritanexIOException {
		ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
		readObject(dataStream);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (objectFoundAlready ? 1 : 0));		
		dest.writeByteArray(tagLengthRawData);
		dest.writeInt(tag);
		dest.writeInt(length);
		dest.writeByte((byte) (valueIsPrimitive ? 1 : 0));
		dest.writeByteArray(primitiveValue);
		dest.writeTypedArray(bertlvValue,1);
		
	}
	
	public int getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public boolean isValuePrimitive() {
		return valueIsPrimitive;
	}

	public boolean isValueBerTlv() {
		return !valueIsPrimitive;
	}

	public byte[] getPrimitiveValue() {
		return primitiveValue;
	}

	public PritanexBerTlv[] getBerTlvValue() {
		return bertlvValue;
	}

	/**
	 * Joins the tag-and-length bytes with the value bytes.
	 */
	public byte[] getRawData() {
		ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
		try {
			rawDataStream.write(tagLengthRawData);
			rawDataStream.write(primitiveValue);
		} catch (IOException e) {
		}
		return rawDataStream.toByteArray();
	}

	private void resetObjectFoundFlags() {
		objectFoundAlready = false;
		for (int i = 0; i < bertlvValue.length; i++) {
			bertlvValue[i].resetObjectFoundFlags();
		}
	}

	/**
	 * Pre-order walk returning the first unflagged match. For example, a constructed 0x6F holding
	 * two 0x5F20 children returns the first child, then the second on the next call, then null.
	 */
	private PritanexBerTlv findObjectByTagRecurse(int tag) {
		PritanexBerTlv found=this;
		if (this.tag == tag && objectFoundAlready == false) {
			objectFoundAlready = true;
		} else if (valueIsPrimitive) {
			found = null;
		} else {
			found = null;
			for (int i = 0; i < bertlvValue.length; i++) {
				found = bertlvValue[i].findObjectByTagRecurse(tag);
				if (found != null) break;
			}
		}
		return found;
	}

	public PritanexBerTlv findObjectByTag(int tag) {
		resetObjectFoundFlags();
		return findObjectByTagRecurse(tag);
	}

	/**
	 * Continues the current search without clearing flags, and returns null once every match has
	 * been returned.
	 */
	public PritanexBerTlv findNextObjectByTag(int tag) {
		return findObjectByTagRecurse(tag);
	}

	/**
	 * Passing false re-parses the stored value bytes as child objects and throws if they are not
	 * well formed; passing true only changes the flag and keeps any existing children.
	 */
	public void setPrimitive(boolean isPrimitive) throws PritanexIOException {
		if (!isPrimitive) {
			ByteArrayInputStream dataStream = new ByteArrayInputStream(primitiveValue);
			Vector<PritanexBerTlv>bertlvObjects = new Vector<PritanexBerTlv>(); 
			while (dataStream.available() > 0 ) {
				PritanexBerTlv tmpBerTlv = new PritanexBerTlv(dataStream);
				bertlvObjects.addElement(tmpBerTlv);
			}
			bertlvValue = new PritanexBerTlv[bertlvObjects.size()];
			for (int i=0;i < bertlvObjects.size(); i++) {
				bertlvValue[i]=bertlvObjects.elementAt(i);
			}
		} 
		valueIsPrimitive = isPrimitive;
	}

	private void readObject(ByteArrayInputStream dataStream) throws PritanexIOException {
		ByteArrayOutputStream tagLengthDataStream = new ByteArrayOutputStream();

		// parseTag also sets valueIsPrimitive, which the child-parsing step below depends on.
		tag = parseTag(dataStream, tagLengthDataStream);
		length = parseLength(dataStream, tagLengthDataStream);

		tagLengthRawData = tagLengthDataStream.toByteArray();

		// Checking before allocating means a bad length fails at once instead of creating a huge
		// array.
		if (length > dataStream.available())
			throw new PritanexIOException("Unexpected end of data");

		primitiveValue = new byte[length];
		for (int i = 0; i < length; i++) {
			int currentByte = dataStream.read();
			if (currentByte < 0)
				throw new PritanexIOException("Unexpected end of data");
			primitiveValue[i] = (byte) currentByte;
		}
		
		Vector<PritanexBerTlv>bertlvObjects = new Vector<PritanexBerTlv>(); 
		if (valueIsPrimitive == false) {
			ByteArrayInputStream valueStream = new ByteArrayInputStream(primitiveValue);
			while (valueStream.available() > 0 ) {
				PritanexBerTlv tmpBerTlv = new PritanexBerTlv(valueStream);
				bertlvObjects.addElement(tmpBerTlv);
			}
		} 
		
		bertlvValue = new PritanexBerTlv[bertlvObjects.size()];
		for (int i=0;i < bertlvObjects.size(); i++) {
			bertlvValue[i]=bertlvObjects.elementAt(i);
		}
		

	}

	private int parseTag(ByteArrayInputStream dataStream, ByteArrayOutputStream tagLengthStream)
			throws PritanexIOException {
		final int MAXIMUM_SUPPORTED_TAG_SIZE = 3;

		int tagLength = 0;
		int tag = 0;

		int currentByte = 0;
		// Leading 0x00 bytes are skipped as padding but are still recorded in the tag-and-length
		// bytes.
		while (currentByte == 0) {
			currentByte = dataStream.read();
			if (currentByte < 0)
				throw new PritanexIOException("Unexpected end of data");
			if (tagLengthStream != null)
				tagLengthStream.write(currentByte);
		}

		tag = currentByte;
		tagLength++;

		// Bit 0x20 of the first tag byte marks a constructed value.
		if ((currentByte & 0x20) == 0) {
			valueIsPrimitive = true;
		}

		// If the low five bits are all set, more tag bytes follow, for example 5F 20 gives 0x5F20.
		// The loop stops at a byte with bit 7 clear or at exactly 0x80.
		if ((currentByte & 0x1F) == 0x1F) {
			while (true) {
				// Three bytes is the longest tag accepted.
				if (tagLength > MAXIMUM_SUPPORTED_TAG_SIZE)
					throw new PritanexIOException("Tag length is greater than " + MAXIMUM_SUPPORTED_TAG_SIZE);

				currentByte = dataStream.read();
				if (tagLengthStream != null)
					tagLengthStream.write(currentByte);
				if (currentByte < 0)
					throw new PritanexIOException("Unexpected end of data");
				tag = (tag << 8) | currentByte;
				tagLength++;

				if ((currentByte & 0x80) == 0)
					break;
				if ((currentByte & 0x7F) == 0)
					break;
			}

		}

		return tag;
	}

	private int parseLength(ByteArrayInputStream dataStream, ByteArrayOutputStream tagLengthStream)
			throws PritanexIOException {
		final int MAXIMUM_SUPPORTED_LENGTH_SIZE = 4;

		int currentByte = dataStream.read();
		if (tagLengthStream != null)
			tagLengthStream.write(currentByte);

		if (currentByte < 0)
			throw new PritanexIOException("Unexpected end of data");

		// In long form, the low bits give how many length bytes follow: 81 C8 gives 200 and 82 01
		// 00 gives 256. In short form, a byte below 0x80 is the length itself, and 0x80 alone
		// gives length 0.
		if (currentByte >= 0x80) {
			int fieldLength = currentByte & 0x7F;
			if (fieldLength > MAXIMUM_SUPPORTED_LENGTH_SIZE)
				throw new PritanexIOException("Length is longer than 2GB - this is unsupported");

			// A long is used because four length bytes can go beyond the int range; that case is
			// rejected below.
			long length = 0;

			for (int i = 0; i < fieldLength; i++) {
				currentByte = dataStream.read();
				if (tagLengthStream != null)
					tagLengthStream.write(currentByte);
				if (currentByte < 0)
					throw new PritanexIOException("Unexpected end of data");

				length = (length << 8) | currentByte;
			}

			if (length > Integer.MAX_VALUE)
				throw new PritanexIOException("Length is longer than 2GB - this is unsupported");

			currentByte = (int) length;
		}

		return currentByte;
	}	

}
