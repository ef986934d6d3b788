/*
 * Runs iClass SE and MIFARE operations on the shared ProxcardiClassSE singleton, each inside its
 * own passthrough window. Every passthrough method fetches the instance, calls enterPassthrough,
 * forwards its arguments unchanged, and calls exitPassthrough in a finally block, so the window
 * closes even when the forwarded call throws. Each call opens and closes a separate window, so a
 * sequence such as mifareGetRandom, then mifareMutualAuth, then a block read runs as several
 * windows. The class holds no fields, so nothing here carries a session or key between them.
 */
package com.pritanex;

/**
 * iClassSE implementation (proxy) class.
 */
class HIDiClassSE {

  static boolean isPritanexHIDiClassSESupportedImpl() {
    // Static support query that opens no passthrough window, unlike every other method in this
    // class.
    return ProxcardiClassSE.isPritanexHIDiClassSESupported();
  }

  /* Passthrough functions */
  static byte[] iClassSelect(final int bookNumber, final int pageNumber) throws
      PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException,
      PritanexIOException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    // enterPassthrough is called outside the try, so if it throws, exitPassthrough does not run.
    // The same holds for every method below.
    iclassSE.enterPassthrough();
    try {
      // No range check is made here on bookNumber or pageNumber; both are passed on exactly as
      // given.
      return iclassSE.iClassSelect(bookNumber, pageNumber);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void iClassAuthenticate(final boolean isDebitKey, final byte[] keyRefOID, final byte[] prevKeyRefOID) throws
      PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
      PritanexIOException, PritanexProxcardNoCardInFieldException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // The method name changes here: the call goes to iClassAuthentication, with the debit-key
      // flag and both key reference OIDs passed in the same order.
      iclassSE.iClassAuthentication(isDebitKey, keyRefOID, prevKeyRefOID);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] iClassReadBlock(final int blockNumber) throws PritanexFunctionNotSupportedException,
      PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      return iclassSE.iClassReadBlock(blockNumber);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] iClassRead4Block(final int blockNumber) throws
      PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
      PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // Takes the same single block number as iClassReadBlock but forwards it to iClassRead4Block.
      // The returned array is passed back as is.
      return iclassSE.iClassRead4Block(blockNumber);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void iClassWriteBlock(final int blockNumber, final byte[] data) throws
      PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException,
      PritanexIOException, PritanexProxcardNoCardInFieldException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      iclassSE.iClassWriteBlock(blockNumber, data);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void loadKey(final boolean isPersistent, final byte[] keyRefOID, final byte[] keyValue) throws
      PritanexFunctionNotSupportedException, PritanexNotConnectedException,
      PritanexBusyException, PritanexIOException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // Key loading declares no no-card exception, unlike the card reads and writes in this class.
      iclassSE.loadKey(isPersistent, keyRefOID, keyValue);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] mifareSelectCard() throws
      PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
      PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // mifareSelectCard forwards to scanFieldForCard, so the bytes it returns are exactly what
      // that scan yields.
      return iclassSE.scanFieldForCard();
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] mifareGetRandom(final int blockIndex, final int keyType,
                                final boolean authenticated) throws
      PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
      PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // blockIndex, keyType and the authenticated flag are passed through unchanged.
      // mifareMutualAuth takes a randomNumber alongside the same blockIndex and keyType
      // parameters.
      return iclassSE.mifareGetRandom(blockIndex, keyType, authenticated);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] mifareReadBlock(final int blockIndex, final int readLength, final boolean
      requestMAC, final boolean requestEncryption) throws PritanexNotConnectedException, PritanexBusyException,
      PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // The MAC and encryption flags are forwarded alongside readLength. This wrapper neither
      // checks nor transforms the returned bytes.
      return iclassSE.mifareReadBlock(blockIndex, readLength, requestMAC, requestEncryption);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void mifareMutualAuth(final byte[] keyRefOID, final byte[] randomNumber, final int
      blockIndex, final int keyType) throws PritanexNotConnectedException, PritanexBusyException,
      PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      iclassSE.mifareMutualAuth(keyRefOID, randomNumber, blockIndex, keyType);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void mifareHalt() throws PritanexNotConnectedException, PritanexBusyException,
      PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      iclassSE.mifareHalt();
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void mifareWriteBlock(final int blockIndex, final byte[] blockData,
                                            final boolean requestMAC, final boolean requestEncryption) throws
      PritanexNotConnectedException, PritanexBusyException, PritanexIOException,
      PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // blockData and both flags pass through unchanged, and no length check is done here.
      iclassSE.mifareWriteBlock(blockIndex, blockData, requestMAC, requestEncryption);
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static void powerDown() throws PritanexNotConnectedException,
      PritanexBusyException, PritanexFunctionNotSupportedException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // Power-down forwards to powerOff and, unlike the other calls, declares neither IO nor
      // no-card exceptions.
      iclassSE.powerOff();
    } finally {
      iclassSE.exitPassthrough();
    }
  }

  static byte[] transmitRawChannel(final byte[] command) throws PritanexFunctionNotSupportedException, PritanexBusyException,
      PritanexNotConnectedException, PritanexIOException {
    final ProxcardiClassSE iclassSE = ProxcardiClassSE.getInstance();
    iclassSE.enterPassthrough();
    try {
      // The raw command bytes are sent on without framing or checks, and the response comes back
      // as returned. No-card is not among the declared exceptions.
      return iclassSE.transmitRawChannel(command);
    } finally {
      iclassSE.exitPassthrough();
    }
  }
}
