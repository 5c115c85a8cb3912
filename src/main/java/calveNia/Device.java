/*
 * Shared screen facts, written once in CalveNia.startApp and read through static fields.
 */
package calveNia;

/**
 * Size and pointer support of the full-screen canvas, filled by CalveNia before the first
 * GameCanvas is made.
 */
public final class Device {

    public static int width, height;
    public static boolean touchControls;
}
