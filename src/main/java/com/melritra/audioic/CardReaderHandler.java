/*
 * Runs a message-driven protocol that turns requests into byte frames, plays them through
 * AudioPlayer and matches replies decoded by AudioRecordThread back to the command that is
 * waiting. Startup records audio until both detection messages arrive, then CommandSenderThread
 * repeats a handshake until a reply stops it. If nothing answers, the handler restarts the
 * recorder at the next sample rate and offset. Working settings are saved to SharedPreferences so
 * later runs can skip the search. Results, timeouts and failures go back to AudioHandler as
 * messages, and TimeoutTask clears the waiting command when no reply arrives in time.
 */
package com.melritra.audioic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Its state is changed from the handler thread by handleMessage and from the worker threads
 * CommandSenderThread and CommandTestTask, which set pendingCommand, busy and channel directly.
 */
class CardReaderHandler extends Handler {
	private static final String TAG = CardReaderHandler.class.getSimpleName();

	// Trailer appended to ordinary command frames
	private static final byte[] ZERO_PAD = new byte[3];
	// Trailer appended to key update frames instead of ZERO_PAD
	private static final byte[] KEY_BYTES = new byte[] { (byte) 0xEA, 0x51, (byte) 0xEA, 0x51, 0x01, (byte) 0x81, (byte) 0xB1, 0x61,
			0x56, 0x01, (byte) 0x8B, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8B, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8B, (byte) 0xB9,
			0x00, 0x00, 0x00 };

	private AudioHandler audioHandler;

	private CommandSenderThread commandThread;
	private AudioRecordThread recorder;
	private AudioPlayer sender;
	private OvertimeTimer overtimeTimer;

	/**
	 * Index 0 is set by message 0xFF03 and index 1 by 0xFF02; tryStart acts only when both are
	 * true. Retries reset only index 1, so index 0 stays set after the first detection.
	 */
	private boolean[] channelDetected;

	/**
	 * Set only by tryStart and cleared by each restart; while false, every command case is
	 * ignored.
	 */
	private boolean ready = false;
	/**
	 * Every command case needs this flag. Message 6 with false clears it, so later commands are
	 * dropped until a handshake sets it again.
	 */
	private boolean awaitingReply = false;
	/**
	 * True while a CommandSenderThread is running; case 3 refuses to start a second one.
	 */
	private boolean busy = false;

	/**
	 * -1 means nothing is waiting. Reply handling forwards a reply only when its code equals this
	 * value; the value -68 used by the sender thread is the byte 0xBC (256 - 68 = 188).
	 */
	private byte pendingCommand = -1;
	private byte lastState = 0;
	/**
	 * Static, so requestReset can set it before any instance exists; the next message 1 consumes
	 * it.
	 */
	private static boolean resetPending = false;
	private SharedPreferences prefs = null;
	private int sampleRate = 44100;
	private boolean directMode = false;
	private int channel = 1;
	/**
	 * When true, a successful handshake does not call saveSettings, the sender thread takes the
	 * shorter probe path, and the first failure in switchSampleRate ends the search.
	 */
	private boolean restoredFromPrefs = false;
	private boolean encrypted = true;
	private boolean probing = false;
	private int offset = 0;
	/**
	 * Tried in order by switchSampleRate; offsetIndex starts at -1, so its first increment selects
	 * index 0 (1000).
	 */
	private int offsetCandidates[] = new int[] { 1000, 2500 };
	private int offsetIndex = -1;
	/**
	 * Static timeout passed to every OvertimeTimer that sendPacket creates; 0 unless
	 * setOvertimeMillis changes it.
	 */
	private static int overtimeMillis = 0;
	private boolean specialDevice = false;
	/**
	 * Last byte of the 0xBC frame at 22050 Hz; the model-specific retry in 0xFF05 changes it to
	 * 0xE0.
	 */
	private byte challenge = (byte) 0xDE;
	/**
	 * Allows the model-specific retry in 0xFF05 only once; a second failure stops the threads.
	 */
	private int retryCount = 0;
	private Context context;

