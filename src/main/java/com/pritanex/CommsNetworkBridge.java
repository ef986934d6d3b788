package com.pritanex;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pritanex.utils.ConcurrentBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Communicate with the Pritanex over TCP through a network bridge.
 * This class keeps two connections to the Pritanex, one for comms and one for a heartbeat.
 */
class CommsNetworkBridge extends CommsModule {
	
	/**
	 * Connects to the Pritanex using a background thread.  If the connection is lost it will reconnect.
	 */
	private final NetworkBridgeCommsConnectionThread connectionThread = new NetworkBridgeCommsConnectionThread();

	private final ConcurrentBoolean connectionThreadPaused = new ConcurrentBoolean(true);
	
	/**
	 * Frame control bytes for the bridge protocol. STX opens a frame, ETX closes it and DLE marks
	 * the next byte as escaped.
	 */
	private static final int STX = 2;
	private static final int ETX = 3;
	private static final int DLE = 16;
	/**
	 * The first payload byte of a frame says which way it travels or that it is an
	 * acknowledgement. Incoming frames whose first byte is neither ACK_PACKET nor FROM_PRITANEX are
	 * dropped.
	 */
	private static final int TO_PRITANEX = 17;
	private static final int FROM_PRITANEX = 18;
	private static final int ACK_PACKET = 19;
	
	private int tcpHeartbeatPort = 2013;
	private int tcpCommsPort = 2014;
	
	private Socket tcpHeartbeatSocket;
	private Socket tcpCommsSocket;
	private ServerSocket tcpHeartbeatListener;
	private ServerSocket tcpCommsListener;
	private InputStream heartbeatFromPritanex;
	private OutputStream heatbeatToPritanex;
	private InputStream commsFromPritanex;
	private OutputStream commsToPritanex;

	private ByteArrayOutputStream partialPacket = null;		
	private boolean nextByteIsEscaped = false;
	
	/**
	 * Sender and reader threads use this as a monitor. The reader calls notifyAll on it when the
	 * ACK matching requestCounter arrives, which wakes the waiting sender.
	 */
	private final Object sendLock = 0;
	/**
	 * Wraps from 127 to -128. The ACK check compares it with the raw byte echoed back, so both
	 * sides must keep the same 8-bit counter.
	 */
	private byte requestCounter = 0;
	
	private final byte[] heartbeat = new byte[]{17};
	private CommsArbitrator arbitrator;
	
	private final ConcurrentBoolean pritanexConnected = new ConcurrentBoolean(false);
	
