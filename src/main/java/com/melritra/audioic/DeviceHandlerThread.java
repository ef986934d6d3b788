/*
 * Runs a message loop on its own thread and creates the CardReaderHandler inside it, so that
 * handler processes its messages on this thread.
 */
package com.melritra.audioic;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

class DeviceHandlerThread extends Thread {
    private static final String TAG = DeviceHandlerThread.class.getSimpleName();
    private AudioHandler appHandler;
    private CardReaderHandler handler;
    private final CountDownLatch readyLatch;

    public DeviceHandlerThread(AudioHandler act) {
        this.appHandler = act;
        this.readyLatch = new CountDownLatch(1);
    }

    public final CardReaderHandler getHandler() {
        try {
            // Blocks until run has created the handler; an interrupt is ignored and can leave the
            // returned value null.
            this.readyLatch.await();
        } catch (InterruptedException e) {
        }
        return this.handler;
    }

    @Override
    public void run() {
        Log.d(TAG, "Thread Enter");
        Looper.prepare();
        this.handler = new CardReaderHandler(this.appHandler);
        // Counted down only after the handler exists, so callers released by the latch see it set.
        this.readyLatch.countDown();
        Looper.loop();
        Log.d(TAG, "Thread Exit");
        super.run();
    }
}
