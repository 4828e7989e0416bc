import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Creates and joins the parts of the game and runs its frame loop: the splash, then each frame
 * the screen of GameState's state (0 menu, 1 game, 2 scores, 3 SMS, 4 exit, 6 alert).
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
    public static int screenWidth;
    public static int screenHeight;

    private static GameMIDlet instance;

    public BusyIndicator canvas;
    public MidiPlayer sound;
    public LeaderboardController scores;
    public ScriptScreen screens;
    public AlertScreen alert;
    public SmsComposer sms;

    private Thread loop;
    private boolean splashing;
    private boolean destroyed;
    // Set from handing a frame to the display until that frame has run
    private volatile boolean framePending;
    private long start;
    private long last;
    // Language and sound as last applied
    private int appliedSettings;

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void onInit();

    protected abstract void onExitRequest();

    protected abstract void onPause();

    protected abstract void onSplashStart();

    protected abstract void onSplashEnd();

    /** Returns false once the splash is over. */
    protected abstract boolean updateSplash(int elapsed, int now);

    protected abstract void paintSplash(Graphics g);

    protected abstract void applySettings();

    protected abstract void animateMenu(int elapsed, int now);

    protected abstract void paintMenuBackground(Graphics g);

    /** The score tables: per table its title id followed by its column ids. */
    public abstract int[][] getKeyMap();

    public abstract String formatValue(int table, int column, int value);

    protected void startApp() {
        // startApp runs again after a pause. The game already exists, so only the canvas is shown
        // and made active again.
        if (loop != null) {
            canvas.setActive(true);
            return;
        }
        instance = this;
        // The settings come first: LeaderboardController's initialisers read them.
        GameState.init(this);
        // Language is variable 2, so texts load only after GameState.init has read the stored
        // variables.
        Strings.finishLoading();
        canvas = new BusyIndicator(this);
        // Read once. ScreenRenderer measures areas given a size of -1 from these.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        sound = new MidiPlayer();
        screens = new ScriptScreen(canvas);
        alert = new AlertScreen();
        scores = new LeaderboardController();
        scores.init(this, screens, canvas);
        sms = new SmsComposer();
        sms.setOptions(this, screens, canvas);
        sms.smsBody = Strings.get(78);
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        suspend();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current sleep.
        destroyed = true;
        sound.reset();
    }

    /** The game is hidden: the board is saved and the game opens its in-game menu. */
    void suspend() {
        onPause();
        onExitRequest();
    }

    /** Paints the canvas now, inside the frame. */
    protected final void refresh() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void run() {
        onInit();
        applySettings();
        // Recorded so frame reloads texts only when a setting changes later.
        appliedSettings = settings();
        onSplashStart();
        splashing = true;
        start = last = System.currentTimeMillis();
        Display display = Display.getDisplay(this);
        while (!destroyed) {
            // Frames run on the display's event thread between its paints and keys, so screens are
            // not drawn half updated.
            if (!framePending) {
                // Set before queuing and cleared when the frame ends, so at most one frame waits
                // on the display. A slow frame delays the next one instead of stacking them.
                framePending = true;
                display.callSerially(canvas);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void frameOnCanvas() {
        long time = System.currentTimeMillis();
        // Both are cut to int. now wraps after about 24.8 days of running.
        int elapsed = (int) (time - last);
        int now = (int) (time - start);
        last = time;
        if (splashing) {
            splashing = updateSplash(elapsed, now);
            if (!splashing) {
                onSplashEnd();
            }
            // The splash repaints every frame. Other screens repaint only in state 1 or on
            // request.
            canvas.repaint();
        } else {
            frame(elapsed, now);
        }
        framePending = false;
    }

    private int settings() {
        // Language in the bits above the low 8, variable 3 in the low 8. For example, language 1
        // and variable 3 set to 1 give 0x101. A variable 3 above 255 would spill into the language
        // bits.
        return GameState.getVariable(2) << 8 | GameState.getVariable(3);
    }

    private void frame(int elapsed, int now) {
        if (settings() != appliedSettings) {
            appliedSettings = settings();
            // On a change, the texts are reloaded, the settings applied and the variables stored.
            Strings.finishLoading();
            applySettings();
            GameState.store();
        }
        int state = GameState.getState();
        // State 4 ends the midlet before any screen runs.
        if (state == 4) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        GameScreen screen = screen();
        // setState clears stateApplied, so the new screen is activated once, before its first
        // update.
        if (!GameState.stateApplied) {
            GameState.stateApplied = true;
            screen.activate();
        }
        screen.update(elapsed, now);
        // Runs after update, so a switch it makes takes effect in the next frame's activate.
        screen.applyPending();
        if (state != 1) {
            animateMenu(elapsed, now);
        }
        // The game repaints every frame. Menu screens repaint only when one asks.
        if (state == 1 || GameState.repaintRequested) {
            GameState.repaintRequested = false;
            canvas.repaint();
        }
    }

    /** The screen that takes keys and commands: the game's while the splash runs. */
    private GameScreen screen() {
        switch (splashing ? 1 : GameState.getState()) {
            case 1:
                // The subclass must implement GameScreen, or state 1 and the splash fail here with
                // a ClassCastException.
                return (GameScreen) this;
            case 2:
                return scores;
            case 3:
                return sms;
            case 6:
                return alert;
            default:
                return screens;
        }
    }

    synchronized void paintCanvas(Graphics g) {
        if (splashing) {
            paintSplash(g);
        } else if (GameState.stateApplied) {
            if (GameState.getState() != 1) {
                paintMenuBackground(g);
            }
            screen().paint(g, true);
        }
    }

    /**
     * Keys, commands, paints and frames all lock the midlet, so none runs during another.
     */
    synchronized void keyPressedOnCanvas(int keyCode, int gameAction) {
        screen().keyPressed(keyCode, gameAction);
    }

    synchronized void keyReleasedOnCanvas(int keyCode, int gameAction) {
        screen().keyReleased(keyCode, gameAction);
    }

    synchronized void commandOnCanvas(Command command) {
        screen().handleCommand(command);
    }
}
