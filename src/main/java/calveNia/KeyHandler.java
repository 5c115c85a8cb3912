/*
 * One callback that receives the raw key code of a press.
 */
package calveNia;

/**
 * Key input for a game state other than play. GameCanvas only names it; no state uses it yet.
 */
public interface KeyHandler {

    void handleKey(int keyCode);
}
