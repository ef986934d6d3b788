/*
 * Runs each HID iClass card operation on the shared ProxcardiClass singleton inside a passthrough
 * window. Every passthrough method fetches the instance, calls enterPassthrough, forwards its
 * arguments unchanged to the matching instance method, and calls exitPassthrough in a finally
 * block, so the window closes whether the forwarded call returns or throws. Results and exceptions
 * reach the caller untouched. The class holds no fields, so nothing carries over between calls.
 */
package com.pritanex;

/**
 * HIDiClass implementation wrapper.
 */
class HIDiClass {

  /**
   * Forwards to {@link ProxcardiClass#isPritanexHIDiClassSupported()}
   * @return {@code true} if HID iClass is supported
   */
  static boolean isPritanexHIDiClassSupportedImpl() {
    // Static support query that goes straight to ProxcardiClass and opens no passthrough window.
    return ProxcardiClass.isPritanexHIDiClassSupported();
  }


  /* Passthrough functions */

  static byte[] selectCard(final int authentication) throws
      PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNotConnectedException,
      PritanexBusyException, PritanexFunctionNotSupportedException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    // enterPassthrough is called before the try, so if it throws, exitPassthrough is not run.
    // Every method below keeps this same order.
    iclass.enterPassthrough();
    try {
      return iclass.selectCard(authentication);
    } finally {
      iclass.exitPassthrough();
    }
  }

  static void loadKey(final int keyLocation, final byte[] key) throws
      PritanexFunctionNotSupportedException, PritanexIOException, PritanexNotConnectedException,
      PritanexBusyException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    iclass.enterPassthrough();
    try {
      iclass.loadKey(keyLocation, key);
    } finally {
      iclass.exitPassthrough();
    }
  }

  static void selectReaderKey(final int keySlot) throws PritanexIOException, PritanexNotConnectedException,
      PritanexBusyException, PritanexFunctionNotSupportedException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    iclass.enterPassthrough();
    try {
      iclass.selectReaderKey(keySlot);
    } finally {
      iclass.exitPassthrough();
    }
  }

  static byte[] readBlock(final int blockNumber) throws PritanexIOException, PritanexNotConnectedException,
      PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    iclass.enterPassthrough();
    try {
      return iclass.readBlock(blockNumber);
    } finally {
      iclass.exitPassthrough();
    }
  }

  static void writeBlock(final int blockNumber, final byte[] data) throws
      PritanexIOException, PritanexNotConnectedException, PritanexBusyException,
      PritanexProxcardNoCardInFieldException, PritanexFunctionNotSupportedException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    iclass.enterPassthrough();
    try {
      iclass.writeBlock(blockNumber, data);
    } finally {
      iclass.exitPassthrough();
    }
  }

  static void powerDown() throws PritanexNotConnectedException,
      PritanexBusyException, PritanexFunctionNotSupportedException {
    final ProxcardiClass iclass = ProxcardiClass.getInstance();
    iclass.enterPassthrough();
    try {
      // Power-down forwards to powerOff and, unlike the card operations, declares no IO or no-card
      // exception.
      iclass.powerOff();
    } finally {
      iclass.exitPassthrough();
    }
  }
}
