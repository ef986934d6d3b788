package com.pritanex;

import java.util.Stack;
import java.util.Vector;

/**
 * A BER TLV node that is either primitive with a raw value or constructed with nested TLVs.
 */
public class ASN1BER {

	public static class TagClass {
		public static final byte UNIVERSAL = (byte) 0x00;
		public static final byte APPLICATION = (byte) 0x40;
		public static final byte CONTEXT_SPECIFIC = (byte) 0x80;
		public static final byte PRIVATE = (byte) 0xC0;
	}
	
	/* Type field */
	private int tag = 0x00;                        //Tag number
	private boolean hasLongTag = false;            //true if tag > 30
	private byte tagClass;                         //Tag class as defined by class TagClass
	
	/* Value field */
	private boolean primitive = true;              //true: primitive, false: constructed
	private byte[] value = {};                     //Bytes array for the value field the TLV
	private Vector<ASN1BER> nestedTLVs = new Vector<ASN1BER>(); //List of nested TLVs
	
	/* Constants */
	private static final byte FLAG_CONSTRUCTED = (byte) 0x20;
	
	/**
	 * Creates an empty ASN1BERObject.
	 * @param tag
	 * The type of the ASN1BERObject
	 * @param tagClass
	 * One of the constants in ASN1BER.TagClass
	 */
	public ASN1BER(int tag, byte tagClass) {
		/* Tag is 5 bits long --> maximum 30 */
		if (tag >= 31) 
			this.hasLongTag = true;
		this.tag = tag;
		// Keeps only the two class bits so they cannot spill into the constructed flag or tag
		// number when encoded.
		this.tagClass = (byte) (tagClass & 0xC0); //Remove extra bits
		this.primitive = true;
	}
	
	/**
	 * Creates a primitive ASN1BERObject from an array of bytes.
	 * @param value
	 * The data to convert to ASN1BERObject
	 */
	public ASN1BER(int tag, byte tagClass, byte[] value) {
		this(tag, tagClass);
		this.primitive = true;
		this.value = value;
	}
	
	/**
	 * Creates a constructed ASN1BERObject from another ASN1BERObject
	 * @param child
	 * The child object to nest inside the constructed object
	 */
	public ASN1BER(int tag, byte tagClass, ASN1BER child) {
		this(tag, tagClass);
		this.primitive = false;
		nestedTLVs.add(child);
	}
	
