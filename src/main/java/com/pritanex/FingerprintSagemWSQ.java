/*
 * A FingerprintSagem that differs only in the model suffix and debug name it reports; the framing
 * flag passes straight to the base constructor.
 */
package com.pritanex;

/**
 * Sagem fingerprint module that also delivers WSQ images.
 */
public class FingerprintSagemWSQ extends FingerprintSagem {

    public FingerprintSagemWSQ(boolean useUSBPacketisation) {
        super(useUSBPacketisation);
    }

    @Override
    String getModelSuffix() {
        return "-WSQ";
    }

    @Override
    String getDebugName() {
        return "FingerprintSagemWSQ";
    }
}
