package com.pritanex;

/**
 * The Mifare class is a class which provides both ProxCardPhilips and ProxCardiClassSE support for Mifare tags.
 */
public class Mifare {
    /**
     * Returns true if either the HID iClass SE or the Philips proxcard module is supported.
     * 
     * @return True if Mifare functions are supported.
     */
    static boolean isMifareSupported() {
        // The order of the two checks here does not matter, but the dispatching methods below test
        // iClass SE first and that order decides which module is used.
        return ProxcardPhilips.isPhilipsSupported() || HIDiClassSE.isPritanexHIDiClassSESupportedImpl();
    }

    /**
     * Selects a card found within the readers field. This function both finds a card within the reader's field and returns the Unique Identifier (UID)
     * of that card.
     * 
     * @return The UID of the tag found within the readers field.
     * @throws PritanexNotConnectedException If the Pritanex is not connected.
     * @throws PritanexBusyException If the Pritanex is already using the Mifare functions.
     * @throws PritanexIOException If there is an error communicating with the Mifare chip.
     * @throws PritanexProxcardNoCardInFieldException If there is no card in the readers field to select.
     * @throws PritanexFunctionNotSupportedException If there are no Mifare chips attached to this Pritanex.
     */
    static byte[] selectCard() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
        // Stays null only if no branch assigns it, and every such path throws before the return.
        byte[] uid = null;
        // Checked before any module is touched so a disconnected device reports not-connected
        // rather than unsupported.
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            // Each module call is bracketed by enterPassthrough and exitPassthrough; the finally
            // block guarantees the exit even when the card call throws, otherwise the module would
            // stay in passthrough and later callers would see it as busy.
            mod.enterPassthrough();
            try {
                uid = mod.scanFieldForCard();
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            // The Philips path finds and selects in two steps without entering passthrough, unlike
            // every other method here; an empty UID array means no card answered and is turned
            // into a no-card exception.
            uid = ISO14443A.findPICCImpl();
            if (uid.length > 0) {
                ISO14443A.selectPICCImpl(uid);
            }
            else
                throw new PritanexProxcardNoCardInFieldException("Could not select card");
        }
        else 
            throw new PritanexFunctionNotSupportedException();
        return uid;
    }

    /**
     * Gets a random value from the currently selected card.
     * <b>Note:</b> Only supported on HID iClass SE modules.
     * 
     * @param blockIndex
     *            The block to request the data for.
     * @param keyType
     *            The key type to use.
     * @param authenticated
     *            Whether the request is made in an authenticated state.
     * @return The random sequence received from the card.
     * 
     * @throws PritanexNotConnectedException
     *             If Pritanex is not connected.
     * @throws PritanexBusyException
     *             If Pritanex is already being used by Mifare functions.
     * @throws PritanexIOException
     *             If an IO error occurs communicating with the Mifare module.
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexFunctionNotSupportedException
     *             If the HID iClass SE module is not supported.
     */
    static byte[] getRandom(int blockIndex, int keyType, boolean authenticated) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        // Only the iClass SE module offers this; a Philips-only device throws unsupported instead
        // of returning an empty array.
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                return mod.mifareGetRandom(blockIndex, keyType, authenticated);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else
            throw new PritanexFunctionNotSupportedException();
    }

    /**
     * <p>
     * Reads a block of data from a HiDiClass or Proxcard chip.<br/>
     * <b>Note:</b> On Proxcard chips this function is identical to mifareClassicReadBlock.
     * 
     * <p>
     * The block must be authenticated using the mutualAuth function before calling this function. When finished reading, the mifareHalt function should
     * be called to halt the mifare chip.
     * 
     * @param blockIndex
     *            Which block to read from.
     * @param readLength
     *            The number of bytes to read.
     * @param requestMAC
     *            Whether a MAC is requested with the reply (HID iClass SE only).
     * @param requestEncryption
     *            Whether an encrypted reply is requested (HID iClass SE only).
     * @return The contents of the requested block.
     * 
     * @throws PritanexNotConnectedException
     *             If Pritanex is not connected.
     * @throws PritanexBusyException
     *             If Pritanex is already communicating with a Mifare chip.
     * @throws PritanexIOException
     *             If an IO error occurs communicating with the Mifare module.
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexFunctionNotSupportedException
     *             If Mifare is not supported.
     */
    static byte[] readBlock(int blockIndex, int readLength, boolean requestMAC, boolean requestEncryption) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
        // Assigned on every non-throwing path, so the return below always yields module data.
        byte[] data;
        
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                // requestMAC and requestEncryption are passed only to the iClass SE module.
                data = mod.mifareReadBlock(blockIndex, readLength, requestMAC, requestEncryption);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            ProxcardPhilips mod = ProxcardPhilips.getInstance();
            mod.enterPassthrough();
            try {
                // readLength, requestMAC and requestEncryption are ignored on the Philips path;
                // the block size is whatever mifareClassicReadBlock returns.
                data = mod.mifareClassicReadBlock(blockIndex);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else
            throw new PritanexFunctionNotSupportedException();
        
        return data;
    }

    /**
     * <p>
     * Loads a key into the HiDiClass SE into volatile or persistent RAM.<br/>
     * <b>Note:</b> Not supported on Proxcard chips.
     * 
     * @param isPersistent
     *            If true, the key is loaded into persistent RAM.
     * @param keyRefOID
     *            The security OID to link with the key.
     * @param keyValue
     *            The key to be loaded.
     * 
     * @throws PritanexFunctionNotSupportedException
     *             If the HID iClass SE module is not supported.
     * @throws PritanexNotConnectedException
     *             If Pritanex is not connected.
     * @throws PritanexBusyException
     *             If Pritanex is currently being used to communicate with a HID Mifare card.
     * @throws PritanexIOException
     *             If there is an error sending data to the HID Mifare module.
     */
    static void loadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException {
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        // Only the iClass SE module can hold keys; there is no Philips fallback.
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                mod.loadKey(isPersistent, keyRefOID, keyValue);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else
            throw new PritanexFunctionNotSupportedException();
    }

    /**
     * Performs a mutual authentication between the reader and card for the given key and block.
     * Does nothing if neither module is supported.
     */
    static void mutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException  {
        // With neither module present this method returns silently instead of throwing
        // unsupported, unlike selectCard and readBlock.
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                // randomNumber is used only by the iClass SE module.
                mod.mifareMutualAuth(keyRefOID, randomNumber, blockIndex, keyType);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            ProxcardPhilips mod = ProxcardPhilips.getInstance();
            // Here enterPassthrough sits inside the try, so exitPassthrough runs even if entering
            // fails; the other methods enter before the try.
            try {
                mod.enterPassthrough();
                // On the Philips path keyRefOID is passed as the key itself.
                mod.mifareClassicAuthenticate(keyRefOID, blockIndex, keyType);
            }
            finally {
                mod.exitPassthrough();
            }
        }
    }

    /**
     * <p>Halts an HiDiClass / Proxcard Mifare card.</p>
     * 
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException 
     * @throws PritanexFunctionNotSupportedException 
     */
    static void mifareHalt() throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
        // Like mutualAuth, this does nothing when neither module is supported.
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                mod.mifareHalt();
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            ProxcardPhilips mod = ProxcardPhilips.getInstance();
            mod.enterPassthrough();
            try {
                mod.mifareHalt();
            }
            finally {
                mod.exitPassthrough();
            }
        }
    }

    /**
     * <p>
     * Writes a block of data to a HiDiClass or Proxcard chip. Note that on Proxcard chips this function is identical to mifareClassicWriteBlock.
     * 
     * <p>
     * The block must be authenticated using the mutualAuth function before calling this function. When finished writing, the mifareHalt function should
     * be called to halt the mifare chip.
     * 
     * @param blockIndex
     *            The block to write to.
     * @param blockData
     *            The bytes to write.
     * @param requestMAC
     *            Whether a MAC is requested (HID iClass SE only).
     * @param requestEncryption
     *            Whether encryption is requested (HID iClass SE only).
     * 
     * @throws PritanexNotConnectedException
     *             If Pritanex is not connected.
     * @throws PritanexBusyException
     *             If Pritanex is already communicating with a Mifare chip.
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexFunctionNotSupportedException 
     * @throws PritanexIOException 
     */
    static void writeBlock(int blockIndex, byte[] blockData, boolean requestMAC, boolean requestEncryption) throws PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
        // Also a silent no-op when neither module is supported.
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                // The MAC and encryption flags reach only the iClass SE module; the Philips write
                // takes only index and data.
                mod.mifareWriteBlock(blockIndex, blockData, requestMAC, requestEncryption);
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            ProxcardPhilips mod = ProxcardPhilips.getInstance();
            mod.enterPassthrough();
            try {
                mod.mifareClassicWriteBlock(blockIndex, blockData);
            }
            finally {
                mod.exitPassthrough();
            }
        }
    }

    /**
     * <p>
     * Powers down the Mifare module.
     * 
     * @throws PritanexNotConnectedException
     *             If Pritanex is not connected.
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexBusyException 
     */
    static void powerdownImpl() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
        // Does nothing if neither module is present, so calling it on any connected device is
        // harmless.
        if (!PritanexBase.instance.isPritanexAPIConnected())
            throw new PritanexNotConnectedException();
        if (HIDiClassSE.isPritanexHIDiClassSESupportedImpl()) {
            ProxcardiClassSE mod = ProxcardiClassSE.getInstance();
            mod.enterPassthrough();
            try {
                mod.powerOff();
            }
            finally {
                mod.exitPassthrough();
            }
        }
        else if (ProxcardPhilips.isPhilipsSupported()) {
            ProxcardPhilips mod = ProxcardPhilips.getInstance();
            mod.enterPassthrough();
            try {
                mod.powerDown();
            }
            finally {
                mod.exitPassthrough();
            }
        }
    }
}
