// Stand-in for the EspTouch library, which no registry here serves. It sends the SSID, BSSID and
// password it is given to the ESP device over UDP on this machine and collects the devices that
// answer with their BSSID. Settings (system properties): esptouch.device (default 127.0.0.1),
// esptouch.port (default 7001), esptouch.timeout in ms (default 58000).
//
// Request: 1 byte SSID length, the SSID, 6 bytes AP BSSID, then the password.
// Answer:  6 bytes device BSSID, then 4 bytes of the device's IPv4 address.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private IEsptouchListener listener;
    private volatile boolean interrupted = false;

    /** encryptor: no encryption is done here; the caller passes null. */
    public EsptouchTask(byte[] ssid, byte[] bssid, byte[] password, Object encryptor, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.nanoTime() / 1000000 + Long.getLong("esptouch.timeout", 58000);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(250);
            InetAddress device = InetAddress.getByName(System.getProperty("esptouch.device", "127.0.0.1"));
            byte[] request = request();
            DatagramPacket out = new DatagramPacket(request, request.length, device, Integer.getInteger("esptouch.port", 7001));
            byte[] buffer = new byte[64];
            while (!interrupted && System.nanoTime() / 1000000 < deadline
                    && (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount)) {
                socket.send(out);
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (in.getLength() < 10)
                    continue;
                final String answered = bytesToHex(buffer, 0, 6);
                boolean known = false;
                for (IEsptouchResult r : results)
                    known |= r.getBssid().equals(answered);
                if (known)
                    continue;
                IEsptouchResult result = new IEsptouchResult() {
                    @Override
                    public String getBssid() {
                        return answered;
                    }
                };
                results.add(result);
                if (listener != null)
                    listener.onEsptouchResultAdded(result);
            }
        } catch (Exception e) {
            // a socket that cannot be opened ends the run with what was collected
        }
        return results;
    }

    private byte[] request() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ssid.length);
        b.write(ssid, 0, ssid.length);
        b.write(bssid, 0, 6);
        b.write(password, 0, password.length);
        return b.toByteArray();
    }

    private static String bytesToHex(byte[] data, int offset, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + count; i++)
            s.append(String.format("%02x", data[i] & 0xff));
        return s.toString();
    }
}
