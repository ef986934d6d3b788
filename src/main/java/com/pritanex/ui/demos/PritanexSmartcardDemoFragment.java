package com.pritanex.ui.demos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritanex.ByteArrayOutputStream;
import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexBusyException;
import com.pritanex.PritanexException;
import com.pritanex.PritanexFunctionNotSupportedException;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexResponseAPDU;
import com.pritanex.PritanexSmartcard;
import com.pritanex.PritanexSmartcardException;
import com.pritanex.PritanexSmartcardListener;
import com.pritanex.PritanexSmartcardNoCardPresentException;
import com.pritanex.PritanexSmartcardSession;
import com.pritanex.PritanexUtil;
import com.pritanex.Logging;
import com.pritanex.R;
import com.pritanex.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * The Pritanex Smartcard demo
 */
public class PritanexSmartcardDemoFragment extends PritanexDemoFragment {
    private static final Hashtable<Integer, byte[]> processingDataOptionsList = new Hashtable<Integer, byte[]>();
    private static final PritanexAPDU selectFileAPDU;
    private PritanexSmartcardListener smartcardListener = new PritanexSmartcardListener() {

        @Override
        public void smartcardRemovedEvent() {
            doCardProcessing();
        }

        @Override
        public void smartcardInsertedEvent() {
            doCardProcessing();
        }

    };

    static {
        processingDataOptionsList.put(0x9f1a, new byte[] {});
        processingDataOptionsList.put(0x5f2a, new byte[] {});
        processingDataOptionsList.put(0x9f02, new byte[] {});
        processingDataOptionsList.put(0x9c, new byte[] {});
        processingDataOptionsList.put(0x9f66, new byte[] {});
        processingDataOptionsList.put(0x9f55, new byte[] {});
        processingDataOptionsList.put(0xf02, new byte[] {});

        selectFileAPDU =
                new PritanexAPDU(0x0, (byte) 0xA4, 0x04, 0x00, new byte[] {
                        0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
                });
    }

    /*
     * (non-Javadoc)
     * @see com.pritanex.ui.demos.PritanexDemoFragment#isSupported()
     */
    @Override
    public boolean isSupported() {
        return PritanexSmartcard.getInstance().isSmartcardSupported();
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Smartcard Demo";
    }

    /*
     * Inflates the smartcard demo layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_smartcard_demo,
                container, false);
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see com.pritanex.ui.demos.PritanexDemoFragment#onPause()
     */
    @Override
    public void onPause() {
        PritanexSmartcard.getInstance().removeEventListener(this.smartcardListener);

        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see com.pritanex.ui.demos.PritanexDemoFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        PritanexSmartcard.getInstance().addEventListener(this.smartcardListener);

        // Attempt to do any smartcard processing
        new Thread() {
            public void run() {
                doCardProcessing();
            }
        }.start();
    }

    /**
     * Builds list of applications on the smartcard
     * 
     * @param session the smartcard session
     * @return a list of the AIDs of all applications on the smartcard
     */
    private Vector<byte[]> buildApplicationList(PritanexSmartcardSession session)
            throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException,
            PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
            PritanexBusyException, PritanexNoExclusiveAccessException {
        Vector<byte[]> applicationList = new Vector<byte[]>();
        byte[] data = "".getBytes();
        PritanexAPDU selectApdu = new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, data, 0);
        PritanexResponseAPDU response = PritanexSmartcard.getInstance().exchangeAPDU(session, selectApdu);
        if (response.isSuccessful()) {
            // Response - FCI Template
            PritanexBerTlv fci = new PritanexBerTlv(response.getData());

            // Find first ADF
            PritanexBerTlv adf = fci.findObjectByTag(0x4F);
            while (adf != null) {
                // Add the ADF ID (AID) to the list
                applicationList.addElement(adf.getPrimitiveValue());
                adf = fci.findNextObjectByTag(0x4F);
            }
        }

