/*
 * Reads an EU driving licence chip when a card is inserted, using the MRZ text in the edit field
 * as the access key, and shows the holder's details and face image. Three listeners are registered
 * in onResume and removed in onPause. A passport swipe fills the field and the mrz field, progress
 * updates drive the progress bar, and card insertion or removal triggers readSmartcard or clear.
 * readSmartcard fetches data group 1 and turns its BER-TLV objects into text by tag. It then
 * fetches data group 6, scans to the image start and decodes it, first directly and then through
 * the JPEG 2000 decoder. The mrz field is shared by the swipe listener, clear and readSmartcard,
 * and clear resets it to null.
 */
package com.pritanex.ui.demos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexEUDL;
import com.pritanex.PritanexEUDLProgressListener;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexPassport;
import com.pritanex.PritanexPassportListener;
import com.pritanex.PritanexSmartcard;
import com.pritanex.PritanexSmartcardListener;
import com.pritanex.PritanexUtil;
import com.pritanex.R;
import com.pritanex.Util;

/**
 * Presents a demo UI for European driver licences.
 */
public class PritanexEUDLDemoFragment extends PritanexDemoFragment {
    /**
     * Defers to the shared PritanexEUDL instance to report whether licence reading is supported.
     */
    @Override
    public boolean isSupported() {
        return PritanexEUDL.getInstance().isPritanexEUDLSupported();
    }

    /** This is the text presented in the list of available demos. */
    @Override
    public String toString() {
        return "EU Licence Demo";
    }

    // The application context.
    Context context;
    // The text field from the UI, which we may alter the text of later.
    EditText textField;
    // The MRZ used to access the licence; initially a default value shown in the text field.
    String mrz = "D10060218943<020315<1025031635\r";

    // This is a code snippet that should be called when a passport is swiped, so that the UI can be updated accordingly.
    private final PritanexPassportListener passportListener = new PritanexPassportListener() {
        /**
         * This code snippet automatically fills in the edit box with the mrz data, which allows a user to easily then
         * test this data.
         */
        @Override
        public void passportReadEvent(String passportData) {
            clear();
            setEditText(passportData);
            // Assigned after clear(), which sets mrz to null; in the reverse order the swiped
            // value would be lost.
            mrz = passportData;
        }
    };

    // This is a code snippet that is called whenever progress updates regarding data reading are presented.
    private final PritanexEUDLProgressListener progressListener = new PritanexEUDLProgressListener() {
        @Override
        public void progressUpdate(int percentage) {
            // Update the progress bar with the percentage received so far.
            setProgress(R.id.eudl_progressbar, percentage);
            // The bar is hidden at the start of each read and by clear, so it reappears here on
            // the first progress update.
            showView(R.id.eudl_progressbar);
        }
    };

    // The following smartcard listener calls code snippets when a card is inserted or removed.
    private final PritanexSmartcardListener smartcardListener = new PritanexSmartcardListener() {
        @Override
        public void smartcardRemovedEvent() {
            // If the card has been removed, then clear existing text etc.
            clear();
        }

        @Override
        public void smartcardInsertedEvent() {
            // If the card has been inserted, then retrieve the licence data.
            readSmartcard();
        }
    };