	/**
	 * Creates the first (child!) ASN1BERObject from an array of bytes.
	 * The size of the array may be larger than the underlying object data.
	 */
	public ASN1BER(byte[] data) {
		if (data.length < 2)
			throw new IllegalArgumentException("Invalid ASN.1 BER TLV data.");
		
		int pointer = 0;
		tagClass = (byte) (data[pointer] & 0xC0); //0xC0 => 1100 0000
		primitive = (data[pointer] & 0x20) == 0;  //0x20 => 0010 0000
		
		if ((data[pointer] & 0x1F) == 0x1F) { //0x1F => 0001 1111
			/* Tag is larger than 30, handle long tag */
			hasLongTag = true;
			pointer++;
			// High-tag-number form: each following octet holds 7 bits, most significant first, and
			// bit 8 is set on all but the last. The checks stop the shift from overflowing an int.
			while (pointer < data.length && (data[pointer] & 0x80) > 0) { //0x80 => 1000 0000
				if (tag > (Integer.MAX_VALUE >> 7))
					throw new IllegalArgumentException("Invalid ASN.1 BER TLV data: Tag too large.");
				tag = (tag << 7) | (data[pointer] & 0x7F);
				pointer++;
			}
			if (pointer >= data.length || tag > (Integer.MAX_VALUE >> 7))
				throw new IllegalArgumentException("Invalid ASN.1 BER TLV data.");
			tag = (tag << 7) | (data[pointer] & 0x7F);
		} else {
			/* Tag has a short form */
			tag = data[pointer] & 0x1F;
		}
		
		pointer++;
		if (pointer >= data.length)
			throw new IllegalArgumentException("Invalid ASN.1 BER TLV data.");
		int length = 0;
		// Indefinite length: children are read until an end-of-contents TLV with tag 0 and length
		// 0; the tag of -1 only makes the loop run at least once.
		if (data[pointer] == (byte) 0x80) {
			/* Indefinite length */
			if (primitive) 
				throw new IllegalArgumentException("Invalid ASN.1 BER TLV data: Indefinite length primitive violates standard.");
			
			pointer++;
			ASN1BER child = new ASN1BER(-1, (byte) 0xFF); //Set tag at first non-0 constant so we can enter the loop
			while (child.getTag() != 0) {
				// At least two bytes are needed for another tag and length.
				if (pointer > data.length - 2)
					throw new IllegalArgumentException("Invalid ASN.1 BER TLV data.");
				child = new ASN1BER(Util.subArray(data, pointer));
				if (child.getTag() == 0 && child.getLength() == 0) {
					return;
				} else {
					nestedTLVs.addElement(child);
					pointer += child.getSize();
				}
			}
			return;
		} else if ((data[pointer] & 0x80) > 0) { //0x80 => 1000 0000
			/* Long Form, most significant octet first */
			int numberOfOctets = data[pointer] & 0x7F; //0x7F => 0111 1111
			pointer++;
			for (int i = 0; i < numberOfOctets; i++){
				// Refuses lengths that would overflow an int when another octet is shifted in.
				if (pointer >= data.length || length > (Integer.MAX_VALUE >>> 8))
					throw new IllegalArgumentException("Invalid ASN.1 BER TLV data.");
				length = (length << 8) | Util.unsigned(data[pointer]);
				pointer++;
			}
		} else {
			/* Short Form */
			length = data[pointer];
			pointer++;
		}
		/* length was set and underlying data is a primitive or constructed object */
		if (length < 0 || length > data.length - pointer)
			throw new IllegalArgumentException("Invalid ASN.1 BER TLV data: Length exceeds available data.");
		if (primitive) {
			value = Util.subArray(data, pointer, length);
		} else {
			processNestedTLVs(Util.subArray(data, pointer, length), length);
		}
	}
	
	/**
	 * Parses the data array and creates nested ASN1BERObjects.
	 * @param data
	 * The TLV data of the value field to parse.
	 * @param length
	 * The total length of the value field.
	 */
	private void processNestedTLVs(byte[] data, int length){
		nestedTLVs.clear();
		while (length > 0) {
			ASN1BER child = new ASN1BER(data);
			nestedTLVs.add(child);
			length -= child.getSize();
			data = Util.subArray(data, child.getSize());
		}
	}

	/**
	 * Marks the ASN1BERObject as primitive if true or constructed if false.
	 */
	public void setPrimitive(boolean primitive){
		// Switching form converts between a raw value and nested children, so the encoded bytes
		// stay the same.
		if (this.primitive != primitive) {
			this.primitive = primitive;
			if (primitive) {
				//Concatenate all included TLVs to the primitive defined value field
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				for (int i = 0; i < nestedTLVs.size(); i++) {
					bs.write(nestedTLVs.elementAt(i).toByteArray());
				}
				this.value = bs.toByteArray();
				//Nested TLVs are not allowed when primitive flag is set
				this.nestedTLVs.clear(); 
			} else {
				//Parse value field into defined nested TLVs
				processNestedTLVs(value, value.length);
				this.value = new byte[0]; //Value is not allowed when constructed
			}
		}
	}

	/**
	 * @return 
	 * The tag of the ASN1BERObject.
	 */
	public int getTag(){
		return tag;
	}
	
	/**
	 * @return
	 * The tag type of the ASN1BERObject as specified by TagClass.
	 */
	public byte getTagClass() {
		return tagClass;
	}
	
	/**
	 * @return
	 * True if primitive data is specified, false if constructed
	 */
	public boolean isPrimitive() {
		return primitive;
	}
	
