package com.pritanex;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

abstract class Comms {
	private final Object readLock = new Object();
	private final Object sendLock = new Object();

	/**
	 * Contains any packets received from the Pritanex and not yet read (except for status packet)
	 */
	private final ArrayDeque<byte[]> receivedPacketQueue = new ArrayDeque<byte[]>();
	/**
	 * Tracks time elapsed since the last packet sent or received, not counting status packets.
	 */
	private final TickTimer lastCommsTimer = new TickTimer();

	/**
	 * The passthrough command receives multiple smaller packets.
	 * <p>
	 * This variable stores the current passthrough packet currently being received and will contain data until
	 * <code>currentReadPassthroughPacketIndex == currentReadPassthroughPacket.length</code>.
	 */
	private byte[] currentReadPassthroughPacket = null;
	/**
	 * Is the current index within <code>currentReadPassthroughPacket</code>.
	 * 
	 * @see #currentReadPassthroughPacket
	 */
	private int currentReadPassthroughPacketIndex;

	private volatile boolean statusReplyThreadRunning = true;
	private final Object statusReplyLock = new Object();
	private byte[] statusReplyPacket = null;
	private final Thread statusReplyThread = new Thread("Comms.statusReplyThread") {
		@Override
		public void run() {
			while (statusReplyThreadRunning) {
				byte[] localStatusReplyPacket;
				synchronized (statusReplyLock) {
					if (statusReplyPacket == null) {
						try {
							statusReplyLock.wait();
						} catch (InterruptedException e) {
							// don't care
						}
					}
					localStatusReplyPacket = statusReplyPacket;
					statusReplyPacket = null;
				}

				if (localStatusReplyPacket != null && localStatusReplyPacket.length > 0) {
					try {
						send(localStatusReplyPacket);
					} catch (PritanexNotConnectedException e) {
						// ignore
					}
				}
			}
		}
	};

	private final CommsEventHandler commsEventHandler;

	Comms(CommsEventHandler commsEventHandler) {
		this.commsEventHandler = commsEventHandler;
		statusReplyThread.start();
	}

	/*
	 * Internal functions
	 */

	/**
	 * Determines if a given command, when used, resets the timer which keeps track of pritanex communication.
	 * 
	 * @return <code>true</code> if the command in question resets the timer, <code>false</code> otherwise.
	 */
	private boolean doesCommandResetCommsTimer(final byte command) {
		switch (command) {
		case 48:
		case 57:
			return false;
		default:
			return true;
		}
	}

	/*
	 * Public functions for use to keep track of time since comms
	 */
	public long getTimeSinceLastComms() {
		return lastCommsTimer.get();
	}

	/*
	 * Public send functions
	 */
	public final void send(final byte... data) throws PritanexNotConnectedException {
		synchronized (sendLock) {
			if (data.length > 0 && doesCommandResetCommsTimer(data[0])) {
				lastCommsTimer.reset();
			}
			sendImpl(data);
		}
	}

	public final void sendImmediate(final byte... data) throws PritanexNotConnectedException {
		synchronized (sendLock) {
			if (data.length > 0 && doesCommandResetCommsTimer(data[0])) {
				lastCommsTimer.reset();
			}
			sendImmediateImpl(data);
		}
	}

	/*
	 * Public pause and resume functions
	 */
	public final void pause() {
		pauseImpl();
	}

	public final void resume() {
		resumeImpl();
	}

	public final void close() {
		statusReplyThreadRunning = false;
		statusReplyThread.interrupt();
		try {
			statusReplyThread.join(1000);
		} catch (InterruptedException e) {
			// don't care
		}

		synchronized (readLock) {
			synchronized (sendLock) {
				closeImpl();
			}
		}
	}

	/*
	 * Protected helper functions
	 */
	protected void issueConnectedEvent() {
		commsEventHandler.enqueueConnect();
	}

	protected void issueDisconnectedEvent() {
		commsEventHandler.enqueueDisconnect();
	}

	protected abstract boolean isConnected();

	/*
	 * Public to private passthrough reading functions
	 */
	public final void sendPassthrough(byte[] request) throws PritanexNotConnectedException {
		// Split into chunks of at most 260 data bytes, each prefixed with the passthrough command byte
		while (request.length > 260) {
			byte[] sendData = new byte[261];
			sendData[0] = -47;
			System.arraycopy(request, 0, sendData, 1, sendData.length - 1);
			send(sendData);

			byte[] newRequest = new byte[request.length - 260];
			System.arraycopy(request, 260, newRequest, 0, newRequest.length);
			request = newRequest;
		}

		byte[] sendData = new byte[request.length + 1];
		System.arraycopy(request, 0, sendData, 1, sendData.length - 1);
		sendData[0] = -47;
		send(sendData);
	}

	private static class Timeout extends Exception {
		private static final long serialVersionUID = -973875680114541829L;
	}

