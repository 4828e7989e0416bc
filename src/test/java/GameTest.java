import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game screen (Donald) and PuzzleBoard's rules, played through the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.inChild(GameTest.class, "playOneMove");
        Phone.start();
    }

    /** In a first run: a new game, one move, saved when the board settles. */
    public static void playOneMove() throws Exception {
        Phone.start();
        Phone.choose(0);
        Phone.await(() -> d("state") == 4);
        closeMessages();
        Phone.action(Canvas.FIRE);
        settle(() -> saved() != null && saved()[65] == 1 && d("gameMode") == 0);
        assertArrayEquals(live(), saved());
    }

    @Test
    public void a_continueRestoresTheSavedGameAndHints() throws Exception {
        assertEquals(1, GameState.getVariable(10));
        int[] before = saved();
        Phone.choose(0);
        Phone.await(() -> d("state") == 4 && msg());
        assertArrayEquals(before, live());
        // Hints 59 and 60 were seen in the first run.
        assertEquals(text(Strings.get(61)), shown());
    }

    @Test
    public void b_keysSlideTheCursorOneCellAndStopAtTheEdges() {
        int left = GameMIDlet.getInstance().canvas.getKeyCode(Canvas.LEFT);
        slide(GameMIDlet.getInstance().canvas.getKeyCode(Canvas.RIGHT), () -> d("cursorCol") == 5, 5, 4);
        slide('4', () -> d("cursorCol") == 4, 4, 4);
        slide('8', () -> d("cursorRow") == 5, 4, 5);
        slide('2', () -> d("cursorRow") == 4, 4, 4);
        slide(left, () -> d("cursorCol") == 0 && d("gameMode") == 0, 0, 4);
        slide('8', () -> d("cursorRow") == 7 && d("gameMode") == 0, 0, 7);
        Phone.frames(8);
        assertEquals(0, d("cursorCol"));
    }

    @Test
    public void c_fireFlashesRemovesFallsAndScores() throws Exception {
        closeMessages();
        int points = PuzzleBoard.getPoints(), turn = PuzzleBoard.getTurn(), earned = earned();
        synchronized (GameMIDlet.getInstance()) {
            // A ring of 8 around (row 6, col 1) under the cursor at col 0, row 7.
            setBoard("", "", "", "", "", "555", "5 5", "555");
            PuzzleBoard.getCursor()[2] = 0;
            PuzzleBoard.selectCell(0, 7);
        }
        closeMessages();
        Phone.action(Canvas.FIRE);
        Phone.await(() -> {
            synchronized (GameMIDlet.getInstance()) {
                int[][] flash = (int[][]) Phone.field(Donald.class, "tileFlashFlags");
                return d("gameMode") == 2 && flash[7][0] == 1 && flash[0][7] == 0;
            }
        });
        settle(() -> PuzzleBoard.getTurn() == turn + 1 && d("gameMode") == 0);
        int[][] b = PuzzleBoard.getBoard();
        for (int r = 3; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                assertEquals(base(c < 3 ? r - 3 : r, c), b[r][c]);
            }
        }
        assertEquals(points + 1, PuzzleBoard.getPoints());
        assertEquals(1, PuzzleBoard.getCursor()[2]);
        assertEquals(earned + 2300 + 200, earned());
        assertTrue(PuzzleBoard.getPending() < earned + 2500);
        assertArrayEquals(live(), saved());
        settle(() -> PuzzleBoard.getPending() == earned + 2500);
    }

    @Test
    public void d_rulesScoreGroupsRegionsBlockersLinksAndFalls() {
        closeMessages();
        // Ring of 16 enclosing 9 cells, one a blocker, and the target: 6500 + 1000 + 5000 + 9000.
        PuzzleBoard.getCursor()[0] = 4;
        PuzzleBoard.getCursor()[1] = 2;
        PuzzleBoard.getCursor()[2] = 1;
        play(1, 1, 25, 21500, 16, "", " 55555", " 5   5", " 5 6 5", " 5   5", " 55555");
        assertEquals(0, PuzzleBoard.getCursor()[2]);
        // A row from edge to edge: 2300 + 300, no move spent; its edge cells are links.
        int[][] marks = play(2, 3, 8, 2600, 0, "", "", "", "55555555");
        assertEquals(3, marks[3][0]);
        assertEquals(3, marks[3][7]);
        // A blocker in a group of two clears its neighbours; a move without reward costs one.
        marks = play(3, 3, 10, 200, -1, "", "", "", "   556");
        assertEquals(4, marks[3][5]);
        // The target stays on its piece as it falls two rows.
        PuzzleBoard.getCursor()[0] = 2;
        PuzzleBoard.getCursor()[1] = 1;
        PuzzleBoard.getCursor()[2] = 1;
        play(2, 2, 2, 200, -1, "", "", "  5", "  5");
        assertEquals(3, PuzzleBoard.getCursor()[1]);
        closeMessages();
    }

    @Test
    public void e_inGameMenuContinuesResetsHintsRestartsAndLeaves() throws Exception {
        int[] game = live();
        menu(0);
        Phone.await(() -> d("state") == 4);
        assertArrayEquals(game, live());
        menu(2);
        Phone.await(() -> d("state") == 4 && msg());
        assertEquals(text(Strings.get(59)), shown());
        DataInputStream hints = GameState.openInput("dhints");
        for (int i = 0; i < 9; i++) {
            assertEquals(i == 0 ? 1 : 0, hints.readByte());
        }
        menu(1);
        Phone.await(() -> d("state") == 11 && msg());
        assertEquals(text(Strings.get(70)), shown());
        Phone.command("Yes");
        Phone.await(() -> d("state") == 4 && PuzzleBoard.getTurn() == 0);
        assertNull(saved());
        // Declining a restart keeps the game, saved or not.
        int[] fresh = live();
        menu(1);
        Phone.await(() -> d("state") == 11 && msg());
        Phone.command("No");
        Phone.await(() -> d("state") == 9 && msg() && Donald.getChoiceIndex() == 1);
        Phone.action(Canvas.UP);
        Phone.await(() -> Donald.getChoiceIndex() == 0);
        Phone.action(Canvas.FIRE);
        Phone.await(() -> d("state") == 4);
        assertArrayEquals(fresh, live());
        // Hidden (a call comes in): the board is saved and the in-game menu opens.
        Phone.display().setCurrent(new Form(""));
        Phone.await(() -> d("state") == 9 && saved() != null);
        GameMIDlet.getInstance().canvas.setActive(true);
        Phone.await(() -> Phone.display().getCurrent() == GameMIDlet.getInstance().canvas);
        assertArrayEquals(live(), saved());
        Phone.command("Menu");
        Phone.await(() -> GameState.getState() == 0 && GameState.getScene() == 5);
        assertEquals(1, GameState.getVariable(10));
    }

    @Test
    public void f_newGameFromTheMainMenuLoadsAFreshBoard() throws Exception {
        Phone.await(() -> GameState.getState() == 0);
        Phone.choose(1);
        Phone.await(() -> GameState.getState() == 1 && d("state") == 4);
        assertEquals(100, d("loadProgress"));
        assertEquals(4, d("cursorCol"));
        assertEquals(4, d("cursorRow"));
        assertEquals(10, PuzzleBoard.getPoints());
        assertEquals(0, PuzzleBoard.getPending() + PuzzleBoard.getTurn());
        assertNull(saved());
        for (int[] row : PuzzleBoard.getBoard()) {
            for (int tile : row) {
                assertTrue(tile >= 0 && tile < 4);
            }
        }
    }

    @Test
    public void g_gameOverShowsLevelAndScoreThenTheMainMenu() throws Exception {
        while (d("state") == 4) {
            closeMessages();
            int turn = PuzzleBoard.getTurn();
            synchronized (GameMIDlet.getInstance()) {
                setBoard();
                Phone.set(PuzzleBoard.class, "pendingCredit", 0); // the shown score still counting up
                PuzzleBoard.selectCell(d("cursorCol"), d("cursorRow"));
            }
            closeMessages();
            Phone.action(Canvas.FIRE);
            settle(() -> PuzzleBoard.getTurn() > turn && d("gameMode") == 0);
            Phone.frames(3);
        }
        Phone.await(() -> d("state") == 5 && msg());
        assertEquals(10, PuzzleBoard.getTurn());
        assertEquals(text(Strings.format(68, new String[] {"10", "" + PuzzleBoard.getPending()})), shown());
        assertEquals(text(Strings.format(68, new String[] {"10", "" + GameMIDlet.getInstance().scores.getScoreRow(0, 0)[0]})), shown());
        assertEquals(0, GameState.getVariable(10));
        assertNull(saved());
        Phone.action(Canvas.FIRE);
        Phone.await(() -> GameState.getState() == 0 && GameState.getScene() == 5);
    }

    @Test
    public void h_secretCodeTurnsOnDemoMode() throws Exception {
        Phone.await(() -> GameState.getState() == 0);
        Phone.choose(0);
        Phone.await(() -> GameState.getState() == 1 && d("state") == 4);
        menu(1);
        Phone.await(() -> d("state") == 11);
        // The code's value, 912754226, is 0x36678632 (the 0x36675032 is another number).
        for (char key : "36678632".toCharArray()) {
            Phone.press(key);
        }
        Phone.await(() -> Donald.demoMode && msg());
        assertEquals(912754226, Phone.field(Donald.class, "inputHistory"));
        assertEquals(text(Strings.get(54)), shown());
        Phone.command("Yes");
        Phone.await(() -> d("state") == 4);
        Phone.press('0');
        Phone.await(() -> PuzzleBoard.getPoints() == 20);
        Phone.press('7');
        assertEquals(5, Phone.field(PuzzleBoard.class, "colorCount"));
        closeMessages();
        Phone.action(Canvas.FIRE);
        settle(() -> PuzzleBoard.getTurn() == 1 && d("gameMode") == 0);
        assertNull(saved());
    }

    /** Plays one move on a written board and lets it fall; returns the marks. */
    static int[][] play(int col, int row, int removed, int score, int points, String... rows) {
        synchronized (GameMIDlet.getInstance()) {
            int p = PuzzleBoard.getPoints(), e = earned();
            setBoard(rows);
            int[][] marks = PuzzleBoard.selectCell(col, row);
            int[][] snap = new int[8][];
            int[][] marksCopy = new int[8][];
            for (int r = 0; r < 8; r++) {
                marksCopy[r] = marks[r].clone();
            }
            PuzzleBoard.nextTurn();
            int[][] b = PuzzleBoard.getBoard();
            int gone = 0;
            for (int r = 0; r < 8; r++) {
                snap[r] = b[r].clone();
                for (int t : snap[r]) {
                    gone += t == -1 ? 1 : 0;
                }
            }
            while (PuzzleBoard.fallPiece() != null) {
            }
            for (int c = 0; c < 8; c++) {
                for (int r = 7, to = 7; r >= 0; r--) {
                    assertTrue(b[r][c] >= 0);
                    if (snap[r][c] != -1) {
                        assertEquals(snap[r][c], b[to--][c]);
                    }
                }
            }
            assertEquals(removed, gone);
            assertEquals(score, earned() - e);
            assertEquals(p + points, PuzzleBoard.getPoints());
            return marksCopy;
        }
    }

    static int base(int r, int c) {
        return r % 2 * 2 + c % 2;
    }

    /** Colours 0-3 where no tile touches its colour, with the rows' digits over them. */
    static void setBoard(String... rows) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char ch = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : ' ';
                PuzzleBoard.getBoard()[r][c] = ch == ' ' ? base(r, c) : ch - '0';
            }
        }
    }

    static void slide(int key, BooleanSupplier until, int col, int row) {
        closeMessages();
        Phone.display().keyPressed(key);
        Phone.await(until);
        Phone.display().keyReleased(key);
        Phone.await(() -> d("gameMode") == 0);
        assertEquals(col, d("cursorCol"));
        assertEquals(row, d("cursorRow"));
        int[][] marks = (int[][]) Phone.field(Donald.class, "boardLayout");
        assertTrue(marks[row][col] == 1 || marks[row][col] == 3);
    }

    static void menu(int choice) throws Exception {
        closeMessages();
        Phone.command("");
        Phone.await(() -> d("state") == 9 && msg());
        while (Donald.getChoiceIndex() != choice) {
            int at = Donald.getChoiceIndex();
            Phone.action(at < choice ? Canvas.DOWN : Canvas.UP);
            Phone.await(() -> Donald.getChoiceIndex() != at);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Waits for the condition, closing messages as they show. */
    static void settle(BooleanSupplier until) {
        Phone.await(() -> {
            closeMessages();
            return until.getAsBoolean();
        });
    }

    /** Closes the messages shown over the board in play (not the result). */
    static void closeMessages() {
        while (msg() && d("state") == 4) {
            try {
                Phone.command("OK");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            Phone.await(() -> !msg());
        }
    }

    static int d(String name) {
        synchronized (GameMIDlet.getInstance()) {
            return (Integer) Phone.field(Donald.class, name);
        }
    }

    static boolean msg() {
        synchronized (GameMIDlet.getInstance()) {
            return (Boolean) Phone.field(Donald.class, "messageActive");
        }
    }

    static int earned() {
        return (Integer) Phone.field(PuzzleBoard.class, "totalEarned");
    }

    static String text(String s) {
        return s.replace("\\n", "").replaceAll("\\s", "");
    }

    static String shown() {
        return text(String.join("", (String[]) Phone.field(Donald.class, "messageLines")));
    }

    /** Points, the 64 tiles and the turn of the board in play. */
    static int[] live() {
        int[] s = new int[66];
        s[0] = PuzzleBoard.getPoints();
        for (int i = 0; i < 64; i++) {
            s[i + 1] = PuzzleBoard.getBoard()[i / 8][i % 8];
        }
        s[65] = PuzzleBoard.getTurn();
        return s;
    }

    /** The same read from the record "donald", or null when there is none. */
    static int[] saved() {
        synchronized (GameMIDlet.getInstance()) {
            try {
                DataInputStream in = GameState.openInput("donald");
                if (in == null) {
                    return null;
                }
                int[] s = new int[66];
                s[0] = in.readInt();
                for (int i = 1; i < 65; i++) {
                    s[i] = in.readByte();
                }
                in.skipBytes(28);
                s[65] = in.readInt();
                return s;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
