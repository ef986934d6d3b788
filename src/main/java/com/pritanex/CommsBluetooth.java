package com.pritanex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pritanex.utils.ConcurrentBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Frames Pritanex messages over an RFCOMM socket as STX, escaped payload plus CRC, then ETX, and
 * reassembles incoming frames byte by byte on the connection thread.
 */
class CommsBluetooth extends CommsModule
{
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int DLE = 0x10;

    /**
     * The CRC is updated one nibble at a time. Each table is indexed by the 4-bit value formed
     * from the CRC's top nibble XORed with the input nibble.
     */
    private static final int[] CRCLookupHigh = new int[]{
        0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70,
        0x81, 0x91, 0xA1, 0xB1, 0xC1, 0xD1, 0xE1, 0xF1
    };
    private static final int[] CRCLookupLow = new int[]{
        0x00, 0x21, 0x42, 0x63, 0x84, 0xA5, 0xC6, 0xE7,
        0x08, 0x29, 0x4A, 0x6B, 0x8C, 0xAD, 0xCE, 0xEF
    };

    private final BluetoothCommsConnectionThread connectionThread = new BluetoothCommsConnectionThread();
    /**
     * Starts paused, so the connection thread blocks in run() until resumeImpl() clears this flag.
     */
    private final ConcurrentBoolean connectionThreadPaused = new ConcurrentBoolean(true);

    private CommsArbitrator arbitrator;
    private final Context context;
    /**
     * Both streams are either set together by openPritanexStreams or null. closePritanexStreams resets
     * them to null, so a later open never reuses a stale stream.
     */
    private InputStream pritanexInputStream = null;
    private OutputStream pritanexOutputStream = null;

    //state related to processing of input
    private ByteArrayOutputStream partialPacket = null;
    private boolean nextByteIsEscaped = false;

