package com.melritra.audioic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

/**
 * Background thread that streams stereo 16-bit PCM at 44100 Hz; it plays a silent buffer until
 * modulate() queues samples, then plays those once.
 */
final class AudioPlayer extends Thread {  
	// States of the bit encoder
	enum BitState{
		STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE, DECODENEW
	}
	
	private short[] pcmBuffer;
	private AudioTrack audioTrack;
	private boolean hasPendingData = false;
	private Handler handler;
	private boolean running = true;
	private short[] pendingSamples = null;
	private int bufferSize;
	private static boolean enabled = false;
	private static int samplesPerBit = 4;
	
	/**
	 * Constructor
	 * @param handler
	 * handler for the messages
	 * @param enabled
	 * whether the audio is enabled or not
	 */
	public AudioPlayer(Handler handler, boolean enabled) {
		this.handler = handler;
		setEnabled(enabled);
	}
	
	@Override
	public final void run() {
		pcmBuffer = new short[50000]; 
		
		// The minimum buffer size is in bytes but is used below as a count of shorts, so each
		// write covers twice the minimum length.
		bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		
		// Initialize buffer with zeros
		for (int i = 0; i < bufferSize; i+=2) {
			if (isEnabled()) {
				pcmBuffer[i] = 0;
				pcmBuffer[i+1] = 0;
			} else { 
				pcmBuffer[i] = 0;
				pcmBuffer[i+1] = 0;
			}
		}
		audioTrack.play();
		// Tells the handler that playback has started; the what and arg values are read by the
		// receiving side.
		Message mes = handler.obtainMessage(65283, 31, -1);
		mes.sendToTarget();
		// Writes block until the track accepts the data, which paces this loop; it only ends after
		// requestStop() and the write in progress returns.
		while (running) {
			if (hasPendingData) {
				writePending();
			} else {
				audioTrack.write(pcmBuffer, 0, bufferSize);
			}
		}
		audioTrack.stop();
		super.run();
	}
	
	public final void requestStop() {
		running = false;
	}
	/**
	 * Enables/disables the audio 
	 * @param enabled  true to enable, false to disable
	 */
	public static void setEnabled(boolean enabled) {
		AudioPlayer.enabled = enabled;
	}
	
	/**
	 * Tells if the audio is enabled or not
	 * @return true if enabled, false otherwise
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Writes every full chunk of pendingSamples, then one chunk whose start holds the remainder
	 * and whose tail keeps the silence from pcmBuffer. Example: 2500 samples with bufferSize 1000
	 * give two full chunks plus a chunk of 500 pending samples and 500 silent ones.
	 */
	private void writePending() {
		// buffer: part of the data that is not played now:
		short[] buffer = new short[bufferSize];
		// intermediate step to not lose the information of the buffer for later playback
		System.arraycopy(pcmBuffer, 0, buffer, 0, bufferSize);
		if (pendingSamples == null || pendingSamples.length == 0) {
			// if there is nothing to play
			hasPendingData = false;
			return;
		} else {
			int length = pendingSamples.length;
			// Number of chunks written, counting a partial last chunk; exactly divisible input
			// writes no extra chunk.
			int numArrays = length / bufferSize;
			if (length % bufferSize > 0) {
				System.arraycopy(pendingSamples, length - length % bufferSize, buffer, 0, length % bufferSize);
			}
			if (length % bufferSize > 0) {
				numArrays += 1;
			}
			int tempLength = length;
			for (int i = 0; i < numArrays; i++) {
				if (tempLength >= bufferSize) {
					audioTrack.write(pendingSamples, length-tempLength, bufferSize);
					tempLength -= bufferSize;
				} else {
					audioTrack.write(buffer, 0, bufferSize);
				}
			}
			pendingSamples = null;
			
			hasPendingData = false;
		}
	}

