/*
 * Demonstrates the barcode module's imager: a toggle runs a background loop that keeps capturing
 * frames and passes each decoded bitmap to the image view, and a button captures a single photo
 * that can also be written to external storage. Three volatile flags link the UI thread with the
 * worker threads: viewFinderActive keeps the loop running, viewFinderStopped reports that the loop
 * has exited, and takingPhoto refuses a new view-finder start while a photo is pending. The photo
 * thread clears viewFinderActive and waits for viewFinderStopped before it captures, so the photo
 * follows the end of the loop. A barcode listener with empty callbacks is registered in
 * onCreateView and removed in onDestroyView.
 */
package com.pritanex.ui.demos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.pritanex.Pritanex;
import com.pritanex.PritanexBarcode;
import com.pritanex.PritanexBarcodeListener;
import com.pritanex.R;

import java.io.File;
import java.io.FileOutputStream;

public class PritanexImagerDemoFragment extends PritanexDemoFragment {
    private ToggleButton viewFinderButton;
    private Button takePhotoButton;
    private CheckBox chkSave;

    /**
     * Written from the UI thread and read by worker threads (and the reverse); volatile makes each
     * write visible to the other thread's loop checks.
     */
    private volatile boolean viewFinderActive = false;
    /**
     * Starts true because no view-finder thread exists yet; only the view-finder thread sets it
     * back to true, after its loop ends.
     */
    private volatile boolean viewFinderStopped = true;
    /**
     * True from the moment the photo thread begins waiting until its capture returns; while it is
     * set, the toggle refuses to start the view finder.
     */
    private volatile boolean takingPhoto = false;

    @Override
    public boolean isSupported() {
        return PritanexBarcode.getInstance().isImagerSupported();
    }

    @Override
    public String toString() {
        return "Imager Demo";
    }

    @Override
    public void onPause() {
        // Clearing viewFinderActive lets a running loop exit after its current frame, and
        // unchecking the toggle keeps the button in step with that.
        viewFinderActive = false;
        takingPhoto = false;
        viewFinderButton.setChecked(false);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View ret = inflater.inflate(R.layout.fragment_imager_demo, container, false);
        viewFinderButton = (ToggleButton) ret.findViewById(R.id.toggleViewFinder);
        takePhotoButton = (Button) ret.findViewById(R.id.takePhotoButton);

        chkSave = (CheckBox) ret.findViewById(R.id.chkSave);
        chkSave.setChecked(false);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking only changes the button; the loop itself stops when the thread below
                // clears viewFinderActive.
                viewFinderButton.setChecked(false);
                new Thread() {
                    @Override
                    public void run() {
                        // viewFinderActive is cleared first so the running loop ends, and
                        // takingPhoto is set so a toggle press during the wait cannot start a new
                        // loop; with no loop running, viewFinderStopped is already true and the
                        // capture starts at once.
                        viewFinderActive = false;
                        takingPhoto = true;
                        // Wait until the view finder thread has finished its loop
                        while (!viewFinderStopped) {

                        }
                        // Runs on this worker thread, so the blocking capture does not hold up the
                        // UI thread.
                        takePhoto();
                        takingPhoto = false;
                    }
                }.start();
            }
        });


        viewFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick runs, so isChecked gives the state
                // the user just asked for.
                boolean on = ((ToggleButton) v).isChecked();
                // A new view-finder thread is only started when no photo is in progress and the
                // previous loop has stopped; otherwise pressing the toggle leaves it unchecked.
                if (on && !takingPhoto && viewFinderStopped) {
                    viewFinderActive = true;
                    // Cleared on the UI thread before the thread starts, so a second press or a
                    // photo request sees the loop as running straight away.
                    viewFinderStopped = false;
                    new Thread() {
                        @Override
                        public void run() {
                            // The flag is checked between frames, so a stop request takes effect
                            // only after the current capture and display.
                            while (viewFinderActive) {
                                viewFinder();
                            }
                            viewFinderStopped = true;
                        }
                    }.start();
                } else {
                    // Covers both turning the toggle off and a refused start: the button is
                    // unchecked and any running loop is told to stop.
                    viewFinderButton.setChecked(false);
                    viewFinderActive = false;
                }
            }
        });

        // The callbacks do nothing; registering here pairs with the removal in onDestroyView.
        PritanexBarcode.getInstance().addEventListener(barcodeListener);
        return ret;
    }

    @Override
    public void onDestroyView() {
        PritanexBarcode.getInstance().removeEventListener(barcodeListener);
        super.onDestroyView();
    }

    @Override
    public void pritanexConnectedEvent() {

    }

    private PritanexBarcodeListener barcodeListener = new PritanexBarcodeListener() {
        @Override
        public void barcodeTriggeredEvent() {

        }

        @Override
        public void barcodeTimeoutEvent() {

        }

        @Override
        public void barcodeScanningStopped() {

        }

        @Override
        public void barcodeScannedEvent(String data, int symbology) {

        }
    };

    /**
     * Sets the preference to 10 and saves it before every frame, while takePhoto uses 1, so a
     * value left by a photo is replaced on the next frame; exceptions become text in textView1 and
     * the loop carries on.
     */
    private void viewFinder() {
        try {
            Pritanex.getInstance().setIntPreference("ImagerShipPreferences.skipPixelInt 1", 10);
            Pritanex.getInstance().savePreferences();
            byte[] photo = PritanexBarcode.getInstance().takePhoto();
            // An empty array skips the bitmap update, so the last frame stays in the image view.
            if (photo.length > 0) {
                Bitmap drawBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                setBitmap(R.id.imageView, drawBitmap);
            }
        } catch (Exception e) {
            setText(R.id.textView1,e.toString());
        }
    }

    /**
     * Captures one photo with the preference at 1, shows it and, when the save box is checked,
     * stores it under DCIM/Camera on external storage; an empty result or any exception ends up as
     * a message in textView1.
     */
    private void takePhoto() {
        setText(R.id.textView1,"Taking photo, please wait.");
        try {
            Pritanex.getInstance().setIntPreference("ImagerShipPreferences.skipPixelInt 1", 1);
            Pritanex.getInstance().savePreferences();
            byte[] photo = PritanexBarcode.getInstance().takePhoto();
            if (photo.length > 0) {
                // Saving picks the first free name, e.g. with PritanexImager-1 and -2 already
                // present the photo becomes PritanexImager-3.jpeg.
                int counter = 1;
                Bitmap drawBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                setBitmap(R.id.imageView, drawBitmap);
                setText(R.id.textView1,"Photo taken");

                if (chkSave.isChecked()) {
                    // Probing restarts at 1 on every call, so the number comes from the files
                    // present rather than from a count kept between photos.
                    File file = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/", "PritanexImager-"+ counter +".jpeg");
                    while (file.exists()) {
                        counter++;
                        file = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/", "PritanexImager-"+ counter +".jpeg");
                    }
                    // The captured bytes are written as they are; the decoded bitmap is not
                    // re-encoded.
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    fos.write(photo);
                    fos.close();
                    if (photo.length != 0)
                        setText(R.id.textView1,"Photo saved as /DCIM/Camera/PritanexImager-"+ counter +".jpeg");
                }

            } else {
                setText(R.id.textView1,"Error while taking photo.");
            }
        } catch (Exception e) {
            setText(R.id.textView1, e.toString());
        }
    }
}
