/*
 * Receives result messages from the card reader thread and turns each what code into a call to an
 * abstract callback that a subclass implements. The what code picks the callback, arg1 carries
 * status or error numbers, and obj carries payload bytes, card data or a flag. Two test results go
 * to the static tdi listener instead, and only if one is set. The flag carried by what 3 is kept
 * and can be read back through GetConfigArg.
 */
package com.melritra.audioic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class AudioHandler extends Handler {
    /**
     * Static, so one listener is shared by every AudioHandler; while it is null, results 22 and 30
     * are dropped.
     */
    public static TestDataInt tdi = null;
    /**
     * Holds the Boolean from the most recent what 3 message, and stays false until one arrives;
     * GetConfigArg returns it.
     */
    private boolean configEnabled = false;

    protected abstract void handleApduCmdResult(byte[] data);

    protected abstract void handleGetBatteryResult(byte[] data);

    protected abstract void handleGetKsnResult(byte[] data);

    protected abstract void handleGetVersionResult(String version);

    protected abstract void handleKeyboardCmdResult(byte[] data);

    protected abstract void handleOvertime();

    protected abstract void handlePowerOffICResult(int result);

    protected abstract void handlePowerOnICResult(byte[] data);

    protected abstract void handleSelectKaZuoCmdResult(byte[] data);

    protected abstract void handleSetKSN(int result);

    protected abstract void handleSetLEDResult(int result);

    protected abstract void handleStopResult();

    protected abstract void handleTestCardResult(byte[] data);

    public abstract Context getMyContext();

    protected abstract void onPowerOn();

    protected abstract void onStartFailure();

    protected abstract void onStartSuccess();

    protected abstract void onSwipeCompleted(CardData cardData);

    protected abstract void onSwipeError(int errorCode);

    @Override
    public void handleMessage(Message msg) {
        // Result codes reuse the numbers of the matching Instruction constants, so a label from
        // either class selects the same case.
        switch (msg.what) {
            case 0:
                handleOvertime();
                break;
            case 1:
                // arg1 0 means the start succeeded; any other value is a failure.
                if (msg.arg1 != 0) {
                    onStartFailure();
                    break;
                } else {
                    onStartSuccess();
                    break;
                }
            case 2:
                handleStopResult();
                break;
            case 3:
                // obj must be a Boolean here. The flag is stored before onPowerOn runs, so the
                // callback can already read it through GetConfigArg.
                this.configEnabled = ((Boolean) msg.obj).booleanValue();
                onPowerOn();
                break;
            case 5:
                // Decodes the version bytes with the platform default charset.
                handleGetVersionResult(new String((byte[]) msg.obj));
                break;
            case Messages.Instruction.SET_KEY_KSN /*8*/:
                handleSetKSN(msg.arg1);
                break;
            case Messages.Instruction.POWEROFF_IC /*14*/:
                handlePowerOffICResult(msg.arg1);
                break;
            case 16:
                handleGetBatteryResult((byte[]) msg.obj);
                break;
            case 18:
                handleSetLEDResult(msg.arg1);
                break;
            case Messages.Instruction.GET_KSN /*7*/:
                handleGetKsnResult((byte[]) msg.obj);
                break;
            case Messages.Instruction.GET_CARD_DATA /*12*/:
                // A non-null CardData means a completed swipe; otherwise arg1 holds the error code
                // passed to onSwipeError.
                if (msg.obj != null) {
                    onSwipeCompleted((CardData) msg.obj);
                    break;
                }
                onSwipeError(msg.arg1);
                break;
            case Messages.Instruction.POWERON_IC /*13*/:
                handlePowerOnICResult((byte[]) msg.obj);
                break;
            case Messages.Instruction.APDU_IC /*15*/:
                handleApduCmdResult((byte[]) msg.obj);
                break;
            case Messages.Instruction.TEST_CARD /*17*/:
                handleTestCardResult((byte[]) msg.obj);
                break;
            case Messages.Instruction.KEYBOARD_CMD /*19*/:
                handleKeyboardCmdResult((byte[]) msg.obj);
                break;
            case Messages.Instruction.KAZUO_SELECT /*20*/:
                handleSelectKaZuoCmdResult((byte[]) msg.obj);
                break;
            case Messages.Result.RESULT_SEND_RETURN /*22*/:
                if (tdi != null) {
                    tdi.handleSendReturnCmdResult((byte[]) msg.obj);
                    break;
                }
                break;
            case Messages.Result.RESULT_TEST_ALL_CMD /*30*/:
                if (tdi != null) {
                    tdi.handleTestingAllCmdResult((String) msg.obj);
                    break;
                }
                break;
        }
        // Runs for every message, handled or not; what codes without a case, such as 4 or 21,
        // reach only this call.
        super.handleMessage(msg);
    }

    protected boolean GetConfigArg() {
        return this.configEnabled;
    }

    /**
     * Optional listener for the two test results, installed through the static tdi field.
     */
    public interface TestDataInt {
        void handleSendReturnCmdResult(byte[] data);

        void handleTestingAllCmdResult(String result);
    }
}
