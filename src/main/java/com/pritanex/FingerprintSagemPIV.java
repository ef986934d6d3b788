/*
 * A WSQ-capable reader variant that overrides only its model suffix, "-PIV", and its debug name.
 */
package com.pritanex;

public class FingerprintSagemPIV extends FingerprintSagemWSQ {

    public FingerprintSagemPIV(boolean useUSBPacketisation) {
        super(useUSBPacketisation);
    }

    @Override
    String getModelSuffix() {
        return "-PIV";
    }

    @Override
    String getDebugName() {
        return "FingerprintSagemPIV";
    }
}
