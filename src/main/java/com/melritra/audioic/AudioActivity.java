/*
 * Base activity that tracks whether something is plugged into the headset jack by listening for
 * HEADSET_PLUG broadcasts for the whole life of the activity. Subclasses do their own setup and
 * teardown in _OnCreate and _onDestroy. These run after the receiver is registered and after it is
 * unregistered. Subclasses react to unplugging through onNoDevicePluggedIn.
 */
package com.melritra.audioic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public abstract class AudioActivity extends Activity {
    /**
     * Stays false until a broadcast with state 1 arrives; read it through getPluggedInState.
     */
    private boolean pluggedIn = false;
    private HeadsetPlugReceiver receiver;

    public class HeadsetPlugReceiver extends BroadcastReceiver {
        private AudioActivity activity = AudioActivity.this;

        public HeadsetPlugReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a state extra leaves pluggedIn unchanged. State 1 marks the jack
            // as plugged in. Any other value, such as 0, marks it unplugged and calls
            // onNoDevicePluggedIn.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 1) {
                    this.activity.pluggedIn = true;
                    Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
                } else {
                    this.activity.pluggedIn = false;
                    this.activity.onNoDevicePluggedIn();
                    Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.receiver = new HeadsetPlugReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("android.intent.action.HEADSET_PLUG");
        // HEADSET_PLUG is a sticky broadcast, so the receiver also gets the current jack state
        // after registering, not only later changes.
        registerReceiver(this.receiver, iF);
        _OnCreate(savedInstanceState);
    }

    protected abstract void _OnCreate(Bundle bundle);

    protected abstract void _onDestroy();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.receiver);
        _onDestroy();
    }

    public boolean getPluggedInState() {
        return this.pluggedIn;
    }

    public abstract void onNoDevicePluggedIn();
}
