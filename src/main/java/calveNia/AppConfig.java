/*
 * Holds the two link targets, the pictures for the top and bottom strips, and a fixed vibration
 * switch. The pictures load once, in the static initializer, when the class is first used.
 */
package calveNia;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The link strips at the top and the bottom of the game screen, and the vibration setting.
 */
public final class AppConfig {

    public static final String topLinkUrl = "http://localhost/top";
    public static final String bottomLinkUrl = "http://localhost/bottom";
    private static final boolean vibrationOn = true;
    /**
     * If a load throws, the catch only prints it, so any picture not yet loaded stays null. A
     * failure on the first leaves both null.
     */
    public static Image storeImage, bottomImage;

    static {
        try {
            storeImage = Image.createImage("/res/store.png");
            bottomImage = Image.createImage("/res/bottom.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--AppConfig " + e);
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }
}
