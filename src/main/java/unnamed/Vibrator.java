/*
 * Turns a count into a vibration length on the current MIDlet's Display: n = 3 asks for 300 ms.
 * vibrate honours the AppConfig switch, and start does not check it.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import calveNia.AppConfig;

/**
 * Vibrates the device through the running MIDlet's Display, n x 100 ms at a time.
 */
public class Vibrator {

    /**
     * Vibrates only while vibration is on in AppConfig.
     */
    public void vibrate(int n) {
        if (AppConfig.isVibrationOn()) {
            start(n);
        }
    }

    /**
     * Vibrates whatever the setting; its callers check it.
     */
    public void start(int n) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(n * 100);
    }
}
