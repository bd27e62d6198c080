// Stand-in for the EspTouch library (served by no registry here): "aa:bb:cc:dd:ee:ff" to 6 bytes.
package com.espressif.iot.esptouch.util;

public class EspNetUtil {
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            result[i] = (byte) Integer.parseInt(parts[i], 16);
        return result;
    }
}
