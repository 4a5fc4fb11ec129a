// Stand-in for the Nokia UI API class of the same name (not the vendor's code):
// the phone's vibrator. There is no vibrator to drive here, so startVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    /** No-op: the vibrator is a device feature with nothing to emulate. */
    public static void startVibra(int freq, long duration) {
    }
}