    /**
     * On first creation the field shows the default MRZ; after clear() has nulled mrz, a recreated
     * view starts with an empty field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment framework attaches the
        // returned view itself.
        final View ret = inflater.inflate(R.layout.fragment_eudl_demo, container, false);

        Button clearButton = (Button) ret.findViewById(R.id.eudl_clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        PritanexEUDLDemoFragment.this.clear();
                    }
                }.start();
            }
        });

        // The application context is taken rather than the activity, so the stored reference is
        // not tied to this activity's lifetime.
        context = getActivity().getApplicationContext();
        textField = (EditText) ret.findViewById(R.id.eudl_TextField);
        if (mrz != null) {
            setEditText(mrz);
        }
        return ret;
    }

    @Override
    public void onPause() {
        // Listeners are removed on pause so swipe, progress and card events stop reaching this
        // fragment while it is not in the foreground.
        PritanexPassport.getInstance().removeEventListener(passportListener);
        PritanexEUDL.getInstance().removeEventListener(progressListener);
        PritanexSmartcard.getInstance().removeEventListener(smartcardListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume and undone in onPause, so each resume adds each listener
        // once.
        PritanexPassport.getInstance().addEventListener(passportListener);
        PritanexEUDL.getInstance().addEventListener(progressListener);
        PritanexSmartcard.getInstance().addEventListener(smartcardListener);
    }

    /*
     #######################################################################################
     ####################           smartcard read code snippets ##################################
     #######################################################################################
     */
    /**
     * This function illustrates how to use the MRZ to read the licence data groups, showing the holder's
     * details and the face image.
     */
    private void readSmartcard() {
        // The MRZ is taken from the text field at read time, so user edits override a swiped
        // value; entries under 30 characters are refused before any card access.
        mrz = textField.getText().toString();
        if (mrz == null) {
            setText(R.id.statusField, "Please enter MRZ first.");
        } else if (mrz.length() < 30) {
            setText(R.id.statusField, "Please enter at least 30 characters for the MRZ.");
        } else {

            // Hides any progress bar left from an earlier read; the progress listener shows it
            // again on the first update.
            hideView(R.id.eudl_progressbar);
            setText(R.id.statusField, "Attempting to retrieve data.");

            try {
                // First read the basic information
                setText(R.id.statusField, "Retrieving card data.");
                // Data group 1 carries the holder details; a null result skips the text section
                // but still goes on to read the image.
                PritanexBerTlv dataGroup = PritanexEUDL.getDataFromMRZ(mrz, 1);

                if (dataGroup != null) {
                    // Pull out the relevant data
                    PritanexBerTlv constructedGroup = dataGroup.findObjectByTag(24322);
                    // The group found by tag is marked as constructed so that its children can be
                    // searched; the fields below are looked up in ascending tag order.
                    constructedGroup.setPrimitive(false);
                    PritanexBerTlv tempTlv = constructedGroup.findNextObjectByTag(24324);
                    // Text fields are built from the raw value bytes using the platform default
                    // charset.
                    String lastName = new String(tempTlv.getPrimitiveValue());
                    tempTlv = constructedGroup.findNextObjectByTag(24325);
                    String firstname = new String(tempTlv.getPrimitiveValue());
                    byte[] rawData = constructedGroup.findNextObjectByTag(24326).getPrimitiveValue();
                    // Formats as the hex text of the first byte, then the second byte, then the
                    // remaining bytes with spaces removed, joined by slashes; if each byte renders
                    // as two hex digits, bytes 15 03 19 80 give 15/03/1980.
                    String dateOfBirth = PritanexUtil.getHexString(Util.subArray(rawData, 0, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 1, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 2)).replace(" ", "");
                    rawData = constructedGroup.findNextObjectByTag(24327).getPrimitiveValue();
                    String placeOfBirth = new String(rawData);
                    rawData = constructedGroup.findNextObjectByTag(24330).getPrimitiveValue();
                    String dateOfIssue = PritanexUtil.getHexString(Util.subArray(rawData, 0, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 1, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 2)).replace(" ", "");
                    rawData = constructedGroup.findNextObjectByTag(24331).getPrimitiveValue();
                    String dateOfExpiry = PritanexUtil.getHexString(Util.subArray(rawData, 0, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 1, 1)) + "/" + PritanexUtil.getHexString(Util.subArray(rawData, 2)).replace(" ", "");
                    rawData = constructedGroup.findNextObjectByTag(24332).getPrimitiveValue();
                    String issuingAuthority = new String(rawData);
                    rawData = constructedGroup.findNextObjectByTag(24334).getPrimitiveValue();
                    String documentNumber = new String(rawData);

                    setText(R.id.resultField, "Last name: " + lastName + '\n' +
                            "First name: " + firstname + '\n' +
                            "Date of birth: " + dateOfBirth + '\n' +
                            "Place of birth: " + placeOfBirth + '\n' +
                            "Date of issue: " + dateOfIssue + '\n' +
                            "Date of expiry: " + dateOfExpiry + '\n' +
                            "Issuing Authority: " + issuingAuthority + "\n" +
                            "Document number: " + documentNumber);
                }
                // Now get the face image
                setText(R.id.statusField, "Retrieving image.");
                // Data group 6 carries the face image; this read happens even when data group 1
                // returned null.
                dataGroup = PritanexEUDL.getDataFromMRZ(mrz, 6);
                setText(R.id.statusField, "Data retrieved, attempting to decode image.");
                if (dataGroup != null) {
                    // Two tags are tried in turn; if neither is present nothing is drawn and the
                    // status keeps the decode-attempt message.
                    PritanexBerTlv faceJpeg = dataGroup.findObjectByTag(0x5F2E);
                    if (faceJpeg == null) {
                        faceJpeg = dataGroup.findObjectByTag(0x7F2E);
                    }
                    if (faceJpeg != null) {
                        // offset advances one byte at a time until one of the byte patterns below
                        // matches. The bound data.length - 12 keeps every index up to offset + 11
                        // inside the array. With no match, offset stops at data.length - 12, or
                        // stays 0 for 12 bytes or fewer. For example, a 100-byte value matching at
                        // index 4 gives offset 4 and 96 bytes to decode.
                        int offset = 0;
                        byte[] data = faceJpeg.getPrimitiveValue();
                        // Skip ahead to the start of a JPEG or JPEG 2000 image
                        while (offset < data.length - 12 && (((data[offset] & 0xff) != 0xff || (data[offset + 1] & 0xff) != 0xd8)
                                && !((data[offset] & 0xff) == 0x00 && (data[offset + 1] & 0xff) == 0x00 && (data[offset + 2] & 0xff) == 0x00 && (data[offset + 3] & 0xff) == 0x0c && (data[offset + 4] & 0xff) == 0x6a && (data[offset + 5] & 0xff) == 0x50 && (data[offset + 6] & 0xff) == 0x20 && (data[offset + 7] & 0xff) == 0x20 && (data[offset + 8] & 0xff) == 0x0d && (data[offset + 9] & 0xff) == 0x0a && (data[offset + 10] & 0xff) == 0x87 && (data[offset + 11] & 0xff) == 0x0a)
                                && !((data[offset] & 0xff) == 0x0d && (data[offset + 1] & 0xff) == 0x0a && (data[offset + 2] & 0xff) == 0x87 && (data[offset + 3] & 0xff) == 0x0a)
                                && !((data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0x4f && (data[offset + 2] & 0xff) == 0xff && (data[offset + 3] & 0xff) == 0x51)))
                            offset++;
                        // BitmapFactory returns null when it cannot decode the bytes, which sends
                        // the data down the JPEG 2000 path.
                        Bitmap jpegImage = BitmapFactory.decodeByteArray(data, offset, data.length - offset);
                        if (jpegImage == null) {
                            // The same byte range is converted by decodeJpeg2k into a new array,
                            // which BitmapFactory then decodes from its start.
                            final byte[] jpeg2kData = PritanexUtil.decodeJpeg2k(data, offset, data.length - offset);
                            jpegImage = BitmapFactory.decodeByteArray(jpeg2kData, 0, jpeg2kData.length);
                            if (jpegImage == null) {
                                setText(R.id.statusField, "Image transfer was corrupted or image decoding was unsuccessful.");
                            } else {
                                setBitmap(R.id.eudl_image, jpegImage);
                                showView(R.id.eudl_image);
                                setText(R.id.statusField, "Image decoded.");
                            }
                        } else {
                            setBitmap(R.id.eudl_image, jpegImage);
                            showView(R.id.eudl_image);
                            setText(R.id.statusField, "Image decoded.");
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the reads is reported as a bad MRZ, asking the
                // user to swipe again.
                setText(R.id.statusField, "MRZ read was invalid, please swipe and try again.");
            } catch (PritanexIOException e) {
                // An I/O error whose message contains "File not found" is shown as a non-licence
                // card; any other I/O error shows the exception text.
                if (e.getMessage().contains("File not found")) {
                    setText(R.id.statusField, "Error: Card is not a European drivers licence");
                } else {
                    setText(R.id.statusField, e.toString());
                }
            } catch (Exception e) {
                // Every other exception is shown as its text in the status field rather than
                // propagating to the listener caller.
                setText(R.id.statusField, e.toString());
            }
        }
    }

    /*
     #######################################################################################
    ####################                     other things                           ##################################
    #######################################################################################
    */

    /**
     * This function provides an easy way to clear any existing licence data from the screen.
     */
    private void clear() {
        // Empties both text fields, hides the progress bar and image, and nulls mrz; the edit
        // field keeps its text, so the next card insertion still reads with it.
        setText(R.id.statusField, "");
        setText(R.id.resultField, "");
        hideView(R.id.eudl_progressbar);
        hideView(R.id.eudl_image);
        mrz = null;
    }


    /**
     * Sets the text directly when the view has no handler, which Android returns while the view is
     * not attached, and otherwise posts the change to the view's UI thread so listener and worker
     * threads can call it; does nothing before onCreateView has set textField.
     */
    private void setEditText(final String text) {
        if (textField != null) {
            if (textField.getHandler() == null) {
                textField.setText(text);
            } else {
                textField.post(new Runnable() {
                    @Override
                    public void run() {
                        textField.setText(text);
                    }
                });
            }
        }
    }

    /**
     * No action on reader connection; reading starts on card insertion instead.
     */
    @Override
    public void pritanexConnectedEvent() {
    }

}
