package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * The Magstripe class supports Magstripe Reading by connecting to the PritanexService. It is a
 * singleton.
 * 
 */
public final class PritanexMagstripe {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private final static PritanexMagstripe instance = new PritanexMagstripe();
    /**
     * One shared list serves both the decoded and the raw read events.
     */
    private static final EventListenerList<PritanexMagstripeListener> eventHandlers = new EventListenerList<PritanexMagstripeListener>();

    private PritanexMagstripe() {
    }

    /**
     * Get the singleton instance of the magstripe class.
     * 
     * @return The Magstripe instance
     */
    public static PritanexMagstripe getInstance() {
        return instance;
    }

    /*************************************
     * Event methods
     *************************************/

    static void dispatchMagstripeReadEvent(final byte[] track1, final byte[] track2,
            final byte[] track3) {
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexMagstripeListener>() {
            public void run(PritanexMagstripeListener listener) {
                listener.magstripeReadEvent(track1, track2, track3);
            }
        });
    }

    /**
     * Raw tracks go through the same listener list, so every listener receives both kinds of
     * event.
     */
    static void dispatchMagstripeRawReadEvent(final byte[] track1raw, final byte[] track2raw,
            final byte[] track3raw) {
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexMagstripeListener>() {
            public void run(PritanexMagstripeListener listener) {
                listener.magstripeRawReadEvent(track1raw, track2raw, track3raw);
            }
        });
    }

    /**
     * Add event listeners to this class in order to pick up the magstripe events.
     * 
     * @param listener The listener to add
     */
    public void addEventListener(PritanexMagstripeListener listener) {
        eventHandlers.addListener(listener);
    }

    /**
     * Remove event listeners from this class.
     * 
     * @param listener The listener to remove
     */
    public void removeEventListener(PritanexMagstripeListener listener) {
        eventHandlers.removeListener(listener);
    }

    /**
     * Test scanner to see if magstripe is supported. Function is intended to allow a GUI depending
     * on if Magstripe is supported in hardware.
     * 
     * @return True if supported
     * 
     */
    public boolean isMagstripeSupported() {
        boolean ret = false;
        try {
            // A dead service yields false, while any other remote failure throws the unchecked
            // PritanexNotOpenException.
            ret = PritanexRemote.getServiceAPI().Magstripe_isMagstripeSupported(Pritanex.getToken());
        } catch (DeadObjectException e) {
            // ignore return false - no PritanexService is connected
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        return ret;
    }

    /**
     * 
     * Iterates through track to check if it is empty
     * 
     * @param track the track to check
     * @return true if track is empty else false
     */
    static boolean isEmptyTrack(byte[] track) {
        // An empty array counts as empty and returns true; a null array throws
        // NullPointerException.
        for (int i = 0; i < track.length; ++i) {
            if (track[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the absolute bit index of the highest set bit, counting bit 0 of byte 0 as index 0,
     * or -1 if every byte is zero. Example: for {0x00, 0x05}, byte 1 is 0b101, three shifts empty
     * it, and the result is 1*8 + 3 - 1 = 10.
     */
    static int findLastOneBit(byte[] rawTrack) {
        for (int i = rawTrack.length - 1; i >= 0; --i) {
            if (rawTrack[i] != 0) {
                int numNonZero = 0;
                // Counts shifts until the unsigned byte reaches zero, which gives the 1-based
                // position of its top set bit.
                while ((Util.unsigned(rawTrack[i]) >>> numNonZero) != 0) {
                    ++numNonZero;
                }
                return i * 8 + numNonZero - 1;
            }
        }
        return -1;
    }

    /**
     * Scans from the first byte. The loop counts left shifts, masked to 8 bits, until the byte
     * clears. Example: for {0x04}, three shifts clear it, and 0*8 + 8 - 3 = 5.
     */
    static int findFirstOneBit(byte[] rawTrack) {
        for (int i = 0; i < rawTrack.length; ++i) {
            if (rawTrack[i] != 0) {
                int numZero = 0;
                while ((Util.unsigned(rawTrack[i]) << numZero & 0xFF) != 0) {
                    ++numZero;
                }
                // This yields 8 minus the number of trailing zeros in the first non-zero byte, not
                // an LSB-first bit index.
                return i * 8 + 8 - numZero;
            }
        }
        return -1;
    }

    /**
     * Utility function for reversing bitstream
     * 
     * @param bitstream encoded bitstream to be converted to regular bitstream
     * @return Bitstream assembled from bitstream
     */

    public static byte[] reverseBitstream(byte[] bitstream) {
        // Java already zero-fills new arrays, so the explicit clear below only restates that.
        byte[] rawTrack = new byte[bitstream.length];
        for (int i = 0; i < rawTrack.length; ++i)
            rawTrack[i] = 0;

        // The empty check skips the loop; findLastOneBit would otherwise return -1, and an
        // all-zero input comes back as all zeros.
        if (!isEmptyTrack(bitstream)) {
            int rawBit = 0;

            // Walks from the highest set bit down to bit 0, writing each bit to the next low
            // position of the output, so the bit order is mirrored. Leading zero bits above the
            // last one-bit are dropped and the output keeps the input length.
            for (int bit = findLastOneBit(bitstream); bit >= 0; --bit, ++rawBit) {
                byte flag = (byte) (Util.unsigned(bitstream[bit / 8]) >>> (bit % 8) & 1);
                rawTrack[rawBit / 8] = (byte) ((Util.unsigned(rawTrack[rawBit / 8])) | (flag << (rawBit % 8)));
            }

        }
        return rawTrack;
    }

    /**
     * Utility function for convert bitstream to bytestream
     * 
     * @param input Bitstream
     * @param bitsPerByte Bits per byte
     * @return Encoded bytestream
     */
    public static byte[] convertBitstreamToBytes(byte[] input, int bitsPerByte) {

        // The +1 leaves room for a trailing partial group. Example: 3 input bytes at 5 bits per
        // byte give 24/5 + 1 = 5 output bytes. A bitsPerByte of 0 throws ArithmeticException.
        byte[] output = new byte[input.length * 8 / bitsPerByte + 1];
        int bytestreamIdx = 0; // index in to output bytestream
        int inputBitCount = 0; // index in to input in bits
        for (int inputIdx = 0; inputIdx < input.length; inputIdx++) {
            for (int i = 0; i < 8; i++) {
                // The input bit is read LSB first, and a signed byte is harmless here because only
                // the lowest bit is kept after masking with 1.
                int bit = (input[inputIdx] >>> i) & 1;
                // Packs each group of bitsPerByte input bits into the low bits of one output byte,
                // LSB first; a final incomplete group stays in the last output byte.
                output[bytestreamIdx] |= (bit << (inputBitCount));
                inputBitCount++;
                if (inputBitCount == bitsPerByte) {
                    inputBitCount = 0;
                    bytestreamIdx++;
                }
            }
        }
        return output;
    }
}
