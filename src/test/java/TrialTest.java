import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trial: the 24th game started and every later one show the trial alert, also after a restart. */
public class TrialTest {
    static boolean tryCommand(String label) {
        try {
            Phone.command(label);
            return true;
        } catch (Exception | AssertionError e) {
            // AssertionError is caught too, so await keeps retrying until the command appears.
            return false;
        }
    }

    static int donald() {
        return (Integer) Phone.field(Donald.class, "state");
    }

    /** Chooses a main menu entry (New game sits under Continue when it shows); waits for the board or the alert. */
    static void start(int entry) {
        Phone.choose(entry);
        // Ends on whichever comes first: state 6 applied or Donald state 4.
        Phone.await(() -> GameState.getState() == 6 && GameState.stateApplied || donald() == 4);
    }

    static int newGame() {
        // Entry 1 when variable 10 is non-zero, since Continue then sits above New game.
        return GameState.getVariable(10) == 0 ? 0 : 1;
    }

    static void awaitMenu() {
        Phone.awaitMenu();
        Phone.frames(3);
    }

    static void assertAlertThenMenu() {
        assertEquals(6, GameState.getState());
        assertEquals(24, GameState.getTrialCount());
        String best = "" + GameMIDlet.getInstance().scores.getScoreRow(0, 0)[0];
        assertEquals(Strings.get(53).replace("{0}", best), Phone.field(ScreenRenderer.class, "text", null));
        Phone.await(() -> tryCommand("OK"));
        awaitMenu();
    }

    public static void firstRun() throws Exception {
        Phone.start();
        for (int game = 1; game <= 23; game++) {
            start(newGame());
            assertEquals(game, GameState.getTrialCount());
            assertEquals(1, GameState.getState());
            // OK closes a hint shown over a new board; the unlabelled command opens the in-game menu.
            Phone.await(() -> (Boolean) Phone.field(Donald.class, "messageActive") ? tryCommand("OK") && false
                    : tryCommand(""));
            Phone.await(() -> donald() == 9 && tryCommand("Menu"));
            awaitMenu();
        }
        start(newGame());
        assertAlertThenMenu();
        start(newGame());
        assertAlertThenMenu();
    }

    @Test
    public void theTwentyFourthGameAndEveryLaterOneShowTheTrialAlert() throws Exception {
        // The first run gets its own JVM because only one MIDlet runs per JVM. This JVM then
        // starts again on the same records and must still count 24.
        Phone.inChild(TrialTest.class, "firstRun");
        Phone.start();
        assertEquals(24, GameState.getTrialCount());
        start(0);
        assertAlertThenMenu();
        start(newGame());
        assertAlertThenMenu();
    }
}
