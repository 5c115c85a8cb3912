/*
 * Owns the single GameCanvas and replaces it on each round. startApp first measures the screen
 * into Device, using a throwaway full-screen Canvas. startGame sets the static start state and
 * then builds a fresh canvas. stopGame clears the static running flag and drops the canvas.
 * checkRateMe uses Storage as a once-only marker, and commandAction always returns from the alert
 * to the current canvas.
 */
package calveNia;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts, restarts and ends rounds on a GameCanvas, and asks once for a rating.
 */
public class CalveNia extends MIDlet implements CommandListener {

    private GameCanvas gameCanvas;
    private Command rateCommand = new Command("Rate", Command.OK, 1);

    protected void startApp() {
        // On a resume the existing canvas is shown again, so the round and its state are kept
        // rather than rebuilt.
        if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            return;
        }
        // A blank Canvas in full-screen mode reports the usable size and pointer support. It is
        // measured before the first GameCanvas is made, so Device is already filled in by then.
        Canvas fullScreen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        fullScreen.setFullScreenMode(true);
        Device.width = fullScreen.getWidth();
        Device.height = fullScreen.getHeight();
        Device.touchControls = fullScreen.hasPointerEvents();
        startGame(GameCanvas.statePlaying);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stopGame();
    }

    void startGame(int state) {
        // Set on the class before the canvas is built, so the value is already in place when the
        // new canvas exists.
        GameCanvas.currentState = state;
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Ends the current round and drops its canvas. Does nothing when no round is on.
     */
    void stopGame() {
        GameCanvas.gameRunning = false;
        gameCanvas = null;
    }

    void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called at each game over: the first time, asks the player to rate the game.
     */
    void checkRateMe() {
        // Any saved value counts as asked. load gives an empty string both when nothing is saved
        // and when the store fails, so in either case the prompt is shown.
        if (Storage.load("RateMe").length() != 0) {
            return;
        }
        // The mark is saved before the alert is shown, so the prompt appears only once even if the
        // player never answers it.
        Storage.save("RateMe", "asked");
        Alert alert = new Alert("Rate me", "Do you like the game? Please rate it.", null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(rateCommand);
        alert.addCommand(new Command("Later", Command.BACK, 2));
        alert.setCommandListener(this);
        Display.getDisplay(this).setCurrent(alert);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Both Rate and Later return to the game canvas. Only Rate asks the platform to open the
        // top link, and a failure to open it is ignored.
        if (command == rateCommand) {
            try {
                platformRequest(AppConfig.topLinkUrl);
            } catch (ConnectionNotFoundException e) {
            }
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
}
