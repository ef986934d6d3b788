/*
 * Checks that the app listens on the microphone only after the user says the plug is the smartcard
 * reader, and stops when the plug is pulled out. The source set before start remembers any
 * recorder that reads, so microphone stays null until something listens.
 */
package com.pritanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioJackTest {
	private final AppHost host = new AppHost();
	/** The recorder that last listened on the microphone, which hears silence in real time. */
	private volatile AudioRecord microphone;

	@After
	public void tearDown() {
		// Unplugs before stop even when the test failed midway.
		host.command("headset 0");
		host.stop();
	}

	@Test
	public void theReaderListensOnlyWhenThePlugIsSaidToBeTheSmartcardReaderUntilItIsPulledOut() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				microphone = record;
				// Sleeps as long as the samples last at the recorder's rate, e.g. 4410 shorts at
				// 44100 Hz take 100 ms.
				Util.sleep(sizeInShorts * 1000L / record.getSampleRate());
				return sizeInShorts;
			}
		});
		host.start();
		host.command("headset 1");
		assertTrue(host.screen().contains("Please choose the device which has been plugged into the audio jack."));
		host.tap("Headphones");
		host.waitFor(1);
		assertNull(microphone);

		host.command("headset 1");
		host.tap("Smartcard reader");
		host.waitFor(1);
		assertEquals(44100, microphone.getSampleRate());
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());

		host.command("headset 0");
		host.waitFor(2);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.getRecordingState());
	}
}