	/**
	 * Picks the starting sample rate, channel, offset and mode from the "PhoneConfig" preferences
	 * before any thread starts.
	 */
	public CardReaderHandler(AudioHandler audioHandler) {
		this.audioHandler = audioHandler;
		channelDetected = new boolean[2];
		channelDetected[0] = false;
		channelDetected[1] = false;
		context = this.audioHandler.getMyContext();
		prefs = context.getSharedPreferences("PhoneConfig", Context.MODE_PRIVATE);
		// On first run, 44100 is stored and the Build.MODEL comparison chooses between 22050 and
		// 44100 for this session.
		if (!prefs.contains("IInputfreq")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("IInputfreq", 44100);
			editor.commit();
			if (Build.MODEL.equals("")) {
				sampleRate = 22050;
			} else {
				sampleRate = 44100;
			}
		} else {
			// BSpecial marks a device stored by the special path in tryStart; only the rate is
			// restored for it.
			if (!prefs.contains("BSpecial")) {
				// BDirect is written only by saveSettings, so its presence means a full
				// calibration (rate, direct mode, channel, offset) can be reused.
				if (prefs.contains("BDirect")) {
					restoredFromPrefs = true;
					sampleRate = prefs.getInt("IInputfreq", 44100);
					directMode = prefs.getBoolean("BDirect", false);
					channel = prefs.getInt("IChannel", 1);
					offset = prefs.getInt("IOffset", 0);
				} else {
					sampleRate = prefs.getInt("IInputfreq", 44100);
				}
			} else {
				restoredFromPrefs = true;
				sampleRate = prefs.getInt("IInputfreq", 44100);
				specialDevice = true;
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		boolean TmpCardReaderType = true;
		switch (msg.what) {

		// Starts player and recorder; detection then arrives as 0xFF02 and 0xFF03.
		case 1:
			if (resetPending) {
				resetPending = false;
				// A pending reset wipes all preferences; when CardReaderType exists, its value is
				// read first and written back after the clear.
				if (!prefs.contains("CardReaderType")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.clear();
					editor.commit();
					specialDevice = false;
					restoredFromPrefs = false;
					sampleRate = 44100;
				} else {
					TmpCardReaderType = prefs.getBoolean("CardReaderType", true);
					SharedPreferences.Editor editor = prefs.edit();
					editor.clear();
					editor.commit();
					specialDevice = false;
					restoredFromPrefs = false;
					sampleRate = 44100;
					// The second commit on the same editor stores only CardReaderType, since the
					// clear was already committed.
					editor.putBoolean("CardReaderType", TmpCardReaderType);
					editor.commit();
				}
			}
			// Starts the threads only while not ready, so a repeat of message 1 after a successful
			// handshake creates no second pair.
			if (!(ready)) {
				sender = new AudioPlayer(this, directMode);
				recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
				sender.start();
				recorder.start();
			}

			break;
		case 2:
			// Sends the 0x4A frame (the same bytes as case 21), then stops all threads, notifies
			// AudioHandler and quits this looper.
			if (ready) {
				byte[] frame_PowerOff = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x4A };
				byte[] data_PowerOff = ArrayUtil.concat(ArrayUtil.append(frame_PowerOff, checksum(frame_PowerOff)), ZERO_PAD);
				sender.modulate(data_PowerOff);
				// Spins for 1000 ms on the handler thread; no other message is handled during that
				// time.
				long startTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - startTime < 1000) {
				}
				if (commandThread != null && commandThread.isAlive()) {
					commandThread.stopRunning();
				}
				if (sender != null && sender.isAlive()) {
					sender.requestStop();
				}
				if (recorder != null && recorder.isAlive()) {
					recorder.stopRecording();
				}
				audioHandler.obtainMessage(2).sendToTarget();
				// After quit the looper processes no further messages, so this instance cannot be
				// restarted.
				Looper.myLooper().quit();
			}
			break;
		case 3:
			// For an ordinary device a new CommandSenderThread runs the handshake. For a special
			// device the recorder flag is set and AudioHandler is told the link is up without any
			// handshake.
			if (ready && !awaitingReply && !busy) {
				sender.setVolume(true);
				if (!specialDevice) {
					commandThread = new CommandSenderThread();
				} else {
					if (recorder != null) {
						AudioRecordThread.setFlag(true);
					}
					awaitingReply = true;
					pendingCommand = -1;
					audioHandler.obtainMessage(1, 0, -1).sendToTarget();
				}
			}
			break;
		case 5:
			// The single-command cases share one pattern: they set pendingCommand to the code so
			// the matching reply is accepted, then send header, code, checksum and ZERO_PAD.
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x30;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
					} else {
						// With an empty frame the checksum is 0, so the packet is four zero bytes:
						// the checksum plus the three ZERO_PAD bytes.
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 6: {
			// msg.obj must be a non-null Boolean. False also clears awaitingReply, which blocks
			// all command cases until the next handshake.
			if (msg.obj == null) {
				throw new IllegalArgumentException("volume == null");
			}

			if (ready) {
				sender.setVolume((Boolean) msg.obj);
				if (!(Boolean) msg.obj) {
					awaitingReply = false;
				}
			}
			break;
		}
		case 7:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = (byte) 0x9B;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, (byte) 0x9B };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 8: {
			if (msg.obj == null) {
				throw new IllegalArgumentException("(KeyKsn) keyKsn == null");
			}

			// msg.obj must be a KeyKsn; any other type fails the cast with ClassCastException.
			KeyKsn keyKsn = (KeyKsn) msg.obj;

			if (ready) {
				if (awaitingReply) {
					pendingCommand = (byte) 0xBE;
					byte[] data_UPDATE_KEY;
					if (encrypted) {
						byte[] frame_UPDATE_KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x2E,
								(byte) 0xBE };
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getOldKey());
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getNewKey());
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getKns());
						frame_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, (byte) 0xFF);

						// command byte, keys, KSN and the 0xFF terminator
						int unShortData_len = 2 + keyKsn.getOldKey().length + keyKsn.getNewKey().length + keyKsn.getKns().length;

						// Index 8 of the frame is the 0xBE byte, so the copy starts at the command
						// and runs through the 0xFF terminator.
						byte[] unShortData = new byte[unShortData_len];
						System.arraycopy(frame_UPDATE_KEY, 8, unShortData, 0, unShortData_len);

