/*
 * Queries a time server once over SNTP and records the network time together with the device's
 * elapsed-realtime clock at the moment of the reply. requestTime fills a 48-byte client packet,
 * sends it to UDP port 123, reads the answer into the same buffer and derives the clock offset and
 * the round-trip delay from four timestamps. readTimestamp and writeTimestamp convert between Java
 * milliseconds and NTP's 32.32 fixed-point seconds since 1900. Pairing getNetworkTime with
 * getTicksAtSync lets a caller derive the current time later as the network time plus the elapsed
 * realtime since the sync.
 */
package com.norvovik.powergrasp;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {

    /**
     * Keep their previous values, zero before any success, when a request fails, because all three
     * are assigned only after the reply passes validation.
     */
    private long networkTime;
    private long ticksAtSync;
    private long roundTripDelay;

    /**
     * Returns false on any IOException, including a host that can't be resolved or no reply within
     * timeout milliseconds, and on a reply that fails validation.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length,
                    address, 123);
            buffer[0] = 0x23; // leap indicator: none, version: 4, mode: client
            long requestMillis = System.currentTimeMillis();
            // Elapsed realtime is monotonic, unlike currentTimeMillis, so the round trip is
            // measured with it and wall-clock jumps during the request don't distort it.
            long requestTicks = SystemClock.elapsedRealtime();
            // transmit timestamp
            writeTimestamp(buffer, 40, requestMillis);
            // read back as the echo will be, since the written fraction is not whole milliseconds
            long requestTimestamp = readTimestamp(buffer, 40);
            socket.send(request);
            // uses the same buffer
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Estimates the local wall-clock time of arrival as send time plus measured elapsed
            // time, instead of reading currentTimeMillis a second time.
            long approxReceiveMillis = (responseTicks - requestTicks)
                    + requestMillis;
            socket.close();
            // Offsets follow the NTP packet layout: 24 is the originate time (our transmit time
            // echoed back), 32 the server's receive time and 40 the server's transmit time.
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Round trip minus the server's processing time: 100 ms elapsed with the server
            // holding the packet from 1500 to 1510 gives 90 ms.
            long delay = (responseTicks - requestTicks)
                    - (transmitTime - receiveTime);
            // Sent locally at 1000, received by the server at 1500, answered at 1510 and arriving
            // locally at 1100 gives (500 + 410) / 2 = 455, so networkTime becomes 1100 + 455 =
            // 1555, which is the server's 1510 plus half of the 90 ms delay.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - approxReceiveMillis)) / 2;
            // the reply must echo our transmit time and carry its own transmit time
            if (originateTime != requestTimestamp || transmitTime == 0) {
                return false;
            }
            networkTime = approxReceiveMillis + clockOffset;
            ticksAtSync = responseTicks;
            roundTripDelay = delay;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNetworkTime() {
        return networkTime;
    }

    public long getTicksAtSync() {
        return ticksAtSync;
    }

    private long readUint32(byte[] buffer, int startIndex) {
        // Masking with 0xFF stops Java's signed bytes from sign-extending, so the result is an
        // unsigned value from 0 to 2^32 - 1.
        long n = buffer[startIndex] & 0xFF;
        long b1 = buffer[startIndex + 1] & 0xFF;
        long b2 = buffer[startIndex + 2] & 0xFF;
        long b3 = buffer[startIndex + 3] & 0xFF;
        n = (n << 24) + (b1 << 16) + (b2 << 8) + b3;
        return n;
    }

    private long readTimestamp(byte[] buffer, int startIndex) {
        long seconds = readUint32(buffer, startIndex);
        // Scales the 32-bit fraction to milliseconds with truncation: 0x80000000 gives 500.
        long partialMillis = readUint32(buffer, startIndex + 4) * 1000 / 0x100000000L;
        // seconds since 1900 to seconds since 1970
        seconds -= 2208988_800L;
        long millis = seconds * 1000 + partialMillis;
        return millis;
    }

    private void writeTimestamp(byte[] buffer, int startIndex, long millis) {
        long seconds = millis / 1000;
        long secondsSince1900 = seconds + 2208988_800L;
        buffer[startIndex++] = (byte) (secondsSince1900 >> 24);
        buffer[startIndex++] = (byte) (secondsSince1900 >> 16);
        buffer[startIndex++] = (byte) (secondsSince1900 >> 8);
        buffer[startIndex++] = (byte) secondsSince1900;
        long partialMillis = millis - seconds * 1000;
        // Inverse of the read: 500 ms becomes 0x100000000 * 500 / 1000 = 0x80000000.
        long fractionOfSecond = 0x100000000L * partialMillis / 1000;
        buffer[startIndex++] = (byte) (fractionOfSecond >> 24);
        buffer[startIndex++] = (byte) (fractionOfSecond >> 16);
        buffer[startIndex++] = (byte) (fractionOfSecond >> 8);
        // The lowest fraction byte gets random bits instead of the computed value, which is why
        // requestTime compares the echo against the timestamp read back from the buffer.
        buffer[startIndex++] = (byte) (Math.random() * 255.0);
    }
}
