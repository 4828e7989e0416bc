/*
 * Drives the MIDlet from its main menu, where list entry 2 opens an info screen whose OK leads to
 * a form with a number field, and Send, Back and Cancel move between that form, a result screen
 * and the menu. The tests run in name order and share one started phone and one log file. Each
 * test begins where the previous one left the phone, and the log keeps every message sent in this
 * run, so the later tests still expect exactly one line.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tell a friend: info screen, number form, sending through the stand-in SMS network. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    static Path log;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A new, empty temp file per run, set as sms.log, which the SMS connection reads on each
        // send, so only this run's messages land here.
        log = Files.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.toString());
        Phone.start();
    }

    static Object shown(String name) {
        // The null target reads a static field of ScreenRenderer, such as the title or text now
        // shown.
        return Phone.field(ScreenRenderer.class, name, null);
    }

    static Form openForm() throws Exception {
        Phone.choose(2);
        Phone.await(() -> GameState.getState() == 3 && Strings.get(73).equals(shown("text")));
        Phone.command("OK");
        return awaitForm(null);
    }

    static Form awaitForm(Object old) {
        // Passing the previous form waits for a different Form instance, so the test does not pick
        // up the old one before Back has taken effect.
        Phone.await(() -> Phone.display().getCurrent() instanceof Form && Phone.display().getCurrent() != old);
        return (Form) Phone.display().getCurrent();
    }

    static void awaitMenu() {
        // Unlike Phone.awaitMenu, this also requires the game canvas to be the current
        // displayable, not just the menu state.
        Phone.await(() -> GameState.getState() == 0 && GameState.stateApplied && GameState.getScene() == 5
                && Phone.display().getCurrent() == GameMIDlet.getInstance().canvas);
        Phone.frames(3);
    }

    @Test
    public void a_sendDeliversTheBodyToTheNumberAndReturnsToTheMenu() throws Exception {
        ((TextField) openForm().get(0)).setString("5551234");
        Phone.command("Send");
        Phone.await(() -> Strings.get(75).equals(shown("text")));
        assertEquals(List.of("sms://5551234\t" + Strings.get(78)), Files.readAllLines(log));
        assertEquals(Strings.get(74), shown("title"));
        Phone.command("OK");
        awaitMenu();
    }

    @Test
    public void b_emptyNumberShowsTheErrorAndBackReopensTheForm() throws Exception {
        Form form = openForm();
        Phone.command("Send");
        // The error string only has to end the shown text; other text may come before it.
        Phone.await(() -> String.valueOf(shown("text")).endsWith(Strings.get(82)));
        assertEquals(Strings.get(76), shown("title"));
        // Still one line: the empty number sent nothing, and the line from test a stays in the
        // log.
        assertEquals(1, Files.readAllLines(log).size());
        Phone.command("Back");
        assertEquals("", ((TextField) awaitForm(form).get(0)).getString());
    }

    @Test
    public void c_backOnTheFormAndOnTheInfoScreenReturnToTheMenu() throws Exception {
        Phone.command("Cancel");
        awaitMenu();
        // From entry 2, one DOWN moves the selection to 3; UP moves it back before choose.
        Phone.action(Canvas.DOWN);
        assertEquals(3, GameState.selection);
        Phone.action(Canvas.UP);
        Phone.choose(2);
        Phone.await(() -> GameState.getState() == 3 && Strings.get(73).equals(shown("text")));
        Phone.command("Back");
        awaitMenu();
        assertEquals(1, Files.readAllLines(log).size());
    }
}
