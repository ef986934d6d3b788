/*
 * Holds three byte arrays that AudioMessager.setKsn sends as the payload of command 8; the setters
 * keep the caller's arrays without copying them.
 */
package com.melritra.audioic;

public class KeyKsn {
    private byte[] kns;
    private byte[] newKey;
    private byte[] oldKey;

    public byte[] getOldKey() {
        return this.oldKey;
    }

    public void setOldKey(byte[] oldKey) {
        this.oldKey = oldKey;
    }

    public byte[] getNewKey() {
        return this.newKey;
    }

    public void setNewKey(byte[] newkey) {
        this.newKey = newkey;
    }

    public byte[] getKns() {
        return this.kns;
    }

    public void setKns(byte[] kns) {
        this.kns = kns;
    }
}
