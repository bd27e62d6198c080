// Stand-in for the EspTouch library (served by no registry here): one device that took the settings.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    /** The BSSID of the device that answered, as 12 lower-case hex digits. */
    String getBssid();
}
