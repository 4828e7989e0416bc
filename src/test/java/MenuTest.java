/*
 * Drives the menus from launch onwards: splash, main menu navigation, settings with sound and
 * language, help, about, the exit routes and the more-games link. The phone is launched once with
 * a link attribute and a carrier attribute. The tests run in name order on that MIDlet, each
 * starting on the scene the previous one left. Runs that must destroy or restart the MIDlet go
 * through Phone.inChild, so the main run keeps going.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, menus, settings, help, about, exit and the link screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.launch("Link-URL: http://localhost/more?x=1", "Carrier: acme");
    }

    @Test
    public void a_splashPhasesSkipToTheMainMenuWithMusic() {
        // Each '1' skips one splash phase, and music 7 starts in the second phase, before the main
        // menu.
        Phone.await(() -> Phone.phase() == 0);
        Phone.press('1');
        Phone.await(() -> Phone.phase() == 1);
        Phone.await(() -> (Integer) Phone.field(Donald.class, "currentMusic") == 7);
        Phone.press('1');
        Phone.awaitMenu();
        Phone.frames(3);
        // Pixels are stored row by row, so height / 2 * width + 2 is the third pixel of the middle
        // row, and the mask drops alpha.
        int[] pixels = Phone.screenshot();
        // The menu background's middle band shows around the list.
        assertEquals(0xF7DF5B, pixels[GameMIDlet.screenHeight / 2 * GameMIDlet.screenWidth + 2] & 0xFFFFFF);
    }

    @Test
    public void b_keysMoveTheSelectionAndScenesKeepTheirPosition() throws Exception {
        // DOWN and '8' each move the selection one entry, and '2' and UP each move it back one.
        Phone.action(Canvas.DOWN);
        Phone.press('8');
        assertEquals(2, GameState.selection);
        Phone.press('2');
        Phone.action(Canvas.UP);
        assertEquals(0, GameState.selection);
        // Entry 3 opens scene 11, and after Back the main menu keeps entry 3 selected, so Select
        // opens it again.
        Phone.choose(3);
        assertEquals(11, GameState.getScene());
        Phone.command("Back");
        Phone.await(() -> GameState.getScene() == 5);
        Phone.frames(3);
        assertEquals(3, GameState.selection);
        Phone.command("Select");
        Phone.await(() -> GameState.getScene() == 11);
    }

    @Test
    public void c_soundCyclesAndTheLanguageListSelects() throws Exception {
        Phone.frames(3);
        // In scene 11, RIGHT and LEFT step variable 3 and the sound player's enabled flag follows
        // it; FIRE steps it as well.
        Phone.action(Canvas.RIGHT);
        Phone.await(() -> GameState.getVariable(3) == 1);
        Phone.await(() -> !(Boolean) Phone.field(MidiPlayer.class, "enabled", GameMIDlet.getInstance().sound));
        Phone.action(Canvas.LEFT);
        Phone.await(() -> GameState.getVariable(3) == 0);
        Phone.await(() -> (Boolean) Phone.field(MidiPlayer.class, "enabled", GameMIDlet.getInstance().sound));
        Phone.action(Canvas.FIRE);
        Phone.await(() -> GameState.getVariable(3) == 1);
        // Entry 1 opens the language list, scene 22, where FIRE picks the selected language and
        // returns; string 122 then reads "en".
        Phone.choose(1);
        Phone.await(() -> GameState.getScene() == 22);
        Phone.action(Canvas.FIRE);
        Phone.await(() -> GameState.getScene() == 11);
        assertEquals("en", Strings.get(122));
        // The child restart checks that variable 3, and with it the muted player, survive a
        // restart.
        Phone.inChild(MenuTest.class, "soundStaysOffAfterRestart");
    }

    public static void soundStaysOffAfterRestart() throws Exception {
        Phone.start();
        assertEquals(1, GameState.getVariable(3));
        assertTrue(!(Boolean) Phone.field(MidiPlayer.class, "enabled", GameMIDlet.getInstance().sound));
    }

    @Test
    public void d_helpScrollsAndAboutClosesWithFire() throws Exception {
        Phone.command("Back");
        Phone.await(() -> GameState.getScene() == 5);
        // Entry 4 is help, scene 12, where DOWN scrolls the text by one line, and entry 5 is
        // about, scene 13, which FIRE closes.
        Phone.choose(4);
        Phone.await(() -> GameState.getScene() == 12);
        Phone.frames(3);
        Phone.action(Canvas.DOWN);
        Phone.await(() -> (Integer) Phone.field(ScreenRenderer.class, "top") == 1);
        Phone.command("Back");
        Phone.await(() -> GameState.getScene() == 5);
        Phone.choose(5);
        Phone.await(() -> GameState.getScene() == 13);
        Phone.action(Canvas.FIRE);
        Phone.await(() -> GameState.getScene() == 5);
    }

    @Test
    public void e_exitEntryExitCommandAndBackDestroyTheMidlet() throws Exception {
        // Each exit destroys the MIDlet, so each one runs in its own child.
        Phone.inChild(MenuTest.class, "exitByEntry");
        Phone.inChild(MenuTest.class, "exitByCommand");
        Phone.inChild(MenuTest.class, "exitByBack");
    }

    public static void exitByEntry() throws Exception {
        Phone.start();
        Phone.choose(7);
        Phone.await(() -> Phone.destroyed);
    }

    public static void exitByCommand() throws Exception {
        Phone.start();
        Phone.command("Exit");
        Phone.await(() -> Phone.destroyed);
    }

    public static void exitByBack() throws Exception {
        Phone.start();
        Phone.command("Back");
        Phone.await(() -> Phone.destroyed);
    }

    @Test
    public void f_moreGamesOpensTheLinkAndExits() throws Exception {
        // The child starts with an empty Link-URL, and the link screen then exits without any
        // platform request.
        Phone.inChild(MenuTest.class, "moreGamesWithoutLink");
        Phone.frames(3);
        Phone.choose(6);
        Phone.await(() -> GameState.getScene() == 7);
        Phone.frames(3);
        Phone.action(Canvas.FIRE);
        Phone.await(() -> Phone.destroyed);
        // The link keeps its own query and gets its parameters appended with '&': the carrier
        // comes from the launch attribute and the language code comes last.
        assertEquals("[http://localhost/more?x=1&aid=APP_ID&clk=0&car=acme&lng=en]", Phone.platformRequests.toString());
    }

    public static void moreGamesWithoutLink() throws Exception {
        Phone.start("Link-URL:");
        Phone.choose(6);
        Phone.await(() -> GameState.getScene() == 7);
        Phone.frames(3);
        Phone.action(Canvas.FIRE);
        Phone.await(() -> Phone.destroyed);
        assertTrue(Phone.platformRequests.isEmpty());
    }
}