	/**
	 * Encodes the given bytes into stereo samples and queues them for playback
	 */
	public final synchronized void modulate(byte[] data) {
		if (data==null) { return; }
		float[] sample = new float[AudioPlayer.samplesPerBit];
		
		// length = number of bytes in init-param
		int length = data.length;
		BitState nextBitDecoded = BitState.STARTBIT;
		byte smBit = 1;
		byte nextBit = 0;
		
		// A new bit is chosen once mod reaches deckey, i.e. every samplesPerBit frames.
		int deckey = AudioPlayer.samplesPerBit;
		int bitcounter = 0;
		int byteIndex = 0;
		int mask = 0;
		int mod = 0;
		// Sized for 40 frames per byte with two shorts per frame; the shift binds after the
		// multiply, so this is length*80.
		short[] manchDataAll = new short[length * 40 << 1];
		
		for (int i = 0; i < manchDataAll.length; i += 2) {
			if (mod >= deckey) {
				// next state decode new bit
				if (bitcounter >= 10) {
					// byte complete
					nextBitDecoded = BitState.STARTBIT;
				} else {
					// next bit is reached
					nextBitDecoded = BitState.NEXTBIT;
				}
			}
			
			switch (nextBitDecoded) {
			// Falls through into NEXTBIT so the start bit is emitted in the same frame; byteIndex
			// wraps to 0 after the last byte, though the output ends after exactly one pass.
			case STARTBIT:
				// it was a start bit
				byteIndex++;
				mask = data[byteIndex - 1];
				if (byteIndex >= length) {
					// wrap around to the first byte
					byteIndex = 0;
				}
				// in all cases a start bit starts bitcounter to 0
				bitcounter = 0;
			case NEXTBIT:
				// compute the next bit
				if (bitcounter == 0) {
					// start bit is 0
					nextBit = 0;
				} else {
					// if not read the bit number bitcounter (lowest bit is read first)
					int tmpmask = bitcounter;
					if (tmpmask < 9) {
						// if databyte bits
						tmpmask--;
						nextBit = (byte) ((mask >> tmpmask) & 1); // bitnumber
					} else {
						// stop bit
						nextBit = 1;
					}
				}
				// The bit levels are chosen from sample[3], the last level of the previous bit, so
				// each new bit starts opposite to where the last one ended; 0 gives a mid-bit
				// transition, 1 a steady level.
				if (nextBit == smBit) { // same bit as before
					if (nextBit == 0) {
						// case 0-0
						for (int y = 0; y < AudioPlayer.samplesPerBit; y++) {
							if (sample[3] == 1.0f) {
								sample[0] = -1.0f;
								sample[1] = -1.0f;
								sample[2] = 1.0f;
								sample[3] = 1.0f;
							} else {
								sample[0] = 1.0f;
								sample[1] = 1.0f;
								sample[2] = -1.0f;
								sample[3] = -1.0f;
							}
						}
					} else {
						// case 1-1
						for (int y = 0; y < AudioPlayer.samplesPerBit; y++) {
							if (sample[3] == 1.0f) {
								sample[y] = -1.0f;
							} else {
								sample[y] = 1.0f;
							}
						}
					}
				} else { // bit differs from the previous one
					if (nextBit == 0) {
						// case 1-0
						for (int y = 0; y < AudioPlayer.samplesPerBit; y++) {
							if (sample[3] == 1.0f) {
								sample[y] = -1.0f;
							} else {
								sample[y] = 1.0f;
							}
						}
					} else {
						// case 0-1
						for (int y = 0; y < AudioPlayer.samplesPerBit; y++) {
							if (sample[3] == 1.0f) {
								sample[0] = -1.0f;
								sample[1] = -1.0f;
								sample[2] = 1.0f;
								sample[3] = 1.0f;
							} else {
								sample[0] = 1.0f;
								sample[1] = 1.0f;
								sample[2] = -1.0f;
								sample[3] = -1.0f;
							}
						}
					}
				}
				bitcounter++;
				nextBitDecoded = BitState.SAMEBIT;
				mod = 0;
				deckey = AudioPlayer.samplesPerBit;
			// Falls through so the first frame of a new bit is written at once.
			case SAMEBIT:
				// left channel gets the sample, right channel the inverted sample
				manchDataAll[i] = (short) (32767f * (sample[mod % AudioPlayer.samplesPerBit]));
				manchDataAll[i + 1] = (short) (-32767f * (sample[mod % AudioPlayer.samplesPerBit]));
				mod++;
				break;
			default:
				break;
			}
			smBit = nextBit;
		}
		// Read by the playback thread without synchronization; a new call replaces samples that
		// have not been written yet.
		pendingSamples = manchDataAll;
		hasPendingData = true;
	}

	/**
	 * Sets the audio volume
	 * @param volume set this value to true to turn the volume up, false to turn
	 *  the volume down
	 */
	public final void setVolume(boolean volume) {
		float maxVolume = AudioTrack.getMaxVolume();
		float minVolume = AudioTrack.getMinVolume();
		// Sets the volume to the maximum or minimum possible value accordingly
		if (volume) {
			audioTrack.setStereoVolume(maxVolume, maxVolume);
		} else {
			audioTrack.setStereoVolume(minVolume, minVolume);
		}
	}
}
