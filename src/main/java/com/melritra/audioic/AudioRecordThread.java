/*
 * Records 16-bit audio samples and decodes bytes from the spacing of the signal's zero crossings,
 * then frames those bytes into payloads for a handler. One long half-period is a 1 bit and two
 * short ones in a row are a 0 bit. Each byte is a 0 start bit, eight data bits sent least
 * significant first, and a 1 stop bit. Completed bytes are scanned for two marker bytes followed
 * by a two-byte length. The payload and an XOR checksum byte are then collected, and a matching
 * frame is posted as message 65281. The loop runs until stopRecording.
 */
package com.melritra.audioic;

import android.media.AudioRecord;
import android.os.Handler;
import android.util.Log;

final class AudioRecordThread extends Thread {
    /**
     * Public and static, and overwritten by each constructor, so the most recently built instance
     * sets the rate for all of them.
     */
    public static int sampleRate = 22050;
    /**
     * These three are static and so shared by every instance; resetFrame clears the two frame
     * counters.
     */
    private static int byteIndex = 0;
    private static int frameLength = 0;
    private static int pulseState = 0;
    private short Last_sample;
    /**
     * Shift register of the last five decoded bytes, with the newest at index 0.
     */
    private byte[] headerBytes = new byte[5];
    private byte[] frameBytes = new byte[512];
    private short Last_last_sample;
    private short audio_sample = 0;
    private short[] audio_sbuffer = null;
    private byte audio_sbyte = (byte) 0;
    /**
     * Counts the samples since the last zero crossing, capped at 50.
     */
    private int audio_sloops = 0;
    /**
     * Position of the current bit within a byte; 0 means no start bit has been seen yet.
     */
    private int bSize;
    private int binaryLoops;
    private Handler handler;
    private boolean pulseFound = false;
    private boolean pulseIsFlipped = false;
    private AudioRecord record;
    /**
     * Volatile, because stopRecording writes it from another thread.
     */
    private volatile boolean recording;
    private int volume;

    public AudioRecordThread(Handler handler, int SampleRate, boolean MicIn, int Volume) {
        this.recording = true;
        this.volume = 0;
        this.handler = handler;
        sampleRate = SampleRate;
        this.volume = Volume;
    }

    public static void setFlag(boolean acrdata) {
    }

    public final void stopRecording() {
        this.recording = false;
    }