	/**
	 * @return 
	 * The length of the defined value field of the ASN1BERObject.
	 */
	public int getLength(){
		// Constructed length is recomputed by encoding all children each call, so it costs work in
		// proportion to the subtree.
		if (primitive)
			return value.length;
		
		//Constructed ASN1BERObject has no data of their own - length is calculated from nested TLVs
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		for (int i = 0; i < nestedTLVs.size(); i++) {
			bs.write(nestedTLVs.elementAt(i).toByteArray());
		}
		return bs.size();
	}
	
	public ASN1BER findTLVWithTag(int tag) {
		for (int i = 0; i < nestedTLVs.size(); i++) {
			if (nestedTLVs.elementAt(i).getTag() == tag)
				return nestedTLVs.elementAt(i);
		}
		return null;
	}
	
	/**
	 * @return 
	 * The total length of the TLV data object
	 */
	public int getSize(){
		return toByteArray().length;
	}
	
	public byte[] getValue() {
		if (primitive)
			return value;
		
		//Constructed ASN1BERObject has no data of their own - value is built from nested TLVs
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		for (int i = 0; i < nestedTLVs.size(); i++) {
			bs.write(nestedTLVs.elementAt(i).toByteArray());
		}
		return bs.toByteArray();
	}
	
	/**
	 * Concatenate a TLV to the (constructed) value.
	 * The function has no effect if the object is primitive.
	 * @param command
	 * The TLV object to concatenate
	 */
	public void concatToValue(ASN1BER command){
		nestedTLVs.add(command);
	}
	
	/**
	 * Convert the ASN1BERObject to a byte array starting with tags according
	 * to specified tag class, primitive or constructed data and tag.
	 * Then length and finally the value field is added.
	 * @return
	 * The byte array representation of the ASN1BERObject.
	 */
	public byte[] toByteArray(){
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		/* Tag field */
		if (hasLongTag) {
			/* Long Form Tag */
			if (primitive)
				data.write(tagClass | (byte) 0x1F);
			else
				data.write(tagClass | FLAG_CONSTRUCTED | (byte) 0x1F);
			
			long tempTag = tag; //Long so no overflow happens
			Stack<Byte> st = new Stack<Byte>();
			int count = 0;
			// Base-128 digits are pushed lowest first and popped highest first; only the lowest
			// digit lacks bit 8, so it ends up last.
			while (tempTag > 0){
				//All but the last written octet carry the continuation bit
				st.push((byte) ((tempTag & 0x7F) | (count > 0 ? 0x80 : 0)));
				tempTag >>>= 7;
				count++;
			}
			for (int i = 0; i < count; i++){
				data.write(st.pop().byteValue()); //Java conversion stuff
			}
		} else {
			/* Short Form Tag */
			if (primitive)
				data.write(tagClass | (byte) (tag & 0xFF)); //0xFF => 1111 1111
			else
				data.write(tagClass | FLAG_CONSTRUCTED | (byte) (tag & 0xFF)); //0xFF => 1111 1111
		}
		
		/* Length field */
		if (getLength() > 127) {
			/* Long Form Length */
			int numberOfOctets = 0;
			int tempLength = getLength();
			Stack<Byte> st = new Stack<Byte>();
			while (tempLength > 0){
				st.push((byte) (tempLength & 0xFF)); //Push 8 bits at a time on the stack
				tempLength >>>= 8;
				numberOfOctets++;
			}
			data.write(0x80 | numberOfOctets);
			for (int i = 0; i < numberOfOctets; i++)
				data.write(st.pop().byteValue()); //Java conversion stuff
		} else {
			/* Short Form Length */
			data.write(getLength() & 0x7F); //0x7F - 1 bit for indication of form
		}
		
		if (primitive) {
			data.write(value);
		} else {
			/* Constructed data */
			for (int i = 0; i < nestedTLVs.size(); i++) {
				data.write(nestedTLVs.elementAt(i).toByteArray());
			}
		}
		return data.toByteArray();
	}
}
