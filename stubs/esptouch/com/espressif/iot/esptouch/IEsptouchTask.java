// Stand-in for the EspTouch library (served by no registry here): one smart-config run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectTaskResultCount devices answered, interrupt() is called or the time is up. */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
