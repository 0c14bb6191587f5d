// Stand-in for com.instacart.library.truetime.TrueTime (instacart truetime-android), which no Maven
// registry serves. Keeps the members the app calls: build(), withNtpHost(), initialize() and now().
// initialize() makes one real SNTP query (UDP, 2 s timeout) and throws an IOException when the host
// cannot be reached; now() throws IllegalStateException until a query has succeeded, as the callers
// in common/ext/TimeKt.kt expect (they fall back to their own clock on that exception).
// The system property "truetime.ntpHost" ("host" or "host:port") replaces the host the app names,
// so a run can point it at an SNTP server on loopback.
package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static final long NTP_EPOCH_OFFSET_MS = 2208988800000L;
    private static final int TIMEOUT_MS = 2000;

    private static volatile boolean initialized;
    private static volatile long syncedTime;
    private static volatile long syncedNanos;

    private String ntpHost;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(syncedTime + (System.nanoTime() - syncedNanos) / 1000000L);
    }

    public void initialize() throws IOException {
        String host;
        synchronized (this) {
            host = System.getProperty("truetime.ntpHost", ntpHost);
        }
        if (host == null || host.isEmpty()) {
            throw new IOException("No NTP host given");
        }
        int port = 123;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        InetAddress address = InetAddress.getByName(host);

        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            long requestTime = System.currentTimeMillis();
            long requestNanos = System.nanoTime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseNanos = System.nanoTime();
            long responseTime = requestTime + (responseNanos - requestNanos) / 1000000L;
            byte[] data = response.getData();

            int leap = (data[0] >> 6) & 0x3;
            int mode = data[0] & 0x7;
            int stratum = data[1] & 0xff;
            if (response.getLength() < 48 || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15) {
                throw new IOException("Invalid NTP server response");
            }
            if (readTimestamp(data, 24) != readTimestamp(buffer, 40)) {
                throw new IOException("NTP response does not answer the request");
            }
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            syncedTime = responseTime + offset;
            syncedNanos = responseNanos;
            initialized = true;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
        }
        return seconds * 1000L + (fraction * 1000L >>> 32) - NTP_EPOCH_OFFSET_MS;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long ms = time + NTP_EPOCH_OFFSET_MS;
        long seconds = ms / 1000L;
        long fraction = (ms % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
