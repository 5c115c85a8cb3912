/*
 * A Timer task that drives the game: each run asks the canvas to repaint, so each timer run is one
 * game tick.
 */
package calveNia;

import java.util.TimerTask;

/**
 * The game loop: every run repaints the canvas, and GameCanvas.paint does all the game logic.
 */
final class GameTimerTask extends TimerTask {

    private final GameCanvas canvas;

    GameTimerTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
    }
}