    public CommsBluetooth(Context context, CommsArbitrator arbitrator, int selectorTarget)
    {
        super(context, arbitrator, selectorTarget, "CommsBluetooth");
        this.arbitrator = arbitrator;
        this.context = context;

        //see if we have bluetooth permissions, and launch the thread if we do
        PackageManager pm = context.getPackageManager();
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Without them the thread never
        // starts, and isConnected() stays false for the life of this object.
        if((pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName())
          == PackageManager.PERMISSION_GRANTED)
        && (pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName())
          == PackageManager.PERMISSION_GRANTED))
        {
            connectionThread.startThread("BluetoothCommsConnectionThread");
        }
    }

    /**
     * Passing null closes only the streams and leaves any socket open. openPritanexStreams relies on
     * this before attaching to a new socket.
     */
    protected void closePritanexStreams(BluetoothSocket bluetoothSocket)
    {
        // Close streams; note exceptions are ignored and perhaps expected.
        if (pritanexInputStream != null)
        {
            try { pritanexInputStream.close(); } catch (IOException ignore) { }
            pritanexInputStream = null;
        }

        if (pritanexOutputStream != null)
        {
            try { pritanexOutputStream.close(); } catch (IOException ignore) { }
            pritanexOutputStream = null;
        }

        if (bluetoothSocket != null)
        {
            try { bluetoothSocket.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * Returns true only when both streams were obtained. On false the socket is left open and the
     * caller still owns it.
     */
    protected boolean openPritanexStreams(BluetoothSocket bluetoothSocket)
    {
        boolean success = false;

        closePritanexStreams(null);
        // set up the comms streams
        try { pritanexInputStream = bluetoothSocket.getInputStream(); } catch(IOException ignore) {}
        if(pritanexInputStream != null)
        {
            try { pritanexOutputStream = bluetoothSocket.getOutputStream(); } catch(IOException ignore) {}
            if(pritanexOutputStream != null)
            {
                success = true;
            }
        }

        return success;
    }

    /// Called by BluetoothCommsConnectionThread
    public void dataReceived(int data)
    {

        //we should be somewhere within a packet at this point
        if(partialPacket != null)
        {
            if(nextByteIsEscaped)
            {
                nextByteIsEscaped = false;
                // Any other escaped value means the frame is corrupt. The whole frame is dropped,
                // and bytes are then ignored until the next STX.
                if(data == '2')
                {
                    partialPacket.write(STX);
                }
                else if(data == '3')
                {
                    partialPacket.write(ETX);
                }
                else if(data == '@')
                {
                    partialPacket.write(DLE);
                }
                else
                {
                    //we shouldn't get to this block, but if we do we probably got corrupted data and should throw out our current buffer
                    partialPacket = null;
                }
            }
            else if(data == STX)
            {
                //we shouldn't get to this block, but if we do we probably got partial data and should throw out our current buffer and start over
                partialPacket = new ByteArrayOutputStream();
                // An STX inside a frame restarts the frame, discarding what was collected so far.
                nextByteIsEscaped = false;
            }
            else if(data == ETX)
            {
                // The packet handed on still ends with its two CRC bytes. Nothing on this side
                // checks or strips them.
                arbitrator.packetReceived(partialPacket.toByteArray());
                partialPacket = null;
            }
            else if(data == DLE)
            {
                nextByteIsEscaped = true;
            }
            else
            {
                partialPacket.write(data);
            }
        }
        else if(data == STX) //if we aren't currently getting a packet, and we get an STX, start a packet
        {
            partialPacket = new ByteArrayOutputStream();
            nextByteIsEscaped = false;
        }
        //else we meet the discard bytes not in packets condition - we should probably log this at some point.
    }

    /**
     * An empty input yields an empty array, so nothing at all goes on the wire. Otherwise the
     * result is STX, data and CRC with each STX/ETX/DLE byte sent as DLE followed by (byte + '0'),
     * then ETX.
     */
    private byte[] convertToStreamPacket(byte[] data)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] ret;

        if(data.length == 0)
        {
            ret = data;
        }
        else
        {
            //first append the crc to the data
            byte[] crcData = appendCRC(data);

            //now we have the data and crc, write out the end result

            //add start of text
            output.write(STX);

            //add the data, escaping reserved characters
            for(int i = 0; i < crcData.length; i++)
            {
                // Only the three control values need escaping. Any other byte, including values at
                // or above 0x80, is written as is.
                if(crcData[i] == STX || crcData[i] == ETX || crcData[i] == DLE)
                {
                    output.write(DLE);
                    output.write(crcData[i] + '0');
                }
                else
                {
                    output.write(crcData[i]);
                }
            }

            //add the end of text
            output.write(ETX);

            ret = output.toByteArray();
        }

        return ret;

    }

    /**
     * Starts from 0xFFFF and feeds each byte high nibble first. The 16-bit result is appended low
     * byte first, so a CRC of 0x1234 is written as 0x34, 0x12.
     */
    private byte[] appendCRC(byte[] data)
    {
        int crc16 = 0xFFFF;
        ByteArrayOutputStream ret = new ByteArrayOutputStream();

        ret.write(data);

        for(int i = 0; i < data.length; i ++)
        {
            // Masking turns a negative Java byte into 0..255, so the >>> 4 gives the true high
            // nibble.
            int currByte = data[i] & 0xFF;
            crc16 = updateCRCByNibble(currByte >>> 4, crc16);
            crc16 = updateCRCByNibble(currByte, crc16);
        }

        //write the result on the appropriate end.  Note that CRC bytes are NOT escaped.
        ret.write(crc16 & 0xFF);
        ret.write((crc16 >>> 8) & 0xFF);

        return ret.toByteArray();
    }

    /// Updates crc according to the value of nibble
    private int updateCRCByNibble (int nibble, int crc)
    {
        int index = ((crc >>> 12) & 0xF) ^ (nibble & 0xF);
        // Shifting left by 4 and masking to 16 bits drops the nibble that was used for the index.
        // The table pair then supplies the high and low bytes to XOR in.
        return (((crc << 4) & 0xFFFF) ^ (CRCLookupHigh[index] << 8)^ CRCLookupLow[index]);
    }

    /////// CommsModule virtual function implementations ///////////////////

    public boolean isConnected()
    {
        return this.connectionThread.isPritanexConnected();
    }

    protected void sendImpl(byte... data) throws PritanexNotConnectedException
    {
        if(!isConnected())
        {
            throw new PritanexNotConnectedException();
        }

        //if we have what looks to be a valid protocol message...
        if(data.length > 261)
        {
            //can't fit on the wire
            Logging.log("In BluetoothComms.sendImmediateImpl: the data passed in was " + data.length + " bytes long, and was not sent because it was too big.");
        }
        else
        {

            byte[] streamPacket = convertToStreamPacket(data);

            try
            {
                pritanexOutputStream.write(streamPacket);
                pritanexOutputStream.flush();
            }
            catch(IOException e)
            {
                Logging.log("in BluetoothComms.sendImmediateImpl: " + e.toString());
                // A write failure is reported as not connected. The read loop on the connection
                // thread detects the broken socket and does the actual teardown.
                throw new PritanexNotConnectedException();
            }
        }
    }

    protected void closeImpl()
    {
        Logging.log("Entered BluetoothComms.close");

        connectionThread.stopThread();
        // Closing the listening socket makes a blocked accept() return.
        BluetoothServerSocket serverSocket = connectionThread._bluetoothServerSocket;
        if(serverSocket != null)
        {
            try { serverSocket.close(); } catch(IOException ignore) { }
        }
        // Waits at most one second. A thread still blocked in read() may outlive this
        // call.
        connectionThread.join(1000);
    }

    protected void pauseImpl()
    {
        connectionThreadPaused.setState(true);
    }

    protected void resumeImpl()
    {
        connectionThreadPaused.setState(false);
    }

    /////////// BluetoothCommsConnectionThread ///////////////////////

    /// BluetoothCommsConnectionThread searches for bluetooth connections and
    /// fires connected event.
    private class BluetoothCommsConnectionThread extends RestartableThread
    {
        private volatile boolean pritanexConnected = false;

        private BluetoothAdapter _bluetoothAdapter = null;
        private volatile BluetoothServerSocket _bluetoothServerSocket = null;
        private BluetoothSocket _bluetoothSocket = null;

        /**
         * Retries every 100 ms while the context throws NullPointerException. Returns null if the
         * thread is stopped before a looper is obtained.
         */
        private Looper getMainLooper()
        {
            Looper mainLooper = null;
            //wait until main looper is available to be used.  This specific exception is what is thrown
            //here by the os if it doesn't yet exist.  So if we loop until that doesn't happen we should be good.
            while(isThreadStillRunning())
            {
                try
                {
                    mainLooper = context.getMainLooper();
                    break;
                }
                catch(NullPointerException e)
                {
                    Util.sleep(100);
                }
            }
            return mainLooper;
        }
        private void obtainBluetoothAdapter()
        {
            //NOTE: if the android api change and this is no longer necessary, we should remove it
            //and default to using the default bluetooth adapter

            //Unfortunately the default bluetooth adapter needs to be obtained on the
            //main looper thread (or maybe any thread with a Handler attached to it - otherwise
            //it returns null.

            //This helper method attempts to obtain the bluetooth adapter, and retries when necessary.

            final Object bluetoothAdapterLock = new Object();
            // The lock is held from the post until wait(), and the posted runnable needs the same
            // lock. So its notifyAll cannot fire before this thread is waiting, and the
            // notification cannot be lost.
            synchronized(bluetoothAdapterLock)
            {
                while(isThreadStillRunning() && _bluetoothAdapter == null)
                {
                    Looper mainLooper = getMainLooper();
                    if(mainLooper != null)
                    {
                        Handler handler = new Handler(mainLooper);
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (bluetoothAdapterLock)
                                {
                                    _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    bluetoothAdapterLock.notifyAll();
                                }
                            }
                        });
                    }

                    //wait for the attempt to get the bluetooth adapter
                    try
                    {
                        // If no looper was obtained, nothing was posted. This wait then ends only
                        // through an interrupt or a spurious wakeup.
                        bluetoothAdapterLock.wait();
                    }
                    catch(InterruptedException e)
                    {
                        break;
                    }
                }
            }
        }

        private boolean init()
        {
            boolean success = false;

            obtainBluetoothAdapter();

            if(_bluetoothAdapter == null)
            {
                Logging.log("bluetoothAdapter is null");
            }
            else
            {
                try
                {	//Standard SerialPortServiceID

                    // NOTE: maybe this should be a private UUID?  Or one specific to each Pritanex?
                    _bluetoothServerSocket = _bluetoothAdapter.listenUsingRfcommWithServiceRecord("Pritanex", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
                catch (IOException e)
                {
                    Logging.log("listenUsingRfcommWithServiceRecord failed: " + e.toString());
                }

                if (_bluetoothServerSocket == null)
                {
                    Logging.log("bluetoothServerSocket is null");
                }
                else
                {
                    Logging.log("bluetooth is listening");
                    success = true;
                }
            }

            return success;
        }

        private void dispose()
        {
            if(_bluetoothServerSocket != null)
            {
                try { _bluetoothServerSocket.close(); } catch(IOException ignore) { }
                _bluetoothServerSocket = null;
            }
        }

        public void run()
        {
            if(init())
            {
                Logging.log("bluetooth connection thread starts");

                //main BluetoothCommsConnectionThread loop
                while (isThreadStillRunning())
                {
                    //wait while paused, then try to connect if not connected
                    try
                    {
                        // An interrupt only re-runs the loop, so a stop request is noticed at the
                        // isThreadStillRunning() check.
                        connectionThreadPaused.waitWhileTrue();
                    }
                    catch (InterruptedException ignore)
                    {
                    }

                    if (!pritanexConnected)
                    {
                        lookForDevices();
                    }

                    if (pritanexConnected)
                    {
                        //process input on pritanex streams until a disconnect or restart
                        processInput();

                        //sleep retry period
                        if (isThreadStillRunning())
                            Util.sleep(3000);
                    }
                }

                // Releases the current connection before the listening socket, so both are closed
                // when the thread exits.
                closePritanexStreams(_bluetoothSocket);
                _bluetoothSocket = null;

                dispose();

                Logging.log("bluetooth connection thread exits");
            }
        }

        private void lookForDevices()
        {

            //because on some android implementations accept() will return back an empty connection
            //(grr), we have to keep track of our connection so we don't call accept when we already have
            //a connection.
            if(_bluetoothSocket == null)
            {
                try
                {
                    // Blocks until a client connects, or until the server socket is closed or the
                    // call fails.
                    _bluetoothSocket = _bluetoothServerSocket.accept();
                }
                catch (IOException e)
                {
                    //not usually and exception - just accept() timed out without connection
                    Logging.log(e.toString());
                }

                if (_bluetoothSocket != null)
                {
                    Logging.log("bluetooth connection established");
                    // If the streams cannot be opened, the socket is kept and not closed. The null
                    // check above then prevents any further accept() until it is cleared.
                    if(openPritanexStreams(_bluetoothSocket))
                    {
                        pritanexConnected = true;
                        issueConnectedEvent();
                    }
                }
            }

        }

        private void processInput()
        {
            Logging.log("starting to process input");

            //main BluetoothCommsConnectionThread loop
            while (pritanexConnected && isThreadStillRunning())
            {
                //basically, sit here and read bytes until we run out of bytes and the socket disconnects, which throws an exception.

                try
                {
                    //reading a byte from the input stream will wait on that input stream if the next byte isn't available.  Apparently
                    //this is exactly what we want.
                    int data = pritanexInputStream.read();
                    // A read of -1 means end of stream. It is treated the same as an I/O error, so
                    // one path handles every disconnect.
                    if(data < 0)
                        throw new IOException();
                    else
                        dataReceived(data);
                }
                catch(IOException e)
                {
                    Logging.log("got IOException from pritanexInputStream.read():" + e.getMessage());

                    //done with this connection.
                    pritanexConnected = false;
                    // Clearing the socket allows lookForDevices to accept again. The disconnected
                    // event is issued only after cleanup, so listeners see the streams already
                    // closed.
                    closePritanexStreams(_bluetoothSocket);
                    _bluetoothSocket = null;

                    issueDisconnectedEvent();
                }

            }

            pritanexConnected = false;
        }

        public boolean isPritanexConnected()
        {
            return pritanexConnected;
        }
    }

}
