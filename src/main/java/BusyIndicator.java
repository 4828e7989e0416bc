import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. It hands paints, keys, commands and the loop's frames to the midlet; while a
 * request is under way or another screen is shown it is inactive and takes no keys.
 */
public final class BusyIndicator extends Canvas implements CommandListener, Runnable {
    private final GameMIDlet midlet;
    private boolean active = true;
    private Command imageCommand;
    private Image commandImage;

    BusyIndicator(GameMIDlet midlet) {
        this.midlet = midlet;
        setCommandListener(this);
    }

    /** Adds a command; one given with an image has the image drawn by the left soft key. */
    public void addCommand(Command command, Image image) {
        // Only one command keeps an image. A later command given with an image replaces the
        // earlier one's.
        if (image != null) {
            imageCommand = command;
            commandImage = image;
        }
        addCommand(command);
    }

    public void removeCommand(Command command) {
        // Removing the image command also drops its image, so paint stops drawing it.
        if (command == imageCommand) {
            imageCommand = null;
            commandImage = null;
        }
        super.removeCommand(command);
    }

    /** Inactive, the canvas takes no keys; active again, it is shown and takes keys. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    protected void paint(Graphics g) {
        midlet.paintCanvas(g);
        if (commandImage != null) {
            // Widens the clip to the whole canvas, whatever clip the screen's painting left, so
            // the image by the soft key is always drawn.
            g.setClip(0, 0, getWidth(), getHeight());
            // Anchored by its bottom-left corner, 2 px in from the canvas's bottom-left corner.
            g.drawImage(commandImage, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        if (active) {
            midlet.keyPressedOnCanvas(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        if (active) {
            midlet.keyReleasedOnCanvas(keyCode, getGameAction(keyCode));
        }
    }

    /**
     * Any hiding, by another screen or by the system, suspends the game.
     */
    protected void hideNotify() {
        midlet.suspend();
    }

    public void commandAction(Command command, Displayable displayable) {
        midlet.commandOnCanvas(command);
    }

    /**
     * Queued with Display.callSerially by the midlet's loop, so each frame runs on the event
     * thread.
     */
    public void run() {
        midlet.frameOnCanvas();
    }
}