						// CRC-16 (polynomial 0xA001) over the copied bytes
						int wCRC = 0;
						int V;
						int CR;
						int len = unShortData.length;
						// Reflected CRC starting at 0: each byte is XORed into the low bits, then
						// 8 right shifts, each XORing 0xA001 when the shifted-out bit was 1.
						for (short nTemp = 0; nTemp < len; nTemp++) {
							wCRC ^= unShortData[nTemp] & 0xFF;
							for (V = 0; V < 8; V++) {
								CR = wCRC & 0x1;
								wCRC = wCRC >> 1;
								if ((CR != 0)) {
									wCRC ^= 0xA001;
								}
							}

						}
						// High CRC byte first, then low; the outer checksum computed next also
						// covers these two bytes.
						frame_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, (byte) (wCRC >> 8));
						frame_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, (byte) (wCRC));
						data_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, checksum(frame_UPDATE_KEY));
					} else {
						// The unencrypted frame has no header and puts a second 0xFF where the
						// encrypted form puts the CRC.
						byte[] frame_UPDATE_KEY = {};
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getOldKey());
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getNewKey());
						frame_UPDATE_KEY = ArrayUtil.concat(frame_UPDATE_KEY, keyKsn.getKns());
						frame_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, (byte) 0xFF);
						frame_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, (byte) 0xFF);
						data_UPDATE_KEY = ArrayUtil.append(frame_UPDATE_KEY, checksum(frame_UPDATE_KEY));
					}
					// KEY_BYTES goes after the checksum, so key frames end with it instead of
					// ZERO_PAD.
					data_UPDATE_KEY = ArrayUtil.concat(data_UPDATE_KEY, KEY_BYTES);
					sendPacket(data_UPDATE_KEY);
				}
			}
			break;
		}
		case 12: {
			// arg1 is the timeout in ms for the 0xA6 reply; nothing is sent, so the reader's own
			// 0xA6 reply is expected. A value of 0 or less leaves no timer, which keeps
			// pendingCommand at 0xA6 after each reply (see the check after the reply switch).
			int myoutmsgValue = msg.arg1;
			if (ready) {
				if (awaitingReply) {
					pendingCommand = (byte) 0xA6;
					setOvertime(myoutmsgValue);
				}
			}

			break;
		}
		case 13:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x32;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x32 };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 14:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x33;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x33 };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 15: {
			// Two length bytes precede the code, and they count the code plus the payload: a
			// 10-byte payload gives 0x00, 0x0B (11).
			byte[] payload = (byte[]) msg.obj;
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x34;
					byte[] frame = {};
					frame = ArrayUtil.append(frame, (byte) ((payload.length + 1) / 256));
					frame = ArrayUtil.append(frame, (byte) ((payload.length % 256) + 1));
					frame = ArrayUtil.append(frame, (byte) 0x34);
					frame = ArrayUtil.concat(frame, payload);
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		}
		case 16:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x42;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x42 };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 17:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x31;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x31 };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 18:
			// msg.obj must be a non-null Boolean; unboxing null throws NullPointerException.
			if ((Boolean) msg.obj) {
				sendStatus((byte) 1);
			} else {
				sendStatus((byte) 0);
			}
			break;
		case 19: {
			// Here the high length byte is payload.length / 256 without the +1 used in case 15;
			// the low byte is still (length % 256) + 1, so 10 bytes give 0x00, 0x0B.
			byte[] payload = (byte[]) msg.obj;
			if (ready) {
				if (awaitingReply) {
					pendingCommand = (byte) 0x80;
					byte[] frame = {};
					frame = ArrayUtil.append(frame, (byte) (payload.length / 256));
					frame = ArrayUtil.append(frame, (byte) ((payload.length % 256) + 1));
					frame = ArrayUtil.append(frame, (byte) 0x80);
					frame = ArrayUtil.concat(frame, payload);
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		}
		case 20: {
			byte[] payload = (byte[]) msg.obj;
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x35;
					byte[] frame = {};
					frame = ArrayUtil.append(frame, (byte) (payload.length / 256));
					frame = ArrayUtil.append(frame, (byte) ((payload.length % 256) + 1));
					frame = ArrayUtil.append(frame, (byte) 0x35);
					frame = ArrayUtil.concat(frame, payload);
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		}
		case 21:
			if (ready) {
				if (awaitingReply) {
					pendingCommand = 0x4A;
					byte[] frame;
					if (encrypted) {
						frame = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x4A };
					} else {
						frame = new byte[] {};
					}
					sendPacket(ArrayUtil.concat(ArrayUtil.append(frame, checksum(frame)), ZERO_PAD));
				}
			}
			break;
		case 0xFF01:
			// reply frame: [command code, state, payload...]
			if (msg.arg1 == 15) {
				// Replies are dropped unless a handshake finished and a command is waiting;
				// lastState keeps arg2 for parseCard.
				if (ready) {
					if (pendingCommand != -1) {
						lastState = (byte) msg.arg2;
						byte[] msgdata = (byte[]) msg.obj;
						if (msgdata == null || msgdata.length < 2) {
							break;
						}
						byte CODE = msgdata[0];
						byte STATE = msgdata[1];
						// Payload length after the code and state bytes; a 2-byte reply gives 0.
						int templen = msgdata.length - 2;
						switch (CODE) {
						case (byte) 0x80:
							if (pendingCommand == (byte) 0x80) {
								if (STATE == (byte) 0xAA) {
									// The pattern used by several codes: state 0xAA forwards the
									// payload, any other state forwards a one-byte array holding
									// only the state.
									audioHandler.obtainMessage(19, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								} else {
									audioHandler.obtainMessage(19, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
											.sendToTarget();
								}
							}
							break;
						case (byte) 0x8B:
							if (pendingCommand == (byte) 0x8B) {
								// Shared by 0x8B and 0x30: while the handshake thread runs, this
								// reply ends it, saves the calibration unless it was restored, and
								// reports success as message 1. Otherwise the reply is an ordinary
								// answer sent as message 5.
								if (commandThread != null && commandThread.isAlive()) {
									commandThread.stopRunning();
									if (!restoredFromPrefs) {
										saveSettings();
									}
									awaitingReply = true;
									pendingCommand = -1;
									audioHandler.obtainMessage(1, 0, -1).sendToTarget();
								} else {
									audioHandler.obtainMessage(5, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								}
							}
							break;
						case (byte) 0x9B:
							if (pendingCommand == (byte) 0x9B) {
								audioHandler.obtainMessage(7, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
										.sendToTarget();
							}
							break;
						case (byte) 0xA6:
							if (pendingCommand == (byte) 0xA6) {
								// Card data needs an accepted state and more than 2 payload bytes.
								// The encrypted form skips two extra bytes and the unencrypted
								// form one; both copies end at the array end. For example, a
								// 60-byte reply copies 56 bytes from index 4, or 57 bytes from
								// index 3.
								if ((STATE == (byte) 0xAA || STATE == (byte) 0xA1 || STATE == (byte) 0xA2) && templen > 2) {
									if (encrypted) {
										audioHandler.obtainMessage(12, STATE & 0xFF, -1,
												parseCard(ArrayUtil.copyRange(msgdata, 4, templen - 2))).sendToTarget();
									} else {
										audioHandler.obtainMessage(12, STATE & 0xFF, -1,
												parseCard(ArrayUtil.copyRange(msgdata, 3, templen - 1))).sendToTarget();
									}
								} else {
									audioHandler.obtainMessage(12, STATE & 0xFF, -1, null).sendToTarget();
								}
							}
							break;
						case (byte) 0xBC:
						case (byte) 0xBD:
							// Acknowledges the frame that sender threads send while probing; state
							// 0xAA stops the thread's wait loops so it moves to the next step.
							if (pendingCommand == (byte) 0xBC || pendingCommand == (byte) 0xBD) {
								if (STATE == (byte) 0xAA) {
									if (commandThread != null && commandThread.isAlive()) {
										commandThread.stopRunning();
									}
								} else {
									DebugUtil.logError(TAG, "CODE_SET_FREQUENCY : state = " + Integer.toHexString(STATE & 0xFF));
								}
							}
							break;
						case (byte) 0xBE:
							if (pendingCommand == (byte) 0xBE) {
								audioHandler.obtainMessage(8, STATE & 0xFF, -1).sendToTarget();
							}
							break;
						case 0x30:
							if (pendingCommand == 0x30) {
								if (commandThread != null && commandThread.isAlive()) {
									commandThread.stopRunning();
									if (!restoredFromPrefs) {
										saveSettings();
									}
									awaitingReply = true;
									pendingCommand = -1;
									audioHandler.obtainMessage(1, 0, -1).sendToTarget();
								} else {
									audioHandler.obtainMessage(5, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								}
							}
							break;
						case 0x31:
							if (pendingCommand == 0x31) {
								audioHandler.obtainMessage(17, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
										.sendToTarget();
							}
							break;
						case 0x32:
							if (pendingCommand == 0x32) {
								if (STATE == (byte) 0xAA) {
									audioHandler.obtainMessage(13, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								} else {
									audioHandler.obtainMessage(13, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
											.sendToTarget();
								}
							}
							break;
						case 0x33:
							if (pendingCommand == 0x33) {
								audioHandler.obtainMessage(14, STATE & 0xFF, -1).sendToTarget();
							}
							break;
						case 0x34:
							if (pendingCommand == 0x34) {
								if (STATE == (byte) 0xAA) {
									audioHandler.obtainMessage(15, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								} else {
									audioHandler.obtainMessage(15, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
											.sendToTarget();
								}
							}
							break;
						case 0x35:
							if (pendingCommand == 0x35) {
								if (STATE == (byte) 0xAA) {
									if (templen > 0) {
										audioHandler.obtainMessage(20, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
												.sendToTarget();
									} else {
										audioHandler.obtainMessage(20, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
												.sendToTarget();
									}
								} else {
									audioHandler.obtainMessage(20, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
											.sendToTarget();
								}
							}
							break;
						case 0x41:
							if (pendingCommand == 0x41) {
								audioHandler.obtainMessage(18, STATE & 0xFF, -1).sendToTarget();
							}
							break;
						case 0x42:
							if (pendingCommand == 0x42) {
								audioHandler.obtainMessage(16, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
										.sendToTarget();
							}
							break;
						case 0x48:
							if (pendingCommand == 0x48) {
								if (STATE == (byte) 0xAA) {
									audioHandler.obtainMessage(22, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 2, templen))
											.sendToTarget();
								} else {
									audioHandler.obtainMessage(22, STATE & 0xFF, -1, ArrayUtil.copyRange(msgdata, 1, 1))
											.sendToTarget();
								}
							}
							break;
						default:
							break;
						}
						// A matching reply clears the waiting command and cancels its timer. The
						// one exception is 0xA6 with no timer, which stays pending so further card
						// replies are still forwarded.
						if (CODE == pendingCommand && awaitingReply) {
							if (pendingCommand != (byte) 0xA6 || overtimeTimer != null) {
								pendingCommand = -1;
							}
							if (overtimeTimer != null) {
								overtimeTimer.shutdown();
								overtimeTimer = null;
							}
						}
					}
				}
			}
			break;
		case 0xFF02:
			// Sets the second detection flag only while not ready, so detection during normal use
			// is ignored.
			if (msg.arg1 == 0x2F) {
				if (!ready) {
					channelDetected[1] = true;
					tryStart();
				}
			}
			break;
		case 0xFF03:
			if (msg.arg1 == 0x1F) {
				if (!ready) {
					channelDetected[0] = true;
					tryStart();
				}
			}

			break;
		case 0xFF05:
			// Sent by CommandSenderThread when the handshake fails. On the Build.MODEL-matched
			// device, the first failure retries at the same rate with challenge 0xE0, and the
			// second stops everything and reports code 1. Other devices move to the next rate.
			if (Build.MODEL.equals("")) {
				if (retryCount <= 0) {
					if (recorder != null && recorder.isAlive()) {
						recorder.stopRecording();
					}
					awaitingReply = false;
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
					retryCount++;
					challenge = (byte) 0xE0;
					probing = true;
					ready = false;
					AudioPlayer.setEnabled(false);
					channel = 1;
					channelDetected[1] = false;
					// A new recorder is needed because the previous one was stopped; detection
					// then leads back into tryStart with probing set.
					recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
					recorder.start();
				} else {
					if (recorder != null && recorder.isAlive()) {
						recorder.stopRecording();
					}
					if (sender != null && sender.isAlive()) {
						sender.requestStop();
					}
					Looper.myLooper().quit();
					audioHandler.obtainMessage(1, 0x01, -1).sendToTarget();
				}
			} else {
				switchSampleRate();
			}
			break;
		case 0xFF06:
			switchSampleRate();
			break;
		default:
			DebugUtil.logDebug(TAG, "case : " + msg.what);
			break;
		}
		super.handleMessage(msg);
	}

	/**
	 * Runs once both detection flags are set. On the first start, AudioHandler decides via message
	 * 3. On probing restarts the handshake or the special setup starts directly; the special path
	 * also stores 22050 and BSpecial.
	 */
	private void tryStart() {
		if (channelDetected[0] && channelDetected[1]) {
			if (!probing) {
				audioHandler.obtainMessage(3, new Boolean(restoredFromPrefs)).sendToTarget();
			} else {
				if (!specialDevice) {
					sender.setVolume(true);
					commandThread = new CommandSenderThread();
				} else {
					if (recorder != null) {
						AudioRecordThread.setFlag(true);
					}
					sampleRate = 22050;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("IInputfreq", sampleRate);
					editor.putBoolean("BSpecial", true);
					editor.commit();
					awaitingReply = true;
					pendingCommand = -1;
					audioHandler.obtainMessage(1, 0, -1).sendToTarget();
				}
			}
			// Set after either path, so later detection messages are ignored until a restart
			// clears it.
			ready = true;
		}
	}

	/**
	 * Cycles the rates, for example starting at 44100 with offset 0: 22050, 32000, 44100/1000,
	 * 22050, 32000, 44100/2500, 22050, 32000, and then -1 or -2 because offsetIndex reaches 2. A
	 * rate of -1 or a restored configuration ends the search with code 1.
	 */
	private void switchSampleRate() {
		if (recorder != null && recorder.isAlive()) {
			recorder.stopRecording();
		}
		awaitingReply = false;
		switch (sampleRate) {
		case 22050:
			sampleRate = 32000;
			break;
		case 32000:
			offsetIndex++;
			if (offsetIndex < offsetCandidates.length) {
				sampleRate = 44100;
				offset = offsetCandidates[offsetIndex];
			} else {
				if (Build.MODEL.equals("")) {
					specialDevice = true;
					sampleRate = -2;
				} else {
					sampleRate = -1;
				}
			}
			break;
		case 44100:
			sampleRate = 22050;
		}
		// A restored configuration is not searched again: one failure stops the player, quits the
		// looper and reports code 1.
		if (restoredFromPrefs || sampleRate == -1) {
			if (sender != null && sender.isAlive()) {
				sender.requestStop();
			}
			Looper.myLooper().quit();
			audioHandler.obtainMessage(1, 0x01, -1).sendToTarget();
		} else {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			probing = true;
			ready = false;
			AudioPlayer.setEnabled(false);
			channel = 1;
			channelDetected[1] = false;

			// A special device restarts at 22050 with offset 0. This includes the -2 outcome,
			// which is replaced here before the recorder sees it.
			if (specialDevice) {
				sampleRate = 22050;
				offset = 0;
			}

			recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
			recorder.start();
		}
	}

	/**
	 * Builds a 0x41 frame with one status byte; the length byte 0x02 counts the code plus the
	 * status.
	 */
	private void sendStatus(byte status) {
		if (ready && awaitingReply) {
			pendingCommand = 0x41;
			byte[] frame_status;
			if (encrypted) {
				frame_status = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x02, 0x41 };
			} else {
				frame_status = new byte[] {};
			}
			byte[] data_status = ArrayUtil.append(frame_status, status);
			data_status = ArrayUtil.append(data_status, checksum(data_status));
			data_status = ArrayUtil.concat(data_status, ZERO_PAD);
			sendPacket(data_status);
		}
	}

	/**
	 * Each sent packet replaces overtimeTimer with a new one using the static timeout. The reply
	 * handler shuts it down on a match, and TimeoutTask reports the miss otherwise.
	 */
	private synchronized void sendPacket(byte[] packet) {
		sender.modulate(packet);
		overtimeTimer = new OvertimeTimer(new TimeoutTask(), overtimeMillis);
	}

	/**
	 * Creates no timer when milli is 0 or less, which lets 0xA6 stay pending after replies.
	 */
	private synchronized void setOvertime(int milli) {
		if (milli > 0) {
			overtimeTimer = new OvertimeTimer(new TimeoutTask(), milli);
		} else {
			overtimeTimer = null;
		}
	}

	/**
	 * The last 53 bytes are fixed fields (6 + 4 + 26 + 4 + 3 + 10), and everything before them is
	 * the encrypted part. For example, an 85-byte input gives 32 encrypted bytes followed by the
	 * fields; inputs under 53 bytes give null.
	 */
	private CardData parseCard(byte[] mdata) {
		if (mdata == null || mdata.length < 53) {
			return null;
		}
		CardData mCardData = new CardData();
		int length = 0;
		mCardData.setEncryptData(ArrayUtil.copyRange(mdata, length, mdata.length - 53));
		length += (mdata.length - 53);
		mCardData.setfCardnumber(new String(ArrayUtil.copyRange(mdata, length, 6)));
		length += 6;
		mCardData.setL4pan(new String(ArrayUtil.copyRange(mdata, length, 4)));
		length += 4;
		mCardData.setName(new String(ArrayUtil.copyRange(mdata, length, 26)));
		length += 26;
		mCardData.setExpiryDate(new String(ArrayUtil.copyRange(mdata, length, 4)));
		length += 4;
		mCardData.setServiceCcode(new String(ArrayUtil.copyRange(mdata, length, 3)));
		length += 3;
		mCardData.setKsn(ArrayUtil.copyRange(mdata, length, 10));
		// The checksum field holds lastState, the arg2 of the reply being parsed.
		mCardData.setCheckSum(new byte[] { lastState });
		return mCardData;
	}

	/**
	 * Runs when the timer expires: it posts message 0 to AudioHandler and drops the waiting
	 * command, so a late reply is no longer forwarded.
	 */
	final class TimeoutTask implements Runnable {
		private CardReaderHandler owner = CardReaderHandler.this;

		@Override
		public final void run() {
			owner.audioHandler.obtainMessage(0, -1, -1).sendToTarget();
			owner.pendingCommand = -1;
		}
	}

	/**
	 * Handshake worker that starts itself in its constructor and marks the handler busy. It sends
	 * probe and command frames at one-second intervals until the handler calls stopRunning on an
	 * acknowledgement, or reports failure with 0xFF05.
	 */
	private final class CommandSenderThread extends Thread {
		private boolean running;
		private CardReaderHandler owner;
		private byte[] data1 = null;
		private byte[] data2Results;
		private byte[] data0;

		public CommandSenderThread() {
			super();
			owner = CardReaderHandler.this;
			running = true;
			busy = true;
			byte[] frame1 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
			data2Results = frame1;
			// data0 is a 0xBC frame whose last byte depends on the rate; 22050 uses the challenge
			// field. data1 stays null for any rate other than the three listed.
			if (sampleRate == 22050) {
				if (encrypted) {
					byte[] frame0 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x02,
							(byte) 0xBC, challenge };
					data0 = frame0;
					byte[] frame1_ = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
					data1 = frame1_;
				} else {
					data0 = new byte[] {};
					data1 = new byte[] {};
				}
			} else {
				if (sampleRate == 44100) {
					if (encrypted) {
						byte[] frame0 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x02,
								(byte) 0xBC, (byte) 0xEE };
						data0 = frame0;
						byte[] frame1_ = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
						data1 = frame1_;
					} else {
						data0 = new byte[] {};
						data1 = new byte[] {};
					}
				} else {
					if (sampleRate == 32000) {
						if (encrypted) {
							byte[] frame0 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x02,
									(byte) 0xBC, (byte) 0xE7 };
							data0 = frame0;
							byte[] frame1_ = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
							data1 = frame1_;
						} else {
							data0 = new byte[] {};
							data1 = new byte[] {};
						}
					}
				}
			}
			// Checksums and ZERO_PAD are added only after the rate-specific frames are chosen, so
			// every branch gets the same trailer.
			data2Results = ArrayUtil.append(data2Results, checksum(data2Results));
			data2Results = ArrayUtil.concat(data2Results, ZERO_PAD);
			data0 = ArrayUtil.append(data0, checksum(data0));
			data0 = ArrayUtil.concat(data0, ZERO_PAD);
			if (data1 != null) {
				data1 = ArrayUtil.append(data1, checksum(data1));
				data1 = ArrayUtil.concat(data1, ZERO_PAD);
			}
			Log.e(TAG, "INPUTFREQ = " + AudioRecordThread.sampleRate);
			// Construction alone starts the run, so callers only need new.
			start();
		}

		/**
		 * Called from the handler thread; each wait loop checks running, so a reply ends the
		 * current one-second wait early.
		 */
		public final void stopRunning() {
			running = false;
			busy = false;
		}

		@Override
		public final void run() {
			super.run();
			// A restored configuration switches to the saved channel (channel 2 first sends the
			// switch frame), then makes up to 3 probes and 3 command attempts.
			if (restoredFromPrefs) {
				if (channel == 1) {
					if (sendProbes()) {
						running = true;
						busy = true;
						if (sendCardCommand()) {
							return;
						}
					}
				} else {
					if (channel == 2) {
						sendStopCommand();
						if (sendProbes()) {
							running = true;
							busy = true;
							if (sendCardCommand()) {
								return;
							}
						}
					}
				}
			} else {
				// A fresh search starts on channel 1 with the 0x56 frame, then tries channel 2
				// with the 0x55 frame if channel 1 gets no acknowledged probe and command.
				channel = 1;
				byte[] frame;
				if (encrypted) {
					frame = new byte[] { 0x00, 0x65, 0x56, 0x00, 0x02, (byte) 0xBD, 0x56 };
				} else {
					frame = new byte[] { 0x00, 0x65, 0x56, 0x02, (byte) 0xBD, 0x56 };
				}
				byte[] data_set_frequency_default = ArrayUtil.append(frame, checksum(frame));
				data_set_frequency_default = ArrayUtil.concat(data_set_frequency_default, ZERO_PAD);
				pendingCommand = (byte) 0xBD;
				sender.modulate(data_set_frequency_default);
				// True means a reply stopped the loop. running is set true again so
				// sendCardCommand can wait for the 0x30 reply, which stops it a second time.
				if (sendRepeated()) {
					if (data1 == null) {
						return;
					}
					running = true;
					busy = true;
					if (sendCardCommand()) {
						return;
					}
				}

				sendStopCommand();
				if (!running) {
					return;
				}

				if (sendRepeated()) {
					if (data1 == null) {
						return;
					}
					running = true;
					busy = true;
					if (sendCardCommand()) {
						return;
					}
				}
			}
			// Reached only when no step got a reply in time; the handler then retries or changes
			// rate.
			owner.obtainMessage(0xFF05).sendToTarget();
			busy = false;
		}

		/**
		 * Returns true as soon as running is false, meaning the handler accepted a reply; false
		 * after 3 unanswered probes, about 3 s.
		 */
		private boolean sendProbes() {
			for (int i = 0; i < 3; i++) {
				if (!running) {
					return true;
				}
				pendingCommand = -68;
				sender.modulate(data0);
				long startTime = System.currentTimeMillis();
				while (running && (System.currentTimeMillis() - startTime < 1000)) {
				}
				if (!running) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Up to 6 probes, about 6 s; from the fourth attempt on, AudioPlayer.setEnabled(true) is
		 * called, and saveSettings later stores that value as BDirect.
		 */
		private boolean sendRepeated() {
			for (int i = 0; i < 6; i++) {
				if (!running) {
					return true;
				}
				if (i > 2) {
					AudioPlayer.setEnabled(true);
				}
				pendingCommand = -68;
				sender.modulate(data0);

				long mcurrentTimeMillis = System.currentTimeMillis();
				while (running && (System.currentTimeMillis() - mcurrentTimeMillis < 1000)) {
				}

				if (!running) {
					return true;
				}

			}

			return false;
		}

		/**
		 * Waits for the 0x30 reply, whose handling stops this thread and reports the successful
		 * handshake.
		 */
		private boolean sendCardCommand() {
			for (int i = 0; i < 3; i++) {
				if (!running) {
					return true;
				}

				pendingCommand = 0x30;
				sender.modulate(data1);

				long startTime = System.currentTimeMillis();
				while (running && System.currentTimeMillis() - startTime < 1000) {
				}
				if (!running) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Records channel 2 before sending, so saveSettings stores the channel that answered.
		 */
		private void sendStopCommand() {
			channel = 2;
			byte[] frame;
			if (encrypted) {
				frame = new byte[] { 0x00, 0x65, 0x56, 0x00, 0x02, (byte) 0xBD, 0x55 };
			} else {
				frame = new byte[] { 0x00, 0x65, 0x56, 0x02, (byte) 0xBD, 0x55 };
			}
			byte[] data_set_frequency_default = ArrayUtil.append(frame, checksum(frame));
			data_set_frequency_default = ArrayUtil.concat(data_set_frequency_default, ZERO_PAD);
			pendingCommand = (byte) 0xBD;
			sender.modulate(data_set_frequency_default);
		}
	}

	// XOR of all bytes from the first 0x65 on
	private static byte checksum(byte[] mbytes) {
		// Bytes before the first 0x65 are skipped. For example, {FF, FF, 65, 56, 00, 01, 30} gives
		// 65 ^ 56 ^ 00 ^ 01 ^ 30 = 02, and an array with no 0x65 gives 0.
		byte mchecksum = 0;
		boolean mcapturing = false;
		for (int i = 0; i < mbytes.length; i++) {
			if (mcapturing || mbytes[i] == 0x65) {
				mcapturing = true;
				mchecksum ^= mbytes[i];
			}
		}
		return mchecksum;
	}

	/**
	 * Sends each test frame 50 times and counts the attempts where the reply handler cleared
	 * pendingCommand to -1 within one second, then reports the counts as message 30.
	 */
	private final class CommandTestTask extends AsyncTask<Object, Object, Object> {
		private CardReaderHandler owner;
		private Map<Byte, Object> testArray;
		private int successCount;
		private ProgressDialog dialog_connect;

		public CommandTestTask() {
			super();
			owner = CardReaderHandler.this;
			testArray = new HashMap<Byte, Object>();
			successCount = 0;

		}

		@Override
		protected final Object doInBackground(Object... params) {
			StringBuffer sbResult = new StringBuffer("test result:\n");
			byte[] data;

			for (Map.Entry<Byte, Object> entry : testArray.entrySet()) {
				successCount = 0;
				data = (byte[]) entry.getValue();
				// A failed attempt calls recorder.resetFrame before the next send; HashMap order
				// decides which command is tested first.
				for (int j = 0; j < 50; j++) {
					pendingCommand = (Byte) entry.getKey();
					sender.modulate(data);
					long startTime = System.currentTimeMillis();
					while (pendingCommand != -1 && System.currentTimeMillis() - startTime < 1000) {
					}
					if (pendingCommand == -1) {
						successCount++;
					} else {

						System.out.println(successCount + "");
						recorder.resetFrame();
					}
				}
				sbResult.append("cmd:" + Integer.toHexString((Byte) entry.getKey() & 0xFF) + " repeat:" + Integer.toString(50)
						+ " success:" + Integer.toString(successCount) + "\n");
			}
			return sbResult.toString();
		}

		@Override
		protected final void onPostExecute(Object result) {
			String resultMess = (String) result;
			super.onPostExecute(resultMess);
			owner.audioHandler.obtainMessage(30, resultMess).sendToTarget();
			dialog_connect.dismiss();
		}

		@Override
		public final void onPreExecute() {
			super.onPreExecute();

			byte[] frame48 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x01, 0x30 };
			byte[] data48 = ArrayUtil.append(frame48, checksum(frame48));
			data48 = ArrayUtil.concat(data48, ZERO_PAD);

			// header followed by zero bytes up to 97 bytes in total
			byte[] frame = Arrays.copyOf(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x65, 0x56, 0x00, 0x59, 0x48 }, 97);
			// The length byte 0x59 is 89, the number of bytes after it in the 97-byte frame.
			byte[] data = ArrayUtil.append(frame, checksum(frame));
			data = ArrayUtil.concat(data, ZERO_PAD);

			testArray.put((byte) 0x30, data48);
			testArray.put((byte) 0x48, data);

			// The dialog needs a context that can show a window, and onPostExecute dismisses it
			// when the test ends.
			dialog_connect = ProgressDialog.show(context, "test", "Is Testing All Cmd,Please Wait...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
						}
					});
		}

	}

	/**
	 * Writes every key that the constructor's BDirect branch reads back, so the next start
	 * restores this calibration.
	 */
	private void saveSettings() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("IInputfreq", sampleRate);
		editor.putBoolean("BDirect", AudioPlayer.isEnabled());
		editor.putInt("IChannel", channel);
		editor.putInt("IOffset", offset);
		editor.commit();
		System.out.println("" + sampleRate + "" + channel + "" + offset);
	}

	public static void requestReset() {
		resetPending = true;
	}

	/**
	 * Negative values are clamped to 0; the value applies to packets sent after the call.
	 */
	public static void setOvertimeMillis(int milli) {
		overtimeMillis = (milli < 0) ? 0 : milli;
	}

	/**
	 * Starts the test task; onPreExecute fills the frames and shows the dialog before the
	 * background loop runs.
	 */
	public final void runTest() {
		new CommandTestTask().execute(new Void[] { null });
	}
}
