package com.pritanex;

import com.pritanex.PritanexFingerprintUserRecord;
import com.pritanex.PritanexSignatureCapturePoint;

oneway interface IPritanexCallback {
    void pritanexConnectedEvent(String serialNumber, String model, int hwVersion);
    void pritanexDisconnectedEvent();
    void pritanexDeviceAcquiredInOtherApp(String applicationName);
    void smartcardInsertedEvent();
    void smartcardRemovedEvent();
    void barcodeTriggeredEvent();
    void barcodeScannedEvent(String barcode, int symbologyID);
    void barcodeTimeoutEvent();
    void barcodeStoppedEvent();
    void fingerprint_userMessageEvent(int messageId, int number, int total, in PritanexFingerprintUserRecord userRecord);
    void fingerprint_templateDataEvent(in byte[] data, int templateType);
    void fingerprint_imageDataEvent(in byte[] data, int imageType, int numRows, int numColumns);
    void magstripe_magstripeReadEvent(in byte[] track1, in byte[] track2, in byte[] track3);
    void passport_passportReadEvent(String passportData);
    void proxcardTriggeredEvent();
    void proxcardScannedEvent(in byte[] data, int proxcardType);
    void proxcardTimeoutEvent();
    void proxcardStoppedEvent();
    void pritanexLeftButtonEvent(boolean pressedStatus);
    void pritanexRightButtonEvent(boolean pressedStatus);
    void pritanexContactlessPaymentTriggeredEvent();
    void pritanexContactlessPaymentScannedEvent(in byte[] pan, in byte[] cardUID, boolean isCreditCard, int cardType);
    void pritanexContactlessPaymentTimeoutEvent();
    void pritanexContactlessPaymentStoppedEvent();
    void signatureCapture_startedEvent();
    void signatureCapture_stoppedEvent();
    void signatureCapture_penPointsEvent(in PritanexSignatureCapturePoint[] points);
    void signatureCapture_penUpEvent();
    void pritanexMRTD_progressUpdate(int progress);
    void pritanexAcquiredExclusiveAccessEvent();
    void pritanexExclusiveAccessQueuedEvent(String otherApp);
    void pritanexLostExclusiveAccessEvent(String otherApp);
    void magstripe_magstripeRawReadEvent(in byte[] track1raw, in byte[] track2raw, in byte[] track3raw);
    void pritanexEUDL_progressUpdate(int progress);
}
