/*
 * Holds a model type string and a set of feature flags, all final and set only in the constructor,
 * and derives hardware model bytes from the first three characters of that string, read as
 * barcode, smartcard/magstripe/passport and proxcard digits. The proxcard byte also depends on the
 * x003SE, x006ABR200 and x006PET flags.
 */
package com.pritanex;

public class ModelInfo {
    //Declare technology and feature flags
    private final String modelType;
    private final boolean sagemFingerprint, wsqFingerprint, pivFingerprint, serialPassthrough;
    private final boolean signatureCapture, extendedBattery, zigbeeWireless, x006PET, x003SE, x006ABR200, zSeries;
    
    /**
     * The parameter order differs from the field declaration order: signatureCapture comes second,
     * before sagemFingerprint, so callers must follow this list rather than the fields.
     */
    public ModelInfo(String modelType, boolean signatureCapture, boolean sagemFingerprint, boolean wsqFingerprint, boolean pivFingerprint, boolean serialPassthrough, boolean extendedBattery, boolean zigbeeWireless,
            boolean x006PET, boolean x003SE, boolean x006ABR200, boolean zSeries)
    {
        //set technology and feature flags
        this.modelType = modelType;
        
        this.sagemFingerprint = sagemFingerprint;
        this.wsqFingerprint = wsqFingerprint;
        this.pivFingerprint = pivFingerprint;
        this.serialPassthrough = serialPassthrough;
        this.signatureCapture = signatureCapture;
        this.extendedBattery = extendedBattery;        
        this.zigbeeWireless = zigbeeWireless;
        this.x006PET = x006PET;
        this.x003SE = x003SE;
        this.x006ABR200 = x006ABR200;
        this.zSeries = zSeries;
    }
    public boolean isZSeries(){
        return zSeries;
    }
    public boolean isSagemFingerprint() {
        return sagemFingerprint;
    }
    public boolean isWSQFingerprint() {
        return wsqFingerprint;
    }
    public boolean isPIVFingerprint() {
        return pivFingerprint;
    }
    public boolean isSerialPassthrough() {
        return serialPassthrough;
    }
    public boolean isSignatureCapture() {
        return signatureCapture;
    }
    public boolean isExtendedBattery() {
        return extendedBattery;
    }
    public boolean isZigbeeWireless() {
        return zigbeeWireless;
    }
    public boolean isx006PET() {
        return x006PET;
    }
    public boolean isx006ABR200() {
        return x006ABR200;
    }
    public boolean isx003SE() {
        return x003SE;
    }

    /**
     * Subtracting '0' gives the digit value, so "312" yields 3; a non-digit character gives a
     * value outside 0-9, and a string shorter than the character read makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public int getBarcodeDigit() {
        return modelType.charAt(0)-'0';
    }
    public byte getMagstripeByte(){
        // Bit 1 of the second digit marks magstripe: digit 3 (binary 11) gives (3 & 2) / 2 = 1,
        // while digit 1 gives 0.
        return (byte) ((getSmartcardMagstripePassportDigit() & 2) / 2);
    }
    public byte getSmartcardByte(){
        // Bit 0 of the same digit marks smartcard: digit 3 gives 1, digit 2 gives 0.
        return (byte) (getSmartcardMagstripePassportDigit() & 1);
    }
    public int getSmartcardMagstripePassportDigit() {
        return modelType.charAt(1)-'0';
    }
    public int getProxcardDigit() {
        return modelType.charAt(2)-'0';
    }
    public String getModelType() {
        return modelType;
    }
    public byte getBarcodeModelByte(){
        // Maps the barcode digit of the model type to the barcode model byte
        int modelByte;
        // Digits outside 1-7, including 0, map to 0; the mapping is not the identity, e.g. digit 2
        // gives 0x06 and digit 6 gives 0x08.
        switch (getBarcodeDigit()) {
        case 1: modelByte = 0x01; break;
        case 2: modelByte = 0x06; break;
        case 3: modelByte = 0x03; break;
        case 4: modelByte = 0x04; break;
        case 5: modelByte = 0x05; break;
        case 6: modelByte = 0x08; break;
        case 7: modelByte = 0x07; break;
        default: modelByte = 0;
        }
        return (byte)modelByte;
    }
    public byte getProxcardModelByte(){
        // Digit 3 gives 0x0E if x003SE is set, else 0x0B; digit 6 checks x006ABR200 before
        // x006PET, so with both set it gives 0x10. Any digit outside 2-8 gives 0x00.
        return (byte) (getProxcardDigit() == 2 ? 0x04 :
                getProxcardDigit() == 3 ? isx003SE() ? 0x0E : 0x0B :
                    getProxcardDigit() == 4 ? 0x08 :
                        getProxcardDigit() == 5 ? 0x07 :
                            getProxcardDigit() == 6 ? isx006ABR200() ? 0x10 : isx006PET() ? 0x0F : 0x0A :
                                getProxcardDigit() == 7 ? 0x0C :
                                    getProxcardDigit() == 8 ? 0x0D : 0x00);
    }
    
}