    @Override
    public final void run() {
        this.bSize = AudioRecord.getMinBufferSize(sampleRate, 2, 2);
        // getMinBufferSize returns ERROR_BAD_VALUE (-2) for unsupported parameters; in that case
        // the thread posts 65286 and ends without recording.
        if (this.bSize != -2) {
            // The recorder's buffer is twice the minimum byte size, while each read asks for bSize
            // samples.
            this.record = new AudioRecord(1, sampleRate, 2, 2, this.bSize << 1);
            this.audio_sbuffer = new short[this.bSize];
            this.record.startRecording();
            this.handler.obtainMessage(65282, 47, -1).sendToTarget();
            Log.e("AudioRecordThread", "run() AudioRecordThread");
            while (this.recording) {
                if (this.record.read(this.audio_sbuffer, 0, this.bSize) > 0) {
                    for (int sampleIndex = 0; sampleIndex < this.bSize; sampleIndex++) {
                        // volume is added as an offset that moves the zero-crossing threshold; the
                        // sum is narrowed to short, so it wraps outside -32768 to 32767.
                        this.audio_sample = (short) (this.audio_sbuffer[sampleIndex] + ((short) this.volume));
                        // a zero crossing of the signal in either direction
                        this.pulseIsFlipped = (this.audio_sample < (short) 0 && this.Last_sample >= (short) 0)
                                || (this.audio_sample > (short) 0 && this.Last_sample <= (short) 0);
                        if (this.pulseIsFlipped) {
                            // An interval under 2 or over 8 samples is treated as noise and drops
                            // any byte in progress.
                            if (this.audio_sloops < 2 || this.audio_sloops > 8) {
                                pulseState = 0;
                                this.audio_sloops = 0;
                                this.binaryLoops = 0;
                            } else if (this.audio_sloops > 4) {
                                if (pulseState == 1) {
                                    pulseState = 0;
                                    this.binaryLoops++;
                                    // Reaching 10 on a 0 bit means the stop bit was 0, so the byte
                                    // is dropped and bit sync starts over.
                                    if (this.binaryLoops > 9) {
                                        this.binaryLoops = 0;
                                        this.audio_sloops = 0;
                                    } else {
                                        this.audio_sbyte = (byte) ((this.audio_sbyte & 255) >> 1);
                                    }
                                } else if (this.binaryLoops > 0) {
                                    this.binaryLoops++;
                                    if (this.binaryLoops < 10) {
                                        this.audio_sbyte = (byte) ((this.audio_sbyte & 255) >> 1);
                                        this.audio_sbyte = (byte) (this.audio_sbyte | 128);
                                    } else {
                                        this.binaryLoops = 0;
                                        int receivedByte = this.audio_sbyte;
                                        if (!this.pulseFound) {
                                            for (int i2 = 4; i2 > 0; i2--) {
                                                this.headerBytes[i2] = this.headerBytes[i2 - 1];
                                            }
                                            this.headerBytes[0] = (byte) receivedByte;
                                            // The header matches when the two older bytes are 101
                                            // then 86. The two newest bytes form a big-endian
                                            // length, so 1 then 2 gives 258.
                                            if (this.headerBytes[3] == (byte) 101 && this.headerBytes[2] == (byte) 86) {
                                                int length = ((this.headerBytes[1] & 255) << 8) + (this.headerBytes[0] & 255);
                                                // frameBytes keeps one extra slot at index 0, so lengths up
                                                // to 511 fit.
                                                if (length + 1 <= this.frameBytes.length) {
                                                    frameLength = length;
                                                    byteIndex = 0;
                                                    this.pulseFound = true;
                                                }
                                            }
                                        }
                                        // This runs in the same pass that matched the header, so
                                        // frameBytes[0] receives the low length byte itself. The
                                        // next frameLength bytes fill frameBytes[1..frameLength].
                                        if (this.pulseFound && frameLength >= 2) {
                                            if (byteIndex < frameLength + 1) {
                                                this.frameBytes[byteIndex++] = (byte) receivedByte;
                                            } else if (byteIndex == frameLength + 1) {
                                                // Checksum is the XOR of 51, both length bytes and
                                                // payload bytes frameBytes[1..length]; it must equal the
                                                // next received byte.
                                                int calcHash = 51 ^ ((this.headerBytes[1] & 255) ^ (this.headerBytes[0] & 255));
                                                for (int i3 = 0; i3 < frameLength; i3++) {
                                                    calcHash ^= this.frameBytes[i3 + 1];
                                                }
                                                if (((byte) calcHash) == receivedByte) {
                                                    // The payload skips frameBytes[0], which holds the first
                                                    // byte after the header.
                                                    this.handler.obtainMessage(65281, 15, (byte) ((((((receivedByte ^ 101) ^ 86) ^ frameLength) ^ 166) ^ 170) ^ 255), ArrayUtil.subArray(this.frameBytes, 1, frameLength)).sendToTarget();
                                                }
                                                // Frame state is cleared whether or not the checksum
                                                // matched, so the header search starts again.
                                                frameLength = 0;
                                                byteIndex = 0;
                                                this.pulseFound = false;
                                            }
                                        }
                                    }
                                }
                                this.audio_sloops = 0;
                            } else if (pulseState == 0) {
                                pulseState = 1;
                            } else {
                                pulseState = 0;
                                this.audio_sloops = 0;
                                this.binaryLoops = 0;
                            }
                        }
                        // The cap keeps the counter bounded during silence; since 50 is above 8,
                        // the next crossing still counts as noise.
                        if (this.audio_sloops < 50) {
                            this.audio_sloops++;
                        }
                        this.Last_last_sample = this.Last_sample;
                        this.Last_sample = this.audio_sample;
                    }
                }
            }
            // The recorder is released only after the loop exits, and stopRecording takes effect
            // only after the current buffer has been fully processed.
            this.record.stop();
            this.record.release();
            this.record = null;
        } else {
            this.handler.obtainMessage(65286).sendToTarget();
        }
        super.run();
    }

    /**
     * Abandons a partial frame and goes back to the header search; headerBytes and the bit state
     * are left as they are.
     */
    public final void resetFrame() {
        frameLength = 0;
        byteIndex = 0;
        this.pulseFound = false;
    }
}
