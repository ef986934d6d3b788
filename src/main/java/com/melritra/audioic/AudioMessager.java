/*
 * Gives the app a command interface to a card reader that runs on its own DeviceHandlerThread.
 * Each public command becomes a message with a fixed what code and goes to that thread's
 * CardReaderHandler, which takes them in the order sent. startDevice must run first. Until the
 * thread is alive, every command that checks isAlive is dropped without notice.
 */
package com.melritra.audioic;

public class AudioMessager {
    private boolean cardReaderType;
    private CardReaderHandler handler;
    /**
     * Both reader-type fields are read only when startDevice builds the START message, so
     * SetCardReaderType has no effect once the device has started.
     */
    private boolean readerTypeSet;
    private DeviceHandlerThread thread;

    public AudioMessager(AudioHandler adh) {
        this.thread = new DeviceHandlerThread(adh);
        this.cardReaderType = true;
        this.readerTypeSet = false;
    }

    public void SetCardReaderType(boolean cardType) {
        this.readerTypeSet = true;
        this.cardReaderType = cardType;
    }

    public void startDevice() {
        // Starts the thread only once. getHandler blocks until the thread's looper has created its
        // handler, so handler is set before the START message below is sent.
        if (!this.thread.isAlive()) {
            this.thread.start();
            this.handler = this.thread.getHandler();
            // The START payload is the Boolean array {readerTypeSet, cardReaderType}, for example
            // {false, true} when no type was chosen.
            sendCommandWithData(1, new Boolean[]{Boolean.valueOf(this.readerTypeSet), Boolean.valueOf(this.cardReaderType)});
        }
    }

    public void executeConfig() {
        if (this.thread.isAlive()) {
            sendCommand(3);
        }
    }

    public void stopDevice() {
        if (this.thread.isAlive()) {
            sendCommand(2);
        }
    }

    public void getVersion() {
        if (this.thread.isAlive()) {
            sendCommand(5);
        }
    }

    public void outageCmd() {
        if (this.thread.isAlive()) {
            sendCommand(21);
        }
    }

    public void getKsn() {
        if (this.thread.isAlive()) {
            sendCommand(7);
        }
    }

    public void setKsn(KeyKsn keyKsn) {
        if (this.thread.isAlive()) {
            sendCommandWithData(8, keyKsn);
        }
    }

    public void waitForSwipe(int second) {
        if (this.thread.isAlive()) {
            // The timeout in seconds travels in arg1, with arg2 set to -1.
            this.handler.obtainMessage(12, second, -1).sendToTarget();
        }
    }

    public void PowerOnIC() {
        if (this.thread.isAlive()) {
            sendCommand(13);
        }
    }

    public void PowerOffIC() {
        if (this.thread.isAlive()) {
            sendCommand(14);
        }
    }

    public void ApduCmd(byte[] apduCmd) {
        if (this.thread.isAlive()) {
            sendCommandWithData(15, apduCmd);
        }
    }

    public void SelectKaZuoCmd(byte[] kazuoCmd) {
        if (this.thread.isAlive()) {
            sendCommandWithData(20, kazuoCmd);
        }
    }

    public void KeyboardCmd(byte[] keyboardCmd) {
        if (this.thread.isAlive()) {
            sendCommandWithData(19, keyboardCmd);
        }
    }

    public void GetBattery() {
        if (this.thread.isAlive()) {
            sendCommand(16);
        }
    }

    public void TestCard() {
        if (this.thread.isAlive()) {
            sendCommand(17);
        }
    }

    public void SetLED(boolean SetBool) {
        if (this.thread.isAlive()) {
            sendCommandWithData(18, new Boolean(SetBool));
        }
    }

    public void powerOn(boolean powerOnValue) {
        if (this.thread.isAlive()) {
            sendCommandWithData(6, new Boolean(powerOnValue));
        }
    }

    private void sendCommand(int cmd) {
        // An empty message carries only the what code, with arg1 0 and obj null.
        this.handler.sendEmptyMessage(cmd);
    }

    private void sendCommandWithData(int cmd, Object data) {
        this.handler.obtainMessage(cmd, data).sendToTarget();
    }

    /**
     * Static, so it needs no started device and goes through CardReaderHandler's static method,
     * not through the handler field.
     */
    public static void SetResetArg() {
        CardReaderHandler.requestReset();
    }

    public static void SetCmdOverTime(int iTime) {
        CardReaderHandler.setOvertimeMillis(iTime);
    }

    public void testAllCommand() {
        // Unlike the other commands, this one does not check the thread, so handler must already
        // have been set by startDevice.
        this.handler.runTest();
    }
}
