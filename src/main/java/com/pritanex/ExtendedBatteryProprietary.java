/*
 * Drives the supplemental-charge feature of a Pritanex unit that reports the extended battery
 * capability. A battery broadcast receiver tracks the phone's charge percentage and plug state. It
 * also reads the unit's own level under the PritanexBase.instance lock. In mode 0 it either
 * prompts the user through PopupDialogActivity or switches the unit directly, depending on the
 * warning preferences. The popup answers through an app-private broadcast, which a second receiver
 * turns into charge commands. Modes 1 and 2 fix the charge state from preferences via setMode and
 * updatePrefs, and every command goes through setPritanexExtendedChargeState under exclusive
 * access.
 */
package com.pritanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.pritanex.ui.PopupDialogActivity;

class ExtendedBatteryProprietary extends ExtendedBatteryTechnology 
{
    /**
     * Phone charge as a whole percentage from the latest ACTION_BATTERY_CHANGED broadcast; 0 until
     * the first one arrives.
     */
    private int androidBatteryLevel = 0;
    /**
     * Unit charge from getBatteryLevel; both prompt checks require it to be above 30.
     */
    private int pritanexBatteryLevel = 0;
    /**
     * Kept within 0..2 because updateMode and setMode reject other values; only mode 0 lets the
     * battery receiver prompt or switch on its own.
     */
    private int mode = 0;
    /**
     * True while the last battery broadcast's plugged extra was non-zero.
     */
    private boolean providingSupplementalCharge = false;
    /**
     * Set when a low or high condition is acted on or the user dismisses the dialog; the shown
     * code never sets it back to false, so each instance acts on at most one such condition.
     */
    private boolean dismissedChargePopUp = false;
    /**
     * Action of the popup's reply broadcast; changeChargeStateReceiver filters on it.
     */
    private static final String BROADCAST_INTENT = "com.pritanex.returnpopupdialog";
    
    public ExtendedBatteryProprietary(final Context context)
    {
        // The popup object built by a field initializer reads this field only when show or close
        // runs, so it sees this assignment.
        this.context = context;
        // Loads the stored mode before any battery broadcast can read it.
        updateMode(); 
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state soon after
        // registering and the thresholds are checked without waiting for a change.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));   
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(changeChargeStateReceiver, new IntentFilter(BROADCAST_INTENT), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(changeChargeStateReceiver, new IntentFilter(BROADCAST_INTENT));
        }
    }

    private void updateMode()
    {
        // Out-of-range stored values are ignored, leaving the previous mode, which is 0 at
        // construction.
        int tempMode = PritanexBase.instance.getIntPreference("PritanexPreferences.extendedBatteryModeInt 0");

        if (tempMode == 0 ||
            tempMode == 1 ||
            tempMode == 2)
        {
            mode = tempMode;
        }
    }

