/*
 * Passport module used whenever no passport reader is enabled: it reports passport as unsupported,
 * ignores preference updates, disposal and status changes, and returns an empty model suffix,
 * module number 0 and no passthrough command.
 */
package com.pritanex;

class PassportNone extends PassportTechnology {

    public boolean isPassportSupported() {
        return false;
    }

    @Override
    void updatePrefs() throws PritanexNotConnectedException {

    }

    @Override
    protected void dispose() {

    }

    @Override
    String getModelSuffix() {
        return "";
    }

    @Override
    String getDebugName() {
        return "PassportNone";
    }

    int getModelModuleNumber() {
        return 0;
    }

    @Override
    void handleStatusChange(byte[] output, boolean usedInProxcardEmulation) {

    }

    @Override
    protected byte[] getEnterPassthroughCommand() {
        return null;
    }
}
