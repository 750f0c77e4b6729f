package com.nokia.mid.ui;

/**
 * Stand-in for the handset's Nokia UI API: the vibrator. There is none
 * here, so it does nothing.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
