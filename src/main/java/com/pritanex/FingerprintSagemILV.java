/*
 * Models one identifier-length-value item: one identifier byte, a length field and a value buffer,
 * either parsed from a received byte array or built up through setters and appends. Every change
 * made through setV or concatToValue recomputes the length field via updateLength, while setL and
 * the parsing constructor store the length bytes as given. toByteArray and size lay out the
 * identifier, then the length bytes, then the value.
 */
package com.pritanex;

import java.util.Arrays;

class FingerprintSagemILV {
    private byte identifier;
    private byte[] length = new byte[0];
    private ByteArrayOutputStream value = new ByteArrayOutputStream();

    /********************************************
     * Constructors *
     ********************************************/
    public FingerprintSagemILV() {
    }

    public FingerprintSagemILV(byte identifier) {
        this.identifier = identifier;
    }

    /**
     * The array must hold at least position + 3 bytes. The value takes every byte up to the end of
     * the array, not just L bytes, so with trailing data getL() and sizeofValue() differ.
     */
    public FingerprintSagemILV(byte[] byteArrayILV, int position) {
        this.identifier = byteArrayILV[position];
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        len.write(byteArrayILV[position + 1]);
        len.write(byteArrayILV[position + 2]);

        // FF FF marks the six-byte form: four more little-endian length bytes follow, so the value
        // starts at position + 7 (6 length bytes plus 1 identifier byte).
        if (byteArrayILV[position + 1] == (byte) 0xFF && byteArrayILV[position + 2] == (byte) 0xFF) {
            // length over 65535bytes
            len.write(byteArrayILV[position + 3]);
            len.write(byteArrayILV[position + 4]);
            len.write(byteArrayILV[position + 5]);
            len.write(byteArrayILV[position + 6]);

            this.length = len.toByteArray();

            // Set value
            value.reset();
            value.write(byteArrayILV, this.length.length + position + 1, byteArrayILV.length - (this.length.length + position + 1));
        } else {
            // regular short value
            this.length = len.toByteArray();

            // Set value
            value.reset();
            value.write(byteArrayILV, (int) position + 3, byteArrayILV.length - 3 - position);
        }
    }

    public FingerprintSagemILV(byte[] byteArrayILV) {
        this(byteArrayILV, 0);
    }

    public void concatToValue(byte[] data) {
        value.write(data);
        updateLength();
    }

    public void concatToValue(int data) {
        value.write(data);
        updateLength();
    }

    public byte getI() {
        return identifier;
    }

    public void setI(byte newI) {
        identifier = newI;
    }

    /**
     * Decodes little-endian, and the masks drop the sign extension of negative bytes; for example,
     * {0x2C, 0x01} gives 0x2C | 0x01 << 8 = 300. It throws ArrayIndexOutOfBoundsException while
     * length is still the empty array left by the first two constructors.
     */
    public int getL() {
        if (length[0] == (byte) 0xFF && length[1] == (byte) 0xFF) {
            // length over 65535bytes
            return ((length[5] << 24) & 0xFF000000) | ((length[4] << 16) & 0x00FF0000) | ((length[3] << 8) & 0x0000FF00) | ((length[2]) & 0x000000FF);
        } else {
            // regular short value : < 65535bytes
            return (((short) length[1] << 8) & 0x0000FF00) | (((short) length[0]) & 0x000000FF);
        }
    }

    public byte[] getLByteArray() {
        return length;
    }

    public void setL(byte[] newL) {
        length = newL;
    }

    public byte[] getV() {
        return getV(0);
    }

    /**
     * Arrays.copyOfRange gives an empty array when startingPosition equals the value size, and
     * throws when it is negative or larger.
     */
    public byte[] getV(int startingPosition) {
        byte[] ret = value.toByteArray();
        return Arrays.copyOfRange(ret, startingPosition, ret.length);
    }

    public void setV(byte... newV) {
        value.reset();
        value.write(newV);
        updateLength();
    }

    /**
     * Keeps the caller's stream itself, so later writes to it change this value without updating
     * length.
     */
    public void setV(ByteArrayOutputStream newV) {
        value = newV;
        updateLength();
    }

    public int sizeofLength() {
        return length.length;
    }

    public int sizeofValue() {
        return value.size();
    }

    public int size() {
        ByteArrayOutputStream ilv = new ByteArrayOutputStream();
        ilv.write(identifier);
        ilv.write(length);
        ilv.write(value.toByteArray());

        return ilv.size();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(identifier);
        output.write(length);
        output.write(value.toByteArray());
        return output.toByteArray();
    }

    /*****************************************************
     * Private methods *
     ****************************************************/
    private void updateLength() {
        int len = value.size();
        // 65535 already takes the long form because its short encoding would be FF FF, the marker.
        // For example, 70000 becomes {FF, FF, 0x70, 0x11, 0x01, 0x00}.
        if (len >= 65535) {
            // length over 65535bytes
            byte[] newlength = {(byte) 0xFF, (byte) 0xFF, (byte) (0x000000ff & len), (byte) ((0x0000ff00 & len) >> 8), (byte) ((0x00ff0000 & len) >> 16), (byte) ((0xff000000 & len) >> 24)};
            length = newlength;
        } else {
            // regular short value : < 65535bytes
            byte[] newlength = {(byte) (0x000000ff & len), (byte) ((0x0000ff00 & len) >> 8)};
            length = newlength;
        }
    }

}
