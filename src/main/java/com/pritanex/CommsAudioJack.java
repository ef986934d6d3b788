/*
 * Makes an AudioJack smartcard reader look like a Pritanex device. Outgoing command packets are
 * decoded by the inner DummyDevice, which drives the reader and pushes reply packets into the
 * arbitrator's packetReceived as if the device had sent them. The AudioJackListener callbacks
 * track the link: they create the DummyDevice on connect and drop it on disconnect or failure.
 * While no DummyDevice exists, sendImpl throws PritanexNotConnectedException.
 */
package com.pritanex;

import android.content.Context;

import com.pritanex.audiojack.AudioJack;
import com.pritanex.audiojack.AudioJackListener;

class CommsAudioJack extends CommsModule {

	private final AudioJack audioJack;
	private CommsArbitrator arbitrator;
	private Context context;

	private DummyDevice dummyDevice = null;
	/**
	 * Written by the listener callbacks and read through isConnected, possibly from other threads,
	 * so it is volatile.
	 */
	private volatile boolean connected = false;
	private final AudioJackListener audioJackListener = new AudioJackListener() {

		@Override
		public void disconnected() {
			connected = false;
			issueDisconnectedEvent();
			dummyDevice = null;
		}

		@Override
		public void connectionFailed() {
			connected = false;
			dummyDevice = null;
		}

		@Override
		public void connected() {
			// The flag and the DummyDevice are set before the connect event is queued, so code
			// reacting to that event can send at once.
			connected = true;
			dummyDevice = new DummyDevice();
			issueConnectedEvent();
		}

		@Override
		public void powerCardSuccess(byte[] atr) {
			if (dummyDevice != null) {
				dummyDevice.cardPowered(atr);
			}
		}

		@Override
		public void powerCardFailed() {
			if (dummyDevice != null) {
				dummyDevice.cardPoweredFailed();
			}
		}

		@Override
		public void cardRemoved() {
			if (dummyDevice != null) {
				dummyDevice.cardRemoved();
			}
		}

		@Override
		public void cardInserted() {
			if (dummyDevice != null) {
				dummyDevice.cardInserted();
			}
		}

	};

	CommsAudioJack(Context context, CommsArbitrator arbitrator, int instanceId) {
		super(context, arbitrator, instanceId, "CommsAudioJack");

		this.arbitrator = arbitrator;
		this.context = context;

		audioJack = new AudioJack(context, audioJackListener);
	}

	@Override
	protected void closeImpl() {
		audioJack.dispose();
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	protected void sendImpl(byte... data) throws PritanexNotConnectedException {
		if (dummyDevice == null) {
			throw new PritanexNotConnectedException();
		} else {
			dummyDevice.send(data);
		}
	}

	@Override
	protected void pauseImpl() {
		audioJack.pause();
	}

	@Override
	protected void resumeImpl() {
		audioJack.resume();
	}

	// Emulates the Pritanex protocol on top of the audio jack reader
	private class DummyDevice {

		public void send(byte[] data) throws PritanexNotConnectedException {
			if (data.length == 0) {
				return;
			}
			// The first byte is the command and the rest are its parameters. Commands not listed
			// here get no reply, and an empty packet is ignored.
			byte command = data[0];
			byte[] params = new byte[data.length - 1];
			System.arraycopy(data, 1, params, 0, params.length);

			switch (command) {
			case 48:
				readVbatt(params);
				break;
			case -61:
				powerUpCard(params);
				break;
			case -60:
				powerDownCard(params);
				break;
			case -57:
				exchangeApdu(params);
				break;
			case 74:
				getVersions(params);
				break;
			case 62:
				readModelValues(params);
				break;
			case 64:
				readSerialNumber(params);
				break;
			}
		}

		/**
		 * The card is powered off first, then the reply is a single -60 byte.
		 */
		private void powerDownCard(byte[] params) {
			audioJack.powerOffCard();
			byte[] response = new byte[] {
				-60,
			};
			arbitrator.packetReceived(response);
		}

		private void exchangeApdu(final byte[] params) {
			// The exchange runs on its own thread so that send does not wait for the reader. The
			// reply is the card's response prefixed with the -57 command byte.
			new Thread() {
				@Override
				public void run() {
					byte[] resp = audioJack.exchangeAPDU(params);
					arbitrator.packetReceived(Util.concat(new byte[] {
						-57,
					}, resp));
				};
			}.start();
		}

		private void powerUpCard(byte[] params) throws PritanexNotConnectedException {
			// A successful power-up is answered later by powerCardSuccess through cardPowered.
			// Empty packets are discarded by packetReceived, so the no-card case and the
			// unsupported commands below send nothing, and a caller of read sees its timeout.
			try {
				audioJack.powerCard();
			} catch (PritanexSmartcardNoCardPresentException e) {
				// no card present
				arbitrator.packetReceived(new byte[] {});
			}
		}

		private void readVbatt(byte[] params) {
			// not supported
			arbitrator.packetReceived(new byte[] {});
		}

		private void readModelValues(byte[] params) {
			// The reply is a fixed 200-byte packet that is all zero except the 62 command echo and
			// byte 3.
			byte[] response = new byte[200];
			response[0] = 62;
			response[3] = 3;

			arbitrator.packetReceived(response);
		}

		private void readSerialNumber(byte[] params) {
			// not supported
			arbitrator.packetReceived(new byte[] {});
		}

		private void getVersions(byte[] params) {
			// not supported
			arbitrator.packetReceived(new byte[] {});
		}

		public void cardInserted() {
			// not supported
			arbitrator.packetReceived(new byte[] {});
		}

		public void cardRemoved() {
			// not supported
			arbitrator.packetReceived(new byte[] {});
		}

		public void cardPoweredFailed() {
			// The card-present check runs on its own thread; both branches produce an empty
			// packet, which packetReceived drops.
			new Thread() {
				@Override
				public void run() {
					if (!audioJack.isCardPresent()) {
						// no card present
						arbitrator.packetReceived(new byte[] {});
					} else {
						// card failed to power
						arbitrator.packetReceived(new byte[] {});
					}
				};
			}.start();
		}

		public void cardPowered(byte[] atr) {
			// The reply is -61, then 0, then the ATR bytes; for example, a 3-byte ATR gives a
			// 5-byte packet.
			byte[] resp = Util.concat(new byte[] {
				-61,
				0,
			}, atr);
			arbitrator.packetReceived(resp);
		}

	}

}
