package com.zentatro.audio;

import android.content.SharedPreferences;
import android.util.Log;

import com.zentatro.control.EffectController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends audio blocks as UDP packets to the address
 * stored in the "ipAddress" preference.
 */

public final class WifiOutput implements OutputSink {
    /**
     * socket and address stay null if connect() fails to set them.
     */
    private DatagramSocket socket;
    private final byte[] data;
    private InetAddress address;

    SharedPreferences prefs;
    final EffectController controller;
    final SampleRing ring;
    float sampleIndex = 0;
    private final int sampleRate;
    private WifiWriter writer;

    volatile boolean running=false;
    volatile boolean stopRequested = false;

    public WifiOutput(EffectController controller, SharedPreferences prefs, SampleRing ring, int sampleRate) {
        this.controller = controller;
        this.prefs = prefs;
        this.ring = ring;

        this.sampleRate = sampleRate;
        // At 44100 Hz one 160-sample block is sent as-is: 160 × 2 = 320 bytes. Other rates send
        // 147 resampled samples, which is 294 bytes.
        if (this.sampleRate==44100) {
            data = new byte[320];
        } else {
            data = new byte[294];
        }
        writer = new WifiWriter(this);
    }

    @Override
    public final void start() {
        if (this.writer.getState() == Thread.State.NEW) {
            this.writer.start();
        }
        running = true;
    }

    /**
     * Built once in connect() around data. Refilling data changes what every later send transmits.
     */
    DatagramPacket out=null; // the packet to be sent

    /**
     * Failures to resolve or to open the socket are logged, not thrown, and the caller carries on.
     */
    public final void connect(String ipAddress){
        // Resolve the destination address.
        try {
            address = InetAddress.getByName(ipAddress);
            Log.d("DelayEffectsPlus","Address successfully resolved: "+address);
        } catch (UnknownHostException e) {
            // Failed to find IP address
            e.printStackTrace();
            Log.d("DelayEffectsPlus","Failed to resolve ip address due to UnknownException: "+e.getMessage());
        }
        // Now we create the socket. This class allows us to Send and Receive UDP packets

        try {
            // same port locally and at the destination
            socket=new DatagramSocket(17777);
            // IP traffic class 0x08
            socket.setTrafficClass(8);
            // small send buffer
            socket.setSendBufferSize(400);

            // Create the packet with the "address" we just created. This
            // also includes and IP and Port.
            out=new DatagramPacket(data,data.length,address,17777);
            Log.d("DelayEffectsPlus","UDP Socket successfully created");

        } catch (Exception se) {
            // Failed to create socket
            Log.d("DelayEffectsPlus","Failed to create socket due to SocketException: "+se.getMessage());
            se.printStackTrace();
        }
    }

    /**
     * buffer must hold at least 160 samples.
     */
    public final void sendBlock(short[] buffer){
        if (this.sampleRate==44100) {
            for (int i = 0; i < 160; i++) {

                short s = buffer[i];
                // Big-endian 16-bit: the high byte goes first.
                data[i * 2] = (byte) ((s >> 8) & 0xff);
                data[i * 2 + 1] = (byte) (s & 0xff);
            }
        } else {
            // resample it down to appropriate rate
            // Note that we also take into account sampleIndex, which keeps track of
            //  where is it in the original buffer.
            for(int i=0; i<data.length/2; i++) {
                // Clamped so a position near the end of the block never indexes past it.
                int idx = (int)sampleIndex;
                if (idx>=buffer.length) idx = buffer.length-1;
                short s = buffer[idx];
                int avg = 0;
                // Each output sample averages the chosen input sample with the one before it. At
                // index 0 it uses the next one instead.
                if (idx>0) {
                    avg = (s+(int)(buffer[idx-1]))>>1;
                } else {
                    avg = (s+(int)(buffer[idx+1]))>>1;
                }
                data[i * 2] = (byte) ((avg >> 8) & 0xff);
                data[i * 2 + 1] = (byte) (avg& 0xff);
                // The step equals 48000/44100, which is also 160/147. So 147 output samples span
                // one 160-sample block.
                sampleIndex+=1.0884354f;
                // sampleIndex carries the fractional position into the next block instead of
                // restarting at 0.
                if(sampleIndex>buffer.length-1)sampleIndex-=buffer.length;
            }
        }

        // Send errors are logged per packet, and the writer keeps going.
        try {
            socket.send(out);
        } catch (IOException e) {
            Log.d("DelayEffectsPlus","Failed to send UDP packet due to IOException: "+e.getMessage());
            e.printStackTrace();
        } catch (Exception oh) {
            Log.d("NETWORK","Failed to send UDP packet due to Exeption: "+oh.getMessage());
            oh.printStackTrace();
        }

    }
    @Override
    public final void pause() {
        running = false;
    }
    @Override
    public final void stop() {
        running = false;
        stopRequested = true;
        // socket is null if connect never created it.
        if (socket!=null) {
            socket.close();
        }
    }
}
