/*
 * Contract for a titled pop-up message shown for a duration, with close.
 */
package com.pritanex;

interface PopUpDialog {
    void show(long duration, String title, String message, boolean deviceIsConnected);
    void close();
}
