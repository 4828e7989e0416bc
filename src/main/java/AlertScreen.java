/*
 * Shows a text with an OK command. Key 5, fire or OK only set closing. applyPending, which the
 * frame loop runs after update, then removes the command, sets action 1 to type and calls
 * onMenuChoice(1).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Shows text with an OK command; OK or fire returns to the menu scene type.
 */
public final class AlertScreen implements GameScreen {
    public int type;
    public String text;
    private Command ok;
    private boolean closing;

    public void activate() {
        // A new command is made on each activation, so applyPending has to remove the one held in
        // ok before the next activation replaces it.
        ok = new Command(Strings.get(12), Command.OK, 1);
        GameMIDlet.getInstance().canvas.addCommand(ok, null);
        ScreenRenderer.setupText(null, Strings.get(0), 0, 0, 0, -1, -1, null);
        ScreenRenderer.setText(text);
        // Cleared so a close left over from an earlier showing does not end this one at once.
        closing = false;
    }

    public void update(int elapsed, int now) {
    }

    public void paint(Graphics g, boolean full) {
        ScreenRenderer.paint(g);
    }

    public void keyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            closing = true;
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void handleCommand(Command command) {
        if (command == ok) {
            closing = true;
        }
    }

    public void applyPending() {
        if (closing) {
            closing = false;
            GameMIDlet midlet = GameMIDlet.getInstance();
            midlet.canvas.removeCommand(ok);
            midlet.screens.setAction(1, type);
            midlet.screens.onMenuChoice(1);
        }
    }
}