	/**
	 * Construct a Pritanex communication module over a TCP stream
	 * @param context of the application running on the Pritanex.
	 * @param arbitratorReference a reference to the arbitrator that communication modules must send the results to.
	 */
	public CommsNetworkBridge(Context context, CommsArbitrator arbitratorReference, int commsSelector) {
		super(context, arbitratorReference, commsSelector, "CommsNetworkBridge");
		arbitrator = arbitratorReference;
		PackageManager pm = context.getPackageManager();
		//only open the socket if we have permission
		if (pm.checkPermission(android.Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) 
		{
			connectionThread.startThread("CommsNetworkBridgeConnectionThread");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pritanex.CommsModule#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return connectionThread.isPritanexConnected();
	}

	/* (non-Javadoc)
	 * @see com.pritanex.CommsModule#sendImpl(byte...)
	 */
	@Override
	protected void sendImpl(byte... data) throws PritanexNotConnectedException {
	 			
		if (!isConnected())
		{
			throw new PritanexNotConnectedException();
		}
		
		// The payload limit is 261 bytes, the same as the USB accessory path. An oversized payload
		// is only logged and dropped, and no exception is thrown.
		if (data.length > 261)
		{
			Logging.log("In NetworkBridgeComms.sendImmediate: the data passed in was "+data.length+" bytes long, and was not sent because it was too big.");
			
		} 
		else
		{
			try {
				if (data.length > 0) {	
					// The frame is built with the counter value from before this send. That value
					// must still be current while the ACK is awaited, so the increment comes after
					// the wait.
					byte[] packet = convertPacketToStream(data, TO_PRITANEX, requestCounter);
					
					synchronized(sendLock)
					{
						try {
							commsToPritanex.write(packet);
							//this will be released when the ACK packet comes in from the network bridge
							sendLock.wait(5000);

							requestCounter++;
							
						} catch (InterruptedException e) {
						}
					}
				}
			}
			catch(IOException e){
				Logging.log("in NetworkBridgeComms.sendImmediate IO exception: " + e.toString());
				pritanexConnected.setState(false);
				issueDisconnectedEvent();
								
				throw new PritanexNotConnectedException();
			}
		}
	}
	
	private byte[] convertPacketToStream(byte[] data, int identifier, byte requestCounter) {
		ByteArrayOutputStream outputPacket = new ByteArrayOutputStream();
		
		outputPacket.write(STX);
		
		//identifier and request counter header
		byte[] gTalk = Util.concat(new byte[]{(byte)identifier, requestCounter}, data);
		
		//escape any STX, ETX or DLE bytes
		for (int i = 0; i < gTalk.length; i++) {
			// Escaped bytes are written as DLE followed by the value plus 48. For example, ETX (3)
			// becomes DLE, 51, so no payload byte can be mistaken for a frame boundary.
			if (gTalk[i] == STX || gTalk[i] == ETX || gTalk[i] == DLE) {
				//escape the byte, add 48 to it then send it
				outputPacket.write(DLE);
				outputPacket.write(gTalk[i] + 48);
			}
			else {
				//otherwise send the byte as-is
				outputPacket.write(gTalk[i]);
			}		
		}
		
		outputPacket.write(ETX);
		return outputPacket.toByteArray();
	}

	@Override
	protected void closeImpl() {
		connectionThread.stopThread();
		// a thread waiting for the bridge to connect only stops once the listeners close
		connectionThread.closeResources();
		connectionThread.join(1000);
	}

	@Override
	protected void pauseImpl() {
		connectionThreadPaused.setState(true);
	}

	@Override
	protected void resumeImpl() {
		connectionThreadPaused.setState(false);
	}

	/**
	 * Runs on a background thread to process input received from the network bridge.
	 */
	private class NetworkBridgeCommsConnectionThread extends RestartableThread {

		@Override
		public void run() {

			while (isThreadStillRunning()) {

				try {
					// The thread blocks here while paused. It starts paused, so nothing connects
					// until resumeImpl is called.
					connectionThreadPaused.waitWhileTrue();
				} catch (InterruptedException e) {
				}

				try {
					Logging.log("CommsNetworkBridge opening sockets");
					openResources();
				} catch (Exception e) {
					Logging.log("Socket initialisation error: " + e.toString());
					closeResources();
					Util.sleep(1000);
				}
				// Input is processed only when the connected flag is true. If the flag stays
				// false, the loop returns straight to the pause check and retries.
				if (isPritanexConnected()) {
					try {
						Logging.log("Sockets opened, processing input");
						processInput();
					} catch (Exception e) {
						Logging.log("processInput exception: " + e.toString());
					} finally {
						closeResources();
					}
				}
			}

			Logging.log("CommsNetworkBridge connection thread exits");
		}

		/**
		 * Listens on the heartbeat and comms ports, takes the network bridge's connection to each
		 * and marks the Pritanex connected.
		 * @throws IOException
		 */
		private void openResources() throws IOException {
			tcpHeartbeatListener = new ServerSocket(tcpHeartbeatPort);
			tcpCommsListener = new ServerSocket(tcpCommsPort);
			tcpHeartbeatSocket = tcpHeartbeatListener.accept();
			tcpCommsSocket = tcpCommsListener.accept();
			heartbeatFromPritanex = tcpHeartbeatSocket.getInputStream();
			heatbeatToPritanex = tcpHeartbeatSocket.getOutputStream();
			commsFromPritanex = tcpCommsSocket.getInputStream();
			commsToPritanex = tcpCommsSocket.getOutputStream();
			pritanexConnected.setState(true);
			issueConnectedEvent();
		}

		/**
		 * check for any input and deal with it.
		 * @throws IOException if an error occurs.
		 */
		private void processInput() throws IOException {

			// This starts the heartbeat thread before the read loop. That thread closes resources
			// when the heartbeat fails, which ends the read loop from outside.
			checkAlive();

			while (isThreadStillRunning() && this.isPritanexConnected()) {
				int data = commsFromPritanex.read();

				if (data == -1) // -1 is EOF
					break;
				dataReceived(data);
			}
		}
		
		/**
		 * Decodes one byte of the framed stream received from the network bridge.
		 * @param readByte the byte read from the stream
		 */
		public void dataReceived(int readByte){
			// The decoder keeps its state between calls: partialPacket is null while waiting for
			// STX, and nextByteIsEscaped is set after a DLE. Bytes that arrive outside a frame are
			// discarded.
			if (partialPacket != null) {
				// Extract the byte, and continue the partial packet			
				if (nextByteIsEscaped) {
					nextByteIsEscaped = false;
					// Only the three escape values are accepted. Any other byte after DLE drops
					// the whole partial frame.
					if (readByte == STX + 48)
						partialPacket.write(STX);
					else if (readByte == ETX + 48)
						partialPacket.write(ETX);
					else if (readByte == DLE + 48)
						partialPacket.write(DLE);
					else // Invalid character in escape sequence
						partialPacket = null;
				}
				else if (readByte == STX) {
					// A second STX before an ETX
					partialPacket = new ByteArrayOutputStream();		nextByteIsEscaped = false;
				}
				else if (readByte == ETX) {
					// Send the packet
					byte[] packet = partialPacket.toByteArray();
										
					// A frame needs at least an identifier byte and a counter byte. The counter
					// byte is stripped before the payload goes to the arbitrator.
					if (packet.length >= 2) {
						if (packet[0] == ACK_PACKET){
							// notify the sendLock here
							if (packet[1] == requestCounter){
								synchronized(sendLock){
									sendLock.notifyAll();
								}
							}
						} else if (packet[0] == FROM_PRITANEX) {
							arbitrator.packetReceived(Util.subArray(packet, 2));
						}
					}
					
					partialPacket = null;
				}
				else if (readByte == DLE) 
					nextByteIsEscaped = true; // Next byte is escaped
				else // Normal byte in partial packet
					partialPacket.write(readByte);
			}
			else if (readByte == STX) {
				// New partial packet
				partialPacket = new ByteArrayOutputStream();
				nextByteIsEscaped = false;
			}
		}
		
		/**
		 * Sends heart beats to the other side periodically and closes the connection
		 * if no response can be read.  This runs on a separate thread.
		 */
		private void checkAlive()
		{
			final Socket socket = tcpHeartbeatSocket;
			// Create and start the new checking alive thread
			new Thread(new Runnable()
			{ @Override public void run() {
				// Each cycle waits 1000 ms, sends one heartbeat byte, waits 50 ms and then does a
				// blocking read. End of stream is treated as a failure. The loop runs until the
				// connected flag goes false or a new connection has replaced this one.
				while (NetworkBridgeCommsConnectionThread.this.isPritanexConnected() && socket == tcpHeartbeatSocket)
				{
					try
					{
						Util.sleep(1000);
						heatbeatToPritanex.write(heartbeat);
						Util.sleep(50); // An extra 50ms for the response to arrive from the Pritanex
						if (heartbeatFromPritanex.read() == -1)
							throw new IOException();
					}
					catch (IOException e)
					{
						Logging.log("checkAlive exception: " + e.toString());
						Logging.log("Network bridge heartbeat failed, closing connection.");
						synchronized (NetworkBridgeCommsConnectionThread.this) {
							if (socket == tcpHeartbeatSocket)
								closeResources();
						}
					}
				}
			}}, "CommsNetworkBridge Keep Alive Thread").start();
		}
	
		/**
		 * Whether the network bridge is connected.
		 */
		public boolean isPritanexConnected() {
			return pritanexConnected.isTrue();
		}
		
		/**
		 * Closes the sockets and listeners, so that the ports are free for the next connection, and
		 * reports the disconnection if the Pritanex was connected.
		 */
		private synchronized void closeResources()
		{
			boolean wasConnected = isPritanexConnected();
			pritanexConnected.setState(false);
			for (java.io.Closeable c : new java.io.Closeable[] { tcpCommsSocket, tcpHeartbeatSocket, tcpCommsListener, tcpHeartbeatListener }) {
				try {
					if (c != null)
						c.close();
				} catch (IOException e) {
				}
			}
			tcpCommsSocket = tcpHeartbeatSocket = null;
			tcpCommsListener = tcpHeartbeatListener = null;
			if (wasConnected)
				issueDisconnectedEvent();
		}
	}
}
