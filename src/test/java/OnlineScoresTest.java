/*
 * Checks online high scores against a ScoreService that runs inside the test on a free port. It
 * covers creating an account on the keypad, logging in, reading the service's tables, sending a
 * new best after a game, deleting the account, and request errors and cancelling. The class setup
 * seeds the service with a rival player through post, which speaks the game's request format over
 * HTTP, then starts the phone pointed at the service. The tests run in name order and share the
 * account DAB, its token and the screens each test leaves. Helpers read LeaderboardController's
 * state slots and ScreenRenderer's text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 5: online high scores against the score service stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {
    static ScoreService service;
    static String url;

    /** Sends a request as the game does and reads past the status, which must be 0. */
    static DataInputStream post(String action, Object... fields) throws Exception {
        // Requests go to services/hybrid/ followed by the action name, and three UTF strings open
        // every body before the fields.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "services/hybrid/" + action).openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeUTF("82");
        out.writeUTF("");
        out.writeUTF("1");
        for (Object f : fields) {
            // Integers are written as ints and every other field as a UTF string, in the order
            // given.
            if (f instanceof Integer) {
                out.writeInt((Integer) f);
            } else {
                out.writeUTF((String) f);
            }
        }
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        // The response body starts with an int status, and the stream is returned positioned just
        // after it.
        assertEquals(0, in.readInt());
        return in;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // Port 0 lets the service pick a free port, which getPort then reports.
        service = new ScoreService(0);
        url = "http://127.0.0.1:" + service.getPort() + "/";
        // Another player, with a best of 100 and 60 points.
        post("createAccount", "RIVAL", "+1", "en", "en-GB", "", "yes");
        // login answers with a token, which reportStats needs.
        String token = post("login", "RIVAL", service.pinOf("RIVAL"), "").readUTF();
        // The reported 60 and the table's 100 are the rival's rows that b_ expects in the two
        // tables.
        post("reportStats", token, 1, 1, 60, "{\"T-0\":{\"table\":[{\"T-0-C-0\":[100]}]}}");
        // The launch attributes switch online scores on and point the game at the service.
        Phone.start("Online-Scores: true", "Score-Server-URL: " + url);
    }

    static int[] state() {
        return (int[]) Phone.field(LeaderboardController.class, "state");
    }

    static String token() {
        return ((String[]) Phone.field(LeaderboardController.class, "texts"))[3];
    }

    static void awaitScreen(int screen) {
        // Slot 18 must hold the screen and slot 19 must be 0, and two more frames let the renderer
        // lay out the screen's text.
        Phone.await(() -> state()[18] == screen && state()[19] == 0);
        Phone.frames(2);
    }

    static String text() {
        return (String) Phone.field(ScreenRenderer.class, "text");
    }

    static String[] labels() {
        return (String[]) Phone.field(ScreenRenderer.class, "labels");
    }

    static void ok() throws Exception {
        Phone.command("OK");
    }

    static void type(String keys) {
        for (char key : keys.toCharArray()) {
            Phone.press(key);
        }
    }

    static void back(int screen) throws Exception {
        Phone.command("Back");
        awaitScreen(screen);
    }

    /** From the online menu without an account: Send scores, then entry 0 (create) or 1 (log in). */
    static void account(int entry) throws Exception {
        // Send scores first shows string 101 on screen 8. OK leads to the account choice, screen
        // -2, and after the chosen entry's notice, to the form, screen -4.
        Phone.choose(1);
        awaitScreen(8);
        assertEquals(Strings.get(101), text());
        ok();
        awaitScreen(-2);
        Phone.choose(entry);
        awaitScreen(8);
        ok();
        awaitScreen(-4);
    }

    /** Logs in with the nickname kept from before and the given PIN. */
    static void logIn(String pin) throws Exception {
        account(1);
        assertEquals("DAB", GameState.getText(0));
        ok();
        // Slot 14 names the field being edited, and 97 is the field that takes the PIN here.
        Phone.await(() -> state()[18] == -4 && state()[14] == 97);
        type(pin);
        ok();
    }

    static void toMainMenu() throws Exception {
        Phone.command("Back");
        Phone.awaitMenu();
    }

    static void highScores() {
        Phone.awaitMenu();
        Phone.choose(1);
        awaitScreen(-1);
    }

    static String[] stored() throws Exception {
        DataInputStream in = GameState.openInput("ml");
        in.readInt();
        in.readInt();
        in.readInt();
        return new String[] {in.readUTF(), in.readUTF()};
    }

    @Test
    public void a_anAccountIsCreatedWithNicknameAndNumberTypedOnTheKeypad() throws Exception {
        highScores();
        account(0);
        assertEquals(96, state()[14]);
        type("32"); // D, A
        // Delete removes the first A, which is then typed again; '#' ends that letter, so the
        // following '22' makes a B instead of cycling the A.
        Phone.command("Delete");
        type("2#22"); // A again, accept, A then B
        assertEquals("DAB", GameState.getText(0));
        ok();
        // Field 118 takes the phone number.
        Phone.await(() -> state()[18] == -4 && state()[14] == 118);
        type("4412345");
        ok();
        awaitScreen(8);
        assertEquals("Account DAB created. Your PIN comes by SMS.", text());
        // The result screen carries no Delete command.
        assertTrue(Phone.commands().stream().noneMatch(c -> c.getLabel().equals("Delete")));
        assertTrue(service.pinOf("DAB") != null);
        ok();
        awaitScreen(-1);
    }

    @Test
    public void b_logInStoresTheTokenReportsAndShowsTheServicesRanks() throws Exception {
        // One score goes to each table: 500 to table 0 and 40 to table -1, the table shown second.
        synchronized (GameMIDlet.getInstance()) { // a game's score, as Donald submits it
            GameMIDlet.getInstance().scores.submitScore(0, new int[] {500}, null);
            GameMIDlet.getInstance().scores.submitScore(-1, new int[] {40}, null);
        }
        logIn(service.pinOf("DAB"));
        awaitScreen(-3);
        // The token is kept in the controller's texts and in the record next to the nickname.
        assertEquals(32, token().length());
        assertArrayEquals(new String[] {"DAB", token()}, stored());
        assertArrayEquals(new String[] {"High scores", "All players", "Account"}, labels());
        Phone.choose(0);
        awaitScreen(4);
        assertEquals("1. DAB: 500\\n2. RIVAL: 100\\n\\n\\nYour rank: 1 of 2\\n\\n2 players", text());
        // Next moves to the second table, where DAB's 40 ranks below the rival's 60.
        Phone.command("Next");
        awaitScreen(4);
        assertTrue(text(), text().startsWith("1. RIVAL: 60\\n2. DAB: 40\\n\\nYour rank: 2 of 2"));
    }

    @Test
    public void c_aNewBestIsOfferedAndSentAfterTheGame() throws Exception {
        back(-3);
        back(-1);
        toMainMenu();
        Phone.choose(0);
        // Play the last move of a game worth 800: no moves left, then fire.
        Phone.await(() -> {
            int state = (Integer) Phone.field(Donald.class, "state");
            if (state == 4 && (Integer) Phone.field(Donald.class, "gameMode") == 0) {
                synchronized (GameMIDlet.getInstance()) {
                    Phone.set(PuzzleBoard.class, "points", 0);
                    Phone.set(PuzzleBoard.class, "pendingCredit", 800);
                    Phone.set(PuzzleBoard.class, "totalEarned", 800);
                }
            }
            if (state != 7) {
                Phone.action(Canvas.FIRE);
            }
            return state == 7;
        });
        // The local best may already exceed 800 from earlier runs of the table, so the service is
        // expected to show whatever that best is.
        int best = GameMIDlet.getInstance().scores.getScoreRow(0, 0)[0];
        assertTrue(best >= 800);
        Phone.command("Yes");
        awaitScreen(-3);
        Phone.choose(0);
        awaitScreen(4);
        assertTrue(text(), text().startsWith("1. DAB: " + best + "\\n2. RIVAL: 100\\n"));
    }

    @Test
    public void d_theOnlineMenuShowsTablesSendsShowsTheAccountAndDeletesIt() throws Exception {
        int best = GameMIDlet.getInstance().scores.getScoreRow(0, 0)[0];
        back(-3);
        back(-1);
        toMainMenu();
        highScores();
        // With an account, the online menu adds Delete account with the nickname; after deletion
        // three entries remain.
        assertArrayEquals(new String[] {"View tables", "Send scores", "Delete account (DAB)", "About online scores"},
                labels());
        Phone.choose(0);
        awaitScreen(4);
        // View tables shows the local table, whose rows are spaced differently from the service's.
        assertTrue(text(), text().startsWith("1.  " + best + " \\n2.  500 \\n3.  0 \\n"));
        back(-1);
        Phone.choose(1);
        awaitScreen(-3);
        Phone.choose(2);
        awaitScreen(4);
        // The account screen, entry 2 of the logged-in menu, shows the nickname and its game
        // count.
        assertTrue(text(), text().startsWith("Nickname: DAB\\n\\nDonald games: 2\\n"));
        back(-3);
        back(-1);
        // Deleting asks on screen 5, and OK clears the token both in memory and in the record.
        Phone.choose(2);
        awaitScreen(5);
        ok();
        awaitScreen(-1);
        assertEquals("", token());
        assertEquals("", stored()[1]);
        assertEquals(3, labels().length);
    }

    @Test
    public void e_errorsShowAndCancelReturns() throws Exception {
        String pin = service.pinOf("DAB");
        // Any PIN other than the real one makes the service refuse the login with its own message.
        logIn(pin.equals("0000") ? "1111" : "0000");
        awaitScreen(7);
        assertEquals("The request failed.\\n\\nWrong nickname or PIN", text());
        back(-1);
        // With the service stopped, the request fails without any detail.
        service.stop();
        logIn(pin);
        awaitScreen(7);
        assertEquals("The request failed.", text());
        back(-1);
        try (ServerSocket silent = new ServerSocket(service.getPort())) { // takes the request, never answers
            logIn(pin);
            awaitScreen(3);
            // Cancel leaves screen 3 while the request is still waiting.
            Phone.command("Cancel");
            awaitScreen(-1);
        }
        // The canvas takes keys again once the cancelled request has ended.
        Phone.await(() -> (Boolean) Phone.field(BusyIndicator.class, "active", GameMIDlet.getInstance().canvas));
        try (ServerSocket held = new ServerSocket(service.getPort())) { // answers when the test does
            logIn(pin);
            awaitScreen(3);
            // The first login's connection is accepted and held, while the second login's
            // connection is left unaccepted.
            Socket first = held.accept();
            Thread cancelled = (Thread) Phone.field(LeaderboardController.class, "worker");
            Phone.command("Cancel");
            awaitScreen(-1);
            // Paused and resumed (the canvas takes keys again), the player logs in again: the
            // cancelled request's late answer is dropped.
            MIDletBridge.getMIDletAccess().startApp();
            logIn(pin);
            awaitScreen(3);
            // The late token is written for the cancelled request, and once its worker has ended
            // the token must still be empty.
            answer(first, "LATE");
            cancelled.join(10000);
            assertEquals("", token());
        }
        // Closing the held socket ends the second request, which then lands on the error screen,
        // 7.
        awaitScreen(7);
    }

    /** Reads the request held on the socket and answers it with status 0 and the given token. */
    static void answer(Socket request, String token) throws Exception {
        DataInputStream in = new DataInputStream(request.getInputStream());
        int length = 0;
        // Header lines are read up to the blank one; 15 is the length of "content-length:", so the
        // rest of that line is the body size.
        for (String line; !(line = in.readLine()).isEmpty();) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // The request body is read in full before any answer is written.
        in.readFully(new byte[length]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(0);
        out.writeUTF(token);
        // The answer is sent as HTTP/1.0 with a Content-Length header, and closing the socket ends
        // the response.
        request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes());
        body.writeTo(request.getOutputStream());
        request.close();
    }
}
