// Stand-in for the EspTouch library (served by no registry here): told of each device as it answers.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
