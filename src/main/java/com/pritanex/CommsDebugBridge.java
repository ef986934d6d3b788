/*
 * Builds timestamped debug records and queues them for a background thread that is started only
 * when a non-empty address is given. Each report method maps an event to a one-byte message id and
 * passes it to sendMessage. sendMessage keeps a record only when a ConnectivityManager can be
 * found and the active network is Wi-Fi. A kept record is STX, a four-byte timestamp relative to
 * timestampOffset, the id, a two-byte length and the payload, appended to pendingPacketQueue under
 * its own lock.
 */
package com.pritanex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayDeque;

class CommsDebugBridge
{
    /**
     * Each id is written as the single byte that follows the timestamp in a record.
     */
    private static class DEBUG_MESSAGE
    {
        static final byte CONNECTED = (byte)18;
        static final byte DATA_OUT = (byte)17;
        static final byte DATA_IN = (byte)16;
        static final byte UTIL_LOG = (byte)9;
        static final byte SFP_TRAFFIC_OUT = (byte)8;
        static final byte SFP_TRAFFIC_IN = (byte)7;
        static final byte DISCONNECTED = (byte)19;
    }

    /**
     * Base for record timestamps; reportConnected resets it, so times count from the latest
     * connection rather than from construction.
     */
    private long timestampOffset = 0;
    private ConnectivityManager connectivityManager;
    /**
     * Shared between callers of sendMessage and the background thread, so all access goes through
     * synchronized (pendingPacketQueue).
     */
    private final ArrayDeque<byte[]> pendingPacketQueue = new ArrayDeque<byte[]>();

    private boolean backgroundThreadRunning = true;
    private final Thread backgroundThread = new Thread()
    {
        private DatagramSocket sock = null;

        private void send(byte[] message) throws IOException
        {
            DatagramPacket pkt = new DatagramPacket(message, message.length);
            sock.send(pkt);
        }

        public void run()
        {
        }
    };

    private final String ipAddress;
    private final int ipPort;

    public CommsDebugBridge(String ip)
    {
        timestampOffset = System.currentTimeMillis();

        ipAddress = ip;
        ipPort = 5556;

        // With an empty address the thread never starts, and sendMessage also drops every record
        // because it checks ipAddress length too.
        if(ip.length() > 0)
        {
            backgroundThread.start();
        }
    }

    /**
     * The offset is reset before sending, so the CONNECTED record itself carries a timestamp near
     * zero.
     */
    public void reportConnected() { timestampOffset = System.currentTimeMillis(); sendMessage(DEBUG_MESSAGE.CONNECTED, null); }
    public void reportDisconnected() { sendMessage(DEBUG_MESSAGE.DISCONNECTED, null); }
    public void reportSentMessage(byte[] message) { sendMessage(DEBUG_MESSAGE.DATA_OUT,message); }
    public void reportReceivedMessage(byte[] message) { sendMessage(DEBUG_MESSAGE.DATA_IN, message); }
    public void reportSFPMessage(boolean in, byte[] message)
    {
        if(in)
        {
            sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_IN, message);
        }
        else
        {
            sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_OUT, message);
        }
    }

    public void log(String text) { sendMessage(DEBUG_MESSAGE.UTIL_LOG, text.getBytes()); }


    /**
     * The ConnectivityManager is looked up lazily, because PritanexBase.instance may not exist yet.
     * Until it does, every message is dropped.
     */
    private void sendMessage(byte msgId, byte[] data)
    {
        if(connectivityManager == null)
        {
            if(PritanexBase.instance != null && PritanexBase.instance.context != null)
            {
                connectivityManager = (ConnectivityManager)PritanexBase.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }

        if(connectivityManager != null)
        {
            boolean knownGoodNetwork = false;
            // getActiveNetworkInfo returns null when no network is active; in that case, or on any
            // non-Wi-Fi type, the record is dropped.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null)
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    knownGoodNetwork = true;
                }
            }

            if (knownGoodNetwork && ipAddress.length() != 0)
            {
                //assemble the whole thing
                if (data == null)
                {
                    // A missing payload becomes an empty one, giving a length field of zero.
                    data = new byte[0];
                }
                int messageLength = data.length;
                long timestamp = System.currentTimeMillis() - timestampOffset;

                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                msg.write(2); //STX
                // Only the low 32 bits of the elapsed time are sent, low byte first: 70000 ms
                // (0x11170) goes out as 0x70, 0x11, 0x01, 0x00.
                msg.write(((int) timestamp) & 0xFF);
                msg.write((int) (timestamp >>> 8) & 0xFF);
                msg.write((int) (timestamp >>> 16) & 0xFF);
                msg.write((int) (timestamp >>> 24) & 0xFF);
                msg.write(msgId);
                // The length is sent low byte first, so a 300-byte payload (0x012C) is written as
                // 0x2C, then 0x01.
                msg.write(messageLength);
                msg.write((messageLength >>> 8));
                msg.write(data);

                byte[] finishedMsg = msg.toByteArray();

                synchronized (pendingPacketQueue)
                {
                    pendingPacketQueue.add(finishedMsg);
                    // notify wakes at most one thread waiting on the queue, which is enough for a
                    // single consumer.
                    pendingPacketQueue.notify();
                }
            }
        }
    }
}
