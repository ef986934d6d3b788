package com.pritanex;

import android.os.RemoteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrivateAPI {
    /**
     * Builds the model descriptor bytes from a model configuration.
     * 0 - Barcode
     * 1 - Magstripe
     * 2 - Smartcard
     * 3 - Proximity card
     * 4 - Feature flags
     * @param model Model configuration
     * @return Byte array of 118 bytes holding the model information
     * @throws IllegalArgumentException if the model type is not three digits
     */
    public static byte[] getModelInfo(ModelInfo model) {
        byte[] modelBinary = new byte[118];
        if (model.getModelType().length() != 3)
            throw new IllegalArgumentException();
        for (int i = 0; i < model.getModelType().length(); i++) {
            char cc = model.getModelType().charAt(i);
            if (cc < '0' || cc > '9')
                throw new IllegalArgumentException();
        }
        modelBinary[0] = model.getBarcodeModelByte();
        modelBinary[1] = model.getMagstripeByte();
        modelBinary[2] = model.getSmartcardByte();
        modelBinary[3] = model.getProxcardModelByte();
        modelBinary[4] = 0;
        // bit 0: serial passthrough
        if (model.isSerialPassthrough())
            modelBinary[4] |= 1;
        // bits 4-3 indicate the device used for fingerprint scanning
        //          00 = None
        // bit 4 (0x10): Sagem fingerprint module
        if (model.isSagemFingerprint())
            modelBinary[4] |= 0x10;
            // bit 3 (0x08): WSQ Fingerprint module
        else if (model.isWSQFingerprint())
            modelBinary[4] |= 0x08;
            // bits 4-3 (0x18): PIV Fingerprint module
        else if (model.isPIVFingerprint())
            modelBinary[4] |= 0x18;
        // bit 6: signature capture
        if (model.isSignatureCapture()) {
            modelBinary[4] |= 0x40;
        }

        // bit 5: passport
        if ((model.getSmartcardMagstripePassportDigit() & 0x4) != 0) {
            modelBinary[4] |= 0x20;
        }
        // byte 5, bit 1: extended battery
        if (model.isExtendedBattery()) {
            modelBinary[5] |= 2;
        }
        // bit 7: zigbee wireless
        if (model.isZigbeeWireless()) {
            modelBinary[4] |= 0x80;
        }
        // byte 117: Z-Series
        if (model.isZSeries()) {
            modelBinary[117] = 1;
        }

        return modelBinary;
    }

    /**
     * Writes the model type to the pritanex, signed with a SHA-512 digest.
     * The byte array passed into this function contains the raw model information.
     * @param model_info A byte array containing the model information
     */
    public static void writeModel(byte[] model_info) throws PritanexNotConnectedException {
        RemotePritanexException rge = new RemotePritanexException();
        byte[] sig = null;

        try {
            // placeholder signing key
            sig = new byte[10];
            sig[0] = (byte)0;
            sig[1] = (byte)0;
            sig[2] = (byte)0;
            sig[3] = (byte)0;
            sig[4] = (byte)0;
            sig[5] = (byte)0;
            sig[6] = (byte)0;
            sig[7] = (byte)0;
            sig[8] = (byte)0;
            sig[9] = (byte)0;

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(sig);
                sig = md.digest(model_info);
            } catch (NoSuchAlgorithmException e) {}

            PritanexRemote.getServiceAPI().Pritanex_writeModel(Pritanex.getToken(), rge, sig, model_info);
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        rge.throwsPritanexNotConnectedException();
    }

    /**
     * Writes the serial number to the pritanex, signed with a SHA-512 digest.
     * @param serial_bytes A byte array containing the serial number
     */
    public static void writeSerial(byte[] serial_bytes) throws PritanexNotConnectedException {
        RemotePritanexException rge = new RemotePritanexException();
        byte[] sig = null;

        try {
            // placeholder signing key
            sig = new byte[10];
            sig[0] = (byte)0;
            sig[1] = (byte)0;
            sig[2] = (byte)0;
            sig[3] = (byte)0;
            sig[4] = (byte)0;
            sig[5] = (byte)0;
            sig[6] = (byte)0;
            sig[7] = (byte)0;
            sig[8] = (byte)0;
            sig[9] = (byte)0;

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(sig);
                sig = md.digest(serial_bytes);
            } catch (NoSuchAlgorithmException e) {}

            PritanexRemote.getServiceAPI().Pritanex_writeSerial(Pritanex.getToken(), rge, sig, serial_bytes);
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        rge.throwsPritanexNotConnectedException();
    }

    /**
     * Returns the serial number of the Pritanex.
     * @return Serial number of the Pritanex
     */
    public static String getSerialNumber() throws PritanexNotConnectedException {
        RemotePritanexException rge = new RemotePritanexException();
        String ret = null;

        try {
            ret = PritanexRemote.getServiceAPI().Pritanex_readSerial(Pritanex.getToken(), rge);
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        rge.throwsPritanexNotConnectedException();
        return ret;
    }

    /**
     * Returns the voltage of the Pritanex's battery.
     * @return The battery voltage in Volts
     */
    public static float getBatteryVoltage() throws PritanexNotConnectedException {
        RemotePritanexException rge = new RemotePritanexException();

        try {
            float voltage = PritanexRemote.getServiceAPI().Pritanex_getBatteryVoltage(Pritanex.getToken(), rge);
            rge.throwsPritanexNotConnectedException();
            return voltage;
        } catch (RemoteException e) {
        }

        throw new PritanexNotOpenException();
    }

    /**
     * Upgrades the firmware of a Pritanex module
     * @param series The Pritanex series to update.
     */
    public static void upgradeFirmware(int series) throws PritanexNotConnectedException {
        RemotePritanexException rge = new RemotePritanexException();

        try {
            byte[] sig = new byte[] {};
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(sig);
                sig = md.digest();
            } catch (NoSuchAlgorithmException e) {}

            PritanexRemote.getServiceAPI().Pritanex_UpgradeFirmware(Pritanex.getToken(), rge, series, sig);
        } catch (RemoteException e) {
            Logging.log("Received exception: " + e.toString());
        }
    }

    public static void internalAcquirePritanex(long token) {
        try {
            PritanexBase.instance.getServiceAPI().acquirePritanex(token);
        } catch (RemoteException e) { }
    }

    /**
     * Sets the PIV license on the fingerprint module
     */
    public static void setFingerprintPIVLicense(String licenseData) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException {
        RemotePritanexException rge = new RemotePritanexException();

        try {
            byte[] sig = Util.concat(new byte[0] , licenseData.getBytes());
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(sig);
                sig = md.digest();
            } catch (NoSuchAlgorithmException e) {}

            PritanexRemote.getServiceAPI().Pritanex_FingerprintPIVLicense(Pritanex.getToken(), rge, licenseData, sig);
        } catch (RemoteException e) {
            Logging.log("Received exception: " + e.toString());
        }

        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexFunctionNotSupportedException();
    }

    /**
     * Returns the serial number of the Fingerprint module.  Not all modules have a serial number.
     * @return Serial number of the Fingerprint module
     */
    public static String getFingerprintSerialNumber() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException {
        RemotePritanexException rge = new RemotePritanexException();
        String ret = null;

        try {
            ret = PritanexRemote.getServiceAPI().Pritanex_FingerprintReadSerial(Pritanex.getToken(), rge);
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexFunctionNotSupportedException();

        return ret;
    }

    /**
     * Returns the firmware version of the connected Pritanex Passport module.
     * @return The firmware version of the connected Pritanex Passport module.
     */
    public static String getPassportFirmwareVersion() throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexIOException {
        RemotePritanexException rge = new RemotePritanexException();
        String ret;
        try {
            ret = PritanexRemote.getServiceAPI().PritanexPassport_getFWVersion(Pritanex.getToken(), rge);
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }

        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexFunctionNotSupportedException();
        rge.throwsPritanexIOException();

        return ret;
    }

    /**
     * Loads the OCR310 (or OCR310e) firmware into the passport module.
     * @param ocr310_firmware The OCR310 firmware
     * @param ocr310e_firmware The OCR310e firmware
     */
    public static void loadPassportFirmware(byte[] ocr310_firmware, byte[] ocr310e_firmware) throws PritanexNotConnectedException, PritanexFunctionNotSupportedException {
        RemotePritanexException rge = new RemotePritanexException();

        try {
            byte[] sig = Util.concat(new byte[0],
            Util.subArray(ocr310_firmware, 0, 30));
            MessageDigest md;

            try {
                md = MessageDigest.getInstance("SHA-512");
                md.update(sig);
                sig = md.digest();
            } catch (NoSuchAlgorithmException e) {}

            PritanexRemote.getServiceAPI().PritanexPassport_loadFW(Pritanex.getToken(), rge, ocr310_firmware, ocr310e_firmware, sig);
        } catch (RemoteException e) {
        }

        rge.throwsPritanexNotConnectedException();
        rge.throwsPritanexFunctionNotSupportedException();
    }
}
