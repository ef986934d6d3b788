package com.pritanex.ui.demos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.pritanex.PritanexException;
import com.pritanex.PritanexFingerprint;
import com.pritanex.PritanexFingerprintListener;
import com.pritanex.PritanexFingerprintUserRecord;
import com.pritanex.PritanexUtil;
import com.pritanex.Logging;
import com.pritanex.R;

import java.util.Locale;
import java.util.UUID;

/**
 * Presents a demo UI for fingerprint functionality.
 */
public class PritanexFingerprintDemoFragment extends PritanexDemoFragment {
    @Override
    public void onPause() {
        try {
            // Aborting an operation still in progress stops the reader from delivering events once
            // the UI is paused. Failures are ignored because there may be nothing to abort.
            PritanexFingerprint.getInstance().abort();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public boolean isSupported() {
        return PritanexFingerprint.getInstance().isFingerprintSupported();
    }

    /** This is the text presented in the list of available demos. */
    @Override
    public String toString() {
        return "Fingerprint Demo";
    }

    // Required for interaction with the UI. Should be set based on what is loaded in the UI.
    private ArrayAdapter<String> commandList;
    private ArrayAdapter<String> templateList;
    private ArrayAdapter<String> compressionList;
    private Context context;
    private String[] commandListItems = {"Capture template/image data",
            "Verify fingerprint template",
            "Enrol Fingerprint to local database",
            "Identify fingerprint in local database",
            "Clear local database",
            "Reset local database"};
    private String[] templateListItems = {"No template",
            "PK_COMP_V2",
            "PK_COMP_V2_NORM",
            "PK_MAT",
            "PK_MAT_NORM",
            "ISO_PK_DATA_ANSI_378",
            "ISO_PK_DATA_MINEX_A",
            "ISO_PK_DATA_FMR",
            "ISO_PK_DATA_FMC_NS",
            "ISO_PK_DATA_FMC_CS",
            "PK_DIN_V64400"};
    private String[] compressionListItems = {
            "Preview image only",
            "Uncompressed image",
            "WSQ Compressed image"
    };

    private Spinner sprCommands = null;
    private Spinner sprTemplate = null;
    private Spinner sprCompression = null;

    // State flags used by the listener to decide how to handle events.
    boolean verifying = false;
    boolean identifying = false;
    /**
     * Events arrive on the reader's threads. The verifying and identifying flags change how later
     * events are handled, and they are not synchronised.
     */
    final PritanexFingerprintListener fingerprintListener = new PritanexFingerprintListener() {

        /**
         * The following function updates the UI depending on user messages passed by the <code>PritanexFingerprint</code> class.
         * The meaning of the supplied values (<code>progress</code>, <code>total</code>, <code>userRecord</code>)
         * differs depending on the message to be transmitted to the user.
         *
         * In this example code:
         *  * messages 11, 12 and 13 present the progress and total parameters.
         *  * message 22 reports the image transfer progress.
         *  * messages 23 and 24 report the detected and captured image quality.
         *  * messages 7 and 8 advise the user to wipe the sensor.
         *  * message 25 shows the message and clears the information text field.
         *  * anything else shows the message, and the userRecord, if provided, updates the infoText field.
         */
        @Override
        public void userMessageEvent(int messageIndex, int progress, int total, PritanexFingerprintUserRecord userRecord) {
            showView(R.id.statusText);

            // Messages 11 to 13 carry a count of progress out of total, shown for example as "...
            // 2/3".
            if (messageIndex == 11 || messageIndex == 12 || messageIndex == 13) {
                setText(R.id.statusText, PritanexFingerprint.getUserMessageStringFromIndex(messageIndex) + " " + progress + "/" + total);
            } else if (messageIndex == 7) {
                setText(R.id.infoText, "Please wipe the fingerprint sensor");
            } else if (messageIndex == 8) {
                // Message 8 is not shown while identifying, so an identify run does not ask the
                // user to wipe the sensor.
                if (!identifying) {
                    setText(R.id.statusText, "If the image does not change, please wipe the fingerprint sensor");
                }
            } else if (messageIndex == 25) {
                setText(R.id.statusText, PritanexFingerprint.getUserMessageStringFromIndex(messageIndex));
                setText(R.id.infoText, "");
            } else if (messageIndex == 22) {
                // At 100 percent the bar is left visible and filled, and the status reports
                // completion.
                if (progress == 100) {
                    setProgress(R.id.progressBar1, progress);
                    setText(R.id.statusText, "Image transfer complete");
                } else {
                    showView(R.id.progressBar1);
                    setProgress(R.id.progressBar1, progress);
                    setText(R.id.statusText, "Progress:" + progress + "%");
                }
            } else if (messageIndex == 23) {
                setText(R.id.statusText2, "Detected image quality: " + progress);
            } else if (messageIndex == 24) {
                setText(R.id.statusText2, "Captured image quality: " + progress);
            } else {
                setText(R.id.statusText, PritanexFingerprint.getUserMessageStringFromIndex(messageIndex));
                if (userRecord != null) {
                    setText(R.id.infoText, "Username: " + userRecord.getDatabaseUserID() + " Data: " + PritanexUtil.getHexString(userRecord.getUserData()));
                }
            }

        }

        /**
         * The following function simply presents the characteristics of the result via the Demo App's Info Text field.
         * It also allows for a verifying event to be triggered, depending on the value of the verifying flag.
         */
        @Override
        public void templateDataEvent(byte[] template, int templateType) {
            Logging.log("Template received, type: " + templateType);
            // The template is assumed to be non-null, since its length is logged without a check.
            Logging.log("Template length: " + template.length);
            Logging.log("template data: " + PritanexUtil.getHexString(template));

            // In verify mode the first template received is enrolled, and the next finger is
            // checked against it. Type 9 is the same template type used in the enrol call for
            // command 1. The flag is cleared so that later templates are only reported. Verify
            // errors are ignored.
            if (verifying) {
                setText(R.id.infoText, "Please present fingerprint to check");
                try {
                    PritanexFingerprint.getInstance().verifyFingerprint_v2(template, 9);
                } catch (PritanexException e) {
                }
                verifying = false;
            } else {
                setText(R.id.infoText, "Template type returned was " + PritanexFingerprint.getTemplateTypeStringFromIndex(templateType));
            }
        }

        /**
         * We convert the image using the <code>PritanexFingerprint.getBitmapFromImageData()</code>
         * function, and then show the image view and the associated image. On failure, the error is shown.
         */
        @Override
        public void imageDataEvent(byte[] imageData, int imageType, int numRows, int numColumns) {
            try {
                // Any decoding failure is shown in the status text instead of the image.
                Bitmap bmp = PritanexFingerprint.getBitmapFromImageData(imageData, imageType, numRows, numColumns);
                showView(R.id.imageView1);
                setBitmap(R.id.imageView1, bmp);
            } catch (Exception e) {
                showView(R.id.statusText);
                setText(R.id.statusText, e.toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.fragment_fingerprint_demo, container, false);

        // Identifying controls in the layout for purposes of associating them in the dropdown lists for input.
        sprCommands = (Spinner) ret.findViewById(R.id.fingerprint_commands);
        sprTemplate = (Spinner) ret.findViewById(R.id.fingerprint_template);
        sprCompression = (Spinner) ret.findViewById(R.id.fingerprint_compression);

        // Get the context for later 
        context = getActivity();

        // getActivity can return null when the fragment is detached. In that case no adapters or
        // buttons are set up, and captureImage must not run because the spinners have no adapters.
        if (context != null) {
            // Populate the input lists with content, and assign them a suitable dropdown display design.
            commandList = new ArrayAdapter<String>(context, R.layout.dropdown_item, commandListItems);
            templateList = new ArrayAdapter<String>(context, R.layout.dropdown_item, templateListItems);
            compressionList = new ArrayAdapter<String>(context, R.layout.dropdown_item, compressionListItems);

            // Set the adapters.
            sprCommands.setAdapter(commandList);
            sprTemplate.setAdapter(templateList);
            sprCompression.setAdapter(compressionList);

            // Assign a method to the OnClick callback of the start button 
            Button startButton = (Button) ret.findViewById(R.id.fingerprint_start);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions 4 and 5 match the clear and reset items in commandListItems. These
                    // change the database, so they need confirmation first. Any other command
                    // starts at once.
                    if (sprCommands.getSelectedItemPosition() != 4 && sprCommands.getSelectedItemPosition() != 5) {
                        new Thread() {
                            @Override
                            public void run() {
                                captureImage();
                            }
                        }.start();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);

                        alert.setTitle("Warning");
                        if (sprCommands.getSelectedItemPosition() == 4) {
                            alert.setMessage("This will clear all the fingerprints stored in the local database.\n\nAre you sure you wish to continue?");
                        }
                        if (sprCommands.getSelectedItemPosition() == 5) {
                            alert.setMessage("This will clear all the fingerprints stored in the local database and reset the database.\n\nAre you sure you wish to continue?");
                        }
                        // Set an YES Button
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        captureImage();
                                    }
                                }.start();
                            }
                        });

                        // Create cancel button
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        });

                        AlertDialog dialog = alert.create();
                        dialog.show();
                    }
                }
            });

            Button cancelButton = (Button) ret.findViewById(R.id.fingerprint_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread() {
                        @Override
                        public void run() {
                            setText(R.id.infoText, "");
                            setText(R.id.statusText, "");
                            setText(R.id.statusText2, "");
                            hideView(R.id.progressBar1);
                            hideView(R.id.imageView1);
                            try {
                                Logging.log("Running PritanexFingerprint.getInstance().abort()");
                                PritanexFingerprint.getInstance().abort();
                            } catch (Exception e) {
                                setText(R.id.statusText, e.toString());
                            }
                        }
                    }.start();
                }
            });

        }

        return ret;
    }

    /*
     #######################################################################################
     ####################           fingerprint capture code snippets ##################################
     #######################################################################################
     */

    /**
     * This function runs the command selected in the UI, using the input options from the various spinners.
     *
     * Primarily, two things are highlighted within this function:
     * (a) Enrolling a template which the listener then checks with <code>verifyFingerprint_v2</code>.
     * (b) Code snippets associated with the use of <code>PritanexFingerprintUserRecord</code> data structure.
     */
    private void captureImage() {
        // Setup the screen
        setText(R.id.infoText, "");
        setText(R.id.statusText, "");
        setText(R.id.statusText2, "");
        hideView(R.id.progressBar1);
        // Template positions are passed straight to the reader, so the order of templateListItems
        // must match its template type indexes, with 0 meaning no template.
        int templateType = sprTemplate.getSelectedItemPosition();
        int imageType = sprCompression.getSelectedItemPosition();
        // The third compression choice is sent as image type 3, not 2. The first two choices use
        // their positions, 0 and 1.
        if (imageType == 2) {
            imageType = 3;
        }

        // Register the listener to receive fingerprint events.
        PritanexFingerprint.getInstance().addEventListener(fingerprintListener);
        try {
            // Create a dummy user record based on a random user
            String uuid = UUID.randomUUID().toString().toUpperCase(Locale.US);
            // The first six characters of a random uppercase UUID act as both the database user ID
            // and the user data bytes. For example, "3F2A9C..." gives ID "3F2A9C" and the bytes of
            // "3F2A9C".
            PritanexFingerprintUserRecord userRecord = new PritanexFingerprintUserRecord(uuid.substring(0, 6), uuid.substring(0, 6).getBytes());

            switch (sprCommands.getSelectedItemPosition()) {
                case 1:
                    setText(R.id.infoText, "Please present original fingerprint");
                    PritanexFingerprint.getInstance().enrolFingerprint_v2(
                            9,
                            0,
                            1,
                            1
                    );
                    // The flag is set after the enrol call returns. A template event that arrives
                    // earlier is only reported, not verified.
                    verifying = true;
                    break;
                case 2:
                    setText(R.id.infoText, "Saving user as: " + userRecord.getDatabaseUserID() + " with data: " + PritanexUtil.getHexString(userRecord.getUserData()));
                    PritanexFingerprint.getInstance().enrolFingerprintToDatabase_v2(templateType, imageType, 0, 1, userRecord);
                    break;
                case 3:
                    PritanexFingerprint.getInstance().identifyFingerprint_v2();
                    // The identifying flag is never reset in this class, so wipe prompts stay
                    // hidden after one identify run.
                    identifying = true;
                    break;
                case 4:
                    PritanexFingerprint.getInstance().clearFingerprintDatabase();
                    break;
                case 5:
                    PritanexFingerprint.getInstance().resetFingerprintDatabase();
                    break;


                // Capture is the default, so an unexpected spinner position falls back to
                // enrolling with the chosen template and image options.
                case 0:
                default:
                    PritanexFingerprint.getInstance().enrolFingerprint_v2(
                            templateType,
                            imageType,
                            1,
                            1
                    );
                    break;
            }
        } catch (Exception e) {
            // Any failure from the reader, including one from the user record constructor, is
            // shown in the info text.
            setText(R.id.statusText, "");
            setText(R.id.infoText, e.toString());
        }


    }

    @Override
    public void pritanexConnectedEvent() {
    }

}