        return applicationList;
    }

    /**
     * Populates the supplied application list with the default set of application identifiers
     * 
     * @param applicationList the application list
     */
    private void populateApplicationListDefaults(Vector<byte[]> applicationList) {
        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});

        applicationList.add(new byte[] {});
    }

    /**
     *
     * @param dataStream data source
     * @return the next byte in the supplied stream that is not zero
     */
    int readNonZero(ByteArrayInputStream dataStream) {
        int currentByte = 0;
        while (currentByte == 0) {
            currentByte = dataStream.read();
        }

        return currentByte;
    }

    /**
     *
     * @param dataStream data source
     * @return the next tag (or part of) from the supplied stream
     * @throws PritanexIOException if an error occurs parsing the data
     */
    int parsePDOLTag(ByteArrayInputStream dataStream) throws PritanexIOException {
        int tagLength = 0;
        int currentByte = readNonZero(dataStream);
        int tag = currentByte;
        tagLength++;

        // Look for 2/3 byte tag (First byte of tag is 0x1F, 0x3F, 0x5f etc)
        // Mask out most significant 3 bits of first tag to check if two or more bytes
        if ((currentByte & 0x1F) == 0x1F) {
            // Read additional tag bytes
            do {
                if (tagLength > 3) {
                    // Length of tag NOT valid as too long
                    throw new PritanexIOException("Tag length is greater than 3");
                }

                // Extract next byte from data
                currentByte = readNonZero(dataStream);

                if (currentByte < 0) {
                    // Premature end of tag
                    throw new PritanexIOException("Unexpected end of data");
                }
                // Save tag
                tag = (tag << 8) | currentByte;

                // Update length
                tagLength++;

                // Continue reading bytes for tag whilst MSB bit set in last tag field
            } while ((currentByte & 0x80) != 0);
        }

        return tag;
    }

    /**
     *
     * @param dataStream data source
     * @return the next length value from the supplied stream
     * @throws PritanexIOException if an error occurs parsing the data
     */
    int parsePDOLLength(ByteArrayInputStream dataStream) throws PritanexIOException {
        // Extract first byte and check value thereof (set if multi-byte length)
        int currentByte = readNonZero(dataStream);
        int length;

        if (currentByte < 0) {
            // Premature end of data
            throw new PritanexIOException("Unexpected end of data");
        } else if (currentByte >= 0x80) {
            // Low bits give the number of following length bytes
            int fieldLength = (currentByte & 0x7F);

            if (fieldLength > 4) {
                // Length is too long...
                throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
            }

            // Read length field
            long tlvLength = 0L;

            for (int i = 0; i < fieldLength; i++) {
                // Extract next byte from data
                currentByte = readNonZero(dataStream);

                if (currentByte < 0) {
                    // Premature end of data
                    throw new PritanexIOException("Unexpected end of data");
                }

                tlvLength = (tlvLength << 8) | (long) currentByte;
            }

            if (tlvLength > 0x7FFFFFFF) {
                // Length is too long...
                throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
            }

            length = (int) tlvLength;
        } else {
            // Matching value is one byte long
            length = currentByte;
        }

        return length;
    }

    /**
     * Composes a PDOL output value for the supplied tag value into the given OutputStream
     * 
     * @param constructedOptionsList the OutputStream
     * @param tag the tag
     * @param length the length of the associated value
     */
    private void writeOptionForTag(ByteArrayOutputStream constructedOptionsList, int tag, int length) {
        byte[] option;

        if (tag == 0x9f37) {
            SecureRandom rnd = new SecureRandom();
            option =
                    new byte[] {
                            (byte) (rnd.nextInt(254) + 1), (byte) (rnd.nextInt(254) + 1),
                            (byte) (rnd.nextInt(254) + 1), (byte) (rnd.nextInt(254) + 1)
                    };
        } else if (tag == 0x9a) {
            Date now = new Date();
            DateFormat year = new SimpleDateFormat("yy", Locale.US);
            DateFormat month = new SimpleDateFormat("MM", Locale.US);
            DateFormat day = new SimpleDateFormat("dd", Locale.US);

            String yearString = year.format(now);
            String monthString = month.format(now);
            String dayString = day.format(now);

            // Parsing the decimal digits as hex yields BCD encoded values
            int YY = Integer.parseInt(yearString, 16);
            int MM = Integer.parseInt(monthString, 16);
            int DD = Integer.parseInt(dayString, 16);

            option = new byte[] {
                    (byte) YY, (byte) MM, (byte) DD
            };

        } else {
            option = processingDataOptionsList.get(tag);
        }

        if (option != null) {
            if (option.length > length) {
                option = Arrays.copyOf(option, length);
            }

            constructedOptionsList.write(option);
            length -= option.length;
        }

        while (length > 0) {
            constructedOptionsList.write(0);
            length--;
        }
    }

    /**
     * Selects a smartcard application
     * 
     * @param session the smartcard session
     * @param applicationID the application ID to select
     * @return The FCI template data returned by the select command as its response data
     */
    private byte[] selectApplication(PritanexSmartcardSession session, byte[] applicationID)
            throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException,
            PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
            PritanexBusyException, PritanexNoExclusiveAccessException {
        PritanexResponseAPDU response =
                PritanexSmartcard.getInstance().exchangeAPDU(session,
                        new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, applicationID, 0));

        return response.isSuccessful() ? response.getData() : new byte[0];
    }

    /**
     * For a given smartcard application, this obtains the processing options from the card
     * 
     * @param session the smartcard session
     * @param fci the FCI template data associated with the application (as obtained by
     *            {@link #selectApplication(PritanexSmartcardSession, byte[])}
     * @return the response data from the smartcard
     */
    private byte[] getProcessingOptions(PritanexSmartcardSession session, byte[] fci)
            throws PritanexIOException, PritanexFunctionNotSupportedException, PritanexSmartcardException,
            PritanexNotConnectedException, PritanexSmartcardNoCardPresentException,
            PritanexBusyException, PritanexNoExclusiveAccessException {
        byte[] pdol = null;
        byte[] pdolRelatedData;
        byte[] constructedOptions;

        if (fci.length > 0) {
            PritanexBerTlv pdolObject = new PritanexBerTlv(fci).findObjectByTag(0x9F38);

            if (pdolObject != null) {
                pdol = pdolObject.getPrimitiveValue();
            }
        }

        if (pdol == null) {
            // Card application does NOT have a PDOL
            pdolRelatedData = new byte[] {
                    (byte) 0x83, 0x00
            };
        } else {
            // Need to process PDOL (Processing Data Object List) entries into an
            // output and construct an response towards GET PROCESSING OPTIONS
            ByteArrayInputStream pdolStream = new ByteArrayInputStream(pdol);
            ByteArrayOutputStream constructedOptionsList = new ByteArrayOutputStream();

            while (pdolStream.available() > 0) {
                // Extract tag and length for the next object data element
                int tag = parsePDOLTag(pdolStream);
                int length = parsePDOLLength(pdolStream);

                // Store copy of data relative to element of the constructed list
                writeOptionForTag(constructedOptionsList, tag, length);
            }

            // Construct TLV for "Get Processing Options"
            constructedOptions = constructedOptionsList.toByteArray();

            ByteArrayOutputStream pdolBos = new ByteArrayOutputStream();

            // Composing Tag
            pdolBos.write(0x83);

            // Composing length
            if (constructedOptions.length <= 0x7f) {
                pdolBos.write(constructedOptions.length);
            }

            if (constructedOptions.length > 0x7f) {
                // Lengths > 127 are always 2 bytes long for the serialisation
                // of this data
                pdolBos.write(0x81);
                pdolBos.write(constructedOptions.length);
            }

            // Appending data to TLV (Tag/Length/Value)
            pdolBos.write(constructedOptions);

            // Get response with all fields concatenated
            pdolRelatedData = pdolBos.toByteArray();
        }

        PritanexResponseAPDU response =
                PritanexSmartcard.getInstance().exchangeAPDU(
                        session,
                        new PritanexAPDU(0x80, 0xA8, 0x00, 0x00, pdolRelatedData, 0));

        return response.isSuccessful() ? response.getData() : new byte[0];
    }

    /**
     * Represents an entry within the application file locator list returned by a card during
     * application selection
     */
    static class AFLEntry {
        int SFI;
        int startRecord;
        int endRecord;
        int numRecordsForOfflineAuth;
    }

    /**
     * Parses the application file locator list from the supplied data and inserts it into the
     * supplied vector
     * 
     * @param applicationFileLocatorList the destination list
     * @param gpoResponse the source data
     */
    private void parseApplicationFileLocatorList(Vector<AFLEntry> applicationFileLocatorList,
            byte[] gpoResponse) {
        // Extract AFL (Application File Locator) from the GPO response

        // Extract AFL data
        byte[] aflData = new byte[0];

        try {
            PritanexBerTlv gpoResponseObject = new PritanexBerTlv(gpoResponse);

            if (gpoResponseObject.isValuePrimitive()) {
                // Is a primitive value (so 2 leading bytes + list of AFL)
                if (gpoResponseObject.getTag() != 0x80) {
                    // Value should be 80 iro primitive GPO response
                    throw new PritanexIOException("Expected Tag of 80 in primitive GPO response");
                }

                if (gpoResponseObject.getPrimitiveValue().length > 2) {
                    // Skip the 2 leading bytes to get the Application File Locator List
                    aflData =
                            Arrays.copyOfRange(gpoResponseObject.getPrimitiveValue(), 2,
                                    gpoResponseObject.getPrimitiveValue().length);
                }
            } else {
                // Tag should be 77 iro constructed response
                if (gpoResponseObject.getTag() != 0x77) {
                    // Expecting tag of 0x77 iro template based response
                    throw new PritanexIOException("Expected Tag of 77 in constructed GPO response");
                }

                PritanexBerTlv aflObject = gpoResponseObject.findObjectByTag(0x94);

                if (aflObject != null && aflObject.getPrimitiveValue() != null) {
                    aflData = aflObject.getPrimitiveValue();
                }
            }
        } catch (PritanexIOException e) {
            // Couldn't find AFL
            return;
        }

        // Iterate through list if necessary
        ByteArrayInputStream aflStream = new ByteArrayInputStream(aflData);

        while (aflStream.available() >= 4) {
            AFLEntry aflEntry = new AFLEntry();

            // Extract 4 byte AFL entry directly from the data
            // Convert leading byte to SFI value by shifting right by 3 bits
            // So Bit
            // 7 - 3 for SFI value
            aflEntry.SFI = aflStream.read() >>> 3;
            aflEntry.startRecord = aflStream.read();
            aflEntry.endRecord = aflStream.read();
            aflEntry.numRecordsForOfflineAuth = aflStream.read();

            // Add to collection which is returned
            applicationFileLocatorList.addElement(aflEntry);
        }

    }

    /**
     *
     * @param session the smartcard session
     * @param sfi the sfi value (short file identifier)
     * @param record the record number
     * @return the content of the file
     */
    private byte[] readFromFileRecord(PritanexSmartcardSession session, int sfi, int record) {
        byte[] recordData;

        // We are talking to a smart card
        // Read record from EF whose SFI is given
        recordData = readRecordFromEF_SEFI(session, sfi, record);

        return recordData;
    }

    /**
     * Reads the indicated record from the specified SEF (Short Elementary File). It assumes the SEF
     * is not the current EF
     * 
     * @param session the smartcard session
     * @param fileSFI the short file identifier
     * @param record the record number to read
     * @return the data held in the record
     */
    private byte[] readRecordFromEF_SEFI(PritanexSmartcardSession session, int fileSFI, int record) {
        byte cla = 0;
        byte ins = (byte) 0xB2;
        byte p1 = (byte) record;
        byte p2 = (byte) ((fileSFI << 3) | 4);
        byte le = 0;

        // Read record....
        try {
            PritanexAPDU apdu = new PritanexAPDU(cla, ins, p1, p2, le);
            PritanexResponseAPDU response = PritanexSmartcard.getInstance().exchangeAPDU(session, apdu);

            if (response.isSuccessful()) {
                return response.getData();
            }
        } catch (PritanexException ex) {
        }

        return new byte[0];
    }

    /**
     * Extracts the AN from Track 2 data
     * 
     * @param track2Data
     * @return the AN
     */
    private byte[] readPanFromTrack2Data(byte[] track2Data) {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();

        ByteArrayInputStream data = new ByteArrayInputStream(track2Data);

        while (data.available() > 0) {
            int currentByte = data.read();

            if ((currentByte & 0xF) == 0xD) {
                ret.write(currentByte | 0xF);
                return ret.toByteArray();
            } else if ((currentByte & 0xF0) == 0xD0) {
                return ret.toByteArray();
            } else {
                ret.write(currentByte);
            }
        }

        return new byte[0];
    }

    /**
     * Converts CN format data to numeric account number
     * 
     * @param cn the CN formatted data (as extracted from a smartcard record's AN tag)
     * @return the account number as a string
     */
    private String convertCNToNumeric(byte[] cn) {
        String pan = PritanexUtil.getHexString(cn);
        String output = "";

        for (int i = 0; i < pan.length(); i++) {
            char cc = pan.charAt(i);

            if ((cc >= '0') && (cc <= '9')) {
                output += cc;
            }
        }

        return output;
    }

    /**
     * Converts a numeric string of an account number into CN format
     * 
     * @param number the numeric account number as a string
     * @return the CN formatted data
     */
    private byte[] convertNumericStringToCN(String number) {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        int currentByte = 0;
        boolean firstNibbleShaved = true;

        for (int i = 0; i < number.length(); i++) {
            char currentChar = number.charAt(i);

            if ((currentChar < '0') || (currentChar > '9')) {
                break;
            }

            int currentDigit = currentChar - '0';

            if (firstNibbleShaved) {
                currentByte = currentDigit << 4;
                firstNibbleShaved = false;
            } else {
                currentByte |= (currentDigit & 0xF);
                firstNibbleShaved = true;
                ret.write(currentByte);
            }
        }

        if (!firstNibbleShaved) {
            currentByte |= 0xF;
            ret.write(currentByte);
        }

        return ret.toByteArray();
    }

    /**
     * Extracts the AN from Track 1 data
     * 
     * @param track1Data the track 1 data
     * @return The account number or blank if the data isn't correctly formatted
     */
    private byte[] readPanFromTrack1Data(byte[] track1Data) {
        String pan = "";

        ByteArrayInputStream data = new ByteArrayInputStream(track1Data);

        if (track1Data.length == 0) {
            return new byte[0];
        }

        // Check leading 'B' format code...
        if (data.read() != 0x42) {
            return new byte[0];
        }

        // Extract AN
        while (data.available() > 0) {
            int currentByte = data.read();

            if ((currentByte < '0') || (currentByte > '9')) {
                break;
            }

            pan += (char) currentByte;
        }

        return convertNumericStringToCN(pan);
    }

    /**
     * Searches for an account number in the supplied data
     * 
     * @param data
     * @return the data found or an empty array if nothing is found
     */
    private byte[] searchForPan(byte[] data) {
        if (data.length == 0) {
            return new byte[0];
        }

        // Try to parse as a single tag length value element
        PritanexBerTlv recordObject;

        try {
            recordObject = new PritanexBerTlv(data);
        } catch (PritanexIOException e) {
            return new byte[0];
        }

        // Try to get Primary Account Number (PAN) Tag (5A)
        // Try to extract PAN from Track 2 Equivalent Data (Trach 2 Data
        // *without* start/end sentinels)
        // Try to extract PAN from Track 1 Data (Trach 1 Data *without* start/end
        // sentinels)
        // FAIL
        PritanexBerTlv panDataObject = recordObject.findObjectByTag(0x5A);

        if (panDataObject != null) {
            return panDataObject.getPrimitiveValue();
        }

        PritanexBerTlv track2DataObject = recordObject.findObjectByTag(0x57);

        if (track2DataObject != null) {
            return readPanFromTrack2Data(track2DataObject.getPrimitiveValue());
        }

        PritanexBerTlv track1DataObject = recordObject.findObjectByTag(0x56);

        if (track1DataObject != null) {
            return readPanFromTrack1Data(track1DataObject.getPrimitiveValue());
        }

        return new byte[0];
    }

    /**
     * Searches a smartcard for an account number
     * 
     * @param session the smartcard session
     * @param applicationList the list of application identifiers to try
     * @return The account number or blank if one isn't available
     */
    private String searchApplicationsForPAN(PritanexSmartcardSession session,
            Vector<byte[]> applicationList) throws PritanexFunctionNotSupportedException,
            PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException,
            PritanexSmartcardNoCardPresentException, PritanexBusyException,
            PritanexNoExclusiveAccessException {
        boolean searchForPan = true;

        for (int applicationIndex = 0; applicationIndex < applicationList.size(); applicationIndex++) {
            byte[] applicationID = applicationList.elementAt(applicationIndex);

            // Select application
            byte[] fci = selectApplication(session, applicationID);

            if (fci.length > 0) {
                // Describes data elements related to an application, so like Processing
                // Option Data Object List (PDOL) related to this
                // application, a list of AFL and so on
                // When an application is selected its FCI needs to be interpretted to
                // determine implementation support that is described for this
                // application

                Vector<AFLEntry> applicationFileLocatorList = new Vector<AFLEntry>();

                // Get Processing Options
                byte[] gpoResponse = getProcessingOptions(session, fci);

                if (gpoResponse.length > 0) {
                    parseApplicationFileLocatorList(applicationFileLocatorList, gpoResponse);
                }

                // Check if we have any Application File Locator objects, otherwise
                // there's nothing to examine in the application
                if (applicationFileLocatorList.size() > 0) {
                    // Iterate through AFL entries
                    for (int aflIndex = 0; aflIndex < applicationFileLocatorList.size(); aflIndex++) {
                        // Get AFL entry
                        AFLEntry afl = applicationFileLocatorList.elementAt(aflIndex);

                        // Iterate RECORD numbers in file pointed at by the AFL
                        // entry
                        for (int record = afl.startRecord; record <= afl.endRecord; record++) {
                            // Read RECORD.....
                            byte[] recordData = readFromFileRecord(session, afl.SFI, record);

                            // Try and extract PAN from record data if we've not
                            // found it so far....
                            if (searchForPan) {
                                byte[] pan = searchForPan(recordData);

                                if (pan.length > 0) {
                                    return convertCNToNumeric(pan);
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Displays a message that the detected smartcard is either not EMV or can't be handled by this
     * demo
     * 
     * @param session the smartcard session
     */
    private void doNonEMVCardProcessing(PritanexSmartcardSession session) {
        setText(R.id.smartcard_state, "Other card detected");
        showView(R.id.smartcard_dataContainer);
        setText(R.id.smartcard_datatype, "");
        setText(R.id.smartcard_atr, PritanexUtil.getHexString(session.getATR()));
    }

    /**
     * Checks to see if this is an EMV card
     * 
     * @param session the smartcard session
     * @return true iff this is an EMV card
     */
    private boolean checkEMVCard(PritanexSmartcardSession session) {

        try {
            // Obtain application list from the card
            Vector<byte[]> applicationList = buildApplicationList(session);

            // If the card didn't list its applications, fall back to the default list
            if (applicationList.size() == 0) {
                populateApplicationListDefaults(applicationList);
            }

            String pan = searchApplicationsForPAN(session, applicationList);

            if (pan.length() > 0) {
                setText(R.id.smartcard_state, "Payment card detected");
                showView(R.id.smartcard_dataContainer);
                setText(R.id.smartcard_datatype, "Account no.: ");
                setText(R.id.smartcard_atr, formatAccountNumberWithSpaces(pan));
                return true;
            }

            return false;
        } catch (Exception e) {
            setText(R.id.smartcard_datatype, "");
            setText(R.id.smartcard_atr, e.toString());
            return false;
        }
    }

    /**
     * Runs the case 1 and case 4 tests
     * 
     * @param session the smartcard session
     * @return true if the detected card was the correct test card
     * @throws PritanexException on a protocol error
     */
    private boolean pritanexTestCardTests(PritanexSmartcardSession session)
            throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
            PritanexIOException, PritanexNotConnectedException,
            PritanexSmartcardNoCardPresentException, PritanexBusyException,
            PritanexNoExclusiveAccessException {
        boolean success = true;

        Logging.log("Case 1 test, will fail with 6B00");
        // APDU aka ISO 7816-4 "case 1" (no data)
        PritanexAPDU c1 = new PritanexAPDU(0x00, 0xAC, 0x00, 0x00);
        PritanexResponseAPDU r = PritanexSmartcard.getInstance().exchangeAPDU(session, c1);

        if (r.getSW1() != 0x6B || r.getSW2() != 0x00) {
            success = false;
        }

        Logging.log("Case 1 test, will succeed");
        PritanexAPDU c11 = new PritanexAPDU(0x00, 0xAC, 0x55, 0x00);
        r = PritanexSmartcard.getInstance().exchangeAPDU(session, c11);

        if (r.getSW1() != 0x90 || r.getSW2() != 0x00) {
            success = false;
        }

        // APDU case 4 - long data
        byte[] cdata = new byte[255];
        for (int i = 0; i < 255; i++) {
            cdata[i] = (byte) i;
        }

        PritanexAPDU c4 = new PritanexAPDU(0x00, 0xAB, 0x00, 0x00, cdata, 0);
        r = PritanexSmartcard.getInstance().exchangeAPDU(session, c4);

        byte[] expected = Util.concat(new byte[] {
            (byte) 0xff
        }, cdata);
        if (!Util.compareArrays(r.getData(), expected)) {
            success = false;
        }

        if (r.getSW1() != 0x90 || r.getSW2() != 0x00) {
            success = false;
        }

        if (success) {
            setText(R.id.smartcard_state, "Pritanex test card detected, tests passed!");
        }

        return true;
    }

    /**
     * Verifies whether this is a Pritanex demo card and if so, reads its data and tests the smartcard
     * 
     * @param session the smartcard session
     * @return true iff this is the correct test card
     * @throws PritanexException on a protocol error
     */
    private boolean checkPritanexDemoCard(PritanexSmartcardSession session)
            throws PritanexFunctionNotSupportedException, PritanexSmartcardException,
            PritanexIOException, PritanexNotConnectedException,
            PritanexSmartcardNoCardPresentException, PritanexBusyException,
            PritanexNoExclusiveAccessException {
        // The Pritanex test card is detected by selecting its application
        PritanexResponseAPDU response = PritanexSmartcard.getInstance().exchangeAPDU(session,
                        new PritanexAPDU(0x00, 0xA4, 0x04, 0x00, new byte[] {
                                0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
                        }));

        if (!response.isSuccessful()) {
            return false;
        }

        setText(R.id.smartcard_state, "Pritanex test card detected");
        showView(R.id.smartcard_state);
        hideView(R.id.smartcard_dataContainer);
        hideView(R.id.smartcard_cardTypeContainer);

        PritanexAPDU readNameAPDU = new PritanexAPDU(0x00, 0x01, 0x00, 0x00, 0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, readNameAPDU);

        if (response.isSuccessful()) {
            showView(R.id.smartcard_nameContainer);
            setText(R.id.smartcard_name, new String(response.getData()));
        }

        PritanexAPDU readAddressAPDU = new PritanexAPDU(0x00, 0x02, 0x00, 0x00, 0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, readAddressAPDU);

        if (response.isSuccessful()) {
            showView(R.id.smartcard_addressContainer);
            setText(R.id.smartcard_address, new String(response.getData()));
        }

        PritanexAPDU readNumberAPDU = new PritanexAPDU(0x00, 0x11, 0x00, 0x00, 0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, readNumberAPDU);

        if (response.isSuccessful()) {
            showView(R.id.smartcard_idContainer);
            setText(R.id.smartcard_id, new String(response.getData()));
        }

        PritanexAPDU readSexAPDU = new PritanexAPDU(0x00, 0x13, 0x00, 0x00, 0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, readSexAPDU);

        if (response.isSuccessful()) {
            showView(R.id.smartcard_sexContainer);
            setText(R.id.smartcard_sex, new String(response.getData()));
        }

        PritanexAPDU readHeightAPDU = new PritanexAPDU(0x00, 0x17, 0x00, 0x00, 0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, readHeightAPDU);

        if (response.isSuccessful()) {
            showView(R.id.smartcard_heightContainer);
            setText(R.id.smartcard_height, new String(response.getData()));
        }

        PritanexAPDU[] readImageSegmentAPDUs = new PritanexAPDU[] {
                new PritanexAPDU(0x00, 0x07, 0x00, 0x00, 128), new PritanexAPDU(0x00, 0x09, 0x00,
                        0x00, 128),
                new PritanexAPDU(0x00, 0x0B, 0x00, 0x00, 128), new PritanexAPDU(0x00, 0x0D, 0x00,
                        0x00, 128),
                new PritanexAPDU(0x00, 0x19, 0x00, 0x00, 128), new PritanexAPDU(0x00, 0x1B, 0x00,
                        0x00, 128),
                new PritanexAPDU(0x00, 0x1D, 0x00, 0x00, 128), new PritanexAPDU(0x00, 0x1F, 0x00,
                        0x00, 128),
                new PritanexAPDU(0x00, 0x23, 0x00, 0x00, 128)
        };


        ByteArrayOutputStream image = new ByteArrayOutputStream();
        
        showView(R.id.smartcard_progressBar);
        setProgress(R.id.smartcard_progressBar, 0);

        for (int i = 0; i < readImageSegmentAPDUs.length; i++) {
            response = PritanexSmartcard.getInstance().exchangeAPDU(session, readImageSegmentAPDUs[i]);
            image.write(response.getData());
            setProgress(R.id.smartcard_progressBar, ((i * 100) / readImageSegmentAPDUs.length) * 100 / 100);
        }
        
        Bitmap photo = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        try {
            image.close();
        } catch (IOException e) {
        }
        setBitmap(R.id.smartcard_image, photo);
        
        setProgress(R.id.smartcard_progressBar, 100);
        showView(R.id.smartcard_image);
        hideView(R.id.smartcard_progressBar);
        
        int debug = Util.readPref(getActivity(), "DisplayPritanexConfiguration", 0);

        if(debug == 1)
        {
        	runPritanexSmartcardTests(session);
        }
        
        return true;
    }
    
    // Run tests comparable to the ones in Pritanex smartcard tests
    private void runPritanexSmartcardTests(PritanexSmartcardSession session) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
        // Case 1 test of echo interface, this test should pass
        PritanexAPDU case1testGood = new PritanexAPDU(0x00, (byte) 0xAC, 0x55, 0x00);
        PritanexResponseAPDU response = PritanexSmartcard.getInstance().exchangeAPDU(session, case1testGood);
        
        if(!response.isSuccessful()) {
            setText(R.id.smartcard_state, "Case 1 test failed");
            return;
        }

        // Case 1 test of echo interface, this test should fail
        PritanexAPDU case1testBad = new PritanexAPDU(0x00, (byte) 0xAC, 0x54, 0x00);
        
        if (PritanexSmartcard.getInstance().exchangeAPDU(session, case1testBad).isSuccessful()) {
            setText(R.id.smartcard_state, "Case 1 test failed");
            return;
        }

        // Case 4 test of echo interface
        // Build send test with random data
        byte[] data = new byte[255];
        Random rand = new Random();

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) rand.nextInt();
        }

        PritanexAPDU sendTest = new PritanexAPDU(0x00, 0xAB, 0x00, 0x00, data, 0xFF);
        

        PritanexUtil.getHexString(sendTest.getAPDU());
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, sendTest);

        if (!response.isSuccessful() || !Util.compareArrays(response.getData(), data)) {
            setText(R.id.smartcard_state, "Send test failed");
            return;
        }
 
        // Receive test of echo interface.
        // Expects 256 bytes counting up from 0 in the response data
        PritanexAPDU receiveTest = new PritanexAPDU(0x00, (byte) 0xAA, 0x00, 0x00, new byte[] { 0x00, 0x00, 0x00, 0x01 }, 0x0);
        response = PritanexSmartcard.getInstance().exchangeAPDU(session, receiveTest);

        if (!response.isSuccessful() || response.getData().length != 256) {
            setText(R.id.smartcard_state, "receive test failed");
            return;
        }

        for (int i = 0; i < 256; i++) {
            if (Util.unsigned(response.getData()[i]) != i) {
                setText(R.id.smartcard_state, "receive test failed");
                return;
            }
        }
        
        setText(R.id.smartcard_state, "All smartcard tests passed");
    }

    /**
     * Clears contents of the demo UI
     */
    private void clear()
    {
        setText(R.id.textViewStatus, "Smartcard absent");
        setText(R.id.smartcard_state, "");
        setText(R.id.smartcard_atr, "");
        setText(R.id.smartcard_cardType, "");
        setText(R.id.smartcard_name, "");
        setText(R.id.smartcard_id, "");
        setText(R.id.smartcard_sex, "");
        setText(R.id.smartcard_height, "");
        setText(R.id.smartcard_address, "");
        hideView(R.id.smartcard_dataContainer);
        hideView(R.id.smartcard_cardTypeContainer);
        hideView(R.id.smartcard_nameContainer);
        hideView(R.id.smartcard_idContainer);
        hideView(R.id.smartcard_sexContainer);
        hideView(R.id.smartcard_heightContainer);
        hideView(R.id.smartcard_addressContainer);
        hideView(R.id.smartcard_progressBar);
        hideView(R.id.smartcard_image);
    }
    
    /**
     * Does any processing on an inserted smartcard. If no smartcard is inserted then the UI is
     * cleared.
     */
    private void doCardProcessing() {
        try {
         
	    	// If a smartcard is not present then don't bother doing any of this
	        // processing	        
	    	if (!PritanexSmartcard.getInstance().isSmartcardInserted()) {
	        	clear();
	            return;
	        }

	    	Logging.log("Inside doCardProcessing");
            setText(R.id.textViewStatus, "Smartcard present");
            showView(R.id.textViewStatus);
         
	    	// We must power the smartcard on and retrieve its ATR in order to
	        // establish the session. Once a session has been established other
	        // functions can be called that communicate with the smartcard	        
	        PritanexSmartcardSession session = PritanexSmartcard.getInstance().startSession();
	
	        // Try to switch the card to the faster PPS speed of 0x18
	        final int EMV_FAST_BAUD = 0x18;
	        try
	        {
	            PritanexSmartcard.getInstance().exchangePPS(session, EMV_FAST_BAUD);
	        }
	        catch(PritanexSmartcardException e)
	        {
	            // If a smartcard does not support the PPS speed then the
	            // session is restarted
				Logging.log("Smartcard does not support PPS 0x18, restarting session to proceed.");	            
	            session = PritanexSmartcard.getInstance().startSession();        // restart session
	        }

	        // First check for Pritanex test card
	        // If a Pritanex demo card is inserted into the terminal then
	        // this will be detected and tested. The Pritanex demo card
	        // is not an EMV card.
	        // When a Pritanex demo card is detected, the information is read from
	        // it and displayed in the UI.
	        if (checkPritanexDemoCard(session)) {
	            return;
	        }

	        // Now check to see if this is an EMV card
	        if (checkEMVCard(session)) {
	            return;
	        }
	        		
	        // Looks like it wasn't an EMV card
	        doNonEMVCardProcessing(session);
         
        } catch (Exception e) {
            setText(R.id.smartcard_atr, e.toString());
        }
    }

    /**
     * Formats the account number with spaces every 4 characters
     * 
     * @param pan the account number
     * @return the account number formatted using spaces
     */
    private String formatAccountNumberWithSpaces(String pan) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < pan.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                output.append(' ');
            }
            output.append(pan.charAt(i));
        }

        return output.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.pritanex.ui.demos.PritanexDemoFragment#pritanexConnectedEvent()
     */
    @Override
    public void pritanexConnectedEvent() {
        new Thread() {
            public void run() {
            }
        }.start();
    }

}
