import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game; GameMIDlet's frame loop drives the screen of the current state.
 */
public interface GameScreen {
    /** Called once per frame with the time since the last frame and the current time, in ms. */
    void update(int elapsed, int now);

    /**
     * GameMIDlet always passes true for full.
     */
    void paint(Graphics g, boolean full);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void handleCommand(Command command);

    /** Carries out a state change the screen decided on during update. */
    void applyPending();

    /** Called on the first frame after the state switched to this screen. */
    void activate();
}