	/**
	 * Receives a single byte from the passthrough.
	 * <p>
	 * Unlike most commands, when passing through the Pritanex can send back multiple packets. Therefore this function
	 * provides an easy way to ignore the Pritanex protocol and just stream whatever data the passthrough sends.
	 */
	private final byte readPassthroughSingle(final long timeout) throws PritanexNotConnectedException, Timeout {
		synchronized (readLock) {
			if (currentReadPassthroughPacket == null || currentReadPassthroughPacket.length == 0
					|| currentReadPassthroughPacketIndex >= currentReadPassthroughPacket.length) {
				currentReadPassthroughPacket = read(timeout);

				if (currentReadPassthroughPacket.length == 0) {
					throw new Timeout();
				}
				if (currentReadPassthroughPacket.length < 2
						|| currentReadPassthroughPacket[0] != -47) {
					currentReadPassthroughPacket = null;
					throw new Timeout();
				}

				currentReadPassthroughPacketIndex = 1;
			}

			return currentReadPassthroughPacket[currentReadPassthroughPacketIndex++];
		}
	}

	/**
	 * Reads bytes from the passthrough, returning what bytes were read within a specified timeout period. This
	 * function can return fewer bytes than specified in the case of a timeout. To ensure the final packet has
	 * been read use the {@link #readPassthroughUntilSilent} function.
	 * 
	 * @see #readPassthroughUntilSilent
	 */
	public final byte[] readPassthrough(final int length, final long timeout) throws PritanexNotConnectedException {
		synchronized (readLock) {
			ByteArrayOutputStream ret = new ByteArrayOutputStream(length);
			try {
				for (int i = 0; i < length; i++) {
					byte b = readPassthroughSingle(timeout);
					ret.write(b);
				}
			} catch (Timeout e) {
				return ret.toByteArray();
			}
			return ret.toByteArray();
		}
	}

	/**
	 * Reads any remaining data from the passthrough
	 * <p>
	 * As the passthrough reply can contain multiple packets this function will ensure the last of those packets has
	 * been read.
	 * 
	 * @param initialTimeout The maximum time since call of this function to wait for data to appear over passthrough
	 *        before returning.
	 * @param silentTime The amount of time since the last data was read to wait before concluding that all data has
	 *        now been read.
	 */
	public final byte[] readPassthroughUntilSilent(final long initialTimeout, final long silentTime)
			throws PritanexNotConnectedException {
		synchronized (readLock) {
			ByteArrayOutputStream returnStream = new ByteArrayOutputStream(100);
			byte[] received;

			received = readPassthrough(1, initialTimeout);
			returnStream.write(received, 0, received.length);
			if (received.length == 0) {
				return new byte[0];
			} else {
				do {
					received = readPassthrough(100, silentTime);
					returnStream.write(received, 0, received.length);
				} while (received.length == 100);
				return returnStream.toByteArray();
			}
		}
	}

	public final void purge() {
		synchronized (readLock) {
			currentReadPassthroughPacket = null;
			synchronized (receivedPacketQueue) {
				receivedPacketQueue.clear();
			}
		}
	}

	/*
	 * Receive functions
	 */
	public final byte[] read(final long timeout) throws PritanexNotConnectedException {
		synchronized (readLock) {
			final long startTime = System.currentTimeMillis();

			while (true) {
				if (!isConnected()) {
					throw new PritanexNotConnectedException();
				}

				synchronized (receivedPacketQueue) {
					if (!receivedPacketQueue.isEmpty()) {
						return receivedPacketQueue.remove();
					} else {
						final long remainingTime = timeout - (System.currentTimeMillis() - startTime);
						if (remainingTime > 0) {
							// Wait at most 500 ms for data, so that we may re-check the connection status (in
							// case data arrives late, just
							// after the pritanex has disconnected).
							try {
								if (remainingTime > 500) {
									receivedPacketQueue.wait(500);
								} else {
									receivedPacketQueue.wait(remainingTime);
								}
							} catch (InterruptedException e) {
								// don't care
								return new byte[0];
							}
						} else {
							break;
						}
					}
				}
			}

			return new byte[0];
		}
	}

	/*
	 * Receive callbacks
	 */
	// Called by the communication module when a packet is received
	protected void packetReceived(byte[] packet) {
		if (packet.length == 0) {
			return;
		}

		if (Util.unsigned(packet[0]) == 57) {
			// Status packet: raise an event and echo it back from the status reply thread
			commsEventHandler.enqueueStatus(Util.subArray(packet, 1));

			synchronized (statusReplyLock) {
				statusReplyPacket = packet;
				statusReplyLock.notifyAll();
			}
		} else {
			if (packet.length > 0 && doesCommandResetCommsTimer(packet[0])) {
				lastCommsTimer.reset();
			}

			synchronized (receivedPacketQueue) {
				receivedPacketQueue.add(packet);
				receivedPacketQueue.notifyAll();
			}
		}
	}

	// Implemented by the derived class to send data
	protected abstract void sendImpl(byte... data) throws PritanexNotConnectedException;

	// Implemented by the derived class to send data immediately
	protected abstract void sendImmediateImpl(byte... data) throws PritanexNotConnectedException;

	// Implemented by the derived class to close existing comms
	protected abstract void closeImpl();

	// Implemented by the derived class to pause the communications channel (if possible)
	protected abstract void pauseImpl();

	// Implemented by the derived class to resume the previously paused communications channel (if possible)
	protected abstract void resumeImpl();

}