    @Override
    protected void dispose()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets dispose go on to close the popup.
        try
        {
            context.unregisterReceiver(batteryReceiver);
            context.unregisterReceiver(changeChargeStateReceiver);
        }
        catch (IllegalArgumentException e)
        {

        }
        lowBatteryPopUp.close();
    }

    // Retries every 100 ms for a second while the unit is busy; gives up if it is not connected.
    // Runs on the main thread, so it must not wait long.
    private void setChargeStateWithRetries(boolean state)
    {
        // Counts busy failures: the tenth gives up, so there are at most ten attempts and nine 100
        // ms sleeps.
        int attempts = 0;
        while (true)
        {
            try
            {
                setPritanexExtendedChargeState(state);
                return;
            }
            catch (PritanexBusyException e)
            {
                if (++attempts >= 10)
                {
                    return;
                }
                Util.sleep(100);
                continue;
            }
            catch (PritanexNotConnectedException e)
            {
                // A missing connection is not retried.
                return;
            }
        }
    }
    
    private final Context context;
    
    //Broadcast receiver which gets the current intensity of the Android phone battery
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {                    
            //Get the current battery level of the Android phone
            int tmp_androidBatteryLevelScale = intent.getIntExtra("scale", 100);
            // Defaults apply when the extras are missing. For example, level 45 of scale 100 gives
            // 45, and level 3 of scale 4 gives 75; the float division keeps the fraction until the
            // final cast truncates it.
            int tmp_androidBatteryLevel = intent.getIntExtra("level", 50);
            androidBatteryLevel = (int)(((float)tmp_androidBatteryLevel / tmp_androidBatteryLevelScale) * 100);
            
            // Any non-zero plugged value (AC, USB, wireless) counts as plugged in.
            providingSupplementalCharge = (intent.getIntExtra("plugged", 0) != 0);
            
            // setMode holds the same lock, so this unit query does not interleave with a mode
            // change.
            synchronized(PritanexBase.instance)
            {
                try
                {
                    //Get the current battery level of the Pritanex unit
                    pritanexBatteryLevel = PritanexBase.instance.getBatteryLevel();
                }
                catch (Exception e)
                {
                    // On any failure the threshold checks are skipped for this broadcast, but the
                    // phone level and plug state above are already updated.
                    return;
                }
            }
            
            boolean extendedBatteryWarningBool = PritanexBase.instance.getBoolPreference("PritanexPreferences.extendedBatteryWarningBool true");
            
            int extendedBatteryWarningThresholdInt = PritanexBase.instance.getIntPreference("PritanexPreferences.extendedBatteryWarningThresholdInt 20");
            // Values outside 0..100 fall back to the stored default.
            if (extendedBatteryWarningThresholdInt < 0 || extendedBatteryWarningThresholdInt > 100)
            {
                extendedBatteryWarningThresholdInt = PritanexBase.instance.getDefaultIntPreference("PritanexPreferences.extendedBatteryWarningThresholdInt 20"); 
            }
            
            // Low case: the phone is under the threshold and unplugged, e.g. at 15% with threshold
            // 20 while the unit has 45%.
            boolean go =

                    androidBatteryLevel < extendedBatteryWarningThresholdInt        //If Android phone battery level is less than "extendedBatteryWarningThresholdInt"...
                    && !providingSupplementalCharge
                    && !dismissedChargePopUp
                    && PritanexBase.instance.isPritanexAPIConnected()
                    && mode == 0
                    && pritanexBatteryLevel > 30;  //If Pritanex unit battery level > 30%...
            
            if (go)
            {
                // Set before showing or switching so later broadcasts do not repeat the action; it
                // is set even when no popup appears because the remote instance is null.
                dismissedChargePopUp = true;
                // With the warning on, the user decides through the popup; otherwise supplemental
                // charge is switched on directly.
                if(extendedBatteryWarningBool)
                {
                    PritanexServiceAPI.RemotePritanexInstance pritanex = PritanexBase.instance.getServiceAPI().getCurrentRemotePritanexInstance();
                    if (pritanex != null)
                    {
                        lowBatteryPopUp.show(pritanex.getToken(), context.getString(R.string.supplementalchargetitle), context.getString(R.string.supplementalchargeprompt), false); 
                    }
                }
                else
                {
                    setChargeStateWithRetries(true);
                }
            }
            
            boolean nonExtendedBatteryWarningBool = PritanexBase.instance.getBoolPreference("PritanexPreferences.noExtendedBatteryWarningBool true");
            
            int nonExtendedBatteryWarningThresholdInt = PritanexBase.instance.getIntPreference("PritanexPreferences.noExtendedBatteryWarningThresholdInt 80");
            if (nonExtendedBatteryWarningThresholdInt < 0 || nonExtendedBatteryWarningThresholdInt > 100)
            {
                nonExtendedBatteryWarningThresholdInt = PritanexBase.instance.getDefaultIntPreference("PritanexPreferences.noExtendedBatteryWarningThresholdInt 80"); 
            }
            
            // High case: the phone is at or above the threshold and plugged in, e.g. at 85% with
            // threshold 80; the two cases are exclusive through the plug state.
            final boolean high =

                    androidBatteryLevel >= nonExtendedBatteryWarningThresholdInt    //If Android phone battery level >= "nonExtendedBatteryWarningThresholdInt"...
                    && providingSupplementalCharge
                    && !dismissedChargePopUp
                    && PritanexBase.instance.isPritanexAPIConnected()
                    && mode == 0
                    && pritanexBatteryLevel > 30;  //If Pritanex unit battery level > 30%...
            
            if (high)
            {
                dismissedChargePopUp = true;
                if(nonExtendedBatteryWarningBool)
                {
                    PritanexServiceAPI.RemotePritanexInstance pritanex = PritanexBase.instance.getServiceAPI().getCurrentRemotePritanexInstance();
                    if (pritanex != null)
                    {
                        lowBatteryPopUp.show(pritanex.getToken(), context.getString(R.string.highChargeTitle), context.getString(R.string.highChargePropmt), true); 
                    }
                }
                else
                {
                    setChargeStateWithRetries(false);
                }
            }
        }
    };

    // Used to receive the notification from the popUp signalling what action the user wished.
    private BroadcastReceiver changeChargeStateReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {                    
            // Replies without extras are ignored.
            if(intent != null)
            {
                Bundle bundle = intent.getExtras();
                if(bundle != null)
                {
                    boolean highBattery = bundle.getBoolean("highBattery");

                    // A dismissal also blocks any later prompt from this instance.
                    if(bundle.getBoolean("dismissedDialog"))
                    {
                        dismissedChargePopUp = true;
                    }

                    // A high-battery reply always turns charge off, whatever setCharge holds; a
                    // low-battery reply turns it on only when setCharge is true.
                    if(highBattery)
                    {
                        setChargeStateWithRetries(false);
                    }
                    else
                    {
                        if(bundle.getBoolean("setCharge"))
                        {
                            setChargeStateWithRetries(true);
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Adapts PopupDialogActivity to the PopUpDialog interface for the battery receiver and
     * dispose, using this object's context.
     */
    private final PopUpDialog lowBatteryPopUp = new PopUpDialog()
    {
        @Override
        public void close()
        {
            PopupDialogActivity.close(context);
        }

        @Override
        public void show(final long impersonationToken,
                         final String title,
                         final String prompt,
                         final boolean highBattery)
        {
            PopupDialogActivity.show(context, impersonationToken, title, prompt, highBattery);
        }
    };

    @Override
    String getModelSuffix()
    {
        return "+";
    }
    
    @Override
    String getDebugName()
    {
        return "ExtendedBatteryProprietary";
    }
    
    /**
     * Takes exclusive access to the unit, then sends command 3 with 1 for on or 0 for off; the
     * finally block releases access whether or not send throws.
     */
    private void setPritanexExtendedChargeState(final boolean supplementalChargeOn) throws PritanexBusyException, PritanexNotConnectedException
    {
        try
        {
            PritanexBase.acquireExclusiveAccess(this);
            
            byte state;
            if (supplementalChargeOn)
            {
                state = 1;
                Logging.log("setPritanexExtendedChargeState(true)");
            }
            else
            {
                state = 0;
                Logging.log("setPritanexExtendedChargeState(false)");
            }
            
            PritanexBase.send(this, (byte) 3, state);
        }
        finally
        {
            PritanexBase.releaseExclusiveAccess(this);
        }
    }

    @Override
    public boolean isExtendedBatterySupported()
    {
        return true;
    }

    @Override
    public void setMode(int mode) throws PritanexBusyException, PritanexNotConnectedException
    {
        synchronized (PritanexBase.instance)
        {
            // Only 0, 1 and 2 are accepted; anything else throws IllegalArgumentException.
            if (mode == 0
                    || mode == 1
                    || mode == 2)
            {
                
                // Compared with the stored value rather than the field, so setting the current
                // mode again sends nothing to the unit.
                int existingMode = PritanexBase.instance.getIntPreference("PritanexPreferences.extendedBatteryModeInt 0");
                if (existingMode != mode)
                {
                    this.mode = mode; 
                    PritanexBase.instance.setIntPreference("PritanexPreferences.extendedBatteryModeInt 0", mode); 
                    // Commits pending preference edits and drops the editor before updatePrefs
                    // reads the mode back.
                    if (PritanexBase.instance.prefsEditor != null)
                    {
                        PritanexBase.instance.prefsEditor.commit();
                        PritanexBase.instance.prefsEditor = null;
                    }
                    // For mode 1 or 2, this sends the fixed charge state.
                    updatePrefs();
                    
                    // Entering mode 0 while the phone is plugged in turns supplemental charge off;
                    // unlike in updatePrefs, busy or not-connected errors here reach the caller.
                    if(mode == 0 && providingSupplementalCharge)
                    {
                        setPritanexExtendedChargeState(false);
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public int getMode() throws PritanexBusyException, PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexIOException
    {
        // Returns the cached mode without querying the unit, so none of the declared exceptions
        // arise here.
        return mode;
    }

    @Override
    void updatePrefs() throws PritanexNotConnectedException
    {
        //
        // Applies the stored mode to the unit
        // 
        updateMode();
        
        // Busy errors are dropped, so a busy unit keeps its old state until the next call;
        // not-connected errors propagate.
        if (mode == 1)
        {
            try
            {
                setPritanexExtendedChargeState(true);
            }
            catch (PritanexBusyException e) {}
        }
        else if (mode == 2)
        {
            try
            {
                setPritanexExtendedChargeState(false);
            }
            catch (PritanexBusyException e) {}
        }
        else if (mode == 0)
        {
        
        }
    }

    /**
     * Status reports from the unit are ignored; the state comes from the battery broadcasts
     * instead.
     */
    @Override
    void handleStatusChange(byte[] data, boolean initialStatus)
    {
        
    }
}
